/*
 * Lists every device contact with its first phone number, sorted by a contact comparator, after
 * permission to read contacts is obtained. Until the permission is granted, the list shows ten
 * placeholder entries. Loading runs directly in onCreate when permission already exists, or from
 * the permission callback once the user grants it. getContacts replaces the placeholders in the
 * shared list before notifying the adapter. Rows whose name contains "Ime Priimek" get a red
 * background.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.ContactComparator;
import com.evvatec.MojPlus.model.Contact;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneBookAllActivity extends AppCompatActivity {

    private ContactsSecondAdapter adapter;
    private ListView listView;
    private static final int PICK_CONTACT = 33;
    private static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 14;
    /**
     * Backing list of the adapter; getContacts clears and refills it in place.
     */
    private List<Contact> contactsArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_phone_book_all);

        contactsArr = new ArrayList<>();

        // Placeholders "Oseba0" to "Oseba9" with no numbers, shown until getContacts runs; they
        // remain if permission is denied.
        for (int i = 0; i < 10; i++) {
            Contact c = new Contact();
            c.setNameSurname("Oseba" + i);
            contactsArr.add(c);
        }

        listView = (ListView) findViewById(R.id.listviewContacts);
        adapter = new ContactsSecondAdapter(this, R.layout.row_phone_book_all, contactsArr);
        listView.setAdapter(adapter);

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                // The toast only explains; the permission request below is made either way, and
                // its answer arrives in onRequestPermissionsResult.
                Common.toastForUser(this,
                        "Aplikacija potrebuje dovoljenje, da lahko dostopa do vaših kontaktov.");
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    READ_CONTACTS_PERMISSION_REQUEST_CODE);
        } else {
            // Permission has already been granted
            getContacts();
        }
    }

    /**
     * Reads all contacts on the calling thread and issues one extra phone query for each contact
     * that has a number, so the cost grows with the size of the address book. Contacts without a
     * number are still added, with an empty number list.
     */
    public void getContacts() {
        contactsArr.clear();

        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null, null);

        //LOOP THROUGH CURSOR TO DISPLAY CONTACTS DETAILS

        if (cursor.getCount() > 0) {
            String phoneNumber = null;
            // Only counts rows for the progress log line.
            int cnt = 0;

            while (cursor.moveToNext()) {

                StringBuffer output = new StringBuffer();
                List<String> numbers = new ArrayList<>();

                Common.log("Reading contacts : " + cnt++ + "/" + cursor.getCount());
                //Read contact id from cursor
                String contact_id = cursor
                        .getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                //read contact name from cursor
                String name = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // now read contact phone number
                //check contact have phone number

                int hasPhoneNumber = Integer
                        .parseInt(cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                // HAS_PHONE_NUMBER is read as a string and parsed; a value above 0 means the
                // contact has at least one phone row.
                if (hasPhoneNumber > 0) {
                    //append contact first name to result
                    output.append("\n First Name:" + name);

                    // Query and loop for every phone number of the contact
                    Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id},
                            null);

                    // Phone rows are selected by the contact's _ID, so a contact with several
                    // numbers yields all of them in the order the provider returns them.
                    while (phoneCursor.moveToNext()) {

                        //get phone number string
                        phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        output.append("\n Phone number:" + phoneNumber);
                        numbers.add(phoneNumber);
                        Common.log("phoneNumber:" + phoneNumber);
                        Common.log("numnum:" + name + " " + phoneNumber);
                    }

                    // Each phone cursor is closed per contact, and the main cursor is closed after
                    // the loop.
                    phoneCursor.close();
                }

                Contact c = new Contact();
                c.setNameSurname(name);
                c.phoneNumberArr.addAll(numbers);
                Common.log("pop:" + phoneNumber);
                contactsArr.add(c);
            }
        }
        cursor.close();

        // Sorting happens once, after all contacts are read; the order is whatever
        // ContactComparator defines.
        Collections.sort(contactsArr, new ContactComparator());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts request is handled here; other codes go to the superclass.
        switch (requestCode) {
            case READ_CONTACTS_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting loads the contacts at once; denying keeps the placeholders and
                    // shows the toast.
                    getContacts();
                } else {
                    Common.toastForUser(this,
                            "Aplikacija potrebuje dovoljenje, da lahko dostopa do vaših kontaktov.");
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds each row from contactsArr by position, the same list the adapter was given.
     */
    class ContactsSecondAdapter extends ArrayAdapter<Contact> {

        public ContactsSecondAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.row_phone_book_all, parent, false);

            TextView tvNameSurname = (TextView) rowView.findViewById(R.id.tvNameSurname);
            TextView tvPhoneNumber = (TextView) rowView.findViewById(R.id.tvPhoneNumber);

            Contact contact = contactsArr.get(position);
            tvNameSurname.setText(contact.getNameSurname());

            // A contact without a number, or a placeholder, shows an empty number.
            String phoneNumber = contact.phoneNumberArr.isEmpty() ? null : contact.phoneNumberArr.get(0);
            tvPhoneNumber.setText(phoneNumber);

            // Rows whose name contains "Ime Priimek" are marked red, and every other row is white.
            if (contact.getNameSurname().contains("Ime Priimek")) {
                rowView.setBackgroundColor(Color.RED);
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }

            return rowView;
        }
    }

}
