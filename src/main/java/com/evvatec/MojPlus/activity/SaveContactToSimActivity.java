/*
 * Loads the app's contacts from DBHandler once, shows each as a two-line row and, on a tap,
 * inserts the tapped contact into the SIM contact provider. The adapter and the click listener
 * both index the same contactArr, so a row's position is also its index in that list. saveToSim
 * refuses a contact without a usable mobile number and catches any insert failure. It reports
 * success only when the content resolver returns a non-null row Uri.
 */
package com.evvatec.MojPlus.activity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Contact;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Lists the app's contacts; a tap writes the contact's name and mobile number to the SIM's
 * contact list (content://icc/adn).
 */
public class SaveContactToSimActivity extends AppCompatActivity {

    /**
     * Inserts into this provider take a "tag" and a "number" value, as saveToSim puts them.
     */
    private static final Uri SIM_URI = Uri.parse("content://icc/adn");

    /**
     * Loaded once in onCreate. The list rows and item clicks both read it by position, so it must
     * not be replaced or reordered after the adapter is set.
     */
    private ArrayList<Contact> contactArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is registered with Fabric before any view is built, so a crash in the setup
        // below is already covered.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_save_contact_to_sim);

        LinearLayout llCancel = findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getContacts must return a list, possibly empty, because isEmpty is called on it right
        // after.
        contactArr = DBHandler.getInstance(this).getContacts();

        TextView tvNoContacts = findViewById(R.id.tvNoContacts);
        // An empty list only shows the placeholder line; the list view itself stays in place with
        // no rows.
        tvNoContacts.setVisibility(contactArr.isEmpty() ? View.VISIBLE : View.GONE);

        ListView lvSimContacts = findViewById(R.id.lvSimContacts);
        // simple_list_item_2 with text1 as the field id: the super call fills text1 from toString,
        // and getView then overwrites both lines.
        lvSimContacts.setAdapter(new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_2, android.R.id.text1, contactArr) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call may hand back a recycled convertView, so both text fields are set
                // on every call; otherwise a reused row would keep another contact's number.
                View v = super.getView(position, convertView, parent);
                Contact contact = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(contact.getNameSurname());
                ((TextView) v.findViewById(android.R.id.text2)).setText(hasMobile(contact) ? contact.getMobilePhoneNumber() : "");
                return v;
            }
        });
        lvSimContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the click position is also the index into
                // contactArr.
                saveToSim(contactArr.get(position));
            }
        });
    }

    /**
     * A number counts only when it is non-null, not empty and not the literal text "null"; null,
     * "" and "null" all give false.
     */
    private boolean hasMobile(Contact contact) {
        String mobile = contact.getMobilePhoneNumber();
        return mobile != null && !mobile.equals("") && !mobile.equals("null");
    }

    private void saveToSim(Contact contact) {
        // Checked before any values are built, so nothing is inserted with an empty number; the
        // user gets a toast instead.
        if (!hasMobile(contact)) {
            Common.toastForUser(this, "Kontakt nima mobilne številke.");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("tag", contact.getNameSurname());
        values.put("number", contact.getMobilePhoneNumber());

        // Stays null when insert throws, so an exception and a provider that returns null both end
        // in the same failure toast.
        Uri uri = null;
        try {
            uri = getContentResolver().insert(SIM_URI, values);
        } catch (Exception e) {
            // The error goes to Common.exception; what the user sees is decided by uri below.
            Common.exception(e);
        }

        if (uri != null) {
            Common.toastForUser(this, "Kontakt je shranjen na SIM kartico.");
        } else {
            Common.toastForUser(this, "Shranjevanje na SIM kartico ni uspelo.");
        }
    }
}
