/*
 * Runs the app's home screen: it sizes the tiles, keeps a clock, shows the current weather, raises
 * alarm and weather alert bars and steps through a first-run walkthrough. onStart registers one
 * receiver for the minute tick and two alarm broadcasts and decides how weather is loaded, and
 * onStop unregisters it. Weather moves from fetchWeather through the location permission and
 * LocationHelper, or straight to the init and current weather tasks, whose callbacks end in
 * refreshWeatherData, which then schedules a news fetch on Wi-Fi. The alert bars share alertType,
 * which the close handler reads, and the walkthrough advances instructionIndex under static flags
 * kept in Common.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.GetWeatherCurrentCurrentTask;
import com.evvatec.MojPlus.connection.InitWeatherTask;
import com.evvatec.MojPlus.connection.NewsFetchTask;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.helper.LocationHelper;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.interfaces.ILocation;
import com.evvatec.MojPlus.interfaces.INews;
import com.evvatec.MojPlus.interfaces.IWeatherCurrent;
import com.evvatec.MojPlus.interfaces.IWeatherInit;
import com.evvatec.MojPlus.model.RssItem;
import com.evvatec.MojPlus.receiver.MyCallReceiver;
import com.evvatec.MojPlus.service.AlarmReceiverService;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements four callback interfaces so the weather, location and news work it starts can report
 * back here; each task and the LocationHelper get this activity both as context and as listener.
 */
public class MainActivity extends AppCompatActivity implements IWeatherCurrent, ILocation, IWeatherInit, INews {

    /**
     * Created at the end of onCreate; didPressBtn logs one event per tile tap, using the same word
     * as event name, parameter key and value.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * llAlertButtons holds the prompts set by alertNoConnection and alertNoLocation,
     * llAlertAlarmClock the prompt set by alertAlarmClock; didPressBtnCloseAlert hides both
     * together whichever button was pressed.
     */
    private LinearLayout llAlertButtons, llAlertAlarmClock;
    private TextView tvAlertButtons, tvAlertClock;

    private TextView tvTitle, tvDate, tvTime;
    private ImageView imgWeather;
    private TextView tvDegreeWeather, tvLocationWeather, tvWeatherNoData, tvWeatherMsg;

    private ImageView imgPhoneBook, imgPoraba, imgNews, imgTasks, imgAlarmClock;
    private TextView tvTitleCircleOne, tvTitleCircleTwo, tvTitleCircleThree, tvTitleCircleFour;

    /**
     * Walkthrough overlay: showInstruction makes the wrapper visible and shows exactly one of the
     * eight step views at a time, hiding the other seven.
     */
    private RelativeLayout rlInstructionWrapper;
    private RelativeLayout rlInstructionView1, rlInstructionView2, rlInstructionView3, rlInstructionView4, rlInstructionView5, rlInstructionView6, rlInstructionView7, rlInstructionView8;
    private TextView tvInst1, tvInst2, tvInst3, tvInst4, tvInst5, tvInst6, tvInst7, tvInst8;
    private Button btnInstructionNext, btnInstructionSkip;

    private MyCallReceiver callReceiver;
    /**
     * Created lazily by getLocation the first time location weather is fetched, then kept; it
     * stays null in region mode, yet fetchWeather and responseWeatherInit still pass it to the
     * current weather task. onStop stops its updates.
     */
    private LocationHelper locationHelper;
    /**
     * Points to the MojPlusPrefs file; the alarm flags isAlarmClockSet and alarmClockRepeat are
     * read from the default shared preferences instead, through local variables that hide this
     * field.
     */
    private SharedPreferences preferences;

    /**
     * Says which alert bar was shown last: 0 means no connection, 11 means no location and 1 means
     * the alarm clock. didPressBtnCloseAlert branches on it. Both bars share this one field, so
     * the alert raised most recently decides what YES does; alarm-off always stops the alarm.
     */
    private int alertType;
    /**
     * Current walkthrough step: onResume sets it to 1 or 8, each Next press adds one, and
     * showInstruction maps 1 to 7 to single views, 8 to the last view or to weather settings, 9 to
     * AboutActivity and anything else to weather settings.
     */
    private int instructionIndex;
    /**
     * Set true in onStart and onResume and false in onPause. fetchNews reads it after its delay,
     * so the news task only starts while this screen is in front.
     */
    private boolean isForeground = true;
    /**
     * Set when a 401 has re-run the weather init once. fetchWeather and a 200 clear it, so a server
     * that keeps answering 401 does not make init and current weather call each other without end.
     */
    private boolean isWeatherInitRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up before setContentView, so it is already active while the layout is
        // inflated.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // Every view is looked up before setFonts and setInitilizeValues run, since both write
        // through these fields and would throw NullPointerException on one still null.
        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTime = (TextView) findViewById(R.id.tvTime);
        imgWeather = (ImageView) findViewById(R.id.imgWeather);
        tvDegreeWeather = (TextView) findViewById(R.id.tvDegreeWeather);
        tvLocationWeather = (TextView) findViewById(R.id.tvLocationWeather);
        tvWeatherNoData = (TextView) findViewById(R.id.tvWeatherNoData);
        tvWeatherMsg = (TextView) findViewById(R.id.tvWeatherMsg);
        imgPhoneBook = (ImageView) findViewById(R.id.imgPhoneBook);
        imgPoraba = (ImageView) findViewById(R.id.imgPoraba);
        imgNews = (ImageView) findViewById(R.id.imgNews);
        imgTasks = (ImageView) findViewById(R.id.imgTasks);
        imgAlarmClock = (ImageView) findViewById(R.id.imgAlarmClock);
        tvTitleCircleOne = (TextView) findViewById(R.id.tvTitleCircleOne);
        tvTitleCircleTwo = (TextView) findViewById(R.id.tvTitleCircleTwo);
        tvTitleCircleThree = (TextView) findViewById(R.id.tvTitleCircleThree);
        tvTitleCircleFour = (TextView) findViewById(R.id.tvTitleCircleFour);

        rlInstructionWrapper = (RelativeLayout) findViewById(R.id.rlInstructionWrapper);
        rlInstructionView1 = (RelativeLayout) findViewById(R.id.rlInstructionView1);
        rlInstructionView2 = (RelativeLayout) findViewById(R.id.rlInstructionView2);
        rlInstructionView3 = (RelativeLayout) findViewById(R.id.rlInstructionView3);
        rlInstructionView4 = (RelativeLayout) findViewById(R.id.rlInstructionView4);
        rlInstructionView5 = (RelativeLayout) findViewById(R.id.rlInstructionView5);
        rlInstructionView6 = (RelativeLayout) findViewById(R.id.rlInstructionView6);
        rlInstructionView7 = (RelativeLayout) findViewById(R.id.rlInstructionView7);
        rlInstructionView8 = (RelativeLayout) findViewById(R.id.rlInstructionView8);
        tvInst1 = (TextView) findViewById(R.id.tvInst1);
        tvInst2 = (TextView) findViewById(R.id.tvInst2);
        tvInst3 = (TextView) findViewById(R.id.tvInst3);
        tvInst4 = (TextView) findViewById(R.id.tvInst4);
        tvInst5 = (TextView) findViewById(R.id.tvInst5);
        tvInst6 = (TextView) findViewById(R.id.tvInst6);
        tvInst7 = (TextView) findViewById(R.id.tvInst7);
        tvInst8 = (TextView) findViewById(R.id.tvInst8);
        btnInstructionNext = (Button) findViewById(R.id.btnInstructionNext);
        btnInstructionSkip = (Button) findViewById(R.id.btnInstructionSkip);

        // MODE_PRIVATE limits this preferences file to this app.
        preferences = getSharedPreferences("MojPlusPrefs", MODE_PRIVATE);
        setFonts();
        // Fills date and time once at creation; onResume then rewrites the time in HH:mm form and
        // the minute tick keeps it current.
        setInitilizeValues();

        callReceiver = new MyCallReceiver();

        // Each of the four round tiles gets a square 40 percent of the screen width: a
        // 1080-pixel-wide screen gives 1080 × 0.40 = 432, so 432 by 432 pixels, centred in its
        // FrameLayout.
        int screenWidth = Common.getScreenWidth(this);
        Common.log("screenWidget:" + screenWidth);
        int size = (int) (screenWidth * 0.40);
        // One LayoutParams object is handed to all four images, so editing it for one tile edits
        // it for the others as well.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        imgPhoneBook.setLayoutParams(params);
        imgPoraba.setLayoutParams(params);
        imgNews.setLayoutParams(params);
        imgTasks.setLayoutParams(params);
        int screenWidthDp = (int) Common.convertPixelsToDp(screenWidth, this);
        Common.log("screenWidgetDP:" + screenWidthDp);
        // The product is truncated to an int before setTextSize, which reads the value in sp; a
        // 360 dp width gives 360 × 0.0973… ≈ 35.04, set as 35.
        float convertFont = (int) (screenWidthDp * 0.097323600973236);
        tvTitleCircleOne.setTextSize(convertFont);
        tvTitleCircleTwo.setTextSize(convertFont);
        tvTitleCircleThree.setTextSize(convertFont);
        tvTitleCircleFour.setTextSize(convertFont);

        /*Notification*/
        Bundle bundle = getIntent().getExtras();
        // When the launching intent carries the boolean extra AlarmReceiverService as true, the
        // service of that name is stopped; with no extra getBoolean returns false and nothing
        // happens.
        if (bundle != null) {
            boolean isAlarmClockRinging = bundle.getBoolean("AlarmReceiverService", false);
            if (isAlarmClockRinging) {
                stopService(new Intent(this, AlarmReceiverService.class));
            }
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Loads the two typefaces from assets on every call and applies them: bold to titles, tile
     * labels, weather messages and the walkthrough, regular to time, date, temperature and city.
     * It needs the views found first.
     */
    private void setFonts() {
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        Typeface reqular = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(bold);

        tvTime.setTypeface(reqular);
        tvDate.setTypeface(reqular);
        tvDegreeWeather.setTypeface(reqular);
        tvLocationWeather.setTypeface(reqular);
        tvTitleCircleOne.setTypeface(bold);
        tvTitleCircleTwo.setTypeface(bold);
        tvTitleCircleThree.setTypeface(bold);
        tvTitleCircleFour.setTypeface(bold);
        tvWeatherNoData.setTypeface(bold);
        tvWeatherMsg.setTypeface(bold);

        tvInst1.setTypeface(bold);
        tvInst2.setTypeface(bold);
        tvInst3.setTypeface(bold);
        tvInst4.setTypeface(bold);
        tvInst5.setTypeface(bold);
        tvInst6.setTypeface(bold);
        tvInst7.setTypeface(bold);
        tvInst8.setTypeface(bold);
        btnInstructionNext.setTypeface(bold);
        btnInstructionSkip.setTypeface(bold);
    }

    /**
     * Runs each time the screen becomes visible: registers a fresh receiver, shows the alarm bar
     * if a sound is still playing, then loads weather. Without Wi-Fi nothing is fetched and only
     * the cached forecast is drawn with the not-current notice.
     */
    @Override
    public void onStart() {
        super.onStart();
        isForeground = true;
        //register broadcast receiver
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One receiver handles three actions: the system minute tick rewrites the clock
                // through _sdfWatchTime, the ringing action sets the alarm icon from
                // isAlarmClockSet alone and raises the alarm bar, and the stop action hides that
                // bar and counts alarmClockRepeat too.
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    String newTime = _sdfWatchTime.format(new Date());
                    tvTime.setText(newTime);
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean isAlarmClockSet = preferences.getBoolean("isAlarmClockSet", false);
                    if (isAlarmClockSet) {
                        imgAlarmClock.setImageResource(R.mipmap.budilka_on);
                    } else {
                        imgAlarmClock.setImageResource(R.mipmap.budilka_off);
                    }
                    alertAlarmClock();
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlertAlarmClock.setVisibility(View.GONE);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean isAlarmClockSet = preferences.getBoolean("isAlarmClockSet", false);
                    boolean isRepeat = preferences.getBoolean("alarmClockRepeat", false);
                    // The icon reads off only when the alarm is neither set nor repeating; either
                    // flag true keeps budilka_on, the same rule onResume and the alarm-off button
                    // use.
                    if (!isAlarmClockSet && !isRepeat) {
                        imgAlarmClock.setImageResource(R.mipmap.budilka_off);
                    } else {
                        imgAlarmClock.setImageResource(R.mipmap.budilka_on);
                    }
                }
            }
        };
        // The same receiver object is registered once per action; it is only registered between
        // onStart and onStop, so broadcasts sent while the screen is stopped do not reach it.
        registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        // Covers a ring that began while no receiver was registered: the static flag on
        // DEAlarmService is checked directly so the alarm bar still appears.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }

        /*Weather*/
        if (WeatherHelper.isFirstTime(this)) {
            imgWeather.setImageDrawable(null);
            tvWeatherMsg.setText("Nastavite vremensko napoved");
        } else {
            if (Common.isWifiConnected(this)) {
                fetchWeather();
            } else {
                // False selects the stale look in refreshWeatherData: the wig_ icon set and the
                // not-current notice.
                boolean isWeatherRefreshed = false;
                refreshWeatherData(isWeatherRefreshed);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here as well because onPause clears it and onStart does not run when the screen
        // comes back from a pause alone.
        isForeground = true;
        //check alarm clock
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isAlarmClockSet = preferences.getBoolean("isAlarmClockSet", false);
        boolean isRepeat = preferences.getBoolean("alarmClockRepeat", false);
        if (!isAlarmClockSet && !isRepeat) {
            imgAlarmClock.setImageResource(R.mipmap.budilka_off);
        } else {
            imgAlarmClock.setImageResource(R.mipmap.budilka_on);
        }
        //instruction
        if (Common.isFirstTime(this)) {
            Common.INSTRUCTION_MODE = true;
            Common.saveIsFirstTimeInstructions(this, false);
        }
        // First mode starts at step 1 with the texts filled in; second mode jumps to step 8 and
        // skips setInstructionText, so the last view keeps the text it already holds. With
        // instruction mode off the overlay is hidden.
        if (Common.INSTRUCTION_MODE && !Common.INSTRUCTION_MODE_SECOND) {
            instructionIndex = 1;
            setInstructionText();
            showInstruction();
        } else if (Common.INSTRUCTION_MODE && Common.INSTRUCTION_MODE_SECOND) {
            instructionIndex = 8;
            showInstruction();
        } else {
            rlInstructionWrapper.setVisibility(View.GONE);
        }
        // Puts the time in HH:mm form, for example 09:05, so the clock is right before the next
        // minute tick arrives.
        tvTime.setText(_sdfWatchTime.format(new Date()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by the delayed news fetch, so a fetch scheduled just before leaving the screen
        // starts no news task.
        isForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver built in onStart; onStart makes a new one each time, so every
        // start is paired with one unregister here. Location updates are also stopped while the
        // screen is hidden.
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
        if (locationHelper != null) {
            locationHelper.stopUpdatingLocation();
        }
    }

    /*Notification*/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an instance that already exists do not pass through onCreate, so
        // the AlarmReceiverService check is repeated here.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            boolean isAlarmClockRinging = extras.getBoolean("AlarmReceiverService", false);
            if (isAlarmClockRinging) {
                stopService(new Intent(this, AlarmReceiverService.class));
            }
        }
    }

    /**
     * Integer division by zero throws ArithmeticException, which is not caught, so the app crashes
     * and Crashlytics, set up in onCreate, can report it.
     */
    public void forceCrash(View view) {
        int a = 1;
        int b = 0;
        int c = a/b;
    }

    /**
     * Click handler for the home screen views, routed by view id; most branches log an analytics
     * event and then open a screen with the open-translate and close-scale transition.
     */
    public void didPressBtn(View view) {
        switch (view.getId()) {
            case R.id.btnHamburger:
            case R.id.llHamburger:
                startActivity(new Intent(this, ContactsForHelpActivity.class));
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            case R.id.flWeather:
            case R.id.llWeather:
                Bundle params = new Bundle();
                params.putString("vreme", "vreme");
                mFirebaseAnalytics.logEvent("vreme", params);
                Common.log("weather");
                // Unconfigured weather opens settings. Otherwise Wi-Fi is required, and location
                // mode also needs a helper that already holds a location, else the matching alert
                // bar is raised; any selection other than location or region does nothing.
                if (WeatherHelper.isFirstTime(this)) {
                    startActivity(new Intent(this, WeatherSettingsActivity.class));
                } else {
                    if (Common.isWifiConnected(this)) {
                        int selection = WeatherHelper.getWeatherSelection(this);
                        switch (selection) {
                            case WeatherHelper.TYPE_LOCATION:
                                if (locationHelper != null && locationHelper.isLocation()) {
                                    startActivity(new Intent(this, WeatherActivity.class));
                                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                                } else {
                                    alertNoLocation();
                                }
                                break;
                            case WeatherHelper.TYPE_REGION:
                                startActivity(new Intent(this, WeatherActivity.class));
                                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                                break;
                            default:
                                break;
                        }
                    } else {
                        alertNoConnection();
                    }
                }
                break;
            case R.id.imgPhoneBook:
                params = new Bundle();
                params.putString("telefon", "telefon");
                mFirebaseAnalytics.logEvent("telefon", params);
                startActivity(new Intent(this, PhoneBookMainActivity.class));
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            case R.id.imgPoraba:
                params = new Bundle();
                params.putString("poraba", "poraba");
                mFirebaseAnalytics.logEvent("poraba", params);
                // Without remember-me the static USERNAME and PASSWORD decide: both set opens
                // AccountDetailActivity, otherwise AccountActivity opens without the custom
                // transition. With remember-me the stored values are copied into those fields
                // before the details screen opens.
                if (!AccountHelper.isRememberMe(this)) {
                    if (AccountHelper.USERNAME != null && AccountHelper.PASSWORD != null) {
                        startActivity(new Intent(this, AccountDetailActivity.class));
                        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    } else {
                        startActivity(new Intent(this, AccountActivity.class));
                    }
                } else {
                    /*If should remember account*/
                    AccountHelper.USERNAME = AccountHelper.getUsername(this);
                    AccountHelper.PASSWORD = AccountHelper.getPassword(this);
                    startActivity(new Intent(this, AccountDetailActivity.class));
                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
                break;
            case R.id.imgNews:
                params = new Bundle();
                params.putString("novice", "novice");
                mFirebaseAnalytics.logEvent("novice", params);
                startActivity(new Intent(this, NewsMainActivity.class));
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            case R.id.imgTasks:
                params = new Bundle();
                params.putString("opravila", "opravila");
                mFirebaseAnalytics.logEvent("opravila", params);
                startActivity(new Intent(this, TaskNewMainActivity.class));
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            case R.id.imgAlarmClock:
            case R.id.llAlarmClock:
                params = new Bundle();
                params.putString("budilka", "budilka");
                mFirebaseAnalytics.logEvent("budilka", params);
                startActivity(new Intent(this, AlarmClockActivity.class));
                break;
            case R.id.imgBack:
                Object obj = new Object();
                Common.log("data:"+obj.toString());
                if(obj.equals(null)){
                    return;
                }
                startActivity(new Intent(this,TestActivity.class));
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            default:
                break;
        }
    }

    /*Set initialize values*/
    private void setInitilizeValues() {
        // Calendar.MONTH is zero-based, January being 0, and goes as is to
        // DateHelper.getMonthsInSlo; the day has no padding, so day 5 gives "5. " followed by the
        // upper-cased month name.
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        String date = day + ". " + DateHelper.getMonthsInSlo(month).toUpperCase();
        String time = hour + ":" + minute;
        tvDate.setText(date);
        tvTime.setText(time);
    }

    /*Weather*/
    private void getLocation() {
        Common.log("getLocation()");
        // Creates the helper once with this activity as listener and starts updates only when none
        // are running, so repeated fetches do not start a second stream; results come back through
        // the ILocation callbacks below.
        if (locationHelper == null) {
            locationHelper = new LocationHelper(this, this);
        }
        if (!locationHelper.isUpdating()) {
            locationHelper.startUpdatingLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Common.log("onLocationChanged");
        // A null location is treated like a failed lookup. A real fix goes to the current weather
        // task when both a token and a prefix are stored, otherwise init runs first and its
        // callback asks for current weather. The helper, not the Location object, is passed on.
        if (location == null) {
            Common.log("MainActivity location=null");
            noLocationReceived();
        } else {
            Common.log("lat:" + location.getLatitude());
            Common.log("long:" + location.getLongitude());
            String token = WeatherHelper.getToken(this);
            String prefix = WeatherHelper.getPrefix(this);
            if (token != null && prefix != null) {
                new GetWeatherCurrentCurrentTask(this, this).execute(locationHelper);
            } else {
                new InitWeatherTask(this, this).execute();
            }
        }
    }

    @Override
    public void onLocationFailed(int type) {
        // Only LOCATION_NOT_FOUND changes the view; any other failure type is ignored here.
        if (type == LocationHelper.LOCATION_NOT_FOUND) {
            noLocationReceived();
        }
    }

    /**
     * Clears the forecast and shows the GPS prompt in tvWeatherMsg, hiding the not-current notice
     * so only one message is visible.
     */
    private void noLocationReceived() {
        imgWeather.setImageDrawable(null);
        tvWeatherNoData.setVisibility(View.GONE);
        tvWeatherMsg.setVisibility(View.VISIBLE);
        tvWeatherMsg.setText("Na napravi morate omogočiti uporabo GPS lokacije. Odpri nastavitve?");
        tvDegreeWeather.setText("");
        tvLocationWeather.setText("");
    }

    /**
     * Like noLocationReceived but with the permission message, and it leaves tvWeatherNoData as it
     * was.
     */
    private void locationPermissionDenied() {
        imgWeather.setImageDrawable(null);
        tvWeatherMsg.setVisibility(View.VISIBLE);
        tvWeatherMsg.setText("Aplikacija potrebuje vaše dovoljenje za lokacijo, da vam lahko prikaže vreme.");
        tvDegreeWeather.setText("");
        tvLocationWeather.setText("");
    }

    private void fetchWeather() {
        Common.log("fetchWeather called");
        // Clearing the retry flag gives each new fetch one fresh init retry after a 401.
        isWeatherInitRetried = false;
        int weatherSelection = WeatherHelper.getWeatherSelection(this);
        // Location mode needs both fine and coarse permission; missing either one requests both
        // together.
        if (weatherSelection == WeatherHelper.TYPE_LOCATION) {/*Location*/
            boolean askPermission = false;
            int permissionFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionFineLocation != PackageManager.PERMISSION_GRANTED || permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                askPermission = true;
            }
            if (askPermission) {
                // When Android reports that a rationale should be shown, meaning the user denied
                // before, the denial message is shown and the request is still made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    locationPermissionDenied();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSION_LOCATION);
            } else {
                getLocation();
            }
        } else {//City Name
            // Region mode needs no location: with token and prefix both stored it goes straight to
            // current weather, otherwise init runs first. locationHelper may still be null here.
            String token = WeatherHelper.getToken(this);
            String prefix = WeatherHelper.getPrefix(this);
            if (token != null && prefix != null) {
                new GetWeatherCurrentCurrentTask(this, this).execute(locationHelper);
            } else {
                new InitWeatherTask(this, this).execute();
            }
        }
    }

    @Override
    public void responseWeatherInit(int httpStatus) {
        // The init status is ignored and current weather is always requested next; a 401 on that
        // request leads to at most one more init, as isWeatherInitRetried allows.
        new GetWeatherCurrentCurrentTask(this, this).execute(locationHelper);
    }

    @Override
    public void responseWeatherCurrent(int httpStatus) {
        Common.log("httpStatus:" + httpStatus);
        // A 401 re-runs init once, whose callback requests current weather again. Only a 200
        // redraws the view, and any other status leaves it unchanged.
        switch (httpStatus) {
            case 401:
                if (!isWeatherInitRetried) {
                    isWeatherInitRetried = true;
                    new InitWeatherTask(this, this).execute();
                }
                break;
            case 200:
                isWeatherInitRetried = false;
                boolean isWeatherRefreshed = true;
                refreshWeatherData(isWeatherRefreshed);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the forecast cached by WeatherHelper from data.icon_large, temp and city_name: temp 12
     * becomes 12°C and the city is upper-cased. A missing key throws JSONException, caught below,
     * leaving the earlier text in place.
     */
    private void refreshWeatherData(boolean isWeatherRefreshed) {
        String weather = WeatherHelper.getCurrentWeather(this);
        if (weather != null) {
            try {
                JSONObject jObj = new JSONObject(weather);
                JSONObject data = jObj.getJSONObject("data");
                String icon = data.getString("icon_large");
                String weatherImageName = Common.getImageNameFromUrlAddress(icon);
                String degree = data.getString("temp");
                String weatherText = data.getString("text");
                String location = data.getString("city_name");
                String degreeWithSign = degree + "\u00B0C";
                tvDegreeWeather.setText(degreeWithSign);
                tvLocationWeather.setText(location.toUpperCase());
                // Temperature and city are set before the icon loads, so a missing asset file
                // leaves the new text beside the previous image.
                try {
                    String weatherImagePath;
                    if (isWeatherRefreshed) {
                        // If Common.getImageNameFromUrlAddress yields sun.png, this opens
                        // weather_icons/wi_sun.png, or weather_icons/wig_sun.png in the stale
                        // branch.
                        weatherImagePath = "weather_icons/wi_" + weatherImageName;
                        tvWeatherNoData.setVisibility(View.GONE);
                        tvWeatherMsg.setVisibility(View.GONE);
                    } else {
                        weatherImagePath = "weather_icons/wig_" + weatherImageName;
                        tvWeatherNoData.setVisibility(View.VISIBLE);
                        tvWeatherMsg.setVisibility(View.GONE);
                        tvWeatherNoData.setText("Vremenska napoved ni aktualna.");
                    }
                    InputStream ims = getAssets().open(weatherImagePath);
                    Drawable drawable = Drawable.createFromStream(ims, null);
                    imgWeather.setImageDrawable(drawable);
                    ims.close();
                } catch (IOException ex) {
                    Common.exception(ex);
                }
            } catch (Exception ex) {
                Common.exception(ex);
            }
        } else {
            // No cached forecast: image and text are blanked and only the not-current notice
            // shows.
            tvWeatherMsg.setVisibility(View.GONE);
            tvWeatherNoData.setVisibility(View.VISIBLE);
            tvWeatherNoData.setText("Vremenska napoved ni aktualna.");
            imgWeather.setImageDrawable(null);
            tvDegreeWeather.setText("");
            tvLocationWeather.setText("");
        }
        // News is fetched after every weather redraw on Wi-Fi, whether or not the JSON parsed.
        if (Common.isWifiConnected(this)) {
            fetchNews();
        }
    }

    private void fetchNews() {
        // Waits one second on a plain thread, then posts to the UI thread and starts the news task
        // only if the screen is still in front; an interrupt during the sleep is caught and
        // logged, and no task starts.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isForeground) {
                                new NewsFetchTask(MainActivity.this, MainActivity.this).execute();
                            }
                        }
                    });
                } catch (Exception ex) {
                    Common.exception(ex);
                }
            }
        }.start();
    }

    @Override
    public void responseNews(List<RssItem> list) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_LOCATION:
                // Only grantResults[0] is checked, which is ACCESS_FINE_LOCATION as the first
                // permission fetchWeather requests; an empty result, as when the request is
                // cancelled, counts as denied.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    locationPermissionDenied();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Next only increments and redraws, so it can step past 8 to 9 and beyond; Skip hides the
     * overlay and clears both static instruction flags, so the next onResume hides it unless
     * INSTRUCTION_MODE is set again.
     */
    public void didPressBtnInstructions(View view) {
        switch (view.getId()) {
            case R.id.btnInstructionNext:
                Common.log("Next");
                instructionIndex++;
                showInstruction();
                break;
            case R.id.btnInstructionSkip:
                Common.log("Ship");/*Skip*/
                rlInstructionWrapper.setVisibility(View.GONE);
                Common.INSTRUCTION_MODE = false;
                Common.INSTRUCTION_MODE_SECOND = false;
                break;
            default:
                break;
        }
    }

    private void showInstruction() {
        // Makes the overlay visible if hidden, then picks the view for instructionIndex.
        if (rlInstructionWrapper.getVisibility() != View.VISIBLE) {
            rlInstructionWrapper.setVisibility(View.VISIBLE);
        }
        switch (instructionIndex) {
            case 1:
                rlInstructionView1.setVisibility(View.VISIBLE);
                rlInstructionView2.setVisibility(View.GONE);
                rlInstructionView3.setVisibility(View.GONE);
                rlInstructionView4.setVisibility(View.GONE);
                rlInstructionView5.setVisibility(View.GONE);
                rlInstructionView6.setVisibility(View.GONE);
                rlInstructionView7.setVisibility(View.GONE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 2:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.VISIBLE);
                rlInstructionView3.setVisibility(View.GONE);
                rlInstructionView4.setVisibility(View.GONE);
                rlInstructionView5.setVisibility(View.GONE);
                rlInstructionView6.setVisibility(View.GONE);
                rlInstructionView7.setVisibility(View.GONE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 3:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.GONE);
                rlInstructionView3.setVisibility(View.VISIBLE);
                rlInstructionView4.setVisibility(View.GONE);
                rlInstructionView5.setVisibility(View.GONE);
                rlInstructionView6.setVisibility(View.GONE);
                rlInstructionView7.setVisibility(View.GONE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 4:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.GONE);
                rlInstructionView3.setVisibility(View.GONE);
                rlInstructionView4.setVisibility(View.VISIBLE);
                rlInstructionView5.setVisibility(View.GONE);
                rlInstructionView6.setVisibility(View.GONE);
                rlInstructionView7.setVisibility(View.GONE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 5:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.GONE);
                rlInstructionView3.setVisibility(View.GONE);
                rlInstructionView4.setVisibility(View.GONE);
                rlInstructionView5.setVisibility(View.VISIBLE);
                rlInstructionView6.setVisibility(View.GONE);
                rlInstructionView7.setVisibility(View.GONE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 6:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.GONE);
                rlInstructionView3.setVisibility(View.GONE);
                rlInstructionView4.setVisibility(View.GONE);
                rlInstructionView5.setVisibility(View.GONE);
                rlInstructionView6.setVisibility(View.VISIBLE);
                rlInstructionView7.setVisibility(View.GONE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 7:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.GONE);
                rlInstructionView3.setVisibility(View.GONE);
                rlInstructionView4.setVisibility(View.GONE);
                rlInstructionView5.setVisibility(View.GONE);
                rlInstructionView6.setVisibility(View.GONE);
                rlInstructionView7.setVisibility(View.VISIBLE);
                rlInstructionView8.setVisibility(View.GONE);
                break;
            case 8:
                // Step 8 is shown only in second mode; in first mode reaching it hides the overlay
                // and opens weather settings instead.
                if (Common.INSTRUCTION_MODE_SECOND) {
                    rlInstructionView1.setVisibility(View.GONE);
                    rlInstructionView2.setVisibility(View.GONE);
                    rlInstructionView3.setVisibility(View.GONE);
                    rlInstructionView4.setVisibility(View.GONE);
                    rlInstructionView5.setVisibility(View.GONE);
                    rlInstructionView6.setVisibility(View.GONE);
                    rlInstructionView7.setVisibility(View.GONE);
                    rlInstructionView8.setVisibility(View.VISIBLE);
                } else {
                    rlInstructionWrapper.setVisibility(View.GONE);
                    startActivity(new Intent(this, WeatherSettingsActivity.class));
                }
                break;
            // Reached only by Next from step 8 in second mode; it opens AboutActivity and leaves
            // the overlay and the static flags as they are.
            case 9:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            // Any other index, such as 10 after a further Next or 0, hides the overlay and opens
            // weather settings.
            default:
                rlInstructionWrapper.setVisibility(View.GONE);
                startActivity(new Intent(this, WeatherSettingsActivity.class));
                break;
        }
    }

    /**
     * Fills the walkthrough texts and button labels in code rather than from the layout; the
     * second step's text goes through Html.fromHtml.
     */
    private void setInstructionText() {
        tvInst1.setText("Kaj vam omogoča aplikacija?");
        tvInst2.setText(Html.fromHtml("klicanje in shranjevanje vaših kontaktov"));
        tvInst3.setText("pregled porabe");
        tvInst4.setText("nastavitev opozoril");
        tvInst5.setText("spremljanje aktualnih novic");
        tvInst6.setText("pregled vremenske napovedi");
        tvInst7.setText("nastavitev budilke");
        tvInst8.setText("Do nastavitev aplikacije dostopate z gumbom v levem zgornjem delu osnovnega menija.");
        btnInstructionNext.setText("NAPREJ");
        btnInstructionSkip.setText("PRESKOČI");
    }

    /*Instant messages*/
    public void didPressBtnCloseAlert(View v) {
        // YES and alarm-off share one branch: YES acts by alertType, alarm-off always stops the
        // alarm. "No" acts only for the connection and location alerts. Every press hides both bars.
        switch (v.getId()) {
            // YES while alertType holds the alarm type matches none of the branches below, so it
            // only hides the bars.
            case R.id.flAlertYES:
            case R.id.flAlertAlarmOff:
                if (alertType == Constants.ALERT_TYPE_NO_CONNECTION && v.getId() == R.id.flAlertYES) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } else if (alertType == Constants.ALERT_TYPE_NO_LOCATION && v.getId() == R.id.flAlertYES) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else if (v.getId() == R.id.flAlertAlarmOff) {/*Dismis alarm clock*/
                    // Both alarm services are stopped through the base context, then the icon is
                    // set from the same two flags onResume uses.
                    stopService(new Intent(getBaseContext(), AlarmReceiverService.class));
                    stopService(new Intent(getBaseContext(), DEAlarmService.class));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean isOn = sp.getBoolean("isAlarmClockSet", false);
                    boolean isRepeating = sp.getBoolean("alarmClockRepeat", false);
                    Common.log("isRepeating:" + isRepeating);
                    if (!isOn && !isRepeating) {
                        imgAlarmClock.setImageResource(R.mipmap.budilka_off);
                    } else {
                        imgAlarmClock.setImageResource(R.mipmap.budilka_on);
                    }
                }
                break;
            case R.id.flAlertNo:
                if (alertType != Constants.ALERT_TYPE_NO_CONNECTION && alertType != Constants.ALERT_TYPE_NO_LOCATION) {
                    break;
                }
                // For the location alert weather settings get locationAvailable set to false; the
                // connection alert opens them with no extra.
                Intent intent = new Intent(this, WeatherSettingsActivity.class);
                if (alertType == Constants.ALERT_TYPE_NO_LOCATION) {
                    intent.putExtra("locationAvailable", false);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                break;
            default:
                break;
        }
        llAlertButtons.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);
    }

    private void alertNoConnection() {
        // The connection and location prompts share one bar and one text view, so raising one
        // replaces the other's text.
        alertType = Constants.ALERT_TYPE_NO_CONNECTION;
        llAlertButtons.setVisibility(View.VISIBLE);
        tvAlertButtons.setText("Vremenske napovedi ni mogoče osvežiti, ker nimate povezave s spletom. Odpri nastavitve?");
    }

    private void alertNoLocation() {
        alertType = Constants.ALERT_TYPE_NO_LOCATION;
        llAlertButtons.setVisibility(View.VISIBLE);
        tvAlertButtons.setText("Na napravi morate omogočiti uporabo GPS lokacije. Odpri nastavitve?");
    }

    private void alertAlarmClock() {
        // Called from the ringing broadcast and from onStart when a sound is already playing;
        // showing a bar that is already visible only resets its text.
        alertType = Constants.ALERT_TYPE_ALARM_CLOCK;
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    /*Objects*/
    BroadcastReceiver _broadcastReceiver;
    /**
     * 24-hour HH:mm in the device locale, for example 21:07; it is used only on the main thread,
     * by the receiver and by onResume.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
}
