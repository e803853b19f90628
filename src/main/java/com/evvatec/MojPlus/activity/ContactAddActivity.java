/*
 * Runs one screen that creates a new contact or edits a stored one, writing both to the Android
 * contacts provider and to the app's local database through DBHandler. The intent extras pick the
 * mode. Create mode checks contact permissions, inserts a device-local raw contact with name and
 * number rows in one batch, stores the contact locally, then copies the phone contact id back by
 * matching names. Edit mode loads the stored contact, watches every input so the main button shows
 * the save label only while something differs, and on save updates the local row and then the
 * matching provider rows. Alarm broadcasts, an alert overlay whose meaning is kept in alertType,
 * and a one-page instruction overlay share the same screen state.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.ContactHelper;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Contact;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lifecycle order matters here: onCreate wires the views and reads the mode, onStart registers the
 * alarm receiver that onStop removes, and onResume consumes any contact imported elsewhere through
 * ContactHelper.
 */
public class ContactAddActivity extends AppCompatActivity {

    /**
     * Intent extra key whose int value is one of the three MODE_ constants below; it is read in
     * onCreate with MODE_CREATE as the default.
     */
    public final static String SELECTED_MODE = "selectedMode";
    public final static String KEY_RECEIVED_CALLING_NUMBER = "callingNumber";
    /**
     * Create is 1, calling-number create is 2 and edit is 3. Mode 2 is only an input value:
     * onCreate turns it into MODE_CREATE, so the rest of the class tests only 1 and 3.
     */
    public final static int MODE_CREATE = 1;
    public final static int MODE_EDIT = 3;
    public final static int MODE_CREATE_FROM_CALLING_NUMBER = 2;
    /**
     * Static, so all instances of this activity share one value. It is set only when the launching
     * intent has extras; without extras it keeps the value from an earlier launch, and on first
     * use it is 0, which matches no mode branch.
     */
    private static int MODE;
    /**
     * Request code matched in onActivityResult when a picked contact comes back.
     */
    private static final int PICK_CONTACT = 22;
    /**
     * These two labels double as edit-mode state: the confirm handlers compare the button's
     * current text against them to choose between updating and deleting, so a label must stay
     * exactly equal to the text set on the button.
     */
    private static final String BTN_NAME_SAVE = "SHRANI";
    private static final String BTN_NAME_DELETE = "BRIŠI KONTAKT";
    private Context context;
    /**
     * Set by the edit-mode watchers and comparison whenever the button label is switched; true
     * exactly when the label was last set to save.
     */
    private boolean isUserMakeChange = false;
    private LinearLayout llAlert, llAlertAlarmClock;
    private TextView tvAlert, tvAlertClock, tvTitle, tvNameSurname, tvPhoneNumberMobile, tvPhoneNumberHome;
    private TextView tvCheckOne, tvCheckTwo;
    private EditText etNameSurname, etPhoneNumberMobile, etPhoneNumberHome;
    private LinearLayout llSetFastCall, llSetColor, llColorPalete, llFooter;
    private ProgressBar progressBar;

    private ImageView imgFastCall, imgSetColor;
    private Button btnCancelDelete, btnSaveEditDeleteContact;
    /**
     * Toggled by their rows' click handlers. isSetColor gates whether selectedColor is stored:
     * when false, a color of 0 is saved even if a palette button was pressed earlier.
     */
    private boolean isFastCall, isSetColor;
    /**
     * 0 means no color; the palette buttons set 1 to 5, and setColorIndicator shows the matching
     * marker.
     */
    private int selectedColor;
    /**
     * Records which alert is on screen so the shared YES button in didPressBtnCloseAlert knows
     * whether to delete the contact, stop the alarm, or only close.
     */
    private int alertType;
    /**
     * Created anew in every onStart and unregistered in onStop, so each start registers a fresh
     * receiver.
     */
    private BroadcastReceiver _broadcastReceiver;

    /**
     * Local database id from the intent extras; used only in edit mode to load contactEdit.
     */
    private int contactId;
    private DBHandler dbHandler;
    /**
     * Loaded from the local database only in edit mode. The text watchers, the comparison method
     * and the update methods all read it, so they assume edit mode.
     */
    private Contact contactEdit;

    private View viewIndicatorOne, viewIndicatorTwo, viewIndicatorThree, viewIndicatorFour, viewIndicatorFive;

    //Fast Call
    private ListView listViewFastCalls;
    private FastCallsAdapter adapterFastCalls;
    /**
     * Backing list shared with adapterFastCalls; setFastCallsList refills this same list in place
     * so the adapter, which keeps the list it was given, sees the new rows.
     */
    private List<Contact> fastCallsArr;
    private String receivedCallingNumber;

    //Fonts
    private Typeface fontMd, fontReg;

    //Instruction
    private RelativeLayout rlInstructionWrapper, rlInstructionView1;
    private Button btnInstructionNext, btnInstructionSkip;
    private TextView tvInst1;
    /**
     * Current instruction page; only page 1 exists, so any higher value makes showInstruction
     * leave the screen.
     */
    private int instructionIndex;
    /**
     * Looked up with the same id as btnSaveEditDeleteContact, so both fields refer to one button;
     * this one carries the save/delete label logic and the other only gets a font.
     */
    private Button btnSaveEditDelete;

    /**
     * Wires every view and listener, reads the mode and prefills the fields. In edit mode the
     * fields are filled before addTextListener runs, so filling them does not fire the watchers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts crash reporting before the layout is inflated, so a failure during setContentView
        // is already captured.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_add_contact);

        //Instructions
        rlInstructionWrapper = findViewById(R.id.rlInstructionWrapper);
        rlInstructionView1 = findViewById(R.id.rlInstructionView1);
        tvInst1 = findViewById(R.id.tvInst1);
        btnInstructionNext = findViewById(R.id.btnInstructionNext);
        btnInstructionSkip = findViewById(R.id.btnInstructionSkip);

        //Alert
        llAlert = findViewById(R.id.llAlertButtons);
        tvAlert = findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = findViewById(R.id.tvAlertClock);

        tvTitle = findViewById(R.id.tvTitle);

        etNameSurname = findViewById(R.id.etNameSurname);
        etPhoneNumberMobile = findViewById(R.id.etPhoneNumberMobile);
        etPhoneNumberHome = findViewById(R.id.etPhoneNumberHome);

        llSetFastCall = findViewById(R.id.llSetFastCall);
        imgFastCall = findViewById(R.id.imgSetFastCall);

        llSetColor = findViewById(R.id.llSetColor);
        imgSetColor = findViewById(R.id.imgSetColor);
        llColorPalete = findViewById(R.id.llColorPalete);

        btnSaveEditDelete = findViewById(R.id.btnSaveEditDeleteContact);

        tvNameSurname = findViewById(R.id.tvNameSurname);
        tvPhoneNumberMobile = findViewById(R.id.tvPhoneNumberMobile);
        tvPhoneNumberHome = findViewById(R.id.tvPhoneNumberHome);
        tvCheckOne = findViewById(R.id.tvCheckOne);
        tvCheckTwo = findViewById(R.id.tvCheckTwo);
        btnCancelDelete = findViewById(R.id.imgCancelDelete);
        btnSaveEditDeleteContact = findViewById(R.id.btnSaveEditDeleteContact);

        listViewFastCalls = findViewById(R.id.lvFastCalls);

        viewIndicatorOne = findViewById(R.id.viewIndicatorOne);
        viewIndicatorTwo = findViewById(R.id.viewIndicatorTwo);
        viewIndicatorThree = findViewById(R.id.viewIndicatorThree);
        viewIndicatorFour = findViewById(R.id.viewIndicatorFour);
        viewIndicatorFive = findViewById(R.id.viewIndicatorFive);

        progressBar = findViewById(R.id.progress);
        // Tints the indeterminate spinner drawable with a multiply blend; the tint stays on that
        // drawable for the life of the view.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#00AFE6"), PorterDuff.Mode.MULTIPLY);

        llFooter = findViewById(R.id.llFooter);
        LinearLayout llCancel = findViewById(R.id.llCancel);
        LinearLayout llConfirm = findViewById(R.id.llConfirm);
        // Cancel leaves the screen without saving anything.
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Footer confirm. In create mode it saves only when both read and write contact
        // permissions are held; otherwise it asks for both, and the answer arrives in
        // onRequestPermissionsResult, which calls saveContact. In edit mode the button label
        // decides what happens.
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MODE == MODE_CREATE) {
                    if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                        saveContact();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ContactAddActivity.this, Manifest.permission.READ_CONTACTS)) {
                            Common.toastForUser(context, "Aplikacija potrebuje dostop do vaših kontaktov.");
                        }
                        ActivityCompat.requestPermissions(ContactAddActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, Constants.PERMISSION_CONTATCT);
                    }

                } else if (MODE == MODE_EDIT) {
                    // The save label means a field differs from the stored contact, so the changes
                    // are written before closing.
                    if (btnSaveEditDelete.getText().toString().equals(BTN_NAME_SAVE)) {
                        updateContactToDB();
                        finish();
                    } else if (btnSaveEditDelete.getText().toString().equals(BTN_NAME_DELETE)) {
                        finish();
                    }
                }
            }
        });

        // Flips the fast-call flag and its check icon. In edit mode the whole form is compared
        // again because this flag is one of the five values that decide the button label.
        llSetFastCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFastCall = !isFastCall;
                if (isFastCall) {
                    imgFastCall.setImageResource(R.mipmap.izbrano);
                } else {
                    imgFastCall.setImageResource(R.mipmap.neizbrano);
                }
                if (MODE == MODE_EDIT) {
                    checkInputDataMatchToSaveData();
                }
                // Hides the keyboard for each of the three inputs, because any of them may hold
                // focus when the row is tapped.
                InputMethodManager imm = ((InputMethodManager) ContactAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(etNameSurname.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPhoneNumberMobile.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPhoneNumberHome.getWindowToken(), 0);
            }
        });

        // Flips color use and shows or hides the palette. INVISIBLE keeps the palette's space in
        // the layout, so rows below do not shift.
        llSetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSetColor = !isSetColor;
                if (isSetColor) {
                    imgSetColor.setImageResource(R.mipmap.izbrano);
                    llColorPalete.setVisibility(View.VISIBLE);
                } else {
                    imgSetColor.setImageResource(R.mipmap.neizbrano);
                    llColorPalete.setVisibility(View.INVISIBLE);
                }
                if (MODE == MODE_EDIT) {
                    checkInputDataMatchToSaveData();
                }
                InputMethodManager imm = ((InputMethodManager) ContactAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(etNameSurname.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPhoneNumberMobile.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPhoneNumberHome.getWindowToken(), 0);
            }
        });

        // These defaults are set after the click listeners are attached but before any can fire;
        // context is first used inside listener bodies, which only run after onCreate returns.
        fastCallsArr = new ArrayList();
        dbHandler = DBHandler.getInstance(this);
        selectedColor = 0;
        isFastCall = false;
        isSetColor = false;
        context = this;

        // The adapter receives fastCallsArr itself, so changes to that list followed by
        // notifyDataSetChanged redraw the rows.
        adapterFastCalls = new FastCallsAdapter(this, R.layout.row_fast_contact, fastCallsArr);
        listViewFastCalls.setAdapter(adapterFastCalls);
        // Tapping a row marks that contact as a fast call in the local database and redraws the
        // list; the row stays in the list either way.
        listViewFastCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact selectedContact = fastCallsArr.get(position);
                Common.log("selected:" + selectedContact.getNameSurname());
                selectedContact.setFastCall(true);
                dbHandler.updateContact(selectedContact);
                adapterFastCalls.notifyDataSetChanged();

            }
        });

        //check input data
        Bundle extras = getIntent().getExtras();
        // Without extras nothing below runs, so the fields stay empty and MODE keeps its previous
        // static value.
        if (extras != null) {
            MODE = extras.getInt(SELECTED_MODE, MODE_CREATE);
            // getInt returns 0 when the key is absent; only edit mode uses this id.
            contactId = extras.getInt("contactId");

            // A call-originated create is handled as a plain create with one field prefilled: a
            // number that Common.isNumberMobile accepts goes into the mobile field, any other into
            // the home field.
            if (MODE == MODE_CREATE_FROM_CALLING_NUMBER) {
                MODE = MODE_CREATE;
                Common.log("new mode create");
                receivedCallingNumber = extras.getString(KEY_RECEIVED_CALLING_NUMBER);
                if (Common.isNumberMobile(receivedCallingNumber)) {
                    etPhoneNumberMobile.setText(receivedCallingNumber);
                } else {
                    etPhoneNumberHome.setText(receivedCallingNumber);
                }

            } else if (MODE == MODE_EDIT) {
                // The button starts with the delete label because the freshly loaded values match
                // the stored ones.
                tvTitle.setText("Uredi kontakt");
                btnSaveEditDelete.setText(BTN_NAME_DELETE);

                contactEdit = dbHandler.getContact(contactId);

                etNameSurname.setText(contactEdit.getNameSurname());

                // Both a null reference and the literal text "null" count as no number and show an
                // empty field.
                if (contactEdit.getMobilePhoneNumber() != null && !contactEdit.getMobilePhoneNumber().equals("null")) {
                    etPhoneNumberMobile.setText(contactEdit.getMobilePhoneNumber());
                } else {
                    etPhoneNumberMobile.setText("");
                }

                if (contactEdit.getHomePhoneNumber() != null && !contactEdit.getHomePhoneNumber().equals("null")) {
                    etPhoneNumberHome.setText(contactEdit.getHomePhoneNumber());
                } else {
                    etPhoneNumberHome.setText("");
                }

                // Attached only after the fields are filled from contactEdit, so loading does not
                // flip the button to save.
                addTextListener();

                isFastCall = contactEdit.isFastCall();
                if (isFastCall) {
                    imgFastCall.setImageResource(R.mipmap.izbrano);
                } else {
                    imgFastCall.setImageResource(R.mipmap.neizbrano);
                }

                // The stored color both marks the indicator and, when nonzero, turns color use on
                // and opens the palette so the comparison sees the same effective color.
                selectedColor = contactEdit.getColor();
                setColorIndicator();

                if (selectedColor != 0) {
                    isSetColor = true;
                    imgSetColor.setImageResource(R.mipmap.izbrano);
                    llColorPalete.setVisibility(View.VISIBLE);
                }

                Common.log("contactId::->::" + contactEdit.getId());
                Common.log("PhoneId::->::" + contactEdit.getIdFromPhone());
            }

        }

        // Runs after every view lookup above, since it sets fonts on those fields.
        setFonts();

        //Hide keyboard on click DONE
        etNameSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });


        etPhoneNumberMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });


        etPhoneNumberHome.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        //Instructions
        if (Common.INSTRUCTION_MODE) {
            instructionIndex = 1;
            setInstructionText();
            showInstruction();
        }

    }

    /**
     * Registers one receiver for the two alarm actions. Checking DEAlarmService.isPlayingSound
     * afterwards covers an alarm that started ringing before registration, whose broadcast this
     * screen missed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning 0 means the action string equals the ringing action exactly.
                if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    alertAlarmClock();
                } else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    // A stop broadcast hides both overlays, so an open delete or missing-name
                    // alert also closes.
                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }

    }

    /**
     * Consumes a contact import made through ContactHelper while this screen was in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ContactHelper.getNumberOfImportedContacts(this) > 1) {
            // more than one contact imported -> close this screen
            finish();

        } else if (ContactHelper.contactImported != null) {
            // Exactly one imported contact replaces all three field values, including with empty
            // or null numbers.
            etNameSurname.setText(ContactHelper.contactImported.getNameSurname());
            etPhoneNumberMobile.setText(ContactHelper.contactImported.getMobilePhoneNumber());
            etPhoneNumberHome.setText(ContactHelper.contactImported.getHomePhoneNumber());
        }

        // Both shared values are reset on every resume, so an import is applied once and a later
        // resume does not refill the fields.
        ContactHelper.contactImported = null;
        ContactHelper.setNumberOfImportedContacts(this, 0);
    }

    /**
     * Pairs with onStart: the receiver created there is removed here, so no broadcast reaches a
     * stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    /**
     * Loads the two typefaces from assets on each call and applies them; the medium weight goes to
     * almost every text view and the regular weight only to the alert text.
     */
    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
        etNameSurname.setTypeface(fontMd);
        etPhoneNumberMobile.setTypeface(fontMd);
        etPhoneNumberHome.setTypeface(fontMd);
        tvNameSurname.setTypeface(fontMd);
        tvPhoneNumberMobile.setTypeface(fontMd);
        tvPhoneNumberHome.setTypeface(fontMd);
        tvCheckOne.setTypeface(fontMd);
        tvCheckTwo.setTypeface(fontMd);
        btnCancelDelete.setTypeface(fontMd);
        btnSaveEditDeleteContact.setTypeface(fontMd);
        tvAlert.setTypeface(fontReg);

        //Instructions
        tvInst1.setTypeface(fontMd);
        btnInstructionNext.setTypeface(fontMd);
        btnInstructionSkip.setTypeface(fontMd);
    }

    /**
     * Edit-mode only, since every watcher reads contactEdit. Each watcher compares its own field
     * with the stored value: a difference sets the save label at once, while a match runs the full
     * comparison because another field may still differ. For example, changing a name from Ana to
     * Anaa shows save, and deleting the extra letter rechecks all five values.
     */
    private void addTextListener() {
        etNameSurname.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged receives the field's whole new text in s, not only the inserted
                // part, so it can be compared directly.
                String newText = s.toString();
                Common.log(newText);
                if (!newText.equals(contactEdit.getNameSurname())) {
                    Common.log("not equel");
                    btnSaveEditDelete.setText(BTN_NAME_SAVE);
                    isUserMakeChange = true;
                } else {
                    Common.log("equel: checking other data");
                    checkInputDataMatchToSaveData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same rule as the name watcher, applied to the mobile number.
        etPhoneNumberMobile.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                Common.log(newText);
                if (!newText.equals(contactEdit.getMobilePhoneNumber())) {
                    btnSaveEditDelete.setText(BTN_NAME_SAVE);
                    isUserMakeChange = true;
                } else {
                    checkInputDataMatchToSaveData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same rule as the name watcher, applied to the home number.
        etPhoneNumberHome.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                Common.log(newText);
                if (!newText.equals(contactEdit.getHomePhoneNumber())) {
                    btnSaveEditDelete.setText(BTN_NAME_SAVE);
                    isUserMakeChange = true;
                } else {
                    checkInputDataMatchToSaveData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Decides the edit-mode button label from all five values: name, both numbers, effective color
     * and fast-call flag. Any single difference gives the save label and sets isUserMakeChange;
     * all equal gives the delete label.
     */
    private void checkInputDataMatchToSaveData() {
        String nameSurname = etNameSurname.getText().toString();
        String phoneMobile = etPhoneNumberMobile.getText().toString();
        String phoneHome = etPhoneNumberHome.getText().toString();
        // Effective color follows the save rule: with color use off it counts as 0. For example,
        // selectedColor 3 with isSetColor false compares as 0, so a contact stored with color 0
        // still matches.
        int color = isSetColor ? selectedColor : 0;

        Common.log(nameSurname);
        Common.log(phoneMobile);
        Common.log(phoneHome);

        Common.log("---------");

        Common.log(contactEdit.getNameSurname());
        Common.log(contactEdit.getMobilePhoneNumber());
        Common.log(contactEdit.getHomePhoneNumber());

        // String equals is exact and case-sensitive, so a trailing space typed into a field counts
        // as a change.
        if (nameSurname.equals(contactEdit.getNameSurname()) &&
                phoneMobile.equals(contactEdit.getMobilePhoneNumber()) &&
                phoneHome.equals(contactEdit.getHomePhoneNumber()) &&
                color == contactEdit.getColor() &&
                isFastCall == contactEdit.isFastCall()) 
        {
            btnSaveEditDelete.setText(BTN_NAME_DELETE);
            isUserMakeChange = false;
        } 
        else 
        {
            btnSaveEditDelete.setText(BTN_NAME_SAVE);
            isUserMakeChange = true;
        }
    }

    /**
     * Click dispatcher matched by view id; ids outside the two cases do nothing.
     */
    public void didPressBtnAddContact(View view) {
        switch (view.getId()) {
            case R.id.imgCancelDelete:
                finish();
                break;
            case R.id.btnSaveEditDeleteContact:
                saveOrUpdateContact();
                break;
        }
    }

    /**
     * Same permission and label rules as the footer confirm, but in edit mode the delete label
     * opens the delete confirmation instead of closing. Any exception is passed to
     * Common.exception rather than crashing the screen.
     */
    private void saveOrUpdateContact() {
        try {
            if (MODE == MODE_CREATE) {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                    saveContact();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        Common.toastForUser(this, "Aplikacija potrebuje dostop do vaših kontaktov.");
                    }
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, Constants.PERMISSION_CONTATCT);
                }

            } else if (MODE == MODE_EDIT) {
                if (btnSaveEditDelete.getText().toString().equals(BTN_NAME_SAVE)) {
                    updateContactToDB();
                    finish();
                } else if (btnSaveEditDelete.getText().toString().equals(BTN_NAME_DELETE)) {
                    alertDeleteContact();
                }
            }
        } catch (Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * Writes a new contact to the contacts provider and then to the local database, and closes the
     * screen after both steps.
     */
    private void saveContact() {
        progressBar.setVisibility(View.VISIBLE);
        String nameSurname = etNameSurname.getText().toString();
        String phoneMobile = etPhoneNumberMobile.getText().toString();
        String phoneHome = etPhoneNumberHome.getText().toString();
        // The stored color is 0 when color use is off, whatever palette button was pressed.
        int color = isSetColor ? selectedColor : 0;

        // An empty name stops the save and shows the missing-name alert. Nothing is written to the
        // phone or the local DB, and the screen stays open; a completed save closes it.
        if (nameSurname == null || nameSurname.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            alertNoData();
        } else {

            //save contact to phone contacts
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // Operation 0 inserts the raw contact. A null account type and name make it a
            // device-local contact not tied to any sync account.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            if (nameSurname != null) {
                // withValueBackReference with index 0 fills the raw contact id from the result of
                // operation 0, so every data row attaches to the raw contact created in this same
                // batch.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameSurname).build());
            }

            if (phoneMobile != null) {
                // Number rows share the Phone MIME type and differ only by TYPE;
                // updateContactToPhoneDB later finds them again by this TYPE value.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneMobile)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            }

            if (phoneHome != null) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneHome)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        .build());
            }

            // A failed batch is only printed; the local save and the finish below still run, so
            // the local contact may then have no phone counterpart.
            try {
                this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //save to local DB
            addContactToDB(nameSurname, phoneMobile, phoneHome, color);
            progressBar.setVisibility(View.GONE);
            finish();
        }
    }

    /**
     * Inserts the contact locally, reads back its generated id, then links it to a phone contact
     * by name: the first phone contact whose name equals exactly supplies the phone id, which is
     * saved with a second update. With two phone contacts of the same name, the one listed first
     * by ContactHelper is linked.
     */
    private void addContactToDB(String nameSurname, String phoneMobile, String phoneHome, int color) {
        try {
            Contact contactToSave = new Contact();
            contactToSave.setNameSurname(nameSurname);
            contactToSave.setMobilePhoneNumber(phoneMobile);
            contactToSave.setHomePhoneNumber(phoneHome);
            contactToSave.setColor(color);
            contactToSave.setFastCall(isFastCall);

            dbHandler.addContact(contactToSave);

            // The local id is fetched again from DBHandler after the insert and set on the object,
            // so the updateContact call below targets the new row.
            int receivedContactId = dbHandler.getContactId(contactToSave);
            contactToSave.setId(receivedContactId);
            Common.log("receivedContactId:" + receivedContactId);
            List<Contact> contactsFromPhone = ContactHelper.getContactsFromPhone(this);
            for (Contact con : contactsFromPhone) {
                if (contactToSave.getNameSurname().equals(con.getNameSurname())) {
                    String updatedPhoneId = con.getIdFromPhone();
                    Common.log("updatedPhoneId:" + updatedPhoneId + " name:" + contactToSave.getNameSurname());

                    contactToSave.setIdFromPhone(updatedPhoneId);
                    dbHandler.updateContact(contactToSave);
                    break;
                }
            }

            // Reads back every local contact and logs name and phone id; nothing is changed.
            List<Contact> dbContacts = dbHandler.getContacts();
            for (Contact n : dbContacts) {
                Common.log("name:" + n.getNameSurname() + "   phoneId:" + n.getIdFromPhone());
            }
        } catch (Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * Copies the form into contactEdit, saves it locally, then pushes name and numbers to the
     * contacts provider; the provider step uses contactEdit's stored phone id. Exceptions are
     * logged, not thrown.
     */
    private void updateContactToDB() {
        try {
            String nameSurname = etNameSurname.getText().toString();
            String phoneMobile = etPhoneNumberMobile.getText().toString();
            String phoneHome = etPhoneNumberHome.getText().toString();
            // Same effective-color rule as saveContact: with color use off, 0 is stored.
            int color = isSetColor ? selectedColor : 0;

            contactEdit.setNameSurname(nameSurname);
            contactEdit.setMobilePhoneNumber(phoneMobile);
            contactEdit.setHomePhoneNumber(phoneHome);
            contactEdit.setColor(color);
            contactEdit.setFastCall(isFastCall);
            dbHandler.updateContact(contactEdit);

            updateContactToPhoneDB(nameSurname, phoneMobile, phoneHome);
        } catch (Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * Updates existing provider rows of the linked phone contact in one batch. Rows are chosen by
     * contact id plus MIME type, and numbers additionally by phone TYPE, so the mobile value
     * changes only the mobile row. Update operations never insert, so a number type the contact
     * lacks gets no new row.
     */
    private void updateContactToPhoneDB(String nameSurname, String phoneMobile, String phoneHome) {
        try {
            String contactPhoneId = contactEdit.getIdFromPhone();
            Common.log("contactPhoneId:" + contactPhoneId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder builder;

            //UPDATE name of contact
            if (nameSurname != null && !nameSurname.isEmpty()) {
                // The display name comes from contactEdit, which updateContactToDB has already set
                // to nameSurname before calling here, so both hold the new name.
                builder = ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI);

                // Specify which name to update by id and MIME type
                builder.withSelection(
                        ContactsContract.Data.CONTACT_ID + "=?"
                                + " AND "
                                + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(contactPhoneId),
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        });

                // Set the new name
                builder.withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        contactEdit.getNameSurname());

                // Add the operation to the operations list
                operations.add(builder.build());
            }


            //UPDATE phoneMobile of contact
            if (phoneMobile != null || !phoneMobile.isEmpty()) {
                // The Phone MIME type is written into the selection as a quoted literal, while the
                // contact id and TYPE_MOBILE go in as bound arguments in that order, matching the
                // two placeholders.
                operations.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                                ContactsContract.Data.CONTACT_ID + "=?"
                                        + " AND "
                                        + ContactsContract.Data.MIMETYPE + "="
                                        + "'"
                                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                        + "'"
                                        + " AND "
                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                                new String[]{
                                        contactPhoneId,
                                        String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                }).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                phoneMobile).build());
            }

            //UPDATE phoneHome of contact
            if (phoneHome != null || !phoneHome.isEmpty()) {
                // Same selection as the mobile update but with TYPE_HOME, so only the home number
                // row is changed.
                operations.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                                ContactsContract.Data.CONTACT_ID + "=?"
                                        + " AND "
                                        + ContactsContract.Data.MIMETYPE + "="
                                        + "'"
                                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                        + "'"
                                        + " AND "
                                        + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                                new String[]{
                                        contactPhoneId,
                                        String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                                }).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                phoneHome).build());
            }

            // One result per queued operation, in order; each carries the count of rows that
            // operation changed, which is logged.
            ContentProviderResult[] results = this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            for (ContentProviderResult result : results) {
                Common.log("result::" + result);
            }
        } catch (Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * Inserts a new device-local raw contact and attaches only the home number to it through the
     * back reference to operation 0; the name and mobile arguments are not written.
     */
    private void addToExistingContact(String nameSurname, String phoneMobile, String phoneHome) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            if (phoneHome != null) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneHome)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        .build());
            }

            try {
                this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * Maps the five palette buttons to colors 1 to 5; another id leaves selectedColor unchanged.
     * It does not switch color use on, so the value is saved only while isSetColor is true.
     */
    public void didPressBtnColor(View view) {
        switch (view.getId()) {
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
        // Rechecks the form in edit mode because the effective color is one of the compared
        // values.
        if (MODE == MODE_EDIT) {
            checkInputDataMatchToSaveData();
        }
        // Moves the visible marker to the new selection.
        setColorIndicator();
    }

    /**
     * Reloads fast-call contacts from the local database into the shared list in place and redraws
     * the list.
     */
    private void setFastCallsList() {
        fastCallsArr.clear();
        List<Contact> contacts = dbHandler.getFastContacts();
        for (Contact contact : contacts) {
            Common.log(contact.getNameSurname());
            fastCallsArr.add(contact);
        }
        adapterFastCalls.notifyDataSetChanged();
    }

    /**
     * On the contact-permission request, saveContact runs only when at least two results came back
     * and the first, for read access, is granted; otherwise a toast repeats the request message.
     * An empty result array takes the else branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == Constants.PERMISSION_CONTATCT) {
            if (grantResults != null && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveContact();
            } else {
                Common.toastForUser(this, "Aplikacija potrebuje dostop do vaših kontaktov.");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles a contact picked from the system picker: it reads the first row of the returned URI
     * and puts the display name and, when HAS_PHONE_NUMBER is above 0, the number into the name
     * and mobile fields.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        // read to make sure the column exists (throws otherwise)
                        c.getString(c.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
                        String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String number ="";
                        String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER comes back as text such as "0" or "1", so it is parsed
                        // before comparing.
                        if (Integer.parseInt(hasNumber) > 0) {
                            Common.log(name + " ima cifro");
                            number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            Common.log(name + ":" + number);

                        } else {
                            Common.log(name + " nima cifre");
                        }
                        Common.log("Kontakt:" + name + " " + number);
                        etNameSurname.setText(name);
                        etPhoneNumberMobile.setText(number);

                    }
                    c.close();
                }
                break;
        }
    }

    /**
     * Reads every contact from the provider and logs a text block per contact with its name, phone
     * numbers and email addresses. The result stays local to this method and is only logged.
     */
    public void getContacts() {
        ArrayList allContacts = new ArrayList();

        Uri uriContact = ContactsContract.Contacts.CONTENT_URI;
        Uri uriPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        ContentResolver contentResolver = getContentResolver();
        Cursor cursorContact = contentResolver.query(uriContact, null, null, null, null);

        // A contact cursor with no rows skips the loop, so nothing is logged.
        if (cursorContact.getCount() > 0) {
            int i = 0;
            while (cursorContact.moveToNext()) {

                StringBuffer stringBuffer = new StringBuffer();

                Common.log("Reading contacts : " + i++ + "/" + cursorContact.getCount());

                String contactId = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts._ID));
                String firstName = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Only contacts reporting at least one number get their phone and email
                // sub-queries; others still add an empty text entry at the end of the loop.
                int hasPhoneNumber = Integer.parseInt(cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                if (hasPhoneNumber > 0) {

                    stringBuffer.append("\n First Name:" + firstName);

                    // The phone sub-query binds the contact id into the selection, returning every
                    // number row of that contact.
                    Cursor phoneCursor = contentResolver.query(

                            uriPhone,

                            null,

                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactId},
                            null);


                    while (phoneCursor.moveToNext()) {

                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        stringBuffer.append("\n Phone number:" + phoneNumber);

                    }

                    phoneCursor.close();

                    // Emails use the same bound contact-id selection on the Email table.
                    Cursor emailCursor = contentResolver.query(uriEmail, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);

                    while (emailCursor.moveToNext()) {

                        String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        stringBuffer.append("\n Email:" + email);
                    }

                    emailCursor.close();
                }
                allContacts.add(stringBuffer.toString());
            }
        }
        for (Iterator iterator = allContacts.iterator(); iterator.hasNext(); ) {
            String contactDetails = (String) iterator.next();
            Common.log("" + contactDetails);
        }
    }

    /**
     * List adapter for fast-call contacts; each row shows only the contact name, and the row's
     * fast-call icon is hidden.
     */
    class FastCallsAdapter extends ArrayAdapter {

        public FastCallsAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A fresh row is inflated on every call, without using the passed-in view.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.row_fast_contact, parent, false);
            TextView tvFastContact = (TextView) v.findViewById(R.id.tvFastContact);
            ImageView imgFastCall = (ImageView) v.findViewById(R.id.imgFastCall);
            imgFastCall.setVisibility(View.GONE);

            // Reads from fastCallsArr directly; this is the same list given to the constructor, so
            // positions match.
            final Contact contact = fastCallsArr.get(position);
            tvFastContact.setText(contact.getNameSurname());

            return v;
        }
    }

    //Alert
    public void didPressBtnCloseAlert(View view) {
        switch (view.getId()) {
            case R.id.flAlertAlarmOff:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;
            case R.id.flAlertYES:
                if (alertType == Constants.ALERT_TYPE_DELETE_CONTACT) {
                    // Deletes only the local database row by its local id; the phone contact is
                    // not touched here.
                    dbHandler.deleteContact(contactEdit.getId());
                    finish();
                } else if (alertType == Constants.ALERT_TYPE_ALARM_CLOCK) {
                    Intent intent = new Intent(getBaseContext(), DEAlarmService.class);
                    stopService(intent);
                }
                break;
        }
        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);
    }

    /**
     * Shows exactly one of the five markers for colors 1 to 5 and none for 0; any other value
     * leaves the markers as they were.
     */
    private void setColorIndicator() {
        switch (selectedColor) {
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

    /**
     * Missing-name alert; its alertType matches neither branch in didPressBtnCloseAlert, so YES
     * only closes it.
     */
    private void alertNoData() {
        alertType = Constants.ALERT_TYPE_NO_DATA;
        llAlert.setVisibility(View.VISIBLE);
        tvAlert.setText("Izpolnite polje za ime.");
    }

    /**
     * Opens the shared alert as a delete confirmation; YES then deletes through
     * didPressBtnCloseAlert.
     */
    private void alertDeleteContact() {
        alertType = Constants.ALERT_TYPE_DELETE_CONTACT;
        llAlert.setVisibility(View.VISIBLE);
        tvAlert.setText("Ste prepričani, da želite izbrisati kontakt?");
    }

    /**
     * Uses the separate alarm overlay, but it still sets alertType, so an open delete confirmation
     * loses its meaning if an alarm starts.
     */
    private void alertAlarmClock() {
        alertType = Constants.ALERT_TYPE_ALARM_CLOCK;
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    //Instructions
    public void didPressBtnInstructions(View view) {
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
     * Page 1 shows the first instruction view. Any other page hides the overlay and finishes; when
     * AccountHelper holds both a username and a password the second instruction stage is flagged,
     * otherwise the account screen is opened before this one closes.
     */
    private void showInstruction() {
        if (rlInstructionWrapper.getVisibility() != View.VISIBLE) {
            rlInstructionWrapper.setVisibility(View.VISIBLE);
        }
        if (instructionIndex != 1) {
            rlInstructionWrapper.setVisibility(View.GONE);
            if (AccountHelper.USERNAME != null && AccountHelper.PASSWORD != null) {
                Common.INSTRUCTION_MODE_SECOND = true;
            } else {
                Intent accountIntent = new Intent(this, AccountActivity.class);
                startActivity(accountIntent);
            }
            finish();
        } else {
            rlInstructionView1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the instruction text and both button labels in code, overriding whatever the layout
     * defines.
     */
    private void setInstructionText() {
        tvInst1.setText("Gumb X zapre akcijsko okno.");
        btnInstructionNext.setText("NAPREJ");
        btnInstructionSkip.setText("PRESKOČI");
    }

}
