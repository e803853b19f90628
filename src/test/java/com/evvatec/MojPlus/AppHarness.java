/*
 * Gives each Robolectric test a known starting point and the helpers the tests share. setUpApp
 * runs before every test: it starts StandIns, grants permissions, registers the device content
 * providers and resets statics that would otherwise carry over between tests. waitFor then drives
 * the main looper while background work finishes. launch, start and nextStarted follow the app
 * from one screen to the next through the intents it records.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;



import com.evvatec.MojPlus.activity.ContactAddActivity;
import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.SplashScreenActivity;
import com.evvatec.MojPlus.activity.TaskMainActivity;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.ContactHelper;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.receiver.MyCallReceiver;
import com.evvatec.MojPlus.service.DEAlarmService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.device.ContactsProvider;
import standin.device.SimProvider;

/**
 * Shared set-up of the app's tests: the server stand-ins, the permissions a user grants, the
 * statics the app keeps between screens reset, and the launcher followed to the home screen.
 */
public abstract class AppHarness {

    /**
     * The Robolectric application, fetched again before each test.
     */
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so permission checks pass with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // Registered under their authorities so the contact and SIM queries the app makes reach
        // these providers.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(SimProvider.class, SimProvider.AUTHORITY);
        // Statics outlive a single test in the same JVM, so each value is put back to its starting
        // state. That means no handler instance, MODE 0, no call ringing, two task pages, guide
        // flags off, no credentials and no sound playing.
        setStatic(DBHandler.class, "instance", null);
        setStatic(ContactAddActivity.class, "MODE", 0);
        setStatic(MyCallReceiver.class, "isRinging", false);
        setStatic(MyCallReceiver.class, "incomingNumber", null);
        setStatic(MyCallReceiver.class, "isCallReceived", false);
        setStatic(TaskMainActivity.class, "NUM_PAGES", 2);
        Common.INSTRUCTION_MODE = false;
        Common.INSTRUCTION_MODE_SECOND = false;
        Common.INSTRUCTION_MODE_CLOSE = false;
        AccountHelper.USERNAME = null;
        AccountHelper.PASSWORD = null;
        DEAlarmService.isPlayingSound = false;
        ContactHelper.contactImported = null;
        // A JVM-wide default of HttpURLConnection, put back in case a test switched it off.
        HttpURLConnection.setFollowRedirects(true);
        FirebaseAnalytics.loggedEvents.clear();
        // Null restores the JVM's own default zone after tests that set one.
        TimeZone.setDefault(null);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds private fields too but throws if the name does not match exactly;
        // setAccessible lets the write through.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline. The condition is checked after every idle, so one that already holds
        // returns after a single pass, and a timeout fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        // Looked up from the decor view, which holds the whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    /** Marks the first-run guide as seen, so the home screen opens without it. */
    protected void skipGuide() {
        Common.saveIsFirstTimeInstructions(app, false);
    }

    /** The launcher: the splash screen, its 3 s wait, then the activity it starts. */
    protected MainActivity launch() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        // Splash starts nothing until its wait ends, so this polls; the intent it finds is taken
        // off the queue and handed to home.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(MainActivity.class, next[0]);
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The next activity the app started, checked against the expected screen. */
    protected Intent nextStarted(Class<? extends Activity> expected) {
        // Takes the intent off the queue, so each call checks the next start in order; the failure
        // message names the component actually started.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertTrue(i.getComponent() + " started", i.getComponent().getClassName().equals(expected.getName()));
        return i;
    }
}
