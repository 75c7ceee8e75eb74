/*
 * Exercises the contact-assigning screen by granting the contacts permission, opening it through
 * the base class helpers, tapping cells of its first page and answering the contact picker with a
 * result intent. Each test checks both the cell labels and the saved number list, so screen and
 * stored state are verified together. Another path opens the contact detail screen from an
 * assigned cell, deletes through its menu, and feeds that result back so the assign screen
 * redraws.
 */
package com.dranenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AssignContactsTest extends AppTestBase {

    /**
     * The permission is granted before opening, because without it the pages are never built and
     * every cell lookup would fail.
     */
    private AssignContactsActivity assignScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        return open(AssignContactsActivity.class, new Intent(app, AssignContactsActivity.class));
    }

    /**
     * The RecyclerView child index equals the cell position only while every cell of the first
     * page is laid out and none has been recycled.
     */
    private static View cell(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.contacts_page_recyclerView)).getChildAt(position);
    }

    private static String text(Activity screen, int position) {
        return ((TextView) cell(screen, position).findViewById(R.id.contacts_item_textView)).getText().toString();
    }

    /** Taps a cell and answers the contact picker it opens with the phone row of a contact. */
    private void pick(AssignContactsActivity screen, int position, long contactId) {
        cell(screen, position).findViewById(R.id.contacts_item_action).performClick();
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
        // The answer is the data URI with the contact id appended, so the screen has to resolve
        // the number from that row.
        Intent result = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId));
        // Delivers the result as onActivityResult, and idling then runs any posted refresh before
        // the labels are read.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
        idleFor(0);
    }

    @Test
    public void pickedContactsAreAssignedUpToTheFullVersionLimit() {
        long anna = phone.addContact("Anna", "Berg", "111", null);
        AssignContactsActivity screen = assignScreen();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        // With no settings stored there are three pages, so three tabs and the last titled "Page
        // 3".
        assertEquals(3, tabs.getTabCount());
        assertEquals("Page 3", tabs.getTabAt(2).getText());
        // Only the next free cell offers "assign"; the cells after it stay blank.
        assertEquals("assign", text(screen, 0));
        assertEquals("", text(screen, 1));

        // After one pick the first cell shows the display name and the "assign" label moves on to
        // cell 1.
        pick(screen, 0, anna);
        assertEquals("111", ContactsData.getNumbersString(app));
        assertEquals("Anna", text(screen, 0));
        assertEquals("assign", text(screen, 1));

        // Picking the same contact for another cell is refused with a toast, and the list still
        // holds one number.
        pick(screen, 1, anna);
        assertEquals("This contact is already assigned.", ShadowToast.getTextOfLatestToast());
        assertEquals("111", ContactsData.getNumbersString(app));

        // Tapping the third cell only shows the full-version toast and starts no picker, so
        // nextStarted returns null.
        cell(screen, 2).findViewById(R.id.contacts_item_action).performClick();
        assertEquals("More than two contacts per page can be assigned only in the full version.",
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void pagesWaitForTheContactsPermission() {
        // Opened without the permission, the screen asks for READ_CONTACTS and leaves the pager
        // without an adapter.
        AssignContactsActivity screen = open(AssignContactsActivity.class, new Intent(app, AssignContactsActivity.class));
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertNull(pager.getAdapter());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted first, so the adapter is built once the result callback
        // arrives.
        screen.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(pager.getAdapter());
    }

    @Test
    public void assignedContactIsShownAndDeleted() {
        assign("Anna", "Berg", "111");
        AssignContactsActivity screen = assignScreen();
        // Tapping an assigned cell starts the contact detail screen instead of the picker.
        cell(screen, 0).findViewById(R.id.contacts_item_action).performClick();
        Intent viewIntent = nextStarted();
        ViewContactActivity view = open(ViewContactActivity.class, viewIntent);
        assertEquals("Anna", ((TextView) view.findViewById(R.id.view_contact_name_textView)).getText().toString());
        assertEquals("Berg", ((TextView) view.findViewById(R.id.view_contact_surname_textView)).getText().toString());
        assertEquals("111", ((TextView) view.findViewById(R.id.view_contact_number_textView)).getText().toString());

        // Deleting from the menu empties the saved list, sets RESULT_OK and finishes the detail
        // screen.
        assertTrue(shadowOf(view).clickMenuItem(R.id.delete_contact));
        assertEquals("", ContactsData.getNumbersString(app));
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());

        // Handing that result back makes the assign screen redraw, so the freed first cell offers
        // "assign" again.
        shadowOf(screen).receiveResult(viewIntent, Activity.RESULT_OK, null);
        idleFor(0);
        assertEquals("assign", text(screen, 0));
    }

    @Test
    public void unknownNumberClosesTheContactScreen() {
        // A number with no matching phone contact makes the detail screen finish as soon as it is
        // created.
        Intent intent = new Intent(app, ViewContactActivity.class).putExtra(ViewContactActivity.STRING_CONTACT_NUMBER, "999");
        assertTrue(open(ViewContactActivity.class, intent).isFinishing());
    }
}
