/*
 * Runs when an alarm fires and branches on the alarm type in the start intent's extras. For the
 * alarm clock it reschedules or clears the clock saved in default shared preferences, broadcasts
 * that it is ringing and starts DEAlarmService. For a task it loads the task through DBHandler
 * and, if the task repeats, moves its timestamp forward, saves it and schedules it again. In both
 * cases it then builds a notification with the matching sound and puts the service in the
 * foreground. setAlarm, cancelAlarm and setAlarmClock register the next run with AlarmManager,
 * targeting either this service or the Alarm receiver depending on the platform version.
 */
package com.evvatec.MojPlus.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import com.evvatec.MojPlus.receiver.Alarm;

import java.util.Calendar;
import java.util.Date;

public class AlarmReceiverService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // These defaults apply when extras are missing. msg is later overwritten with the taskText
        // extra, which can be null, hence the null check after the try block.
        String msg = "Budilka";
        String title = "Bujenje";

        // Stays null unless a recognised alarm type or the catch block sets it, and in that case
        // neither the channel nor the notification carries a sound.
        Uri alarmSound = null;

        try {

            Bundle extras = intent.getExtras();
            if (extras != null)
            {

                // getInt returns 0 when the key is absent, so such an intent enters neither branch
                // unless one of the type constants equals 0.
                int alarmType = extras.getInt("alarmType");
                msg = extras.getString("taskText");

                if(alarmType == Constants.ALARM_TYPE_ALARM_CLOCK){

                    alarmSound = Uri.parse("android.resource://" + getPackageName() +"/" + R.raw.alarm);

                    //calculate alarm clock next days
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = settings.edit();
                    // The clock only reschedules, broadcasts and starts the sound service while it
                    // is still marked as set. Otherwise only the notification below appears.
                    boolean isAlarmClockSet     = settings.getBoolean("isAlarmClockSet" , false);

                    if(isAlarmClockSet){

                        boolean repeating = extras.getBoolean("alarmClockRepeat");

                        if(repeating){
                            // The next ring is one calendar day later, for example 07:00 today
                            // gives 07:00 tomorrow, also across a daylight-saving change.
                            Calendar next = Calendar.getInstance();
                            // The base is the stored timestamp, not the moment the alarm fired, so
                            // a late delivery does not shift the time of day of later rings.
                            next.setTimeInMillis(settings.getLong("alarmClockTimestamp" , -1));
                            next.add(Calendar.DAY_OF_MONTH, 1);
                            long newTimestamp = next.getTimeInMillis();
                            editor.putLong("alarmClockTimestamp" , newTimestamp);
                            // apply writes in the background, while the one-shot branch below uses
                            // commit, which writes synchronously before returning.
                            editor.apply();
                            setAlarmClock(this , newTimestamp , true );
                        }else{
                            editor.putBoolean("isAlarmClockSet" , false);
                            editor.commit();
                        }

                        //notify main activiy
                        Intent broadcastIntent = new Intent();
                        // Any receiver registered for this action is told that the clock is
                        // ringing. The intent carries no extras.
                        broadcastIntent.setAction("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging");
                        sendBroadcast(broadcastIntent);

                        //start alarm sound service
                        startService(new Intent(this, DEAlarmService.class));
                    }

                } else if(alarmType == Constants.ALARM_TYPE_TASK){

                    title = "Opravila";
                    alarmSound = Uri.parse("android.resource://" + getPackageName() +"/" + R.raw.task);

                    int taskId = extras.getInt("taskId");

                    //check if repeating
                    DBHandler dbHandler = DBHandler.getInstance(this);
                    // getTask can give null, for example for an id that no longer exists. Then
                    // only the log below runs, and the notification is still shown.
                    Task task = dbHandler.getTask(taskId);

                    if(task != null && task.isRepeating()){

                        Common.toast(this , "");

                        //repeat alarm
                        long newTimestamp = task.calculateRepeating(task.getTimestamp());
                        task.setTimestamp(newTimestamp);
                        dbHandler.updateTask(task);

                        // setAlarm cancels any earlier alarm registered under this task id before
                        // it registers the new one.
                        setAlarm(this , task);

                        Common.log("taskNewAlarm:"+new Date(task.getTimestamp()));

                        //notify main activiy
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("taskIsRinging");
                        sendBroadcast(broadcastIntent);

                    }else{
                        Common.log("task not repeating");
                    }
                }
            }

        } catch (Exception e) {
            // Any exception inside the try block still leads to a notification, and it uses the
            // task sound.
            e.printStackTrace();

            alarmSound = Uri.parse("android.resource://" + getPackageName() +"/" + R.raw.task);
        }

        // getString returns null when taskText is absent from the extras.
        if (msg == null) msg = "Budilka";

        // Define the notification settings.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Notification channels exist only from API 26 onward. On older versions the sound set
        // directly on the notification below is what applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("alarm_01", "Alarm", importance);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setDescription("Alarm");
            channel.enableVibration(true);

            channel.setSound(alarmSound, audioAttributes);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Launch the app when the notification is clicked.
        Intent launchMainActivity = new Intent(this, MainActivity.class);
        launchMainActivity.putExtra("AlarmReceiverService" , true);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm notification share one
        // PendingIntent, and each new alarm refreshes that intent's extras.
        PendingIntent launch      = PendingIntent.getActivity(this, 0, launchMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this , "alarm_01");
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(launch);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        // The legacy sound field serves devices below API 26, where no channel carries the sound.
        notification.sound = alarmSound;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Id 1 is used for every alarm, so a new alarm replaces the notification already shown.
        // startForeground is needed because the service may be started through
        // getForegroundService on API 26 and later.
        startForeground(1, notification);

        // With START_NOT_STICKY the system does not recreate the service after killing it. Nothing
        // in this method stops the service.
        return Service.START_NOT_STICKY;

    }

    /**
     * Schedules a task alarm at the task's timestamp and uses the task id as the request code, so
     * each task keeps its own alarm slot.
     */
    public void setAlarm(Context context, Task task) {

        // Setting Time
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(task.getTimestamp());

        // Create a new PendingIntent and add it to the AlarmManager
        int taskId  = task.getId();

        Common.log("addTaskId:"+taskId);

        // Cancel any existing alarm for this task
        cancelAlarm(context, taskId);

        AlarmManager am                  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, Alarm.class);

        //extras
        alarmIntent.putExtra("alarmType", Constants.ALARM_TYPE_TASK);
        alarmIntent.putExtra("taskText", task.getMsg());
        alarmIntent.putExtra("taskId", taskId);

        PendingIntent pendingAlarm = PendingIntent.getBroadcast(context, taskId, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (am != null) {
            // From API 21 the alarm goes through setAlarmClock directly to this service with the
            // same extras, and the info intent opens TaskNewMainActivity. Older versions use the
            // Alarm broadcast, exact from API 19. pendingAlarm is built on every version but only
            // used on older ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
                serviceIntent.putExtra("alarmType", Constants.ALARM_TYPE_TASK);
                serviceIntent.putExtra("taskText", task.getMsg());
                serviceIntent.putExtra("taskId", taskId);

                PendingIntent pendingService;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pendingService = PendingIntent.getForegroundService(context, taskId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingService = PendingIntent.getService(context, taskId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), PendingIntent.getActivity(context, taskId, new Intent(context, TaskNewMainActivity.class), 0));
                am.setAlarmClock(info, pendingService);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingAlarm);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingAlarm);
            }
        }
    }

    public void cancelAlarm(Context context, int taskId) {
        // AlarmManager.cancel matches intents with filterEquals, which ignores extras. An intent
        // without extras but with the same component and request code therefore finds the alarm
        // that setAlarm registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskId, new Intent(context, Alarm.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 21 and later only the service intent is cancelled, matching the branch that
        // setAlarm uses on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Intent serviceIntent = new Intent(context, AlarmReceiverService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pendingIntent = PendingIntent.getForegroundService(context, taskId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(context, taskId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // Cancel alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent);
        }

    }

    /**
     * The fixed request code 99999999 allows only one alarm clock at a time, and each call
     * replaces the previous one.
     */
    public void setAlarmClock(Context context , long timestamp, boolean repeating) {

        // Create a new PendingIntent and add it to the AlarmManager
        AlarmManager am                  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // These extras mirror what onStartCommand reads, where alarmClockRepeat decides whether to
        // reschedule. The timestamp extra travels along, but onStartCommand takes the timestamp
        // from preferences instead.
        Intent alarmIntent = new Intent(context, Alarm.class);

        //extras
        alarmIntent.putExtra("alarmType", Constants.ALARM_TYPE_ALARM_CLOCK);
        alarmIntent.putExtra("taskText", "Budilka");
        alarmIntent.putExtra("alarmClockTimestamp", timestamp);
        alarmIntent.putExtra("alarmClockRepeat", repeating);

        PendingIntent pendingAlarm = PendingIntent.getBroadcast(context, 99999999, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Intent serviceIntent = new Intent(context, AlarmReceiverService.class);
                serviceIntent.putExtra("alarmType", Constants.ALARM_TYPE_ALARM_CLOCK);
                serviceIntent.putExtra("taskText", "Budilka");
                serviceIntent.putExtra("alarmClockTimestamp", timestamp);
                serviceIntent.putExtra("alarmClockRepeat", repeating);

                PendingIntent pendingService;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pendingService = PendingIntent.getForegroundService(context, 99999999, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingService = PendingIntent.getService(context, 99999999, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // The info intent opens AlarmClockActivity, and the system can offer it for the
                // upcoming alarm.
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(timestamp, PendingIntent.getActivity(context, 99999999, new Intent(context, AlarmClockActivity.class), 0));
                am.setAlarmClock(info, pendingService);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, timestamp, pendingAlarm);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, timestamp, pendingAlarm);
            }
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }
}
