/*
 * Static helpers that read the app's default SharedPreferences and apply settings to activities.
 * List settings are stored as strings and parsed to int, with a fixed default when the key is
 * missing. Other helpers check whether this package is the current home app, apply fullscreen and
 * the stored locale, pull the task back to the front when paused, and switch keep-screen-on
 * according to battery state. A separate preferences file records the first launch, at which the
 * system language is saved as the app language.
 */
package com.dranenex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsManager {

    private static final String PREFERENCES_FIRST_LAUNCH = "preferences_first_launch";

    private static final String PREF_FIRST_LAUNCH = "first_launch";

    /**
     * Below Lollipop this searches the preferred activities registered for the home intent filter
     * for an entry from this package; from Lollipop on it resolves the home intent and compares
     * the resolved activity's package with this package.
     */
    public static boolean isDefaultApp(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
            homeFilter.addCategory(Intent.CATEGORY_HOME);
            List<IntentFilter> homeFilters = new ArrayList<>();
            homeFilters.add(homeFilter);
            String packageName = context.getPackageName();
            List<ComponentName> preferredActivities = new ArrayList<>();
            // Passing null as the package name collects preferred activities from all packages
            // that match the filters.
            context.getPackageManager().getPreferredActivities(homeFilters, preferredActivities, null);
            for (ComponentName componentName : preferredActivities) {
                if (componentName.getPackageName().equals(packageName)) {
                    return true;
                }
            }
            return false;
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            return resolveInfo.activityInfo.packageName.equals(context.getPackageName());
        }
    }

    public static int getCallButtonSize(Context context) {

        int callButtonSize;
        // Only the stored value 1 selects the large size; any other number, including the default
        // "0", gives the normal size. getDimension returns pixels as a float, and the cast
        // truncates them.
        if (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).
                getString("call_button_size", "0")) == 1)
            callButtonSize = (int) context.getResources().getDimension(R.dimen.call_button_size_large);
        else
            callButtonSize = (int) context.getResources().getDimension(R.dimen.call_button_size_normal);

        return callButtonSize;
    }

    /**
     * Defaults are 3 pages and 6 contacts per page when the keys have never been written.
     */
    public static int getNumberOfPages(Context context) {
        return Integer.valueOf(PreferenceManager.
                getDefaultSharedPreferences(context).getString("number_of_pages", "3"));
    }

    public static int getNumberOfContactsPerPage(Context context) {
        return Integer.valueOf(PreferenceManager.
                getDefaultSharedPreferences(context).getString("number_of_contacts_per_page", "6"));
    }

    public static boolean isCustomCallScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("custom_call_screen", false);
    }

    public static int getLimitationOfCallDuration(Context context) {
        return Integer.valueOf(PreferenceManager.
                getDefaultSharedPreferences(context).getString("limitation_of_call_duration", "10"));
    }

    public static boolean isScreenAlwaysOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("screen_always_on", false);
    }

    /**
     * The shown caller runs this before super.onCreate and setContentView, so the window is
     * fullscreen and resources use the chosen locale when the layout is inflated.
     */
    public static void setConfiguration(Activity activity, boolean checkFirstLaunch) {

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On first launch the system language is kept and stored as the app language
        if (!checkFirstLaunch || !SettingsManager.checkFirstLaunch(activity)) {
            // A new Locale is built from the stored language code; Locale.setDefault also changes
            // the JVM-wide default, not just this activity's resources.
            String language = PreferenceManager.getDefaultSharedPreferences(activity).getString("language", "0");
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;

            // The new Configuration sets only the locale and is applied to this activity's
            // resources with the current display metrics.
            activity.getResources().updateConfiguration(configuration,
                    activity.getResources().getDisplayMetrics());
        }
    }

    /**
     * When this app is the home app and the screen is on, the activity's own task is moved back to
     * the front; a pause caused by the screen turning off leaves the task where it is.
     */
    public static void configureRecentsButton(Activity activity) {
        if (SettingsManager.isDefaultApp(activity)) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn;
            // isInteractive exists from API 20 (KITKAT_WATCH); older devices use isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                isScreenOn = powerManager.isInteractive();
            else
                isScreenOn = powerManager.isScreenOn();
            if (isScreenOn) {
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(activity.getTaskId(), 0);
            }
        }
    }

    /**
     * The context is cast to Activity, so this receiver works only when registered from an
     * Activity, as ViewContactActivity does. ACTION_BATTERY_CHANGED is a sticky broadcast, so the
     * current state arrives as soon as the receiver is registered.
     */
    public static class PlugStateBroadcastReceiver extends BroadcastReceiver {

        public static IntentFilter batteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        @Override
        public void onReceive(Context context, Intent intent) {

            Activity activity = (Activity) context;

            // Keep-screen-on is added only while charging or full with the setting enabled; any
            // other known status clears it, and a missing status (-1) leaves the window flags
            // unchanged.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            if (SettingsManager.isScreenAlwaysOn(activity) && (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL))
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else if (status >= 0)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns true only on the first call: that call writes false to the separate preferences file
     * and stores the device's language code, for example "en", under "language", so
     * setConfiguration skips the locale override that one time.
     */
    private static boolean checkFirstLaunch(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FIRST_LAUNCH, Context.MODE_PRIVATE);
        boolean firstLaunch = preferences.getBoolean(PREF_FIRST_LAUNCH, true);

        if (firstLaunch) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_FIRST_LAUNCH, false);
            editor.apply();

            editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String language = context.getResources().getConfiguration().locale.getLanguage();
            editor.putString("language", language);
            editor.apply();
        }

        return firstLaunch;
    }
}
