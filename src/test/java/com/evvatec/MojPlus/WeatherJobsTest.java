/*
 * Drives the weather features the way a user would, under Robolectric. Static helpers type into
 * the place search, read place rows, plant GPS fixes and tell a grey weather icon from a coloured
 * one, and WeatherRulesTest imports several of them. Each test writes preferences through
 * WeatherHelper, launches screens with the harness, then reads text, visibility and saved
 * preferences back. Selection 1 stands for a named place and 0 for the device location, as the
 * asserts show.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.WeatherActivity;
import com.evvatec.MojPlus.activity.WeatherSettingsActivity;
import com.evvatec.MojPlus.helper.WeatherHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The weather jobs as a user runs them: places, the home screen's summary, the weather screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest extends AppHarness {

    /** Red of the icon's middle pixel: the fresh icons are coloured, the stale (wig_) ones grey. */
    static boolean greyIcon(Activity a) {
        // Assumes the weather image holds a BitmapDrawable at least 9 by 9 pixels; any other
        // drawable fails the cast, and a smaller bitmap makes getPixel throw.
        int p = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgWeather)).getDrawable()).getBitmap().getPixel(8, 8);
        // A grey pixel has equal channels, so blue (the low byte) is compared with red (bits 16 to
        // 23). For example, 0xFF808080 gives 0x80 and 0x80, so it is grey, while 0xFF3070C0 gives
        // 0xC0 against 0x30, so it is coloured.
        return (p & 0xFF) == ((p >> 16) & 0xFF);
    }

    static void type(Activity a, String s) {
        ((EditText) a.findViewById(R.id.etSearchContact)).setText(s);
    }

    /** Types a name, waits for the search and picks the first result. */
    static void addPlace(WeatherSettingsActivity s, String query) throws Exception {
        ListView results = s.findViewById(R.id.lvPlacessResult);
        type(s, query);
        // The first row's text must start with the query, not merely exist, so a list still
        // showing the previous search (Maribor while "kr" is typed) is not clicked. Only the row
        // text is lower-cased, so queries must be passed in lower case.
        waitFor(() -> results.getChildCount() > 0 && ((TextView) results.getChildAt(0).findViewById(R.id.tvAutocomplete)).getText().toString().toLowerCase().startsWith(query));
        results.performItemClick(results.getChildAt(0), 0, 0);
    }

    static String[] rows(ListView lv) {
        // Idling the main looper first lets pending adapter changes lay out the rows;
        // getChildCount sees only laid-out rows, so the array holds what is on screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String[] r = new String[lv.getChildCount()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((TextView) lv.getChildAt(i).findViewById(R.id.tvPlace)).getText().toString();
        }
        return r;
    }

    /**
     * The shadow is returned so a test can later move the device with simulateLocation.
     */
    static ShadowLocationManager location(Context c, double lat, double lon) {
        ShadowLocationManager lm = shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
        return lm;
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A new Location has time 0; stamping the current time gives the fix a present-day
        // timestamp.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Writes the preferences that a finished city choice leaves behind, so the home screen starts
     * with a named place instead of the setup prompt.
     */
    void chooseCity(String city) {
        WeatherHelper.saveFirstTime(app, false);
        WeatherHelper.saveWeatherSelection(app, 1);
        WeatherHelper.saveRegionName(app, city);
    }

    @Test
    public void placesFromTheWeatherTileAddChooseRemoveThenOpenTheWeatherScreen() throws Exception {
        skipGuide();
        MainActivity home = launch();
        // With nothing chosen yet, the tile shows the setup prompt, and tapping it opens the place
        // settings rather than the weather screen.
        assertEquals("Nastavite vremensko napoved", text(home, R.id.tvWeatherMsg));
        home.findViewById(R.id.flWeather).performClick();
        WeatherSettingsActivity s = start(WeatherSettingsActivity.class, nextStarted(WeatherSettingsActivity.class));
        ListView places = s.findViewById(R.id.lvWeatherPlacess);
        assertEquals("Uporabi mojo lokacijo", rows(places)[0]);
        // The location entry heads the list and hides its remove button.
        assertEquals(View.GONE, places.getChildAt(0).findViewById(R.id.btnRemovePlace).getVisibility());

        addPlace(s, "mar");
        addPlace(s, "kr");
        // Picking a result closes the result list, and Kranj lands ahead of Maribor although
        // Maribor was added first.
        assertEquals(View.GONE, s.findViewById(R.id.lvPlacessResult).getVisibility());
        assertEquals("[Uporabi mojo lokacijo, Kranj, Maribor]", java.util.Arrays.toString(rows(places)));

        places.getChildAt(1).findViewById(R.id.btnRemovePlace).performClick();
        assertEquals("[Uporabi mojo lokacijo, Maribor]", java.util.Arrays.toString(rows(places)));

        // Choosing a place row closes the settings screen and saves selection 1 with that place's
        // name.
        places.performItemClick(places.getChildAt(1), 1, 0);
        assertTrue(s.isFinishing());
        assertEquals(1, WeatherHelper.getWeatherSelection(app));
        assertEquals("Maribor", WeatherHelper.getRegionName(app));

        WeatherActivity w = start(WeatherActivity.class, nextStarted(WeatherActivity.class));
        // The temperature is awaited because the forecast loads in the background.
        waitFor(() -> text(w, R.id.tvDegreeWeather).equals("19\u00B0C"));
        assertEquals("MARIBOR", text(w, R.id.tvLocationWeather));
        assertEquals("Delno oblačno", text(w, R.id.tvWeatherText));
    }

    @Test
    public void homeSummaryForACityThenOfflineFromTheDaysCache() throws Exception {
        skipGuide();
        chooseCity("Maribor");
        MainActivity home = launch();
        waitFor(() -> text(home, R.id.tvDegreeWeather).equals("19\u00B0C"));
        assertEquals("MARIBOR", text(home, R.id.tvLocationWeather));
        assertFalse(greyIcon(home));
        assertEquals(View.GONE, home.findViewById(R.id.tvWeatherNoData).getVisibility());

        // Clearing both the mobile and Wi-Fi info leaves the next home screen with no connection,
        // so it can only draw from what the first launch stored earlier the same day.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity offline = start(MainActivity.class, null);
        assertEquals("19\u00B0C", text(offline, R.id.tvDegreeWeather));
        assertEquals("Vremenska napoved ni aktualna.", text(offline, R.id.tvWeatherNoData));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tvWeatherNoData).getVisibility());
        assertTrue(greyIcon(offline));
    }

    @Test
    public void homeSummaryForTheLocationAfterThePermissionWithAStaleToken() throws Exception {
        skipGuide();
        WeatherHelper.saveFirstTime(app, false);
        WeatherHelper.saveWeatherSelection(app, 0);
        // The stale token is planted so the final assert can show that a fresh token replaced it
        // during the load.
        WeatherHelper.saveToken(app, "stale");
        WeatherHelper.savePrefix(app, "https://support.portal.example/icons/");
        location(app, 45.55, 13.73);
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The permissions start denied, so the launch asks for them with request code 10.
        shadowOf(app).denyPermissions(both);
        MainActivity home = launch();
        assertEquals(10, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(both);
        // Robolectric does not answer the permission dialog, so the test grants both permissions
        // and delivers the result to the activity itself; the location is used only after this.
        home.onRequestPermissionsResult(10, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(home, R.id.tvLocationWeather).equals("KOPER"));
        assertEquals("24\u00B0C", text(home, R.id.tvDegreeWeather));
        assertFalse("stale".equals(WeatherHelper.getToken(app)));
    }

    @Test
    public void weatherScreenFromTheTileFollowsTheLocation() throws Exception {
        skipGuide();
        WeatherHelper.saveFirstTime(app, false);
        WeatherHelper.saveWeatherSelection(app, 0);
        ShadowLocationManager lm = location(app, 46.24, 14.36);
        MainActivity home = launch();
        // With the location as the selection and a fix near Kranj, tapping the tile opens the
        // weather screen directly.
        waitFor(() -> text(home, R.id.tvLocationWeather).equals("KRANJ"));
        home.findViewById(R.id.flWeather).performClick();
        WeatherActivity w = start(WeatherActivity.class, nextStarted(WeatherActivity.class));
        waitFor(() -> text(w, R.id.tvLocationWeather).equals("KRANJ"));
        assertEquals("17\u00B0C", text(w, R.id.tvDegreeWeather));
        assertEquals("Oblačno", text(w, R.id.tvWeatherText));
        assertEquals(View.GONE, w.findViewById(R.id.progress).getVisibility());

        // Moving the fix to Ljubljana makes the open weather screen reload for the new place.
        lm.simulateLocation(fix(46.06, 14.51));
        waitFor(() -> text(w, R.id.tvLocationWeather).equals("LJUBLJANA"));
        assertFalse(greyIcon(w));

        w.findViewById(R.id.imgWeatherSettings).performClick();
        nextStarted(WeatherSettingsActivity.class);
        w.findViewById(R.id.llCancel).performClick();
        assertTrue(w.isFinishing());
    }

    @Test
    public void homeNoLocationBarsNoOpensPlacesWithTheLocationUnchosen() throws Exception {
        skipGuide();
        WeatherHelper.saveFirstTime(app, false);
        // Both providers are off, so choosing the location row leaves a selection the device
        // cannot serve.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WeatherSettingsActivity first = start(WeatherSettingsActivity.class, null);
        ListView list = first.findViewById(R.id.lvWeatherPlacess);
        // Called only for its looper idle, so that row 0 exists before it is clicked.
        rows(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        MainActivity home = launch();
        home.findViewById(R.id.flWeather).performClick();
        // Tapping the tile now shows the alert buttons instead of opening a screen; answering no
        // opens the place settings.
        assertEquals(View.VISIBLE, home.findViewById(R.id.llAlertButtons).getVisibility());
        home.findViewById(R.id.flAlertNo).performClick();
        WeatherSettingsActivity s = start(WeatherSettingsActivity.class, nextStarted(WeatherSettingsActivity.class));
        ListView places = s.findViewById(R.id.lvWeatherPlacess);
        rows(places);
        // The location row there shows the unchosen image, and the saved selection reads 1.
        assertEquals(R.mipmap.neizbrano, shadowOf(((ImageView) places.getChildAt(0).findViewById(R.id.imgPlace)).getDrawable()).getCreatedFromResId());
        assertEquals(1, WeatherHelper.getWeatherSelection(app));
    }
}
