/*
 * Builds the settings screen from XML and attaches listeners to its preferences. The default-app
 * switch is reset from the real system state each time the fragment is created, and toggling it
 * opens the system home chooser instead of storing a value. Below Lollipop, each list preference
 * sets its summary to the chosen entry label by hand. Changes to the page count and to contacts
 * per page are first checked with ContactsData and rejected with a toast if not allowed. Accepted
 * page-layout changes set RESULT_PAGE_CONFIGURATION_CHANGED on the host activity, and a language
 * change calls back into the host, which must therefore be a SettingsActivity.
 */
package com.dranenex.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Clicking this entry opens the guide URL with ACTION_VIEW, and returning true marks the
        // click as handled.
        Preference manual = getPreferenceManager().findPreference("manual");
        manual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "http://launcher-guide.example/#setup-area";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

        // The stored "default_app" flag is overwritten with the live result so the switch shows
        // whether this app is the home app now, even if the user changed the home app elsewhere.
        boolean isDefaultApp = SettingsManager.isDefaultApp(getActivity());
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("default_app", isDefaultApp).apply();

        Preference defaultApp = getPreferenceManager().findPreference("default_app");
        // The cast must match the preference type the settings XML declares for the running API
        // level (a switch from Lollipop on, a checkbox below); a mismatch throws
        // ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ((SwitchPreference) defaultApp).setChecked(isDefaultApp);
        else
            ((CheckBoxPreference) defaultApp).setChecked(isDefaultApp);

        // This listener never stores the toggle; it only sends the user to the system chooser, and
        // the actual choice is read back the next time onCreate runs.
        defaultApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                PackageManager packageManager = getActivity().getPackageManager();
                ComponentName componentName = new ComponentName(getActivity(), LauncherManipulationActivity.class);

                // Briefly enable an extra home activity so the system shows the home app chooser
                packageManager.setComponentEnabledSetting(
                        componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                // The extra home component is disabled again right after the launch, so it is
                // enabled only while this home intent is sent.
                packageManager.setComponentEnabledSetting(
                        componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                // Returning false rejects the change, so the switch keeps the value written in
                // onCreate.
                return false;
            }
        });

        final Preference language = getPreferenceManager().findPreference("language");

        // The language is stored when this returns true, but the host activity is told of the
        // change first through languageChanged.
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // findIndexOfValue maps the new value string to its position in the entry values,
                // and that index picks the visible label; for example, the value at index 1 shows
                // the second entry label.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ListPreference listPreference = (ListPreference) language;
                    language.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(o.toString())]);
                }

                ((SettingsActivity) getActivity()).languageChanged();
                return true;
            }
        });

        final Preference callButtonSize = getPreferenceManager().findPreference("call_button_size");

        callButtonSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // Same manual summary update as for the language, done only below Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ListPreference listPreference = (ListPreference) callButtonSize;
                    callButtonSize.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(o.toString())]);
                }

                // RESULT_PAGE_CONFIGURATION_CHANGED is set by the call button size, page and
                // contacts-per-page listeners; language and call duration changes do not set it.
                getActivity().setResult(MainActivity.RESULT_PAGE_CONFIGURATION_CHANGED);

                return true;
            }
        });

        Preference numberOfPages = getPreferenceManager().findPreference("number_of_pages");
        Preference numberOfContactsPerPage = getPreferenceManager().findPreference("number_of_contacts_per_page");

        // A new page count is accepted only if ContactsData allows it together with the stored
        // contacts-per-page value; otherwise the stored value stays unchanged.
        numberOfPages.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                String newValueString = o.toString();
                // The list values arrive as strings, and Integer.valueOf throws
                // NumberFormatException if a value is not a whole number.
                int newValueInt = Integer.valueOf(newValueString);

                if (ContactsData.isChangeableToPageConfiguration(getActivity(),
                        newValueInt, SettingsManager.getNumberOfContactsPerPage(getActivity()))) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        ListPreference listPreference = (ListPreference) numberOfPages;
                        numberOfPages.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(newValueString)]);
                    }
                    getActivity().setResult(MainActivity.RESULT_PAGE_CONFIGURATION_CHANGED);
                    return true;
                } else {
                    // The toast shows the rejected number, and returning false keeps the old
                    // selection.
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.number_of_pages_not_changeable, newValueInt),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        // Mirrors the page-count check, but here the new contacts-per-page value is checked
        // against the stored page count.
        numberOfContactsPerPage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                String newValueString = o.toString();
                int newValueInt = Integer.valueOf(newValueString);

                ListPreference listPreference = (ListPreference) numberOfContactsPerPage;
                // The label is looked up before validation because both branches need it: the
                // pre-Lollipop summary and the rejection toast show the entry label rather than
                // the raw number.
                String listPreferenceSummary = (String) listPreference.getEntries()[listPreference.findIndexOfValue(newValueString)];

                if (ContactsData.isChangeableToPageConfiguration(getActivity(),
                        SettingsManager.getNumberOfPages(getActivity()), newValueInt)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        numberOfContactsPerPage.setSummary(listPreferenceSummary);
                    getActivity().setResult(MainActivity.RESULT_PAGE_CONFIGURATION_CHANGED);
                    return true;
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.number_of_contacts_per_page_not_changeable, listPreferenceSummary),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        // Request code 11 identifies this launch when AssignContactsActivity returns a result.
        Preference assignContacts = getPreferenceScreen().findPreference("assign_contacts");
        assignContacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent assignContactIntent = new Intent(getActivity(), AssignContactsActivity.class);
                startActivityForResult(assignContactIntent, 11);

                return true;
            }
        });

        final Preference limitationOfCallDuration = getPreferenceManager().findPreference("limitation_of_call_duration");

        // Only the summary is handled here; unlike the page-layout listeners, this one does not
        // set a result on the activity.
        limitationOfCallDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ListPreference listPreference = (ListPreference) limitationOfCallDuration;
                    limitationOfCallDuration.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(o.toString())]);
                }

                return true;
            }
        });
    }
}
