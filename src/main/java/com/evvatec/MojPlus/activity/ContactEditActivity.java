/*
 * Shows one phone contact for editing. onCreate reads a name and a contact id from the launching
 * intent's extras, queries the Contacts provider for every phone number of that contact, and fills
 * the name field, the mobile and home fields, and a list of all the numbers. Button handlers store
 * a colour for the contact through ContactHelper, insert a phone row, or write the edited mobile
 * and home numbers back to the provider in one ContentProviderOperation batch. numbersArr is
 * filled in onCreate and read by the adapter by position, so each list row can call or text its
 * own number.
 */
package com.evvatec.MojPlus.activity;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.ContactHelper;
import com.evvatec.MojPlus.model.Contact;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ContactEditActivity extends AppCompatActivity {

    /**
     * Local type selectors used only by updateContactCare, which maps them to the provider's
     * Phone.TYPE_MOBILE and Phone.TYPE_HOME; any other value makes that method return without
     * writing anything.
     */
    private final static int TYPE_MOBILE = 0;
    private final static int TYPE_HOME = 1;
    /**
     * Numbers in the order the phone cursor returned them; the same list backs
     * PhoneNumbersAdapter, whose getView indexes it by position.
     */
    private List<String> numbersArr;
    private String name;
    /**
     * Contacts provider contact id from the intent extras; it stays null when the activity starts
     * without extras, and every handler passes it on unchanged.
     */
    private String contactPhoneId;
    private ListView listView;
    private PhoneNumbersAdapter adapter;
    private EditText etNameSurname, etMobileNumber, etHomeNumber;
    /**
     * Built only when extras exist, so it stays null otherwise.
     */
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_edit_contact);

        listView = findViewById(R.id.listViewEditContact);
        etNameSurname = findViewById(R.id.etNameSurname);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etHomeNumber = findViewById(R.id.etHomeNumber);

        numbersArr = new ArrayList<>();

        // Without extras, name, id and contact stay unset, the fields stay empty, and the list is
        // still attached but has no rows.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // A missing key yields an empty string rather than null.
            name = extras.getString("contactName", "");
            contactPhoneId = extras.getString("contactPhoneId", "");

            etNameSurname.setText(name);

            Uri contacturi = ContactsContract.Contacts.CONTENT_URI;
            Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // Selects every Phone data row whose CONTACT_ID equals the passed id; the null
            // projection returns all columns, and rows come in the provider's default order.
            Cursor phones = this.getContentResolver().query(phoneUri, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactPhoneId}, null);

            // Each row contributes its NUMBER column; the cursor is closed right after the loop.
            while (phones.moveToNext()) {
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                numbersArr.add(number);
            }
            phones.close();

            contact = new Contact();
            contact.setNameSurname(name);
            contact.setIdFromPhone(contactPhoneId);
            contact.phoneNumberArr.addAll(numbersArr);

            /**
             * Display Mobile number and Home numbers
             */
            if (!contact.phoneNumberArr.isEmpty()) {
                // One number fills only the mobile field; two or more put the first in mobile and
                // the second in home, and the rest appear only in the list. For example, numbers
                // A, B, C give mobile A, home B, and list rows A, B, C.
                if (contact.phoneNumberArr.size() == 1) {
                    etMobileNumber.setText(contact.phoneNumberArr.get(0));
                } else {
                    etMobileNumber.setText(contact.phoneNumberArr.get(0));
                    etHomeNumber.setText(contact.phoneNumberArr.get(1));
                }
            }

        }

        // Created after numbersArr is filled, so the list's first layout already shows the
        // numbers.
        adapter = new PhoneNumbersAdapter(this, R.layout.row_phone_number, numbersArr);
        listView.setAdapter(adapter);
    }

    /**
     * Click handler for the six colour buttons: each stores its own fixed hex colour string for
     * contactPhoneId through ContactHelper.setColor, and other view ids do nothing.
     */
    public void didPressBtnColor(View v) {
        switch (v.getId()) {
            case R.id.btnColorOne:
                ContactHelper.setColor(this, contactPhoneId, "#FF4B50");
                break;
            case R.id.btnColorTwo:
                ContactHelper.setColor(this, contactPhoneId, "#FFFF47");
                break;
            case R.id.btnColorThree:
                ContactHelper.setColor(this, contactPhoneId, "#29FF0F");
                break;
            case R.id.btnColorFour:
                ContactHelper.setColor(this, contactPhoneId, "#25BFFF");
                break;
            case R.id.btnColorFive:
                ContactHelper.setColor(this, contactPhoneId, "#C045C3");
                break;
            case R.id.btnColorSix:
                ContactHelper.setColor(this, contactPhoneId, "#FFC500");
                break;
            default:
                break;
        }
    }

    /**
     * Click handler for the edit screen, dispatched by view id.
     */
    public void didPressBtnEditContact(View v) {
        switch (v.getId()) {
            case R.id.imgAddContact:
                addPhoneNumberToContact(contactPhoneId, "swswswsw");
                break;
            case R.id.btnDeleteContact:
                Common.log("delete contact");
                break;
            case R.id.btnSaveEditDeleteContact:
                String nameSurname = etNameSurname.getText().toString();
                String mobileNumber = etMobileNumber.getText().toString();
                String homeNumber = etHomeNumber.getText().toString();

                // Both number fields must be non-empty; if either is empty the handler logs and
                // returns, so no provider write happens.
                if (mobileNumber.isEmpty() || homeNumber.isEmpty()) {
                    Common.log("Izpomni oba polja za cifro.");
                    return;
                }

                updateContact(nameSurname, mobileNumber, homeNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Builds up to two update operations on ContactsContract.Data and applies them in one
     * applyBatch call. Each operation targets this contact's Phone rows of one type (mobile or
     * home) and replaces their NUMBER. A selection that matches no row changes nothing and inserts
     * nothing, and if a contact has two rows of the same type, both get the same number. Any
     * exception from the provider is caught and handed to Common.exception, so the caller sees no
     * error.
     */
    private void updateContact(String nameSurname, String mobileNumber, String homeNumber) {
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // Update mobile phone number
            if (mobileNumber != null || !mobileNumber.isEmpty()) {
                // Selection arguments fill the two placeholders in order: the contact id, then the
                // type code as a decimal string. The MIME type is inlined as a quoted literal.
                String whereParamMob[] = new String[]{contactPhoneId, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)};

                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " +
                                ContactsContract.CommonDataKinds.Phone.TYPE + "=?", whereParamMob)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                        .build());

            }

            // Update home phone number
            if (homeNumber != null || !homeNumber.isEmpty()) {
                // Same selection shape as the mobile update, with the home type code as the second
                // argument.
                String whereParamHome[] = new String[]{contactPhoneId, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME)};

                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " +
                                ContactsContract.CommonDataKinds.Phone.TYPE + "=?", whereParamHome)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, homeNumber)
                        .build());
            }

            // Both operations go to the provider in one call under the Contacts authority.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Inserts a new phone Data row of type TYPE_MOBILE into the first raw contact of the contact
     * with this id. A contact without a raw contact throws on the empty cursor; that is caught
     * below, so nothing is inserted.
     */
    private void addPhoneNumberToContact(String id, String number) {
        try {
            ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
            String whereParamMob[] = new String[]{id, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)};
            // Data rows belong to raw contacts, so the raw contact ids under this contact id are
            // looked up first.
            Cursor rawContacts = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id}, null);
            rawContacts.moveToFirst();
            // Only the first row's _ID is used, so when several raw contacts exist, the new row
            // attaches to whichever one the provider returns first.
            long rawContactId = rawContacts.getLong(0);
            rawContacts.close();

            Common.log("id:" + id + "num:" + "0312222222");
            Common.log(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?");
            // The insert sets RAW_CONTACT_ID, MIME type, number and type, which is what the
            // provider needs to link a new Phone row to a raw contact.
            ops.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "0312222222")
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE , ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
                    .build() );

            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Single-number form of updateContact. It maps the local type selector to a provider type
     * code, then applies one update of NUMBER on the contact's matching Phone rows. For example,
     * type TYPE_HOME with id "42" gives selection arguments {"42",
     * String.valueOf(Phone.TYPE_HOME)}. Failures are caught and passed to Common.exception.
     */
    private void updateContactCare(int type, String id, String number) {
        try {
            String whereParamType = null;
            switch (type) {
                case TYPE_MOBILE:
                    whereParamType = String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    break;
                case TYPE_HOME:
                    whereParamType = String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    break;
                default:
                    break;
            }

            // An unknown selector leaves whereParamType null and returns before any provider call.
            if (whereParamType == null) {
                return;
            }

            ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
            String whereParams[] = new String[]{id, whereParamType};

            Common.log("id:" + id + "num:" + number);
            Common.log(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?");
            ops.add( ContentProviderOperation.newUpdate( ContactsContract.Data.CONTENT_URI )
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?", whereParams )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .build() );

            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Raw ArrayAdapter over the same list as numbersArr. getView inflates a fresh row on each
     * call, shows the number at that position, and wires a tap on the row to Common.call and a tap
     * on the SMS icon to Common.sendSms.
     */
    class PhoneNumbersAdapter extends ArrayAdapter {
        public PhoneNumbersAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View mView = mInflater.inflate(R.layout.row_phone_number, parent, false);

            LinearLayout llPhoneNumber = mView.findViewById(R.id.llPhoneNumber);
            TextView tvPhoneNumber = mView.findViewById(R.id.tvPhoneNumberDetail);
            ImageView imgSms = mView.findViewById(R.id.imgSms);

            // Declared final so the two anonymous listeners can capture it; each row's listeners
            // keep the number for that row's position.
            final String phoneNumber = numbersArr.get(position);
            tvPhoneNumber.setText(phoneNumber);

            llPhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.call(ContactEditActivity.this, phoneNumber);
                }
            });

            imgSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.sendSms(ContactEditActivity.this, phoneNumber);
                }
            });

            return mView;
        }
    }
}
