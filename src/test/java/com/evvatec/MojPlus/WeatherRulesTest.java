/*
 * Checks the rules beneath the weather screens one by one. These cover how the token is derived,
 * how often a refused token is retried, how long cached conditions last, which location provider
 * wins and how far a move must be before it is passed on, and how the place list adds, chooses and
 * removes places. The place-search and fix helpers come from WeatherJobsTest.
 */
package com.evvatec.MojPlus;

import static com.evvatec.MojPlus.WeatherJobsTest.addPlace;
import static com.evvatec.MojPlus.WeatherJobsTest.fix;
import static com.evvatec.MojPlus.WeatherJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvatec.MojPlus.activity.WeatherActivity;
import com.evvatec.MojPlus.activity.WeatherSettingsActivity;
import com.evvatec.MojPlus.connection.InitWeatherTask;
import com.evvatec.MojPlus.helper.LocationHelper;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.interfaces.ILocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules under the weather jobs. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest extends AppHarness {

    static String md5(LocalDateTime t) throws Exception {
        // The fields are joined without zero padding, so month 3 and day 5 give "35"; the assert
        // below compares the app's token with the digest of this string.
        String s = "" + t.getYear() + t.getMonthValue() + t.getDayOfMonth() + t.getHour() + "YOUR_TOKEN_SALT";
        // BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x pads
        // the hex back to 32 digits when the digest begins with zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void tokenIsTheMd5OfTheServerTimesYearMonthDayAndHour() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", WeatherHelper.getMD5Hash(""));
        boolean[] done = {false};
        // The task reports back when it finishes; the one-element array lets the lambda set a flag
        // that waitFor can read.
        new InitWeatherTask(app, status -> done[0] = true).execute();
        waitFor(() -> done[0]);
        LocalDateTime now = LocalDateTime.now();
        String token = WeatherHelper.getToken(app);
        // Both the current and the previous hour are accepted, because the hour may turn between
        // the task's request and the call to now() here.
        assertTrue(token, token.equals(md5(now)) || token.equals(md5(now.minusHours(1))));
        assertEquals("https://support.portal.example/icons/", WeatherHelper.getPrefix(app));
    }

    @Test
    public void aServerThatKeepsRefusingTheTokenIsAskedAgainOnceOnly() throws Exception {
        // With this property set, the server keeps refusing the token, as the missing prefix below
        // shows; finally clears it for the tests that follow.
        System.setProperty("standin.weather.refuse", "true");
        try {
            boolean[] done = {false};
            new InitWeatherTask(app, status -> done[0] = true).execute();
            waitFor(() -> done[0]);
            assertNull(WeatherHelper.getPrefix(app));

            // Home: init, current (401), init once more, current (401), then no more weather tasks
            // (counted by the home screen's weather methods that start them).
            AtomicInteger tasks = new AtomicInteger();
            // Each AsyncTask submission is counted when a method on the submitting stack has
            // "Weather" in its name, then handed to the serial executor so it still runs in order.
            ShadowPausedAsyncTask.overrideExecutor(r -> {
                if (StackWalker.getInstance().walk(f -> f.anyMatch(m -> m.getMethodName().contains("Weather")))) {
                    tasks.incrementAndGet();
                }
                AsyncTask.SERIAL_EXECUTOR.execute(r);
            });
            skipGuide();
            WeatherHelper.saveFirstTime(app, false);
            WeatherHelper.saveWeatherSelection(app, 1);
            WeatherHelper.saveRegionName(app, "Ljubljana");
            launch();
            waitFor(() -> tasks.get() >= 4);
            // After four tasks, the main looper keeps idling for 1.5 s in 20 ms steps, giving any
            // further retry time to start; the exact count of 4 then shows the refused token is
            // asked for again only once.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertEquals(4, tasks.get());

            // The weather screen the same way: init, current (401), init, current (401), then it draws.
            start(WeatherActivity.class, null);
            // The count is cumulative: 4 from the home screen plus 4 from the weather screen make
            // 8.
            waitFor(() -> tasks.get() >= 8);
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertEquals(8, tasks.get());
        } finally {
            System.clearProperty("standin.weather.refuse");
        }
    }

    @Test
    public void cachedConditionsHoldForTheSameCalendarDayOnly() {
        assertNull(WeatherHelper.getCurrentWeather(app));
        WeatherHelper.saveCurrentWeather(app, "{}");
        assertEquals("{}", WeatherHelper.getCurrentWeather(app));
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        SharedPreferences prefs = app.getSharedPreferences("MojPlusPrefs", Context.MODE_PRIVATE);
        // The timestamp key is overwritten directly in the prefs file. Exactly midnight today
        // still counts as today, while one millisecond earlier falls on yesterday, so the read
        // gives null.
        prefs.edit().putLong("keyWeatherCurrentTimestamp", midnight.getTimeInMillis()).commit();
        assertEquals("{}", WeatherHelper.getCurrentWeather(app));
        prefs.edit().putLong("keyWeatherCurrentTimestamp", midnight.getTimeInMillis() - 1).commit();
        assertNull(WeatherHelper.getCurrentWeather(app));
    }

    @Test
    public void locationHelperPrefersGpsAndForwardsOnlyMovesOver50m() {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        // With both providers off, starting updates reports LOCATION_NOT_FOUND through
        // onLocationFailed straight away, which the list records as an Integer.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        List<Object> got = new ArrayList<>();
        ILocation sink = new ILocation() {
            public void onLocationChanged(Location l) { got.add(l); }
            public void onLocationFailed(int type) { got.add(type); }
        };
        LocationHelper h = new LocationHelper(app, sink);
        h.startUpdatingLocation();
        assertEquals(LocationHelper.LOCATION_NOT_FOUND, got.remove(0));

        Location gps = fix(46.0500, 14.5000), net = fix(45.0, 13.0);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
        h.startUpdatingLocation();
        assertEquals(net, got.remove(0));
        // Updates are stopped before GPS is enabled, so the next start picks a provider afresh;
        // with both providers on, it reports the GPS fix, not the network one.
        h.stopUpdatingLocation();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        h.startUpdatingLocation();
        assertEquals(gps, got.remove(0));
        assertTrue(h.isLocation());

        Location near = fix(46.0503, 14.5000), far = fix(46.0510, 14.5000);
        // The later elapsed times mark near and far as newer than the GPS fix.
        near.setElapsedRealtimeNanos(gps.getElapsedRealtimeNanos() + 5_000_000_000L);
        far.setElapsedRealtimeNanos(gps.getElapsedRealtimeNanos() + 10_000_000_000L);
        lm.simulateLocation(near); // about 33 m
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A move of about 33 m from the last forwarded fix is held back, while the 111 m move is
        // forwarded and becomes the helper's latitude.
        assertTrue(got.isEmpty());
        lm.simulateLocation(far); // about 111 m
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(46.0510, ((Location) got.get(0)).getLatitude(), 1e-9);
        assertEquals(46.0510, h.getLatitude(), 1e-9);
    }

    @Test
    public void placeListAddsOnceChoosesAndFallsBackToTheLocationOnRemove() throws Exception {
        WeatherSettingsActivity s = start(WeatherSettingsActivity.class, null);
        addPlace(s, "ko");
        // Adding the same search result twice leaves a single Koper row.
        addPlace(s, "ko");
        ListView places = s.findViewById(R.id.lvWeatherPlacess);
        assertEquals("[Uporabi mojo lokacijo, Koper]", java.util.Arrays.toString(rows(places)));
        places.performItemClick(places.getChildAt(1), 1, 0);
        assertEquals("Koper", WeatherHelper.getRegionName(app));
        assertEquals(1, WeatherHelper.getWeatherSelection(app));

        s = start(WeatherSettingsActivity.class, null);
        ListView again = s.findViewById(R.id.lvWeatherPlacess);
        rows(again);
        // A reopened list marks the saved place, row 1, with the chosen image.
        assertEquals(R.mipmap.izbrano, shadowOf(((ImageView) again.getChildAt(1).findViewById(R.id.imgPlace)).getDrawable()).getCreatedFromResId());
        again.getChildAt(1).findViewById(R.id.btnRemovePlace).performClick();
        // Removing the chosen place moves the mark to the location row and resets the selection to
        // 0.
        assertEquals("[Uporabi mojo lokacijo]", java.util.Arrays.toString(rows(again)));
        assertEquals(R.mipmap.izbrano, shadowOf(((ImageView) again.getChildAt(0).findViewById(R.id.imgPlace)).getDrawable()).getCreatedFromResId());
        assertEquals(0, WeatherHelper.getWeatherSelection(app));
    }

    @Test
    public void weatherScreenAsksForTheLocationPermission() throws Exception {
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).denyPermissions(both);
        WeatherJobsTest.location(app, 46.24, 14.36);
        WeatherActivity w = start(WeatherActivity.class, null);
        // The weather screen asks with the same request code, 10, as the home screen does; once
        // the permissions are granted and the result is delivered by hand, it shows the place and
        // hides the progress bar.
        assertEquals(10, shadowOf(w).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(both);
        w.onRequestPermissionsResult(10, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(w, R.id.tvLocationWeather).equals("KRANJ"));
        assertEquals(View.GONE, w.findViewById(R.id.progress).getVisibility());
    }
}
