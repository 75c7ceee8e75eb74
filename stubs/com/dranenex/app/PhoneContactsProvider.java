package com.dranenex.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts database (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have. Tests and the start register it with
 * Robolectric.setupContentProvider and add contacts to it; it answers the queries the app makes.
 */
public class PhoneContactsProvider extends ContentProvider {

    /**
     * Given name, family name and number of each contact; a contact's id is its index + 1, and
     * its phone data row has the same id.
     */
    private final List<String[]> contacts = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();

    /**
     * Adds a contact; photo holds encoded image bytes or null. Returns the contact's id.
     */
    public long addContact(String givenName, String familyName, String number, byte[] photo) {
        contacts.add(new String[]{givenName, familyName, number});
        photos.add(photo);
        return contacts.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor;
        if (path.get(0).equals("phone_lookup")) {
            // phone_lookup/<number>: the ids of the contacts with that number.
            cursor = new MatrixCursor(new String[]{PhoneLookup._ID});
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i)[2].equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{i + 1});
            }
        } else if (path.get(0).equals("contacts")) {
            // contacts/<id>/photo: the photo, or no row.
            cursor = new MatrixCursor(new String[]{Photo.PHOTO});
            byte[] photo = photos.get(Integer.parseInt(path.get(1)) - 1);
            if (photo != null) cursor.addRow(new Object[]{photo});
        } else if (path.size() > 1) {
            // data/<id>: the number of a phone row, as the contact picker hands it back.
            cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            cursor.addRow(new Object[]{contacts.get((int) ContentUris.parseId(uri) - 1)[2]});
        } else {
            // data with mimetype = ? AND contact_id = ?: the structured name.
            cursor = new MatrixCursor(new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME});
            if (selectionArgs[0].equals(StructuredName.CONTENT_ITEM_TYPE)) {
                String[] contact = contacts.get(Integer.parseInt(selectionArgs[1]) - 1);
                cursor.addRow(new Object[]{contact[0], contact[1]});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
