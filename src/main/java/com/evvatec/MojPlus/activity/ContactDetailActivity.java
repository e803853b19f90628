/*
 * Shows one contact, read from the DBHandler by the id in the launch intent, and lets the user
 * call its mobile or home number or open the edit screen. The contact is reloaded on every resume,
 * so edits come back into view, and the screen closes if the contact no longer exists. Calling
 * needs the CALL_PHONE permission: the number is kept in a field before asking, so the permission
 * callback can place the same call once the permission is granted. While started, a broadcast
 * receiver shows or hides the alarm banner when the alarm starts or stops ringing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Contact;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends AppCompatActivity {

    private LinearLayout llAlert, llAlertAlarmClock;
    private RelativeLayout rlMobileWrapper, rlHomeWrapper;
    private TextView tvTitle, tvContactName, tvMobilePhone,
            tvMobileNumber, tvHomePhone, tvHomeNumber, tvAlert, tvAlertClock;
    private ImageView imgCallMobile, imgCallHome;
    private Button btnEdit;
    private Typeface fontReg, fontMd;
    private Contact contact;
    /**
     * Assigned near the end of onCreate; the click listeners read it only later, on a click.
     */
    private Context context;
    private DBHandler dbHandler;
    /**
     * Stays 0 when the intent has no extras, and is -1 when the extras lack the key.
     */
    private int contactId;
    /**
     * callingNumber outlives the permission request so the result callback knows which number to
     * dial; smsNumber is read only by the SMS permission branch.
     */
    private String name, smsNumber, callingNumber, contactPhoneId;
    private List<String> numbersArr;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_contact_detail);
        llAlert = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlert = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMobilePhone = (TextView) findViewById(R.id.tvMobilePhone);
        tvHomePhone = (TextView) findViewById(R.id.tvHomePhone);
        rlMobileWrapper = (RelativeLayout) findViewById(R.id.rlMobileWrapper);
        rlHomeWrapper = (RelativeLayout) findViewById(R.id.rlHomeWrapper);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        tvContactName = (TextView) findViewById(R.id.tvContactDetailName);
        tvMobileNumber = (TextView) findViewById(R.id.tvMobileNumber);
        tvHomeNumber = (TextView) findViewById(R.id.tvHomeNumber);
        imgCallMobile = (ImageView) findViewById(R.id.imgCallMobile);
        imgCallHome = (ImageView) findViewById(R.id.imgCallHome);

        // Opens the add screen in edit mode for this contact; onResume then refreshes the data
        // when the user comes back.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(context, ContactAddActivity.class);
                myIntent.putExtra("selectedMode", ContactAddActivity.MODE_EDIT);
                myIntent.putExtra("contactId", contactId);
                startActivity(myIntent);

            }
        });

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        imgCallMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.log("Calling Mobile");

                // Stored before the permission check so onRequestPermissionsResult can call this
                // number after a grant.
                callingNumber = contact.getMobilePhoneNumber();

                int hasCallPhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
                if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    // The explanation toast appears only when the system asks for a rationale, but
                    // the permission is requested either way and the call waits for the result.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ContactDetailActivity.this, Manifest.permission.CALL_PHONE)) {
                        // Show an explanation to the user
                        Common.toastForUser(context, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
                    }
                    ActivityCompat.requestPermissions(ContactDetailActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            CALL_PHONE_PERMISSION_REQUEST_CODE);
                    return;
                } else {
                    Common.call(context, callingNumber);
                }
            }
        });

        imgCallHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.log("calling Home");

                // Same flow as the mobile icon, but with the home number.
                callingNumber = contact.getHomePhoneNumber();

                Common.log("home:" + callingNumber);

                int hasCallPhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
                if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ContactDetailActivity.this, Manifest.permission.CALL_PHONE)) {
                        Common.toastForUser(context, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
                    }
                    ActivityCompat.requestPermissions(ContactDetailActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            CALL_PHONE_PERMISSION_REQUEST_CODE);
                    return;
                } else {
                    Common.call(context, callingNumber);
                }
            }
        });

        context = this;
        dbHandler = DBHandler.getInstance(this);
        numbersArr = new ArrayList<>();

        // Read here, used by showContactData on each resume.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            contactId = extras.getInt("contactId",-1);
        }


        setFonts();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Built on every start and unregistered in onStop, so the banner reacts only while the
        // screen is visible.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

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

        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // A ring that began before registration never reaches the receiver, so the service's
        // static flag is checked directly.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }
    }

    /**
     * Reloading here, rather than in onCreate, picks up edits made in the edit screen and detects
     * deleted contacts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showContactData();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Medium weight for the title, name, numbers and edit button; regular weight for the phone
     * labels.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        tvContactName.setTypeface(fontMd);
        tvMobilePhone.setTypeface(fontReg);
        tvMobileNumber.setTypeface(fontMd);
        tvHomePhone.setTypeface(fontReg);
        tvHomeNumber.setTypeface(fontMd);
        btnEdit.setTypeface(fontMd);
    }

    /**
     * Each number row is shown only when the value is non-null, non-empty and not the literal text
     * "null"; for example, a stored "null" hides the home row. A missing contact closes the
     * screen.
     */
    private void showContactData(){
        contact = dbHandler.getContact(contactId);

        if(contact != null){
            tvContactName.setText(contact.getNameSurname());
            if (contact.getMobilePhoneNumber() != null && !contact.getMobilePhoneNumber().equals("null") && !contact.getMobilePhoneNumber().isEmpty()) {
                tvMobilePhone.setVisibility(View.VISIBLE);
                rlMobileWrapper.setVisibility(View.VISIBLE);
                tvMobileNumber.setText(contact.getMobilePhoneNumber());
            }else {
                tvMobilePhone.setVisibility(View.GONE);
                rlMobileWrapper.setVisibility(View.GONE);
            }
            if (contact.getHomePhoneNumber() != null && !contact.getHomePhoneNumber().equals("null") && !contact.getHomePhoneNumber().isEmpty()) {
                tvHomePhone.setVisibility(View.VISIBLE);
                rlHomeWrapper.setVisibility(View.VISIBLE);
                tvHomeNumber.setText(contact.getHomePhoneNumber());
            } else {
                tvHomePhone.setVisibility(View.GONE);
                rlHomeWrapper.setVisibility(View.GONE);
            }
        } else {
            Common.log("Contact was deleted");
            finish();
        }
    }

    // mark: Permissions
    final int CALL_PHONE_PERMISSION_REQUEST_CODE = 12;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int SEND_MESSAGE_PERMISSION_REQUEST_CODE = 13;

    /**
     * Only the first result is checked, since each request asks for one permission; empty arrays
     * from a cancelled request count as denied and show the explanation toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == CALL_PHONE_PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, can place all call
                Common.call(context, callingNumber);

            } else {
                // permission denied, notify user.
                Common.toastForUser(context, "Aplikacija potrebuje dovoljenje za klicanje va\u0161ih kontaktov.");
            }
        } else if (requestCode == SEND_MESSAGE_PERMISSION_REQUEST_CODE) {
            // send SMS message
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, can send SMS message
                Common.sendSms(context, smsNumber);

            } else {
                // permission denied, notify user.
                Common.toastForUser(context, "Aplikacija potrebuje dovoljenje, da lahko po\u0161lja sporo\u010dila.");
            }
        } else {
            // Any other request code goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every close button hides both banners; only the off and yes buttons also stop the sound
     * service.
     */
    public void didPressBtnCloseAlert(View v) {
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
     * Shows the ringing banner with a fixed message.
     */
    private void alertAlarmClock() {
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }
}
