/*
 * Robolectric tests for tasks and reminders. They cover the hub with its past, today and upcoming
 * headers beside a plain task list, the editor's pickers, repeat, colour, past-date prompt and
 * delete, and alarms set through Alarm and fired through ShadowAlarmManager into
 * AlarmReceiverService. They also cover the repeat arithmetic, DateHelper formats and the older
 * final, form and week screens. The helpers seed DBHandler directly and find an alarm by its
 * request code, which the tests compare with the task id. Several tests pin the local clock by
 * installing a custom default TimeZone before they start a screen, so the app reads the shifted
 * wall time.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvatec.MojPlus.activity.TaskFinalActivity;
import com.evvatec.MojPlus.activity.TaskMainActivity;
import com.evvatec.MojPlus.activity.TaskNewMainActivity;
import com.evvatec.MojPlus.activity.TaskSetActivity;
import com.evvatec.MojPlus.activity.TaskSetDataActivity;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.DateTask;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.receiver.Alarm;
import com.evvatec.MojPlus.service.AlarmReceiverService;
import com.evvatec.MojPlus.service.DEAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** Tasks: the hub, create, edit/delete, a reminder firing, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest extends AppHarness {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    DBHandler db() {
        return DBHandler.getInstance(app);
    }

    /**
     * Type 0 is a timed reminder and type 1 an untimed list task. A repeat type above 0 also sets
     * the repeating flag. The id is read back from the database after insert, because alarm
     * lookups match on it.
     */
    Task add(int type, String msg, long ts, int repeatType) {
        Task t = new Task();
        t.setType(type);
        t.setMsg(msg);
        t.setTimestamp(ts);
        t.setRepeating(repeatType > 0);
        t.setRepeatType(repeatType);
        db().addTask(t);
        t.setId(db().getTaskId(t));
        return t;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The alarm the app set under this request code, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        // Alarms are told apart by the PendingIntent request code. The tests pass a task id here,
        // so each task's alarm uses its id as the code.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }

    /** Texts of the list's visible rows, a row's header as "[header]". */
    static List<String> rows(StickyListHeadersListView list) {
        // Running the main looper first lets pending layout and adapter changes finish. Only rows
        // currently laid out are read, so rows scrolled off the top are absent.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getListChildCount(); i++) {
            WrapperView w = (WrapperView) list.getListChildAt(i);
            // Only the first row of each header group carries a header view. An empty header shows
            // as "[]".
            if (w.hasHeader()) {
                out.add("[" + ((TextView) w.getHeader().findViewById(R.id.text)).getText() + "]");
            }
            out.add(((TextView) w.getItem().findViewById(R.id.text)).getText().toString());
        }
        return out;
    }

    /** A user turning a picker: its value and its change listener. */
    static void pick(Activity a, int id, int v) {
        NumberPicker np = a.findViewById(id);
        int old = np.getValue();
        np.setValue(v);
        // setValue alone does not notify, so the listener is called by hand with the old and new
        // values, as a real turn would do.
        shadowOf(np).getOnValueChangeListener().onValueChange(np, old, v);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Drops seconds and milliseconds in place, so the result equals a timestamp the app saves at
     * minute precision.
     */
    static long minute(Calendar c) {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Puts the local clock near noon (a zone of its own) and away from a minute's end, so no case crosses midnight. */
    static void midday() throws InterruptedException {
        // Waits out the last five seconds of a minute, so the minute a test captures is still
        // current when the app saves.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
            Thread.sleep(200);
        }
        // The offset is (12 − UTC hour) hours. At 15:xx UTC it is −3 h and at 02:xx UTC it is +10
        // h; either way local time reads 12:xx.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 - System.currentTimeMillis() / 3600000 % 24) * 3600000, "Midday"));
    }

    /**
     * Builds a time the given number of days from today at h:m in the default zone, with seconds
     * cleared.
     */
    static Calendar at(int days, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        minute(c);
        return c;
    }

    /** A user taps the system's next-alarm entry: it opens this screen and starts no alarm service. */
    static void tapEntry(PendingIntent entry, Class<? extends Activity> screen) throws Exception {
        // Sending the entry's intent must start no service and must open the given activity.
        entry.send();
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(screen.getName(), shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Puts the local clock, by a zone of its own, at noon of this UTC day (at most 24 days away). */
    static void clockTo(Calendar utcDay) {
        utcDay.set(Calendar.HOUR_OF_DAY, 12);
        // The offset is an int in milliseconds. Integer.MAX_VALUE ms is about 24.8 days, hence the
        // 24-day limit. Local wall time becomes noon of utcDay.
        TimeZone.setDefault(new SimpleTimeZone((int) (utcDay.getTimeInMillis() - System.currentTimeMillis()), "Day"));
    }

    /** A plain list's rows: a task's text, or a day row's date. */
    static List<String> items(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            // Each row is either a Task or a DateTask, and any other item would fail the cast.
            out.add(o instanceof Task ? ((Task) o).getMsg() : ((DateTask) o).getDate());
        }
        return out;
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Mode 0 opens the editor for a new task and mode 1 edits the task with editId. A non-null msg
     * is typed into the text field.
     */
    TaskSetDataActivity editor(int mode, int id, String msg) {
        Intent i = new Intent(app, TaskSetDataActivity.class).putExtra("taskMode", mode).putExtra("editId", id);
        TaskSetDataActivity set = start(TaskSetDataActivity.class, i);
        if (msg != null) {
            ((EditText) set.findViewById(R.id.etInput)).setText(msg);
        }
        return set;
    }

    @Test
    public void hubShowsRemindersUnderHeadersScrolledToTodayAndTheTaskList() throws Exception {
        // A user taps the tile, so the screens run in touch mode (that lets the list scroll to today).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // With no tasks, each tab shows its own empty-state text.
        TaskNewMainActivity hub = start(TaskNewMainActivity.class, null);
        assertTrue(text(hub, R.id.tvNoData).contains("nobenega opomnika"));
        click(hub, R.id.btnTask);
        assertTrue(text(hub, R.id.tvNoData).contains("nobenega opravila"));

        long now = System.currentTimeMillis();
        // One past, one today and one upcoming reminder, plus one untimed task that appears only
        // under the task list.
        add(0, "zdravnik", now - 10 * DAY, 0);
        Task today = add(0, "kosilo", now, 0);
        add(0, "rojstni dan", now + 10 * DAY, 0);
        add(1, "kruh", 0, 0);
        skipGuide();
        // The hub is reached the way a user reaches it, by tapping the main screen's tile and
        // starting the intent it fired.
        launch().findViewById(R.id.imgTasks).performClick();
        hub = start(TaskNewMainActivity.class, nextStarted(TaskNewMainActivity.class));
        StickyListHeadersListView list = hub.findViewById(R.id.list);
        assertEquals("OPRAVILA Z OPOMNIKOM", text(hub, R.id.tvSubtitle));
        assertEquals(3, list.getCount());
        // All three reminders are in the list, but it opens scrolled to today, so the past row at
        // position 0 is out of view and the rows below start at "[Danes]".
        assertEquals(1, list.getFirstVisiblePosition());
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        assertEquals(Arrays.asList("[Danes]", hm.format(now) + " kosilo", "[Prihajajoči]",
                hm.format(now + 10 * DAY) + " rojstni dan"), rows(list));

        WrapperView row = (WrapperView) list.getListChildAt(0);
        // Tapping a reminder shows its text in the alert panel.
        list.getWrappedList().performItemClick(row, 1, 1);
        assertTrue(shown(hub, R.id.llAlert));
        assertEquals("kosilo", text(hub, R.id.tvAlert));
        // The row's edit button opens the editor in mode 1 for that task's id.
        row.getItem().findViewById(R.id.edit).performClick();
        Intent edit = nextStarted(TaskSetDataActivity.class);
        assertEquals(1, edit.getIntExtra("taskMode", -1));
        assertEquals(today.getId(), edit.getIntExtra("editId", -1));

        click(hub, R.id.btnTask);
        assertEquals("SEZNAM OPRAVIL", text(hub, R.id.tvSubtitle));
        assertEquals(Arrays.asList("[]", "kruh"), rows(list));
        click(hub, R.id.btnReminder);
        assertEquals(3, list.getCount());
        // Adding from the hub opens the editor in mode 0.
        click(hub, R.id.tvAddTask);
        assertEquals(0, nextStarted(TaskSetDataActivity.class).getIntExtra("taskMode", -1));
    }

    @Test
    public void createATimedRepeatingColouredTaskWithItsAlarmOrAnUntimedOne() throws Exception {
        TaskSetDataActivity set = editor(0, 0, null);
        // Confirming with no text shows the alert and stores nothing.
        click(set, R.id.llConfirm);
        assertEquals("Prosimo vpišite besedilo.", text(set, R.id.tvAlert));
        assertTrue(shown(set, R.id.llAlert) && db().getTasksAll().isEmpty());
        click(set, R.id.imgCloseAlert);

        ((EditText) set.findViewById(R.id.etInput)).setText("Zdravila");
        // Tapping llTask makes the task timed and shows the date and time pickers.
        click(set, R.id.llTask);
        assertTrue(shown(set, R.id.llPicker));
        Calendar when = at(1, 7, 30);
        // The month picker takes Calendar's 0-based month.
        pick(set, R.id.npMonth, when.get(Calendar.MONTH));
        pick(set, R.id.npDay, when.get(Calendar.DAY_OF_MONTH));
        pick(set, R.id.npHour, 7);
        pick(set, R.id.npMin, 30);
        click(set, R.id.llRepeat);
        assertTrue(shown(set, R.id.llRepeatOptions));
        click(set, R.id.llRepeatWeekly);
        click(set, R.id.llSetColor);
        click(set, R.id.btnColorThree);
        assertTrue(shown(set, R.id.viewIndicatorThree));
        // If tomorrow falls in the next year, the editor asks about the past-date rule, and the
        // test confirms it.
        click(set, R.id.btnSave);
        if (shown(set, R.id.llAlertButtons)) {
            click(set, R.id.flAlertYES); // on 31 Dec tomorrow lies in the next year
        }
        assertTrue(set.isFinishing());
        Task t = db().getTasksAll().get(0);
        // Saved as text, type 0 (timed), repeating, repeat type 2 (weekly) and colour 3.
        assertEquals("Zdravila 0 true 2 3", t.getMsg() + " " + t.getType() + " " + t.isRepeating() + " " + t.getRepeatType() + " " + t.getColor());
        assertEquals(when.getTimeInMillis(), t.getTimestamp());
        // The alarm fires at the task's own timestamp, starts AlarmReceiverService and carries
        // alarmType 2.
        Intent fire = shadowOf(alarm(t.getId()).operation).getSavedIntent();
        assertEquals(t.getTimestamp(), alarm(t.getId()).triggerAtTime);
        assertEquals(AlarmReceiverService.class.getName(), fire.getComponent().getClassName());
        assertEquals(2, fire.getIntExtra("alarmType", 0));

        // Saving without tapping llTask stores an untimed task of type 1 and adds no second alarm.
        set = editor(0, 0, "Kupi kruh");
        click(set, R.id.btnSave);
        assertEquals(1, db().getTasksAll().get(0).getType());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void pastDateRuleAsksAndSavesAYearLaterButKeepsTheCurrentMinute() throws Exception {
        // midday keeps both saves below on today's date and in the same minute as the captured
        // clock.
        midday();
        Calendar now = Calendar.getInstance();
        TaskSetDataActivity set = editor(0, 0, "Zdaj");
        click(set, R.id.llTask);
        // The pickers start at the current minute, and saving that minute is not treated as past,
        // so there is no prompt.
        click(set, R.id.btnSave);
        assertTrue(!shown(set, R.id.llAlertButtons) && set.isFinishing());
        assertEquals(minute(now), db().getTasksAll().get(0).getTimestamp());

        set = editor(0, 0, "Zajtrk");
        click(set, R.id.llTask);
        pick(set, R.id.npHour, 0);
        pick(set, R.id.npMin, 0);
        // Today at 00:00 has already passed, so the editor prompts instead of saving. The count
        // stays at 1 until the user confirms.
        click(set, R.id.btnSave);
        assertEquals(1, db().getTasksAll().size());
        Calendar c = at(0, 0, 0);
        assertEquals("Shraniti želite opomnik s pretečenim datumom: " + DateHelper.dateTaskAlert(c)
                + ". Opomnik bo shranjen v koledarju za prihodnje leto.", text(set, R.id.tvAlertButtons));
        // Confirming stores the task one year later at the same wall time and sets its alarm for
        // that time.
        click(set, R.id.flAlertYES);
        c.add(Calendar.YEAR, 1);
        Task t = db().getTasksAll().get(1);
        assertEquals("Zajtrk", t.getMsg());
        assertEquals(c.getTimeInMillis(), t.getTimestamp());
        assertEquals(t.getTimestamp(), alarm(t.getId()).triggerAtTime);
    }

    @Test
    public void editDeleteWithItsAlarmAndDeleteAll() throws Exception {
        Calendar when = at(2, 18, 5);
        Task t = add(0, "Telovadba", when.getTimeInMillis(), 3);
        // The alarm is set by hand because add only writes the database.
        new Alarm().setAlarm(app, t);
        add(1, "Pokliči Ano", 0, 0);

        TaskSetDataActivity set = editor(1, t.getId(), null);
        assertEquals("Telovadba", text(set, R.id.etInput));
        // In edit mode the editor restores the text, the timed pickers and the repeat options, and
        // its cancel button becomes the delete button.
        assertTrue(shown(set, R.id.llPicker) && shown(set, R.id.llRepeatOptions));
        assertEquals(when.get(Calendar.DAY_OF_MONTH), ((NumberPicker) set.findViewById(R.id.npDay)).getValue());
        assertEquals(18, ((NumberPicker) set.findViewById(R.id.npHour)).getValue());
        assertEquals("IZBRIŠI", text(set, R.id.imgCancelDelete));
        ((EditText) set.findViewById(R.id.etInput)).setText("Telovadba v parku");
        pick(set, R.id.npMin, 45);
        // Only the minute changes. The repeat type stays 3, and both timestamp and alarm move to
        // 18:45 on the same day.
        click(set, R.id.btnSave);
        when.set(Calendar.MINUTE, 45);
        Task e = db().getTask(t.getId());
        assertEquals("Telovadba v parku 3", e.getMsg() + " " + e.getRepeatType());
        assertEquals(when.getTimeInMillis(), e.getTimestamp());
        assertEquals(when.getTimeInMillis(), alarm(t.getId()).triggerAtTime);

        set = editor(1, t.getId(), null);
        click(set, R.id.imgCancelDelete);
        assertEquals("Ste prepričani, da želite izbrisati opomnik?", text(set, R.id.tvAlertButtons));
        // Answering no keeps both tasks.
        click(set, R.id.flAlertNo);
        assertEquals(2, db().getTasksAll().size());
        // the alarm rings, the delete prompt is opened, then alarm-off stops only the alarm
        set.sendBroadcast(new Intent("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the ringing broadcast, the delete prompt offers alarm-off. That choice stops
        // DEAlarmService and deletes nothing.
        click(set, R.id.imgCancelDelete);
        click(set, R.id.flAlertAlarmOff);
        assertEquals(2, db().getTasksAll().size());
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        click(set, R.id.imgCancelDelete);
        // Confirming deletes the task and cancels its alarm.
        click(set, R.id.flAlertYES);
        assertTrue(set.isFinishing());
        assertNull(db().getTask(t.getId()));
        assertNull(alarm(t.getId()));

        // The delete-all button in a new editor empties the table.
        click(editor(0, 0, null), R.id.btnDeleteAllTask);
        assertTrue(db().getTasksAll().isEmpty());
    }

    @Test
    public void aReminderFiresNotifiesAndARepeatingTaskMovesOnInTheHub() throws Exception {
        // Both tasks fall in the current minute, so both sit under today's header.
        long now = minute(Calendar.getInstance());
        Task daily = add(0, "Zalij rože", now, 1);
        Task once = add(0, "Pošta", now, 0);
        new Alarm().setAlarm(app, daily);
        new Alarm().setAlarm(app, once);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        StickyListHeadersListView list = start(TaskNewMainActivity.class, null).findViewById(R.id.list);
        assertEquals("[Danes]", rows(list).get(0));

        alarms().fireAlarm(alarm(daily.getId()));
        // The fired alarm only starts a service intent. Building the service from that intent runs
        // the receiver's work.
        AlarmReceiverService s = Robolectric.buildService(AlarmReceiverService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Opravila", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zalij rože", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The daily task moves one day on, both in the database and in a fresh alarm. The open hub
        // refreshes and shows it under the upcoming header, behind today's one-off task.
        assertEquals(now + DAY, db().getTask(daily.getId()).getTimestamp());
        assertEquals(now + DAY, alarm(daily.getId()).triggerAtTime);
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("[Danes]", "[Prihajajoči]"), Arrays.asList(rows.get(0), rows.get(2)));
        assertTrue(rows.get(3).endsWith("Zalij rože"));

        alarms().fireAlarm(alarm(once.getId()));
        s = Robolectric.buildService(AlarmReceiverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals("Pošta", shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A one-off task keeps its timestamp and is left with no alarm.
        assertEquals(now, db().getTask(once.getId()).getTimestamp());
        assertNull(alarm(once.getId()));
    }

    @Test
    public void theSystemsEntryForAReminderOpensTheHubBeforeAndAfterItRepeats() throws Exception {
        long when = minute(Calendar.getInstance()) + DAY;
        Task daily = add(0, "Zalij rože", when, 1);
        new Alarm().setAlarm(app, daily);
        // The system's next-alarm entry comes from the alarm Alarm sets. Tapping it opens the hub
        // both before the repeat and after it.
        tapEntry(app.getSystemService(AlarmManager.class).getNextAlarmClock().getShowIntent(), TaskNewMainActivity.class);
        alarms().fireAlarm(alarm(daily.getId()));
        Robolectric.buildService(AlarmReceiverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // After firing, the alarm is rescheduled to the time calculateRepeating gives for the old
        // timestamp.
        assertEquals(daily.calculateRepeating(when), alarm(daily.getId()).triggerAtTime);
        tapEntry(app.getSystemService(AlarmManager.class).getNextAlarmClock().getShowIntent(), TaskNewMainActivity.class);
    }

    @Test
    public void headersSortPastTodayWhateverTheTimeAndUpcoming() throws Exception {
        long now = System.currentTimeMillis();
        add(0, "jutri", now + DAY, 0);
        // Midnight today is already past, yet it still counts as today.
        add(0, "polnoč", at(0, 0, 0).getTimeInMillis(), 0);
        add(1, "seznam", 0, 0);
        add(0, "lani", now - 400 * DAY, 0);
        add(0, "zdaj", now, 0);
        StickyListHeadersListView list = start(TaskNewMainActivity.class, null).findViewById(R.id.list);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each position's item prints as its header label. The header ids are 0 for past, 1
            // for today and 2 for upcoming, and the untimed task is left out.
            headers.add("" + list.getAdapter().getItem(i) + list.getAdapter().getHeaderId(i));
        }
        assertEquals(Arrays.asList("Pretekli0", "Danes1", "Danes1", "Prihajajoči2"), headers);
    }

    @Test
    public void calculateRepeatingStepsDayWeekMonthYearKeepingTheWallClock() {
        TimeZone tz = TimeZone.getDefault();
        // A fixed zone with daylight saving, so the clock-change step below is predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2025, Calendar.JANUARY, 31, 8, 15);
            long ts = c.getTimeInMillis();
            Task t = new Task();
            // From 31 January, types 0, 1 and 5 step one day, type 2 steps a week, type 3 steps a
            // month (clamped to 28 February) and type 4 steps a year.
            String[] next = {"2025-02-01", "2025-02-01", "2025-02-07", "2025-02-28", "2026-01-31", "2025-02-01"};
            for (int type = 0; type <= 5; type++) {
                t.setRepeatType(type);
                assertEquals(next[type] + " 08:15", f.format(t.calculateRepeating(ts)));
            }
            t.setRepeatingInterval(30L);
            // With an interval set, the step is exactly that many milliseconds, even though repeat
            // type 5 is still set.
            assertEquals(ts + 30, t.calculateRepeating(ts));
            c.set(2025, Calendar.MARCH, 29, 8, 15); // the night clocks go forward
            t.setRepeatType(1);
            // Clocks go forward in the night to 30 March, so keeping 08:15 makes the daily step 23
            // hours.
            assertEquals(23 * 3600000L, t.calculateRepeating(c.getTimeInMillis()) - c.getTimeInMillis());
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void dateHelperTaskFormats() {
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.MARCH, 5, 9, 5);
        // Slovenian month names. The day has no padding, but the time is zero-padded.
        assertEquals("5. marec", DateHelper.getDateTask(c.getTimeInMillis()));
        assertEquals("09:05", DateHelper.getTimeTask(c.getTimeInMillis()));
        // The alert form adds the year and "ob" before the time.
        assertEquals("5. marec 2025 ob 09:05", DateHelper.dateTaskAlert(c));
        c.set(2025, Calendar.DECEMBER, 24, 17, 30);
        assertEquals("24. december 17:30", DateHelper.getDateTask(c.getTimeInMillis()) + " " + DateHelper.getTimeTask(c.getTimeInMillis()));
        assertEquals("24. december 2025 ob 17:30", DateHelper.dateTaskAlert(c));
    }

    @Test
    public void finalListShowsOnlyTheChosenHeader() throws Exception {
        midday();
        long now = System.currentTimeMillis();
        add(0, "kasneje", now + 10 * DAY, 0);
        add(0, "danes", now, 0);
        TaskFinalActivity f = start(TaskFinalActivity.class, null);
        ListView lv = f.findViewById(R.id.lvTask);
        // The final screen first lists only today's tasks, and the upcoming button switches to
        // only later ones.
        assertEquals(Arrays.asList("danes"), items(lv));
        click(f, R.id.btnUpcommingTask);
        assertEquals(Arrays.asList("kasneje"), items(lv));
    }

    @Test
    public void formSavesDay31AndEditsInPlaceAndTheWeekListOpensADaysTasks() throws Exception {
        midday();
        TaskSetActivity form = start(TaskSetActivity.class, null);
        type(form, R.id.etTaskText, "Zobozdravnik");
        type(form, R.id.etDay, "");
        // An empty day is rejected.
        click(form, R.id.btnSetTask);
        type(form, R.id.etDay, "31");
        click(form, R.id.tbRepeating); // repeating on, interval left empty
        // Day 31 with repeating on and no interval is rejected too, so nothing has been stored
        // after either attempt.
        click(form, R.id.btnSetTask);
        assertTrue(db().getTasksAll().isEmpty());
        click(form, R.id.tbRepeating);
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        type(form, R.id.etMonth, "3");
        type(form, R.id.etYear, "" + year);
        type(form, R.id.etHours, "10");
        type(form, R.id.etMinutes, "0");
        click(form, R.id.btnSetTask);
        // With repeating off, 31 March of next year at 10:00 saves exactly.
        assertEquals(year + "-03-31 10:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(db().getTasksAll().get(0).getTimestamp()));

        TaskMainActivity week = start(TaskMainActivity.class, null);
        ListView lv = week.findViewById(R.id.listViewTask);
        int n = lv.getCount();
        // Skips a leading day-0 row, so a is the first real day.
        int a = ((DateTask) lv.getItemAtPosition(0)).getiDay() > 0 ? 0 : 1; // day 0 stands for the 1st's eve
        for (int k = 0; k < 3; k++) {
            // k/2 gives 0, 0, 1, which puts two tasks on day a and one on the next day.
            DateTask d = (DateTask) lv.getItemAtPosition(a + k / 2);
            add(0, "opravilo" + k, new GregorianCalendar(d.getiYear(), d.getiMonth(), d.getiDay(), 10, 0).getTimeInMillis(), 0);
        }
        // Tapping a day inserts its two task rows below it.
        lv.performItemClick(null, a, 0);
        assertEquals(n + 2, lv.getCount());
        // Tapping the next day collapses the first day and expands this one, leaving one task row
        // at a+2.
        lv.performItemClick(null, a + 3, 0); // the next day, below the two tasks
        assertEquals(n + 1, lv.getCount());
        assertEquals("opravilo2", items(lv).get(a + 2));

        // Tapping a task row opens the form filled with that task.
        lv.performItemClick(null, a + 2, 0);
        form = start(TaskSetActivity.class, nextStarted(TaskSetActivity.class));
        assertEquals("opravilo2", text(form, R.id.etTaskText));
        type(form, R.id.etTaskText, "kosilo");
        click(form, R.id.btnSetTask);
        // Saving from the form edits in place, so there are still four tasks and the row's task id
        // now holds the new text.
        assertEquals(4, db().getTasksAll().size());
        int id = ((DateTask) lv.getItemAtPosition(a + 2)).getTaskId();
        assertEquals("kosilo", db().getTask(id).getMsg());
    }

    @Test
    public void switchingAnEditedReminderToUntimedCancelsItsAlarm() throws Exception {
        Task t = add(0, "Sestanek", at(2, 9, 0).getTimeInMillis(), 0);
        new Alarm().setAlarm(app, t);
        TaskSetDataActivity set = editor(1, t.getId(), null);
        // Tapping llTask on a timed reminder makes it untimed. Saving stores type 1 and cancels
        // its alarm.
        click(set, R.id.llTask);
        click(set, R.id.btnSave);
        assertEquals(1, db().getTask(t.getId()).getType());
        assertNull(alarm(t.getId()));
    }

    @Test
    public void mondayFirstWeeksEndOnSundayAndHoldTheFirstOfTheMonth() throws Exception {
        Locale locale = Locale.getDefault();
        // The sl-SI locale makes weeks start on Monday.
        Locale.setDefault(new Locale("sl", "SI"));
        try {
            Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // (8 − DAY_OF_WEEK) % 7 is 0 on Sunday and 6 on Monday, so u becomes the coming
            // Sunday, or today if today is Sunday.
            u.add(Calendar.DAY_OF_MONTH, (8 - u.get(Calendar.DAY_OF_WEEK)) % 7);
            clockTo(u); // the coming Sunday
            // On a Sunday, the week's last day is today's day of month.
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), DateHelper.getLastDayOfWeek());

            u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // This picks the 1st of this month up to the 15th and the next month's 1st after it,
            // which keeps the shift within clockTo's 24-day range.
            u.add(Calendar.MONTH, u.get(Calendar.DAY_OF_MONTH) > 15 ? 1 : 0);
            u.set(Calendar.DAY_OF_MONTH, 1);
            clockTo(u);
            TaskMainActivity week = start(TaskMainActivity.class, null);
            shadowOf(Looper.getMainLooper()).idle();
            Calendar c = Calendar.getInstance();
            // The week list starts on the row for the 1st, written as day.month.year without zero
            // padding.
            assertEquals("1." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR),
                    items(week.findViewById(R.id.listViewWeek)).get(0));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
