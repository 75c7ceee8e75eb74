/*
 * Shows a full-screen guide that closes with RESULT_OK only after its background has been held
 * down for ten seconds; lifting the finger earlier cancels the countdown. Leaving the screen any
 * other way reports RESULT_CANCELED. A plug-state receiver stays registered only while the
 * activity is started.
 */
package com.dranenex.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

public class GuideActivity extends Activity {

    private SettingsManager.PlugStateBroadcastReceiver plugStateBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsManager.setConfiguration(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        plugStateBroadcastReceiver = new SettingsManager.PlugStateBroadcastReceiver();
        View guideBackground = findViewById(R.id.guide_background);
        // The interval equals the total, so onTick has nothing to do. Each ACTION_DOWN restarts
        // the full 10 s.
        final CountDownTimer timer = new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        guideBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                }
                // Consumes every event so that the ACTION_UP which cancels the timer keeps
                // reaching this listener.
                return true;
            }
        });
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
        // If the activity is stopped without finishing, e.g. sent to the background, the caller
        // gets RESULT_CANCELED; MainActivity acts only on RESULT_OK.
        if (!isFinishing())
            setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SettingsManager.configureRecentsButton(this);
    }
}
