package com.dranenex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity which handles the calls.
 * If the call has been accepted, then the timer will be started.
 * The user can also end the call.
 */
public class CallHandlingActivity extends Activity {

    /**
     * Extra keys and modes shared with CallBroadcastReceiver.
     */
    public static final String CALLING_MODE = "calling_mode";
    public static final int MODE_INCOMING = 0;
    public static final int MODE_OUTGOING = 1;

    public static final String PHONE_NUMBER = "phone_number";

    /**
     * Seconds counted by the timer; never reset, so a restarted timer continues from the previous
     * count.
     */
    private int elapsedTime;
    private Timer timer;
    private CallingStateListener callingStateListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Apply the app configuration.
        SettingsManager.setConfiguration(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_handling);
        final ImageView imageView = (ImageView) findViewById(R.id.call_handling_imageView);
        TextView callHintTextView = (TextView) findViewById(R.id.call_handling_call_hint_textView);
        TextView nameTextView = (TextView) findViewById(R.id.call_handling_name_textView);

        final View callAcceptView = findViewById(R.id.call_handling_accept);
        View callCancelView = findViewById(R.id.call_handling_cancel);

        final TextView durationTextView = (TextView) findViewById(R.id.duration_textView);

        // Setting is in minutes, e.g. 5 gives 300 seconds; 0 means no limit, see the check in
        // startTimer.
        final int limitationOfCallDurationSeconds = SettingsManager.getLimitationOfCallDuration(this) * 60;

        final Intent intent = getIntent();
        // A missing mode extra is treated as incoming.
        int mode = intent.getIntExtra(CALLING_MODE, MODE_INCOMING);
        String phoneNumber = intent.getStringExtra(PHONE_NUMBER);

        Contact contact = Contact.fromNumber(this, phoneNumber);
        Bitmap bitmap;

        if (contact != null) {
            // If the user has assigned the number to a contact then display his image and name.
            bitmap = contact.getImage();
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact);
            }
            imageView.setImageBitmap(bitmap);

            // Parts equal to the not_specified text are left out; with both set the text is
            // "name\nsurname", with only a surname it starts with a line break.
            String nameText = "";
            if (contact.getName() != null && !contact.getName().equals(getResources().getString(R.string.not_specified))) {
                nameText = contact.getName();
            }
            if (contact.getSurname() != null && !contact.getSurname().equals(getResources().getString(R.string.not_specified))) {
                nameText += "\n" + contact.getSurname();
            }
            nameTextView.setText(nameText);
        } else {
            nameTextView.setText(phoneNumber);
        }


        View.OnTouchListener callActionOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The cast assumes this listener is set only on ImageViews.
                ImageView im = (ImageView) view;

                if (im != null) {
                    // Apply color filter to the imageView and overlap the button color.
                    switch (motionEvent.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            // Semi-transparent black (alpha 0x77 of 0xFF) drawn over the image to
                            // show it as pressed.
                            im.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            im.invalidate();
                            break;

                        }


                        case MotionEvent.ACTION_UP: {
                            // Removed color filter from the imageView.
                            im.getDrawable().clearColorFilter();
                            im.invalidate();
                            break;
                        }
                        // If the finger moved outside of the imageView, then remove the color filter.
                        case MotionEvent.ACTION_MOVE: {
                            Rect viewRect = new Rect(im.getLeft(), im.getTop(), im.getRight(), im.getBottom());
                            // getX/getY are relative to the view, so left/top are added to compare
                            // in the parent's coordinates used by viewRect.
                            if (!viewRect.contains((int) (im.getLeft() + motionEvent.getX()), (int) (im.getTop() + motionEvent.getY()))) {
                                im.getDrawable().clearColorFilter();
                                im.invalidate();
                            }
                            break;
                        }

                    }


                }

                // Returning false lets the click listener still receive the touch.
                return false;
            }
        };


        if (mode == MODE_INCOMING) {
            callHintTextView.setText(R.string.calling);

            // If a phone call is incoming, set listener to the call accept button so
            // that the call will be accepted when the button is pressed and then start the timer.
            callAcceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shell command runs on a background thread; view changes go back through
                    // runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Simulate a headset hook key press to accept the call.
                            try {
                                Runtime.getRuntime().exec("input keyevent " +
                                        Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));

                                CallHandlingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callAcceptView.setVisibility(View.GONE);
                                        ((View) durationTextView.getParent()).setVisibility(View.VISIBLE);
                                    }
                                });
                                // A second press would otherwise leave two timers counting
                                // elapsedTime.
                                if (timer != null) {
                                    timer.cancel();
                                }
                                startTimer(durationTextView, limitationOfCallDurationSeconds);
                            } catch (IOException e) {
                                // Runtime.exec(String) had an I/O problem, try to fall back.
                                String enforcedPerm = "android.permission.CALL_PRIVILEGED";
                                // Fallback: a headset hook press and release as ordered broadcasts
                                // limited to receivers holding CALL_PRIVILEGED. The timer is not
                                // started in this path.
                                Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                                        Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                                                KeyEvent.KEYCODE_HEADSETHOOK));
                                Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                                        Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                                                KeyEvent.KEYCODE_HEADSETHOOK));

                                sendOrderedBroadcast(btnDown, enforcedPerm);
                                sendOrderedBroadcast(btnUp, enforcedPerm);
                            }

                        }
                    }).start();
                }

            });
            callAcceptView.setOnTouchListener(callActionOnTouchListener);
            ((View) durationTextView.getParent()).setVisibility(View.GONE);

        } else {
            callHintTextView.setText(R.string.call);
            // If a phone call has been initialized, show the timer and start it.
            startTimer(durationTextView, limitationOfCallDurationSeconds);
            // Outgoing calls need no accept button; the timer starts at once.
            callAcceptView.setVisibility(View.GONE);
        }

        callCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
            }
        });
        callCancelView.setOnTouchListener(callActionOnTouchListener);

        // Register CallingStateListener.
        callingStateListener = new CallingStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // From here on call state changes reach CallingStateListener.
        telephonyManager.listen(callingStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Keeps the last reported call state for onStop. Before any callback currentState is 0, which
     * equals CALL_STATE_IDLE.
     */
    class CallingStateListener extends PhoneStateListener {
        // Class in order to listen to phone state changes.

        private int currentState;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                // If a phone call ends, also finish the CallHandlingActivity.
                case TelephonyManager.CALL_STATE_IDLE:
                    currentState = TelephonyManager.CALL_STATE_IDLE;
                    // Any report of the idle state closes the screen, including a call that ended
                    // on the other side.
                    CallHandlingActivity.this.finish();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    currentState = TelephonyManager.CALL_STATE_RINGING;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    currentState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
            }
        }
    }

    /**
     * Start the timer and update its view.
     *
     * @param durationTextView              is the view which shows the displayed time.
     * @param limitationOfCallDurationSeconds is the limitation of the call duration,
     *                                      after this number of seconds the call will be terminated.
     */
    private void startTimer(final TextView durationTextView, final int limitationOfCallDurationSeconds) {
        // Timer runs on its own thread; elapsedTime is incremented there and read on the UI
        // thread.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsedTime++;
                CallHandlingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user can set a max call duration.
                        // Cancel the call automatically, if the max duration is reached.
                        if (limitationOfCallDurationSeconds > 0 && elapsedTime >= limitationOfCallDurationSeconds) {
                            // Example: with a limit of 300 the 300th tick ends the call instead of
                            // showing 05:00.
                            endCall();
                        } else {
                            durationTextView.setText(DateUtils.formatElapsedTime(elapsedTime));
                        }

                    }
                });
            }
        };
        // Delay 0 runs the first tick at once, so the first shown value is 00:01, then one per
        // second.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Ends the call we're currently on.
     */
    private void endCall() {
        // Ends the call by reflection on the hidden getITelephony/endCall. On success the activity
        // is closed by the idle state callback; on any exception the timer is cancelled, the user
        // is told that the call goes on, and the activity finished here.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Get the getITelephony() method.
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private.
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface.
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony.
            Class telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
            // Invoke endCall.
            methodEndCall.invoke(telephonyInterface);
        } catch (Exception e) {
            if (timer != null) {
                timer.cancel();
            }
            Toast.makeText(this, R.string.call_not_ended, Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Empty override: back is swallowed so the call screen cannot be left that way.
     */
    @Override
    public void onBackPressed() {
        // The back button is ignored during a call.
    }

    @Override
    protected void onStop() {
        // If the activity is finishing while a call is still open, end the call.
        if (this.isFinishing()) {
            // endCall only when the last known state is not idle, so a finished call is not ended
            // again.
            if (callingStateListener.currentState != TelephonyManager.CALL_STATE_IDLE) {
                // Only kill the call if it's actually running.
                endCall();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Neither the timer nor the call state listener may outlive the screen.
        if (timer != null) {
            timer.cancel();
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callingStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Configure the recents button.
        SettingsManager.configureRecentsButton(this);
    }
}
