package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvatec.MojPlus.activity.TaskNewMainActivity;
import com.evvatec.MojPlus.activity.TaskSetDataActivity;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.receiver.Alarm;
import com.evvatec.MojPlus.service.AlarmReceiverService;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** The task jobs: the hub, create, edit/delete and a reminder firing. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest extends AppHarness {

    static final long DAY = 86400000L;

    DBHandler db() {
        return DBHandler.getInstance(app);
    }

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

    /** Trigger time of the alarm the app set under this request code, or -1. */
    long alarmAt(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a.triggerAtTime;
            }
        }
        return -1;
    }

    /** Texts of the list's visible rows, a row's header as "[header]". */
    static List<String> rows(StickyListHeadersListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getListChildCount(); i++) {
            WrapperView w = (WrapperView) list.getListChildAt(i);
            if (w.hasHeader()) {
                out.add("[" + ((TextView) w.getHeader().findViewById(R.id.text)).getText() + "]");
            }
            out.add(((TextView) w.getItem().findViewById(R.id.text)).getText().toString());
        }
        return out;
    }

    /** A user turning the picker: the value and the picker's change listener. */
    static void pick(NumberPicker np, int v) {
        int old = np.getValue();
        np.setValue(v);
        shadowOf(np).getOnValueChangeListener().onValueChange(np, old, v);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static long minute(Calendar c) {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void hubListsRemindersUnderHeadersScrolledToTodayAndTheTaskList() throws Exception {
        // A user taps the tile, so the screens run in touch mode (the list scrolls to today).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<TaskNewMainActivity> c = Robolectric.buildActivity(TaskNewMainActivity.class).setup();
        TaskNewMainActivity hub = c.get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.tvNoData).getVisibility());
        assertTrue(text(hub, R.id.tvNoData).contains("nobenega opomnika"));
        hub.findViewById(R.id.btnTask).performClick();
        assertTrue(text(hub, R.id.tvNoData).contains("nobenega opravila"));
        c.pause().stop().destroy();

        long now = System.currentTimeMillis();
        add(0, "zdravnik", now - 10 * DAY, 0);
        Task today = add(0, "kosilo", now, 0);
        add(0, "rojstni dan", now + 10 * DAY, 0);
        add(1, "kruh", 0, 0);
        skipGuide();
        launch().findViewById(R.id.imgTasks).performClick();
        hub = start(TaskNewMainActivity.class, nextStarted(TaskNewMainActivity.class));
        StickyListHeadersListView list = hub.findViewById(R.id.list);
        assertEquals("OPRAVILA Z OPOMNIKOM", text(hub, R.id.tvSubtitle));
        assertEquals(3, list.getCount());
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(Arrays.asList("[Danes]", new java.text.SimpleDateFormat("HH:mm").format(now) + " kosilo",
                "[Prihajajoči]", rows(list).get(3).substring(0, 6) + "rojstni dan"), rows(list));

        WrapperView row = (WrapperView) list.getListChildAt(0);
        list.getWrappedList().performItemClick(row, 1, 1);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.llAlert).getVisibility());
        assertEquals("kosilo", text(hub, R.id.tvAlert));

        row.getItem().findViewById(R.id.edit).performClick();
        Intent edit = nextStarted(TaskSetDataActivity.class);
        assertEquals(1, edit.getIntExtra("taskMode", -1));
        assertEquals(today.getId(), edit.getIntExtra("editId", -1));

        hub.findViewById(R.id.btnTask).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("SEZNAM OPRAVIL", text(hub, R.id.tvSubtitle));
        assertEquals(Arrays.asList("[]", "kruh"), rows(list));
        hub.findViewById(R.id.btnReminder).performClick();
        assertEquals(3, list.getCount());

        hub.findViewById(R.id.tvAddTask).performClick();
        assertEquals(0, nextStarted(TaskSetDataActivity.class).getIntExtra("taskMode", -1));
    }

    @Test
    public void createATimedRepeatingColouredTaskSetsItsAlarm() throws Exception {
        Intent i = new Intent(app, TaskSetDataActivity.class).putExtra("taskMode", 0);
        TaskSetDataActivity set = start(TaskSetDataActivity.class, i);
        set.findViewById(R.id.llConfirm).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.llAlert).getVisibility());
        assertEquals("Prosimo vpišite besedilo.", text(set, R.id.tvAlert));
        assertTrue(db().getTasksAll().isEmpty());
        set.findViewById(R.id.imgCloseAlert).performClick();

        ((EditText) set.findViewById(R.id.etInput)).setText("Zdravila");
        set.findViewById(R.id.llTask).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.llPicker).getVisibility());
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, 7);
        when.set(Calendar.MINUTE, 30);
        pick(set.findViewById(R.id.npMonth), when.get(Calendar.MONTH));
        pick(set.findViewById(R.id.npDay), when.get(Calendar.DAY_OF_MONTH));
        pick(set.findViewById(R.id.npHour), 7);
        pick(set.findViewById(R.id.npMin), 30);
        set.findViewById(R.id.llRepeat).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.llRepeatOptions).getVisibility());
        set.findViewById(R.id.llRepeatWeekly).performClick();
        set.findViewById(R.id.llSetColor).performClick();
        set.findViewById(R.id.btnColorThree).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.viewIndicatorThree).getVisibility());
        set.findViewById(R.id.btnSave).performClick();
        if (set.findViewById(R.id.llAlertButtons).getVisibility() == View.VISIBLE) {
            set.findViewById(R.id.flAlertYES).performClick(); // 31 Dec: tomorrow is in the next year
        }
        assertTrue(set.isFinishing());

        Task t = db().getTasksAll().get(0);
        assertEquals("Zdravila", t.getMsg());
        assertEquals(0, t.getType());
        assertEquals(minute(when), t.getTimestamp());
        assertTrue(t.isRepeating());
        assertEquals(2, t.getRepeatType());
        assertEquals(3, t.getColor());
        assertEquals(t.getTimestamp(), alarmAt(t.getId()));
        PendingIntent op = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals(AlarmReceiverService.class.getName(), shadowOf(op).getSavedIntent().getComponent().getClassName());
        assertEquals(2, shadowOf(op).getSavedIntent().getIntExtra("alarmType", 0));

        // an untimed task: type 1, no alarm
        set = start(TaskSetDataActivity.class, i);
        ((EditText) set.findViewById(R.id.etInput)).setText("Kupi kruh");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals(1, db().getTasksAll().get(0).getType());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void aTimePassedAsksAndSavesAYearLaterButTheCurrentMinuteIsKept() throws Exception {
        Calendar now = Calendar.getInstance();
        Assume.assumeTrue(now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) > 0 && now.get(Calendar.SECOND) < 55);
        Intent i = new Intent(app, TaskSetDataActivity.class).putExtra("taskMode", 0);
        TaskSetDataActivity set = start(TaskSetDataActivity.class, i);
        ((EditText) set.findViewById(R.id.etInput)).setText("Zdaj");
        set.findViewById(R.id.llTask).performClick();
        set.findViewById(R.id.btnSave).performClick();
        assertEquals(View.GONE, set.findViewById(R.id.llAlertButtons).getVisibility());
        assertEquals(minute(now), db().getTasksAll().get(0).getTimestamp());

        set = start(TaskSetDataActivity.class, i);
        ((EditText) set.findViewById(R.id.etInput)).setText("Zajtrk");
        set.findViewById(R.id.llTask).performClick();
        pick(set.findViewById(R.id.npHour), 0);
        pick(set.findViewById(R.id.npMin), 0);
        set.findViewById(R.id.btnSave).performClick();
        assertEquals(1, db().getTasksAll().size());
        assertEquals(View.VISIBLE, set.findViewById(R.id.llAlertButtons).getVisibility());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        String when = c.get(Calendar.DATE) + ". " + com.evvatec.MojPlus.helper.DateHelper.getMonthsInSlo(c.get(Calendar.MONTH))
                + " " + c.get(Calendar.YEAR) + " ob 00:00";
        assertTrue(text(set, R.id.tvAlertButtons).contains("pretečenim datumom: " + when + "."));
        set.findViewById(R.id.flAlertYES).performClick();
        c.add(Calendar.YEAR, 1);
        Task t = db().getTasksAll().get(1);
        assertEquals("Zajtrk", t.getMsg());
        assertEquals(minute(c), t.getTimestamp());
        assertEquals(t.getTimestamp(), alarmAt(t.getId()));
    }

    @Test
    public void editDeleteWithItsAlarmAndDeleteAll() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        when.set(Calendar.HOUR_OF_DAY, 18);
        when.set(Calendar.MINUTE, 5);
        Task t = add(0, "Telovadba", minute(when), 3);
        t.setColor(0);
        new Alarm().setAlarm(app, t);
        add(1, "Pokliči Ano", 0, 0);

        Intent i = new Intent(app, TaskSetDataActivity.class).putExtra("taskMode", 1).putExtra("editId", t.getId());
        TaskSetDataActivity set = start(TaskSetDataActivity.class, i);
        assertEquals("Telovadba", text(set, R.id.etInput));
        assertEquals(View.VISIBLE, set.findViewById(R.id.llPicker).getVisibility());
        assertEquals(View.VISIBLE, set.findViewById(R.id.llRepeatOptions).getVisibility());
        assertEquals(when.get(Calendar.DAY_OF_MONTH), ((NumberPicker) set.findViewById(R.id.npDay)).getValue());
        assertEquals(18, ((NumberPicker) set.findViewById(R.id.npHour)).getValue());
        assertEquals("IZBRIŠI", text(set, R.id.imgCancelDelete));
        ((EditText) set.findViewById(R.id.etInput)).setText("Telovadba v parku");
        pick(set.findViewById(R.id.npMin), 45);
        set.findViewById(R.id.btnSave).performClick();
        when.set(Calendar.MINUTE, 45);
        Task e = db().getTask(t.getId());
        assertEquals("Telovadba v parku", e.getMsg());
        assertEquals(minute(when), e.getTimestamp());
        assertEquals(3, e.getRepeatType());
        assertEquals(minute(when), alarmAt(t.getId()));

        set = start(TaskSetDataActivity.class, i);
        set.findViewById(R.id.imgCancelDelete).performClick();
        assertEquals("Ste prepričani, da želite izbrisati opomnik?", text(set, R.id.tvAlertButtons));
        set.findViewById(R.id.flAlertNo).performClick();
        assertEquals(2, db().getTasksAll().size());
        set.findViewById(R.id.imgCancelDelete).performClick();
        set.findViewById(R.id.flAlertYES).performClick();
        assertNull(db().getTask(t.getId()));
        assertEquals(-1, alarmAt(t.getId()));
        assertTrue(set.isFinishing());

        set = start(TaskSetDataActivity.class, new Intent(app, TaskSetDataActivity.class));
        set.findViewById(R.id.btnDeleteAllTask).performClick();
        assertTrue(db().getTasksAll().isEmpty());
    }

    @Test
    public void aReminderFiresNotifiesAndARepeatingTaskMovesOn() throws Exception {
        long now = minute(Calendar.getInstance());
        Task daily = add(0, "Zalij rože", now, 1);
        Task once = add(0, "Pošta", now, 0);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        TaskNewMainActivity hub = Robolectric.buildActivity(TaskNewMainActivity.class).setup().get();
        StickyListHeadersListView list = hub.findViewById(R.id.list);
        assertEquals("[Danes]", rows(list).get(0));

        Intent fire = new Intent(app, AlarmReceiverService.class).putExtra("alarmType", 2)
                .putExtra("taskText", "Zalij rože").putExtra("taskId", daily.getId());
        AlarmReceiverService s = Robolectric.buildService(AlarmReceiverService.class, fire).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Opravila", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zalij rože", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(now + DAY, db().getTask(daily.getId()).getTimestamp());
        assertEquals(now + DAY, alarmAt(daily.getId()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("[Danes]", rows(list).get(1), "[Prihajajoči]", rows(list).get(3)), rows(list));
        assertTrue(rows(list).get(3).endsWith("Zalij rože"));

        fire.putExtra("taskText", "Pošta").putExtra("taskId", once.getId());
        s = Robolectric.buildService(AlarmReceiverService.class, fire).create().startCommand(0, 1).get();
        assertEquals("Pošta", shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(now, db().getTask(once.getId()).getTimestamp());
        assertEquals(-1, alarmAt(once.getId()));
        assertFalse(rows(list).isEmpty());
    }
}
