/*
 * Orders contacts by name and surname regardless of case, comparing the lowercased strings by char
 * value, so accented letters sort after z.
 */
package com.evvatec.MojPlus.helper;

import com.evvatec.MojPlus.model.Contact;

import java.util.Comparator;

public class ContactComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact lhs, Contact rhs) {
        String a = lhs.getNameSurname().toLowerCase();
        String b = rhs.getNameSurname().toLowerCase();
        return a.compareTo(b);
    }
}
