/*
 * A dial pad screen where twelve square keys append characters to tvCallingNumber, which is the
 * only place the typed number lives. Each footer press first copies that text into callingNumber.
 * The press then deletes the last character, opens ContactAddActivity with the number, or dials it
 * once CALL_PHONE is granted, in which case onRequestPermissionsResult dials the same stored
 * value. A broadcast receiver registered in onStart and removed in onStop shows or hides an
 * alarm-clock banner while the screen is visible.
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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

public class KeypadActivity extends AppCompatActivity {
    private LinearLayout llAlert, llAlertAlarmClock;
    private TextView tvAlert, tvAlertClock;
    private TextView tvTitle, tvCallingNumber, tvOne, tvTwo, tvThree, tvFour, tvFive, tvSix, tvSeven, tvEight, tvNine, tvZero, tvStar, tvHash;
    private Button btnFooterDelete, btnFooterSave, btnFooterCall;

    /**
     * Snapshot of the display taken at each footer press; the permission result callback dials
     * this value, so it must not change between the request and the answer.
     */
    private String callingNumber;

    // Fonts
    private Typeface fontMd;
    private Typeface fontReg;

    /* Life Cycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up through Fabric before the layout is inflated.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_keypad);

        /* Setup user interface */
        // Alert
        llAlert = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlert = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvOne = (TextView) findViewById(R.id.tvOne);
        tvTwo = (TextView) findViewById(R.id.tvTwo);
        tvThree = (TextView) findViewById(R.id.tvThree);
        tvFour = (TextView) findViewById(R.id.tvFour);
        tvFive = (TextView) findViewById(R.id.tvFive);
        tvSix = (TextView) findViewById(R.id.tvSix);
        tvSeven = (TextView) findViewById(R.id.tvSeven);
        tvEight = (TextView) findViewById(R.id.tvEight);
        tvNine = (TextView) findViewById(R.id.tvNine);
        tvZero = (TextView) findViewById(R.id.tvZero);
        tvStar = (TextView) findViewById(R.id.tvStar);
        tvHash = (TextView) findViewById(R.id.tvHash);

        btnFooterDelete = (Button) findViewById(R.id.btnFooterDelete);
        btnFooterSave = (Button) findViewById(R.id.btnFooterSave);
        btnFooterCall = (Button) findViewById(R.id.btnFooterCall);

        tvCallingNumber = (TextView) findViewById(R.id.tvCallingNumber);

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The display starts empty, because keypad presses append to whatever text it holds.
        tvCallingNumber.setText("");
        setFonts();

        // For example, if Common.getScreenWidth returns 1080 and the 40 dp margin converts to 120
        // px, width is 960 and rlWidth is 192, so each key is 192 px square.
        int width = Common.getScreenWidth(this) - (int) Common.convertDpToPixel(40,this) ;
        // Each key takes a fifth of the available width
        int rlWidth = (int)(width * 0.2);

        // Three shared LayoutParams objects define the columns: left uses the default position,
        // center adds CENTER_HORIZONTAL, and right adds ALIGN_PARENT_RIGHT. Each object is applied
        // to four keys.
        RelativeLayout.LayoutParams paramsLeft = new RelativeLayout.LayoutParams(rlWidth, rlWidth);
        RelativeLayout.LayoutParams paramsCenter = new RelativeLayout.LayoutParams(rlWidth, rlWidth);
        paramsCenter.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams(rlWidth, rlWidth);
        paramsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tvOne.setLayoutParams(paramsLeft);
        tvTwo.setLayoutParams(paramsCenter);
        tvThree.setLayoutParams(paramsRight);
        tvFour.setLayoutParams(paramsLeft);
        tvFive.setLayoutParams(paramsCenter);
        tvSix.setLayoutParams(paramsRight);
        tvSeven.setLayoutParams(paramsLeft);
        tvEight.setLayoutParams(paramsCenter);
        tvNine.setLayoutParams(paramsRight);
        tvStar.setLayoutParams(paramsLeft);
        tvZero.setLayoutParams(paramsCenter);
        tvHash.setLayoutParams(paramsRight);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is built on each start and unregistered in onStop, so banner updates
        // arrive only while the screen is visible.
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The ringing action shows the alarm banner, and the stop action hides both
                // banners.
                if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    alertAlarmClock();
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // The receiver misses broadcasts sent before it was registered, so a sound already playing
        // is picked up from DEAlarmService.isPlayingSound.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        if (_broadcastReceiver != null) { unregisterReceiver(_broadcastReceiver); }
    }

    /**
     * Loads both fonts from assets; the regular weight goes on the display and all twelve keys,
     * and the medium weight goes on the title and the footer buttons.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        tvTitle.setTypeface(fontMd);
        tvCallingNumber.setTypeface(fontReg);
        tvOne.setTypeface(fontReg);
        tvTwo.setTypeface(fontReg);
        tvThree.setTypeface(fontReg);
        tvFour.setTypeface(fontReg);
        tvFive.setTypeface(fontReg);
        tvSix.setTypeface(fontReg);
        tvSeven.setTypeface(fontReg);
        tvEight.setTypeface(fontReg);
        tvNine.setTypeface(fontReg);
        tvZero.setTypeface(fontReg);
        tvStar.setTypeface(fontReg);
        tvHash.setTypeface(fontReg);
        btnFooterDelete.setTypeface(fontMd);
        btnFooterSave.setTypeface(fontMd);
        btnFooterCall.setTypeface(fontMd);
    }

    /* Keypad Mechanism */
    public void didPressBtnKeyboard(View v) {
        Common.log("didPressBtnKeyboard pressed");
        // Deleting the last character hides the display, and the next key press makes it visible
        // again.
        if (tvCallingNumber.getVisibility() == View.INVISIBLE) {
            tvCallingNumber.setVisibility(View.VISIBLE);
        }

        // The current text is read from the display, and each case appends one character; for
        // example, "08" plus tvOne gives "081". An unknown id leaves the text unchanged.
        String number = tvCallingNumber.getText().toString();

        switch (v.getId()) {
            case R.id.tvOne:
                Common.log("tvOne");
                number += "1";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvTwo:
                Common.log("tvTwo");
                number += "2";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvThree:
                Common.log("tvThree");
                number += "3";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvFour:
                Common.log("tvFour");
                number += "4";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvFive:
                Common.log("tvFive");
                number += "5";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvSix:
                Common.log("tvSix");
                number += "6";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvSeven:
                Common.log("tvSeven");
                number += "7";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvEight:
                Common.log("tvEight");
                number += "8";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvNine:
                Common.log("tvNine");
                number += "9";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvStar:
                Common.log("tvStar");
                number += "*";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvZero:
                Common.log("tvZero");
                number += "0";
                tvCallingNumber.setText(number);
                break;
            case R.id.tvHash:
                Common.log("tvHash");
                number += "#";
                tvCallingNumber.setText(number);
                break;
        }
    }


    /* Actions */
    public void didPressBtnFooter(View v) {
        // The display text is the source of truth, and it is copied here so that call() and the
        // permission callback see the same value.
        callingNumber = tvCallingNumber.getText().toString();
        // With an empty display, all three footer buttons do nothing, so Save and Call are never
        // started with an empty number.
        if (callingNumber == null || callingNumber.isEmpty()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnFooterDelete:
                if (!callingNumber.isEmpty()) {
                    // Remove last character
                    Common.log("old:" + callingNumber);
                    // For example, "0801" becomes "080".
                    callingNumber = callingNumber.substring(0, callingNumber.length()-1); //Cuts string, vsebuje samo od 0 do x-2, kjer je x velikost stringa
                    Common.log("new" + callingNumber);

                    // Removing the only character hides the display until the next keypad press.
                    if (callingNumber.isEmpty()) {
                        tvCallingNumber.setText("");
                        tvCallingNumber.setVisibility(View.INVISIBLE);
                    } else {
                        tvCallingNumber.setText(callingNumber);
                    }
                }
                break;

            case R.id.btnFooterSave:
                // Save Contact
                Intent intent = new Intent(this, ContactAddActivity.class);
                // ContactAddActivity receives the create-from-number mode and the current number
                // as extras.
                intent.putExtra("selectedMode", ContactAddActivity.MODE_CREATE_FROM_CALLING_NUMBER);
                intent.putExtra("callingNumber", callingNumber);
                startActivity(intent);
                break;

            case R.id.btnFooterCall:
                // Call Number
                call();
                break;
        }
    }
    /* Calling Actions */
    private void call() {
        // Without CALL_PHONE, the call is deferred to onRequestPermissionsResult; with it, the
        // number is dialled at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                Common.toastForUser(this, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
            }
            // The request is asynchronous, and the answer is handled in onRequestPermissionsResult
            // under Constants.PERMISSION_PHONE.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    Constants.PERMISSION_PHONE);
        } else {
            Common.call(this, callingNumber);
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_PHONE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and shows the same toast.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, place the call
                    Common.call(this, callingNumber);

                } else {
                    // Permission denied
                    Common.toastForUser(this, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
                }
                return;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /* Alert adapter helpers */
    public void didPressBtnCloseAlert(View v) {
        // Both banners are hidden for any button; only the alarm-off and yes ids also stop
        // DEAlarmService.
        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.flAlertAlarmOff:
            case R.id.flAlertYES:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;

        }
    }
    /**
     * Shows only the alarm-clock banner; llAlert is not touched here.
     */
    private void alertAlarmClock() {
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }
    /* Observers */
    private BroadcastReceiver _broadcastReceiver;
}
