package com.dranenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity which allows the user to assign contacts to the app.
 * A ViewPager is used to arrange the layout of the activity.
 * A TabLayout is used so that the user can switch between the pages of the ViewPager.
 */
public class AssignContactsActivity extends AppCompatActivity {

    private AssignContactsPagerAdapter adapter;
    private ViewPager viewPager;

    private TabLayout tabLayout;
    private SettingsManager.PlugStateBroadcastReceiver plugStateBroadcastReceiver;
    /**
     * isDefaultApp result from the last time it was read; onResume restarts the activity only when
     * the current value differs from this one.
     */
    private boolean lastIsDefaultAppValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Apply the app configuration.
        SettingsManager.setConfiguration(this, false);

        // setConfiguration runs before super.onCreate and setContentView; keep it first so the
        // layout is inflated after the configuration is applied.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_contacts);

        // Save lastIsDefaultAppValue in order to know the last value when this activity was stopped before.
        lastIsDefaultAppValue = SettingsManager.isDefaultApp(this);
        // Catch broadcasts which indicate the plug state of the phone.
        plugStateBroadcastReceiver = new SettingsManager.PlugStateBroadcastReceiver();
        // Create toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.assign_contacts);

        // Initialize ViewPager and its Adapter.
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter is created here but attached only in populateViewPager, so the pager shows
        // no pages until READ_CONTACTS is granted.
        adapter = new AssignContactsPagerAdapter(getSupportFragmentManager());

        // Initialize TabLayout and create its tabs.
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Tabs are built from the page count on their own, before the adapter is attached; their
        // number must match the adapter's getCount.
        createTabs();
        // The two listeners keep tabs and pages in step. Selecting a tab moves the pager, which
        // selects the already selected tab again; that only reaches onTabReselected, so the calls
        // do not loop.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Not needed for our purposes.
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Not needed for our purposes.
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Not needed for our purposes.
            }

            @Override
            public void onPageSelected(int position) {
                // getTabAt returns null for a position past the last tab, so this relies on tab
                // count equal to page count.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Not needed for our purposes.
            }
        });

        // If the read contacts permission has been granted, then populate the viewPager.
        // Otherwise request the needed permission and call the callback which will populate the viewPager if the needed permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            populateViewPager();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MainActivity.REQUEST_READ_CONTACTS);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isDefaultApp = SettingsManager.isDefaultApp(this);
        // Only restart the activity if the last value doesn't match the current one.
        if (isDefaultApp != lastIsDefaultAppValue) {
            // Store the new value before restarting so the restarted instance does not restart
            // again.
            lastIsDefaultAppValue = isDefaultApp;
            // Finishing and starting the same intent recreates the activity with the new
            // default-app state.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop; the two calls must stay paired.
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
        // Configure the recents button.
        SettingsManager.configureRecentsButton(this);
    }

    /**
     * Populates the ViewPager with its PagerAdapter.
     */
    public void populateViewPager() {
        // Can be called from onCreate or from the permission callback.
        viewPager.setAdapter(adapter);
    }

    /**
     * Creates the tabs of the tabLayout depending on the number of pages.
     */
    private void createTabs() {
        // Tabs are rebuilt from scratch; removeAllTabs prevents duplicates on a second call.
        if (tabLayout != null) {
            int tabNumber = SettingsManager.getNumberOfPages(this);
            tabLayout.removeAllTabs();
            // Counting from 1 gives labels matching getPageTitle, which adds 1 to the zero-based
            // position.
            for (int n = 1; n <= tabNumber; n++) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(getResources().getString(R.string.page, n));
                tabLayout.addTab(tab);
            }
        }
    }

    /**
     * ViewPagerAdapter to populate the ViewPager.
     */
    private class AssignContactsPagerAdapter extends FragmentPagerAdapter {

        public AssignContactsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only for a position whose fragment is not yet held by
         * the FragmentManager; the position and assign mode travel as fragment arguments.
         */
        @Override
        public Fragment getItem(int position) {
            // Here another fragment is created for each page.
            ContactsPageFragment contactsPageFragment = new ContactsPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ContactsPageFragment.POSITION_IN_VIEWPAGER, position);
            bundle.putInt(ContactsPageFragment.MODE, ContactsPageFragment.MODE_ASSIGN_CONTACT);
            contactsPageFragment.setArguments(bundle);
            return contactsPageFragment;
        }

        @Override
        public int getCount() {
            return SettingsManager.getNumberOfPages(AssignContactsActivity.this);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(R.string.page, position + 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no menu item is passed on.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Called when user grants permissions.
        if (requestCode == MainActivity.REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only a granted READ_CONTACTS fills the pager; if denied, the pager keeps no adapter.
            populateViewPager();
        }
    }

}
