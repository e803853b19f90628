/*
 * Drives the phone-book, recent-calls, fast-call, keypad, import and SIM screens as a user would,
 * by clicks, typed text and activity lifecycle steps. App contacts are seeded through the
 * DBHandler singleton and device contacts through raw inserts into the contacts provider, and
 * results are checked both on screen and back in those two stores. Calls are observed as started
 * ACTION_CALL intents, and call-state changes are simulated by handing a PHONE_STATE intent
 * straight to each receiver the manifest declares. Permission paths deny a permission, expect a
 * request with code 11 for contacts or 12 for calling, then grant it and replay
 * onRequestPermissionsResult so the pending action completes.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.ContactAddActivity;
import com.evvatec.MojPlus.activity.ContactDetailActivity;
import com.evvatec.MojPlus.activity.ContactEditActivity;
import com.evvatec.MojPlus.activity.ContactImportActivity;
import com.evvatec.MojPlus.activity.KeypadActivity;
import com.evvatec.MojPlus.activity.PhoneBookAllActivity;
import com.evvatec.MojPlus.activity.PhoneBookMainActivity;
import com.evvatec.MojPlus.activity.PhoneBookMyActivity;
import com.evvatec.MojPlus.activity.SaveContactToSimActivity;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Contact;
import com.evvatec.MojPlus.service.DEAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The phone-book and call jobs, run through the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookJobsTest extends AppHarness {

    /**
     * Raw provider addresses, so device contacts are written as another app would write them
     * rather than through this app's own code.
     */
    static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts");
    static final Uri DATA = Uri.parse("content://com.android.contacts/data");

    static DBHandler db() {
        return DBHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Saves the contact, then reads back the id the database assigned and sets it on the object,
     * so tests can pass it to screens by id.
     */
    static Contact appContact(String name, String mobile, String home, int color, boolean fast) {
        Contact c = new Contact();
        c.setNameSurname(name);
        c.setMobilePhoneNumber(mobile);
        c.setHomePhoneNumber(home);
        c.setColor(color);
        c.setFastCall(fast);
        db().addContact(c);
        c.setId(db().getContactId(c));
        return c;
    }

    /** A contact in the device's phone book, as another app would write it. */
    void deviceContact(String name, String... numbers) {
        // Inserts an empty raw contact and takes its id from the last segment of the returned URI;
        // the name and phone rows are then attached to that id.
        long raw = Long.parseLong(app.getContentResolver().insert(RAW, new ContentValues()).getLastPathSegment());
        insertData(raw, "vnd.android.cursor.item/name", name, null);
        for (String n : numbers) {
            // Data2 value "2" is the mobile phone type in the Android contacts contract, so every
            // number here is written as a mobile number.
            insertData(raw, "vnd.android.cursor.item/phone_v2", n, "2");
        }
    }

    void insertData(long raw, String mime, String data1, String data2) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", mime);
        v.put("data1", data1);
        v.put("data2", data2);
        app.getContentResolver().insert(DATA, v);
    }

    /** Device contacts as name:number,number in the provider's order. */
    List<String> deviceContacts() {
        List<String> out = new ArrayList<>();
        // Column 0 of each aggregate contact row is used as its id for the phone query and column
        // 1 as its name.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder(c.getString(1) + ":");
            Cursor p = app.getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"), null,
                    "contact_id = ?", new String[]{c.getString(0)}, null);
            while (p.moveToNext()) {
                // A comma follows every number except the last, so "Ana:," means two phone rows
                // whose numbers are empty.
                s.append(p.getString(p.getColumnIndex("data1"))).append(p.isLast() ? "" : ",");
            }
            p.close();
            out.add(s.toString());
        }
        c.close();
        return out;
    }

    static View row(ListView lv, int i) {
        // Builds a fresh row view straight from the adapter, so rows can be checked without the
        // list being laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as started activities or
        // list refreshes, before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * The system's PHONE_STATE broadcast, delivered to the receivers the manifest declares for it
     * (Robolectric registers manifest receivers only from android_merged_manifest).
     */
    static void phoneState(String state, String number) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // Each receiver is instantiated by its class name with the no-argument constructor and
        // called directly; the looper is idled afterwards so posted work finishes before the next
        // state arrives.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String nextCall() {
        // Takes the next started activity, which must be a call; the scheme-specific part of its
        // tel URI is the dialled number.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        return i.getData().getSchemeSpecificPart();
    }

    @Test
    public void phoneBookListsContactsUnderLettersSearchesAndOpensDetail() {
        // Names mix case and are added out of order; colour 2 on Zala is checked against the row's
        // background below.
        appContact("Zala", "041000001", "", 2, false);
        appContact("ana", "041000002", "", 0, false);
        appContact("Bojan", "041000003", "", 0, false);
        appContact("Andrej", "041000004", "", 0, false);
        PhoneBookMainActivity a = start(PhoneBookMainActivity.class, new Intent());
        StickyListHeadersListView list = a.findViewById(R.id.listviewPhoneBookApp);
        List<String> names = new ArrayList<>();
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.tvAbcContact));
            headers.append(text(((StickyListHeadersAdapter) list.getAdapter())
                    .getHeaderView(i, null, list), R.id.text));
        }
        // Sorting ignores case ("ana" before "Andrej"), while each header shows the uppercase
        // first letter.
        assertEquals(List.of("ana", "Andrej", "Bojan", "Zala"), names);
        assertEquals("AABZ", headers.toString());
        View zala = list.getAdapter().getView(3, null, list);
        assertEquals(app.getColor(R.color.task_orange), ((ColorDrawable) zala.findViewById(R.id.rlRowWrapper).getBackground()).getColor());

        type(a, R.id.etContactSearch, "AN");
        // Search matches a case-insensitive substring, so "AN" finds ana, Andrej and Bojan but not
        // Zala.
        assertEquals(3, list.getAdapter().getCount());
        type(a, R.id.etContactSearch, "zal");
        assertEquals(1, list.getAdapter().getCount());
        list.getWrappedList().performItemClick(null, 0, 0);
        // After filtering, row 0 is Zala; the detail screen gets her id, which the database's
        // getContacts() lists fourth, matching the list's order.
        assertEquals(db().getContacts().get(3).getId(), nextStarted(ContactDetailActivity.class).getIntExtra("contactId", -1));
    }

    @Test
    public void emptyPhoneBookOffersTheImport() {
        PhoneBookMainActivity a = start(PhoneBookMainActivity.class, new Intent());
        // With no app contacts the import prompt shows and the search field is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llNoContactsAlert).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.etContactSearch).getVisibility());
        assertTrue(text(a, R.id.tvPhoneBookAlert).startsWith("Trenutno nimate"));
        click(a, R.id.btnImportContacts);
        nextStarted(ContactImportActivity.class);
    }

    @Test
    public void recentCallsLogIncomingMissedAndOutgoingCalls() throws Exception {
        appContact("Ana", "041111111", "", 1, false);
        PhoneBookMainActivity a = start(PhoneBookMainActivity.class, new Intent());
        click(a, R.id.btnRecentCalls);
        assertEquals("Še ni bilo opravljenih klicev.", text(a, R.id.tvNoRecentCalls));
        ListView list = a.findViewById(R.id.listviewPhoneBookRecent);

        // Ringing then idle with no off-hook step logs a missed call, shown in red under the app
        // contact's name found by number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "041111111");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(1, list.getAdapter().getCount());
        View missed = row(list, 0);
        assertEquals("Ana", text(missed, R.id.tvContact));
        assertEquals(app.getColor(R.color.red_ts), ((TextView) missed.findViewById(R.id.tvTimestamp)).getCurrentTextColor());

        // Ringing, off-hook and idle log an answered call; the unknown number is shown as-is, with
        // a black timestamp.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "031222333");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        View answered = row(list, 0);
        assertEquals("031222333", text(answered, R.id.tvContact));
        assertEquals(app.getColor(R.color.black_ts), ((TextView) answered.findViewById(R.id.tvTimestamp)).getCurrentTextColor());

        answered.findViewById(R.id.imgCall).performClick();
        assertEquals("031222333", nextCall());
        // Calling back from the row adds a third log entry, and the first stored call then has
        // type 1, the same value the keypad test expects after an outgoing call.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, db().getPhoneCalls().get(0).getCallType());
    }

    @Test
    public void fastCallsListEmergencyNumbersAndFastContactsAndCall() {
        appContact("Mama", "041333444", "", 0, true);
        appContact("Sosed", "041555666", "", 0, false);
        PhoneBookMainActivity a = start(PhoneBookMainActivity.class, new Intent());
        click(a, R.id.btnFastCalls);
        ListView list = a.findViewById(R.id.lvFastCalls);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Two fixed emergency rows come first, then only the contacts marked for fast calling;
        // Sosed is left out.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Policija 113", text(row(list, 0), R.id.tvFastContact));
        assertEquals("Mama", text(row(list, 2), R.id.tvFastContact));

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        row(list, 1).findViewById(R.id.imgFastCall).performClick();
        // With the call permission denied, the tap requests it with code 12 instead of dialling.
        assertEquals(12, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting the permission and replaying the result dials the number waiting from the
        // earlier tap, 112 from row 1.
        a.onRequestPermissionsResult(12, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("112", nextCall());
        row(list, 2).findViewById(R.id.imgFastCall).performClick();
        assertEquals("041333444", nextCall());
        // Both completed calls are logged; the denied attempt did not log an extra one.
        assertEquals(2, db().getPhoneCalls().size());
    }

    @Test
    public void fastCallsListStaysOpenOrClosedOnACallAndOnResume() throws Exception {
        ActivityController<PhoneBookMainActivity> c = Robolectric.buildActivity(PhoneBookMainActivity.class).setup();
        ListView list = c.get().findViewById(R.id.lvFastCalls);
        click(c.get(), R.id.btnFastCalls);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "041111111");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // A call arriving while the fast-call list is open leaves it open.
        assertEquals(View.VISIBLE, list.getVisibility());
        click(c.get(), R.id.btnFastCalls);
        // After the list is toggled closed, pausing and resuming keeps it closed.
        c.pause().resume();
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void fastCallWaitingForThePermissionSurvivesARecreatedScreen() {
        ActivityController<PhoneBookMainActivity> c = Robolectric.buildActivity(PhoneBookMainActivity.class).setup();
        click(c.get(), R.id.btnFastCalls);
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        row(c.get().findViewById(R.id.lvFastCalls), 1).findViewById(R.id.imgFastCall).performClick();
        shadowOf(app).clearNextStartedActivities();
        // The screen is recreated between the request and the grant, so the waiting number must be
        // carried across recreation.
        c.recreate();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        c.get().onRequestPermissionsResult(12, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("112", nextCall());
    }

    @Test
    public void contactDetailShowsNumbersCallsAndEdits() {
        Contact c = appContact("Ana Novak", "041111111", "014444444", 0, false);
        // A home number stored as the text "null" is treated as missing, which hides the home row
        // below.
        Contact noHome = appContact("Brez", "041222222", "null", 0, false);
        ContactDetailActivity a = start(ContactDetailActivity.class, new Intent().putExtra("contactId", c.getId()));
        assertEquals("Ana Novak", text(a, R.id.tvContactDetailName));
        assertEquals("041111111", text(a, R.id.tvMobileNumber));
        assertEquals("014444444", text(a, R.id.tvHomeNumber));
        click(a, R.id.imgCallHome);
        assertEquals("014444444", nextCall());
        click(a, R.id.imgCallMobile);
        assertEquals("041111111", nextCall());
        click(a, R.id.btnEdit);
        Intent edit = nextStarted(ContactAddActivity.class);
        // Edit opens the add screen in mode 3 with the contact's id.
        assertEquals(3, edit.getIntExtra("selectedMode", 0));
        assertEquals(c.getId(), edit.getIntExtra("contactId", 0));

        ContactDetailActivity b = start(ContactDetailActivity.class, new Intent().putExtra("contactId", noHome.getId()));
        assertEquals(View.GONE, b.findViewById(R.id.rlHomeWrapper).getVisibility());
    }

    @Test
    public void addContactFromPlusSavesToDeviceAndAppWithColourAndFastCall() {
        PhoneBookMainActivity main = start(PhoneBookMainActivity.class, new Intent());
        click(main, R.id.llAddContact);
        ContactAddActivity a = start(ContactAddActivity.class, nextStarted(ContactAddActivity.class));
        type(a, R.id.etNameSurname, "Ana Novak");
        type(a, R.id.etPhoneNumberMobile, "041111111");
        type(a, R.id.etPhoneNumberHome, "014444444");
        click(a, R.id.llSetFastCall);
        click(a, R.id.llSetColor);
        click(a, R.id.btnColorThree);
        assertEquals(View.VISIBLE, a.findViewById(R.id.viewIndicatorThree).getVisibility());
        click(a, R.id.btnSaveEditDeleteContact);
        assertTrue(a.isFinishing());
        // Saving writes one device contact holding the mobile then the home number.
        assertEquals(List.of("Ana Novak:041111111,014444444"), deviceContacts());
        Contact saved = db().getContacts().get(0);
        assertEquals("014444444", saved.getHomePhoneNumber());
        assertEquals(3, saved.getColor());
        assertTrue(saved.isFastCall());
        // The app contact keeps the id of the device contact it wrote, 1 as the first contact
        // inserted into the fresh provider.
        assertEquals("1", saved.getIdFromPhone());
    }

    @Test
    public void addContactWithoutNameSavesNothing() {
        ContactAddActivity a = start(ContactAddActivity.class, new Intent().putExtra("selectedMode", 1));
        type(a, R.id.etPhoneNumberMobile, "041111111");
        click(a, R.id.btnSaveEditDeleteContact);
        // Without a name the save shows an alert and writes neither to the app database nor to the
        // device.
        assertEquals("Izpolnite polje za ime.", text(a, R.id.tvAlertButtons));
        assertTrue(db().getContacts().isEmpty());
        assertTrue(deviceContacts().isEmpty());
    }

    @Test
    public void addContactStaysOpenForAMissingNameAndSavesOnceThePermissionIsGranted() {
        ContactAddActivity a = start(ContactAddActivity.class, new Intent().putExtra("selectedMode", 1));
        click(a, R.id.llConfirm);
        // Confirming with no name shows the alert and keeps the screen open.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llAlertButtons).getVisibility());
        assertFalse(a.isFinishing());

        type(a, R.id.etNameSurname, "Ana");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        click(a, R.id.btnSaveEditDeleteContact);
        // With contacts permissions denied, saving requests them with code 11 and leaves the
        // screen open.
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(a.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Replaying the granted result completes the save that was waiting, then finishes the
        // screen.
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new int[]{0, 0});
        assertEquals(List.of("Ana:,"), deviceContacts());
        assertEquals("Ana", db().getContacts().get(0).getNameSurname());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editAndDeleteContact() {
        PhoneBookMainActivity main = start(PhoneBookMainActivity.class, new Intent());
        click(main, R.id.llAddContact);
        ContactAddActivity add = start(ContactAddActivity.class, nextStarted(ContactAddActivity.class));
        type(add, R.id.etNameSurname, "Ana");
        type(add, R.id.etPhoneNumberMobile, "041111111");
        click(add, R.id.btnSaveEditDeleteContact);
        int id = db().getContacts().get(0).getId();

        Intent mode3 = new Intent().putExtra("selectedMode", 3).putExtra("contactId", id);
        ContactAddActivity edit = start(ContactAddActivity.class, mode3);
        // In mode 3 the button offers delete until a field changes, and then offers save.
        assertEquals("BRIŠI KONTAKT", text(edit, R.id.btnSaveEditDeleteContact));
        type(edit, R.id.etNameSurname, "Ana Kos");
        type(edit, R.id.etPhoneNumberMobile, "041999999");
        assertEquals("SHRANI", text(edit, R.id.btnSaveEditDeleteContact));
        click(edit, R.id.btnSaveEditDeleteContact);
        assertEquals("Ana Kos", db().getContact(id).getNameSurname());
        // The edit rewrites the device contact too; the trailing comma means its second phone row
        // is empty.
        assertEquals(List.of("Ana Kos:041999999,"), deviceContacts());

        ContactAddActivity del = start(ContactAddActivity.class, mode3);
        click(del, R.id.btnSaveEditDeleteContact);
        assertEquals(View.VISIBLE, del.findViewById(R.id.llAlertButtons).getVisibility());
        assertEquals("Ste prepričani, da želite izbrisati kontakt?", text(del, R.id.tvAlertButtons));
        // Answering no closes the prompt and keeps the contact.
        click(del, R.id.flAlertNo);
        assertEquals(1, db().getContacts().size());
        // the alarm rings, the delete prompt is opened, then alarm-off stops only the alarm
        del.sendBroadcast(new Intent("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        shadowOf(Looper.getMainLooper()).idle();
        click(del, R.id.btnSaveEditDeleteContact);
        click(del, R.id.flAlertAlarmOff);
        assertEquals(1, db().getContacts().size());
        assertEquals(DEAlarmService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        click(del, R.id.btnSaveEditDeleteContact);
        // Only the yes choice deletes the contact and closes the screen.
        click(del, R.id.flAlertYES);
        assertTrue(db().getContacts().isEmpty());
        assertTrue(del.isFinishing());
    }

    @Test
    public void keypadDialsDeletesCallsAndSavesAsContact() {
        PhoneBookMainActivity main = start(PhoneBookMainActivity.class, new Intent());
        click(main, R.id.llKeypad);
        KeypadActivity k = start(KeypadActivity.class, nextStarted(KeypadActivity.class));
        int[] keys = {R.id.tvZero, R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour, R.id.tvFive, R.id.tvSix,
                R.id.tvSeven, R.id.tvEight, R.id.tvNine, R.id.tvStar, R.id.tvHash};
        for (int key : keys) {
            click(k, key);
        }
        assertEquals("0123456789*#", text(k, R.id.tvCallingNumber));
        // Two deletes remove the last two characters, the hash and then the star.
        click(k, R.id.btnFooterDelete);
        click(k, R.id.btnFooterDelete);
        assertEquals("0123456789", text(k, R.id.tvCallingNumber));
        click(k, R.id.btnFooterCall);
        assertEquals("0123456789", nextCall());
        // Dialling from the keypad logs one call with type 1.
        assertEquals(1, db().getPhoneCalls().get(0).getCallType());

        click(k, R.id.btnFooterSave);
        Intent save = nextStarted(ContactAddActivity.class);
        assertEquals("0123456789", save.getStringExtra("callingNumber"));
        ContactAddActivity add = start(ContactAddActivity.class, save);
        // Saving from the keypad passes the number as callingNumber, and the add screen puts it in
        // the home field, leaving mobile empty.
        assertEquals("0123456789", text(add, R.id.etPhoneNumberHome));
        assertEquals("", text(add, R.id.etPhoneNumberMobile));
        type(add, R.id.etNameSurname, "Pošta");
        click(add, R.id.btnSaveEditDeleteContact);
        assertEquals("0123456789", db().getContacts().get(0).getHomePhoneNumber());
    }

    @Test
    public void importDeviceContactsOneThenAll() {
        deviceContact("Dora", "015555555");
        deviceContact("Ana Novak", "041111111", "014444444");
        deviceContact("Cilka");
        deviceContact("borut", "031555666");
        ContactImportActivity a = start(ContactImportActivity.class, new Intent());
        ListView list = a.findViewById(R.id.listViewImportContacts);
        // Cilka has no number and is not offered, which leaves three of the four; the list is
        // sorted, so Ana Novak comes first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ana Novak", text(row(list, 0), R.id.tvContactImport));
        // Search ignores case, and clearing it restores all three rows.
        type(a, R.id.etSearchContact, "BOR");
        assertEquals(1, list.getAdapter().getCount());
        type(a, R.id.etSearchContact, "");
        list.performItemClick(null, 0, 0);
        click(a, R.id.btnImport);
        assertEquals("Uvoz kontaktov končan.", text(a, R.id.tvAlertImportFinish));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llAlertImportFinish).getVisibility());
        List<Contact> saved = db().getContacts();
        assertEquals(1, saved.size());
        assertEquals("041111111", saved.get(0).getMobilePhoneNumber());
        // Every number was written with type 2, yet Ana Novak's second number is saved as her home
        // number.
        assertEquals("014444444", saved.get(0).getHomePhoneNumber());

        click(a, R.id.llImportAll);
        click(a, R.id.btnImport);
        saved = db().getContacts();
        // Importing all adds the two remaining contacts without repeating Ana Novak, and Dora's
        // single number is saved as home.
        assertEquals(3, saved.size());
        assertEquals("015555555", saved.get(2).getHomePhoneNumber());
        click(a, R.id.btnAlertImportFinish);
        assertTrue(a.isFinishing());
    }

    @Test
    public void importListKeepsItsContactsAndSelectionWhenTheScreenReturns() {
        deviceContact("Ana", "041111111");
        deviceContact("Borut", "031555666");
        ActivityController<ContactImportActivity> c = Robolectric.buildActivity(ContactImportActivity.class).setup();
        ListView list = c.get().findViewById(R.id.listViewImportContacts);
        list.performItemClick(null, 1, 1);
        // A full pause, stop, restart and resume cycle must keep both the list's contacts and the
        // selected row 1.
        c.pause().stop().restart().resume();
        assertEquals(2, list.getAdapter().getCount());
        click(c.get(), R.id.btnImport);
        // Only the selected Borut is imported.
        assertEquals(List.of("Borut"), db().getContacts().stream().map(Contact::getNameSurname).toList());
    }

    @Test
    public void myAndAllPhoneBooksShowDeviceContactsWithNumbers() {
        deviceContact("Ana", "041111111");
        deviceContact("Cilka");
        deviceContact("Borut", "031555666", "014444444");
        PhoneBookMainActivity main = start(PhoneBookMainActivity.class, new Intent());
        click(main, R.id.btnMyPhoneBook);
        PhoneBookMyActivity my = start(PhoneBookMyActivity.class, nextStarted(PhoneBookMyActivity.class));
        ListView list = my.findViewById(R.id.listViewPhoneBookMy);
        // My phone book lists only device contacts that have a number, so Cilka is left out.
        assertEquals(2, list.getAdapter().getCount());
        View borut = row(list, 1);
        assertEquals("Borut", text(borut, R.id.tvName));
        borut.findViewById(R.id.imgCall).performClick();
        // The call icon dials the contact's first number.
        assertEquals("031555666", nextCall());

        click(main, R.id.btnPhoneBookAll);
        PhoneBookAllActivity all = start(PhoneBookAllActivity.class, nextStarted(PhoneBookAllActivity.class));
        list = all.findViewById(R.id.listviewContacts);
        // The all-contacts list includes Cilka, whose number shows as empty text.
        assertEquals(3, list.getChildCount());
        assertEquals("Ana", text(row(list, 0), R.id.tvNameSurname));
        assertEquals("041111111", text(row(list, 0), R.id.tvPhoneNumber));
        // Each contact carries all its numbers in phoneNumberArr, while the row shows only the
        // first.
        assertEquals(List.of("031555666", "014444444"), ((Contact) list.getAdapter().getItem(1)).phoneNumberArr);
        assertEquals("031555666", text(row(list, 1), R.id.tvPhoneNumber));
        assertEquals("", text(row(list, 2), R.id.tvPhoneNumber));
    }

    @Test
    public void myPhoneBookDialsTheTappedContactAfterTheCallPermission() {
        deviceContact("Ana", "041111111");
        deviceContact("Borut", "031555666");
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ActivityController<PhoneBookMyActivity> my = Robolectric.buildActivity(PhoneBookMyActivity.class).setup();
        ListView list = my.get().findViewById(R.id.listViewPhoneBookMy);
        // With the permission denied, tapping Ana's row waits for the grant; building row 1
        // afterwards must not replace the waiting number.
        row(list, 0).findViewById(R.id.imgCall).performClick();
        row(list, 1);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        my.get().onRequestPermissionsResult(12, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("041111111", nextCall());

        // After recreation, replaying the grant dials Ana again, so the waiting number survives
        // recreation and stays set after the first call.
        my.recreate();
        my.get().onRequestPermissionsResult(12, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals("041111111", nextCall());
    }

    @Test
    public void editScreenAddsTheNumberToTheContactsOwnRawContact() {
        deviceContact("Ana", "041111111");
        ContentValues joined = new ContentValues();
        joined.put("contact_id", 1);
        // A second raw contact joined to Ana's aggregate takes the next raw id, so Borut's contact
        // id 2 no longer equals his raw contact's id.
        app.getContentResolver().insert(RAW, joined);
        deviceContact("Borut", "031555666");
        ContactEditActivity a = start(ContactEditActivity.class,
                new Intent().putExtra("contactName", "Borut").putExtra("contactPhoneId", "2"));
        assertEquals("031555666", text(a, R.id.etMobileNumber));
        click(a, R.id.imgAddContact);
        // The added number lands under Borut and Ana keeps only her own number, so the screen
        // looks up Borut's raw contact rather than reusing the contact id.
        assertEquals(List.of("Ana:041111111", "Borut:031555666,0312222222"), deviceContacts());
    }

    @Test
    public void saveContactToSimWritesNameAndMobile() {
        appContact("Ana", "041111111", "", 0, false);
        // Brez's mobile is the text "null", and Dolga's mobile is 21 digits long; both cases are
        // expected to fail below.
        appContact("Brez", "null", "014444444", 0, false);
        appContact("Dolga", "041111111111111111111", "", 0, false);
        PhoneBookMainActivity main = start(PhoneBookMainActivity.class, new Intent());
        click(main, R.id.btnSaveContactToSim);
        SaveContactToSimActivity a = start(SaveContactToSimActivity.class, nextStarted(SaveContactToSimActivity.class));
        ListView list = a.findViewById(R.id.lvSimContacts);
        // Each row shows the contact's mobile number as its second line.
        assertEquals("041111111", text(row(list, 0), android.R.id.text2));
        list.performItemClick(null, 0, 0);
        assertEquals("Kontakt je shranjen na SIM kartico.", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        assertEquals("Kontakt nima mobilne številke.", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 2, 2);
        assertEquals("Shranjevanje na SIM kartico ni uspelo.", ShadowToast.getTextOfLatestToast());
        Cursor sim = app.getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
        // Only Ana's entry reaches the SIM's adn table, holding her name and mobile number.
        assertEquals(1, sim.getCount());
        sim.moveToFirst();
        assertEquals("Ana", sim.getString(sim.getColumnIndex("name")));
        assertEquals("041111111", sim.getString(sim.getColumnIndex("number")));
        sim.close();
    }
}
