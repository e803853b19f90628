/*
 * Lets the user choose an hour and minute for an alarm, schedule it through AlarmManager and the
 * Alarm receiver, and store whether it is set, its time and its repeat flag in the default shared
 * preferences. onCreate reads those preferences and fills the pickers either from the stored
 * timestamp or from the current time. Picker changes are written into the shared calendar field,
 * and setAlarm later combines that calendar's date with the picker values. While the screen is
 * started, a broadcast receiver shows or hides an in-screen banner when the alarm starts or stops
 * ringing, and the banner's buttons can stop the ringing service.
 */
package com.evvatec.MojPlus.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.NumberPickerAlarmClock;
import com.evvatec.MojPlus.receiver.Alarm;
import com.evvatec.MojPlus.service.AlarmReceiverService;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen for setting or cancelling the alarm clock; it listens to both number pickers itself so
 * the chosen time is mirrored into the calendar.
 */
public class AlarmClockActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener {

    private NumberPickerAlarmClock npHour, npMin;
    private LinearLayout llAlertAlarmClock, llAlertButtons, llRepeat, llCancel;
    private TextView tvAlertButtons, tvAlertClock, tvTitle, tvSubtitle, tvCheckText;
    private Button btnAlarmOff, btnAlarmOn;
    private ImageView imgRepeat;
    /**
     * Shared between the picker setup, onValueChange and setAlarm; setAlarm uses only its year,
     * month and day, so it must hold today's date.
     */
    private Calendar calendar;
    private SharedPreferences preferences;
    /**
     * One editor, created in onCreate, is reused by both removeAlarm and setAlarm; each of them
     * commits its own changes.
     */
    private SharedPreferences.Editor editor;
    /**
     * isRepeat is flipped by the repeat row and saved only when setAlarm runs, so toggling it
     * without pressing the on button changes nothing stored.
     */
    private boolean isAlarmSet, isRepeat;
    private BroadcastReceiver broadcastReceiver;

    // MARK: - preferences constants
    public static final String ALARM_CLOCK_IS_SET = "isAlarmClockSet"; // boolean
    /**
     * Holds the exact time of the next ring, which may already be moved to tomorrow by setAlarm.
     */
    public static final String ALARM_TIMESTAMP = "alarmClockTimestamp"; // long
    public static final String ALARM_REPEAT = "alarmClockRepeat"; // boolean

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_alarm_clock);

        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
        tvCheckText = (TextView) findViewById(R.id.tvCheckText);
        btnAlarmOff = (Button) findViewById(R.id.btnAlarmOff);
        btnAlarmOn = (Button) findViewById(R.id.btnAlarmOn);
        npHour = (NumberPickerAlarmClock) findViewById(R.id.npHour);
        npMin = (NumberPickerAlarmClock) findViewById(R.id.npMin);
        llRepeat = (LinearLayout) findViewById(R.id.llRepeat);
        imgRepeat = (ImageView) findViewById(R.id.imgRepeat);
        llCancel = (LinearLayout) findViewById(R.id.llCancel);

        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // Both flags default to false when the keys are absent, which is the state removeAlarm
        // leaves behind.
        isAlarmSet = preferences.getBoolean(ALARM_CLOCK_IS_SET, false);
        isRepeat = preferences.getBoolean(ALARM_REPEAT, false);


        // Each tap inverts the flag and swaps the checked and unchecked icons to match.
        llRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRepeat = !isRepeat;
                if (isRepeat) {
                    imgRepeat.setImageResource(R.mipmap.izbrano);
                } else {
                    imgRepeat.setImageResource(R.mipmap.neizbrano);
                }
            }
        });
        // setAlarm always writes the repeat flag together with the set flag, so the checked icon
        // is restored only for a saved alarm; otherwise the layout's own icon stays.
        if (isAlarmSet && isRepeat) {
            imgRepeat.setImageResource(R.mipmap.izbrano);
        }
        // Starts at the current moment; the no-argument picker setup reads hour and minute from
        // it, and the timestamp version overwrites it.
        calendar = Calendar.getInstance();


        // The -1 default is only read if the set flag exists without a timestamp; setAlarm always
        // writes both together.
        if (isAlarmSet) {
            initHourMinutesPicker(preferences.getLong(ALARM_TIMESTAMP, -1));
        } else {
            initHourMinutesPicker();
        }

        setFonts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is built on every start and unregistered in onStop, so banners react only
        // while the screen is visible.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    alertAlarmClock();
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlertButtons.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlertButtons.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };

        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // The receiver only sees broadcasts sent after registration, so a ring that is already
        // playing is detected through the service's static flag.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }

        // These stored values are read only for logging.
        boolean isClockSet = preferences.getBoolean(ALARM_CLOCK_IS_SET, false);
        long epoch = preferences.getLong(ALARM_TIMESTAMP, -1);
        boolean isRepeat = preferences.getBoolean(ALARM_REPEAT, false);

        Common.log("isClockSet:" + isClockSet);
        Common.log("epoch:" + epoch);
        Common.log("isRepeat:" + isRepeat);

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Applies the medium asset font to the title, subtitle, repeat label and both buttons.
     */
    private void setFonts() {
        Typeface fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");

        tvTitle.setTypeface(fontMd);
        tvSubtitle.setTypeface(fontMd);
        tvCheckText.setTypeface(fontMd);
        btnAlarmOff.setTypeface(fontMd);
        btnAlarmOn.setTypeface(fontMd);
    }

    /**
     * Fills the pickers from the current time: hours 0 to 23, minutes 0 to 59, each zero-padded by
     * the formatter, so 7 shows as "07". The calendar keeps today's date for setAlarm.
     */
    private void initHourMinutesPicker() {
        int y = calendar.get(Calendar.YEAR);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH);

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int mn = calendar.get(Calendar.MINUTE);

        Calendar newAlarm = Calendar.getInstance();
        newAlarm.set(y, m, d, h, mn);

        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setOnValueChangedListener(this);

        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npMin.setOnValueChangedListener(this);

        npHour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if (value < 10) {
                    return "0" + value;
                } else {
                    return "" + value;
                }
            }
        });

        npMin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if (value < 10) {
                    return "0" + value;
                } else {
                    return "" + value;
                }
            }
        });

        npHour.setValue(h);
        npMin.setValue(mn);
    }

    /**
     * Seeds the calendar from a stored timestamp and keeps its hour and minute. If the stored date
     * is not today, only the date fields are replaced, so a saved alarm for tomorrow at 07:30
     * becomes today at 07:30 and the pickers show 07 and 30.
     */
    private void initHourMinutesPicker(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        int y = calendar.get(Calendar.YEAR);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH);

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int mn = calendar.get(Calendar.MINUTE);

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        int setDay = today.get(Calendar.DAY_OF_MONTH);
        // move the stored alarm date back to today
        if (d != setDay || m != today.get(Calendar.MONTH) || y != today.get(Calendar.YEAR)) {
            calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), setDay);
            Common.log("alarm:setDay back");
        }


        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setOnValueChangedListener(this);

        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npMin.setOnValueChangedListener(this);

        npHour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if (value < 10) {
                    return "0" + value;
                } else {
                    return "" + value;
                }
            }
        });

        npMin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if (value < 10) {
                    return "0" + value;
                } else {
                    return "" + value;
                }
            }
        });

        npHour.setValue(h);
        npMin.setValue(mn);
    }

    /**
     * Copies the new picker value into the calendar's hour or minute, chosen by the picker's view
     * id.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.npHour:
                calendar.set(Calendar.HOUR_OF_DAY, npHour.getValue());
                break;
            case R.id.npMin:
                calendar.set(Calendar.MINUTE, npMin.getValue());
                break;
        }

    }

    /**
     * Handles both alarm buttons by view id. Off cancels and forgets the alarm, stops both alarm
     * services and closes the screen. On schedules the chosen time and closes the screen.
     */
    public void didPressBtnAlarmClock(View v) {
        switch (v.getId()) {
            case R.id.btnAlarmOff:
                removeAlarm();
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                stopService(new Intent(getBaseContext(), AlarmReceiverService.class));
                finish();
                break;

            case R.id.btnAlarmOn:
                setAlarm();

                finish();
                break;
        }
    }

    /**
     * Builds the next ring time from the calendar's date and the pickers' hour and minute with
     * seconds zeroed, moving it one day ahead if it is already past. For example, at 22:15 a
     * choice of 07:30 gives today 07:30, which is earlier, so the alarm lands on tomorrow at
     * 07:30.
     */
    private void setAlarm() {
        // Clears any earlier scheduling and stored keys first, so only the new time is left
        // active.
        removeAlarm();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        int h = npHour.getValue();
        int mn = npMin.getValue();

        Common.log(y + "-" + m + "-" + d + " " + h + " " + mn);
        Calendar newAlarm = Calendar.getInstance();
        newAlarm.set(y, m, d, h, mn);
        newAlarm.set(Calendar.SECOND, 0);


        // Seconds are zeroed here too, so the past-time comparison works at minute level.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);

        long nowTime = now.getTimeInMillis();
        long alarmTime = newAlarm.getTimeInMillis();
        if (nowTime > alarmTime) {
            Common.log("dodajam dan");
            newAlarm.add(Calendar.DAY_OF_MONTH, 1);
        }

        // alarm ----- >
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Broadcast to the Alarm receiver with request code 101; FLAG_UPDATE_CURRENT reuses a
        // matching pending intent and replaces its extras.
        Intent alarm = new Intent(this, Alarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                101,
                alarm,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        long routineTime = newAlarm.getTimeInMillis();

        if (am != null) {
            // From Lollipop on, the system alarm-clock API is used; its show intent reopens this
            // screen, and the operation starts AlarmReceiverService.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent serviceIntent = new Intent(this, AlarmReceiverService.class);

                PendingIntent operation;
                // From Android O on, a background start must go through a foreground service,
                // hence getForegroundService.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        operation = PendingIntent.getForegroundService(this, 101, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        operation = PendingIntent.getService(this, 101, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                } else {
                    operation = PendingIntent.getService(this, 101, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Request code 99999999 is what AlarmClockInfo offers as the screen to show
                    // for the upcoming alarm.
                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(routineTime, PendingIntent.getActivity(this, 99999999, new Intent(this, AlarmClockActivity.class), 0));

                    am.setAlarmClock(info, operation);
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, plain set may be delayed by batching, so setExact is used to
                // ring on time.
                am.setExact(AlarmManager.RTC_WAKEUP, routineTime, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, routineTime, pendingIntent);
            }
        }


        Common.log("alarm:" + new Date(newAlarm.getTimeInMillis()).toString());

        // Passes the same ring time and the repeat flag to the Alarm receiver's own scheduling.
        Alarm alarmReceiver = new Alarm();
        alarmReceiver.setAlarmClock(this, newAlarm.getTimeInMillis(), isRepeat);


        // Saves all three keys together; commit writes synchronously before finish runs.
        editor.putBoolean(ALARM_CLOCK_IS_SET, true);
        editor.putLong(ALARM_TIMESTAMP, newAlarm.getTimeInMillis());
        editor.putBoolean(ALARM_REPEAT, isRepeat);
        editor.commit();
    }

    /**
     * Cancels through the Alarm receiver and removes all three keys, so the next onCreate reads
     * the alarm as not set.
     */
    private void removeAlarm() {
        Alarm alarm = new Alarm();
        alarm.cancelAlarmClock(this);

        editor.remove(ALARM_CLOCK_IS_SET);
        editor.remove(ALARM_TIMESTAMP);
        editor.remove(ALARM_REPEAT);
        editor.commit();
    }

    /**
     * Every close button hides both banners; only the off and yes buttons also stop the sound
     * service, the rest just dismiss.
     */
    public void didPressBtnCloseAlert(View v) {
        llAlertButtons.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.flAlertAlarmOff:
            case R.id.flAlertYES:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;
        }
    }

    /**
     * Shows the ringing banner with a fixed message.
     */
    private void alertAlarmClock() {
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }
}
