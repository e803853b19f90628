/*
 * Walks the app's guide. Home shows steps one to seven, then each later screen is opened by the
 * one before and pressed through with its next button until it finishes. Home then resumes at step
 * eight, from which About offers a replay. The guide's progress lives in the static
 * Common.INSTRUCTION_MODE flags, so tests set them directly to enter the guide on a single screen.
 * Home is kept as a controller so it can be stopped and resumed as later screens cover and uncover
 * it.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evvatec.MojPlus.activity.AboutActivity;
import com.evvatec.MojPlus.activity.AccountActivity;
import com.evvatec.MojPlus.activity.ContactAddActivity;
import com.evvatec.MojPlus.activity.ContactsForHelpActivity;
import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.PhoneBookMainActivity;
import com.evvatec.MojPlus.activity.SplashScreenActivity;
import com.evvatec.MojPlus.activity.WeatherSettingsActivity;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeGuideTest extends AppHarness {

    /**
     * The eight home step views in order, where step n is HOME_STEPS[n - 1].
     */
    private static final int[] HOME_STEPS = {R.id.rlInstructionView1, R.id.rlInstructionView2, R.id.rlInstructionView3,
            R.id.rlInstructionView4, R.id.rlInstructionView5, R.id.rlInstructionView6, R.id.rlInstructionView7, R.id.rlInstructionView8};

    /**
     * Besides the wrapper being visible, exactly the given step must be VISIBLE and every other
     * step GONE. A step outside 1 to 8 would expect all of them GONE.
     */
    private static void assertStep(Activity a, int step) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlInstructionWrapper).getVisibility());
        for (int i = 0; i < HOME_STEPS.length; i++) {
            assertEquals("step " + (i + 1), i + 1 == step ? View.VISIBLE : View.GONE, a.findViewById(HOME_STEPS[i]).getVisibility());
        }
    }

    private static void next(Activity a) {
        // performClick returns true only when a click listener is set, so this also checks that
        // the button is wired.
        assertTrue(a.findViewById(R.id.btnInstructionNext).performClick());
    }

    /** Presses NAPREJ the given number of times in the screen the previous one opened. */
    private <T extends Activity> T nextThrough(Class<T> c, int presses) {
        // The screen must be the one the previous screen started, and it must open in guide mode.
        T a = start(c, nextStarted(c));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlInstructionWrapper).getVisibility());
        for (int i = 0; i < presses; i++) {
            next(a);
        }
        // The screen must finish after exactly the given number of presses; the class name marks
        // which screen failed.
        assertTrue(c.getSimpleName(), a.isFinishing());
        return a;
    }

    /** The launcher as in AppHarness.launch(), keeping home's controller to pause and resume it. */
    private ActivityController<MainActivity> home() throws Exception {
        // Unlike AlarmClockTest.home(), the guide is not skipped, so home opens in guide mode on a
        // first run.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, i[0]).setup();
    }

    @Test
    public void firstRunGuideWalksEveryScreenAndBackHome() throws Exception {
        ActivityController<MainActivity> c = home();
        MainActivity home = c.get();
        // Opening home has already cleared the first-run flag.
        assertFalse(Common.isFirstTime(app));
        for (int step = 1; step <= 7; step++) {
            assertStep(home, step);
            next(home);
        }
        // After step seven the wrapper is hidden and home has started the weather settings screen.
        assertEquals(View.GONE, home.findViewById(R.id.rlInstructionWrapper).getVisibility());
        // Stopped while the next screens cover it, so a later restart and resume runs its resume
        // logic again.
        c.pause().stop();
        nextThrough(WeatherSettingsActivity.class, 1);
        nextThrough(PhoneBookMainActivity.class, 3);
        nextThrough(ContactAddActivity.class, 1);
        nextThrough(AccountActivity.class, 2);
        // The account screen starts nothing further and returns to home.
        assertNull(shadowOf(app).getNextStartedActivity());
        c.restart().resume();
        // On return, home picks up at step eight, whose next button opens About.
        assertStep(home, 8);
        next(home);
        AboutActivity about = start(AboutActivity.class, nextStarted(AboutActivity.class));
        assertEquals(View.VISIBLE, about.findViewById(R.id.rlInstructionView1).getVisibility());
        next(about); // PONOVI
        assertTrue(about.isFinishing());
        // After the replay home starts again at step one. Skip then hides the guide and clears the
        // flag, and another resume keeps it hidden.
        c.pause().resume();
        assertStep(home, 1);
        home.findViewById(R.id.btnInstructionSkip).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.rlInstructionWrapper).getVisibility());
        assertFalse(Common.INSTRUCTION_MODE);
        c.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.rlInstructionWrapper).getVisibility());
    }

    @Test
    public void skipEndsTheGuideOnEveryScreen() throws Exception {
        for (Class<? extends Activity> s : new Class[]{WeatherSettingsActivity.class, PhoneBookMainActivity.class,
                ContactAddActivity.class, AccountActivity.class, AboutActivity.class}) {
            // Both flags are set again before each screen because the previous skip cleared them.
            Common.INSTRUCTION_MODE = true;
            Common.INSTRUCTION_MODE_SECOND = true;
            Activity a = start(s, new Intent(app, s));
            a.findViewById(R.id.btnInstructionSkip).performClick();
            assertTrue(s.getSimpleName(), a.isFinishing());
            assertFalse(Common.INSTRUCTION_MODE || Common.INSTRUCTION_MODE_SECOND);
        }
    }

    @Test
    public void credentialsHeldSkipTheAccountStep() throws Exception {
        // With credentials held, contact add's next button finishes the screen and sets
        // INSTRUCTION_MODE_SECOND without opening the account screen, which follows it when the
        // credentials are null.
        AccountHelper.USERNAME = "ana.novak";
        AccountHelper.PASSWORD = "Geslo123";
        Common.INSTRUCTION_MODE = true;
        ContactAddActivity add = start(ContactAddActivity.class, new Intent(app, ContactAddActivity.class));
        next(add);
        assertTrue(add.isFinishing());
        assertTrue(Common.INSTRUCTION_MODE_SECOND);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aboutsGuideButtonReplaysTheGuide() throws Exception {
        // The guide is skipped here, so home opens plain and the guide comes back only through
        // About.
        skipGuide();
        ActivityController<MainActivity> c = home();
        c.get().findViewById(R.id.btnHamburger).performClick();
        ActivityController<ContactsForHelpActivity> help =
                Robolectric.buildActivity(ContactsForHelpActivity.class, nextStarted(ContactsForHelpActivity.class)).setup();
        c.pause().stop();
        help.get().findViewById(R.id.btnAbout).performClick();
        AboutActivity about = start(AboutActivity.class, nextStarted(AboutActivity.class));
        help.pause().stop();
        // Runs the looper until the about screen has its btnLink view.
        waitFor(() -> about.findViewById(R.id.btnLink) != null);
        about.findViewById(R.id.btnLink).performClick();
        // The button closes About; the help screen then finishes itself on resume, and home
        // resumes at step one of the guide.
        assertTrue(about.isFinishing());
        help.restart().resume();
        assertTrue(help.get().isFinishing());
        c.restart().resume();
        assertStep(c.get(), 1);
    }
}
