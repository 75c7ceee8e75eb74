/*
 * Checks the home screen: pages built from the saved numbers and settings, tap-to-call with a
 * cooldown, clock and battery broadcasts, long holds on the settings icon and in the guide,
 * pruning of numbers missing from the phone, and launcher behaviour. page() switches the ViewPager
 * and finds the page's fragment by the tag FragmentPagerAdapter gives it, "android:switcher:<pager
 * id>:<position>". That fragment exists only after the pager has created the page, so the looper
 * is idled first.
 */
package com.dranenex.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    private View page(MainActivity home, int position) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Moving to the page first makes the pager create that fragment, which the tag lookup
        // needs.
        pager.setCurrentItem(position);
        idleFor(0);
        return home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    @Test
    public void pagesShowAssignedContactsAndCycleColours() {
        // Five pages with the default six cells each; empty cells read "none".
        settings().edit().putString("number_of_pages", "5").apply();
        assign("Anna", "Berg", "111");
        // An empty first name falls back to the surname.
        assign("", "Cole", "222");
        MainActivity home = home();

        assertEquals(5, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
        View first = page(home, 0);
        assertEquals(Arrays.asList("Anna", "Cole", "none", "none", "none", "none"),
                texts(first, R.id.contacts_item_textView));
        int colour1 = home.getResources().getColor(R.color.mainScreenBackgroundColor1);
        // Pages 0 and 1 get the two background colours, and page 4 is back at colour 1.
        assertEquals(colour1, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(home.getResources().getColor(R.color.mainScreenBackgroundColor2),
                ((ColorDrawable) page(home, 1).getBackground()).getColor());
        assertEquals(colour1, ((ColorDrawable) page(home, 4).getBackground()).getColor());
    }

    @Test
    public void tapCallsOnceWithinTwoSecondsAndEmptyCellDoesNothing() {
        assign("Anna", "Berg", "111");
        MainActivity home = home();
        View cells = page(home, 0).findViewById(R.id.contacts_page_recyclerView);
        View first = ((ViewGroup) cells).getChildAt(0);
        View second = ((ViewGroup) cells).getChildAt(1);

        // An empty cell starts nothing.
        second.findViewById(R.id.contacts_item_action).performClick();
        assertNull(nextStarted());
        // The first tap dials tel:111; the second follows with no time passing, inside the
        // two-second window, and is ignored.
        first.findViewById(R.id.contacts_item_action).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getDataString());
        first.findViewById(R.id.contacts_item_action).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void clockTicksAndBatteryLevelReachesTheBar() {
        assign("Anna", "Berg", "111");
        MainActivity home = home();
        TextView clock = home.findViewById(R.id.clock_textView);
        // The clock is cleared first, so only the tick can have filled it again.
        clock.setText("");
        deliver(home, new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));

        // Here the progress bar equals the raw level sent, 42.
        deliver(home, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        assertEquals(42, ((ProgressBar) home.findViewById(R.id.battery_progressBar)).getProgress());
    }

    @Test
    public void settingsOpenOnlyAfterTenSecondHold() {
        assign("Anna", "Berg", "111");
        MainActivity home = home();
        View icon = home.findViewById(R.id.settings_imageView);

        // A 9 s hold released early, followed by 10 s more, starts nothing, because the release
        // drops the pending open; an unbroken 10 s hold opens settings.
        touch(icon, MotionEvent.ACTION_DOWN);
        idleFor(9000);
        touch(icon, MotionEvent.ACTION_UP);
        idleFor(10000);
        assertNull(nextStarted());

        touch(icon, MotionEvent.ACTION_DOWN);
        idleFor(10000);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guideOpensWhileNothingIsAssignedAndItsHoldOpensSettings() {
        // With nothing assigned, home starts the guide at once.
        MainActivity home = home();
        Intent guideIntent = nextStarted();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        GuideActivity guide = open(GuideActivity.class, guideIntent);
        // A 10 s hold on the guide finishes it with RESULT_OK, and home answers that result by
        // opening settings.
        touch(guide.findViewById(R.id.guide_background), MotionEvent.ACTION_DOWN);
        idleFor(10000);
        assertTrue(guide.isFinishing());
        assertEquals(GuideActivity.RESULT_OK, shadowOf(guide).getResultCode());

        shadowOf(home).receiveResult(guideIntent, GuideActivity.RESULT_OK, null);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void savedNumberMissingFromThePhoneIsDropped() {
        assign("Anna", "Berg", "111");
        // 999 has no phone contact, so home drops it on start and keeps the others in their order.
        ContactsData.addContact(app, "999");
        assign("Ben", "Cole", "222");
        home();
        assertEquals("111;222", ContactsData.getNumbersString(app));
    }

    @Test
    public void launcherIgnoresBackWhileDefaultAndRestartsWhenThatChanges() {
        assign("Anna", "Berg", "111");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // As the default home, the screen ignores back.
        home.onBackPressed();
        assertFalse(home.isFinishing());

        // The keep-screen-on flag appears only once both the setting and a charging broadcast are
        // present.
        settings().edit().putBoolean("screen_always_on", true).apply();
        deliver(home, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Another home activity is registered between pause and resume; on resume home finishes
        // and starts itself again, and the new instance finishes on back.
        controller.pause();
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "other.launcher";
        other.activityInfo.name = "other.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other);
        controller.resume();
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        MainActivity restarted = home();
        restarted.onBackPressed();
        assertTrue(restarted.isFinishing());
    }
}
