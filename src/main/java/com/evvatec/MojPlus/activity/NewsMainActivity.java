/*
 * Shows a category-filtered list of RSS news items, with alert panels for a missing Wi-Fi
 * connection and a ringing alarm. Items come from NewsFetchTask when Wi-Fi is up in onResume,
 * which reports back through responseNews, or else from DBHandler. Both paths fill newsHolderArr,
 * and sortNewsUsingCatagory then copies the matching items into newsArr, the list the NewsAdapter
 * displays. The category buttons change the category field and the header before the same filter
 * runs again. A receiver registered in onStart and unregistered in onStop shows or hides the alarm
 * panel, and alertType records which alert was shown last.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.NewsFetchTask;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.helper.HandleXML;
import com.evvatec.MojPlus.interfaces.INews;
import com.evvatec.MojPlus.model.RssItem;
import com.evvatec.MojPlus.row.NewsAdapter;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class NewsMainActivity extends AppCompatActivity implements INews {
    /**
     * Intent extra key for the tapped item's link when NewsDetailActivity is opened;
     * NewsSiniorjiActivity uses the same key.
     */
    public static final String URL_NEWS_LINK = "urlNewsLink";

    private Context context;
    private DBHandler dbHandler;
    /**
     * newsHolderArr keeps every item from the last fetch or database read, and newsArr holds the
     * filtered subset. newsArr is the same list object given to the adapter, so it is cleared and
     * refilled in place and never reassigned.
     */
    private List<RssItem> newsArr, newsHolderArr;
    private HandleXML handleXml;
    private ListView listViewNews;
    private NewsAdapter adapter;
    /**
     * category picks which branch of sortNewsUsingCatagory matches; alertType is read by
     * didPressBtnCloseAlert to decide what YES does.
     */
    private int category /* 0=ALL, 1=NOVICE, 2=SPORTAL, 3=TRENDI, 4=AVTOMOTO */, alertType /* 0=noInternetConnection, 1=alarm */;
    private ProgressBar progressBar;
    private TextView tvSubtitle, tvTitle, tvAlert, tvAlertButtons, tvAlertClock;
    private Button btnNewsSiolNews, btnNewsSiolSportal, btnNewsSiolTrendi, btnNewsSiolAvtoMoto;
    private View viewLineSeparatorOne, viewLineSeparatorTwo, viewLineSeparatorThree;
    private LinearLayout llAlert, llAlertAlarmClock, llAlertButtons;

    private Typeface fontMd, fontReg;
    private BroadcastReceiver _broadcastReceiver;
    /**
     * True only when the screen is closed through back or cancel, so onPause plays the closing
     * animation; onResume resets it, so other pauses keep the default transition.
     */
    private boolean isBackAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_news_main);

        dbHandler = DBHandler.getInstance(this);

        newsArr = new ArrayList<>();
        newsHolderArr = new ArrayList<>();
        context = this; // during inner functions, context is properly set
        // handleNews at the end of onCreate replaces this value, so the screen opens on the NOVICE
        // category.
        category = Constants.NEWS_CATEGORY_LATEST; // initial value = ALL

        // progressBar
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#00AFE6"), PorterDuff.Mode.MULTIPLY);

        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
        btnNewsSiolNews = (Button) findViewById(R.id.btnNewsSiolNews);
        btnNewsSiolSportal = (Button) findViewById(R.id.btnNewsSiolSportal);
        btnNewsSiolTrendi = (Button) findViewById(R.id.btnNewsSiolTrendi);
        btnNewsSiolAvtoMoto = (Button) findViewById(R.id.btnNewsSiolAvtoMoto);
        viewLineSeparatorOne = findViewById(R.id.viewLineSeparatorOne);
        viewLineSeparatorTwo = findViewById(R.id.viewLineSeparatorTwo);
        viewLineSeparatorThree = findViewById(R.id.viewLineSeparatorThree);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        llAlert = (LinearLayout) findViewById(R.id.llAlert);
        tvAlert = (TextView) findViewById(R.id.tvAlert);
        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        // set listView
        listViewNews = (ListView) findViewById(R.id.listViewNews);
        listViewNews.setItemsCanFocus(false);

        // The adapter holds newsArr itself, so later edits reach the screen only after
        // notifyDataSetChanged.
        adapter = new NewsAdapter(this, R.layout.row_news, newsArr);
        listViewNews.setAdapter(adapter);

        listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Wi-Fi is checked at tap time, not only on resume; without it the no-connection
                // panel appears and no detail screen opens.
                if (Common.isWifiConnected(context)) {
                    // position indexes newsArr, the filtered list, not newsHolderArr.
                    RssItem item = newsArr.get(position);

                    Intent intent = new Intent(NewsMainActivity.this, NewsDetailActivity.class);
                    intent.putExtra(URL_NEWS_LINK, item.getLink());
                    startActivity(intent);
                } else {
                    alertNoConnection();
                }
            }
        });

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish() so that the onPause which follows applies the custom exit
                // transition.
                isBackAnimation = true;
                finish();
            }
        });

        setFonts();

        // No items exist yet, so this only sets category and header; the list is filled in
        // onResume or responseNews.
        handleNews();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is built on each start because onStop unregisters the previous one.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    alertAlarmClock();
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    // Stopping the alarm hides both button panels but leaves llAlert as it is.
                    llAlertButtons.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // The ringing broadcast may have been sent while this screen was stopped, so the service's
        // static flag is read directly to show the panel on return.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isBackAnimation = false;

        // Each resume, including a return from a detail screen, fetches again or reloads from the
        // database.
        if (Common.isWifiConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);

            // The activity is passed both as context and as the INews listener, so the result
            // arrives in responseNews.
            NewsFetchTask fetchTask = new NewsFetchTask(NewsMainActivity.this, NewsMainActivity.this);
            fetchTask.execute();
        } else {
            // no internet connection
            alertType = Constants.ALERT_TYPE_NO_CONNECTION;

            alertNoConnection();

            // Offline, the list is rebuilt from the items DBHandler returns, using the current
            // category; the progress bar is not shown on this path.
            newsHolderArr = dbHandler.getNews();
            sortNewsUsingCatagory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs after finish() or super.onBackPressed(), so the open-scale and close-translate
        // animations replace the default exit.
        if (isBackAnimation) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registrations made in onStart.
        if (_broadcastReceiver != null) unregisterReceiver(_broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        isBackAnimation = true;
        super.onBackPressed();
    }

    /**
     * Medium weight goes to title, subtitle and the four category buttons; regular weight goes
     * only to the alert text.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        tvSubtitle.setTypeface(fontMd);
        btnNewsSiolNews.setTypeface(fontMd);
        btnNewsSiolSportal.setTypeface(fontMd);
        btnNewsSiolTrendi.setTypeface(fontMd);
        btnNewsSiolAvtoMoto.setTypeface(fontMd);
        tvAlert.setTypeface(fontReg);
    }

    /*
        INews
     */

    @Override
    public void responseNews(List<RssItem> items) {
        // The holder is replaced, not merged, so an empty result empties the displayed list after
        // filtering.
        newsHolderArr.clear();

        for (RssItem itemNews : items) {
            newsHolderArr.add(itemNews);
        }

        sortNewsUsingCatagory();

        // The spinner is hidden only after the filtered list has been handed to the adapter.
        progressBar.setVisibility(View.GONE);
    }

    /*
        UI
     */

    public void didPressBtnNews(View view) {
        // The category handlers only change state and header; the shared call after the switch
        // applies the filter. For btnNewsSiniorji, category is unchanged, so the refilter leaves
        // the list as it was while the other screen opens.
        switch (view.getId()) {
            case R.id.btnNewsSiolNews:
                handleNews();
                break;
            case R.id.btnNewsSiolSportal:
                handleSportal();
                break;
            case R.id.btnNewsSiolTrendi:
                handleTrendi();
                break;
            case R.id.btnNewsSiolAvtoMoto:
                handleAvtoMoto();
                break;
            case R.id.btnNewsSiniorji:
                startActivity(new Intent(this, NewsSiniorjiActivity.class));
                break;
        }

        sortNewsUsingCatagory();
    }

    /**
     * Each handle method sets category, writes the header and hides the chosen category's button
     * while showing the other three, so the bar offers only the categories one can switch to; the
     * separators are toggled with it.
     */
    private void handleNews() {
        category = Constants.NEWS_CATEGORY_NEWS;

        tvSubtitle.setText("NOVICE");
        btnNewsSiolNews.setVisibility(View.GONE);
        btnNewsSiolSportal.setVisibility(View.VISIBLE);
        btnNewsSiolTrendi.setVisibility(View.VISIBLE);
        btnNewsSiolAvtoMoto.setVisibility(View.VISIBLE);

        viewLineSeparatorOne.setVisibility(View.GONE);
        viewLineSeparatorTwo.setVisibility(View.VISIBLE);
        viewLineSeparatorThree.setVisibility(View.VISIBLE);
    }

    private void handleSportal() {
        category = Constants.NEWS_CATEGORY_SPORTAL;

        tvSubtitle.setText("SPORTAL");
        btnNewsSiolNews.setVisibility(View.VISIBLE);
        btnNewsSiolSportal.setVisibility(View.GONE);
        btnNewsSiolTrendi.setVisibility(View.VISIBLE);
        btnNewsSiolAvtoMoto.setVisibility(View.VISIBLE);

        viewLineSeparatorOne.setVisibility(View.VISIBLE);
        viewLineSeparatorTwo.setVisibility(View.GONE);
        viewLineSeparatorThree.setVisibility(View.VISIBLE);
    }

    private void handleTrendi() {
        category = Constants.NEWS_CATEGORY_TRENDI;

        tvSubtitle.setText("TRENDI");
        btnNewsSiolNews.setVisibility(View.VISIBLE);
        btnNewsSiolSportal.setVisibility(View.VISIBLE);
        btnNewsSiolTrendi.setVisibility(View.GONE);
        btnNewsSiolAvtoMoto.setVisibility(View.VISIBLE);

        viewLineSeparatorOne.setVisibility(View.VISIBLE);
        viewLineSeparatorTwo.setVisibility(View.VISIBLE);
        viewLineSeparatorThree.setVisibility(View.GONE);
    }

    private void handleAvtoMoto() {
        category = Constants.NEWS_CATEGOTY_AVTO_MOTO;

        tvSubtitle.setText("AVTO-MOTO");
        btnNewsSiolNews.setVisibility(View.VISIBLE);
        btnNewsSiolSportal.setVisibility(View.VISIBLE);
        btnNewsSiolTrendi.setVisibility(View.VISIBLE);
        btnNewsSiolAvtoMoto.setVisibility(View.GONE);

        viewLineSeparatorOne.setVisibility(View.VISIBLE);
        viewLineSeparatorTwo.setVisibility(View.VISIBLE);
        viewLineSeparatorThree.setVisibility(View.GONE);
    }

    /**
     * Filtering is a case-insensitive substring test on each item's category text. For example,
     * with category SPORTAL, an item whose category is "Sportal Nogomet" lowercases to "sportal
     * nogomet", contains "sportal" and is kept, while "Trendi" is skipped. The order of
     * newsHolderArr is preserved.
     */
    private void sortNewsUsingCatagory() {
        newsArr.clear();

        for (RssItem itemNews : newsHolderArr) {
            // ALL
            if (category == Constants.NEWS_CATEGORY_LATEST) {
                newsArr.add(itemNews);
            }

            // NOVICE
            if (category == Constants.NEWS_CATEGORY_NEWS && itemNews.getCategory().toLowerCase().contains("novice")) {
                newsArr.add(itemNews);
            }

            // SPORTAL
            if (category == Constants.NEWS_CATEGORY_SPORTAL && itemNews.getCategory().toLowerCase().contains("sportal")) {
                newsArr.add(itemNews);
            }

            // TRENDI
            if (category == Constants.NEWS_CATEGORY_TRENDI && itemNews.getCategory().toLowerCase().contains("trendi")) {
                newsArr.add(itemNews);
            }

            // AVTOMOTO
            if (category == Constants.NEWS_CATEGOTY_AVTO_MOTO && itemNews.getCategory().toLowerCase().contains("avtomoto")) {
                newsArr.add(itemNews);
            }
        }

        // organize date of list
        for (int i = 0; i < newsArr.size(); i++) {
            RssItem current = newsArr.get(i);

            if (i == 0) {
                current.setDateToShow(true);
                continue;
            }

            RssItem top = newsArr.get(i - 1);

            if (DateHelper.transformRssDate(current.getTimestamp()).equals(DateHelper.transformRssDate(top.getTimestamp()))) {
                current.setDateToShow(false);
            } else {
                current.setDateToShow(true);
            }
        }

        // Without this the ListView keeps drawing the old contents of newsArr.
        adapter.notifyDataSetChanged();
    }

    public void didPressBtnCloseAlert(View view) {
        llAlert.setVisibility(View.GONE);
        llAlertButtons.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        // Every close hides all alert panels. Only the confirm buttons act: alarm-off stops the
        // alarm, and for YES the action depends on alertType, the type of the most recently shown alert.
        if (view.getId() == R.id.flAlertAlarmOff)
            stopService(new Intent(getBaseContext(), DEAlarmService.class));
        else if (view.getId() == R.id.flAlertYES) {

            if (alertType == Constants.ALERT_TYPE_NO_CONNECTION)
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            else if (alertType == Constants.ALERT_TYPE_ALARM_CLOCK)
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
        }
    }

    /*
        ALERT
     */

    private void alertAlarmClock() {
        // Lets the YES button stop the alarm service; a later no-connection alert overwrites it.
        alertType = Constants.ALERT_TYPE_ALARM_CLOCK;

        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    private void alertNoConnection() {
        alertType = Constants.ALERT_TYPE_NO_CONNECTION;

        // Only the button panel is made visible here; llAlert's visibility is not changed.
        llAlertButtons.setVisibility(View.VISIBLE);
        tvAlertButtons.setText("Novic ni mogoče prikazati, ker nimate povezave s spletom. Odpri nastavitve?");
    }
}
