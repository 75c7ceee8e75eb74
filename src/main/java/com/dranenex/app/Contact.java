package com.dranenex.app;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a contact and can return some information about it.
 * For more information about the contact instantiate this class using a phone number as parameter.
 */
public class Contact {

    private String number;
    private String name;
    private String surname;
    private Bitmap image;
    /**
     * context is kept for getDisplayName, which compares against the not_specified resource.
     */
    private Context context;

    /**
     * Static factory method which is used to create Contact objects.
     * If the phone number is not assigned to any contact, null will be returned.
     * Otherwise a Contact object will be created with its information.
     *
     * @param context is the application context which is needed to get android services.
     * @param number  is the phone number of the contact.
     * @return a Contact object with the corresponding contact information
     */
    public static Contact fromNumber(Context context, String number) {
        // Returns null when the phone lookup finds no contact; otherwise name and surname are
        // always non-null.
        Contact contact = new Contact(); //Create an empty contact
        contact.context = context;

        contact.number = number;

        // Check via the phone number to which person the number belongs.
        // Returns null, if there is no user assigned to this number.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // Uri.encode escapes characters such as + or spaces so the number stays one path segment.
        Cursor phoneLookupCursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);

        if (phoneLookupCursor.moveToFirst()) {

            // Get information from the Contacts Database.
            String id = phoneLookupCursor.getString(phoneLookupCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            // Values are bound through ? placeholders, not joined into the selection text.
            String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
            String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id };
            Cursor nameCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            // If the contact has no structured name row, the cursor is not on a row and getString
            // throws; the catch blocks then use not_specified.
            nameCur.moveToFirst();
            int fNameIndex = nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            int lNameIndex = nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            try {
                contact.name = nameCur.getString(fNameIndex);
            } catch (Exception e) {
                // Use the "not specified" string if the name can't be read.
                contact.name = context.getResources().getString(R.string.not_specified);
            }
            try {
                contact.surname = nameCur.getString(lNameIndex);
            } catch (Exception e) {
                contact.surname = context.getResources().getString(R.string.not_specified);
            }
            // Null or empty values also become not_specified; getDisplayName relies on name and
            // surname never being null.
            contact.name = (contact.name == null || contact.name.isEmpty()) ? context.getResources().getString(R.string.not_specified) : contact.name;
            contact.surname = (contact.surname == null || contact.surname.isEmpty()) ? context.getResources().getString(R.string.not_specified) : contact.surname;
            nameCur.close();

            // true asks for the high resolution photo; with no photo the stream is null and image
            // stays null, as getImage states.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneLookupCursor.getLong(phoneLookupCursor.getColumnIndex(ContactsContract.PhoneLookup._ID))), true);

            contact.image = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // The photo has been read; a failed close loses nothing.
                }
            }

            phoneLookupCursor.close();
        } else {
            phoneLookupCursor.close();
            return null; //There is no contact with this number.
        }

        return contact;
    }

    /**
     * Returns the name of the contact.
     * If the person has a name assigned, then that name will be returned,
     * otherwise the surname of the contact will be returned.
     * If both have no name assigned then the number of the contact will be returned.
     *
     * @return Name of the contact.
     */
    public String getDisplayName() {
        // A real name equal to the not_specified text is treated as missing.
        String notSpecified = context.getResources().getString(R.string.not_specified);
        // If the contact has a name, then display the name.
        if (!name.equals(notSpecified)) {
            return name;
        }

        // If the contact has no name but a surname, then display the surname.
        if (!surname.equals(notSpecified)) {
            return surname;
        }

        // If the contact has no name and no surname, then display the phone number.
        return number;
    }

    /**
     * The person's first name.
     *
     * @return Name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * The person's last name.
     *
     * @return Surname.
     */
    public String getSurname() {
        return this.surname;
    }

    /**
     * The person's assigned number.
     *
     * @return Phone number.
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * The corresponding contact image. Null if no image exists.
     *
     * @return Image of the contact.
     */
    public Bitmap getImage() {
        return this.image;
    }
}
