/*
 * Lists contacts taken from the phone through a helper and lets the user call one with a button on
 * its row. A tap stores that row's contact, then either calls its first number at once or asks for
 * the call permission and dials from the permission callback, so the stored contact links the two
 * steps. The contact's position is saved with the instance state and looked up again in the
 * freshly loaded list on recreation. Each resume reloads the contacts, so additions made elsewhere
 * appear on return.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.ContactHelper;
import com.evvatec.MojPlus.model.Contact;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class PhoneBookMyActivity extends AppCompatActivity {

    /**
     * Request codes that tell the permission callback whether to dial or to open the SMS screen.
     */
    private static final int CALL_PERMISSION_REQUEST_CODE = 12;
    private static final int SMS_PERMISSION_REQUEST_CODE = 13;

    private ListView listViewRecent, listViewAll;
    private PhoneBookAdapter adapter;

    /**
     * Backing list of the adapter, cleared and refilled in place on each resume.
     */
    private List<Contact> contactsArr;
    /**
     * Written by the call button and kept over a recreation of the screen. The permission callback
     * dials this tapped contact.
     */
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_phone_book_my);

        listViewRecent = (ListView) findViewById(R.id.listViewPhoneBookMy);
        listViewAll = (ListView) findViewById(R.id.listviewPhoneBookApp);

        contactsArr = ContactHelper.getContactsFromPhone(this);
        // -1 is stored when no contact was tapped, so only a real position restores one. The
        // lookup expects the reloaded list to keep the same order: a tap on row 3 saves 3, and
        // after recreation contact becomes the fourth entry of the new list.
        if (savedInstanceState != null && savedInstanceState.getInt("callPosition", -1) >= 0) {
            contact = contactsArr.get(savedInstanceState.getInt("callPosition"));
        }
        adapter = new PhoneBookAdapter(this, R.layout.row_phone_book_my, contactsArr);
        listViewRecent.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // get contacts ones again
        List<Contact> contactsFromPhone = ContactHelper.getContactsFromPhone(this);

        // Replacing the contents rather than the list keeps the adapter bound to the same object.
        contactsArr.clear();
        for (Contact c : contactsFromPhone) {
            contactsArr.add(c);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // indexOf returns -1 when contact is null or no longer in the list, which onCreate treats
        // as nothing to restore.
        outState.putInt("callPosition", contactsArr.indexOf(contact));
    }

    public void didPressBtnPhoneBookMy(View view) {
        // Only the add-contact image is handled; after the add screen closes, onResume reloads the
        // list.
        if (view.getId() == R.id.imgAddContact) {
            Common.toast(this, "Add contact");
            startActivity(new Intent(this, ContactAddActivity.class));
        }
    }

    /**
     * Opens a view of an sms: URI for the number, handled by whichever messaging app the system
     * picks.
     */
    private void sendSms(String phoneNumber) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("sms:" + phoneNumber);
        smsIntent.setData(uri);
        startActivity(smsIntent);
    }

    private void call(String phoneNumber) {
        // ACTION_CALL dials directly. A failure to start it, for example with no permission or no
        // app to handle it, is logged instead of crashing.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

        try {
            startActivity(intent);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CALL_PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dials the contact stored by the row tap; get(0) requires that contact to have at
                // least one number.
                call(contact.phoneNumberArr.get(0));
            } else {
                Common.toastForUser(this, "Aplikacija potrebuje dovoljenje za klicanje vaših kontaktov.");
            }
        } else if (requestCode == SMS_PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The SMS request code uses the same stored contact and its first number.
                sendSms(contact.phoneNumberArr.get(0));
            } else {
                Common.toastForUser(this, "Aplikacija potrebuje dovoljenje, da lahko pošlja sporočila.");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    class PhoneBookAdapter extends ArrayAdapter {

        public PhoneBookAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.row_phone_book_my, parent, false);

            TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
            Button imgCall = (Button) rowView.findViewById(R.id.imgCall);

            Contact rowContact = contactsArr.get(position);

            String nameSurname = rowContact.getNameSurname();
            tvName.setText(nameSurname);

            // Each button captures its row position, so the listener reads contactsArr at tap
            // time.
            imgCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the tapped row's contact, also used by the permission callback
                    contact = contactsArr.get(position);
                    if (ContextCompat.checkSelfPermission(PhoneBookMyActivity.this,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(PhoneBookMyActivity.this,
                                Manifest.permission.CALL_PHONE)) {
                            Common.toastForUser(PhoneBookMyActivity.this, "Aplikacija potrebuje " +
                                    "dovoljenje za klicanje vaših kontaktov.");
                        }
                        ActivityCompat.requestPermissions(PhoneBookMyActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                CALL_PERMISSION_REQUEST_CODE);

                    } else {
                        // permission has been granted, explicitly call dialed number

                        call(contact.phoneNumberArr.get(0));
                    }
                }
            });

            return rowView;
        }
    }

}
