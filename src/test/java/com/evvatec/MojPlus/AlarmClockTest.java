/*
 * Drives the alarm clock end to end under Robolectric. AlarmClockActivity stores the chosen time
 * and flags in the default SharedPreferences and schedules an AlarmManager alarm under request
 * code CODE. MainActivity shows an on/off icon and a ringing banner. Firing the alarm starts
 * AlarmReceiverService, which moves a repeating alarm on, clears a one-shot one and starts
 * DEAlarmService for the sound. Helpers shared with TaskTest read the scheduled alarms and drive
 * the pickers. Each test checks both the stored preferences and the scheduled alarms, since the
 * two must agree after set, ring and off.
 */
package com.evvatec.MojPlus;

import static com.evvatec.MojPlus.TaskTest.alarm;
import static com.evvatec.MojPlus.TaskTest.alarms;
import static com.evvatec.MojPlus.TaskTest.at;
import static com.evvatec.MojPlus.TaskTest.click;
import static com.evvatec.MojPlus.TaskTest.pick;
import static com.evvatec.MojPlus.TaskTest.shown;
import static com.evvatec.MojPlus.TaskTest.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.evvatec.MojPlus.activity.AlarmClockActivity;
import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.SplashScreenActivity;
import com.evvatec.MojPlus.activity.TaskNewMainActivity;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.receiver.Alarm;
import com.evvatec.MojPlus.service.AlarmReceiverService;
import com.evvatec.MojPlus.service.DEAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The alarm clock: set and off from its screen, the alarm ringing, and what they leave behind. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest extends AppHarness {

    /**
     * Request code of the alarm clock's PendingIntent; alarm(CODE) finds its scheduled alarm, and
     * the off button must leave none under it.
     */
    static final int CODE = 99999999;

    /** The launcher to the home screen, kept as a controller so it can pause and resume. */
    ActivityController<MainActivity> home() throws Exception {
        // The guide is marked seen first, or home would open in guide mode.
        skipGuide();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        // Polls until the splash screen has started its next activity; getNextStartedActivity also
        // takes the intent off the queue.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Request codes of the scheduled alarms. */
    static List<Integer> codes() {
        List<Integer> out = new ArrayList<>();
        // Read in the order the shadow AlarmManager reports them, so tests compare against an
        // ordered list.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            out.add(shadowOf(a.operation).getRequestCode());
        }
        return out;
    }

    static int image(Activity a, int id) {
        // The resource id the icon was loaded from, so a test can tell budilka_on from budilka_off
        // or the izbrano tick.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Picks hour:minute on the alarm clock screen, repeat if asked, and presses on. */
    void setClock(int h, int m, boolean repeat) {
        AlarmClockActivity clock = start(AlarmClockActivity.class, null);
        pick(clock, R.id.npHour, h);
        pick(clock, R.id.npMin, m);
        if (repeat) {
            // llRepeat toggles, so it is pressed once and only when repeat is wanted.
            click(clock, R.id.llRepeat);
        }
        click(clock, R.id.btnAlarmOn);
        // Pressing on must close the screen; the set state is then read from the preferences and
        // the alarm manager.
        assertTrue(clock.isFinishing());
    }

    /** The alarm clock's alarm goes off: AlarmManager starts AlarmReceiverService with its intent. */
    AlarmReceiverService ring() {
        // Needs the alarm clock to be scheduled under CODE. The shadow then records the service
        // start, which is built and sent one start command (flags 0, start id 1) as the system
        // would.
        alarms().fireAlarm(alarm(CODE));
        return Robolectric.buildService(AlarmReceiverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Equal to the second: the app keeps the milliseconds of "now" in its alarm time. */
    static void assertTime(Calendar expected, long actual) {
        // Both sides are truncated to whole seconds, so 86400123 and 86400999 ms compare equal.
        assertEquals(expected.getTimeInMillis() / 1000, actual / 1000);
    }

    @Test
    public void setMovesAPassedTimeToTomorrowTurnsTheIconOnAndOffClearsIt() throws Exception {
        TaskTest.midday();
        Calendar now = Calendar.getInstance();
        ActivityController<MainActivity> home = home();
        assertEquals(R.mipmap.budilka_off, image(home.get(), R.id.imgAlarmClock));
        click(home.get(), R.id.llAlarmClock);
        AlarmClockActivity clock = start(AlarmClockActivity.class, nextStarted(AlarmClockActivity.class));
        home.pause();
        // The pickers open on the current time; one minute of slack covers the clock ticking
        // between reading now and opening the screen.
        int shown = ((NumberPicker) clock.findViewById(R.id.npHour)).getValue() * 60
                + ((NumberPicker) clock.findViewById(R.id.npMin)).getValue();
        assertTrue(Math.abs(shown - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))) <= 1);

        // At midday 00:00 has already passed, so the alarm goes to the next day's midnight. Both
        // the stored timestamp and the scheduled trigger must match that time.
        setClock(0, 0, true);
        assertTrue(prefs().getBoolean("isAlarmClockSet", false) && prefs().getBoolean("alarmClockRepeat", false));
        assertTime(at(1, 0, 0), prefs().getLong("alarmClockTimestamp", 0));
        assertTime(at(1, 0, 0), alarm(CODE).triggerAtTime);
        // The alarm's intent carries alarmType 1 and the repeat flag; the ringing service reads
        // them when the alarm fires.
        Intent fire = shadowOf(alarm(CODE).operation).getSavedIntent();
        assertEquals(1, fire.getIntExtra("alarmType", 0));
        assertTrue(fire.getBooleanExtra("alarmClockRepeat", false));
        // Home is paused while the clock screen covers it and resumed afterwards, and the icon is
        // checked only after the resume.
        home.resume();
        assertEquals(R.mipmap.budilka_on, image(home.get(), R.id.imgAlarmClock));

        home.pause();
        clock = start(AlarmClockActivity.class, null);
        // Reopening the screen shows the stored 00:00 and the repeat tick rather than the current
        // time.
        assertEquals(0, ((NumberPicker) clock.findViewById(R.id.npHour)).getValue());
        assertEquals(0, ((NumberPicker) clock.findViewById(R.id.npMin)).getValue());
        assertEquals(R.mipmap.izbrano, image(clock, R.id.imgRepeat));
        click(clock, R.id.btnAlarmOff);
        // Off removes all three keys rather than setting them false, and cancels the alarm under
        // CODE.
        assertFalse(prefs().contains("isAlarmClockSet") || prefs().contains("alarmClockTimestamp") || prefs().contains("alarmClockRepeat"));
        assertNull(alarm(CODE));
        home.resume();
        assertEquals(R.mipmap.budilka_off, image(home.get(), R.id.imgAlarmClock));
    }

    @Test
    public void setLeavesOneAlarmClockTodayAndOffLeavesNone() throws Exception {
        TaskTest.midday();
        setClock(23, 59, false);
        // the alarm clock under 99999999, plus the extra code-101 alarm, which the app also sets
        assertEquals(List.of(101, CODE), codes());
        assertTime(at(0, 23, 59), alarm(CODE).triggerAtTime);
        // The default of true makes this fail unless false was actually stored.
        assertFalse(prefs().getBoolean("alarmClockRepeat", true));
        setClock(23, 58, false);
        // Setting the clock again replaces the alarm instead of adding one, so the list still
        // holds two codes, now for 23:58.
        assertEquals(List.of(101, CODE), codes());
        assertTime(at(0, 23, 58), alarm(CODE).triggerAtTime);
        click(start(AlarmClockActivity.class, null), R.id.btnAlarmOff);
        // Off cancels the code-101 alarm as well.
        assertTrue(codes().isEmpty());
    }

    @Test
    public void itRingsShowsTheBannerPlaysTheAlarmAndOffStopsIt() throws Exception {
        TaskTest.midday(); // a zone without daylight saving: the next day is 24 h on
        ActivityController<MainActivity> home = home();
        home.pause();
        setClock(6, 30, true);
        // The stored time of the first ring. After ringing, both the stored and the scheduled time
        // must be exactly one INTERVAL_DAY (86,400,000 ms) later.
        long first = prefs().getLong("alarmClockTimestamp", 0);
        home.resume();

        Notification n = shadowOf(ring()).getLastForegroundNotification();
        assertEquals("Bujenje", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Budilka", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(first + AlarmManager.INTERVAL_DAY, prefs().getLong("alarmClockTimestamp", 0));
        assertEquals(first + AlarmManager.INTERVAL_DAY, alarm(CODE).triggerAtTime);
        // Ringing starts the sound service.
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Runs the posted work so home shows the banner.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity h = home.get();
        assertTrue(shown(h, R.id.llAlertAlarmClock));
        assertEquals("Budilka - alarm! Izklopi?", text(h, R.id.tvAlertClock));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each shadow player as it is created, so the service's player can be inspected.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        // The sound is the raw alarm resource. Its media info (1000 ms long, no preparation delay)
        // is registered so the shadow player accepts that source.
        DataSource alarmSound = DataSource.toDataSource("android.resource://com.evvatec.MojPlus/" + R.raw.alarm);
        ShadowMediaPlayer.addMediaInfo(alarmSound, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<DEAlarmService> sound = Robolectric.buildService(DEAlarmService.class).create().startCommand(0, 1);
        assertEquals(alarmSound, players.get(0).getDataSource());
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED); // its first play, after 3 s
        // The static flag is set while the sound plays; the harness clears it before every test.
        assertTrue(DEAlarmService.isPlayingSound);
        // A screen opened while the alarm rings shows the banner too.
        AlarmClockActivity other = start(AlarmClockActivity.class, null);
        assertTrue(shown(other, R.id.llAlertAlarmClock));

        // Off on home's banner hides it but leaves the icon on, since a repeating alarm stays set.
        // It stops the ringing service first and then the sound service.
        click(h, R.id.flAlertAlarmOff);
        assertFalse(shown(h, R.id.llAlertAlarmClock));
        assertEquals(R.mipmap.budilka_on, image(h, R.id.imgAlarmClock));
        assertEquals(AlarmReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service clears the flag and ends the player.
        sound.destroy();
        assertFalse(DEAlarmService.isPlayingSound);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // what DEAlarmService sends when its loop has ended (21 s after a stop)
        app.sendBroadcast(new Intent("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        // Delivers the broadcast, after which the other screen hides its banner as well.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(other, R.id.llAlertAlarmClock));

        click(other, R.id.btnAlarmOff); // the rescheduled alarm can be turned off (mend 3)
        // No alarm of any code is left scheduled.
        assertTrue(codes().isEmpty());
    }

    @Test
    public void aOneShotAlarmClearsItsFlagAndOneSwitchedOffStaysSilent() throws Exception {
        setClock(6, 30, false);
        alarms().fireAlarm(alarm(101)); // the extra alarm carries no extras: only a notification
        // The service started for code 101 starts no sound service.
        Robolectric.buildService(AlarmReceiverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // Kept before ringing, because a one-shot ring cancels the alarm and alarm(CODE) is gone
        // afterwards.
        Intent fire = shadowOf(alarm(CODE).operation).getSavedIntent();
        ring();
        // The default of true means this passes only if false was written. Nothing stays
        // scheduled, yet the sound still starts.
        assertFalse(prefs().getBoolean("isAlarmClockSet", true));
        assertTrue(codes().isEmpty());
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The same intent delivered again after the alarm was switched off starts no sound, but
        // still posts the "Bujenje" foreground notification.
        AlarmReceiverService late = Robolectric.buildService(AlarmReceiverService.class, fire).create().startCommand(0, 1).get();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Bujenje", shadowOf(late).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSystemsEntryOpensTheAlarmClockAndOffLeavesAnEarlierReminder() throws Exception {
        TaskTest.midday();
        // A reminder task with id 7 at 23:00 is scheduled alongside the repeating 23:59 alarm
        // clock.
        Task t = new Task();
        t.setId(7);
        t.setMsg("Zdravila");
        t.setTimestamp(at(0, 23, 0).getTimeInMillis());
        new Alarm().setAlarm(app, t);
        setClock(23, 59, true);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Each alarm's system entry must open the task screen for the reminder (request code
            // 7) and the alarm clock screen for every other code.
            tapEntry(a.showIntent, shadowOf(a.operation).getRequestCode() == 7 ? TaskNewMainActivity.class : AlarmClockActivity.class);
        }
        ring();
        // Drops the services started by the ring so they do not linger in the queue.
        shadowOf(app).clearStartedServices();
        tapEntry(alarm(CODE).showIntent, AlarmClockActivity.class); // the alarm as the service sets it again
        click(start(AlarmClockActivity.class, null), R.id.btnAlarmOff);
        // Only the reminder remains after off, and the system's next alarm clock entry is now the
        // reminder's.
        assertEquals(List.of(7), codes());
        tapEntry(app.getSystemService(AlarmManager.class).getNextAlarmClock().getShowIntent(), TaskNewMainActivity.class);
    }

    @Test
    public void aRepeatingAlarmKeepsItsTimeAcrossADaylightSavingChange() {
        // The harness resets the default zone before each test, so it is not restored here.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
        Calendar c = Calendar.getInstance();
        c.clear();
        // The clocks go forward that night, so 07:00 on the next day is only 23 h of elapsed time
        // later: 23 × 3,600,000 = 82,800,000 ms.
        c.set(2025, Calendar.MARCH, 29, 7, 0); // the night clocks go forward
        Intent fire = new Intent(app, AlarmReceiverService.class).putExtra("alarmType", 1).putExtra("alarmClockRepeat", true);
        for (int path = 0; path < 2; path++) {
            // Both passes start from the same stored time, so each must add the same 23 h.
            prefs().edit().putBoolean("isAlarmClockSet", true).putLong("alarmClockTimestamp", c.getTimeInMillis()).commit();
            if (path == 0) {
                // The first pass goes through the service that the alarm starts.
                Robolectric.buildService(AlarmReceiverService.class, fire).create().startCommand(0, 1);
            } else {
                new Alarm().onReceive(app, fire); // the receiver's path, before Lollipop
            }
            assertEquals(c.getTimeInMillis() + 23 * 3600000L, prefs().getLong("alarmClockTimestamp", 0));
            assertEquals(c.getTimeInMillis() + 23 * 3600000L, alarm(CODE).triggerAtTime);
        }
    }
}
