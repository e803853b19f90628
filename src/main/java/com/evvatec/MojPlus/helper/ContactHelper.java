/*
 * Keeps the user's own contact list, per-contact colours and import bookkeeping in the private
 * SharedPreferences file named Constants.PREFERENCE_NAME, and reads the device address book into
 * sorted Contact objects. Each method opens the preferences itself, writes with commit, and
 * catches every exception, passing it to Common.exception. On failure the getters return null, 0
 * or an empty list. Methods share state only through the preference keys and the static
 * contactImported field.
 */
package com.evvatec.MojPlus.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evvatec.MojPlus.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactHelper {

    /**
     * Preference key whose value is the whole saved list as a single JSON array string. Every save
     * reads, extends and rewrites that string.
     */
    private static final String CONTACTS_MY = "contactsMy";
    /**
     * Prefix for the per-contact colour keys, which take the form "color-<contactId>".
     */
    private static final String COLOR = "color";

    private static final String NAME = "contactName";
    private static final String PHONE_NUMBER = "contactPhoneNumber";

    /**
     * Static, so a single value is shared across the whole process. No method here sets or clears
     * it.
     */
    public static Contact contactImported;


    /**
     * Appends one {contactName, contactPhoneNumber} object to the stored array. Nothing checks for
     * duplicates, so saving the same pair twice stores two entries. If the stored string is not
     * valid JSON, the JSONArray constructor throws and nothing is saved.
     */
    public static void saveContact(Context context, String name, String phoneNumber) {
        try {

            JSONObject jo = new JSONObject();

            jo.put(NAME, name);
            jo.put(PHONE_NUMBER, phoneNumber);

            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            String array = preferences.getString(CONTACTS_MY, null);
            JSONArray ja;

            // A missing or empty stored value both start a fresh array.
            if (array != null && !array.isEmpty()) {
                ja = new JSONArray(array);
            } else {
                ja = new JSONArray();
            }

            ja.put(jo);
            editor.putString(CONTACTS_MY, ja.toString());
            // commit writes synchronously and returns a boolean. That result is not checked.
            editor.commit();
        } catch(Exception e) {
            Common.exception(e);
        }
    }

    public static void setColor(Context context, String contactId, String color) {
        try {

            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Example: contactId "42" gives the key "color-42". A null contactId gives
            // "color-null".
            String param = COLOR + "-" + contactId;

            editor.putString(param, color);
            editor.commit();
        } catch(Exception e) {
            Common.exception(e);
        }
    }

    public static String getColor(Context context, String contactId) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);

            String param = COLOR + "-" + contactId;

            // Returns null when no colour has been saved for this contact.
            return preferences.getString(param, null);
        } catch(Exception e) {
            Common.exception(e);
        }
        return null;
    }



    /**
     * Builds one Contact for each address-book entry that has a phone number, then sorts the list
     * by name. Without contacts permission the query throws, and the catch returns an empty list.
     * If an exception happens partway through, the contacts read so far are returned unsorted,
     * because sorting comes last.
     */
    public static List<Contact> getContactsFromPhone(Context context) {

        List<Contact> contactList = new ArrayList<Contact>();

        try {

            Cursor phoneCursor = null;
            Uri URI_CONTACTS = ContactsContract.Contacts.CONTENT_URI;
            Uri URI_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            ContentResolver cr = context.getContentResolver();
            // A null projection and null selection fetch every column of every contact. If query
            // returns null, getCount throws and the catch returns the empty list.
            Cursor cur = cr.query(URI_CONTACTS, null, null, null, null);


            if (cur.getCount() > 0) {
                int counter = 0;
                while (cur.moveToNext()) {

                    // The counter is logged before it is incremented, so progress shows as 0/N up
                    // to N-1/N.
                    Common.log("Reading contacts : " + counter + "/" + cur.getCount());
                    counter++;


                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // HAS_PHONE_NUMBER is read as a string and parsed as an integer. Contacts with
                    // the value 0 are skipped entirely.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                        Contact newContact = new Contact();
                        newContact.setIdFromPhone(id);
                        newContact.setNameSurname(name);

                        // Query and loop for every phone number of the contact
                        String selection = ContactsContract.Data.CONTACT_ID + " = ?";
                        // The ? placeholder is bound to this contact's id, so only that contact's
                        // phone rows are returned.
                        phoneCursor = cr.query(URI_PHONE, null, selection, new String[]{id}, null);

                        while (phoneCursor.moveToNext()) {
                            String phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            newContact.phoneNumberArr.add(phoneNo);

                            Common.log("pID:" + id + "name:" + newContact.getNameSurname() + " phone:" + phoneNo);
                        }
                        phoneCursor.close();
                        // END - Query and loop for every phone number of the contact

                        if (!newContact.phoneNumberArr.isEmpty()) {
                            // With one number, Common.isNumberMobile decides whether it becomes
                            // the mobile or the home number. With two or more, the first always
                            // becomes mobile and the second always home, whatever their type. For
                            // example, numbers [A, B, C] give mobile A and home B, while C stays
                            // only in phoneNumberArr.
                            if (newContact.phoneNumberArr.size() == 1) {
                                String firstPhoneNumber = newContact.phoneNumberArr.get(0);
                                if(Common.isNumberMobile(firstPhoneNumber)) {
                                    newContact.setMobilePhoneNumber(firstPhoneNumber);
                                } else {
                                    newContact.setHomePhoneNumber(firstPhoneNumber);
                                }
                            } else if (newContact.phoneNumberArr.size() >= 2) {
                                String firstPhoneNumber = newContact.phoneNumberArr.get(0);
                                newContact.setMobilePhoneNumber(firstPhoneNumber);

                                String secondPhoneNumber = newContact.phoneNumberArr.get(1);
                                newContact.setHomePhoneNumber(secondPhoneNumber);
                            }
                        }

                        // The contact is still added if no phone rows came back, leaving both
                        // numbers unset.
                        contactList.add(newContact);
                    }
                }
            }
            cur.close();

            // Sorting happens once, after all contacts are read, using ContactComparator's
            // case-insensitive name order.
            Collections.sort(contactList, new ContactComparator());

        } catch (Exception e) {
            Common.exception(e);
        }

        return contactList;
    }



    /**
     * Stores the count under "numberOfImportedContacts". The getter below returns 0 when nothing
     * has been stored.
     */
    public static void setNumberOfImportedContacts(Context context, int value) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("numberOfImportedContacts", value);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static int getNumberOfImportedContacts(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return preferences.getInt("numberOfImportedContacts",0);
        } catch (Exception e) {
            Common.exception(e);
        }
        return 0;
    }

    /**
     * Only one id is kept, and each call overwrites the previous one.
     */
    public static void setImportedContactPhoneId(Context context, String phoneId) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("importedContactPhoneId", phoneId);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Returns the stored id, or null if none has been saved or reading fails.
     */
    public static String getImportedContactPhoneId(Context context, String phoneId) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return preferences.getString("importedContactPhoneId", null);
        } catch (Exception e) {
            Common.exception(e);
        }
        return null;
    }
}
