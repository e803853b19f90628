/*
 * Robolectric tests for the splash screen and the home screen. They cover the splash logo chosen
 * by screen size, the date, clock and tile sizes, the screen and analytics event behind each tile,
 * and the offline and no-location alert bars. Two broadcast actions drive the home screen's alarm
 * bar. Several tests read the shadow's stopped-service records in order to see which services the
 * alarm-off paths stop.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evvatec.MojPlus.activity.AccountActivity;
import com.evvatec.MojPlus.activity.AccountDetailActivity;
import com.evvatec.MojPlus.activity.AlarmClockActivity;
import com.evvatec.MojPlus.activity.ContactsForHelpActivity;
import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.NewsMainActivity;
import com.evvatec.MojPlus.activity.PhoneBookMainActivity;
import com.evvatec.MojPlus.activity.SplashScreenActivity;
import com.evvatec.MojPlus.activity.TaskNewMainActivity;
import com.evvatec.MojPlus.activity.TestActivity;
import com.evvatec.MojPlus.activity.WeatherSettingsActivity;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.service.AlarmReceiverService;
import com.evvatec.MojPlus.service.DEAlarmService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppHarness {

    /**
     * Action strings the home screen listens for: RINGING shows the alarm bar and STOP hides it.
     */
    private static final String RINGING = "com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging";
    private static final String STOP = "com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging";

    /**
     * Sets the Robolectric qualifiers before building the splash, so its display metrics follow
     * them, and returns the resource id the logo drawable was created from.
     */
    private int logo(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return shadowOf(((ImageView) s.findViewById(R.id.splashLogo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashLogoFollowsScreenWidthThenHeight() {
        // The pixel size, not the dp size, picks the image. At mdpi, 320x480 dp is 320x480 px; at
        // xhdpi (2x) the same dp is 640x960. 360x640 dp at xhdpi is 720x1280 px and maps to
        // 800x1280, while at xxhdpi (3x) it is 1080x1920. 600x960 dp at xhdpi gives 1200x1920.
        assertEquals(R.mipmap.ts_splash_screen320x480, logo("w320dp-h480dp-mdpi"));
        assertEquals(R.mipmap.ts_splash_screen640x960, logo("w320dp-h480dp-xhdpi"));
        assertEquals(R.mipmap.ts_splash_screen640x1136, logo("w320dp-h568dp-xhdpi"));
        assertEquals(R.mipmap.ts_splash_screen800x1280, logo("w360dp-h640dp-xhdpi"));
        assertEquals(R.mipmap.ts_splash_screen1080x1920, logo("w360dp-h640dp-xxhdpi"));
        assertEquals(R.mipmap.ts_splash_screen1200x1920, logo("w600dp-h960dp-xhdpi"));
        assertEquals(R.mipmap.ts_splash_screen1536x2048, logo("w768dp-h1024dp-xhdpi"));
    }

    @Test
    public void homeShowsDateClockTilesAndAlarmState() throws Exception {
        skipGuide();
        // This stored flag is what makes the alarm tile show budilka_on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAlarmClockSet", true).commit();
        MainActivity home = launch();
        Calendar c = Calendar.getInstance();
        // Day of month, then ". ", then the uppercased month name from DateHelper.
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + ". " + DateHelper.getMonthsInSlo(c.get(Calendar.MONTH)).toUpperCase(),
                ((TextView) home.findViewById(R.id.tvDate)).getText().toString());
        // Tiles are sized at 40% of the display width, truncated; for example, a width of 480
        // gives 192. Both the phone-book width and the tasks height must equal that value.
        int tile = (int) (home.getWindowManager().getDefaultDisplay().getWidth() * 0.40);
        assertEquals(tile, home.findViewById(R.id.imgPhoneBook).getLayoutParams().width);
        assertEquals(tile, home.findViewById(R.id.imgTasks).getLayoutParams().height);
        ImageView alarm = home.findViewById(R.id.imgAlarmClock);
        assertEquals(R.mipmap.budilka_on, shadowOf(alarm.getDrawable()).getCreatedFromResId());

        TextView time = home.findViewById(R.id.tvTime);
        // Clearing the text first means the pattern can only match once the tick broadcast has
        // rewritten it.
        time.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> time.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void eachTileOpensItsScreenAndLogsItsEvent() throws Exception {
        skipGuide();
        MainActivity home = launch();
        // Each row holds the view to click, the activity expected next, and the first analytics
        // event expected, or null where none is checked.
        Object[][] tiles = {
                {R.id.imgPhoneBook, PhoneBookMainActivity.class, "telefon"},
                {R.id.imgPoraba, AccountActivity.class, "poraba"},
                {R.id.imgNews, NewsMainActivity.class, "novice"},
                {R.id.imgTasks, TaskNewMainActivity.class, "opravila"},
                {R.id.llAlarmClock, AlarmClockActivity.class, "budilka"},
                {R.id.flWeather, WeatherSettingsActivity.class, "vreme"},
                {R.id.btnHamburger, ContactsForHelpActivity.class, null},
                {R.id.imgBack, TestActivity.class, null}};
        for (Object[] t : tiles) {
            // Cleared for each tile so that get(0) is this tile's event and not a leftover.
            FirebaseAnalytics.loggedEvents.clear();
            assertTrue(home.findViewById((Integer) t[0]).performClick());
            nextStarted((Class) t[1]);
            if (t[2] != null) {
                assertEquals(t[2], FirebaseAnalytics.loggedEvents.get(0));
            }
        }
        // Usage with credentials held goes straight to the usage screen.
        AccountHelper.USERNAME = "ana.novak";
        AccountHelper.PASSWORD = "Geslo123";
        home.findViewById(R.id.imgPoraba).performClick();
        nextStarted(AccountDetailActivity.class);
    }

    @Test
    public void alertBarsOfflineAndWithoutLocation() throws Exception {
        skipGuide();
        WeatherHelper.saveFirstTime(app, false);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the mobile network can be restored for the online part further down.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity home = launch();
        View bar = home.findViewById(R.id.llAlertButtons);
        home.findViewById(R.id.flWeather).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // YES opens Wi-Fi settings and hides the bar.
        home.findViewById(R.id.flAlertYES).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(View.GONE, bar.getVisibility());
        home.findViewById(R.id.flWeather).performClick();
        // NO continues to weather settings, with locationAvailable true while offline.
        home.findViewById(R.id.flAlertNo).performClick();
        assertTrue(nextStarted(WeatherSettingsActivity.class).getBooleanExtra("locationAvailable", true));

        // The alarm rings, then the weather tile raises the offline bar: alarm-off still stops the alarm.
        app.sendBroadcast(new Intent(RINGING));
        // The bar appears asynchronously after the broadcast, so it is polled.
        waitFor(() -> home.findViewById(R.id.llAlertAlarmClock).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.flWeather).performClick();
        home.findViewById(R.id.flAlertAlarmOff).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The alarm-off button stops AlarmReceiverService and opens none of the Wi-Fi settings the
        // bar offered.
        assertEquals(AlarmReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Online, location chosen but no fix: the no-location bar.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // A fresh home screen is started after the mobile network is restored.
        MainActivity home2 = start(MainActivity.class, new Intent(app, MainActivity.class));
        home2.findViewById(R.id.flWeather).performClick();
        home2.findViewById(R.id.flAlertYES).performClick();
        // Online, YES now leads to location settings, and NO sends locationAvailable false.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        home2.findViewById(R.id.flWeather).performClick();
        home2.findViewById(R.id.flAlertNo).performClick();
        assertFalse(nextStarted(WeatherSettingsActivity.class).getBooleanExtra("locationAvailable", true));
    }

    @Test
    public void ringingAlarmShowsBarAndOffStopsServices() throws Exception {
        skipGuide();
        MainActivity home = launch();
        View bar = home.findViewById(R.id.llAlertAlarmClock);
        app.sendBroadcast(new Intent(RINGING));
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        app.sendBroadcast(new Intent(STOP));
        waitFor(() -> bar.getVisibility() == View.GONE);
        // Ringing again after STOP shows that the bar can be raised again after it was hidden.
        app.sendBroadcast(new Intent(RINGING));
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        home.findViewById(R.id.flAlertAlarmOff).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Alarm-off stops two services, in this order: AlarmReceiverService first, then
        // DEAlarmService.
        assertEquals(AlarmReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A tap on the alarm notification opens home with the extra, which stops the ringing service.
        Intent tap = new Intent(app, MainActivity.class).putExtra("AlarmReceiverService", true);
        // The same intent is delivered at creation and again through newIntent; each delivery is
        // expected to stop AlarmReceiverService once, which is why the loop expects two records.
        Robolectric.buildActivity(MainActivity.class, tap).setup().newIntent(tap);
        for (int i = 0; i < 2; i++) {
            assertEquals(AlarmReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void testScreenShowsRedGreenBluePages() throws Exception {
        skipGuide();
        launch().findViewById(R.id.imgBack).performClick();
        TestActivity test = start(TestActivity.class, nextStarted(TestActivity.class));
        ViewPager pager = test.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Opaque ARGB values for red, green and blue.
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        for (int i = 0; i < 3; i++) {
            // Switching without animation and then idling the main looper lets the fragment for
            // the page create its view.
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getFragments can also hold neighbouring pages in no fixed order, so the page is
            // found by its "index" argument.
            View page = test.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getArguments().getInt("index") == pager.getCurrentItem()).findFirst().get().getView();
            assertEquals(colors[i], ((ColorDrawable) page.getBackground()).getColor());
        }
    }
}
