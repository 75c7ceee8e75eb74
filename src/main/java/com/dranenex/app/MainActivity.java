/*
 * Runs the home screen: a toolbar with a per-minute clock and the battery level, a ViewPager of
 * main-screen ContactsPageFragment pages, and a settings icon that opens SettingsActivity only
 * after a ten-second hold. onResume restarts the activity when the default-app status changes.
 * Otherwise it shows GuideActivity while no contacts are assigned and rebuilds the pager when the
 * stored numbers string has changed. Guide and settings results come back through
 * onActivityResult. A short pendingCall window, set by the contact pages before each call, blocks
 * repeat calls and skips configureRecentsButton in onPause.
 */
package com.dranenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * SettingsActivity sets this result after a language change; onActivityResult then re-sets the
     * pager adapter.
     */
    public static final int RESULT_PAGE_CONFIGURATION_CHANGED = 101;

    public static final int REQUEST_CHANGE_SETTINGS = 11;
    public static final int REQUEST_READ_CONTACTS = 10;
    public static final int SETTINGS_BUTTON_CLICK_TIME = 10000;

    private ViewPager viewPager;
    private ContactsPagerAdapter adapter;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private ProgressBar batteryProgressBar;
    private TextView clockTextView;
    private boolean lastIsDefaultAppValue;
    /**
     * Snapshot of ContactsData.getNumbersString that onResume compares against to detect changed
     * assignments.
     */
    private String currentNumbers;
    private SettingsManager.PlugStateBroadcastReceiver plugStateBroadcastReceiver;
    private BroadcastReceiver clockBroadcastReceiver, batteryBroadcastReceiver;
    /**
     * The Timer thread in pendingCall writes this flag, so volatile makes the reset visible to the
     * main thread.
     */
    private volatile boolean pendingCall;
    /**
     * Set when the guide returns RESULT_OK, so the next onResume skips the guide once and then
     * clears the flag.
     */
    private boolean guideHintFinished;
    private static final int REQUEST_SHOW_GUIDE_HINT = 111;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        SettingsManager.setConfiguration(this, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lastIsDefaultAppValue = SettingsManager.isDefaultApp(this);
        plugStateBroadcastReceiver = new SettingsManager.PlugStateBroadcastReceiver();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new ContactsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        clockTextView = (TextView) toolbar.findViewById(R.id.clock_textView);
        // Sets the time right away because ACTION_TIME_TICK arrives only at the next minute
        // change.
        clockTextView.setText(timeFormat.format(new Date()));
        batteryProgressBar = (ProgressBar) toolbar.findViewById(R.id.battery_progressBar);
        ImageView settingsImageView = (ImageView) findViewById(R.id.settings_imageView);
        final CountDownTimer timer = new CountDownTimer(SETTINGS_BUTTON_CLICK_TIME, SETTINGS_BUTTON_CLICK_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
            }
        };
        settingsImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    // ACTION_CANCEL also stops the countdown, so an interrupted touch does not
                    // open settings.
                    case MotionEvent.ACTION_CANCEL:
                        timer.cancel();
                        break;

                }
                return true;
            }
        });
        currentNumbers = ContactsData.getNumbersString(this);
    }

    @Override
    protected void onResume() {
        super.onResume();


        boolean isDefaultApp = SettingsManager.isDefaultApp(this);
        // A change in default-app status restarts the activity with its original intent instead of
        // continuing this resume.
        if (isDefaultApp != lastIsDefaultAppValue) {
            lastIsDefaultAppValue = isDefaultApp;
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else {
            // Trace after the guide succeeds: onActivityResult runs before this resume, sets
            // guideHintFinished and starts settings. This resume therefore skips the guide and
            // clears the flag. Coming back from settings with still no contacts assigned shows the
            // guide again.
            if (!guideHintFinished && !ContactsData.areContactsAssigned(this)) {
                Intent intent = new Intent(this, GuideActivity.class);
                startActivityForResult(intent, REQUEST_SHOW_GUIDE_HINT);
            } else {
                guideHintFinished = false;
            }
            String newNumbers = ContactsData.getNumbersString(this);
            // Re-setting the same adapter makes the pager re-read getCount and reload its pages.
            // Every resume also returns to the first page.
            if (currentNumbers != null && !currentNumbers.equals(newNumbers)) {
                currentNumbers = newNumbers;

                viewPager.setAdapter(adapter);
            }
            if (viewPager != null)
                viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause caused by starting a call falls inside the 2000 ms window, so it skips
        // configureRecentsButton.
        if (!pendingCall) SettingsManager.configureRecentsButton(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receivers are rebuilt on each start and released in onStop, so the clock and battery
        // display update only between the two.
        clockBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
                    clockTextView.setText(timeFormat.format(new Date()));
            }
        };
        batteryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at
                // once; a missing level extra reads as 0.
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    batteryProgressBar.setProgress(level);
                }
            }
        };

        registerReceiver(clockBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(plugStateBroadcastReceiver, SettingsManager.PlugStateBroadcastReceiver.batteryChangedIntentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (clockBroadcastReceiver != null) unregisterReceiver(clockBroadcastReceiver);
        if (batteryBroadcastReceiver != null) unregisterReceiver(batteryBroadcastReceiver);
        if (plugStateBroadcastReceiver != null) unregisterReceiver(plugStateBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {

        // When this is the default app, Back is consumed and the home screen does not close
        // itself.
        if (!SettingsManager.isDefaultApp(this)) super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            // Re-sets the adapter so the page count and the pages follow the changed
            // configuration.
            if (resultCode == RESULT_PAGE_CONFIGURATION_CHANGED) {
                viewPager.setAdapter(adapter);
            }
        } else if (requestCode == REQUEST_SHOW_GUIDE_HINT) {
            // A completed guide leads straight to settings, and the flag stops onResume from
            // reopening the guide along the way.
            if (resultCode == RESULT_OK) {
                guideHintFinished = true;
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Blocks new calls from contact cells for 2000 ms. The Timer clears the flag on its own
     * thread, then ends.
     */
    public void pendingCall() {
        pendingCall = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                pendingCall = false;
                timer.cancel();
            }
        }, 2000);
    }

    public boolean isPendingCall() {
        return pendingCall;
    }

    /**
     * Builds one main-screen page per index. SettingsManager supplies the page count each time the
     * pager asks, which is why re-setting the adapter picks up a new count.
     */
    private class ContactsPagerAdapter extends FragmentPagerAdapter {


        public ContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            ContactsPageFragment fragment = new ContactsPageFragment();
            Bundle args = new Bundle();
            args.putInt(ContactsPageFragment.POSITION_IN_VIEWPAGER, position);
            args.putInt(ContactsPageFragment.MODE, ContactsPageFragment.MODE_MAIN_SCREEN);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return SettingsManager.getNumberOfPages(MainActivity.this);
        }
    }
}
