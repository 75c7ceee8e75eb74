package com.dranenex.app;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: the saved list of numbers, a contact's display name and the
 * settings' readers.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void savedNumbersAreSlicedIntoPagesInOrder() {
        // With two per page and numbers 1 to 5, page 1 holds 3 and 4, page 2 only 5, and page 3 is
        // empty.
        settings().edit().putString("number_of_contacts_per_page", "2").apply();
        for (String number : new String[]{"1", "2", "3", "4", "5"}) assign("N" + number, "", number);
        assertEquals(Arrays.asList("3", "4"), ContactsData.getContacts(app, 1));
        assertEquals(Collections.singletonList("5"), ContactsData.getContacts(app, 2));
        assertEquals(Collections.emptyList(), ContactsData.getContacts(app, 3));

        // A duplicate is refused with false and a toast.
        assertFalse(ContactsData.addContact(app, "3"));
        assertEquals("This contact is already assigned.", ShadowToast.getTextOfLatestToast());
        // Deleting keeps the others in order: removing 1 and 4 leaves "2;3;5", and removing the
        // last number leaves no trailing separator.
        ContactsData.deleteNumber(app, "1");
        ContactsData.deleteNumber(app, "4");
        assertEquals("2;3;5", ContactsData.getNumbersString(app));
        ContactsData.deleteNumber(app, "5");
        assertEquals("2;3", ContactsData.getNumbersString(app));
    }

    @Test
    public void assigningIsAllowedOnlyAtTheNextFreeSlotAndLayoutsMustHoldAllNumbers() {
        // On an empty list position 0 is the next free slot, nothing counts as assigned, and any
        // layout fits.
        assertTrue(ContactsData.isContactAssigningAllowedAtPosition(app, 0));
        assertFalse(ContactsData.areContactsAssigned(app));
        assertTrue(ContactsData.isChangeableToPageConfiguration(app, 1, 2));
        for (String number : new String[]{"1", "2", "3"}) ContactsData.addContact(app, number);

        assertTrue(ContactsData.areContactsAssigned(app));
        // With three numbers, slot 2 is taken, 3 is the next free one, and 4 would leave a gap.
        assertFalse(ContactsData.isContactAssigningAllowedAtPosition(app, 2));
        assertTrue(ContactsData.isContactAssigningAllowedAtPosition(app, 3));
        assertFalse(ContactsData.isContactAssigningAllowedAtPosition(app, 4));
        // Three pages of one hold three numbers; one page of two, 2 slots, is too small.
        assertTrue(ContactsData.isChangeableToPageConfiguration(app, 3, 1));
        assertFalse(ContactsData.isChangeableToPageConfiguration(app, 1, 2));
    }

    @Test
    public void contactShowsNameElseSurnameElseNumberAndItsPhoto() {
        phone.addContact("Anna", "Berg", "111", null);
        phone.addContact("", "Berg", "222", null);
        // A null first name falls back the same way as an empty one, here all the way to the
        // number.
        phone.addContact(null, "", "333", null);
        assertEquals("Anna", Contact.fromNumber(app, "111").getDisplayName());
        assertEquals("Berg", Contact.fromNumber(app, "222").getDisplayName());
        Contact unnamed = Contact.fromNumber(app, "333");
        assertEquals("333", unnamed.getDisplayName());
        // An empty surname is reported as "not specified", and no photo gives a null image.
        assertEquals("not specified", unnamed.getSurname());
        assertNull(unnamed.getImage());
        assertNull(Contact.fromNumber(app, "444"));

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 4 × 4 PNG stored as the photo decodes back to width 4.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        phone.addContact("Dora", "", "555", photo.toByteArray());
        assertEquals(4, Contact.fromNumber(app, "555").getImage().getWidth());
    }

    @Test
    public void settingsReadersGiveDefaultsAndStoredValues() {
        // Defaults: 3 pages, 6 per page, a limit of 10 and both switches off.
        assertEquals(3, SettingsManager.getNumberOfPages(app));
        assertEquals(6, SettingsManager.getNumberOfContactsPerPage(app));
        assertEquals(10, SettingsManager.getLimitationOfCallDuration(app));
        assertFalse(SettingsManager.isCustomCallScreen(app));
        assertFalse(SettingsManager.isScreenAlwaysOn(app));
        int normal = (int) app.getResources().getDimension(R.dimen.call_button_size_normal);
        assertEquals(normal, SettingsManager.getCallButtonSize(app));

        settings().edit().putString("number_of_pages", "5").putString("number_of_contacts_per_page", "8")
                .putString("limitation_of_call_duration", "0").putBoolean("custom_call_screen", true)
                .putBoolean("screen_always_on", true).putString("call_button_size", "1").apply();
        assertEquals(5, SettingsManager.getNumberOfPages(app));
        assertEquals(8, SettingsManager.getNumberOfContactsPerPage(app));
        assertEquals(0, SettingsManager.getLimitationOfCallDuration(app));
        assertTrue(SettingsManager.isCustomCallScreen(app));
        assertTrue(SettingsManager.isScreenAlwaysOn(app));
        assertEquals((int) app.getResources().getDimension(R.dimen.call_button_size_large), SettingsManager.getCallButtonSize(app));
        // "1" selects the large button, while "2" gives the normal size.
        settings().edit().putString("call_button_size", "2").apply();
        assertEquals(normal, SettingsManager.getCallButtonSize(app));
    }
}
