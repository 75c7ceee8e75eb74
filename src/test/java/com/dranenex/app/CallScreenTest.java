/*
 * Drives the custom call screen from both ends: call broadcasts that, with the custom_call_screen
 * setting on, start it after a delay, and the screen itself under a chosen telephony call state.
 * It also covers cancelling, back and idle handling, the running-time label, the accept key
 * broadcast and the call-length limit. callScreen records every screen it opens in screens, and
 * endCalls presses cancel on each after a test so their timers stop. The duration label and the
 * limit follow real time, so those tests sleep on the thread and then idle the main looper to run
 * what was posted.
 */
package com.dranenex.app;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallScreenTest extends AppTestBase {

    /**
     * An outgoing call is announced by this action string, with the dialled number in
     * EXTRA_PHONE_NUMBER.
     */
    private Intent outgoing(String number) {
        return new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    }

    /**
     * Holds every screen opened through callScreen, so endCalls can cancel each one.
     */
    private final List<CallHandlingActivity> screens = new ArrayList<>();

    /** Opens the call screen while the phone is in a call in the given state. */
    private CallHandlingActivity callScreen(int callState, Intent intent) {
        // The state is set before the screen starts, so the call it sees from the start matches
        // the one simulated.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        CallHandlingActivity screen = open(CallHandlingActivity.class, intent);
        screens.add(screen);
        return screen;
    }

    private Intent callIntent(int mode, String number) {
        return new Intent(app, CallHandlingActivity.class)
                .putExtra(CallHandlingActivity.CALLING_MODE, mode).putExtra(CallHandlingActivity.PHONE_NUMBER, number);
    }

    private CallHandlingActivity callScreen(int callState, int mode, String number) {
        return callScreen(callState, callIntent(mode, number));
    }

    /** Ends the calls left open, so that their timers stop. */
    @After
    public void endCalls() {
        // Screens built directly by a test and not recorded here are left for that test to tear
        // down.
        for (CallHandlingActivity screen : screens) screen.findViewById(R.id.call_handling_cancel).performClick();
    }

    private static String text(CallHandlingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallOpensTheCallScreenAfterEightHundredMillis() {
        // The setting must be on for any broadcast to start the screen; the next test shows that
        // with it off nothing opens.
        settings().edit().putBoolean("custom_call_screen", true).apply();
        assign("Anna", "Berg", "111");
        app.sendBroadcast(outgoing("111"));
        // The first idle delivers the broadcast; at 799 ms nothing has started, and the one
        // further millisecond reaching 800 ms starts the call screen.
        idleFor(0);
        idleFor(799);
        assertNull(nextStarted());
        idleFor(1);
        Intent intent = nextStarted();
        assertEquals(CallHandlingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CallHandlingActivity.MODE_OUTGOING, intent.getIntExtra(CallHandlingActivity.CALLING_MODE, -1));

        CallHandlingActivity screen = callScreen(TelephonyManager.CALL_STATE_OFFHOOK, intent);
        // An assigned number shows the name and surname on two lines.
        assertEquals("Anna\nBerg", text(screen, R.id.call_handling_name_textView));
        assertEquals("Outgoing call", text(screen, R.id.call_handling_call_hint_textView));
        // An outgoing call has nothing to accept, so the accept button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.call_handling_accept).getVisibility());
    }

    @Test
    public void serviceCodesWithheldNumbersAndTheSettingOffOpenNothing() {
        settings().edit().putBoolean("custom_call_screen", true).apply();
        // A service code containing * and # starts no screen even after a full second.
        app.sendBroadcast(outgoing("*100#"));
        idleFor(1000);
        assertNull(nextStarted());

        // A ringing broadcast without an incoming number starts nothing either.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idleFor(1000);
        assertNull(nextStarted());

        // With the setting off, even an assigned number opens nothing.
        settings().edit().putBoolean("custom_call_screen", false).apply();
        app.sendBroadcast(outgoing("111"));
        idleFor(1000);
        assertNull(nextStarted());
    }

    @Test
    public void ringingCallOpensTheCallScreenWithAcceptButton() {
        settings().edit().putBoolean("custom_call_screen", true).apply();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "222"));
        // An incoming call waits the same 800 ms before the screen starts.
        idleFor(800);
        Intent intent = nextStarted();
        assertEquals(CallHandlingActivity.MODE_INCOMING, intent.getIntExtra(CallHandlingActivity.CALLING_MODE, -1));

        CallHandlingActivity screen = callScreen(TelephonyManager.CALL_STATE_RINGING, intent);
        // "222" is not assigned, so the raw number stands in for the name.
        assertEquals("222", text(screen, R.id.call_handling_name_textView));
        assertEquals("Incoming call", text(screen, R.id.call_handling_call_hint_textView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_handling_accept).getVisibility());
        // The row holding the duration is hidden while ringing, so its parent view is what gets
        // checked.
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.duration_textView).getParent()).getVisibility());
    }

    @Test
    public void outgoingCallShowsItsRunningTime() throws InterruptedException {
        CallHandlingActivity screen = callScreen(TelephonyManager.CALL_STATE_OFFHOOK, CallHandlingActivity.MODE_OUTGOING, "111");
        // After 1.5 s of real time the timer has ticked at least once; idling runs the posted
        // update, which writes minutes and seconds as two digits each.
        Thread.sleep(1500);
        idleFor(0);
        assertTrue(text(screen, R.id.duration_textView).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void cancelBackAndIdleState() {
        CallHandlingActivity screen = callScreen(TelephonyManager.CALL_STATE_OFFHOOK, CallHandlingActivity.MODE_OUTGOING, "111");
        // Back is ignored while the call is running.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // Cancel finishes the screen and shows call_not_ended, since the phone is still off the
        // hook.
        screen.findViewById(R.id.call_handling_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.call_not_ended), ShadowToast.getTextOfLatestToast());

        screen = callScreen(TelephonyManager.CALL_STATE_OFFHOOK, CallHandlingActivity.MODE_OUTGOING, "111");
        // A switch to IDLE after start reaches the screen's listener and closes it once the looper
        // runs.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedCallScreenStopsItsTimerAndListener() throws InterruptedException {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ActivityController<CallHandlingActivity> controller = Robolectric.buildActivity(CallHandlingActivity.class,
                callIntent(CallHandlingActivity.MODE_OUTGOING, "111")).setup();
        // The phone goes idle before teardown; after destroy the listener is unregistered, and
        // over 1.5 s the label no longer changes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        controller.pause().stop().destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());

        idleFor(0);
        String shown = text(controller.get(), R.id.duration_textView);
        Thread.sleep(1500);
        idleFor(0);
        assertEquals(shown, text(controller.get(), R.id.duration_textView));
    }

    @Test
    public void acceptSendsTheHeadsetHookKey() throws InterruptedException {
        CallHandlingActivity screen = callScreen(TelephonyManager.CALL_STATE_RINGING, CallHandlingActivity.MODE_INCOMING, "222");
        screen.findViewById(R.id.call_handling_accept).performClick();
        // Polls for up to 50 × 100 ms = 5 s until two broadcasts exist, because the key is sent
        // off the main thread; the first is checked as a headset-hook press.
        for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().size() < 2; i++) Thread.sleep(100);
        idleFor(0);
        Intent down = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, down.getAction());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) down.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
    }

    @Test
    public void callLimitOfOneMinuteEndsTheCall() throws InterruptedException {
        // The limit is stored as a string number of minutes, here one.
        settings().edit().putString("limitation_of_call_duration", "1").apply();
        long start = System.currentTimeMillis();
        CallHandlingActivity screen = callScreen(TelephonyManager.CALL_STATE_OFFHOOK, CallHandlingActivity.MODE_OUTGOING, "111");
        // Sleeps measure from start, so setup time cannot shift them: at 57 s the screen is still
        // open, and by 63 s the one-minute limit has closed it.
        Thread.sleep(start + 57000 - System.currentTimeMillis());
        idleFor(0);
        assertFalse(screen.isFinishing());
        Thread.sleep(start + 63000 - System.currentTimeMillis());
        idleFor(0);
        assertTrue(screen.isFinishing());
    }
}
