/*
 * Schedules, cancels and handles two kinds of exact alarms: per-task reminders keyed by the task
 * id as request code, and a single alarm clock under the fixed code 99999999. On Lollipop and
 * later the scheduling methods register an AlarmClockInfo whose operation starts
 * AlarmReceiverService. Older releases deliver a broadcast back to this receiver instead. When
 * onReceive runs it holds a partial wake lock and reschedules a repeating alarm clock or a
 * repeating task. It then sends a status broadcast and posts a notification. Each cancel method
 * rebuilds a PendingIntent with the same component and request code that the matching schedule
 * method used.
 */
package com.evvatec.MojPlus.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.activity.AlarmClockActivity;
import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.TaskNewMainActivity;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.service.AlarmReceiverService;
import com.evvatec.MojPlus.service.DEAlarmService;

import java.util.Calendar;
import java.util.Date;

public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Title and message defaults; the title changes only for task alarms, and the message is
        // replaced by the taskText extra.
        String title = "Bujenje";
        // If no branch sets a sound, it stays null and the channel and notification are built with
        // no sound set.
        Uri sound = null;
        String msg = "Budilka";

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during the database, preferences and
        // notification work. The 10-minute timeout bounds the hold if the release at the end is
        // not reached.
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mojplus:alarm");
        //Acquire the lock
        wl.acquire(10*60*1000L /*10 minutes*/);

        try {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // set alarm message
                msg = bundle.getString("taskText");
                // getInt returns 0 when the extra is missing, so an intent without alarmType
                // enters a branch only if one of the constants is 0.
                int alarmType = bundle.getInt("alarmType");

                if (alarmType == Constants.ALARM_TYPE_ALARM_CLOCK) {
                    sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = pref.edit();

                    // Ringing, rescheduling, the broadcast and the service start all depend on
                    // this stored flag. When it is false, none of them run, yet a notification is
                    // still posted below.
                    boolean isAlarmClockSet = pref.getBoolean("isAlarmClockSet", false);
                    if (isAlarmClockSet) {
                        // Repeat comes from the firing intent's extras and is false if absent,
                        // while the base time comes from preferences.
                        boolean repeat = bundle.getBoolean("alarmClockRepeat");
                        if (repeat) {
                            // Next ring is one calendar day later, e.g. 07:00 today becomes
                            // 07:00 tomorrow, also across a daylight-saving change.
                            Calendar next = Calendar.getInstance();
                            // The intent's alarmClockTimestamp extra is not read here; the stored
                            // preference is the base for the one-day step, so it has to match the
                            // time that actually fired.
                            next.setTimeInMillis(pref.getLong("alarmClockTimestamp", -1));
                            next.add(Calendar.DAY_OF_MONTH, 1);
                            long nextTimestamp = next.getTimeInMillis();
                            // apply writes asynchronously; the new time is also passed straight to
                            // setAlarmClock, so scheduling does not depend on the write finishing.
                            editor.putLong("alarmClockTimestamp", nextTimestamp);
                            editor.apply();

                            setAlarmClock(context, nextTimestamp, repeat);

                        } else {
                            // A one-shot ring clears the flag; commit writes synchronously, so the
                            // cleared state is stored before the broadcast and service start.
                            editor.putBoolean("isAlarmClockSet", false);
                            editor.commit();
                        }

                        // Implicit broadcast with this action; only receivers registered for it
                        // react.
                        Intent i = new Intent();
                        i.setAction("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging");
                        context.sendBroadcast(i);

                        Intent intentService = new Intent(context, DEAlarmService.class);
                        context.startService(intentService);
                    }
                } else if (alarmType == Constants.ALARM_TYPE_TASK) {
                    title = "Opravila";
                    sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.task);

                    // A missing taskId yields 0; a null task from getTask falls to the
                    // non-repeating branch.
                    final int taskId = bundle.getInt("taskId");
                    DBHandler dbHandler = DBHandler.getInstance(context);
                    Task task = dbHandler.getTask(taskId);
                    if (task != null && task.isRepeating()) {
                        Common.toast(context, "");
                        // The task's own repeat rule computes the next time from the current one.
                        // It is saved before setAlarm, which reads task.getTimestamp(), so the
                        // database and the scheduled alarm hold the same time.
                        task.setTimestamp(task.calculateRepeating(task.getTimestamp()));
                        dbHandler.updateTask(task);
                        setAlarm(context, task);

                        Common.log("taskNewAlarm:" + new Date(task.getTimestamp()));
                        Intent i = new Intent();
                        // Sent only for repeating tasks, after the new alarm is registered.
                        i.setAction("taskIsRinging");
                        context.sendBroadcast(i);

                    } else {
                        // Non-repeating tasks are left unchanged in the database; the notification
                        // below still follows.
                        Common.log("task not repeating");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading extras or rescheduling still leads to a notification,
            // played with the task sound.
            e.printStackTrace();
            sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.task);
        }

        // getString returns null when taskText is absent, so the default text is restored here.
        if (msg == null) {
            msg = "Budilka";
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "alarm_01";
        // Channels exist only from Android O. Creating a channel whose id already exists does not
        // change its sound or importance, so alarm_01 keeps the sound it was first created with.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Alarm";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // USAGE_NOTIFICATION plays the channel sound on the notification audio stream.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setDescription("Alarm");
            channel.enableVibration(true);
            channel.setSound(sound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Tapping opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and replaces its extras on each ring.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("data","jdoe test");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(resultPendingIntent);
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        // Sound and default lights set on the built object apply to releases before O; from O the
        // channel settings apply instead.
        notification.sound = sound;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager1 != null) {
            // Notification id 0 is shared by every ring of both types, so a new ring replaces the
            // previous notification.
            notificationManager1.notify(0, notification);
        }

        // Reached on every path, including after a caught exception, so the lock is released
        // explicitly rather than by timeout.
        wl.release();
    }

    /**
     * Schedules one exact alarm at task.getTimestamp() with the task id as request code, so each
     * task owns one slot; for example, saving task 42 twice leaves a single alarm under code 42.
     */
    public void setAlarm(Context context, Task task) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(task.getTimestamp());
        int requestId = task.getId();
        Common.log("addTaskId:" + requestId);

        // Clears any alarm already registered under this id before the new one is set.
        cancelAlarm(context, requestId);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        // prepare arguments for alarm receiver
        i.putExtra("alarmType", Constants.ALARM_TYPE_TASK);
        i.putExtra("taskText", task.getMsg());
        i.putExtra("taskId", requestId);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so the new extras
        // are used. This pi reaches AlarmManager only on releases before Lollipop.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestId, i, PendingIntent.FLAG_CANCEL_CURRENT);
        if (am != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the alarm starts AlarmReceiverService with the same extras
                // instead of broadcasting to this receiver.
                Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
                // prepare arguments for alarm receiver
                serviceIntent.putExtra("alarmType", Constants.ALARM_TYPE_TASK);
                serviceIntent.putExtra("taskText", task.getMsg());
                serviceIntent.putExtra("taskId", requestId);
                PendingIntent servicePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From O, a service started from the background must be started as a
                    // foreground service, hence getForegroundService.
                    servicePendingIntent = PendingIntent.getForegroundService(context, requestId, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    servicePendingIntent = PendingIntent.getService(context, requestId, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                // setAlarmClock fires at the exact time even in Doze and appears as the system's
                // next alarm; its show intent opens the task list.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), PendingIntent.getActivity(context, requestId, new Intent(context, TaskNewMainActivity.class), 0)), servicePendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // From KitKat, set() may be delivered late, so setExact keeps the requested time;
                // RTC_WAKEUP wakes the device at wall-clock time.
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * Intent matching ignores extras, so these bare intents still select the alarm setAlarm
     * registered with the same component and request code. On Lollipop and later, the broadcast
     * PendingIntent is replaced by the service one that setAlarm used there.
     */
    public void cancelAlarm(Context context, int requestId) {
        Intent i = new Intent(context, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pi = PendingIntent.getForegroundService(context, requestId, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                pi = PendingIntent.getService(context, requestId, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * Same pattern as the per-task cancel, but fixed to request code 0, which is the code setAlarm
     * gives a task with id 0.
     */
    public void cancelAlarm(Context context) {
        Intent i = new Intent(context, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pi = PendingIntent.getForegroundService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                pi = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * Schedules the alarm clock at an absolute epoch-millisecond time under request code 99999999;
     * the AlarmClockInfo show intent opens AlarmClockActivity. The repeat extra tells onReceive
     * whether to schedule again one day later.
     */
    public void setAlarmClock(Context context, long time, boolean repeat) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        // prepare arguments for alarm receiver
        i.putExtra("alarmType", Constants.ALARM_TYPE_ALARM_CLOCK);
        i.putExtra("taskText", "Budilka");
        i.putExtra("alarmClockTimestamp", time);
        i.putExtra("alarmClockRepeat", repeat);
        // With flag 0, an existing matching PendingIntent is returned if one is still active;
        // cancelAlarmClock cancels that token so the next call creates a new one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 99999999, i, 0);
        if (am != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
                // prepare arguments for alarm receiver
                serviceIntent.putExtra("alarmType", Constants.ALARM_TYPE_ALARM_CLOCK);
                serviceIntent.putExtra("taskText", "Budilka");
                serviceIntent.putExtra("alarmClockTimestamp", time);
                serviceIntent.putExtra("alarmClockRepeat", repeat);
                PendingIntent servicePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    servicePendingIntent = PendingIntent.getForegroundService(context, 99999999, serviceIntent, 0);
                } else {
                    servicePendingIntent = PendingIntent.getService(context, 99999999, serviceIntent, 0);
                }
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, PendingIntent.getActivity(context, 99999999, new Intent(context, AlarmClockActivity.class), 0)), servicePendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pi);
            }
        }
    }

    /**
     * Cancels the alarm clock along the same release-specific path that setAlarmClock used, then
     * the request-code-101 service alarm.
     */
    public void cancelAlarmClock(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 99999999, i, 0);
        if (am != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
                PendingIntent servicePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    servicePendingIntent = PendingIntent.getForegroundService(context, 99999999, serviceIntent, 0);
                } else {
                    servicePendingIntent = PendingIntent.getService(context, 99999999, serviceIntent, 0);
                }
                // Cancelling the PendingIntent token as well as the alarm means a later flag-0
                // request builds a fresh token rather than reusing this one.
                servicePendingIntent.cancel();
                am.cancel(servicePendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                pi.cancel();
                am.cancel(pi);
            } else {
                pi.cancel();
                am.cancel(pi);
            }
        }
        // Also cancels the alarm that AlarmClockActivity sets under request code 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (am != null) {
                Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
                PendingIntent servicePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    servicePendingIntent = PendingIntent.getForegroundService(context, 101, serviceIntent, 0);
                } else {
                    servicePendingIntent = PendingIntent.getService(context, 101, serviceIntent, 0);
                }
                servicePendingIntent.cancel();
                am.cancel(servicePendingIntent);
            }
        }
    }
}
