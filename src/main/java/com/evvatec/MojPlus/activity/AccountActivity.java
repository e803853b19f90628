/*
 * Drives a login screen: it checks the entered username and password, runs LoginTask, and on
 * success runs the nested GetNadprijava task. GetNadprijava fetches a Base64-encoded JSON profile
 * using the stored session cookie, collects phone numbers from it and picks the next activity by
 * how many it found. The activity receives LoginTask's outcome through responseLogin as its ILogin
 * callback. Three overlay panels share one alertType field: the method that shows a panel sets it,
 * and didPressBtnCloseAlert reads it to choose what YES does. While the screen is started, a
 * broadcast receiver shows or hides an alarm-clock panel, and when Common.INSTRUCTION_MODE is set
 * a two-step instruction walkthrough covers the form.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.LoginTask;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.interfaces.ILogin;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ILogin so that LoginTask can hand its result back to responseLogin on this same
 * instance.
 */
public class AccountActivity extends AppCompatActivity implements ILogin {

    private ProgressBar progressBar;
    private Button btnLoginCancel, btnLogin;
    /**
     * Shows R.mipmap.izbrano while isRememberMe is true and R.mipmap.neizbrano while it is false;
     * the two are switched together in onCreate and in the toggle listener.
     */
    private ImageView imgRememberMe;
    /**
     * llAlert shows single messages, llAlertButtons shows the register or forgotten-password
     * question, and llAlertAlarmClock shows the alarm prompt; didPressBtnCloseAlert hides all
     * three whichever close button is pressed.
     */
    private LinearLayout llAlert, llAlertButtons, llAlertAlarmClock, llRememberWrapper, llConfirm;
    private EditText etUsername, etPassword;
    private TextView tvAlert, tvAlertButtons, tvAlertClock;
    private TextView tvTitle, tvText, tvRegister, tvForgottenPassword;
    private TextView tvUserName, tvPassword, tvCheck;
    /**
     * Set to this in onCreate; the usage task and the browser-opening calls read it instead of the
     * outer instance.
     */
    private Context context;
    /**
     * Reset to true on every onCreate; userPressedBtnLogin saves this flag and persists the
     * credentials only while it is true.
     */
    private boolean isRememberMe;
    /**
     * Holds the Constants.ALERT_TYPE_* value of the panel opened most recently;
     * didPressBtnCloseAlert uses it to decide what YES does.
     */
    private int alertType;
    /**
     * A new receiver is built and registered in each onStart and unregistered in onStop, so alarm
     * broadcasts only reach the screen while it is started.
     */
    private BroadcastReceiver _broadcastReceiver;
    private RelativeLayout rlInstructionWrapper, rlInstructionView1, rlInstructionView2;
    private TextView tvInst1, tvInst2;
    private Button btnInstructionNext, btnInstructionSkip;
    /**
     * Step of the walkthrough: 1 and 2 select a panel, and any other value makes showInstruction
     * end it.
     */
    private int instructionIndex;
    /**
     * Loaded from assets by setFonts; Md is used for almost every view and Reg only for tvAlert.
     */
    private Typeface fontMd, fontReg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is inflated, so failures during inflation
        // or view lookup are also reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_account);

        // instruction
        rlInstructionWrapper = (RelativeLayout) findViewById(R.id.rlInstructionWrapper);
        rlInstructionView1 = (RelativeLayout) findViewById(R.id.rlInstructionView1);
        rlInstructionView2 = (RelativeLayout) findViewById(R.id.rlInstructionView2);
        tvInst1 = (TextView) findViewById(R.id.tvInst1);
        tvInst2 = (TextView) findViewById(R.id.tvInst2);
        btnInstructionNext = (Button) findViewById(R.id.btnInstructionNext);
        btnInstructionSkip = (Button) findViewById(R.id.btnInstructionSkip);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // MULTIPLY tints the spinner's indeterminate drawable with the given colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#00AFE6"), PorterDuff.Mode.MULTIPLY);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvText = (TextView) findViewById(R.id.tvText);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvPassword = (TextView) findViewById(R.id.tvPassword);
        tvCheck = (TextView) findViewById(R.id.tvCheck);
        tvForgottenPassword = (TextView) findViewById(R.id.tvForgottenPassword);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
        btnLoginCancel = (Button) findViewById(R.id.btnLoginCancel);
        llConfirm = (LinearLayout) findViewById(R.id.llConfirm);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        llAlert = (LinearLayout) findViewById(R.id.llAlert);
        tvAlert = (TextView) findViewById(R.id.tvAlert);

        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);

        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        etUsername = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        llRememberWrapper = (LinearLayout) findViewById(R.id.llRememberWrapper);
        imgRememberMe = (ImageView) findViewById(R.id.imgRememberMe);

        // Stored for the nested tasks and listeners, which would otherwise see their own this.
        context = this;
        // default init values
        isRememberMe = true;


        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // isRememberMe was set to true just above, so this branch always picks izbrano at
        // creation; it mirrors the toggle logic below.
        if (isRememberMe) {
            imgRememberMe.setImageResource(R.mipmap.izbrano);
        } else {
            imgRememberMe.setImageResource(R.mipmap.neizbrano);
        }
        llRememberWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps the image, then hides the soft keyboard for
                // both fields so it closes no matter which field had focus.
                isRememberMe = !isRememberMe;
                if (isRememberMe) {
                    imgRememberMe.setImageResource(R.mipmap.izbrano);
                } else {
                    imgRememberMe.setImageResource(R.mipmap.neizbrano);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

            }
        });


        setFonts();


        // When Common.isNewLine accepts the text, its start and a count, the keyboard is hidden
        // and every newline is stripped. beforeTextChanged passes the count of characters about to
        // be replaced (i1), and onTextChanged passes the count just inserted (i2). The setText
        // call fires this watcher again with the stripped text.
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (Common.isNewLine(charSequence, i, i1)) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
                    String replaced = charSequence.toString().replace("\n", "");
                    etUsername.setText(replaced);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (Common.isNewLine(charSequence, i, i2)) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
                    String replaced = charSequence.toString().replace("\n", "");
                    etUsername.setText(replaced);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Same newline handling as the username watcher, applied to the password field.
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (Common.isNewLine(charSequence, i, i1)) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                    String replaced = charSequence.toString().replace("\n", "");
                    etPassword.setText(replaced);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (Common.isNewLine(charSequence, i, i2)) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                    String replaced = charSequence.toString().replace("\n", "");
                    etPassword.setText(replaced);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // IME_ACTION_DONE hides the keyboard and returns true to consume the action; other actions
        // return false and keep their default handling.
        etUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Tapping llConfirm takes the same validation and login path as btnLogin does through
        // didPressBtnAccount.
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPressedBtnLogin();
            }
        });


        // open instructions
        if (Common.INSTRUCTION_MODE) {
            // The walkthrough texts are filled in first, then showInstruction makes the wrapper
            // visible with panel 1.
            instructionIndex = 1;
            setInstructionText();
            showInstruction();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Actions are matched by exact string comparison. A ringing broadcast opens the alarm
        // panel, and a stop broadcast hides the buttons and alarm panels but leaves llAlert as it
        // is.
        _broadcastReceiver = new BroadcastReceiver() {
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
        // The one receiver is registered once for each action; the single unregisterReceiver in
        // onStop removes it from every filter it was registered with.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // A ring that began before onStart sent no broadcast this receiver could see, so the
        // static DEAlarmService.isPlayingSound flag is checked to show the panel anyway.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    /**
     * Both faces are read from the app's assets; the Md face goes to the titles, fields, labels,
     * buttons and walkthrough views, and the Reg face only to tvAlert.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        tvText.setTypeface(fontMd);

        etUsername.setTypeface(fontMd);
        etPassword.setTypeface(fontMd);

        tvUserName.setTypeface(fontMd);
        tvPassword.setTypeface(fontMd);
        tvCheck.setTypeface(fontMd);
        tvForgottenPassword.setTypeface(fontMd);
        tvRegister.setTypeface(fontMd);

        btnLoginCancel.setTypeface(fontMd);
        btnLogin.setTypeface(fontMd);

        tvAlert.setTypeface(fontReg);

        tvInst1.setTypeface(fontMd);
        tvInst2.setTypeface(fontMd);
        btnInstructionNext.setTypeface(fontMd);
        btnInstructionSkip.setTypeface(fontMd);

    }

    /**
     * Dispatches on the clicked view's id; ids not listed here do nothing.
     */
    public void didPressBtnAccount(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                userPressedBtnLogin();
                break;
            case R.id.btnLoginCancel:
                finish();
                break;
            case R.id.llForgottenPassword:
                handleForgottenPassword();
                break;
            case R.id.llRegister:
                handleRegisterUser();
                break;
            default:
                break;
        }
    }

    /**
     * Validation runs in a fixed order and stops at the first failure. For example, username "a"
     * with an empty password fails the both-empty test, passes the username test and shows the
     * password message. Only after all fields pass is the network checked and the login started.
     */
    private void userPressedBtnLogin() {
        try {
            String username = etUsername.getText().toString();
            String password = etPassword.getText().toString();
            if ((username == null && password == null) || (username.isEmpty() && password.isEmpty())) {
                llAlert.setVisibility(View.VISIBLE);
                tvAlert.setText("Vnesite uporabniško ime in geslo.");
                return;
            } else {
                if (username == null || username.isEmpty()) {
                    llAlert.setVisibility(View.VISIBLE);
                    tvAlert.setText("Vnesite uporabniško ime.");
                    return;
                }
                if (password == null || password.isEmpty()) {
                    llAlert.setVisibility(View.VISIBLE);
                    tvAlert.setText("Vnesite geslo.");
                    return;
                }
            }


            // Login is attempted only when Common.isWifiConnected returns true; otherwise the
            // offline message is shown and nothing is stored.
            if (Common.isWifiConnected(this)) {
                // The static credentials are set before the task starts; responseLogin sets them
                // back to null on LoginTask.ERROR.
                AccountHelper.USERNAME = username;
                AccountHelper.PASSWORD = password;

                // The remember-me choice is always saved, but the credentials are written only
                // while it is on; turning it off does not remove credentials saved earlier.
                AccountHelper.saveRememberMe(this, isRememberMe);
                if (isRememberMe) {
                    AccountHelper.saveUsernamePassword(this, username, password);
                }
                // The spinner stays visible until responseLogin handles ERROR or
                // GetNadprijava.onPostExecute runs.
                progressBar.setVisibility(View.VISIBLE);
                // This activity is passed for both constructor arguments; as an ILogin it receives
                // the outcome in responseLogin.
                LoginTask loginTask = new LoginTask(this, this);
                loginTask.execute(new String[]{username, password});
            } else {
                llAlert.setVisibility(View.VISIBLE);
                tvAlert.setText("Ste brez spletne povezave.");
            }

        } catch (Exception e) {
            // Any exception is only passed to Common.exception; no alert is shown to the user.
            Common.exception(e);
        }
    }

    private void handleForgottenPassword() {
        alertForgottenPassword();
    }

    private void handleRegisterUser() {
        alertRegisterUser();
    }

    public void didPressBtnCloseAlert(View v) {
        llAlert.setVisibility(View.GONE);
        llAlertButtons.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        // Any close button first hides all three alert panels. flAlertAlarmOff always stops the
        // alarm service; for flAlertYES, alertType, set by the last alert method called, decides
        // the action. Other ids only close.
        switch (v.getId()) {
            case R.id.flAlertAlarmOff:
                // Alarm-off always stops DEAlarmService, whatever alertType holds.
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;
            case R.id.flAlertYES:
                if (alertType == Constants.ALERT_TYPE_FORGOTTENS_PASSWORD) {  // Forgotten password
                    // alertType is not reset after YES, so it keeps its value until another alert
                    // method overwrites it.
                    Common.openBrowser(context, "https://portal.example/eu/Profile/PasswordRecovery/Index");

                } else if (alertType == Constants.ALERT_TYPE_BUTTONS_REGISTER) {  // Register user
                    Common.openBrowser(context, "https://portal.example/eu/Profile/Registration/Index");

                } else if (alertType == Constants.ALERT_TYPE_ALARM_CLOCK) { // alarm clock
                    Intent serviceIntent = new Intent(getBaseContext(), DEAlarmService.class);
                    stopService(serviceIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Setting alertType before showing the panel makes YES open the registration page; llAlert is
     * hidden so a message and the question are not shown together.
     */
    private void alertRegisterUser() {
        alertType = Constants.ALERT_TYPE_BUTTONS_REGISTER;
        llAlert.setVisibility(View.GONE);

        llAlertButtons.setVisibility(View.VISIBLE);
        tvAlertButtons.setText("Ali se želite registrirati v Moj Telekom?");
    }

    /**
     * Same panel as the register question, but alertType makes YES open the password-recovery page
     * instead.
     */
    private void alertForgottenPassword() {
        alertType = Constants.ALERT_TYPE_FORGOTTENS_PASSWORD;
        llAlert.setVisibility(View.GONE);

        llAlertButtons.setVisibility(View.VISIBLE);
        tvAlertButtons.setText("V nadaljevanju boste preusmerjeni v Moj Telekom.");
    }

    /**
     * Unlike the other two alert methods it leaves the other panels as they are. It overwrites
     * alertType, so pressing YES on a buttons panel that is still open now stops the alarm service
     * instead of opening a page.
     */
    private void alertAlarmClock() {
        alertType = Constants.ALERT_TYPE_ALARM_CLOCK;
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    // TSsesionCookie
    class GetNadprijava extends AsyncTask<Void, Void, Integer> {
        private HttpURLConnection urlConnection;
        private String result;
        private int statusHttp;
        /**
         * -1 marks an HTTP status other than 200; a null result means an exception occurred
         * instead.
         */
        private static final int ERROR_UNKNOWN = -1;

        private int SUCCESS = 1;

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                statusHttp = ERROR_UNKNOWN;

                // The saved session cookie string is sent unchanged as the Cookie request header.
                String tsSessionCookie = AccountHelper.getTSsessionCookie(AccountActivity.this);
                String nadprijavaUrl = "https://portal.example/nadprijava_profile.aspx";
                Common.log(nadprijavaUrl);

                URL myURL;
                myURL = new URL(nadprijavaUrl);

                urlConnection = (HttpURLConnection) myURL.openConnection();
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestProperty("Cookie", tsSessionCookie);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // getResponseCode is the call that performs the request; any network failure here
                // goes to the outer catch and gives a null result.
                statusHttp = urlConnection.getResponseCode();
                Common.log("statusCodeW1:" + statusHttp);

                // readLine drops line breaks, so a body split over several lines is joined into
                // one string before it is decoded.
                if (statusHttp == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer jsonStr = new StringBuffer();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        jsonStr.append(line);
                    }
                    inputStream.close();
                    String naprijava = jsonStr.toString();
                    Common.log("w1:naprijava:" + naprijava);

                    try {
                        ArrayList<String> phoneNumbers = new ArrayList<>();
                        if (naprijava != null) {
                            // A body that is not valid Base64 throws IllegalArgumentException. An
                            // empty body decodes to an empty string, which makes the JSONObject
                            // constructor throw. Both are caught by the inner catch, so the result
                            // is null.
                            byte[] decodedBytes = Base64.decode(naprijava, Base64.DEFAULT);
                            String naprijavaDecoded = new String(decodedBytes, "UTF-8");
                            Common.log("naprijavaDecoded:" + naprijavaDecoded);
                            JSONObject jsonMainObject = new JSONObject(naprijavaDecoded);

                            // An entry in MobileNumberAccounts counts when it has an MSISDN key.
                            // An entry in MobiAccounts also needs a Status key, whose value is not
                            // checked. Numbers are not de-duplicated, so one number listed in both
                            // arrays counts twice.
                            if (jsonMainObject.has("MobileNumberAccounts")) {
                                JSONArray jsonArray = jsonMainObject.getJSONArray("MobileNumberAccounts");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonNumber = jsonArray.getJSONObject(i);
                                    if (jsonNumber.has("MSISDN")) {
                                        phoneNumbers.add(jsonNumber.getString("MSISDN"));
                                    }
                                }
                            }
                            if (jsonMainObject.has("MobiAccounts")) {
                                JSONArray jsonArray = jsonMainObject.getJSONArray("MobiAccounts");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonNumber = jsonArray.getJSONObject(i);
                                    if (jsonNumber.has("MSISDN") && jsonNumber.has("Status")) {
                                        phoneNumbers.add(jsonNumber.getString("MSISDN"));
                                    }
                                }
                            }
                        }

                        // Example:
                        // {"MobileNumberAccounts":[{"MSISDN":"A"}],"MobiAccounts":[{"MSISDN":"B"}]}
                        // collects only "A", because the second entry has no Status, and returns
                        // SUCCESS_ONE_ACCOUNT after saving "A".
                        if (phoneNumbers.isEmpty()) {
                            return Constants.SUCCESS_NO_MOBILE_NUMBER;

                        } else if (phoneNumbers.size() == 1) {
                            String phone = phoneNumbers.get(0);
                            AccountHelper.saveSelectedNumber(AccountActivity.this, phone);
                            return Constants.SUCCESS_ONE_ACCOUNT;

                        } else {
                            // With several numbers the first collected one is still saved as the
                            // selected number before MobileSelectionActivity is opened.
                            String phone = phoneNumbers.get(0);
                            AccountHelper.saveSelectedNumber(AccountActivity.this, phone);
                            return Constants.SUCCESS_MULTIPLE_ACCOUNT;
                        }
                    } catch (Exception e) {
                        // After a parse or decode failure the code falls through to the final
                        // return null, which onPostExecute shows as a failed login.
                        Common.exception(e);
                    }
                } else {
                    Common.log("HTTP status not OK:" + urlConnection.getResponseCode() + " msg:" + urlConnection.getResponseMessage());
                    return ERROR_UNKNOWN;
                }
            } catch (Exception e) {
                Common.exception(e);
            }
            // Reached only after a caught exception; every successful path returns earlier.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The spinner shown in userPressedBtnLogin is hidden here for every result. null and
            // -1 (a non-200 profile answer) show the failure message.
            progressBar.setVisibility(View.GONE);

            if (result == null || result == ERROR_UNKNOWN) {
                llAlert.setVisibility(View.VISIBLE);
                tvAlert.setText("Prijava ni bila uspešna.");

            } else {
                // Each success code opens a different screen with the code in the "accountType"
                // extra and finishes this one. No numbers restarts AccountActivity, one number
                // opens AccountDetailActivity, and several open MobileSelectionActivity. Any other
                // value does nothing more, with the spinner already hidden.
                switch (result) {
                    case Constants.SUCCESS_NO_MOBILE_NUMBER:
                        Intent intent = new Intent(AccountActivity.this, AccountActivity.class);
                        intent.putExtra("accountType", Constants.SUCCESS_NO_MOBILE_NUMBER);
                        AccountActivity.this.startActivity(intent);
                        // overridePendingTransition must follow startActivity to apply to that
                        // transition; the multiple-account branch skips it and keeps the default
                        // animation.
                        AccountActivity.this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                        AccountActivity.this.finish();
                        break;
                    case Constants.SUCCESS_ONE_ACCOUNT:
                        Intent detailIntent = new Intent(AccountActivity.this, AccountDetailActivity.class);
                        detailIntent.putExtra("accountType", Constants.SUCCESS_ONE_ACCOUNT);
                        AccountActivity.this.startActivity(detailIntent);
                        AccountActivity.this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                        AccountActivity.this.finish();
                        break;
                    case Constants.SUCCESS_MULTIPLE_ACCOUNT:
                        Intent selectionIntent = new Intent(AccountActivity.this, MobileSelectionActivity.class);
                        selectionIntent.putExtra("accountType", Constants.SUCCESS_MULTIPLE_ACCOUNT);
                        AccountActivity.this.startActivity(selectionIntent);
                        AccountActivity.this.finish();
                        break;
                }

            }
        }

    }

    @Override
    public void responseLogin(int result) {
        // LoginTask.SUCCESS leaves the spinner visible and starts the profile fetch.
        // LoginTask.ERROR clears only the static credentials, so any saved by remember-me stay
        // stored. Any other value does nothing and leaves the spinner showing.
        switch (result) {

            case LoginTask.SUCCESS:
                new GetNadprijava().execute();
                break;
            case LoginTask.ERROR:
                // set users data to null
                AccountHelper.USERNAME = null;
                AccountHelper.PASSWORD = null;
                llAlert.setVisibility(View.VISIBLE);
                tvAlert.setText("Prijava ni bila uspešna.");
                progressBar.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Requests usage for the number that AccountHelper.getSelectedNumber returns. It returns null
     * when there is no cookie, -1 for a non-200 status, and null both after a 200 answer, whose
     * body is only logged, and after an exception.
     */
    class GetMobileUsageTask extends AsyncTask<Void, Void, Integer> {
        private HttpURLConnection urlConnection;
        private int statusHttp;
        private static final int ERROR_UNKNOWN = -1;

        @Override
        protected Integer doInBackground(Void... params) {
            try {

                String tsSessionCookie = AccountHelper.getTSsessionCookie(context);
                // Without a saved session cookie no request is made at all.
                if (tsSessionCookie == null) {
                    return null;
                }
                String usageUrl = "https://portal.example/api/mobile/usage/" + AccountHelper.getSelectedNumber(context);
                Common.log(usageUrl);

                URL myURL;
                myURL = new URL(usageUrl);

                urlConnection = (HttpURLConnection) myURL.openConnection();
                urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                urlConnection.setRequestProperty("Cookie", tsSessionCookie);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                statusHttp = urlConnection.getResponseCode();
                Common.log("statusCodeW1:" + statusHttp);
                if (statusHttp == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer jsonStr = new StringBuffer();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        jsonStr.append(line);
                    }

                    inputStream.close();
                    Common.log("" + jsonStr.toString());

                    statusHttp = HttpURLConnection.HTTP_OK;
                } else {
                    Common.log("HTTP status not OK:" + urlConnection.getResponseCode() + " msg:" + urlConnection.getResponseMessage());
                    return ERROR_UNKNOWN;
                }

            } catch (IOException e) {
                try {  // if catch check whether url was opened succes or failed.
                    Common.log("catchCode1");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception ex) {
                    Common.exception(ex);
                }
                Common.exception(e);

            } catch (Exception e) {
                try {
                    Common.log("catchCode2");
                    if (urlConnection != null) {
                        statusHttp = urlConnection.getResponseCode();
                    }
                } catch (Exception ex) {
                    Common.exception(ex);
                }
                Common.exception(e);
            }
            return null;
        }

    }
    //endTSsesionCookie

    //INSTRUCTION
    public void didPressBtnInstructions(View view) {

        // Next advances instructionIndex and redraws the walkthrough. Skip hides it, clears both
        // Common instruction flags and closes the activity.
        switch (view.getId()) {
            case R.id.btnInstructionNext:
                Common.log("Next");
                instructionIndex++;
                showInstruction();
                break;
            case R.id.btnInstructionSkip:
                Common.log("Ship");
                rlInstructionWrapper.setVisibility(View.GONE);
                Common.INSTRUCTION_MODE = false;
                Common.INSTRUCTION_MODE_SECOND = false;
                finish();
                break;
        }
    }

    /**
     * Example: onCreate sets the index to 1 and panel 1 shows; the first Next gives 2 and panel 2.
     * The second Next gives 3, which reaches the default case: the wrapper hides,
     * INSTRUCTION_MODE_SECOND becomes true and the activity finishes.
     */
    private void showInstruction() {
        if (rlInstructionWrapper.getVisibility() != View.VISIBLE) {
            rlInstructionWrapper.setVisibility(View.VISIBLE);
        }
        switch (instructionIndex) {
            case 1:
                rlInstructionView1.setVisibility(View.VISIBLE);
                rlInstructionView2.setVisibility(View.GONE);
                break;
            case 2:
                rlInstructionView1.setVisibility(View.GONE);
                rlInstructionView2.setVisibility(View.VISIBLE);
                break;
            default:
                rlInstructionWrapper.setVisibility(View.GONE);
                // Finishing the walkthrough sets INSTRUCTION_MODE_SECOND to true but leaves
                // Common.INSTRUCTION_MODE unchanged, unlike Skip, which sets both to false.
                Common.INSTRUCTION_MODE_SECOND = true;
                finish();
                break;
        }
    }

    /**
     * Html.fromHtml turns the <i> tags into italic spans, so the texts show as styled text rather
     * than raw markup.
     */
    private void setInstructionText() {
        tvInst1.setText(Html.fromHtml("Za pregled porabe vpišite svoj e-naslov in geslo za dostop do <i>Mojega Telekoma</i>."));
        tvInst2.setText(Html.fromHtml("Če gesla nimate, kliknite na povezavo <i>Še niste registrirani?</i>"));
        btnInstructionNext.setText("NAPREJ");
        btnInstructionSkip.setText("PRESKOČI");
    }
    // END INSTRUCTION
}
