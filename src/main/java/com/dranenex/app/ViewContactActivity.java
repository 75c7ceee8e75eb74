/*
 * Shows one contact, found by the phone number passed in the intent extra, and lets the user
 * delete it from the options menu. The stored settings are applied before super.onCreate, and the
 * battery receiver is active only between onStart and onStop. If the home-app status has changed
 * by the time the activity resumes, the activity restarts itself with its original intent.
 */
package com.dranenex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewContactActivity extends AppCompatActivity {

    /**
     * Intent extra key under which callers pass the contact's phone number.
     */
    public static final String STRING_CONTACT_NUMBER = "contact_number";

    private String number;

    private boolean lastIsDefaultAppValue;

    private SettingsManager.PlugStateBroadcastReceiver plugStateBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // With false, no first-launch check happens here, so the stored language is always
        // applied.
        SettingsManager.setConfiguration(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contact);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.delete_contact);

        // Saved as the baseline that onResume compares against.
        lastIsDefaultAppValue = SettingsManager.isDefaultApp(this);
        plugStateBroadcastReceiver = new SettingsManager.PlugStateBroadcastReceiver();

        ImageView contactImageView = (ImageView) findViewById(R.id.view_contact_imageView);
        TextView nameTextView = (TextView) findViewById(R.id.view_contact_name_textView);
        TextView surnameTextView = (TextView) findViewById(R.id.view_contact_surname_textView);
        TextView numberTextView = (TextView) findViewById(R.id.view_contact_number_textView);

        Intent intent = getIntent();
        number = intent.getStringExtra(STRING_CONTACT_NUMBER);

        Contact contact = Contact.fromNumber(this, number);
        // finish only schedules closing, so the else branch is what keeps the views from being
        // filled from a null contact.
        if (contact == null)
            finish();
        else {

            nameTextView.setText(contact.getName());
            surnameTextView.setText(contact.getSurname());
            numberTextView.setText(contact.getNumber());

            Bitmap contactBitmap = contact.getImage();
            if (contactBitmap != null)
                contactImageView.setImageBitmap(contactBitmap);
            else
                contactImageView.setImageResource(R.drawable.default_contact);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        boolean isDefaultApp = SettingsManager.isDefaultApp(this);
        // The activity is relaunched with the same intent, so the number extra is kept and the
        // screen is rebuilt under the new home-app state.
        if (isDefaultApp != lastIsDefaultAppValue) {
            lastIsDefaultAppValue = isDefaultApp;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the calls paired; a second
        // unregisterReceiver without a matching registration would throw.
        registerReceiver(plugStateBroadcastReceiver,
                SettingsManager.PlugStateBroadcastReceiver.batteryChangedIntentFilter);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_contact, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up navigation closes the activity without setting a result, while deleting removes the
        // number through ContactsData and returns RESULT_OK; every item returns true, unknown ones
        // included.
        if (id == android.R.id.home)
            finish();
        else if (id == R.id.delete_contact) {
            ContactsData.deleteNumber(this, number);
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }
}
