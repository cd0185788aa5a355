/*
 * Reads every phone entry from the device contacts provider and turns each row into a PhoneBook
 * holding its number and display name. The single query has no selection or sort order, so rows
 * come back in provider order, and a contact with several numbers gives one entry per number.
 */
package com.quariria.rental.driver.module.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.quariria.rental.driver.model.PhoneBook;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PhoneBookManager {

    private static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

    private Context context;

    private PhoneBookManager(Context context) {
        this.context = context;
    }

    public static PhoneBookManager createInstance(Context context) {
        return new PhoneBookManager(context);
    }

    public List<PhoneBook> getPhoneBookList() {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, null, null, null);
        // The list starts empty, so a null cursor gives an empty list rather than null.
        List<PhoneBook> phoneBookList = new ArrayList<>();
        if (cursor != null) {
            try {
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameIndex);
                    String phoneNumber = cursor.getString(phoneNumberIndex);
                    // Passes the number first and the name second.
                    phoneBookList.add(new PhoneBook(phoneNumber, name));
                    Timber.d("testaa :%s %s", name, phoneNumber);
                }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
        }
        return phoneBookList;
    }
}
