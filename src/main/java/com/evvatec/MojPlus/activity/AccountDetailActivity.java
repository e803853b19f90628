/*
 * Shows the usage data and subscriber details for the phone number currently selected in
 * AccountHelper, and fetches them over HTTP with a stored session cookie. A refresh runs as a
 * chain of tasks. fetchData starts GetMobileUsageTask, then NadprijavaTask runs, then
 * responseNadprijava, then GetServicePlanTask, then GetPrepaidBalanceTask for prepaid numbers
 * only. An HTTP 401 in the first two network steps goes through LoginTask and responseLogin back
 * to fetchData. Each task saves its response body through AccountHelper, and refreshWidgetView and
 * refreshUserView later parse those saved strings, not task fields. The parsed data goes into the
 * shared AccountData, which UserDataAdapter draws as one summary row plus one row per service
 * plan. A receiver that is registered between onStart and onStop shows or hides an alarm-clock
 * alert.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.LoginTask;
import com.evvatec.MojPlus.connection.NadprijavaTask;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.interfaces.ILogin;
import com.evvatec.MojPlus.interfaces.INadprijava;
import com.evvatec.MojPlus.model.AccountData;
import com.evvatec.MojPlus.model.BaseObject;
import com.evvatec.MojPlus.model.RoamingDataLimitObject;
import com.evvatec.MojPlus.model.ServicePlanObject;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view fields below are assigned in onCreate. The lifecycle methods, task callbacks and the
 * adapter all assume onCreate has already run.
 */
public class AccountDetailActivity extends AppCompatActivity implements ILogin, INadprijava {
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so there is exactly
     * one registration per started period. The field is null only before the first onStart.
     */
    private BroadcastReceiver _broadcastReceiver;    // za alarmsound
    // ui
    private boolean isUserMode;
    /**
     * Set to true only by the cancel button and by back press, and cleared on every resume.
     * onPause reads it to decide whether to use the custom closing animation.
     */
    private boolean isBackAnimation;
    /**
     * The activity owns it and the adapter reads it directly. refreshWidgetView clears and refills
     * it in place and never replaces it, so the adapter's view of it stays current.
     */
    private AccountData accountData;
    private UserDataAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout llAlert;
    private TextView tvAlert;
    private LinearLayout llAlertButtons;
    private TextView tvAlertButtons;
    private LinearLayout llAlertAlarmClock;
    private TextView tvAlertClock;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private ListView listView;
    private Context context;
    /**
     * Re-read from AccountHelper on every resume and used for the title, the user panel and the
     * blocked/TID checks. The network tasks read the number from AccountHelper again themselves.
     */
    private String selectedNumber;
    /**
     * Written on the background thread of GetServicePlanTask, and only when the response contains
     * IsPrepaid. Otherwise it keeps the value from the previous refresh, which starts as false.
     * The adapter and refreshUserView read it to choose the prepaid layouts.
     */
    private boolean isSelectedNumberPrepaid;
    // user data ui
    private Typeface fontMd;        // Geogtq-Md.otf
    private Typeface fontReg;       // Geogtq-Rg.otf
    private Typeface fontSemiBold;  // Geogtq-Sb.otf
    private RelativeLayout llContentWrapper;
    private ScrollView svUserData;
    private TextView tvUserDataAccountType;
    private TextView tvUserDataAccountNumberText;
    private TextView tvUserDataAccountNumber;
    private TextView tvUserDataPackageNameText;
    private TextView tvUserDataPackageName;
    private TextView tvUserDataNameText;
    private TextView tvUserDataName;
    private TextView tvUserDataSurnameText;
    private TextView tvUserDataSurname;
    private Button btnAccountMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_account_detail);
        // alert ui
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the spinner's indeterminate drawable by multiplying it with a fixed ARGB color.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF00AFE6, android.graphics.PorterDuff.Mode.MULTIPLY);
        llAlert = (LinearLayout) findViewById(R.id.llAlert);
        tvAlert = (TextView) findViewById(R.id.tvAlert);
        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
        // llAlertAlarmClock ui
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);
        // vars
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
        listView  = (ListView) findViewById(R.id.lvAccouns);
        // user data ui
        llContentWrapper = (RelativeLayout) findViewById(R.id.llContentWrapper);
        svUserData = (ScrollView) findViewById(R.id.svUserData);
        btnAccountMode = (Button) findViewById(R.id.btnAccountMode);
        tvUserDataAccountType = (TextView) findViewById(R.id.tvUserDataAccountType);
        tvUserDataAccountNumberText = (TextView) findViewById(R.id.tvUserDataAccountNumberText);
        tvUserDataAccountNumber = (TextView) findViewById(R.id.tvUserDataAccountNumber);
        tvUserDataPackageNameText = (TextView) findViewById(R.id.tvUserDataPackageNameText);
        tvUserDataPackageName = (TextView) findViewById(R.id.tvUserDataPackageName);
        tvUserDataNameText = (TextView) findViewById(R.id.tvUserDataNameText);
        tvUserDataName = (TextView) findViewById(R.id.tvUserDataName);
        tvUserDataSurnameText = (TextView) findViewById(R.id.tvUserDataSurnameText);
        tvUserDataSurname = (TextView) findViewById(R.id.tvUserDataSurname);

        // account data
        accountData = new AccountData();

        // listview
        this.context = this;
        // The adapter receives the same list instance that accountData holds. The number of rows
        // comes from the overridden getCount, not from ArrayAdapter's own count.
        adapter = new AccountDetailActivity.UserDataAdapter(this, R.layout.row_user_data, accountData.servicePlanArr);
        listView.setAdapter(adapter);

        // listener addAcountLayout
        LinearLayout llAddAccountBtn = (LinearLayout) findViewById(R.id.llAddAccount);
        llAddAccountBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only Wi-Fi connectivity is checked. Without Wi-Fi, the in-page alert panel is
                // shown with its text instead of opening the selection screen.
                if (Common.isWifiConnected(context)) {
                    Intent intent = new Intent(AccountDetailActivity.this, MobileSelectionActivity.class);
                    startActivity(intent);
                } else {
                    llAlert.setVisibility(View.VISIBLE);
                    tvAlert.setText("Ste brez spletne povezave.");
                }
            }
        });

        // listener cancel btn
        LinearLayout llCancelBtn = (LinearLayout) findViewById(R.id.llCancel);
        llCancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag must be set before finish() so that onPause, which runs after it,
                // applies the closing transition.
                isBackAnimation = true;
                finish();
            }
        });
        // default vars
        isUserMode = false;
        // setFonts uses the TextViews looked up above, so it must run after the findViewById
        // block.
        setFonts();
        // default data from activity intent extras
        try {
            // getExtras() returns null when the launching intent has no extras. The
            // NullPointerException is caught below, and the add-account controls stay visible. A
            // missing key gives -1, which also leaves them visible.
            int accType = getIntent().getExtras().getInt("accountType", -1);
            // Only the one-account result hides the add-account row together with its image.
            if (accType == Constants.SUCCESS_ONE_ACCOUNT) {
                LinearLayout llAddAccountLayout = (LinearLayout) findViewById(R.id.llAddAccount);
                ImageView imgAddAccountLayout = (ImageView) findViewById(R.id.imgAddAccount);
                llAddAccountLayout.setVisibility(View.GONE);
                imgAddAccountLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // broadcast Filter za alarmsound
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    AccountDetailActivity.this.alertAlarmClock();
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    AccountDetailActivity.this.llAlertButtons.setVisibility(View.GONE);
                    AccountDetailActivity.this.llAlertAlarmClock.setVisibility(View.GONE);
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    AccountDetailActivity.this.llAlertButtons.setVisibility(View.GONE);
                    AccountDetailActivity.this.llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };
        // Each call adds one filter for the same receiver object, so onReceive gets both actions.
        // The single unregisterReceiver in onStop removes every filter registered for it.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        // alarm
        if (DEAlarmService.isPlayingSound == true) {
            AccountDetailActivity.this.alertAlarmClock();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on each resume so that leaving for another screen, such as the number selection,
        // does not trigger the custom transition. Only cancel or back sets it again.
        isBackAnimation = false;
        // Re-read each time so the title and the later requests follow whatever number is stored
        // now, including one chosen on another screen.
        selectedNumber = AccountHelper.getSelectedNumber(this);
        tvTitle.setText(AccountHelper.phoneNumberPretty(selectedNumber));
        // fetch data
        if (Common.isWifiConnected(this)) {
            fetchData();
        } else {
            llAlert.setVisibility(View.VISIBLE);
            tvAlert.setText("Ste brez spletne povezave.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Swaps in the scale and translate animation pair for the transition that closes this
        // activity.
        if (isBackAnimation == true) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // broadcast za alarmsound
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed() because that call finishes the activity, and the
        // onPause that follows reads the flag.
        isBackAnimation = true;
        super.onBackPressed();
    }

    /**
     * Loads the three typefaces from assets on every call and applies them to the header and
     * user-panel views. List rows get their typefaces separately in getView.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        fontSemiBold = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");
        tvTitle.setTypeface(fontMd);
        tvSubtitle.setTypeface(fontMd);
        tvAlert.setTypeface(fontReg);
        btnAccountMode.setTypeface(fontMd);
        tvUserDataAccountType.setTypeface(fontMd);
        tvUserDataAccountNumberText.setTypeface(fontMd);
        tvUserDataAccountNumber.setTypeface(fontSemiBold);
        tvUserDataPackageNameText.setTypeface(fontMd);
        tvUserDataPackageName.setTypeface(fontSemiBold);
        tvUserDataNameText.setTypeface(fontMd);
        tvUserDataName.setTypeface(fontSemiBold);
        tvUserDataSurnameText.setTypeface(fontMd);
        tvUserDataSurname.setTypeface(fontSemiBold);
    }

    // ACTION

    public void didPressBtnAccountMode(View view) {
        // Switches the mode and re-renders from the saved responses only, with no network call. If
        // the method is bound through a layout onClick attribute, its name and public void (View)
        // signature must stay as they are.
        isUserMode = !isUserMode;
        refreshView();
    }

    // HANDLERS

    // ILogin delegate
    public void responseLogin(int responseCode) {
        // SUCCESS restarts the whole chain from fetchData, so a 401 leads to a login and then a
        // fresh usage request. ERROR stops the spinner and shows the generic error. Any other code
        // leaves the spinner as it is.
        switch (responseCode) {
            case LoginTask.SUCCESS:
                fetchData();
                break;
            case LoginTask.ERROR:
                progressBar.setVisibility(View.GONE);
                alertHttpErrorUnkown();
                break;
            default:
                break;
        }
    }

    /**
     * Entry point of the refresh chain, called from onResume and after a successful login. The
     * spinner shown here stays visible until a later step in the chain hides it.
     */
    private void fetchData() {
        // fetch widget data
        if (Common.isWifiConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);
            new GetMobileUsageTask().execute();
        } else {
            llAlert.setVisibility(View.VISIBLE);
            tvAlert.setText("Ste brez spletne povezave.");
        }
    }

    // INadprijava delegate
    public void responseNadprijava(int responseCode) {
        // responseCode is not used. The branch depends only on the flags AccountHelper keeps for
        // USERNAME and the selected number, and the blocked check comes before the TID check.
        if (AccountHelper.isNumberBlocked(context, AccountHelper.USERNAME, selectedNumber)) {
            Common.log("Error_Number:" + selectedNumber + " is blocked");
            // Hiding the content wrapper here is undone by refreshWidgetView on a later successful
            // refresh, which shows it again and hides this alert.
            llContentWrapper.setVisibility(View.GONE);
            llAlert.setVisibility(View.VISIBLE);
            tvAlert.setText("Uporaba pripomočka za izbrano razmerje trenutno ni omogočena. Več informacij najdete na Mojem Telekomu.");
            progressBar.setVisibility(View.GONE);
        } else if (!AccountHelper.isTID(context, AccountHelper.USERNAME, selectedNumber)) {
            Common.log("Error_No TID");
            llContentWrapper.setVisibility(View.GONE);
            llAlert.setVisibility(View.VISIBLE);
            tvAlert.setText("Dodate lahko le mobilna razmerja, ki pa pri vas žal niso na voljo. Preverite nastavitve v Mojem Telekomu.");
            progressBar.setVisibility(View.GONE);
        } else {
            // Only a number that is neither blocked nor missing a TID moves on to the service-plan
            // request.
            new GetServicePlanTask().execute();
        }
    }

    // VIEW

    private void refreshView() {
        // Both branches render from responses saved through AccountHelper, so they can run without
        // a network call.
        if (isUserMode == true) {
            refreshUserView();
        } else {
            refreshWidgetView();
        }
    }

    /**
     * Fills the subscriber panel from two saved JSON strings. The plan name comes from the
     * service-plan response, and the name and surname come from the Nadprijava response. A missing
     * key shows as empty text.
     */
    private void refreshUserView() {
        listView.setVisibility(View.GONE);
        svUserData.setVisibility(View.VISIBLE);
        tvSubtitle.setText("PODATKI O NAROČNIKU");
        btnAccountMode.setText("PORABA IN KOLIČINE");
        try {
            String servicePlanStr = AccountHelper.getServicePlan(this);
            String nadprijavaStr = AccountHelper.getNadprijava(this, AccountHelper.USERNAME);
            JSONObject servicePlanObj = new JSONObject(servicePlanStr);
            JSONObject nadprijavaObj = new JSONObject(nadprijavaStr);
            String planName = servicePlanObj.has("Name") ? servicePlanObj.getString("Name") : "";
            String name = nadprijavaObj.has("Name") ? nadprijavaObj.getString("Name") : "";
            String surname = nadprijavaObj.has("Surname") ? nadprijavaObj.getString("Surname") : "";
            // Uses the prepaid flag left by the most recent GetServicePlanTask.
            tvUserDataAccountType.setText(isSelectedNumberPrepaid ? "Predplačniško razmerje" : "Razmerje");
            tvUserDataAccountNumber.setText(this.selectedNumber);
            tvUserDataPackageName.setText(planName);
            tvUserDataName.setText(name);
            tvUserDataSurname.setText(surname);
        } catch (Exception exception) {
            // If either string is missing or does not parse, the error is only logged and the
            // panel keeps its earlier text.
            Common.exception(exception);
        }
    }

    /**
     * Rebuilds accountData from the saved usage JSON and then tells the adapter to redraw. The
     * steps are: parse Base, parse ServicePlan, parse RoamingDataLimit, then merge the EU plan
     * into its main plan.
     */
    private void refreshWidgetView() {
        try {
            listView.setVisibility(View.VISIBLE);
            svUserData.setVisibility(View.GONE);
            tvSubtitle.setText("PORABA IN KOLIČINE");
            btnAccountMode.setText("PODATKI O NAROČNIKU");
            // visibility
            if (llContentWrapper.getVisibility() == View.GONE) {
                llContentWrapper.setVisibility(View.VISIBLE);
                llAlert.setVisibility(View.GONE);
            }
            // Clearing before parsing keeps repeated refreshes from adding the same rows again.
            accountData.clear();
            // widget data
            String mobileUsageStr = AccountHelper.getMobileUsage(this);
            // With no saved usage string, the lists stay empty and the list draws only the summary
            // row.
            if (mobileUsageStr != null) {
                JSONObject widgetDataObject = new JSONObject(mobileUsageStr);
                // base
                if (widgetDataObject.has("Base")) {
                    JSONArray jsonArray = widgetDataObject.getJSONArray("Base");
                    // Each Base entry becomes one BaseObject, and absent keys leave its defaults.
                    // A non-numeric Value or Limit makes getDouble throw, which ends the whole
                    // parse in the catch below before the adapter is notified.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BaseObject item = new BaseObject();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("Title")) {
                            item.setTitle(jsonObject.getString("Title"));
                        }
                        if (jsonObject.has("Value")) {
                            item.setValue(jsonObject.getDouble("Value"));
                        }
                        if (jsonObject.has("Limit")) {
                            item.setLimit(jsonObject.getDouble("Limit"));
                        }
                        if (jsonObject.has("Tooltip")) {
                            item.setTooltip(jsonObject.getString("Tooltip"));
                        }
                        accountData.baseArr.add(item);
                    }
                }
                // servicePlan
                if (widgetDataObject.has("ServicePlan")) {
                    JSONArray jsonArray = widgetDataObject.getJSONArray("ServicePlan");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ServicePlanObject item = new ServicePlanObject();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has("ServiceId")) {
                            item.setServiceId(jsonObject.getString("ServiceId"));
                        }
                        if (jsonObject.has("Title")) {
                            item.setTitle(jsonObject.getString("Title"));
                        }
                        if (jsonObject.has("Total")) {
                            // A numeric Total is stored with setTotal. A string Total other than
                            // "Infinity" keeps the item in the list, but without a total set.
                            if (jsonObject.get("Total") instanceof String) {
                                // Total may come as the string "Infinity"; such plans are skipped
                                String totalStr = jsonObject.getString("Total");
                                if (totalStr != null && totalStr.equals("Infinity")) {
                                    item.setInfinity(true);
                                    Common.log("continue:" + item.getTitle());
                                    continue;
                                }
                            } else {
                                item.setTotal(jsonObject.getDouble("Total"));
                            }
                        }
                        if (jsonObject.has("Available")) {
                            item.setAvailable(jsonObject.getDouble("Available"));
                        }
                        if (jsonObject.has("Unit")) {
                            item.setUnit(jsonObject.getString("Unit"));
                        }
                        if (jsonObject.has("ValidTo")) {
                            item.setValidTo(jsonObject.getString("ValidTo"));
                        }
                        if (jsonObject.has("ToolTip")) {
                            item.setToolTip(jsonObject.getString("ToolTip"));
                        }
                        accountData.servicePlanArr.add(item);
                    }
                }
                // roamingDataLiimt
                if (widgetDataObject.has("RoamingDataLimit") && !widgetDataObject.isNull("RoamingDataLimit")) {
                    RoamingDataLimitObject item = new RoamingDataLimitObject();
                    JSONObject jsonObject = widgetDataObject.getJSONObject("RoamingDataLimit");
                    if (jsonObject.has("Title")) {
                        item.setTitle(jsonObject.getString("Title"));
                    }
                    if (jsonObject.has("Value")) {
                        item.setValue(jsonObject.getDouble("Value"));
                    }
                    if (jsonObject.has("Limit")) {
                        item.setLimit(jsonObject.getDouble("Limit"));
                    }
                    if (jsonObject.has("Tooltip")) {
                        item.setTooltip(jsonObject.getString("Tooltip"));
                    }
                    accountData.roamingDataLimitObject = item;
                }
            }
            // attach the "1538" plan to the "1539" plan and drop it from the list
            ServicePlanObject mainEuItem = null;
            // Only the first plan with the main ServiceId is chosen. The null check on
            // getServiceId skips plans that had no ServiceId key.
            for (ServicePlanObject item : accountData.servicePlanArr) {
                if (item.getServiceId() != null && item.getServiceId().equals(Constants.SERVICE_ID_ZAKUPI_SKUPNO)) {
                    mainEuItem = item;
                    break;
                }
            }
            if (mainEuItem != null) {
                // Only the first plan with the EU ServiceId is attached. For example, [A main, B,
                // C EU] becomes [A, B] with C stored on A, giving three list rows instead of four.
                for (ServicePlanObject item : accountData.servicePlanArr) {
                    if (item.getServiceId() != null && item.getServiceId().equals(Constants.SERVICE_ID_ZAKUPI_SKUPNO_EU)) {
                        mainEuItem.servicePlanObjectZakupiSkupnoEU = item;
                        // The break right after remove is required, because continuing a for-each
                        // loop after removing from the list throws
                        // ConcurrentModificationException.
                        accountData.servicePlanArr.remove(item);
                        break;
                    }
                }
            }
            // refresh gui & GONE/VISIBILITY cells
            adapter.notifyDataSetChanged();
        }catch(Exception e){
            Common.exception(e);
        }
    }

    // ALERTS

    public void didPressBtnCloseAlert(View view) {
        // Every close button hides all three alert panels, whichever one was open.
        llAlert.setVisibility(View.GONE);
        llAlertButtons.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);
        // Only these two button ids also stop the alarm service. Any other view just closes the
        // alerts.
        if (view.getId() == R.id.flAlertAlarmOff) {
            stopService(new Intent(getBaseContext(), DEAlarmService.class));
        } else if (view.getId() == R.id.flAlertYES) {
            stopService(new Intent(getBaseContext(), DEAlarmService.class));
        }
    }

    private void alertHttpErrorUnkown() {
        // Hides the button panel so that only the plain message panel shows the error.
        llAlertButtons.setVisibility(View.GONE);
        llAlert.setVisibility(View.VISIBLE);
        tvAlert.setText("Žal je prišlo do napake. Prosimo, poskusite ponovno.");
    }

    private void alertAlarmClock() {
        // The alarm panel is separate from llAlert, so it can appear on top of an error message
        // that is already shown.
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    // Async TASKS

    class GetMobileUsageTask extends AsyncTask<Void, Void, Integer> {
        /**
         * First network step of the chain. The Integer that doInBackground returns is not used.
         * onPostExecute decides what to do from statusHttp alone.
         */
        private static final int ERROR_UNKNOWN = -1;
        private HttpURLConnection urlConnection;
        /**
         * Stays 0 when no status was ever read, for example when opening or connecting fails
         * before getResponseCode. The value 0 goes to the default branch and the generic error.
         */
        private int statusHttp;

        @Override
        protected Integer doInBackground(Void... voids) {
            InputStream inputStream = null;
            try {
                // The session cookie is sent as the raw Cookie header. The number comes from
                // AccountHelper, not from the activity field.
                String tsCookie = AccountHelper.getTSsessionCookie(AccountDetailActivity.this);
                String urlStr = "https://portal.example/api/mobile/usage/" + AccountHelper.getSelectedNumber(AccountDetailActivity.this);
                Common.log(urlStr);
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestProperty("Cookie", tsCookie);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                statusHttp = urlConnection.getResponseCode();
                Common.log("statusCodeW1:" + statusHttp);
                // The early return keeps the non-200 code in statusHttp for onPostExecute. The
                // body is neither read nor saved, so the previously saved usage stays in place.
                if (statusHttp != HttpURLConnection.HTTP_OK) {
                    Common.log("HTTP status not OK:" + urlConnection.getResponseCode() + " msg:" +  urlConnection.getResponseMessage());
                    return ERROR_UNKNOWN;
                }
                // bufferedReader
                inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                // readLine drops the line breaks, which does not change how the joined JSON
                // parses.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                inputStream.close();
                String serviceResponse = buffer.toString();
                Common.log("" + serviceResponse);
                // The response is saved so that refreshWidgetView can parse it later from
                // AccountHelper. The task keeps no parsed copy.
                AccountHelper.saveMobileUsage(AccountDetailActivity.this, serviceResponse);
                statusHttp = HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                // Calling getResponseCode after a failure can throw too, so it sits in its own
                // try, and statusHttp keeps its earlier value if it does.
                try {
                    Common.log("catchCode1");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception err) {
                    Common.exception(err);
                }
                Common.exception(e);
            } catch (Exception e) {
                try {
                    Common.log("catchCode2");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception err) {
                    Common.exception(err);
                }
                Common.exception(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A 200 moves on to Nadprijava. A 401 logs in again with the stored credentials, and a
            // successful login restarts from fetchData. A 403 and every other code stop the
            // spinner and show the generic error.
            switch (statusHttp) {
                case HttpURLConnection.HTTP_OK:
                    // fetch user data
                    new NadprijavaTask(context, AccountDetailActivity.this).execute();
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:    // 401, relogin
                    new LoginTask(AccountDetailActivity.this, AccountDetailActivity.this).execute(AccountHelper.USERNAME, AccountHelper.PASSWORD);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:    // 403
                    progressBar.setVisibility(View.GONE);
                    alertHttpErrorUnkown();
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    alertHttpErrorUnkown();
                    break;
            }
        }
    }

    class GetServicePlanTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Second network step, started by responseNadprijava. It sets the prepaid flag that later
         * steps and rendering rely on.
         */
        private static final int ERROR_UNKNOWN = -1;
        private HttpURLConnection urlConnection;
        private int statusHttp;
        private boolean isPrepaidHelper;

        @Override
        protected Integer doInBackground(Void... voids) {
            InputStream inputStream = null;
            try {
                String tsCookie = AccountHelper.getTSsessionCookie(AccountDetailActivity.this);
                String urlStr = "https://portal.example/api/mobile/serviceplan/" + AccountHelper.getSelectedNumber(AccountDetailActivity.this);
                Common.log(urlStr);
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestProperty("Cookie", tsCookie);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // status bi moral bit 200
                statusHttp = urlConnection.getResponseCode();
                Common.log("statusCodeW1:" + statusHttp);
                // There is no early return here. For an error status of 400 or above,
                // getInputStream below throws IOException, and the catch records the real code, so
                // a 401 still leads to a login.
                if (statusHttp != HttpURLConnection.HTTP_OK) {
                    Common.log("HTTP status not OK:" + urlConnection.getResponseCode() + " msg:" +  urlConnection.getResponseMessage());
                }
                // bufferedReader
                inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                inputStream.close();
                String serviceResponse = buffer.toString();
                Common.log("" + serviceResponse);
                // The body is saved before it is parsed. If it is not valid JSON, the catch calls
                // getResponseCode again, which gives 200, so onPostExecute takes the OK branch
                // with isPrepaidHelper false.
                AccountHelper.saveServicePlan(AccountDetailActivity.this, serviceResponse);
                JSONObject servicePlanObj = new JSONObject(serviceResponse);
                if (servicePlanObj.has("IsPrepaid")) {
                    // Sets both the task field, which onPostExecute reads, and the activity field,
                    // which the adapter and the user panel read.
                    isPrepaidHelper = servicePlanObj.getBoolean("IsPrepaid");
                    isSelectedNumberPrepaid = isPrepaidHelper;
                }
                // http OK
                statusHttp = HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                try {
                    Common.log("catchCode1");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception err) {
                    Common.exception(err);
                }
                Common.exception(e);
            } catch (Exception e) {
                try {
                    Common.log("catchCode2");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception err) {
                    Common.exception(err);
                }
                Common.exception(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            switch (statusHttp) {
                case HttpURLConnection.HTTP_OK:
                    // A prepaid number adds the balance request as a third step. Otherwise the
                    // chain ends here: the spinner is hidden and the view is rendered.
                    if (isPrepaidHelper == true) {
                        new GetPrepaidBalanceTask().execute();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        refreshView();
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:    // 401, relogin
                    new LoginTask(AccountDetailActivity.this, AccountDetailActivity.this).execute(AccountHelper.USERNAME, AccountHelper.PASSWORD);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:    // 403
                    progressBar.setVisibility(View.GONE);
                    alertHttpErrorUnkown();
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    alertHttpErrorUnkown();
                    break;
            }
        }
    }

    /**
     * Third and last step, run only for prepaid numbers. It always ends the chain by rendering.
     */
    class GetPrepaidBalanceTask extends AsyncTask<Void, Void, Integer> {
        private static final int ERROR_UNKNOWN = -1;
        private HttpURLConnection urlConnection;
        private int statusHttp;
        private boolean isPrepaidHelper;

        @Override
        protected Integer doInBackground(Void... voids) {
            InputStream inputStream = null;
            try {
                String tsCookie = AccountHelper.getTSsessionCookie(AccountDetailActivity.this);
                String urlStr = "https://portal.example/api/mobile/prepaid/balance/" + AccountHelper.getSelectedNumber(AccountDetailActivity.this);
                Common.log(urlStr);
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestProperty("Cookie", tsCookie);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // status bi moral bit 200
                statusHttp = urlConnection.getResponseCode();
                Common.log("statusCodeW1:" + statusHttp);

                // This is only logged. For an error status, getInputStream below throws and the
                // catch records the code, but onPostExecute does not look at it.
                if (statusHttp != HttpURLConnection.HTTP_OK) {
                    Common.log("HTTP status not OK:" + urlConnection.getResponseCode() + " msg:" +  urlConnection.getResponseMessage());
                }
                // bufferedReader
                inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                inputStream.close();
                String balanceResponseStr = buffer.toString();
                Common.log("" + balanceResponseStr);
                // Saved for the prepaid summary row, which getView parses from AccountHelper.
                AccountHelper.savePrepaidBalance(AccountDetailActivity.this, balanceResponseStr);
                // http OK
                statusHttp = HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                try {
                    Common.log("catchCode1");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception err) {
                    Common.exception(err);
                }
                Common.exception(e);
            } catch (Exception e) {
                try {
                    Common.log("catchCode2");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception err) {
                    Common.exception(err);
                }
                Common.exception(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Runs whatever the HTTP status was. The summary row then parses whatever balance
            // string AccountHelper returns.
            progressBar.setVisibility(View.GONE);
            refreshView();
        }
    }

    // ADAPTER

    class UserDataAdapter extends ArrayAdapter {
        public UserDataAdapter(Context context, int textViewResourceId, List<ServicePlanObject> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getCount() {
            // For example, three plans give four rows, and position p > 0 reads
            // servicePlanArr.get(p - 1).
            return 1 + accountData.servicePlanArr.size(); // first row is the summary, the rest one per service plan
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call without using convertView, so every field below
            // starts from the layout defaults.
            convertView = inflater.inflate(R.layout.row_user_data, parent, false);
            LinearLayout llRowOne = (LinearLayout) convertView.findViewById(R.id.llFirsRow);
            LinearLayout llRowRemaining = (LinearLayout) convertView.findViewById(R.id.llNextRow);
            if (position == 0) {
                // Both summary branches show the first-row block and hide the plan block, but they
                // fill different fields.
                if (isSelectedNumberPrepaid == true) {
                    llRowOne.setVisibility(View.VISIBLE);
                    llRowRemaining.setVisibility(View.GONE);
                    TextView tvRowOneTitle = (TextView) convertView.findViewById(R.id.tvRowOneTitle);
                    TextView tvRowOneTotal = (TextView) convertView.findViewById(R.id.tvTotal);
                    TextView tvRowOneDataOne = (TextView) convertView.findViewById(R.id.tvDataOne);
                    TextView tvRowOneDataTwo = (TextView) convertView.findViewById(R.id.tvDataTwo);
                    TextView tvRowOneDataThree = (TextView) convertView.findViewById(R.id.btnLink);
                    tvRowOneTitle.setTypeface(fontSemiBold);
                    tvRowOneTotal.setTypeface(fontReg);
                    tvRowOneDataTwo.setVisibility(View.GONE);
                    tvRowOneDataThree.setVisibility(View.GONE);
                    // row 1 data
                    try {
                        tvRowOneTitle.setText("INFORMATIVNO STANJE");
                        String balanceResponse = AccountHelper.getPrepaidBalance(AccountDetailActivity.this);
                        JSONObject balanceObj = new JSONObject(balanceResponse);
                        // string
                        String balanceStr = balanceObj.getString("Balance");
                        String accountExpirationDate = balanceObj.getString("AccountExpirationDate");
                        // data
                        if (balanceStr.contains(".")) {
                            balanceStr = balanceStr.replace(".", ",");
                        }
                        tvRowOneTotal.setText(balanceStr + " €");
                        tvRowOneDataOne.setText("Poteče: " + DateHelper.getPrepaidDate(accountExpirationDate));
                    } catch (Exception e) {
                        Common.exception(e);
                    }
                } else {
                    llRowOne.setVisibility(View.VISIBLE);
                    llRowRemaining.setVisibility(View.GONE);
                    TextView tvRowOneTitle = (TextView) convertView.findViewById(R.id.tvRowOneTitle);
                    TextView tvRowOneTotal = (TextView) convertView.findViewById(R.id.tvTotal);
                    TextView tvRowOneDataOne = (TextView) convertView.findViewById(R.id.tvDataOne);
                    TextView tvRowOneDataTwo = (TextView) convertView.findViewById(R.id.tvDataTwo);
                    TextView tvRowOneDataThree = (TextView) convertView.findViewById(R.id.btnLink);
                    tvRowOneTitle.setTypeface(fontSemiBold);
                    tvRowOneTotal.setTypeface(fontReg);
                    tvRowOneDataOne.setTypeface(fontReg);
                    tvRowOneDataTwo.setTypeface(fontReg);
                    tvRowOneDataThree.setTypeface(fontReg);
                    tvRowOneDataOne.setVisibility(View.GONE);
                    tvRowOneDataTwo.setVisibility(View.GONE);
                    tvRowOneDataThree.setVisibility(View.GONE);
                    // row 1 data
                    tvRowOneTitle.setText("PORABA");
                    // For example, Base values 4.5, 10.0 and 0 add up to 14.5.
                    double sum = 0;
                    for (BaseObject baseObj : accountData.baseArr) {
                        sum += baseObj.getValue();
                    }
                    // Formatted with the device locale. A locale that uses a decimal comma already
                    // gives "14,50". A locale that uses a dot gives "14.50", which the replace
                    // turns into "14,50".
                    String currentRowTotalStr = String.format(Locale.getDefault(), "%.2f", (sum));
                    if (currentRowTotalStr.contains(".")) {
                        currentRowTotalStr = currentRowTotalStr.replace(".", ",");
                    }
                    tvRowOneTotal.setText(currentRowTotalStr + " €");
                    // vsaka vrstica
                    for (int i = 0; i < accountData.baseArr.size(); i++) {
                        BaseObject baseObj = accountData.baseArr.get(i);
                        String currentRowData = String.valueOf(baseObj.getValue());
                        // An exact zero is shown as "0". Other values use Double.toString with no
                        // rounding, so 10.0 becomes "10,0" and 4.5 becomes "4,5".
                        if (baseObj.getValue() == 0) {
                            currentRowData = "0";
                        } else {
                            if (currentRowData.contains(".")) {
                                currentRowData = currentRowData.replace(".", ",");
                            }
                        }
                        // Only the first three Base entries get a line of text. Any further
                        // entries are counted in the sum but not listed.
                        switch (i) {
                            case 0: {
                                tvRowOneDataOne.setVisibility(View.VISIBLE);
                                tvRowOneDataOne.setText(baseObj.getTitle() + ": " + currentRowData + " €");
                                break;
                            }
                            case 1: {
                                tvRowOneDataTwo.setVisibility(View.VISIBLE);
                                tvRowOneDataTwo.setText(baseObj.getTitle() + ": " + currentRowData + " €");
                                break;
                            }
                            case 2: {
                                tvRowOneDataThree.setVisibility(View.VISIBLE);
                                tvRowOneDataThree.setText(baseObj.getTitle() + ": " + currentRowData + " €");
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                llRowOne.setVisibility(View.GONE);
                llRowRemaining.setVisibility(View.VISIBLE);
                TextView tvRowTitle = (TextView) convertView.findViewById(R.id.tvRowTwoTitle);
                TextView tvRowTwoDataOne = (TextView) convertView.findViewById(R.id.tvRowTwoDataOne);
                TextView tvRowTwoDataTwo = (TextView) convertView.findViewById(R.id.tvRowTwoDataTwo);
                TextView tvRowTwoDataThree = (TextView) convertView.findViewById(R.id.tvRowTwoDataThree);
                TextView tvRowTwoDataFourSC = (TextView) convertView.findViewById(R.id.tvRowTwoDataFourSC);
                FrameLayout flPrgress = (FrameLayout) convertView.findViewById(R.id.flProgress);
                // This local shadows the activity's spinner field and refers to the row's own
                // green bar.
                ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                ProgressBar progressBarRed = (ProgressBar) convertView.findViewById(R.id.progressRed);
                tvRowTitle.setTypeface(fontSemiBold);
                tvRowTwoDataOne.setTypeface(fontReg);
                tvRowTwoDataTwo.setTypeface(fontSemiBold);
                // data
                ServicePlanObject servicePlan = accountData.servicePlanArr.get(position - 1);
                tvRowTitle.setText(servicePlan.getTitle());
                if (isSelectedNumberPrepaid == true) {
                    flPrgress.setVisibility(View.GONE);
                    tvRowTwoDataOne.setVisibility(View.GONE);
                    tvRowTwoDataThree.setVisibility(View.VISIBLE);
                    // The cast truncates, so 149.7 available is shown as 149.
                    int remained = (int) servicePlan.getAvailable();
                    String remainedStr = String.format(Locale.getDefault(), "še %d %s", remained, servicePlan.getUnit());
                    String validToStr = "Poteče: " + DateHelper.getPrepaidDate(servicePlan.getValidTo());
                    tvRowTwoDataTwo.setText(remainedStr);
                    tvRowTwoDataThree.setText(validToStr);
                } else {
                    // With Total 1000, Available 150 and unit GB, this gives used 850, "850 | 1000
                    // GB" and "še 150 GB". The cast is applied to each value before subtracting.
                    int used = (int) servicePlan.getTotal() - (int) servicePlan.getAvailable();
                    int total = (int) servicePlan.getTotal();
                    int remained = (int) servicePlan.getAvailable();
                    String usageStr = String.format(Locale.getDefault(), "%s | %s %s", used, total, servicePlan.getUnit());
                    String remainedStr = String.format(Locale.getDefault(), "še %s %s", remained, servicePlan.getUnit());
                    tvRowTwoDataOne.setText(usageStr);
                    tvRowTwoDataTwo.setText(remainedStr);
                    // progress
                    double percent = ((servicePlan.getAvailable() / servicePlan.getTotal()) * 100);
                    if (percent > 20) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBarRed.setVisibility(View.GONE);
                        progressBar.setMax(100);
                        progressBar.setProgress((int) percent);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        progressBarRed.setVisibility(View.VISIBLE);
                        progressBarRed.setMax(100);
                        progressBarRed.setProgress((int) percent);
                    }
                }
                // zakupi skupno eu
                if (Constants.SERVICE_ID_ZAKUPI_SKUPNO.equals(servicePlan.getServiceId())) {
                    String textToSet;
                    String colorBlue = "#" + Integer.toHexString(getResources().getColor(R.color.blue_ts));
                    // refreshWidgetView attaches the EU plan. Without it, the line shows 0 in the
                    // main plan's unit.
                    if (servicePlan.servicePlanObjectZakupiSkupnoEU != null) {
                        int available = (int) servicePlan.servicePlanObjectZakupiSkupnoEU.getAvailable();
                        textToSet = String.format("%s: <font color=\"%s\">%d %s</font>", "Brezplačno v EU na voljo še", "#00AFE6", available, servicePlan.servicePlanObjectZakupiSkupnoEU.getUnit());
                    } else {
                        textToSet = String.format("%s: <font color=\"%s\">%d %s</font>","Brezplačno v EU na voljo še", "#00AFE6", 0,  servicePlan.getUnit());
                    }
                    tvRowTwoDataFourSC.setVisibility(View.VISIBLE);
                    // Html.fromHtml turns the font tag into a colored span for the number and
                    // unit.
                    tvRowTwoDataFourSC.setText(Html.fromHtml(textToSet));
                } else {
                    tvRowTwoDataFourSC.setVisibility(View.GONE);
                }
            }
            // Each call returns the new row, never the convertView that was passed in.
            return convertView;
        }
    }
}
