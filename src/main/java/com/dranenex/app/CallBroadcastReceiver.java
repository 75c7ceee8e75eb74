/*
 * Watches call broadcasts and, when SettingsManager reports the custom call screen as enabled,
 * opens CallHandlingActivity for outgoing calls and for incoming calls that are ringing. Both
 * branches drop numbers that are null or contain * or #. They then post a delayed start of the
 * activity, passing the number and a mode extra. Any action other than a new outgoing call is
 * handled as a phone state change.
 */
package com.dranenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

/**
 * Catches when the user performs a call and calls the CallHandlingActivity if the call should be handled.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Delay in milliseconds between receiving the broadcast and starting the activity; the same
     * value is used for both outgoing and incoming calls.
     */
    private static final int CUSTOM_SCREEN_AFTER_MILLIS = 800;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Only handle calls if the custom call screen is enabled.
        if (SettingsManager.isCustomCallScreen(context)) {

            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                //Outgoing call.
                final Intent outGoingCallIntent = new Intent(context, CallHandlingActivity.class);
                final String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                // A missing number, or one containing * or #, gets no custom screen.
                if (phoneNumber != null && !phoneNumber.contains("*") && !phoneNumber.contains("#")) {
                    // Skip missing numbers and numbers which contain * or #.
                    Handler handler = new Handler();
                    // A Handler made with no arguments binds to the looper of the thread calling
                    // onReceive, so the runnable runs on that thread about 800 ms after onReceive
                    // has returned.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // NEW_TASK is needed to start an activity from a receiver's context,
                            // which is not an activity; SINGLE_TOP reuses an instance already on
                            // top instead of stacking a second one.
                            outGoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            outGoingCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            outGoingCallIntent.putExtra(CallHandlingActivity.CALLING_MODE, CallHandlingActivity.MODE_OUTGOING);

                            outGoingCallIntent.putExtra(CallHandlingActivity.PHONE_NUMBER, phoneNumber);
                            context.startActivity(outGoingCallIntent);
                        }
                    }, CUSTOM_SCREEN_AFTER_MILLIS);

                }
            } else {
                //Incoming call.
                final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only the ringing state opens the screen here; later state changes are followed
                // by the activity's own call state listener.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    final Intent incomingCallIntent = new Intent(context, CallHandlingActivity.class);
                    final String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    if (phoneNumber != null && !phoneNumber.contains("*") && !phoneNumber.contains("#")) {
                        // Skip withheld numbers and numbers which contain * or #.

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // Incoming mode makes CallHandlingActivity show the accept button
                                // and wait before starting its timer.
                                incomingCallIntent.putExtra(CallHandlingActivity.CALLING_MODE, CallHandlingActivity.MODE_INCOMING);

                                incomingCallIntent.putExtra(CallHandlingActivity.PHONE_NUMBER, phoneNumber);
                                context.startActivity(incomingCallIntent);
                            }
                        }, CUSTOM_SCREEN_AFTER_MILLIS);

                    }
                }
            }

        }
    }
}
