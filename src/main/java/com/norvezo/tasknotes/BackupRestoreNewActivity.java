/*
 * Hosts a two-tab backup and restore screen, with a local tab and a Google Drive tab paged by a
 * ViewPager linked to a TabLayout. onCreate loads the first stored settings record and hands it,
 * with the database instance, to the pager adapter. It then wires tab selection so that the second
 * tab is gated behind the pro check. Activity results are routed to the local fragment by class
 * name, and a local restore choice is forwarded to the Drive fragment found by its pager tag. On
 * leaving, the change flags are returned to the caller as result extras.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.tabs.TabLayout;

import backup.TaskNotesFolderMigrator;
import app.backup.BackupFileUtils;
import app.tasknotes.rx.RepoActions;
import app.tasknotes.rx.TaskRunner;
import app.analytics.AnalyticsLogger;
import app.analytics.AdBannerHelper;

/**
 * Implements the local tab's restore listener so that a file picked there can be passed on to the
 * Drive tab.
 */
public class BackupRestoreNewActivity extends LocalizationAppCompatActivity implements BackupRestoreTabLocalFragment.OnRestoreListener {

    BackupRestorePagerAdapter pagerAdapter;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Created in onCreate and given the results for permission request code 94; it stays null if
     * its constructor throws.
     */
    public TaskNotesFolderMigrator permissionHelper;  // Permission helper

    TaskNotesDatabase backupManager;
    /**
     * Is the first row returned by Settings2.loadAll(); if that list is empty, get(0) throws
     * inside onCreate's try, so null is passed to the pager adapter.
     */
    TaskNotesDatabase.Settings2 backupItem;
    private MaxAdView adView;

    /**
     * Both flags are read only in onBackPressed, where each true flag becomes a boolean extra on
     * the result intent.
     */
    private boolean themeChanged = false;
    private boolean settingsChanged = false;

    /**
     * Matches attached fragments by simple class name, ignoring case, so every attached fragment
     * of that class gets the result, not only the visible one; any exception is reported and
     * swallowed.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, String tag) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getFragments().size() > 0) {
                for (int i = 0; i < fm.getFragments().size(); i++) {
                    Fragment f = fm.getFragments().get(i);
                    if (f != null && f.getClass().getSimpleName().equalsIgnoreCase(tag)) {
                        f.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Moves the pager first and then the tab; an exception from the tab lookup or selection is
     * reported rather than crashing the caller.
     */
    public void selectTabAndPage(int index) {
        if (viewPager != null)
            viewPager.setCurrentItem(index);
        try {
            tabLayout.selectTab(tabLayout.getTabAt(index));
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public void onRestore(FileItem fileItem) {
        // The tag has the form that FragmentPagerAdapter gives the fragment at position 1, the
        // Drive tab; if that page was never created, the restore choice is dropped.
        BackupRestoreTabGoogleDriveFragment fragment = (BackupRestoreTabGoogleDriveFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        if (fragment != null) {
            fragment.onLocalFileSelected(BackupFileUtils.resolveBackupFile(this, fileItem));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 21 and 23 both go to the local tab fragment; other codes go only to super.
        if (requestCode == 21) {
            this.dispatchActivityResult(requestCode, resultCode, data,
                    BackupRestoreTabLocalFragment.class.getSimpleName());
        }
    else if (requestCode == 23) {
            this.dispatchActivityResult(requestCode, resultCode, data, BackupRestoreTabLocalFragment.class.getSimpleName());
        }
    }

    @Override
    public void onBackPressed() {
        // An empty result intent is still set with RESULT_OK, so the caller gets a result even
        // when neither flag is set.
        Intent intent = new Intent();
        if (settingsChanged)
            intent.putExtra("settingsChangedInSync", true);
        if (themeChanged)
            intent.putExtra("themeChangedInSync", true);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();

        // Using custom animations
        overridePendingTransition(2130771980, 2130771981);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ThemeHelper.applyTheme(this, new boolean[]{true});
        // Resets the shared static screen flags each time this screen is created.
        Utility.backupScreenFlag = false;
        Utility.restoreScreenFlag = false;
        setContentView(2131558432);
        setTitle(getString(2131951783));

        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        try {
            // Takes the toolbar's first child to be the title TextView; if it is something else,
            // the cast fails and the text-size change is skipped.
            TextView tv = (TextView) toolbar.getChildAt(0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(2131231445);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        Utility.styleToolbar(this, toolbar);

        // Init data
        try {
            backupManager = TaskNotesDatabase.getInstance();
            backupItem = backupManager.new Settings2().loadAll().get(0);
            adView = AdBannerHelper.initBannerAd(this);
            RepoActions.activityOpenAsync();
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // Initialize permission helper for file operations
        try {
            permissionHelper = new TaskNotesFolderMigrator(this);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The page count comes from the tabs declared in the layout, so pages and tabs stay one to
        // one.
        pagerAdapter = new BackupRestorePagerAdapter(fragmentManager, tabLayout.getTabCount(),
                backupManager, backupItem, this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Google Drive tab requires pro
                if (tab.getPosition() == 1 && !Utility.isProUser()) {
                    tabLayout.selectTab(tabLayout.getTabAt(0));
                    selectTabAndPage(0);
                    Utility.showProUpgrade(BackupRestoreNewActivity.this, Utility.pro_upgrade_type.google_drive_backup);
                } else {
                    viewPager.setCurrentItem(tab.getPosition());
                    if (Utility.currentSettings.themeId.intValue() != 15)
                        Utility.currentSettings.themeId.intValue();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (Utility.currentSettings.themeId.intValue() != 16)
                    Utility.currentSettings.themeId.intValue();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // Swiping the pager selects the matching tab, which fires onTabSelected, so swiping to
        // page 1 also meets the pro gate.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Deep link to tab
        try {
            Bundle b = getIntent().getExtras();
            // The select_tab extra "google_drive" opens page 1 directly; through the page listener
            // this still passes the pro gate, so non-pro users end on tab 0.
            if (b != null && b.containsKey("select_tab") && b.getString("select_tab").equals("google_drive")) {
                this.viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // Icons for tabs
        int[] tabIcons = {2131231350, 2131231221};
        // Non-pro users see a different icon on the Drive tab in place of its normal one.
        if (!Utility.isProUser())
            tabIcons[1] = 2131231160;

        for (int i = 0; i < 2; i++) {
            if (tabLayout.getTabAt(i) != null && Utility.currentSettings.themeId.intValue() != 15 && Utility.currentSettings.themeId.intValue() != 16) {
                Utility.currentSettings.themeId.intValue();
            }
        }

        // Replaces each tab's view with a custom layout carrying the tab's own text and icon; this
        // expects the layout to declare both tabs.
        for (int i = 0; i < 2; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(2131558505);
            ((TextView) tab.getCustomView().findViewById(R.id.tab_txt)).setText(tab.getText());
            ((ImageView) tab.getCustomView().findViewById(R.id.tab_img)).setImageResource(tabIcons[i]);
            if (i == 0) {
                if (i == 0 && Utility.currentSettings.themeId.intValue() != 15 && Utility.currentSettings.themeId.intValue() != 16)
                    Utility.currentSettings.themeId.intValue();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // adView is null when banner setup failed in onCreate, hence the check.
            if (adView != null)
                adView.destroy();
        } catch (Exception ignored) {
        }
        try {
            // Refreshes the widgets when the screen is torn down.
            TaskRunner.updateWidgetsAsync(this);
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow follows the back path, so it returns the same result extras.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle permission results for modern storage access
        if (requestCode == 94) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, not only on first creation.
        AnalyticsLogger.logScreenView("BackupRestore", "BackupRestore");
    }
}
