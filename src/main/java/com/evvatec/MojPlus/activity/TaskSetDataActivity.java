/*
 * Lets the user create or edit one task: a message, an optional date and time with an alarm,
 * optional repeating and an optional colour. onCreate reads taskMode from the intent. In edit mode
 * it loads the task by editId and restores every switch and picker from it. The four pickers write
 * into the shared calendar field through onValueChange. saveOrUpdateTask then routes to setTask or
 * updateTask, which read that calendar, the check flags, repeatType and selectedColor, write
 * through DBHandler and set or cancel an Alarm. Deleting, past dates, empty text and a ringing
 * alarm use in-screen banners, and didPressBtnCloseAlert acts on them according to alertType.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.receiver.Alarm;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;

/**
 * The activity is the value-change listener of all four pickers, so onValueChange tells them apart
 * by view id rather than by listener instance.
 */
public class TaskSetDataActivity extends AppCompatActivity implements NumberPicker.OnValueChangeListener{

    /**
     * Working date and time of the task. It starts as the current time, or as the stored timestamp
     * in edit mode. The pickers change single fields of it, and the save reads its millis.
     */
    private Calendar calendar;
    private Typeface fontMd;
    private Typeface fontReg;
    private ScrollView svContent;
    /**
     * llPicker holds the four pickers and is shown only while isTaskChecked. llRepeatOptions and
     * llColorPalete follow their own switches.
     */
    private LinearLayout llCancel,llConfirm, llPicker, llRepeatOptions, llColorPalete;
    private EditText etInput;
    private ImageView imgTask, imgRepeat, imgRepeatDaily, imgRepeatWeekly, imgRepeatMonthly, imgRepeatAnnually,
            imgSetColor;
    private TextView tvTitle, tvAddPlace, tvCheckOne, tvCheckTwo, tvCheckThree,
            tvCheckRepeatDaily, tvCheckRepeatWeekly, tvCheckRepeatMonthly, tvCheckRepeatAnnually,
            tvAlert, tvAlertButtons, tvAlertClock;
    private LinearLayout llTask, llRepeat, llSetColor, llAlertButtons, llAlert, llAlertAlarmClock;

    /**
     * One indicator per palette colour; setColorIndicator shows at most one of them.
     */
    private View viewIndicatorOne, viewIndicatorTwo, viewIndicatorThree, viewIndicatorFour, viewIndicatorFive;

    /**
     * btnCancelDelete gets its label in onCreate, matching its create or edit action in
     * didPressBtnFooter.
     */
    private Button btnCancelDelete, btnSave;

    /**
     * selectedColor is 0 for no colour and 1 to 5 for the palette buttons. repeatType 1 to 4 picks
     * one of the four repeat rows drawn by drawRepeat. alertType records which banner was opened
     * last, and it decides what the yes button does.
     */
    private int selectedColor, day, month, year, hour, minutes, alertType, taskMode, repeatType;


    /**
     * isTaskChecked means the task has a date and time, and so an alarm. It is stored as type 0;
     * an unchecked task is stored as type 1.
     */
    private boolean isTaskChecked, isRepeatChecked, isColorChecked;

    /**
     * All four pickers report to onValueChange, which copies their values into calendar.
     */
    private NumberPicker npDay, npMonth, npHour, npMin;

    /**
     * Loaded from the database by editId and never assigned in create mode, so only edit-mode
     * paths read it.
     */
    private Task taskEdit;

    private DBHandler dbHandler;
    /**
     * Created in onStart and unregistered in onStop, so alarm broadcasts only reach the banners
     * while the screen is started.
     */
    private BroadcastReceiver _broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_set_data_task);

        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
        llAlert = (LinearLayout) findViewById(R.id.llAlert);
        tvAlert = (TextView) findViewById(R.id.tvAlert);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        svContent = (ScrollView) findViewById(R.id.svContent);
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llConfirm = (LinearLayout) findViewById(R.id.llConfirm);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvAddPlace = (TextView) findViewById(R.id.tvAddPlace);
        tvCheckOne = (TextView) findViewById(R.id.tvCheckOne);
        tvCheckTwo = (TextView) findViewById(R.id.tvCheckTwo);
        tvCheckThree = (TextView) findViewById(R.id.tvCheckThree);
        llPicker = (LinearLayout) findViewById(R.id.llPicker);
        llColorPalete = (LinearLayout) findViewById(R.id.llColorPalete);

        etInput = (EditText) findViewById(R.id.etInput);

        viewIndicatorOne = findViewById(R.id.viewIndicatorOne);
        viewIndicatorTwo = findViewById(R.id.viewIndicatorTwo);
        viewIndicatorThree = findViewById(R.id.viewIndicatorThree);
        viewIndicatorFour = findViewById(R.id.viewIndicatorFour);
        viewIndicatorFive = findViewById(R.id.viewIndicatorFive);

        llTask = (LinearLayout) findViewById(R.id.llTask);
        imgTask = (ImageView) findViewById(R.id.btnTask);
        llRepeat = (LinearLayout) findViewById(R.id.llRepeat);
        imgRepeat = (ImageView) findViewById(R.id.imgRepeat);
        imgRepeatDaily = (ImageView) findViewById(R.id.imgRepeatDaily);
        imgRepeatWeekly = (ImageView) findViewById(R.id.imgRepeatWeekly);
        imgRepeatMonthly = (ImageView) findViewById(R.id.imgRepeatMonthly);
        imgRepeatAnnually = (ImageView) findViewById(R.id.imgRepeatAnnually);
        tvCheckRepeatDaily = (TextView) findViewById(R.id.tvCheckRepeatDaily);
        tvCheckRepeatWeekly = (TextView) findViewById(R.id.tvCheckRepeatWeekly);
        tvCheckRepeatMonthly = (TextView) findViewById(R.id.tvCheckRepeatMonthly);
        tvCheckRepeatAnnually = (TextView) findViewById(R.id.tvCheckRepeatAnnually);
        llRepeatOptions = (LinearLayout) findViewById(R.id.llRepeatOptions);
        llSetColor = (LinearLayout) findViewById(R.id.llSetColor);
        imgSetColor = (ImageView) findViewById(R.id.imgSetColor);

        btnCancelDelete = (Button) findViewById(R.id.imgCancelDelete);
        btnSave = (Button) findViewById(R.id.btnSave);


        npDay = (NumberPicker) findViewById(R.id.npDay);
        npMonth = (NumberPicker) findViewById(R.id.npMonth);
        npHour = (NumberPicker) findViewById(R.id.npHour);
        npMin = (NumberPicker) findViewById(R.id.npMin);

        // Closing here discards every edit: nothing is written and no alarm is changed.
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Toggles the date section. Hiding the pickers keeps their values, so switching the
        // section back on shows the last chosen time. The keyboard is closed as focus moves from
        // the text to the switches.
        llTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTaskChecked = !isTaskChecked;

                if(isTaskChecked){
                    llPicker.setVisibility(View.VISIBLE);
                    imgTask.setImageResource(R.mipmap.izbrano);
                }else{
                    llPicker.setVisibility(View.GONE);
                    imgTask.setImageResource(R.mipmap.neizbrano);
                }
                InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
            }
        });

        // The palette is hidden with INVISIBLE, not GONE, so it keeps its space in the layout.
        // selectedColor is not reset when the palette is hidden.
        llSetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isColorChecked = !isColorChecked;

                if(isColorChecked){
                    llColorPalete.setVisibility(View.VISIBLE);
                    imgSetColor.setImageResource(R.mipmap.izbrano);
                }else{
                    llColorPalete.setVisibility(View.INVISIBLE);
                    imgSetColor.setImageResource(R.mipmap.neizbrano);
                }
            }
        });

        // The same save path as the save button in didPressBtnFooter.
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrUpdateTask();
            }
        });

        // At this point calendar holds the current time. initCurrentDateTimeToPicker copies it
        // into the pickers, and in edit mode initSavedDateTimeToPicker first moves it to the
        // stored timestamp.
        calendar = Calendar.getInstance();
        dbHandler = DBHandler.getInstance(this);
        // 0 is the no-colour value, which setColorIndicator draws with all five indicators hidden.
        selectedColor = 0;

        // Without extras, taskMode keeps the int default of 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskMode = extras.getInt("taskMode");
        }

        // Create mode starts with all three switches off and the pickers at the current time.
        if(taskMode == TaskNewMainActivity.TASK_MODE_CREATE){
            isColorChecked = false;
            isRepeatChecked = false;
            isTaskChecked = false;
            initCurrentDateTimeToPicker();
            btnCancelDelete.setText("PREKLIČI");
        }else{
            // Edit mode restores every switch from the stored task before the pickers are filled.
            // setColorIndicator marks the stored colour even when the palette itself stays hidden.
            int taskId = extras.getInt("editId");
            taskEdit = dbHandler.getTask(taskId);
            // Type 0 marks a timed task, the same encoding that setTask and updateTask write.
            isTaskChecked = (taskEdit.getType() == 0);
            isRepeatChecked = taskEdit.isRepeating();
            isColorChecked = (taskEdit.getColor() == 0) ? false : true;
            selectedColor = taskEdit.getColor();

            setColorIndicator();

            if(isTaskChecked){
                llPicker.setVisibility(View.VISIBLE);
                imgTask.setImageResource(R.mipmap.izbrano);
            }

            // repeatType is restored only for a repeating task. Otherwise it stays 0 until the
            // repeat switch sets it to 1.
            if(isRepeatChecked){
                imgRepeat.setImageResource(R.mipmap.izbrano);
                repeatType = taskEdit.getRepeatType();
                drawRepeat();
            }

            if(isColorChecked){
                llColorPalete.setVisibility(View.VISIBLE);
                imgSetColor.setImageResource(R.mipmap.izbrano);
            }

            etInput.setText(taskEdit.getMsg());

            // The timestamp is read only for a timed task. An untimed task starts the pickers at
            // the current time, so switching the date on offers now.
            if(isTaskChecked){
                initSavedDateTimeToPicker(taskEdit.getTimestamp());
            }else{
                initCurrentDateTimeToPicker();
            }

            btnCancelDelete.setText("IZBRIŠI");
        }

        // Fonts are loaded from assets each time the screen is created.
        setFonts();

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A typed line break ends editing: the keyboard closes and every newline is
                // stripped from the text, keeping the message on one line. The same check runs
                // both before and after the change.
                if(Common.isNewLine(s, start, count)) {
                    InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
                    String txt = s.toString().replace("\n", "");
                    etInput.setText(txt);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(Common.isNewLine(s, start, count)) {
                    InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
                    String txt = s.toString().replace("\n", "");
                    etInput.setText(txt);
                }
            }

            // No work is needed once the text has changed; both checks run in the two callbacks
            // above.
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The action string decides the banner: the ringing action shows the alarm banner, and the
        // stop action hides the alarm and button banners.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {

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

        // Each filter adds one action for the single receiver. The one unregisterReceiver call in
        // onStop removes all of its registrations.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // A ringing that began while the screen was stopped sent its broadcast when no receiver
        // was registered, so the service flag is read directly to show the banner.
        if(DEAlarmService.isPlayingSound){ alertAlarmClock(); }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration made in onStart.
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    /**
     * Md is used for labels and buttons and Rg for the message field. tvTitle ends up with Rg,
     * because its second setTypeface call replaces the first.
     */
    private void setFonts(){
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        etInput.setTypeface(fontReg);
        tvAddPlace.setTypeface(fontMd);
        tvCheckOne.setTypeface(fontMd);
        tvCheckTwo.setTypeface(fontMd);
        tvCheckThree.setTypeface(fontMd);
        btnCancelDelete.setTypeface(fontMd);
        btnSave.setTypeface(fontMd);

        tvTitle.setTypeface(fontReg);
        tvCheckRepeatDaily.setTypeface(fontMd);
        tvCheckRepeatWeekly.setTypeface(fontMd);
        tvCheckRepeatMonthly.setTypeface(fontMd);
        tvCheckRepeatAnnually.setTypeface(fontMd);
    }

    /**
     * Copies calendar into day, month, hour and minutes, then sets the ranges: day 1 to the length
     * of that month, month 0 to 11 shown by name, hour 0 to 23 and minute 0 to 59. The values are
     * set last, after every range is in place.
     */
    private void initCurrentDateTimeToPicker(){
        Common.log("initCurrentDateTimeToPicker");
        int currentYear = calendar.get(Calendar.YEAR);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);

        Calendar cal= Calendar.getInstance();
        // getActualMaximum on a calendar set to that month gives its length, for example 30 for
        // April or 29 for February in a leap year.
        cal.set(currentYear,month,day,hour,minutes);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        npDay.setMinValue(1);
        npDay.setMaxValue(maxDay);
        npDay.setOnValueChangedListener(this);
        // Pads single digits, so 7 shows as 07 while 12 shows as 12. The hour and minute pickers
        // below use the same formatter.
        npDay.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value < 10){
                    return "0"+value;
                }else {
                    return ""+value;
                }
            }
        });
        npMonth.setMinValue(0);
        npMonth.setMaxValue(11);
        // The names are indexed by picker value, so value 0 shows the first name. This matches
        // Calendar.MONTH, which counts January as 0.
        npMonth.setDisplayedValues(new String[]{"jan", "feb", "mar", "apr", "maj", "jun", "jul", "avg", "sep", "okt", "nov", "dec"});
        npMonth.setOnValueChangedListener(this);
        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setOnValueChangedListener(this);
        npHour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value < 10){
                    return "0"+value;
                }else {
                    return ""+value;
                }
            }
        });
        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npMin.setOnValueChangedListener(this);
        npMin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value < 10){
                    return "0"+value;
                }else {
                    return ""+value;
                }
            }
        });

        npDay.setValue(day);
        npMonth.setValue(month);
        npHour.setValue(hour);
        npMin.setValue(minutes);
    }

    /**
     * Same picker setup as initCurrentDateTimeToPicker, but calendar first moves to the stored
     * millis. A save that never touches the pickers therefore keeps the stored date and time. This
     * method also fills the year field.
     */
    private void initSavedDateTimeToPicker(long selectedDate){
        Common.log("savedDate:"+new Date(selectedDate).toString());
        calendar.setTimeInMillis(selectedDate);
        year = calendar.get(Calendar.YEAR);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);

        Calendar cal= Calendar.getInstance();
        cal.set(year,month,day,hour,minutes);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        npDay.setMinValue(1);
        npDay.setMaxValue(maxDay);
        npDay.setOnValueChangedListener(this);
        npDay.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value < 10){
                    return "0"+value;
                }else {
                    return ""+value;
                }
            }
        });
        npMonth.setMinValue(0);
        npMonth.setMaxValue(11);
        npMonth.setDisplayedValues(new String[]{"jan", "feb", "mar", "apr", "maj", "jun", "jul", "avg", "sep", "okt", "nov", "dec"});
        npMonth.setOnValueChangedListener(this);
        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setOnValueChangedListener(this);
        npHour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value < 10){
                    return "0"+value;
                }else {
                    return ""+value;
                }
            }
        });
        npMin.setMinValue(0);
        npMin.setMaxValue(59);
        npMin.setOnValueChangedListener(this);
        npMin.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value < 10){
                    return "0"+value;
                }else {
                    return ""+value;
                }
            }
        });

        npDay.setValue(day);
        npMonth.setValue(month);
        npHour.setValue(hour);
        npMin.setValue(minutes);
    }

    /**
     * Each picker writes only its own field into calendar and leaves the others, including the
     * year, untouched. For example, with calendar at 14:05, moving npHour to 9 gives 09:05 on the
     * same day.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // These locals hide the fields of the same names; only calendar is changed in this method.
        int year, month;
        switch (picker.getId()) {
            case R.id.npDay:
                Common.log("day");
                calendar.set(Calendar.DAY_OF_MONTH, npDay.getValue());
                break;
            // A new month can be shorter than the day already chosen, so the day bound is
            // recomputed and the day clamped. For example, day 31 with April chosen becomes 30
            // before calendar takes the new month.
            case R.id.npMonth:
                Common.log("month");
                Common.log("old:"+oldVal+" new:"+newVal);
                year = calendar.get(Calendar.YEAR);
                month = npMonth.getValue();
                int h = npHour.getValue();
                int m = npMin.getValue();
                Calendar cal= Calendar.getInstance();

                cal.set(year, month, newVal, h, m);
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                // The value is clamped before the max is lowered, so the picker never holds a day
                // beyond its new range.
                if(npDay.getValue() > maxDay){
                    npDay.setValue(maxDay);
                }
                npDay.setMaxValue(maxDay);

                // keep the calendar day in step with the clamped picker so the month does not roll over
                calendar.set(Calendar.DAY_OF_MONTH, npDay.getValue());
                calendar.set(Calendar.MONTH, npMonth.getValue());
                break;
            case R.id.npHour:
                Common.log("hour");
                calendar.set(Calendar.HOUR_OF_DAY, npHour.getValue());
                break;
            case R.id.npMin:
                Common.log("min");
                calendar.set(Calendar.MINUTE, npMin.getValue());
                break;
        }
        Common.log("ts:"+ DateHelper.getDateTest(calendar.getTimeInMillis()));
    }

    /**
     * Dispatches on the clicked view id, with the image and the row of each option acting alike.
     * Toggling the main switch resets the choice to type 1, whether repeat is being turned on or
     * off, so a re-enabled repeat starts at the first option.
     */
    public void didPressBtnRepeat(View view) {
        switch (view.getId()){
            case R.id.imgRepeat:
            case R.id.llRepeat:
                isRepeatChecked = !isRepeatChecked;
                repeatType = 1;
                drawRepeat();
                InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
                break;
            case R.id.imgRepeatDaily:
            case R.id.llRepeatDaily:
                repeatType = 1;
                drawRepeat();
                break;
            case R.id.imgRepeatWeekly:
            case R.id.llRepeatWeekly:
                repeatType = 2;
                drawRepeat();
                break;
            case R.id.imgRepeatMonthly:
            case R.id.llRepeatMonthly:
                repeatType = 3;
                drawRepeat();
                break;
            case R.id.imgRepeatAnnually:
            case R.id.llRepeatAnnually:
                repeatType = 4;
                drawRepeat();
                break;
        }
    }

    /**
     * Shows the options only while repeat is on, and marks exactly one image for repeatType. A
     * repeatType outside 1 to 4 leaves the four images as they were.
     */
    private void drawRepeat(){
        if(isRepeatChecked){
            imgRepeat.setImageResource(R.mipmap.izbrano);
            llRepeatOptions.setVisibility(View.VISIBLE);
        }else{
            imgRepeat.setImageResource(R.mipmap.neizbrano);
            llRepeatOptions.setVisibility(View.GONE);
        }

        switch (repeatType){
            case 1:
                imgRepeatDaily.setImageResource(R.mipmap.izbrano);
                imgRepeatWeekly.setImageResource(R.mipmap.neizbrano);
                imgRepeatMonthly.setImageResource(R.mipmap.neizbrano);
                imgRepeatAnnually.setImageResource(R.mipmap.neizbrano);
                break;
            case 2:
                imgRepeatDaily.setImageResource(R.mipmap.neizbrano);
                imgRepeatWeekly.setImageResource(R.mipmap.izbrano);
                imgRepeatMonthly.setImageResource(R.mipmap.neizbrano);
                imgRepeatAnnually.setImageResource(R.mipmap.neizbrano);
                break;
            case 3:
                imgRepeatDaily.setImageResource(R.mipmap.neizbrano);
                imgRepeatWeekly.setImageResource(R.mipmap.neizbrano);
                imgRepeatMonthly.setImageResource(R.mipmap.izbrano);
                imgRepeatAnnually.setImageResource(R.mipmap.neizbrano);
                break;
            case 4:
                imgRepeatDaily.setImageResource(R.mipmap.neizbrano);
                imgRepeatWeekly.setImageResource(R.mipmap.neizbrano);
                imgRepeatMonthly.setImageResource(R.mipmap.neizbrano);
                imgRepeatAnnually.setImageResource(R.mipmap.izbrano);
                break;
        }
    }

    /**
     * Stores 1 to 5 for the five palette buttons. An unknown id keeps the previous colour but
     * still redraws the indicators.
     */
    public void didPressBtnColor(View view) {
        switch (view.getId()){
            case R.id.btnColorOne:
                Common.log("colorOne");
                selectedColor = 1;
                break;
            case R.id.btnColorTwo:
                Common.log("colorTwo");
                selectedColor = 2;
                break;
            case R.id.btnColorThree:
                Common.log("colorThree");
                selectedColor = 3;
                break;
            case R.id.btnColorFour:
                Common.log("colorFour");
                selectedColor = 4;
                break;
            case R.id.btnColorFive:
                Common.log("colorFive");
                selectedColor = 5;
                break;
        }
        setColorIndicator();
    }

    /**
     * Shows only the indicator under the chosen colour, and 0 hides all five. Any value outside 0
     * to 5 leaves the indicators as they were.
     */
    private void setColorIndicator(){
        switch (selectedColor){
            case 0:
                viewIndicatorOne.setVisibility(View.INVISIBLE);
                viewIndicatorTwo.setVisibility(View.INVISIBLE);
                viewIndicatorThree.setVisibility(View.INVISIBLE);
                viewIndicatorFour.setVisibility(View.INVISIBLE);
                viewIndicatorFive.setVisibility(View.INVISIBLE);
                break;
            case 1:
                viewIndicatorOne.setVisibility(View.VISIBLE);
                viewIndicatorTwo.setVisibility(View.INVISIBLE);
                viewIndicatorThree.setVisibility(View.INVISIBLE);
                viewIndicatorFour.setVisibility(View.INVISIBLE);
                viewIndicatorFive.setVisibility(View.INVISIBLE);
                break;
            case 2:
                viewIndicatorOne.setVisibility(View.INVISIBLE);
                viewIndicatorTwo.setVisibility(View.VISIBLE);
                viewIndicatorThree.setVisibility(View.INVISIBLE);
                viewIndicatorFour.setVisibility(View.INVISIBLE);
                viewIndicatorFive.setVisibility(View.INVISIBLE);
                break;
            case 3:
                viewIndicatorOne.setVisibility(View.INVISIBLE);
                viewIndicatorTwo.setVisibility(View.INVISIBLE);
                viewIndicatorThree.setVisibility(View.VISIBLE);
                viewIndicatorFour.setVisibility(View.INVISIBLE);
                viewIndicatorFive.setVisibility(View.INVISIBLE);
                break;
            case 4:
                viewIndicatorOne.setVisibility(View.INVISIBLE);
                viewIndicatorTwo.setVisibility(View.INVISIBLE);
                viewIndicatorThree.setVisibility(View.INVISIBLE);
                viewIndicatorFour.setVisibility(View.VISIBLE);
                viewIndicatorFive.setVisibility(View.INVISIBLE);
                break;
            case 5:
                viewIndicatorOne.setVisibility(View.INVISIBLE);
                viewIndicatorTwo.setVisibility(View.INVISIBLE);
                viewIndicatorThree.setVisibility(View.INVISIBLE);
                viewIndicatorFour.setVisibility(View.INVISIBLE);
                viewIndicatorFive.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void didPressBtnFooter(View view) {
        switch (view.getId()){
            // One button cancels in create mode and deletes in edit mode, matching the label set
            // in onCreate. A delete first asks through the button banner.
            case R.id.imgCancelDelete:
                if(taskMode == TaskNewMainActivity.TASK_MODE_CREATE){
                    finish();
                }else{
                    alertDeleteTask();
                }
                break;
            // Removes every task and calls cancelAlarm without a task id; the screen stays open
            // afterwards.
            case R.id.btnDeleteAllTask:
                dbHandler.deleteTaskAll();
                Alarm alarm = new Alarm();
                alarm.cancelAlarm(TaskSetDataActivity.this);
                break;
            case R.id.btnSave:
                saveOrUpdateTask();
                break;
        }
    }

    /**
     * Any exception from the save goes to Common.exception and the screen stays open, because
     * finish is reached only at the end of a save that succeeds.
     */
    private void saveOrUpdateTask(){
        try {
            if(taskMode == TaskNewMainActivity.TASK_MODE_CREATE){
                Common.log("SetTask");
                setTask();
            }else{
                Common.log("UpdateTask");
                updateTask();
            }
        }catch (Exception e){
            Common.exception(e);
        }
    }

    /**
     * Deletes the row, then cancels the alarm by task id for a timed task (type 0) only, since
     * setTask and updateTask set alarms only for timed tasks.
     */
    private void deleteTask(){
        dbHandler.deleteTask(taskEdit.getId());
        if(taskEdit.getType() == 0){
            Common.log("taskId:"+ taskEdit.getId());
            final Alarm alarm = new Alarm();
            alarm.cancelAlarm(TaskSetDataActivity.this, taskEdit.getId());
        }
    }

    /**
     * Builds a new Task from the screen state. Empty text opens a banner and returns. A timed task
     * whose minute lies before the current minute is not saved; the one-year alert opens instead,
     * and its yes button adds a year to calendar and calls this method again. Otherwise the row is
     * inserted, its id is read back, the alarm is set for a timed task and the screen closes.
     */
    private void setTask(){
        String msg = etInput.getText().toString();
        if(msg == null || msg.isEmpty()) {
            alertNoDataToSave();
            return;
        }
        // Seconds and milliseconds are cleared so the stored time and the past check work on whole
        // minutes; for example, 10:15:42 is stored as 10:15:00.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long savedDate = calendar.getTimeInMillis();
        Common.log("saved:"+new Date(savedDate).toString());

        // Both sides are truncated, so the current minute does not count as past. For example,
        // 10:15 picked at 10:15:50 compares equal and is saved.
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.set(Calendar.SECOND, 0);
        calCurrent.set(Calendar.MILLISECOND, 0);

        if(isTaskChecked && (calCurrent.getTimeInMillis() > savedDate)){
            alertSetDateOneYear();
        }else{
            Task task = new Task();
            // Type 0 marks a timed task and type 1 an untimed one.
            task.setType(!isTaskChecked ? 1 : 0);
            task.setMsg(msg);
            task.setColor(selectedColor);

            // Time and repeat are written only for a timed task; an untimed task gets neither
            // here.
            if(isTaskChecked){
                //setDateTime
                task.setTimestamp(calendar.getTimeInMillis());

                //setRepeat
                task.setRepeating(isRepeatChecked);
                // The interval and the type are set only when repeating; repeatType is 1 to 4,
                // taken from the options.
                if(isRepeatChecked){
                    task.setRepeatingInterval(30L);
                    task.setRepeatType(repeatType);
                }
            }

            //save task
            dbHandler.addTask(task);

            //set for taskId to create new alarm
            int taskId = dbHandler.getTaskId(task);
            // The id from getTaskId goes onto the task, because deleteTask and updateTask later
            // cancel the alarm by this id.
            task.setId(taskId);

            //set alarm
            if(isTaskChecked){
                final Alarm alarm = new Alarm();
                alarm.setAlarm(TaskSetDataActivity.this, task);
            }

            finish();
        }
    }

    /**
     * Updates the loaded task. Type and message are written to taskEdit before the date check. If
     * the one-year alert interrupts, nothing reaches the database until the save runs again. For a
     * timed task the alarm is set from the new timestamp before the row is updated; an untimed
     * task's alarm is cancelled. The colour falls back to 0 whenever the palette is switched off.
     */
    private void updateTask(){
        String msg = etInput.getText().toString();
        if(msg == null || msg.isEmpty()) {
            alertNoDataToSave();
            return;
        }
        taskEdit.setType(!isTaskChecked ? 1 : 0);
        taskEdit.setMsg(msg);

        if(isTaskChecked){
            //setDateTime
            Calendar calCurrent = Calendar.getInstance();
            calCurrent.set(Calendar.SECOND, 0);
            calCurrent.set(Calendar.MILLISECOND, 0);

            if(calCurrent.getTimeInMillis() > calendar.getTimeInMillis()){
                alertSetDateOneYear();
                return;
            }

            // The seconds are cleared after the check, so the stored timestamp is a whole minute,
            // as in setTask.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            taskEdit.setTimestamp(calendar.getTimeInMillis());

            //setRepeat
            taskEdit.setRepeating(isRepeatChecked);
            // When repeat is switched off, only the flag changes; the previous interval and type
            // stay on the task.
            if(isRepeatChecked) {
                taskEdit.setRepeatingInterval(30L);
                taskEdit.setRepeatType(repeatType);
            }

            final Alarm alarm = new Alarm();
            alarm.setAlarm(TaskSetDataActivity.this, taskEdit);
        }else{
            // An untimed task has no alarm, so one set while it was timed is cancelled.
            new Alarm().cancelAlarm(TaskSetDataActivity.this, taskEdit.getId());
        }

        if(isColorChecked){
            taskEdit.setColor(selectedColor);
        }else{
            taskEdit.setColor(0);
        }

        //update task
        dbHandler.updateTask(taskEdit);

        long savedDate = calendar.getTimeInMillis();
        Common.log("saved:"+new Date(savedDate).toString());
        finish();
    }

    /**
     * Opens the button banner with the delete question. The last word of the question depends on
     * whether the task is timed (type 0) or not. The delete itself runs from
     * didPressBtnCloseAlert.
     */
    private void alertDeleteTask(){
        alertType = Constants.ALERT_TYPE_TASK_DELETE;
        llAlertButtons.setVisibility(View.VISIBLE);
        llAlert.setVisibility(View.GONE);
        String alertMsg = "Ste prepričani, da želite izbrisati ";
        if(taskEdit.getType() == 0){
            alertMsg += "opomnik?";
        }else{
            alertMsg += "opravilo?";
        }
        tvAlertButtons.setText(alertMsg);
    }
    /**
     * Opens the button banner showing the chosen date as formatted by
     * DateHelper.dateTaskAlert(calendar). Yes adds one year and runs the save again.
     */
    private void alertSetDateOneYear(){
        alertType = Constants.ALERT_TYPE_TASK_ONE_YEAR_TO_FUTURE;
        llAlertButtons.setVisibility(View.VISIBLE);
        llAlert.setVisibility(View.GONE);
        String alertMsg = String.format(
                "Shraniti želite opomnik s pretečenim datumom: %s. Opomnik bo shranjen v koledarju za prihodnje leto."
                ,DateHelper.dateTaskAlert(calendar));
        tvAlertButtons.setText(alertMsg);
    }

    /**
     * Uses the plain banner without yes or no buttons, so closing it is the only action. alertType
     * is still overwritten, which replaces any pending delete or date action.
     */
    private void alertNoDataToSave(){
        alertType = Constants.ALERT_TYPE_TASK_NO_DATA_TO_SAVE;
        llAlertButtons.setVisibility(View.GONE);
        llAlert.setVisibility(View.VISIBLE);

        String alertMsg = "Prosimo vpišite besedilo.";
        tvAlert.setText(alertMsg);
    }

    /**
     * Shows only the alarm banner and leaves the others as they are, so it can appear on top of an
     * open question.
     */
    private void alertAlarmClock(){
        alertType = Constants.ALERT_TYPE_ALARM_CLOCK;
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        String alertMsg = "Budilka - alarm! Izklopi?";
        tvAlertClock.setText(alertMsg);
    }

    /**
     * Shared handler for every alert banner. The close icon only dismisses. Alarm-off stops the
     * alarm; yes runs the action for the current alertType, and every path then hides all three
     * banners, except a date alert that the save reopened. alertType holds only the latest alert,
     * so a ringing alarm that arrives while a delete or date alert is open replaces that pending
     * action with stopping the alarm.
     */
    public void didPressBtnCloseAlert(View view){
        switch (view.getId()){
            case R.id.imgCloseAlert:
                break;
            // Stops DEAlarmService directly, whatever alertType holds.
            case R.id.flAlertAlarmOff:
                stopService(new Intent(getBaseContext(),DEAlarmService.class));
                break;
            case R.id.flAlertYES:

                // Deleting closes the screen right away, since the loaded task no longer exists.
                if(alertType == Constants.ALERT_TYPE_TASK_DELETE){
                    deleteTask();
                    finish();
                }else if(alertType == Constants.ALERT_TYPE_TASK_ONE_YEAR_TO_FUTURE){
                    // The year is added before the save runs again. For example, a reminder for 3
                    // March that is already past moves to 3 March of next year, and setTask or
                    // updateTask then checks the date once more.
                    calendar.add(Calendar.YEAR, 1);
                    if(taskMode == TaskNewMainActivity.TASK_MODE_CREATE){
                        Common.log("SetTask");
                        setTask();
                    }else{
                        Common.log("UpdateTask");
                        updateTask();
                    }
                    // A save closes the screen itself. A date that is still past (stored more
                    // than a year ago) has reopened this alert, which stays open to add a year more.
                    if(!isFinishing()){
                        return;
                    }
                    finish();
                }else if(alertType == Constants.ALERT_TYPE_ALARM_CLOCK){
                    stopService(new Intent(getBaseContext(),DEAlarmService.class));
                }
                break;
        }
        // Reached in every case except the return above, so one press hides all three banners even
        // when several were open.
        llAlertButtons.setVisibility(View.GONE);
        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);
    }

    public void didPressBtnExpend(View view) {}
}
