/*
 * Lists the user's mobile numbers and lets the user pick one. Each onResume with Wi-Fi starts a
 * NadprijavaTask, and its result comes back through responseNadprijava, which refills numbersArr
 * from AccountHelper. A tap saves the number, marks it in the list and closes the screen. If the
 * intent's accountType is SUCCESS_MULTIPLE_ACCOUNT, the tap also opens AccountDetailActivity. A
 * receiver registered between onStart and onStop shows or hides an alarm-clock banner, and the
 * banner buttons stop DEAlarmService.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.NadprijavaTask;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.interfaces.INadprijava;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class MobileSelectionActivity extends AppCompatActivity implements INadprijava {

    private ListView listView;
    /**
     * Backing list shared by reference with the adapter. responseNadprijava clears and refills
     * this same instance, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private List<Selection> numbersArr;
    private MobileSelectionAdapter adapter;
    /**
     * Set only in onCreate from the accountType extra. When true, no row is pre-checked and a tap
     * also opens AccountDetailActivity.
     */
    private boolean isMultipleAccountsFirstSelection = false;

    private Context context;

    private TextView tvTitle;
    private TextView tvSubtitle;
    private Typeface fontMd;
    private Typeface fontReg;

    private LinearLayout llAlert;
    private TextView tvAlert;
    private LinearLayout llAlertAlarmClock;
    private TextView tvAlertClock;

    //broadcast receiver
    private BroadcastReceiver _broadcastReceiver;

    //progress
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_mobile_selection);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#00AFE6"), PorterDuff.Mode.MULTIPLY);

        llAlert = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlert = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);

        listView = (ListView) findViewById(R.id.lvMobileSelection);
        numbersArr = new ArrayList<>();
        context = this;

        // The adapter receives the numbersArr instance itself, not a copy of its contents.
        adapter = new MobileSelectionAdapter(this, R.layout.row_mobile_selection, numbersArr);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes numbersArr directly, which works because the adapter is backed
                // by the same list.
                Selection selection = numbersArr.get(position);
                Common.log("nn_" + selection.getMobileNumber());
                // The choice is persisted before the check marks change, so it is stored even
                // though finish() follows right away.
                AccountHelper.saveSelectedNumber(context, selection.getMobileNumber());

                //izbrisem check od vseh elementov in naredim check na izbran element
                for (Selection sel : numbersArr) {
                    // Rows are matched by number string, not by position. For a list [X, Y, X],
                    // tapping the first X checks both X rows.
                    if (selection.getMobileNumber().equals(sel.getMobileNumber())) {
                        sel.setChecked(true);
                    } else {
                        sel.setChecked(false);
                    }
                }
                adapter.notifyDataSetChanged();
                // The activity finishes in both cases. In first-selection mode it hands over to
                // AccountDetailActivity instead of returning to the caller.
                if (isMultipleAccountsFirstSelection) {
                    Intent intent = new Intent(context, AccountDetailActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setFonts();

        try {
            // getExtras() returns null when the intent carries no extras. The getInt call then
            // throws, the catch logs it, and isMultipleAccountsFirstSelection stays false.
            Bundle extras = getIntent().getExtras();
            int accountType = extras.getInt("accountType", -1);
            if (accountType == Constants.SUCCESS_MULTIPLE_ACCOUNT) {
                isMultipleAccountsFirstSelection = true;
            }
        } catch (Exception ex) {
            Common.exception(ex);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        //broadcast receiver
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context localContext, Intent callerIntent) {
                // compareTo returning 0 means the action string is exactly this value.
                if (callerIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {

                    alertAlarmClock();

                } else if (callerIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {

                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);

                }  else if (callerIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {

                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);

                }
            }
        };

        // Register intents
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        // Registration happens in onStart and unregistration in onStop, so alarm broadcasts only
        // reach this screen while it is visible.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // Catches an alarm that was already ringing before the receiver existed, since its
        // broadcast would have been missed.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Data is fetched only over Wi-Fi. Otherwise the user gets a toast and the list keeps
        // whatever rows it already had.
        if (Common.isWifiConnected(this)) {
            fetchData();
        } else {
            Common.toastForUser(this, "Ste brez spletne povezave.");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister the alarm receiver
        if (_broadcastReceiver != null) {
            // onStart always assigns the receiver before onStop can run, so it is the instance
            // registered there.
            unregisterReceiver(_broadcastReceiver);
        }
    }

    /**
     * fontMd is also read by the adapter's getView, so it has to be loaded in onCreate before any
     * rows are drawn.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        tvSubtitle.setTypeface(fontMd);
    }

    private void fetchData() {
        // The spinner stays visible until responseNadprijava hides it, whatever the status.
        progressBar.setVisibility(View.VISIBLE);
        // The activity is passed both as the context and as the INadprijava callback that receives
        // the result.
        NadprijavaTask nadprijavaTask = new NadprijavaTask(this, this);
        nadprijavaTask.execute();
    }

    @Override
    public void responseNadprijava(int status) {
        progressBar.setVisibility(View.GONE);

        // On any status other than SUCCESS the spinner is hidden but the list is left unchanged.
        if (status == NadprijavaTask.SUCCESS) { //ni napake

            String selectedNumber = AccountHelper.getSelectedNumber(context);
            ArrayList<String> list = AccountHelper.getNadprijavaMobileNumbers(this, AccountHelper.USERNAME);
            // The list is cleared first so repeated onResume fetches don't duplicate rows.
            numbersArr.clear();
            for (String number : list) {
                Selection selection = new Selection();
                selection.setMobileNumber(number);
                // A row is checked only when a saved number exists, it equals this number, and
                // this is not the first selection. Example: saved X and list [X, Y] gives X
                // checked and Y unchecked. In first-selection mode both are unchecked.
                if (!(selectedNumber == null || !selectedNumber.equals(number)) && !isMultipleAccountsFirstSelection) {
                    selection.setChecked(true);
                } else {
                    selection.setChecked(false);
                }
                numbersArr.add(selection);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both banners are hidden first. Either alert button id then stops DEAlarmService, and any
     * other id only hides the banners.
     */
    public void didPressBtnCloseAlert(View v) {

        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        switch (v.getId()) {
            //budilka
            case R.id.flAlertAlarmOff:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;

            //reg merilo
            case R.id.flAlertYES:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;

            default:
                break;
        }
    }

    /**
     * Only the alarm-clock banner is shown. llAlert keeps its current visibility.
     */
    private void alertAlarmClock() {
        // Alert
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    //class
    class Selection {

        /**
         * One list row: the number text plus a check flag. Both stay null/false until set.
         */
        private String mobileNumber = null;
        private boolean isChecked = false;

        public Selection() {
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    // Adapter
    class MobileSelectionAdapter extends ArrayAdapter {

        public MobileSelectionAdapter(Context context, int layoutResourceId, List<Selection> objects) {
            super(context, layoutResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_mobile_selection, parent, false);

            ImageView imgSelection = (ImageView) row.findViewById(R.id.imgMobileSelection);
            TextView tvMobileSelection = (TextView) row.findViewById(R.id.tvMobileSelection);
            tvMobileSelection.setTypeface(fontMd);

            Selection rowItem = numbersArr.get(position);
            tvMobileSelection.setText(rowItem.getMobileNumber());

            // The row image reflects the isChecked flag that the click handler or
            // responseNadprijava set before notifyDataSetChanged.
            if (rowItem.isChecked) {
                imgSelection.setImageResource(R.mipmap.izbrano);
            } else {
                imgSelection.setImageResource(R.mipmap.neizbrano);
            }
            return row;
        }
    }
}
