package com.dranenex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class saves the numbers of the assigned contacts in the shared preferences.
 */
public class ContactsData {
    /**
     * Assigned numbers are kept as one string joined by DIVIDER, in assignment order; that order
     * decides page and slot of each number.
     */
    private static final String PREFS_CONTACTS = "contacts_preferences";

    private static final String PREF_CONTACTS = "contact";
    /**
     * A number containing ";" would be split into two entries when read back.
     */
    private static final String DIVIDER = ";";

    /**
     * Adds a contact to the already saved contacts and saves the number in the preferences.
     *
     * @param context is the application context which is needed to open or create shared preferences.
     * @param number  is the phone number of the contact which will be added.
     * @return true if adding was successful, false otherwise (if the contact is already assigned).
     */
    public static boolean addContact(Context context, String number) {
        // Get preferences.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        String contactsNumbersString = prefs.getString(PREF_CONTACTS, "");

        // Check whether contacts already exist or not
        boolean firstNumber = false;
        // An empty string means no numbers, so the first number gets no leading divider.
        if (contactsNumbersString.equals("")) {
            firstNumber = true;
        } else {
            String[] contactNumbers = contactsNumbersString.split(DIVIDER);
            for (String contactNumber : contactNumbers) {
                // Duplicates are exact string matches; differently formatted forms of the same
                // number count as different.
                if (contactNumber.equals(number)) {
                    Toast.makeText(context, context.getResources().getString(R.string.contact_is_already_assigned), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // Add the contacts with a divider so that it can be split later.
            contactsNumbersString += DIVIDER;
        }
        contactsNumbersString += number;

        // Save the new String to the preferences.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CONTACTS, contactsNumbersString);
        // apply writes to disk later, but the in-memory preferences are updated at once, so later
        // reads in this process see the new string.
        editor.apply();
        return true;
    }

    /**
     * Get the string which saves all contacts and is separated by DIVIDER.
     *
     * @param context is the application context which is needed to open shared preferences.
     * @return the string which saves all numbers.
     */
    public static String getNumbersString(Context context){
        // Actually get the number.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_CONTACTS, "");
    }

    /**
     * Get all saved contacts. If no contacts exists, an empty ArrayList will be returned.
     *
     * @param context is the application context which is needed to open shared preferences.
     * @param positionInViewPager is the index of the ViewPager which indicates which numbers will be returned.
     * @return ArrayList of the existing contacts, empty if no contacts exists.
     */
    public static ArrayList<String> getContacts(Context context, int positionInViewPager) {

        // Actually get the number.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        String contactsNumbersString = prefs.getString(PREF_CONTACTS, "");
        ArrayList<String> refinedNumbersListForPage;

        if (contactsNumbersString.equals("")) {
            // If there are no contacts, then return an empty list.
            refinedNumbersListForPage = new ArrayList<>();
        } else {

            int numberOfContactsPerPage = SettingsManager.getNumberOfContactsPerPage(context);
            // Example: 4 per page and position 2 gives start 8, end 12; with 10 numbers end drops
            // to 10 and the page holds entries 8 and 9.
            int start = positionInViewPager * numberOfContactsPerPage;
            int end = start + numberOfContactsPerPage;
            // Here the contactsNumbersList is the whole list of contact numbers.
            ArrayList<String> contactsNumbersList = new ArrayList<>(Arrays.asList(contactsNumbersString.split(DIVIDER)));
            // A page past the last saved number gets an empty list.
            if (contactsNumbersList.size() <= start) {
                refinedNumbersListForPage = new ArrayList<>();
            } else {

                // The last page may not have enough numbers for a full page, so the end is adjusted.
                while (contactsNumbersList.size() < end) end--;

                // Select a sublist of numbers between start (inclusive) and end (exclusive).
                ArrayList<String> numbersListForPage = new ArrayList<>(contactsNumbersList.subList(start, end));

                // Check whether all the numbers in this list exists.
                Iterator<String> numbersIterator = numbersListForPage.iterator();
                refinedNumbersListForPage = new ArrayList<>();

                while (numbersIterator.hasNext()){
                    String number = numbersIterator.next();
                    // A number no longer found in the contacts is removed from the preferences for
                    // good; later numbers move one slot forward, also on other pages. This page
                    // then returns fewer entries.
                    if (Contact.fromNumber(context, number) == null){
                        // This number is saved in the preferences, but it does not exist any more in the contacts database.
                        // Now delete this contact from the preferences.
                        deleteNumber(context, number);
                        numbersIterator.remove();
                    } else {
                        // Otherwise put the number in the refined list.
                        refinedNumbersListForPage.add(number);
                    }
                }
            }
        }

        return refinedNumbersListForPage;
    }

    /**
     * Deletes a certain contact number from the contacts_preferences.
     *
     * @param context is the application context which is needed to open shared preferences.
     * @param number  is the phone number of the contact which will be deleted.
     */
    public static void deleteNumber(Context context, String number) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);

        // Removes every occurrence of number; if it is absent the string is written back
        // unchanged.
        String[] contactNumbers = prefs.getString(PREF_CONTACTS, "").split(DIVIDER);
        StringBuilder newContactsNumbersString = new StringBuilder();

        int n = 0;
        for (String contactNumber : contactNumbers) {
            if (!contactNumber.equals(number)) {
                // n counts kept entries, so the divider goes only between them and never leads.
                if (n > 0) newContactsNumbersString.append(DIVIDER);
                newContactsNumbersString.append(contactNumber);
                n++;
            }
        }
        String newNumbersString = newContactsNumbersString.toString();
        if (newNumbersString.endsWith(DIVIDER)) {
            newNumbersString = newNumbersString.substring(0, newNumbersString.length() - 1);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CONTACTS, newNumbersString);
        editor.apply();
    }


    /**
     * Determines whether saving a new contact to the position at the given index is allowed.
     *
     * @param context             is the application context which is needed to open shared preferences.
     * @param positionInViewPager is the position in the ViewPager for which the check will be performed.
     * @return true if it is allowed false otherwise
     */
    public static boolean isContactAssigningAllowedAtPosition(Context context, int positionInViewPager) {

        // Actually get the number.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        String contactsNumbersString = prefs.getString(PREF_CONTACTS, "");

        // Check whether already exist contacts or not
        ArrayList<String> contactsNumbers;
        if (contactsNumbersString.equals("")) {
            contactsNumbers = new ArrayList<>();
        } else {
            contactsNumbers = new ArrayList<>(Arrays.asList(contactsNumbersString.split(DIVIDER)));
        }

        // Slots are filled in order without gaps: only the slot equal to the current count is
        // allowed, e.g. with 3 numbers only position 3.
        return positionInViewPager == contactsNumbers.size();
    }

    /**
     * Determines whether all saved contacts fit into the given page configuration.
     */
    public static boolean isChangeableToPageConfiguration(Context context, int numberOfPages , int contactsPerPage) {
        // Actually get the number.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        String contactsNumbersString = prefs.getString(PREF_CONTACTS, "");

        // Check whether already exist contacts or not
        ArrayList<String> contactsNumbers;
        if (contactsNumbersString.equals("")) {
            contactsNumbers = new ArrayList<>();
        } else {
            contactsNumbers = new ArrayList<>(Arrays.asList(contactsNumbersString.split(DIVIDER)));
        }

        // Example: 3 pages of 4 hold 12 numbers; with 13 saved the configuration is refused.
        return contactsNumbers.size() <= numberOfPages * contactsPerPage;

    }

    /**
     * Check whether contacts are already saved in contacts_preferences or not.
     *
     * @param context is the application context which is needed to create preferences.
     * @return true if there are already contacts, false otherwise.
     */
    public static boolean areContactsAssigned(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        String contactsNumbersString = prefs.getString(PREF_CONTACTS, "");

        // Any non-empty string counts as assigned.
        return !contactsNumbersString.equals("");
    }
}
