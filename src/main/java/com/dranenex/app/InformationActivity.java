/*
 * Shows an information screen with an up button that closes it. onResume recreates the screen when
 * SettingsManager.isDefaultApp has changed since creation. A plug-state receiver is kept
 * registered between onStart and onStop.
 */
package com.dranenex.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class InformationActivity extends AppCompatActivity {

    /**
     * Default-app status seen at creation. onResume compares against it and updates it, so each
     * change rebuilds the screen once.
     */
    private boolean lastIsDefaultAppValue;
    private SettingsManager.PlugStateBroadcastReceiver plugStateBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        SettingsManager.setConfiguration(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lastIsDefaultAppValue = SettingsManager.isDefaultApp(this);
        plugStateBroadcastReceiver = new SettingsManager.PlugStateBroadcastReceiver();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)  finish();
        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }
}
