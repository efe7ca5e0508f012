/*
 * Settings screen with icon tabs backed by a ViewPager. It passes the shared TaskNotesDatabase and
 * its first Settings2 row to SettingsPagerAdapter and starts a banner ad, and a select_tab extra
 * picks the opening tab. Two system results come back here: a folder picker under request code 73
 * and a permission request under 77, both ending in Utility.initStorage. Leaving through back or
 * the up arrow always sets RESULT_OK before finishing.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import app.tasknotes.rx.RepoActions;

public class settingsActivityNew extends LocalizationAppCompatActivity { /** Hosts settings tabs, initializes ads, and handles storage picker result. */
    /** Tab layout showing settings sections. */
    TabLayout tabLayout;
    /** ViewPager backing the settings tabs. */
    ViewPager viewPager;
    /** Adapter for settings tab pages. */
    SettingsPagerAdapter pagerAdapter;
    /** Persisted settings reference. */
    com.norvezo.tasknotes.TaskNotesDatabase.Settings2 settingsEntry;

    /** Database instance. */
    TaskNotesDatabase settingsStore;
    /**
     * Banner created in onCreate by AdBannerHelper and destroyed in onDestroy; it stays null if
     * setup threw.
     */
    private MaxAdView adView;
    /**
     * Released and cleared in onDestroy when non-null.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 73 is the folder-picker result; other codes get only the superclass
        // handling.
        if (requestCode == 73) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                try {
                    if (data != null) {
                        Uri treeUri = data.getData();
                        com.norvezo.tasknotes.Utility.grantUriAccess(this, treeUri);

                        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                        // The folder is accepted only if it exists, is a directory and can be
                        // written, and only when its name is exactly Backup; a writable folder
                        // with any other name shows a not-permitted toast and is not saved.
                        if (pickedDir != null && pickedDir.exists() && pickedDir.isDirectory() && pickedDir.canWrite()) {
                            String title = pickedDir.getName();
                            if (title.equals("Backup")) {
                                PermissionHelper.saveBackupFolderUri(this, treeUri.toString());
                            }
                            else {
                                Toast.makeText(getApplicationContext(), String.format("%s - %s %s ", getString(R.string.backup_und_restore), getString(R.string.folder_name), getString(R.string.is_not_permitted)), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Runs after any OK result, including a null intent or a rejected folder.
                    com.norvezo.tasknotes.Utility.initStorage(this, Utility.currentSettings, true);
                }
                catch (Exception ex) {
                    try {
                        Utility.handleException(ex);
                    }
                    catch (Exception ex2) {
                        Utility.handleException(ex2);
                    }
                }
            }
        }
    }

    /** Returns to the calling screen with an OK result. */
    @Override
    public void onBackPressed() {
        // The result is set before finish so the caller receives RESULT_OK with an empty intent.
        setResult(android.app.Activity.RESULT_OK, new Intent());
        finish();
        super.onBackPressed();
        // Called after finishing so the back_in and back_out animation replaces the default
        // transition.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    /** Creates the settings hub, applies theme, and loads settings tabs. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, since views inflated afterwards take their
        // styling from the active theme.
        ThemeHelper.applyTheme(this, new boolean[]{true});

        setContentView(R.layout.activity_settings_tab);

        setTitle(getString(R.string.settings));

        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Assumes the toolbar's first child is the title TextView; if it is not, the cast
            // throws and only the 18sp size change is skipped.
            TextView textView = (TextView) toolbar.getChildAt(0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(this, toolbar);

        try {
            settingsStore = com.norvezo.tasknotes.TaskNotesDatabase.getInstance();
            // Only the first Settings2 row is used. These steps share one try, so a failure skips
            // the rest; for example, an empty list makes get(0) throw, leaving settingsEntry null
            // with no banner and no RepoActions call.
            List<com.norvezo.tasknotes.TaskNotesDatabase.Settings2> entries = settingsStore.new Settings2().loadAll();
            settingsEntry = entries.get(0);
            adView = AdBannerHelper.initBannerAd(this);
            RepoActions.activityOpenAsync();
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The page count comes from the tabs already in the layout, so pages and tabs line up by
        // index.
        int numTabs = tabLayout.getTabCount();
        pagerAdapter = new SettingsPagerAdapter(
            fragmentManager,
            numTabs,
            settingsStore,
            settingsEntry,
            this);
        viewPager.setAdapter(pagerAdapter);
        // A limit of tab count minus one keeps every page alive; with four tabs the limit is 3, so
        // no page is torn down when switching.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab click moves the pager, and the page-change listener added below moves the
                // tab indicator back, keeping both in step in either direction.
                viewPager.setCurrentItem(tab.getPosition());
                if (Utility.currentSettings.themeId != 15
                    && Utility.currentSettings.themeId != 16)
                {
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (Utility.currentSettings.themeId != 16
                    && Utility.currentSettings.themeId != 15)
                {
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        Bundle extras = null;
        try {
            extras = getIntent().getExtras();
        }
        catch (Exception ex) {

        }

        // Icons map to tabs by index 0 to 3, the same indices used for select_tab below, so
        // reordering the tabs means reordering this array.
        final int[] tabIcons = {
            R.drawable.ic_phone_android_black_24dp,
            R.drawable.ic_lock_white_24px,
            R.drawable.ic_action_play,
            R.drawable.ic_add_alert_black_24dp};

        for (int i = 0; i < tabIcons.length; i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null) {

                if (Utility.currentSettings.themeId != 15
                    && Utility.currentSettings.themeId != 16)
                {
                }

            }
        }

        for (int i = 0; i < tabIcons.length; i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);

            // Each tab gets the custom tab_view layout, and its original text and matching icon
            // are copied into it; this loop needs the layout to declare at least as many tabs as
            // there are icons.
            tab.setCustomView(R.layout.tab_view);
            TextView titleView = tab.getCustomView().findViewById(R.id.text1);
            titleView.setText(tab.getText());
            ImageView iconView = tab.getCustomView().findViewById(R.id.icon);
            iconView.setImageResource(tabIcons[i]);

            if (extras == null || !extras.containsKey("select_tab")) {
                if (i == 0) {
                    if (Utility.currentSettings.themeId != 15
                        && Utility.currentSettings.themeId != 16)
                    {
                    }
                }
            }
        }

        try {
            // Maps the select_tab extra to a tab index: security to 1, speech to 2, reminder to 3.
            // Any other value leaves the first tab selected, and a null value throws into the
            // catch.
            if (extras != null && extras.containsKey("select_tab")) {
                String selectedTabKey = extras.getString("select_tab");
                if (selectedTabKey.equals("security")) {
                    tabLayout.selectTab(tabLayout.getTabAt(1));
                }
                else if (selectedTabKey.equals("speech")) {
                    tabLayout.selectTab(tabLayout.getTabAt(2));
                }
                else if (selectedTabKey.equals("reminder")) {
                    tabLayout.selectTab(tabLayout.getTabAt(3));
                }
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /** Releases the media player and advertisement resources. */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mediaPlayer != null) {
                // Nulling after release stops a later call from releasing the same player twice.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

        if (adView != null) {
            try {
                adView.destroy();
            }
            catch (Exception e) {
                // ignore
            }
        }
    }

    /** Handles navigation up selection from the settings ActionBar. */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow reuses the back path, so it also sets RESULT_OK and plays the back
            // animation.
            settingsActivityNew.this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts to storage permission results and initializes storage when granted.
     * @param requestCode request identifier sent to Android
     * @param permissions permissions included in the Android permission request
     * @param grantResults Android grant results for each requested permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {

                // Request code 77 is the storage permission request; here initStorage gets false,
                // unlike the true passed after the folder picker.
                case 77 : {

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        com.norvezo.tasknotes.Utility.initStorage(this, Utility.currentSettings, false);
                    }
                    else {
                        // permission denied
                        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Unrecognized request codes, and any exception above, go to the superclass
                // handler.
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        catch (Exception ex) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning from another screen counts as a new Settings view.
        AnalyticsLogger.logScreenView("Settings", "Settings");
    }

    /** Shows the options menu without adding any items. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
