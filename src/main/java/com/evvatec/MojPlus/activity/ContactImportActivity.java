/*
 * Lets the user pick phone contacts and store them in the app's database. Once READ_CONTACTS is
 * granted, contacts from ContactHelper fill contactsArr, the master list, and filterContactsArr,
 * the displayed subset that the search box rebuilds on each keystroke. Both lists hold the same
 * Contact objects, so a selected flag toggled by a tap survives filtering. The import button
 * matches selected contacts against DBHandler's contacts by name and phone id, adds the new ones,
 * updates numbers on the matches, and stores the count of added contacts through ContactHelper.
 * While the activity is started, a broadcast receiver shows or hides an alarm-clock banner whose
 * buttons can stop DEAlarmService.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.ContactHelper;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Contact;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ContactImportActivity extends AppCompatActivity {

    /**
     * Created anew in every onStart and unregistered in onStop, so it only receives while the
     * activity is started.
     */
    private BroadcastReceiver _broadcastReceiver;
    private DBHandler dbHandler;
    /**
     * Master list in the order ContactHelper returned it; import and select-all walk this list,
     * not the filtered one.
     */
    private List<Contact> contactsArr;
    /**
     * The adapter's backing list, so list positions index into this list.
     */
    private List<Contact> filterContactsArr;
    private ContactImportAdapter adapter;
    private ListView listView;
    private EditText etSearchContact;
    private LinearLayout llImportAll, llAlert, llAlertImportFinish, llAlertAlarmClock;
    private TextView tvAlert, tvAlertImportFinish, tvAlertClock, tvTitle, tvCheck;
    private ImageView imgImportAll;
    /**
     * Toggled by the "all" row and starts false in onCreate.
     */
    private boolean isImportAll;
    /**
     * Count of contacts added since onCreate. It is not reset between import presses, so two
     * presses that add 2 and then 3 contacts store 5.
     */
    private int numberOfImportedContacts;
    private Button btnCancelDelete, btnImport;
    private Typeface fontMd, fontReg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_contact_import);

        llAlert = findViewById(R.id.llAlert);
        tvAlert = findViewById(R.id.tvAlert);
        llAlertImportFinish = findViewById(R.id.llAlertImportFinish);
        tvAlertImportFinish = findViewById(R.id.tvAlertImportFinish);
        llAlertAlarmClock = findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = findViewById(R.id.tvAlertClock);
        etSearchContact = findViewById(R.id.etSearchContact);
        listView = findViewById(R.id.listViewImportContacts);
        llImportAll = findViewById(R.id.llImportAll);
        imgImportAll = findViewById(R.id.imgImportAll);

        contactsArr = new ArrayList<>();
        filterContactsArr = new ArrayList<>();

        tvTitle = findViewById(R.id.tvTitle);
        tvCheck = findViewById(R.id.tvCheck);
        btnCancelDelete = findViewById(R.id.imgCancelDelete);
        btnImport = findViewById(R.id.btnImport);

        // The adapter holds filterContactsArr itself, so filtering or loading mutates that list
        // and then calls notifyDataSetChanged to redraw.
        adapter = new ContactImportAdapter(this, R.layout.row_contact_import, filterContactsArr);
        LinearLayout llCancel = findViewById(R.id.llCancel);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the filtered list that is on screen; the object is shared with
                // contactsArr, so the toggle is seen there too.
                Contact contact = filterContactsArr.get(position);
                contact.setSelected(!contact.isSelected());
                adapter.notifyDataSetChanged();
            }
        });

        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isImportAll = false;
        llImportAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectAll and unSelectAll change every contact in contactsArr, including those
                // hidden by the current search text.
                isImportAll = !isImportAll;

                if (isImportAll) {
                    selectAll();
                    imgImportAll.setImageResource(R.mipmap.izbrano);
                } else {
                    unSelectAll();
                    imgImportAll.setImageResource(R.mipmap.neizbrano);
                }
            }
        });

        etSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                Common.log("textChange:" + text);
                // The filtered list is rebuilt from contactsArr in its original order, comparing
                // both sides lower-cased. Empty text keeps every contact, because contains("") is
                // true.
                filterContactsArr.clear();
                for (Contact c : contactsArr) {
                    if (c.getNameSurname().toLowerCase().contains(text.toLowerCase())) {
                        filterContactsArr.add(c);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        etSearchContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed after hiding the keyboard; returning false
                // leaves other actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // HIDE KEYBOARD
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        dbHandler = DBHandler.getInstance(this);

        numberOfImportedContacts = 0;
        // The stored import count is reset to zero on every create, before any import happens.
        ContactHelper.setNumberOfImportedContacts(this, 0);

        setFonts();
    }

    /**
     * Loads both fonts from assets and applies the medium one to the header views; fontMd is also
     * applied to each list row in ContactImportAdapter.getView.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        etSearchContact.setTypeface(fontMd);
        tvCheck.setTypeface(fontMd);
        btnCancelDelete.setTypeface(fontMd);
        btnImport.setTypeface(fontMd);
    }

    @Override
    protected void onStart() {
        super.onStart();

        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning zero means the action equals the string exactly. A ringing
                // action shows the alarm banner, and a stop action hides both alert containers.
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

        // Registered once per action filter, so each action reaches the same receiver.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // Covers an alarm that was already ringing before this receiver was registered, since its
        // broadcast would have been missed.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }

        // Contacts load only once READ_CONTACTS is granted, and only while the list is still empty,
        // so a later start keeps the list and its selection. Otherwise a request is sent with code
        // 14 and loading continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            Common.log("->");
            // The explanatory toast appears only when the system says a rationale should be shown;
            // the permission request is sent either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                Common.toastForUser(this, "Aplikacija potrebuje dovoljenje, da lahko dostopa do va\u0161ih kontaktov.");


                Common.log("->>");
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    Constants.PERMISSION_READ_CONTACTS);
        } else if (contactsArr.isEmpty()) {
            // Loads only when the list is empty, because getContactsFromPhone appends without
            // clearing and a later onStart would otherwise add duplicates.
            getContactsFromPhone();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this._broadcastReceiver != null) {
            unregisterReceiver(this._broadcastReceiver);
        }
    }

    /**
     * Click handler for the import and cancel buttons, dispatched by view id.
     */
    public void didPressBtnImportContacts(View v) {
        switch (v.getId()) {
            case R.id.btnImport:
                // The database contacts are read once per press and searched linearly for each
                // selected contact.
                ArrayList<Contact> contactsArrFromDb = dbHandler.getContacts();
                ArrayList<Contact> importContactsArr = new ArrayList<>();

                if (!contactsArr.isEmpty()) {
                    // Walks the master list, so selected contacts hidden by the search text are
                    // imported too.
                    for (Contact cImport : contactsArr) {
                        if (cImport.isSelected()) {
                            Contact contactFromDb = null;

                            for (Contact contactInDb : contactsArrFromDb) {
                                // A match needs both name and phone id to be equal. A contact
                                // renamed on the phone keeps its id but still counts as new and is
                                // added again.
                                if (cImport.getNameSurname().equals(contactInDb.getNameSurname())
                                        && cImport.getIdFromPhone().equals(contactInDb.getIdFromPhone())) {
                                    contactFromDb = contactInDb;
                                    break;
                                }
                            }

                            // Unmatched contacts are queued for a single addContacts call after
                            // the loop; contactImported ends up holding the last one queued.
                            if (contactFromDb == null) {
                                importContactsArr.add(cImport);
                                numberOfImportedContacts++;
                                ContactHelper.contactImported = cImport;
                            } else {
                                // Matched contacts take the phone's mobile and home numbers and
                                // are written back to the database right away.
                                contactFromDb.setMobilePhoneNumber(cImport.getMobilePhoneNumber());
                                contactFromDb.setHomePhoneNumber(cImport.getHomePhoneNumber());
                                dbHandler.updateContact(contactFromDb);
                            }
                        }
                    }
                }

                // The cumulative count is stored before the queued contacts are added, even when
                // the list is empty.
                ContactHelper.setNumberOfImportedContacts(this, numberOfImportedContacts);
                dbHandler.addContacts(importContactsArr);

                // The finish banner is shown even when nothing was selected.
                llAlertImportFinish.setVisibility(View.VISIBLE);
                tvAlertImportFinish.setText("Uvoz kontaktov kon\u010dan.");
                break;
            case R.id.imgCancelDelete:
                finish();
                break;
            default:
                break;
        }
    }

    private void selectAll() {
        for (Contact contact: contactsArr) {
            contact.setSelected(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void unSelectAll() {
        for (Contact contact: contactsArr) {
            contact.setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends each contact to both the master list and the filtered list as the same object, then
     * refreshes the list; nothing is cleared first.
     */
    private void getContactsFromPhone() {
        Common.log("getContactsFromPhone");
        List<Contact> contactsFromPhoneArr = ContactHelper.getContactsFromPhone(this);

        for (Contact contactPhone: contactsFromPhoneArr) {
            contactsArr.add(contactPhone);
            filterContactsArr.add(contactPhone);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Continues loading after the permission dialog. An empty grantResults, which happens when the
     * request is interrupted, counts as a denial and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_READ_CONTACTS: {
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContactsFromPhone();
                } else {
                    Common.toastForUser(this, "Aplikacija potrebuje dovoljenje, da lahko dostopa do va\u0161ih kontaktov.");
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Hides both alert containers for any button. Only the alarm-off and YES buttons also stop
     * DEAlarmService.
     */
    public void didPressBtnCloseAlert(View v) {
        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.flAlertAlarmOff:
            case R.id.flAlertYES:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;
            default:
                break;
        }
    }

    public void didPressBtnCloseAlertImportFinish(View v) {
        finish();
    }

    /**
     * Shows the alarm banner; llAlert is not changed here, although the close and stop paths hide
     * it.
     */
    private void alertAlarmClock() {
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    /**
     * Row adapter over filterContactsArr. getView inflates a new row on each call and reads the
     * contact at that position. It shows the name in fontMd and a selected or unselected checkmark
     * image based on the contact's selected flag.
     */
    class ContactImportAdapter extends ArrayAdapter<Contact> {
        public ContactImportAdapter(Context context, int resource, List<Contact> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View mView = mInflater.inflate(R.layout.row_contact_import, parent, false);
            TextView tvName = mView.findViewById(R.id.tvContactImport);
            ImageView imgCheckmark = mView.findViewById(R.id.imgSelect);

            tvName.setTypeface(fontMd);

            Contact contact = filterContactsArr.get(position);
            tvName.setText(contact.getNameSurname());
            if (contact.isSelected())
                imgCheckmark.setImageResource(R.mipmap.izbrano);
            else
                imgCheckmark.setImageResource(R.mipmap.neizbrano);
            return mView;
        }
    }

}
