/*
 * Hosts the settings layout with an up button and recreates itself when the default-app status
 * changes. A language change, reported through languageChanged(), also recreates the activity. It
 * carries a flag through the saved instance state so that the new instance sets
 * RESULT_PAGE_CONFIGURATION_CHANGED, which makes MainActivity re-set its pager adapter.
 */
package com.dranenex.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity {

    private static final String LANGUAGE_CHANGED = "language_changed";
    private boolean languageChanged;
    private boolean lastIsDefaultAppValue;
    private SettingsManager.PlugStateBroadcastReceiver plugStateBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        SettingsManager.setConfiguration(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        lastIsDefaultAppValue = SettingsManager.isDefaultApp(this);
        plugStateBroadcastReceiver = new SettingsManager.PlugStateBroadcastReceiver();
        // Only an instance rebuilt after languageChanged finds the flag, and it sets the result
        // that MainActivity checks.
        if (savedInstanceState != null && savedInstanceState.getBoolean(LANGUAGE_CHANGED)) {
            languageChanged = true;
            setResult(MainActivity.RESULT_PAGE_CONFIGURATION_CHANGED);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isDefaultApp = SettingsManager.isDefaultApp(this);
        if (isDefaultApp != lastIsDefaultAppValue) {
            lastIsDefaultAppValue = isDefaultApp;
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(plugStateBroadcastReceiver, SettingsManager.PlugStateBroadcastReceiver.batteryChangedIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(plugStateBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SettingsManager.configureRecentsButton(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The flag is saved again on every later save, e.g. a rotation, so each new instance sets
        // the result too.
        if (languageChanged) {
            outState.putBoolean(LANGUAGE_CHANGED, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)  finish();
        return true;
    }

    /**
     * Called from outside this class. The flag must be set before recreate so that
     * onSaveInstanceState stores it for the new instance.
     */
    public void languageChanged() {
        languageChanged = true;
        recreate();


    }

}
