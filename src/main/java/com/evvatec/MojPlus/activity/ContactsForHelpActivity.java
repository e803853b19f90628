/*
 * Shows a two-row list of help phone numbers, footer buttons for contact import, the about screen
 * and login or logout, and an alarm-clock banner. onCreate builds the views and the adapter.
 * onResume works out the login state from AccountHelper and registers a broadcast receiver that
 * shows or hides the banner, and onPause unregisters it. Tapping a row's icon stores that row's
 * number in callingNumber, logs an analytics event, and then either calls at once or requests
 * CALL_PHONE. When the permission is granted, onRequestPermissionsResult dials the same stored
 * callingNumber. The Common instruction-mode flags make the screen close itself.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.LogoutTask;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.interfaces.ILogout;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ILogout so that LogoutTask can report back through logoutDidFinish, which resets the
 * login button.
 */
public class ContactsForHelpActivity extends AppCompatActivity implements ILogout {
    /* Attributes */
    // View
    private LinearLayout llAlertButtons, llAlertAlarmClock;
    /**
     * llAlertButtons and llAlertAlarmClock are hidden together whenever the alarm stops or an
     * alert is closed, but this screen only ever shows llAlertAlarmClock.
     */
    private TextView tvAlertButtons, tvAlertClock;
    private TextView tvTitle, tvBelowLV;
    private Button btnImportContacts, btnAbout, btnLoginLogout;
    // Helpers
    private ListView listView;
    private HelpNumbersAdapter adapter;
    /**
     * Backing list shared by the adapter and the row click listeners; a row's position indexes
     * both its title choice and its number.
     */
    private List<String> helpNumbersArr;

    /**
     * Set by a row click just before the permission request, and read again in
     * onRequestPermissionsResult once the user answers.
     */
    private String callingNumber;
    // Context
    private Context context;

    /**
     * True only when leaving through the cancel area or the back key; onPause uses it to pick the
     * closing transition.
     */
    private boolean isBackAnimation;

    // Fonts
    private Typeface fontMd;
    private Typeface fontReg;

    /**
     * Decides whether the login button starts a logout or opens the login screen.
     */
    private boolean isLogedIn;

    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    /* Life Cycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up through Fabric before any view work, so later failures in onCreate
        // are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_contacts_for_help);

        context = this;

        // Init helpers
        helpNumbersArr = new ArrayList<>();
        // Order matters: index 0 gets the first row title and first analytics event, index 1 gets
        // the second.
        helpNumbersArr.add("080 8000");
        helpNumbersArr.add("080 1000");

        // Init views
        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvBelowLV = (TextView) findViewById(R.id.tvBelowLV);
        btnImportContacts = (Button) findViewById(R.id.btnImportContacts);
        btnAbout = (Button) findViewById(R.id.btnAbout);
        btnLoginLogout = (Button) findViewById(R.id.btnLoginLogout);

        listView = (ListView) findViewById(R.id.lvHelpNumber);
        // Each row is inflated by getView from row_help_number; the adapter's count comes from
        // helpNumbersArr, so two rows.
        adapter = new HelpNumbersAdapter(this, R.layout.row_help_number,  helpNumbersArr);
        listView.setAdapter(adapter);

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so the following onPause plays the custom back transition.
                isBackAnimation = true;
                finish();
            }
        });

        /* Setup user interface */
        isLogedIn = false;
        // Must run after the views are found, because it sets typefaces on them; it also assigns
        // fontMd and fontReg, which the adapter rows read.
        setFonts();

        // finish() only schedules the close, so the analytics setup below still runs.
        if (Common.INSTRUCTION_MODE_CLOSE) { finish(); }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        // The event name and its single parameter use the same string.
        bundle.putString("hamburger_meni", "hamburger_meni");
        mFirebaseAnalytics.logEvent("hamburger_meni", bundle);
    }

    /**
     * Loads both fonts from assets on each call and applies the medium weight to the title,
     * caption and all three footer buttons.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        tvTitle.setTypeface(fontMd);
        tvBelowLV.setTypeface(fontMd);
        btnImportContacts.setTypeface(fontMd);
        btnAbout.setTypeface(fontMd);
        btnLoginLogout.setTypeface(fontMd);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Reset so that a pause caused by opening another screen keeps the default transition.
        isBackAnimation = false;
        /* setup loges */
        if (AccountHelper.isRememberMe(this) || (AccountHelper.USERNAME != null && AccountHelper.PASSWORD != null)) {
            // Reached when remember-me is set or both AccountHelper.USERNAME and PASSWORD are
            // non-null; a username with a null password falls to the else branch.
            isLogedIn = true;
            btnLoginLogout.setText("ODJAVA");
        }
        else { // Logout
            isLogedIn = false;
            btnLoginLogout.setText("PRIJAVA");
        }

        /* Register Observers */
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matches on the action string: the ringing action shows the alarm banner, and the
                // stop action hides both banners.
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
        // A new receiver is built and registered on every resume; onPause unregisters it, so the
        // two calls stay paired.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // The receiver only sees broadcasts sent from now on, so an alarm that is already ringing
        // is detected through DEAlarmService.isPlayingSound.
        if (DEAlarmService.isPlayingSound) { alertAlarmClock(); }

        // In instruction mode the screen closes itself on every resume.
        if (Common.INSTRUCTION_MODE)  {finish(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The custom transition applies only when the cancel area or the back key set the flag.
        if (isBackAnimation)
            overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);

        if (_broadcastReceiver != null) { unregisterReceiver(_broadcastReceiver); }
    }

    @Override
    public void onBackPressed() {
        // Set before super so that the onPause triggered by leaving uses the back transition.
        isBackAnimation = true;
        super.onBackPressed();
    }

    /* Actions */
    public void didPressBtnFooter(View v) {
        // Dispatches on the clicked view's id; other ids do nothing.
        switch (v.getId()) {
            case R.id.btnImportContacts:
                Intent importContactsIntent = new Intent(this, ContactImportActivity.class);
                startActivity(importContactsIntent);
                break;

            case R.id.btnAbout:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;

            case R.id.btnLoginLogout:
                if (isLogedIn) {
                    // Passes this activity both as the context and as the ILogout callback; the
                    // label changes only when logoutDidFinish is called.
                    LogoutTask.logout(this, this);
                } else {
                    // Show login
                    Intent intent = new Intent(this, AccountActivity.class);
                    startActivity(intent);
                    // The transition is applied right after startActivity; finish then removes
                    // this screen, so backing out of login does not return here.
                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    finish();
                }
                break;
        }
    }

    @Override
    public void logoutDidFinish() {
        btnLoginLogout.setText("PRIJAVA");
        isLogedIn = false;
    }

    /* Call View Helpers Methods  */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The request code used by the row click; callingNumber still holds the number from
            // that click.
            case Constants.PERMISSION_PHONE:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, place the call
                    Common.call(context, callingNumber);

                } else {
                    // Permission denied
                    Common.toastForUser(context, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
                }
                return;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    /* Helper Methods */
    public void didPressBtnCloseAlert(View v) {
        // Both banners are hidden for any button; only the alarm-off and yes ids also stop
        // DEAlarmService.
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
     * Shows only the alarm-clock banner and leaves llAlertButtons as it is.
     */
    private void alertAlarmClock() {
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }


    /* ListView Adapter */
    class HelpNumbersAdapter extends ArrayAdapter {

        public HelpNumbersAdapter(Context context, int resource, List<String> PhoneArr) {
            super(context, resource, PhoneArr);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View rowView= inflater.inflate(R.layout.row_help_number, parent, false);
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvRowTitle);
            TextView tvNumber = (TextView) rowView.findViewById(R.id.tvHelpNumber);
            ImageView imgNumber = (ImageView) rowView.findViewById(R.id.imgHelpNumber);

            tvTitle.setTypeface(fontMd);
            tvNumber.setTypeface(fontReg);

            String title = "";
            // Position 0 gets the first title and every other position gets the second; with two
            // numbers, each title is used once.
            switch (position) {
                case 0:
                    title = "KONTAKT ZA POMO\u010c";
                    break;
                default:
                    title = "TEHNI\u010cNA POMO\u010c";
                    break;
            }

            tvTitle.setText(title);
            tvNumber.setText(helpNumbersArr.get(position));

            /* Implementing Listeners */
            imgNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured as final, so the listener reads this row's number when
                    // it is tapped.
                    callingNumber = helpNumbersArr.get(position);
                    // Logs a separate analytics event for each of the two rows; any further
                    // position would log nothing.
                    switch (position) {
                        case 0:
                            Bundle bundle = new Bundle();
                            bundle.putString("kontakt_pomoc_0808000", "kontakt_pomoc_0808000");
                            mFirebaseAnalytics.logEvent("kontakt_pomoc_0808000", bundle);
                            break;
                        case 1:
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("tehnicna_podpora_0801000", "tehnicna_podpora_0801000");
                            mFirebaseAnalytics.logEvent("tehnicna_podpora_0801000", bundle1);
                            break;
                    }

                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The rationale toast is only extra information, and the permission
                        // request below is made either way.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ContactsForHelpActivity.this,
                                Manifest.permission.CALL_PHONE)) {
                            Common.toastForUser(context, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
                        }
                        // The answer arrives asynchronously in onRequestPermissionsResult under
                        // Constants.PERMISSION_PHONE.
                        ActivityCompat.requestPermissions(ContactsForHelpActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                Constants.PERMISSION_PHONE);
                    } else {
                        // Permission already held, so the stored number is dialled at once.
                        Common.call(context, callingNumber);
                    }
                }
            });

            return rowView;
        }
    }
    /* Observers */
    private BroadcastReceiver _broadcastReceiver;
}
