/*
 * Robolectric tests that walk the help menu, the about screen and the other-apps screen as a user
 * would, starting from the home screen's hamburger button. helpMenu is the shared entry point for
 * most tests. rowText reads text from list rows built straight from the adapter. offline removes
 * every network so a screen can be checked against what an earlier run saved. Each test checks the
 * intents that were started, the events collected in FirebaseAnalytics.loggedEvents, stored
 * account state, or the other-apps data and icons saved on disk.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.AboutActivity;
import com.evvatec.MojPlus.activity.AccountActivity;
import com.evvatec.MojPlus.activity.ContactImportActivity;
import com.evvatec.MojPlus.activity.ContactsForHelpActivity;
import com.evvatec.MojPlus.activity.OtherAppsActivity;
import com.evvatec.MojPlus.helper.AboutHelper;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.service.DEAlarmService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeHelpAboutTest extends AppHarness {

    /**
     * Skips the guide, opens home and taps the hamburger button. The help activity is then started
     * from the intent that this click produced, so anything home put on that intent reaches the
     * help screen.
     */
    private ContactsForHelpActivity helpMenu() throws Exception {
        skipGuide();
        launch().findViewById(R.id.btnHamburger).performClick();
        return start(ContactsForHelpActivity.class, nextStarted(ContactsForHelpActivity.class));
    }

    /**
     * Asks the adapter for a new row view, passing null as the view to reuse, instead of reading
     * the ListView's children, so it works for any adapter position. The cast holds only if id
     * names a TextView in that row's layout.
     */
    private static String rowText(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Both the mobile and the Wi-Fi entries are cleared; clearing only one would leave the other
     * type still reported as connected.
     */
    private void offline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    @Test
    public void helpNumbersCallAndLogTheirEvents() throws Exception {
        ContactsForHelpActivity help = helpMenu();
        // The only event is the one the home screen logged on the hamburger click, so opening the
        // help menu logs nothing of its own.
        assertEquals(Arrays.asList("hamburger_meni"), FirebaseAnalytics.loggedEvents);
        ListView lv = help.findViewById(R.id.lvHelpNumber);
        assertEquals("KONTAKT ZA POMOČ", rowText(lv, 0, R.id.tvRowTitle));
        // getChildAt works because setup has already laid out the list. Tapping row 0's icon dials
        // its number directly and records the call through DBHandler.
        lv.getChildAt(0).findViewById(R.id.imgHelpNumber).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:080 8000", call.getDataString());
        assertEquals("080 8000", DBHandler.getInstance(app).getPhoneCalls().get(0).getNumber());

        // Without CALL_PHONE the number is dialled once the user grants it.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        lv.getChildAt(1).findViewById(R.id.imgHelpNumber).performClick();
        // With the permission denied, the tap only starts the system permission request; no call
        // intent has been started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Handing the granted result straight to the activity completes the dial for row 1 that
        // was left pending.
        help.onRequestPermissionsResult(12, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:080 1000", shadowOf(app).getNextStartedActivity().getDataString());
        // Each number logs its own event after the menu event, in click order.
        assertEquals(Arrays.asList("hamburger_meni", "kontakt_pomoc_0808000", "tehnicna_podpora_0801000"), FirebaseAnalytics.loggedEvents);
    }

    @Test
    public void helpMenuFooterFollowsLoginState() throws Exception {
        ContactsForHelpActivity help = helpMenu();
        help.findViewById(R.id.btnImportContacts).performClick();
        nextStarted(ContactImportActivity.class);
        help.findViewById(R.id.btnAbout).performClick();
        nextStarted(AboutActivity.class);
        TextView login = help.findViewById(R.id.btnLoginLogout);
        assertEquals("PRIJAVA", login.getText().toString());
        login.performClick();
        nextStarted(AccountActivity.class);
        // Tapping PRIJAVA starts the account screen and also finishes the help menu.
        assertTrue(help.isFinishing());

        // Remember-me plus stored credentials is the state that makes a newly started help menu
        // show ODJAVA.
        AccountHelper.saveRememberMe(app, true);
        AccountHelper.saveUsernamePassword(app, "ana.novak", "Geslo123");
        TextView logout = start(ContactsForHelpActivity.class, new Intent(app, ContactsForHelpActivity.class)).findViewById(R.id.btnLoginLogout);
        assertEquals("ODJAVA", logout.getText().toString());
        logout.performClick();
        // Logout finishes asynchronously, so the label is polled; it then clears both the
        // remember-me flag and the stored username.
        waitFor(() -> logout.getText().toString().equals("PRIJAVA"));
        assertFalse(AccountHelper.isRememberMe(app));
        assertNull(AccountHelper.getUsername(app));
    }

    @Test
    public void aboutShowsVersionAndOtherAppsKeptForOffline() throws Exception {
        helpMenu().findViewById(R.id.btnAbout).performClick();
        AboutActivity about = start(AboutActivity.class, nextStarted(AboutActivity.class));
        ListView lv = about.findViewById(R.id.lvOtherApps);
        // The list fills asynchronously: one version row followed by two app rows.
        waitFor(() -> lv.getAdapter().getCount() == 3);
        // Row 0 uses the version layout with tvAppVersion; app rows use tvTitle.
        assertEquals("Moj Plus 1.0", rowText(lv, 0, R.id.tvAppVersion));
        assertEquals("Vremenko", rowText(lv, 1, R.id.tvTitle));
        assertEquals("Kuharca", rowText(lv, 2, R.id.tvTitle));
        // The icon is written under the files directory, where the offline run below can find it.
        assertTrue(new File(app.getFilesDir(), "other_apps_icon/vremenko.png").isFile());

        // An app tap only raises the alert and starts nothing; the store page opens as ACTION_VIEW
        // only after YES.
        lv.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, about.findViewById(R.id.llAlert).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        about.findViewById(R.id.flAlertYES).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.kuharca", store.getDataString());

        // With no network, a new about screen still shows the same three rows, read from what the
        // first run saved.
        offline();
        AboutActivity cached = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        ListView lv2 = cached.findViewById(R.id.lvOtherApps);
        waitFor(() -> lv2.getAdapter().getCount() == 3);
        assertEquals("Kuharca", rowText(lv2, 2, R.id.tvTitle));
    }

    @Test
    public void aboutDropsAppsWithoutStoreLinkAndOwnNames() throws Exception {
        offline();
        // Of the four saved entries, only the last one, which has both a store link and a name
        // different from the others, survives. A count of 2 is therefore the version row plus that
        // one app, which appears at row 1.
        AboutHelper.saveOtherApps(app, "[{\"name\":\"INTEGRAL\",\"desc\":\"a\",\"android_url\":\"https://s/1\"},"
                + "{\"name\":\"moj plus\",\"desc\":\"b\",\"android_url\":\"https://s/2\"},"
                + "{\"name\":\"Brez povezave\",\"desc\":\"c\"},"
                + "{\"name\":\"Ostane\",\"desc\":\"d\",\"android_url\":\"https://s/4\"}]");
        AboutActivity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        ListView lv = about.findViewById(R.id.lvOtherApps);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Ostane", rowText(lv, 1, R.id.tvTitle));
    }

    @Test
    public void alarmOffUnderTheStorePromptStopsTheAlarm() throws Exception {
        offline();
        AboutHelper.saveOtherApps(app, "[{\"name\":\"Ostane\",\"desc\":\"d\",\"android_url\":\"https://s/4\"}]");
        // The flag is static and read while the screen opens, so it has to be set before start.
        DEAlarmService.isPlayingSound = true; // ringing when the screen opens
        AboutActivity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        ListView lv = about.findViewById(R.id.lvOtherApps);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // Row 1 is the only app after the version row; tapping it raises the store prompt, and
        // that prompt also carries an alarm-off button.
        lv.performItemClick(null, 1, 1);
        about.findViewById(R.id.flAlertAlarmOff).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Alarm-off inside the prompt stops DEAlarmService and does not open the store.
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherAppsScreenListsTheStandInsApps() throws Exception {
        AboutActivity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        about.findViewById(R.id.btnOtherApps).performClick();
        OtherAppsActivity other = start(OtherAppsActivity.class, nextStarted(OtherAppsActivity.class));
        ListView lv = other.findViewById(R.id.lvOtherApps);
        waitFor(() -> lv.getAdapter().getCount() == 3);
        List<String> titles = Arrays.asList(rowText(lv, 0, R.id.tvTitle), rowText(lv, 1, R.id.tvTitle), rowText(lv, 2, R.id.tvTitle));
        // Unlike the about list, this list has no version row, and the app's own entry is the
        // first title.
        assertEquals(Arrays.asList("Moj Plus", "Vremenko", "Kuharca"), titles);
        assertEquals("Vremenska napoved za vso Slovenijo.", rowText(lv, 1, R.id.tvSubtitle));
        // Tapping an app row on this screen starts no activity.
        lv.performItemClick(null, 1, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
