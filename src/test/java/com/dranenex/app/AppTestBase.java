package com.dranenex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup: the contacts stand-in registered as the phone's contacts database, and the
 * phone's part of starting screens, touching them and delivering broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected PhoneContactsProvider phone;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        phone = Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Puts a contact into the phone and assigns its number to the next free cell. */
    protected void assign(String name, String surname, String number) {
        phone.addContact(name, surname, number, null);
        ContactsData.addContact(app, number);
    }

    protected SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the screen an intent names, as the system would, and lets the main looper run. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idleFor(0);
        return activity;
    }

    /** Starts the home screen from the app's launcher intent. */
    protected MainActivity home() {
        return open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Hands a broadcast to the receivers an activity registered, as the phone does. */
    protected void deliver(Activity activity, Intent intent) {
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.intentFilter.hasAction(intent.getAction()))
                wrapper.broadcastReceiver.onReceive(activity, intent);
        }
    }

    /** Texts of the views with this id below root, in layout order. */
    protected static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        if (root.getId() == id) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return texts;
    }
}
