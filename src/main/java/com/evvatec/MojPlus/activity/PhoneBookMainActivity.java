/*
 * Runs the phone screen, which has three panes in one activity. The first lists contacts from the
 * local database, filtered by a search field. The second lists recent calls, built by matching
 * stored calls to those contacts. The third is a fast-call list that opens and closes.
 * CURRENT_VIEW records the active pane, and refreshCurrentView re-runs that pane's handler on
 * resume, on a "callRecived" broadcast and after a call is placed. The inner adapters read the
 * activity's lists directly, so each handler clears and refills those same lists and then notifies
 * its adapter. A call goes through a CALL_PHONE check, and contactSelected holds its target until
 * onRequestPermissionsResult; an optional three-page instruction overlay can run on top.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.ContactComparator;
import com.evvatec.MojPlus.helper.ContactHelper;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.Contact;
import com.evvatec.MojPlus.model.PhoneCall;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists, adapters and view fields are shared by the outer methods and the inner adapter classes.
 * The adapters keep references to these list objects, so the lists are refilled in place and never
 * reassigned.
 */
public class PhoneBookMainActivity extends AppCompatActivity {
	private BroadcastReceiver _broadcastReceiver;
	/**
	 * Set by the back button and the llCancel row just before leaving. onPause then plays the
	 * custom close transition; onResume clears it again.
	 */
	private boolean isBackAnimation;
	private Context context;
	private Button btnInstructionNext, btnInstructionSkip;
	/**
	 * Current page of the instruction overlay. Pages 1 to 3 show one view each, and any other
	 * value ends the overlay in showInstruction.
	 */
	private int instructionIndex;
	private TextView tvInst1, tvInst2, tvInst3, tvPhoneBookAlert;
	private RelativeLayout rlInstructionWrapper, rlInstructionView1,
	rlInstructionView2, rlInstructionView3;
	private Button btnImportContacts;

	/**
	 * Every contact last loaded; it is the source that the search filter reads from.
	 */
	private List<Contact> contactsArr;
	private DBHandler dbHandler;
	private List<Contact> fastCallsArr;
	private List<Contact> recentCallsArr;
	/**
	 * Target of the most recent call or SMS attempt. It is set before any permission request so
	 * that onRequestPermissionsResult knows which number to use.
	 */
	private Contact contactSelected;

	private Typeface fontMd, fontReg;

	private RecentCallsAdaper adapterRecentCalls;
	private FastCallsAdapter adapterFastCalls;
	private LinearLayout llAlert, llAlertAlarmClock, llNoContactsAlert;
	private TextView tvAlert, tvAlertClock;
	private TextView tvTitle, tvTitleRecentCalls, tvTitlePhoneBook, tvNoRecentCalls;
	private ImageView imgCancelDelete;
	private ListView listViewRecent;
	private LinearLayout llPhonebookWrapper, llRecentCallsWrapper;

	private Button btnRecentCalls, btnPhoneBook, btnFavorites;
	private ListView listViewFastCalls;
	private StickyListHeadersListView listViewPhoneBook;
	private StickyPhonebookAdapter adaperPhoneBook;
	/**
	 * Subset of contactsArr whose names contain the search text. StickyPhonebookAdapter and the
	 * phone-book item click both index into this list, so positions match what is on screen.
	 */
	private List<Contact> filterContactsArr;
	private EditText etContactSearch;
	
	private final static int VIEW_RECENT_CALLS = 0;
	private final static int VIEW_PHONE_BOOK = 1;
	private final static int VIEW_FAST_CALLS = 2;
	
	/**
	 * Pane that refreshCurrentView rebuilds; the phone book is shown until the user switches.
	 */
	private int CURRENT_VIEW = VIEW_PHONE_BOOK;
	/**
	 * handleFastCalls inverts this on every call. refreshCurrentView inverts it first, so a
	 * refresh while VIEW_FAST_CALLS is active keeps the list open or closed as it was.
	 */
	private boolean isFastCallsSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting is started before the layout is inflated, so failures during the rest of
		// onCreate are also captured.
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_phone_book);
		
		rlInstructionWrapper = (RelativeLayout) findViewById(R.id.rlInstructionWrapper);
		rlInstructionView1 = (RelativeLayout) findViewById(R.id.rlInstructionView1);
		rlInstructionView2 = (RelativeLayout) findViewById(R.id.rlInstructionView2);
		rlInstructionView3 = (RelativeLayout) findViewById(R.id.rlInstructionView3);
		tvInst1 = (TextView) findViewById (R.id.tvInst1);
		tvInst2 = (TextView) findViewById (R.id.tvInst2);
		tvInst3 = (TextView) findViewById (R.id.tvInst3);
		btnInstructionNext = (Button) findViewById(R.id.btnInstructionNext);
		btnInstructionSkip = (Button) findViewById(R.id.btnInstructionSkip);
		
		llAlert = (LinearLayout) findViewById(R.id.llAlertButtons);
		tvAlert = (TextView) findViewById(R.id.tvAlertButtons);

		llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
		tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitleRecentCalls = (TextView) findViewById(R.id.tvTitleRecentCalls);
		tvTitlePhoneBook = (TextView) findViewById(R.id.tvTitlePhoneBook);
		
		imgCancelDelete = (ImageView) findViewById(R.id.imgCancelDelete);

		btnRecentCalls = (Button) findViewById(R.id.btnRecentCalls);
		btnPhoneBook = (Button) findViewById(R.id.imgPhoneBook);
		btnFavorites = (Button) findViewById(R.id.btnFastCalls);

		listViewRecent = (ListView) findViewById(R.id.listviewPhoneBookRecent);
		tvNoRecentCalls = (TextView) findViewById(R.id.tvNoRecentCalls);

		llPhonebookWrapper = (LinearLayout) findViewById(R.id.llPhoneBookWrapper);
		llRecentCallsWrapper = (LinearLayout) findViewById(R.id.llRecentCallsWrapper);

		listViewFastCalls = (ListView) findViewById(R.id.lvFastCalls);
		etContactSearch = (EditText) findViewById(R.id.etContactSearch);
		llNoContactsAlert = (LinearLayout) findViewById(R.id.llNoContactsAlert);
		tvPhoneBookAlert = (TextView) findViewById(R.id.tvPhoneBookAlert);
		btnImportContacts = (Button) findViewById(R.id.btnImportContacts);
		listViewPhoneBook = (StickyListHeadersListView) findViewById(R.id.listviewPhoneBookApp);
		listViewPhoneBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position refers to the filtered list, the same one the sticky adapter draws,
				// so a tap after a search opens the contact that was tapped.
				Contact contact = filterContactsArr.get(position);
				Intent intent = new Intent(context, ContactDetailActivity.class);
				intent.putExtra("contactName", contact.getNameSurname());
				intent.putExtra("contactId", contact.getId());

				// Both the database id and the id from the device contacts are passed, so the
				// detail screen can use either one.
				intent.putExtra("contactPhoneId", contact.getIdFromPhone());
				startActivity(intent);
			}
		});
		((LinearLayout)findViewById(R.id.llCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isBackAnimation = true;
				finish();
			}
		});

		// The listeners above read context only when they fire, which is after onCreate has
		// finished, so assigning it here is early enough.
		context = this;
		// The four lists are created before the adapters that wrap them. Each later refresh clears
		// and refills these same objects so the adapters keep seeing them.
		contactsArr = new ArrayList<Contact>();
		filterContactsArr = new ArrayList<Contact>();
		fastCallsArr = new ArrayList<Contact>();
		recentCallsArr = new ArrayList<Contact>();
		// Restores the pending call target saved in onSaveInstanceState. Only the mobile number is
		// restored, which is the only field the permission result reads.
		if (savedInstanceState != null && savedInstanceState.containsKey("callNumber")) {
			contactSelected = new Contact();
			contactSelected.setMobilePhoneNumber(savedInstanceState.getString("callNumber"));
		}

		// initiate search contact edit text
		etContactSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Common.log("etInput:"+s.toString());
				// The filter is a case-insensitive substring match on the full name and is rebuilt
				// from scratch on every keystroke. For example, typing "an" keeps both "Ana Novak"
				// and "Jan Kos".
				String filterString = s.toString().toLowerCase();
				filterContactsArr.clear();
				for (Contact contact : contactsArr) {
					if (contact.getNameSurname().toLowerCase().contains(filterString)) {
						filterContactsArr.add(contact);
					}	
				}
				for (Contact contact : filterContactsArr) {
					Common.log("search:"+contact.getNameSurname());
				}
				// The sticky list reads filterContactsArr directly, so this notify is all it needs
				// to redraw.
				adaperPhoneBook.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The recent-calls and fast-calls adapters are given the activity's lists. They stay empty
		// until a handler fills them, which first happens in onResume.
		adapterRecentCalls = new RecentCallsAdaper(this,
				R.layout.row_phone_book_recent_calls, recentCallsArr);
		adaperPhoneBook = new StickyPhonebookAdapter(this);
		listViewRecent.setAdapter(adapterRecentCalls);
		listViewPhoneBook.setAdapter(adaperPhoneBook);
		adapterRecentCalls.notifyDataSetChanged();

		adapterFastCalls = new FastCallsAdapter(this, R.layout.row_fast_contact,
				fastCallsArr);
		listViewFastCalls.setAdapter(adapterFastCalls);

		// The database handle is obtained here but first used in onResume, after onCreate has
		// returned.
		dbHandler = DBHandler.getInstance(this);

		isFastCallsSelected = false;
		// The typefaces loaded here are also used by the adapters when they draw rows, so this
		// must run before any list is filled.
		setFonts();
		// With the global instruction flag set, the overlay starts on page 1 with its texts filled
		// in before it is shown.
		if (Common.INSTRUCTION_MODE) {
			instructionIndex = 1;
			setInstructionText();
			showInstruction();
		}
	}

	/**
	 * Loads the two bundled fonts once. fontMd is used for titles and buttons, and fontReg for row
	 * text in the adapters.
	 */
	private void setFonts() {
		this.fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
		this.fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
		tvTitle.setTypeface(fontMd);
		tvTitleRecentCalls.setTypeface(fontMd);
		tvTitlePhoneBook.setTypeface(fontMd);
		btnRecentCalls.setTypeface(fontMd);
		btnPhoneBook.setTypeface(fontMd);
		btnFavorites.setTypeface(fontMd);
		etContactSearch.setTypeface(fontMd);
		tvPhoneBookAlert.setTypeface(fontMd);
		btnImportContacts.setTypeface(fontMd);
		tvNoRecentCalls.setTypeface(fontMd);
		tvInst1.setTypeface(fontMd);
		tvInst2.setTypeface(fontMd);
		tvInst3.setTypeface(fontMd);
		btnInstructionNext.setTypeface(fontMd);
		btnInstructionSkip.setTypeface(fontMd);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver exists only between onStart and onStop, so broadcasts sent while the screen
		// is stopped are not seen here.
		_broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// compareTo returning 0 means the action string is equal. The three branches match
				// the three filters registered below.
				if (intent.getAction()
						.compareTo(
								"com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
					alertAlarmClock();
				} else if (intent
						.getAction()
						.compareTo(
								"com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
					// A stop signal hides both alert panels, whichever one was showing.
					llAlert.setVisibility(View.GONE);
					llAlertAlarmClock.setVisibility(View.GONE);
				} else if (intent.getAction().compareTo("callRecived") == 0) {
					// While the fast-calls list is open, the recent calls are rebuilt first. The
					// refresh that follows re-reads the active pane.
					if (isFastCallsSelected) {
						helperRefreshrecentCalls();
					}
					refreshCurrentView();
				}
			}

		};

		// One receiver object is registered under three separate filters. The single
		// unregisterReceiver call in onStop removes all of its registrations.
		registerReceiver(_broadcastReceiver, new IntentFilter("callRecived"));
		registerReceiver(
				_broadcastReceiver,
				new IntentFilter(
						"com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
		registerReceiver(
				_broadcastReceiver,
				new IntentFilter(
						"com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
		// The alarm may have started while no receiver was registered, so the service's static
		// flag is checked directly to show the alert anyway.
		if (DEAlarmService.isPlayingSound) {
			alertAlarmClock();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the back flag so that leaving to a child screen does not play the close
		// transition. The refresh reloads the active pane, picking up contacts or calls changed on
		// other screens.
		isBackAnimation = false;
		refreshCurrentView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a back or cancel exit sets the flag, so only those exits use these animations.
		if (isBackAnimation) {
			overridePendingTransition(R.anim.activity_open_scale, 
					R.anim.activity_close_translate);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The receiver is created in onStart, so it is unregistered here to match that lifecycle
		// pair.
		if (_broadcastReceiver != null) {
			unregisterReceiver(_broadcastReceiver);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A call waiting for the permission dialog keeps its number when the screen is recreated.
		if (contactSelected != null) {
			outState.putString("callNumber", contactSelected.getMobilePhoneNumber());
		}
	}

	@Override
	public void onBackPressed() {
		isBackAnimation = true;
		super.onBackPressed();
	}

	/**
	 * Shared click handler for the buttons wired to this method. Some entries open other
	 * activities, while btnRecentCalls, imgPhoneBook and btnFastCalls switch panes inside this
	 * screen.
	 */
	public void didPressBtnPhoneBook(View view) {
		switch (view.getId()) {
		case R.id.llAddContact:
		case R.id.imgAddContact:
			Intent intent = new Intent(this, ContactAddActivity.class);
			intent.putExtra("selectedMode", ContactAddActivity.MODE_CREATE);
			startActivity(intent);
			break;
		case R.id.llKeypad:
		case R.id.imgKeypad:
			startActivity(new Intent(this, KeypadActivity.class));
			break;
		case R.id.btnMyPhoneBook:
			startActivity(new Intent(this, PhoneBookMyActivity.class));
			break;
		case R.id.btnPhoneBookAll:
			startActivity(new Intent(this, PhoneBookAllActivity.class));
			break;
		case R.id.btnRecentCalls:
			// Each of the three pane buttons goes through its handler, which also updates
			// CURRENT_VIEW so later refreshes rebuild the same pane.
			handleRecentCalls();

			break;
		case R.id.imgPhoneBook:
			handlePhoneBook();

			break;
		case R.id.btnFastCalls:
			handleFastCalls();

			break;
		case R.id.btnSaveContactToSim:
			startActivity(new Intent(this, SaveContactToSimActivity.class));
			break;
		}
	}

	/**
	 * Rebuilds whichever pane CURRENT_VIEW names by calling the same handler its button uses.
	 */
	private void refreshCurrentView() {
		switch (CURRENT_VIEW) {
		case VIEW_RECENT_CALLS:
			Common.log("refreshCurrentView:recentCalls");
			handleRecentCalls();
			break;
		case VIEW_PHONE_BOOK:
			Common.log("refreshCurrentView:phoneBook");
			handlePhoneBook();
			break;
		case VIEW_FAST_CALLS:
			Common.log("refreshCurrentView:fastCalls");
			// handleFastCalls toggles the list, so the flag is inverted first to keep it as it is.
			isFastCallsSelected = !isFastCallsSelected;
			handleFastCalls();
			break;
		}
		
	}
	
	/**
	 * Shows the recent-calls pane and closes the fast-call list. The button that was just pressed
	 * is hidden and the phone-book button is shown in its place, then the call list is rebuilt.
	 */
	private void handleRecentCalls(){
		CURRENT_VIEW = VIEW_RECENT_CALLS;
		isFastCallsSelected = false;
		listViewFastCalls.setVisibility(View.GONE);
		llRecentCallsWrapper.setVisibility(View.VISIBLE);
		llPhonebookWrapper.setVisibility(View.GONE);
		btnRecentCalls.setVisibility(View.GONE);
		btnPhoneBook.setVisibility(View.VISIBLE);
		helperRefreshrecentCalls();
	}

	/**
	 * Rebuilds recentCallsArr from the stored calls. Each call becomes either a matching contact
	 * or a placeholder contact built from the bare number, carrying that call's type and
	 * timestamp.
	 */
	private void helperRefreshrecentCalls() {
		recentCallsArr.clear();

		ArrayList<PhoneCall> phoneCallsArr = dbHandler.getPhoneCalls();

		// All contacts are loaded once and reused for every call, rather than queried again for
		// each one.
		ArrayList<Contact> allContacts = dbHandler.getContacts();

		for(PhoneCall pc : phoneCallsArr){
			Common.log("pc:"+pc.getNumber());
		}
		// Delete calls over 50
		if (phoneCallsArr.size() > Constants.MAX_RECENT_CALLS_SIZE) {
			Common.log("deletingPhoneCall");
			// The first call beyond the limit is picked by index. With a limit of N and N+3 stored
			// calls, the call at index N supplies the timestamp passed to deletePhoneCalls. The
			// list is then read again so the loop below uses what the database now holds.
			PhoneCall deletePhoneCall = phoneCallsArr.get(Constants.MAX_RECENT_CALLS_SIZE);
			// delete PhoneCall and get phoneCallsArr again
			dbHandler.deletePhoneCalls(deletePhoneCall.getTimestamp());
			phoneCallsArr = dbHandler.getPhoneCalls();
		}

		for(PhoneCall pc : phoneCallsArr){
			Contact presentContact = getExistingContact(pc, allContacts);
			if (presentContact != null) {
				// contact exist
				recentCallsArr.add(presentContact);
			} else {
				// no contact for this phone call
				Contact nonExistingContact = new Contact();
				nonExistingContact.setNameSurname(pc.getNumber());
				nonExistingContact.setMobilePhoneNumber(pc.getNumber());
				nonExistingContact.setHomePhoneNumber(pc.getNumber());
				nonExistingContact.setCallType(pc.getCallType());
				nonExistingContact.setTimestampCall(pc.getTimestamp());
				recentCallsArr.add(nonExistingContact);
			}
		}
		adapterRecentCalls.notifyDataSetChanged();

		// With no calls, the list is hidden and a text saying that no calls have been made is
		// shown instead.
		if (recentCallsArr.isEmpty()) {
			tvNoRecentCalls.setVisibility(View.VISIBLE);
			listViewRecent.setVisibility(View.GONE);
			tvNoRecentCalls.setText("Še ni bilo opravljenih klicev.");
		} else {
			tvNoRecentCalls.setVisibility(View.GONE);
			listViewRecent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the first contact whose mobile or home number, after trim and lowercase, equals the
	 * call's number exactly. The returned object comes from copySelf and has this call's type and
	 * timestamp set on it. It returns null when nothing matches or when an exception is logged.
	 */
	private Contact getExistingContact(PhoneCall phoneCall,
			ArrayList<Contact> arrContact) {
		try {

			for (Contact contact : arrContact) {
				// && binds tighter than ||, so each side null-checks its own number before
				// comparing. The call's number itself is compared as stored, without trimming.
				if (contact.getMobilePhoneNumber() != null && contact.getMobilePhoneNumber().trim().toLowerCase().equals(phoneCall.getNumber())
						|| contact.getHomePhoneNumber() != null && contact.getHomePhoneNumber().trim().toLowerCase().equals(phoneCall.getNumber())
						) {
					Contact copy = contact.copySelf();
					copy.setCallType(phoneCall.getCallType());
					copy.setTimestampCall(phoneCall.getTimestamp());
					return copy;
				} 
			}

		} catch (Exception e) {
			Common.exception(e);
		}

		return null;
	}

	/**
	 * Reloads contactsArr and filterContactsArr from the database. contactsArr holds every
	 * contact; filterContactsArr those that match the text left in the search field.
	 */
	private void handlePhoneBook(){
		// Closes the fast-call list and shows the phone-book pane. The recent-calls button becomes
		// the visible switch.
		CURRENT_VIEW = VIEW_PHONE_BOOK;
		isFastCallsSelected = false;
		listViewFastCalls.setVisibility(View.GONE);
		llRecentCallsWrapper.setVisibility(View.GONE);
		llPhonebookWrapper.setVisibility(View.VISIBLE);

		btnRecentCalls.setVisibility(View.VISIBLE);
		btnPhoneBook.setVisibility(View.GONE);
		contactsArr.clear();
		llRecentCallsWrapper.setVisibility(View.GONE);
		llPhonebookWrapper.setVisibility(View.VISIBLE);

		contactsArr.clear();
		filterContactsArr.clear();
		// Fills both lists in one pass. The current search text is applied again, so a refresh
		// keeps the filter the user typed.
		for (Contact c : dbHandler.getContacts()) {
			contactsArr.add(c);
			if (c.getNameSurname().toLowerCase().contains(etContactSearch.getText().toString().toLowerCase())) {
				filterContactsArr.add(c);
			}
			Common.log("ajax:"+c.getNameSurname()+":"+c.getIdFromPhone());
		}

		adaperPhoneBook.notifyDataSetChanged();

		// With no stored contacts, the search field and list are hidden. An HTML-formatted message
		// pointing to the import option in the main menu is shown instead.
		if (contactsArr.isEmpty()) {
			//do not show contacts
			etContactSearch.setVisibility(View.GONE);
			listViewPhoneBook.setVisibility(View.GONE);
			llNoContactsAlert.setVisibility(View.VISIBLE);
			tvPhoneBookAlert
			.setText(Html
					.fromHtml("Trenutno nimate vpisanih nobenih kontaktov. Za vpis kontaktov v glavnem meniju izberite <i>Pomoč</i> -> <i>Uvozi kontakte</i>."));
		} else {
			// Each view is made visible again only if an earlier empty state hid it.
			if (etContactSearch.getVisibility() != View.VISIBLE) {
				etContactSearch.setVisibility(View.VISIBLE);
			}
			if (listViewPhoneBook.getVisibility() != View.VISIBLE) {
				listViewPhoneBook.setVisibility(View.VISIBLE);
			}
			if (!(tvPhoneBookAlert.getVisibility() == View.GONE)) {
				llNoContactsAlert.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens or closes the fast-call list on top of the current pane; the other wrappers are left
	 * as they are. CURRENT_VIEW becomes VIEW_FAST_CALLS even when the list closes, so a later
	 * refresh keeps it closed.
	 */
	private void handleFastCalls(){
		CURRENT_VIEW = VIEW_FAST_CALLS;
		isFastCallsSelected = !isFastCallsSelected;

		if (isFastCallsSelected) {
			listViewFastCalls.setVisibility(View.VISIBLE);

			fastCallsArr.clear();

			// Two fixed entries are built in code and always placed before the contacts saved as
			// fast calls.
			Contact _113 = new Contact();
			_113.setNameSurname("Policija 113");
			_113.setMobilePhoneNumber("113");
			_113.setHomePhoneNumber("113");
			fastCallsArr.add(_113);

			Contact _112 = new Contact();
			_112.setNameSurname("Klic v sili 112");
			_112.setMobilePhoneNumber("112");
			_112.setHomePhoneNumber("112");
			fastCallsArr.add(_112);

			ArrayList<Contact> fastCalls = dbHandler.getFastContacts();
			
			for (Contact contact : fastCalls) {
				Common.log(contact.getNameSurname());
				fastCallsArr.add(contact);
			}
			
			adapterFastCalls.notifyDataSetChanged();
			
			// Above four entries the list gets a fixed height of 330 dp, converted to pixels. For
			// example, two fixed entries plus three saved ones give 5 rows and the fixed height,
			// while two plus two give 4 rows and wrap_content.
			if(fastCallsArr.size() > 4){
				ViewGroup.LayoutParams layoutParams = listViewFastCalls.getLayoutParams();
				int dp = 330;
				layoutParams.height = (int) Common.convertDpToPixel(dp, context);
				listViewFastCalls.setLayoutParams(layoutParams);
			} else {
				ViewGroup.LayoutParams layoutParams = listViewFastCalls.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				listViewFastCalls.setLayoutParams(layoutParams);
			}

		} else {

			listViewFastCalls.setVisibility(View.GONE);

		}
	}


	// Read contacts from system

	private void getContacts() {
		// Replaces contactsArr with the device's contacts. This is the same list the search filter
		// reads from, and it does not touch the local database.
		contactsArr.clear();
		Cursor phones;

		Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
		Uri phonesUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		ContentResolver cr = this.getContentResolver();
		Cursor cur = cr.query(contactsUri,
				null,
				null,
				null,
				null);
		// Each contact whose HAS_PHONE_NUMBER value parses above zero triggers a second query for
		// its phone rows, matched by CONTACT_ID.
		if (cur.getCount() > 0) {
			int count = 0;
			while (cur.moveToNext()) {
				Common.log("Reading contacts : "+count+"/"+cur.getCount());
				count += 1;
				String contactId = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (Integer
						.parseInt(cur
								.getString(cur
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

					Contact contact = new Contact();
					contact.setIdFromPhone(contactId);
					contact.setNameSurname(contactName);
					phones = cr.query(phonesUri,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
							+ " = ?",
							new String[] { contactId },
							null);

					while (phones.moveToNext()) {
						String phoneNumber = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Every phone number of the device contact goes into phoneNumberArr, so
						// one Contact can hold several numbers.
						contact.phoneNumberArr.add(phoneNumber);
						Common.log("pID:"+contactId + "name:"+ contact.getNameSurname() + " phone:"+phoneNumber);
					}

					// Each per-contact cursor is closed inside the loop so that cursors do not
					// pile up across many contacts.
					phones.close();

					contactsArr.add(contact);
				}
				
			}
		}
		cur.close();
		// Sorting with ContactComparator happens once, after all contacts are read.
		Collections.sort(contactsArr, new ContactComparator());
	}

	private void sendSms(String number) {
		// Opens whatever app handles an "sms:" URI for the number, through ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:" + number));
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Each request code has its own handler. The call and SMS branches read the number from
		// contactSelected, which was stored before the request or restored in onCreate.
		if (requestCode == Constants.PERMISSION_READ_CONTACTS) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				getContacts();
			} else {
				// permission denied
				Common.toastForUser(
						this,
						"Aplikacija potrebuje dovoljenje, da lahko dostopa do vaših kontaktov.");
			}
		} else if (requestCode == Constants.PERMISSION_PHONE) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				Common.call(context, contactSelected.getMobilePhoneNumber());
				// The same sequence as for a received call broadcast: while the fast-call list is
				// open, the recent calls are rebuilt, and then the active pane is refreshed.
				if (isFastCallsSelected) {
					helperRefreshrecentCalls();
				}
				refreshCurrentView();
			} else {
				// permission denied
				Common.toastForUser(this,
						"Aplikacija potrebuje dovoljenje za klicanje vaših kontaktov.");
			}
		}else if (requestCode == Constants.PERMISSION_SMS) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				Common.sendSms(context, contactSelected.getMobilePhoneNumber());
			} else {
				// permission denied
				Common.toastForUser(
						this,
						"Aplikacija potrebuje dovoljenje, da lahko pošlja sporočila.");
			}
		} else {
			// Unknown request codes are passed to the superclass so that other components still
			// get their results.
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Both alert panels are hidden on any close button. flAlertAlarmOff falls through into the
	 * flAlertYES case, so either one stops DEAlarmService.
	 */
	public void didPressBtnCloseAlert(View v) {
		llAlert.setVisibility(View.GONE);
		llAlertAlarmClock.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.flAlertAlarmOff:
			;
		case R.id.flAlertYES:
			stopService(new Intent(getBaseContext(), DEAlarmService.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the alarm panel with a fixed Slovenian prompt; the close buttons are handled in
	 * didPressBtnCloseAlert.
	 */
	private void alertAlarmClock() {
		llAlertAlarmClock.setVisibility(View.VISIBLE);
		tvAlertClock.setText("Budilka - alarm! Izklopi?");

	}

	/**
	 * Opens the import screen from the no-contacts panel.
	 */
	public void didPressBtnImportContacts(View view) {
		Intent intent = new Intent(this, ContactImportActivity.class);
		startActivity(intent);
	}

	public void didPressBtnInstructions(View view) {
		switch (view.getId()) {
		case R.id.btnInstructionNext:
			Common.log("Next");
			// Moving to the next page only increments the index; showInstruction decides whether
			// that page exists. For example, pressing next on page 3 gives 4, which ends the
			// overlay.
			this.instructionIndex += 1;
			showInstruction();
			break;
		case R.id.btnInstructionSkip:
			Common.log("Ship");
			rlInstructionWrapper.setVisibility(View.GONE);

			// Skipping clears both global instruction flags, so later screens no longer start
			// their overlays, and it also closes this screen.
			Common.INSTRUCTION_MODE = false;
			Common.INSTRUCTION_MODE_SECOND = false;
			finish();
			break;
		}
	}

	/**
	 * Makes the overlay visible and shows only the page for instructionIndex. Past the last page
	 * it hides the overlay, opens ContactAddActivity and finishes this screen.
	 */
	private void showInstruction() {
		if(rlInstructionWrapper.getVisibility() != View.VISIBLE){
			rlInstructionWrapper.setVisibility(View.VISIBLE);
		}
		switch (this.instructionIndex) {
		case 1:
			rlInstructionView1.setVisibility(View.VISIBLE);
			rlInstructionView2.setVisibility(View.GONE);
			rlInstructionView3.setVisibility(View.GONE);
			break;
		case 2:
			rlInstructionView1.setVisibility(View.GONE);
			rlInstructionView2.setVisibility(View.VISIBLE);
			rlInstructionView3.setVisibility(View.GONE);
			break;
		case 3:
			rlInstructionView1.setVisibility(View.GONE);
			rlInstructionView2.setVisibility(View.GONE);
			rlInstructionView3.setVisibility(View.VISIBLE);
			break;
		default:
			rlInstructionWrapper.setVisibility(View.GONE);
			Intent intent = new Intent(PhoneBookMainActivity.this, ContactAddActivity.class);
			startActivity(intent);
			finish();
			break;
		}

	}

	/**
	 * Fills the three page texts and the two button labels; the first text is HTML so its italic
	 * parts render.
	 */
	private void setInstructionText() {
		tvInst1.setText(Html
				.fromHtml("<p>Ob prvem kliku na gumb <i>Telefon</i> vam aplikacija ponudi možnost uvoza kontaktov z vaše naprave.</p> Kontakte lahko uvozite tudi kasneje prek nastavitev v glavnem meniju."));
		tvInst2.setText("Gumb + se pojavi takrat, ko je mogoče odpreti dodatno akcijsko okno, s katerim npr. dodamo nov kontakt, opozorilo ali kraj vremenske napovedi.");
		tvInst3.setText("Puščica levo vas vedno vrne na osnovni meni.");
		btnInstructionNext.setText("NAPREJ");
		btnInstructionSkip.setText("PRESKOČI");
	}

	/**
	 * Row adapter over contactsArr. It inflates a new row for every position, and the background
	 * comes from ContactHelper by phone id: a colour string is parsed, and white is used when it
	 * returns null.
	 */
	class PhoneBookAdaper extends ArrayAdapter {

		public PhoneBookAdaper(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View rowView = layoutInflaterAndroid.inflate(
					R.layout.row_phone_book, parent, false);

			TextView tvAbc = (TextView) rowView
					.findViewById(R.id.tvAbcContact);

			Contact contact = contactsArr.get(position);

			tvAbc.setText(contact.getNameSurname());

			String color = ContactHelper.getColor(PhoneBookMainActivity.this,
					contact.getIdFromPhone());

			if (color != null) {
				rowView.setBackgroundColor(Color.parseColor(color));
			} else {
				rowView.setBackgroundColor(Color.WHITE);
			}

			return rowView;
		}

	}

	/**
	 * Row adapter for recentCallsArr that inflates a new row on each call, so no colours carry
	 * over between rows. Its context field shadows the activity's own context.
	 */
	class RecentCallsAdaper extends ArrayAdapter {

		private Context context;

		public RecentCallsAdaper(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflaterAndroid.inflate(
					R.layout.row_phone_book_recent_calls, parent, false);

			RelativeLayout rowWrapper = (RelativeLayout) convertView.findViewById(R.id.rlRecentRowWrapper);
			TextView tvContact = (TextView) convertView
					.findViewById(R.id.tvContact);
			TextView tvTimestamp = (TextView) convertView
					.findViewById(R.id.tvTimestamp);
			ImageView imgCall = (ImageView) convertView
					.findViewById(R.id.imgCall);

			tvContact.setTypeface(fontMd);
			tvTimestamp.setTypeface(fontReg);

			final Contact contact = recentCallsArr.get(position);
			tvContact.setText(contact.getNameSurname());

			String timestamp = DateHelper.getRecentCallTimestamp(contact
					.getTimestampCall());

			// Call types 1 and 3 colour the timestamp black and type 2 colours it red. Any other
			// type leaves the layout's default colour.
			switch (contact.getCallType()) {
			case 1:
				tvTimestamp.setTextColor(context.getResources().getColor(
						R.color.black_ts));
				break;
			case 3:
				tvTimestamp.setTextColor(context.getResources().getColor(
						R.color.black_ts));
				break;
			case 2:
				tvTimestamp.setTextColor(context.getResources().getColor(
						R.color.red_ts));
				break;
			default:
				break;
			}
			tvTimestamp.setText(timestamp);
			
			// Colour codes 0 to 5 map to white or one of the task colours. The same table is used
			// in StickyPhonebookAdapter.
			switch (contact.getColor()) {
			case 0:
				rowWrapper.setBackgroundColor(Color.WHITE);
				break;
			case 1:
				rowWrapper.setBackgroundColor(getResources().getColor(R.color.task_yellow));
				break;
			case 2:
				rowWrapper.setBackgroundColor(getResources().getColor(R.color.task_orange));
				break;
			case 3:
				rowWrapper.setBackgroundColor(getResources().getColor(R.color.task_red));
				break;
			case 4:
				rowWrapper.setBackgroundColor(getResources().getColor(R.color.task_purple));
				break;
			case 5:
				rowWrapper.setBackgroundColor(getResources().getColor(R.color.task_green));
				break;
			}

			 imgCall.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// The target is stored before the permission check so that a granted
						// request can still dial it from onRequestPermissionsResult.
						contactSelected = contact;

						if (ContextCompat
								.checkSelfPermission(PhoneBookMainActivity.this,
										Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

							// Should we show an explanation?
							if (ActivityCompat
									.shouldShowRequestPermissionRationale(
											PhoneBookMainActivity.this,
											Manifest.permission.CALL_PHONE)) {

								// Show an explanation to the user
								Common.toastForUser(PhoneBookMainActivity.this,
										"Aplikacija potrebuje dovoljenje za klicanje vaših kontaktov.");

							}

							// 12 is the call permission request code handled in onRequestPermissionsResult
							ActivityCompat.requestPermissions(PhoneBookMainActivity.this,
									new String[] { Manifest.permission.CALL_PHONE },
									Constants.PERMISSION_PHONE);
						} else {
							// Permission has already been granted

							Common.call(context, contact.getMobilePhoneNumber());
							// After a direct call, the active pane is rebuilt so the new call can
							// appear in the list.
							refreshCurrentView();
						}

					}
				});

			return convertView;
		}

	}

	/**
	 * Row adapter for fastCallsArr. Each row shows a name and a call button that goes through the
	 * same permission flow as the recent-calls rows.
	 */
	class FastCallsAdapter extends ArrayAdapter {

		public FastCallsAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflaterAndroid.inflate(
					R.layout.row_fast_contact, parent, false);

			TextView tvFastContact = (TextView) convertView
					.findViewById(R.id.tvFastContact);

			ImageView imgCall = (ImageView) convertView
					.findViewById(R.id.imgFastCall);

			tvFastContact.setTypeface(fontReg);

			// Positions 0 and 1 are always the two fixed entries added in handleFastCalls.
			final Contact contact = fastCallsArr.get(position);

			tvFastContact.setText(contact.getNameSurname());

			imgCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					contactSelected = contact;

					if (ContextCompat
							.checkSelfPermission(PhoneBookMainActivity.this,
									Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

						// Should we show an explanation?
						if (ActivityCompat
								.shouldShowRequestPermissionRationale(
										PhoneBookMainActivity.this,
										Manifest.permission.CALL_PHONE)) {

							// Show an explanation to the user
							Common.toastForUser(PhoneBookMainActivity.this,
									"Aplikacija potrebuje dovoljenje za klicanje vaših kontaktov.");

						}

						// 12 is the call permission request code handled in onRequestPermissionsResult
						ActivityCompat.requestPermissions(PhoneBookMainActivity.this,
								new String[] { Manifest.permission.CALL_PHONE },
								Constants.PERMISSION_PHONE);
					} else {
						// Permission has already been granted

						Common.call(context, contact.getMobilePhoneNumber());
						// Only the recent-calls data is rebuilt here; this list stays open.
						helperRefreshrecentCalls();
					}

				}
			});

			return convertView;
		}

	}
	
	/**
	 * Adapter for the sticky-header phone book, drawn from filterContactsArr. Rows and headers
	 * reuse recycled views through holder objects stored as view tags.
	 */
	class StickyPhonebookAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private LayoutInflater layoutInflaterAndroid;

		public StickyPhonebookAdapter(Context context) {
			layoutInflaterAndroid = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return filterContactsArr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the name string rather than the Contact; the item click listener reads
			// filterContactsArr itself.
			return filterContactsArr.get(position).getNameSurname();
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever the filter changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up only when a row is first inflated; recycled rows get them
			// back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflaterAndroid.inflate(R.layout.row_phone_book, parent, false);
				holder.rlRowWrapper = (RelativeLayout) convertView.findViewById(R.id.rlRowWrapper);
				holder.tvNameSurname = (TextView) convertView.findViewById(R.id.tvAbcContact);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvNameSurname.setTypeface(fontReg);
			Contact c = filterContactsArr.get(position);
			Common.log("zetor:"+c.getNameSurname()+":"+c.getColor());
			// The switch sets the background for codes 0 to 5 on a possibly recycled row.
			switch (c.getColor()) {
			case 0:
				holder.rlRowWrapper.setBackgroundColor(Color.WHITE);
				break;
			case 1:
				holder.rlRowWrapper.setBackgroundColor(getResources().getColor(R.color.task_yellow));
				break;
			case 2:
				holder.rlRowWrapper.setBackgroundColor(getResources().getColor(R.color.task_orange));
				break;
			case 3:
				holder.rlRowWrapper.setBackgroundColor(getResources().getColor(R.color.task_red));
				break;
			case 4:
				holder.rlRowWrapper.setBackgroundColor(getResources().getColor(R.color.task_purple));
				break;
			case 5:
				holder.rlRowWrapper.setBackgroundColor(getResources().getColor(R.color.task_green));
				break;
			}
			
			holder.tvNameSurname.setText(c.getNameSurname());
			return convertView;
		}

		/**
		 * Header text is the uppercased first character of the contact's name at this position.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = layoutInflaterAndroid.inflate(R.layout.header_contact, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			Contact c = filterContactsArr.get(position);
			holder.text.setText(c.getNameSurname().toUpperCase().subSequence(0, 1));
			return convertView;
		}


		@Override
		public long getHeaderId(int position) {
			// The header id is the code of the uppercased first character. For example, "ana" and
			// "Andrej" both give 'A' (65), so they get the same id.
			return filterContactsArr.get(position).getNameSurname().toUpperCase().subSequence(0, 1).charAt(0);
		}

		/**
		 * Holds the row's background wrapper and name text, so findViewById is not repeated on
		 * every bind.
		 */
		class ViewHolder {
			RelativeLayout rlRowWrapper;
			TextView tvNameSurname;
		}

		class HeaderViewHolder {
			TextView text;
		}

	}

}
