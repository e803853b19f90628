/*
 * Robolectric tests that drive the account screens through their real views. They type
 * credentials, click buttons and list rows, then check which screen opens, what AccountHelper has
 * stored and the texts on screen. Started activities and services are read from the application
 * shadow, and background work is awaited with waitFor until a progress bar hides or a list fills.
 * shown flattens a view tree into one string of visible texts and determinate bar levels, which
 * many assertions compare as a whole. logIn opens a fresh login screen on each call, so a test can
 * log in several times with different accounts.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.AccountActivity;
import com.evvatec.MojPlus.activity.AccountDetailActivity;
import com.evvatec.MojPlus.activity.ContactsForHelpActivity;
import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.MobileSelectionActivity;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.service.DEAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** The account ("Poraba") jobs against the sign-in and portal stand-ins, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppHarness {

    /** The visible texts (and bar levels) under a view, joined by " | ". */
    static String shown(View v) {
        // A hidden view returns nothing and its subtree is not visited, so texts under a GONE or
        // INVISIBLE wrapper never count.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, including Button and EditText subclasses, is a leaf: its text plus the
        // separator, e.g. "PORABA | ".
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " | ";
        }
        // Indeterminate spinners add nothing; a determinate bar appears as e.g. "bar 75 | ".
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            return "bar " + ((ProgressBar) v).getProgress() + " | ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ListView) { // every row, also those below the screen's edge
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getCount(); i++) {
                // A fresh row view is requested from the adapter for each position instead of
                // reading child views, so rows never laid out are included. Because of the return
                // below, the ListView's own children are not visited.
                b.append(shown(lv.getAdapter().getView(i, null, lv)));
            }
            return b.toString();
        }
        // The instanceof test sits in the loop condition, so a plain View with no text ends the
        // loop at once and contributes an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * Starting at the decor view takes in the whole window, including the back button's label,
     * which is why some assertions cut a fixed prefix off the result.
     */
    static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /**
     * Fills both fields and clicks login. Empty fields are rejected at once, while a filled pair
     * starts a sign-in that the caller has to wait for.
     */
    private static void type(AccountActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.etUserName)).setText(user);
        ((EditText) a.findViewById(R.id.etPassword)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
    }

    private Intent nextIntent() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. waitFor retries until
        // an activity has been started, and getNextStartedActivity removes each intent it returns
        // from the shadow's queue.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in on the login screen (remember-me left on) and returns the screen it opens. */
    private Intent logIn(String user, String pass) throws InterruptedException {
        // A new login screen for each call, so a test can log in again after an earlier login
        // screen has finished.
        type(start(AccountActivity.class, new Intent(app, AccountActivity.class)), user, pass);
        return nextIntent();
    }

    private static AccountDetailActivity usage(Intent intent) throws InterruptedException {
        AccountDetailActivity d = start(AccountDetailActivity.class, intent);
        // Usage loads in the background. The progress bar turning GONE marks the end, whether
        // usage or an alert is then shown.
        waitFor(() -> d.findViewById(R.id.progress).getVisibility() == View.GONE);
        return d;
    }

    private AccountDetailActivity chooseNumber(String number) throws InterruptedException {
        // Always signs in with the three-number account; number must be one of its numbers, or no
        // row is clicked and the isFinishing check fails.
        MobileSelectionActivity m = start(MobileSelectionActivity.class, logIn("ana.novak", "Geslo123"));
        ListView lv = m.findViewById(R.id.lvMobileSelection);
        // getChildAt only sees rows that are laid out, so this waits until all three are there.
        waitFor(() -> lv.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            // A row matches when its first visible text, the number, starts with the given string.
            if (shown(lv.getChildAt(i)).startsWith(number)) {
                lv.performItemClick(lv.getChildAt(i), i, i);
            }
        }
        assertTrue(m.isFinishing());
        // The tap stores the number and finishes the list; the usage screen it starts is then
        // opened and awaited.
        return usage(nextStarted(AccountDetailActivity.class));
    }

    /**
     * Walks the login flow from the help menu: local checks for empty fields, a rejected password,
     * then the screen chosen by how many mobile numbers the account has.
     */
    @Test
    public void logInFromHelpMenuChecksFieldsAndOpensByNumberCount() throws Exception {
        ContactsForHelpActivity help = start(ContactsForHelpActivity.class, new Intent(app, ContactsForHelpActivity.class));
        assertEquals("PRIJAVA", text(help, R.id.btnLoginLogout));
        help.findViewById(R.id.btnLoginLogout).performClick();
        AccountActivity a = start(AccountActivity.class, nextStarted(AccountActivity.class));
        // Each row holds a username, a password and the alert they must raise. These are checked
        // locally, so the progress bar stays hidden.
        String[][] empty = {{"", "", "Vnesite uporabniško ime in geslo."}, {"", "x", "Vnesite uporabniško ime."},
                {"ana.novak", "", "Vnesite geslo."}};
        for (String[] e : empty) {
            type(a, e[0], e[1]);
            assertEquals(e[2], text(a, R.id.tvAlert));
            assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        }
        // A rejected password leaves neither the in-memory username nor a session cookie behind.
        type(a, "ana.novak", "narobe");
        waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Prijava ni bila uspešna.", text(a, R.id.tvAlert));
        assertNull(AccountHelper.USERNAME);
        assertNull(AccountHelper.getTSsessionCookie(app));

        // A single-number account goes straight to its usage with accountType 3 and stores that
        // number. Remember-me is on by default, so the credentials are saved as well.
        type(a, "marko.kos", "Marko2025");
        Intent one = nextIntent();
        assertEquals(AccountDetailActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(3, one.getIntExtra("accountType", -1));
        assertTrue(a.isFinishing());
        assertEquals("031987654", AccountHelper.getSelectedNumber(app));
        assertTrue(AccountHelper.isRememberMe(app));
        assertEquals("marko.kos", AccountHelper.getUsername(app));
        assertEquals("Marko2025", AccountHelper.getPassword(app));

        // Several numbers lead to the selection list with accountType 4.
        Intent several = logIn("ana.novak", "Geslo123");
        assertEquals(MobileSelectionActivity.class.getName(), several.getComponent().getClassName());
        assertEquals(4, several.getIntExtra("accountType", -1));
        // no mobile numbers: the login screen again
        Intent none = logIn("janez.zupan", "Janez123");
        // An account with no mobile numbers gets the login screen again, with accountType 2.
        assertEquals(AccountActivity.class.getName(), none.getComponent().getClassName());
        assertEquals(2, none.getIntExtra("accountType", -1));
    }

    @Test
    public void rememberMeOffKeepsCredentialsOnlyInMemory() throws Exception {
        AccountActivity a = start(AccountActivity.class, new Intent(app, AccountActivity.class));
        // Turns remember-me off before logging in.
        a.findViewById(R.id.llRememberWrapper).performClick();
        type(a, "marko.kos", "Marko2025");
        nextIntent();
        // With remember-me off, the saved username stays null while AccountHelper.USERNAME still
        // holds the user for this session.
        assertFalse(AccountHelper.isRememberMe(app));
        assertNull(AccountHelper.getUsername(app));
        assertEquals("marko.kos", AccountHelper.USERNAME);
    }

    @Test
    public void choosingNumberStoresItAndOpensItsUsage() throws Exception {
        MobileSelectionActivity m = start(MobileSelectionActivity.class, logIn("ana.novak", "Geslo123"));
        ListView lv = m.findViewById(R.id.lvMobileSelection);
        waitFor(() -> lv.getChildCount() == 3);
        assertEquals("041123456 | 041654321 | 070123456 | ", shown(lv));
        // Tapping the third row stores its number, closes the list and opens usage for it.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertEquals("070123456", AccountHelper.getSelectedNumber(app));
        assertTrue(m.isFinishing());
        AccountDetailActivity d = usage(nextStarted(AccountDetailActivity.class));
        // The title splits the nine digits into groups of three.
        assertEquals("070 123 456", text(d, R.id.tvTitle));
        // "DRUGA ŠTEVILKA": the list again, the stored number ticked; a tap only stores and closes
        d.findViewById(R.id.llAddAccount).performClick();
        // The llAddAccount click above started the list again.
        MobileSelectionActivity again = start(MobileSelectionActivity.class, nextStarted(MobileSelectionActivity.class));
        ListView lv2 = again.findViewById(R.id.lvMobileSelection);
        waitFor(() -> lv2.getChildCount() == 3);
        ImageView tick = lv2.getChildAt(2).findViewById(R.id.imgMobileSelection);
        // The drawable's source resource shows that row 2, the stored number, is ticked.
        assertEquals(R.mipmap.izbrano, shadowOf(tick.getDrawable()).getCreatedFromResId());
        lv2.performItemClick(lv2.getChildAt(0), 0, 0);
        assertEquals("041123456", AccountHelper.getSelectedNumber(app));
        assertTrue(again.isFinishing());
        // When the list is opened from the usage screen, a tap only stores the number and closes
        // the list; no new activity is queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void usageOfPostpaidPrepaidBlockedAndNoNumbers() throws Exception {
        AccountDetailActivity post = chooseNumber("041123456");
        // substring(8) drops "NAZAJ | ", the back button's label and separator. The bar reads 75
        // because 7680 of 10240 MB is left, and 2560 is the 10240 − 7680 MB already used.
        assertEquals("041 123 456 | PORABA IN KOLIČINE | DRUGA ŠTEVILKA | PORABA | 167,50 € | Pogovori v SLO: 125,5 € | "
                + "Sporočila SMS: 42,0 € | Mobilni internet v SLO ali EU | 2560 | 10240 MB | še 7680 MB | "
                + "Brezplačno v EU na voljo še: 4096 MB | bar 75 | PODATKI O NAROČNIKU | ", shown(post).substring(8));

        AccountDetailActivity pre = chooseNumber("070123456");
        String rows = shown(pre.findViewById(R.id.lvAccouns));
        // The dates are matched by pattern rather than compared exactly; only the second fixes its
        // month and year.
        assertTrue(rows, rows.matches("INFORMATIVNO STANJE \\| 12,50 € \\| Poteče: \\d+\\.\\d+\\.20\\d\\d \\| "
                + "Mobi internet \\| še 512 MB \\| Poteče: \\d+\\.7\\.2025 \\| "));

        AccountDetailActivity blocked = chooseNumber("041654321");
        // A blocked number hides the whole content block and shows only the alert.
        assertEquals(View.GONE, blocked.findViewById(R.id.llContentWrapper).getVisibility());
        assertEquals("Uporaba pripomočka za izbrano razmerje trenutno ni omogočena. Več informacij najdete na Mojem Telekomu.",
                text(blocked, R.id.tvAlert));

        logIn("janez.zupan", "Janez123"); // no mobile numbers
        // After a login with no mobile numbers, opening usage directly shows a different alert.
        AccountDetailActivity none = usage(new Intent(app, AccountDetailActivity.class));
        assertEquals(View.GONE, none.findViewById(R.id.llContentWrapper).getVisibility());
        assertEquals("Dodate lahko le mobilna razmerja, ki pa pri vas žal niso na voljo. Preverite nastavitve v Mojem Telekomu.",
                text(none, R.id.tvAlert));
    }

    @Test
    public void expiredSessionSignsInAgainAndRetries() throws Exception {
        logIn("marko.kos", "Marko2025");
        // A cookie the server no longer accepts. Loading usage must sign in again with the saved
        // credentials, replace the cookie and retry, leaving the alert hidden.
        String stale = "iPlanetDirectoryPro=ended; Domain=.operator.example; Path=/";
        AccountHelper.saveTSsessionCookie(app, stale);
        AccountDetailActivity d = usage(new Intent(app, AccountDetailActivity.class));
        assertNotEquals(stale, AccountHelper.getTSsessionCookie(app));
        assertTrue(shown(d.findViewById(R.id.lvAccouns)).startsWith("PORABA | 30,00 € | Pogovori v SLO: 30,0 € | "));
        assertEquals(View.GONE, d.findViewById(R.id.llAlert).getVisibility());
    }

    @Test
    public void modeButtonShowsSubscriberData() throws Exception {
        AccountDetailActivity d = chooseNumber("070123456");
        // The mode button swaps the usage list for subscriber data and relabels the heading and
        // the buttons; a second click restores usage.
        d.findViewById(R.id.btnAccountMode).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.lvAccouns).getVisibility());
        // Cuts the back button's label and the formatted number from the front of the window text.
        assertEquals("PODATKI O NAROČNIKU | DRUGA ŠTEVILKA | Predplačniško razmerje | Številka | 070123456 | Paket | Mobi | "
                + "Ime | Ana | Priimek | Novak | PORABA IN KOLIČINE | ", shown(d).substring("NAZAJ | 070 123 456 | ".length()));
        d.findViewById(R.id.btnAccountMode).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.lvAccouns).getVisibility());
        assertEquals("PORABA IN KOLIČINE", text(d, R.id.tvSubtitle));
    }

    @Test
    public void forgottenPasswordAndRegistrationOpenThePortalAfterConfirm() throws Exception {
        AccountActivity a = start(AccountActivity.class, new Intent(app, AccountActivity.class));
        // Ids are kept as strings so each row fits one String array: the clicked id, the prompt
        // text, and the path segment the browser URL must contain.
        String[][] links = {{"" + R.id.llForgottenPassword, "V nadaljevanju boste preusmerjeni v Moj Telekom.", "PasswordRecovery"},
                {"" + R.id.llRegister, "Ali se želite registrirati v Moj Telekom?", "Registration"}};
        for (String[] l : links) {
            a.findViewById(Integer.parseInt(l[0])).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.llAlertButtons).getVisibility());
            assertEquals(l[1], text(a, R.id.tvAlertButtons));
            // Nothing opens while the prompt is up; only the YES button opens the browser.
            assertNull(shadowOf(app).getNextStartedActivity());
            // YES hides the prompt and starts an ACTION_VIEW intent with the portal address.
            a.findViewById(R.id.flAlertYES).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.llAlertButtons).getVisibility());
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://portal.example/eu/Profile/" + l[2] + "/Index", browser.getDataString());
        }
    }

    @Test
    public void alarmOffUnderAnOpenLinkPromptStopsTheAlarm() throws Exception {
        // The static flag is set before the screen starts, so the alarm prompt appears on top of
        // the login screen.
        DEAlarmService.isPlayingSound = true; // ringing when the screen opens
        AccountActivity a = start(AccountActivity.class, new Intent(app, AccountActivity.class));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llAlertAlarmClock).getVisibility());
        a.findViewById(R.id.llRegister).performClick();
        // Turning the alarm off while the register prompt is open stops DEAlarmService and opens
        // no browser.
        a.findViewById(R.id.flAlertAlarmOff).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void logoutFromHelpMenuEndsSessionAndClearsCredentials() throws Exception {
        logIn("marko.kos", "Marko2025");
        String cookie = AccountHelper.getTSsessionCookie(app);
        // The stored cookie is accepted by the usage endpoint before logout.
        assertEquals(200, portalStatus(cookie));
        ContactsForHelpActivity help = start(ContactsForHelpActivity.class, new Intent(app, ContactsForHelpActivity.class));
        assertEquals("ODJAVA", text(help, R.id.btnLoginLogout));
        help.findViewById(R.id.btnLoginLogout).performClick();
        waitFor(() -> text(help, R.id.btnLoginLogout).equals("PRIJAVA"));
        // After logout the same cookie is refused, so the session ended on the server and not only
        // in the app.
        assertEquals(401, portalStatus(cookie));
        assertNull(AccountHelper.getTSsessionCookie(app));
        assertNull(AccountHelper.getUsername(app));
        assertNull(AccountHelper.getPassword(app));
        assertFalse(AccountHelper.isRememberMe(app));
        assertNull(AccountHelper.USERNAME);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static int portalStatus(String cookie) throws Exception {
        // A direct HTTP request with the given cookie, made outside the app, to see whether the
        // server still accepts that session.
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/api/mobile/usage/031987654").openConnection();
        c.setRequestProperty("Cookie", cookie);
        return c.getResponseCode();
    }

    @Test
    public void porabaTileWithRememberMeOpensUsageDirectly() throws Exception {
        // a remembered user from an earlier run: credentials and number stored, no session
        AccountHelper.saveRememberMe(app, true);
        // Stored as if from an earlier run: the credentials and number are saved, but no session
        // cookie exists.
        AccountHelper.saveUsernamePassword(app, "marko.kos", "Marko2025");
        AccountHelper.saveSelectedNumber(app, "031987654");
        skipGuide();
        MainActivity home = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The usage tile opens usage directly, without the login screen; the USERNAME check below
        // shows that a sign-in ran from the saved credentials.
        home.findViewById(R.id.imgPoraba).performClick();
        AccountDetailActivity d = usage(nextStarted(AccountDetailActivity.class));
        assertEquals("marko.kos", AccountHelper.USERNAME);
        assertEquals("031 987 654", text(d, R.id.tvTitle));
        // The bar reads 73 because 1500 of 2048 MB left is 73.2 percent, and 548 is the 2048 −
        // 1500 MB used.
        assertEquals("PORABA | 30,00 € | Pogovori v SLO: 30,0 € | Mobilni internet v SLO ali EU | 548 | 2048 MB | "
                + "še 1500 MB | Brezplačno v EU na voljo še: 0 MB | bar 73 | ", shown(d.findViewById(R.id.lvAccouns)));
    }
}
