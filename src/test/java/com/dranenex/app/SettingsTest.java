/*
 * Opens SettingsActivity with Robolectric and works its preference fragment the way a user would.
 * tap() clicks rows of the fragment's list by key, and choose() calls the change listener and
 * stores the value only when it is accepted, as ListPreference does. The controller field holds
 * the current screen, and fragment() reads through controller.get(), so it must be set first. The
 * tests check started intents, the result code left for home, and how chosen values reach the
 * rebuilt home screen.
 */
package com.dranenex.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Set by settingsScreen or directly by a test before fragment() is used.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity settingsScreen() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    private PreferenceFragment fragment() {
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Taps the entry of this key in the settings list, as a user does. */
    private void tap(String key) {
        ListView list = fragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a key never match, because key.equals(null) is false; the position
            // doubles as the item id.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        }
    }

    /** Chooses a list value as ListPreference does: stored only when the listener accepts it. */
    private boolean choose(String key, String value) {
        ListPreference preference = (ListPreference) fragment().findPreference(key);
        // A refused value is never stored, so the saved preference keeps its old value.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (accepted) preference.setValue(value);
        // Idling lets a posted recreate or toast happen before the caller checks it.
        idleFor(0);
        return accepted;
    }

    @Test
    public void settingsShowEveryPreference() {
        settingsScreen();
        for (String key : new String[]{"manual", "default_app", "language", "assign_contacts", "number_of_pages",
                "number_of_contacts_per_page", "call_button_size", "limitation_of_call_duration",
                "custom_call_screen", "screen_always_on", "information"})
            assertNotNull(key, fragment().findPreference(key));
        assertEquals("Settings", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void languageChangeRecreatesInGermanWithResult101() {
        settingsScreen();
        // Choosing German recreates the screen, so the test reads it again through the controller.
        choose("language", "de");
        SettingsActivity recreated = controller.get();
        assertEquals("Einstellungen", recreated.getSupportActionBar().getTitle());
        assertEquals("Sprache", fragment().findPreference("language").getTitle());
        assertEquals(MainActivity.RESULT_PAGE_CONFIGURATION_CHANGED, shadowOf(recreated).getResultCode());
    }

    @Test
    public void defaultAppSwitchOpensTheHomeChooser() {
        settingsScreen();
        // The switch disables LauncherManipulationActivity and opens a chooser for the home
        // action.
        tap("default_app");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, LauncherManipulationActivity.class)));
    }

    @Test
    public void manualOpensTheGuidePage() {
        settingsScreen();
        tap("manual");
        // The manual is opened as a view intent on a fixed page address.
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://launcher-guide.example/#setup-area", page.getDataString());
    }

    @Test
    public void informationEntryOpensInformationWhoseUpCloses() {
        settingsScreen();
        tap("information");
        Intent intent = nextStarted();
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        InformationActivity information = open(InformationActivity.class, intent);
        // Up navigation finishes the information screen.
        shadowOf(information).clickMenuItem(android.R.id.home);
        assertTrue(information.isFinishing());
    }

    @Test
    public void pageLayoutTooSmallForTheAssignedContactsIsRefused() {
        // Seven numbers: one page of six (6 slots) and three pages of two (6 slots) are both
        // refused, and the result code stays 0.
        for (int i = 0; i < 7; i++) ContactsData.addContact(app, "10" + i);
        SettingsActivity screen = settingsScreen();

        assertFalse(choose("number_of_pages", "1"));
        assertEquals("1 pages are too few for the assigned contacts.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, SettingsManager.getNumberOfPages(app));
        assertFalse(choose("number_of_contacts_per_page", "2"));
        assertEquals("2 contacts per page are too few for the assigned contacts.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(screen).getResultCode());

        // Two pages of six (12 slots) are accepted and set the result; then two pages of four (8
        // slots) still fit seven.
        assertTrue(choose("number_of_pages", "2"));
        assertEquals(MainActivity.RESULT_PAGE_CONFIGURATION_CHANGED, shadowOf(screen).getResultCode());
        assertTrue(choose("number_of_contacts_per_page", "4"));
        assertEquals(2, SettingsManager.getNumberOfPages(app));
        assertEquals(4, SettingsManager.getNumberOfContactsPerPage(app));
    }

    @Test
    public void largeCallButtonsApplyToTheRebuiltHomePages() {
        assign("Anna", "Berg", "111");
        MainActivity home = home();
        // Settings are reached by the 10 s hold, so the settings intent is the one home waits on
        // for a result.
        touch(home.findViewById(R.id.settings_imageView), MotionEvent.ACTION_DOWN);
        idleFor(10000);
        Intent settingsIntent = nextStarted();
        controller = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();

        choose("call_button_size", "1");
        controller.get().finish();
        // Handing settings' result code back makes home rebuild its pages.
        shadowOf(home).receiveResult(settingsIntent, shadowOf(controller.get()).getResultCode(), null);
        idleFor(0);
        RecyclerView cells = home.findViewById(R.id.contacts_page_recyclerView);
        // The call button is the grandparent of the image, and its width is set to the large size.
        View button = (View) cells.getChildAt(0).findViewById(R.id.contacts_item_call_imageView).getParent().getParent();
        assertEquals((int) home.getResources().getDimension(R.dimen.call_button_size_large), button.getLayoutParams().width);
    }

    @Test
    public void firstLaunchStoresTheSystemLanguageOnce() {
        // The first launch stores the system language "en"; a stored "de" is kept later, and empty
        // cells then read "leer".
        home();
        assertEquals("en", settings().getString("language", null));
        settings().edit().putString("language", "de").apply();
        MainActivity home = home();
        assertEquals("de", settings().getString("language", null));
        assertEquals("leer", texts(home.findViewById(R.id.viewPager), R.id.contacts_item_textView).get(0));
    }
}
