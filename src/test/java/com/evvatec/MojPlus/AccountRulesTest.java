/*
 * Checks the account rules through the app's own helpers and tasks. LoginTask and NadprijavaTask
 * run in the background and report one result code through a callback, and the tests wait for it
 * by running the main looper. The stored profile JSON is read back through AccountHelper lookups,
 * and AccountDetailActivity draws saved usage while offline. Sign-in success, the kept session
 * cookie, blocked and TID answers, number grouping, usage rows and the prepaid date are each
 * pinned by exact expected values.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evvatec.MojPlus.activity.AccountDetailActivity;
import com.evvatec.MojPlus.connection.LoginTask;
import com.evvatec.MojPlus.connection.NadprijavaTask;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TimeZone;

/** The rules under the account jobs: sign-in checks, the stored profile, number format, usage parsing, dates. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppHarness {

    /**
     * Runs a sign-in and blocks until the callback fires. The one-element array lets the lambda
     * write the code, and -1 marks "no answer yet", so the wait ends on the first code the task
     * reports.
     */
    private int login(String user, String pass) throws InterruptedException {
        int[] result = {-1};
        new LoginTask(app, r -> result[0] = r).execute(user, pass);
        waitFor(() -> result[0] != -1);
        return result[0];
    }

    @Test
    public void loginNeedsErrorCodeZeroAndKeepsTheWholeSessionCookieLine() throws Exception {
        assertEquals(LoginTask.ERROR, login("marko.kos", ""));
        // the wrong password is answered 200 with X-AuthErrorCode 1: not a success
        assertEquals(LoginTask.ERROR, login("marko.kos", "Marko2024"));
        // After two refused sign-ins no session cookie has been stored.
        assertNull(AccountHelper.getTSsessionCookie(app));
        assertEquals(LoginTask.SUCCESS, login("marko.kos", "Marko2025"));
        String cookie = AccountHelper.getTSsessionCookie(app);
        // The whole cookie line is kept, Domain and Path included, not only the name=value pair;
        // if the pattern fails, the cookie itself is the failure message.
        assertTrue(cookie, cookie.matches("iPlanetDirectoryPro=\\w+; Domain=\\.operator\\.example; Path=/"));
    }

    @Test
    public void profileRefreshReportsNoSessionAndRefusalAsErrors() throws Exception {
        // no session stored, then one the portal refuses (401)
        for (String cookie : new String[]{null, "iPlanetDirectoryPro=ended; Domain=.operator.example; Path=/"}) {
            // Null clears any stored session, and the second pass stores one the server rejects.
            // Each pass must end in ERROR, with the cookie as the assertion message to tell the
            // passes apart.
            AccountHelper.saveTSsessionCookie(app, cookie);
            // Here -2 stands for "no answer yet".
            int[] result = {-2};
            new NadprijavaTask(app, r -> result[0] = r).execute();
            waitFor(() -> result[0] != -2);
            assertEquals(cookie, NadprijavaTask.ERROR, result[0]);
        }
    }

    @Test
    public void profileGivesNumberListBlockedAndTidAnswers() {
        AccountHelper.saveNadprijava(app, "u", "{\"MobileNumberAccounts\":[{\"MSISDN\":\"041000001\",\"Status\":1},"
                + "{\"MSISDN\":\"041000002\",\"Status\":0},{\"Status\":1}],"
                + "\"MobiAccounts\":[{\"MSISDN\":\"070000001\",\"Status\":0},{\"MSISDN\":\"070000002\"}]}");
        // MobiAccounts entries count only with both MSISDN and Status
        assertEquals(Arrays.asList("041000001", "041000002", "070000001"), AccountHelper.getNadprijavaMobileNumbers(app, "u"));
        // A user with no stored profile gets an empty list, not null.
        assertTrue(AccountHelper.getNadprijavaMobileNumbers(app, "nobody").isEmpty());
        // Status 1 reads as not blocked and 0 as blocked. A number without Status (070000002), a
        // number not in the profile, and a user without a profile are all answered not blocked.
        assertFalse(AccountHelper.isNumberBlocked(app, "u", "041000001"));
        assertTrue(AccountHelper.isNumberBlocked(app, "u", "041000002"));
        assertTrue(AccountHelper.isNumberBlocked(app, "u", "070000001"));
        assertFalse(AccountHelper.isNumberBlocked(app, "u", "070000002"));
        assertFalse(AccountHelper.isNumberBlocked(app, "u", "031999999"));
        assertFalse(AccountHelper.isNumberBlocked(app, "nobody", "041000002"));

        // isTID goes by whether the profile has any account entry, not by the number asked. Empty
        // arrays give false, while a single empty MobiAccounts object gives true even for
        // 070000001, which it does not list.
        assertTrue(AccountHelper.isTID(app, "u", "041000001"));
        AccountHelper.saveNadprijava(app, "none", "{\"MobileNumberAccounts\":[],\"MobiAccounts\":[]}");
        assertFalse(AccountHelper.isTID(app, "none", "041000001"));
        AccountHelper.saveNadprijava(app, "mobi", "{\"MobiAccounts\":[{}]}");
        assertTrue(AccountHelper.isTID(app, "mobi", "070000001"));
        assertFalse(AccountHelper.isTID(app, "nobody", "041000001"));
    }

    @Test
    public void phoneNumberPrettyGroupsByThree() {
        // Spaces are stripped before grouping, and the last group may be shorter, so "0801000"
        // gives "080 100 0".
        assertEquals("041 123 456", AccountHelper.phoneNumberPretty("041123456"));
        assertEquals("041 123 456", AccountHelper.phoneNumberPretty(" 041 12 34 56 "));
        assertEquals("080 100 0", AccountHelper.phoneNumberPretty("0801000"));
        assertEquals("", AccountHelper.phoneNumberPretty(null));
    }

    @Test
    public void usageDropsInfinityPlansAndFolds1538Into1539() throws Exception {
        // Worked numbers for the expected rows: the 4,00 € header matches the Base values 0 + 4,
        // and the Infinity plan 1200 is dropped. Net shows 1000 − 150 = 850 used and a bar of
        // 150/1000 = 15. Plan 1538 becomes the EU line inside the 1539 row instead of a row of its
        // own. SMS gives 100 − 50 = 50 used and a bar of 50.
        AccountHelper.saveMobileUsage(app, "{\"Base\":[{\"Title\":\"A\",\"Value\":0},{\"Title\":\"B\",\"Value\":4}],\"ServicePlan\":["
                + "{\"ServiceId\":\"1538\",\"Title\":\"EU\",\"Total\":500,\"Available\":100,\"Unit\":\"MB\"},"
                + "{\"ServiceId\":\"1200\",\"Title\":\"Neomejeno\",\"Total\":\"Infinity\",\"Available\":0,\"Unit\":\"min\"},"
                + "{\"ServiceId\":\"1539\",\"Title\":\"Net\",\"Total\":1000,\"Available\":150,\"Unit\":\"MB\"},"
                + "{\"ServiceId\":\"1100\",\"Title\":\"SMS\",\"Total\":100,\"Available\":50,\"Unit\":\"SMS\"}],\"RoamingDataLimit\":null}");
        // offline, so the screen draws only the stored usage (the mode button redraws it)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        AccountDetailActivity d = start(AccountDetailActivity.class, new Intent(app, AccountDetailActivity.class));
        d.findViewById(R.id.btnAccountMode).performClick();
        d.findViewById(R.id.btnAccountMode).performClick();
        // An always-true condition just idles the main looper once, so the redraw posted by the
        // clicks is finished.
        waitFor(() -> true);
        assertEquals("PORABA | 4,00 € | A: 0 € | B: 4,0 € | Net | 850 | 1000 MB | še 150 MB | Brezplačno v EU na voljo še: 100 MB | "
                        + "bar 15 | SMS | 50 | 100 SMS | še 50 SMS | bar 50 | ",
                AccountJobsTest.shown(d.findViewById(R.id.lvAccouns)));
        assertEquals("Ste brez spletne povezave.", ((android.widget.TextView) d.findViewById(R.id.tvAlert)).getText().toString());
    }

    @Test
    public void prepaidDateIsTheDeviceDayOfTheUtcTime() {
        // The default zone is JVM-wide, so it is restored in finally even when an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
            // Ljubljana is UTC+1 in winter, so 22:59:59Z stays on the same day. At UTC+2 in
            // summer, 22:30Z becomes 00:30 on the next day, and a single-digit day or month is
            // written without a leading zero. A date without a time, or null, gives "".
            assertEquals("31.12.2025", DateHelper.getPrepaidDate("2025-12-31T22:59:59Z"));
            assertEquals("1.7.2025", DateHelper.getPrepaidDate("2025-06-30T22:30:00Z"));
            assertEquals("", DateHelper.getPrepaidDate("2025-06-30"));
            assertEquals("", DateHelper.getPrepaidDate(null));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
