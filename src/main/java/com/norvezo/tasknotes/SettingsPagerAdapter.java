/*
 * Supplies the settings screen's pages to a view pager by position. The caller fixes the page
 * count when creating the adapter. Positions 0 to 3 get new general, security, speech and reminder
 * fragments. If a fragment's constructor throws, the exception goes to Utility.handleException and
 * null is returned. Any other position also returns null.
 */
package com.norvezo.tasknotes;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SettingsPagerAdapter extends FragmentPagerAdapter {

    TaskNotesDatabase.Settings2 listener;
    private int pageCount;
    AppCompatActivity activity;
    TaskNotesDatabase repository;

    SettingsPagerAdapter(FragmentManager fm, int pagesCount, TaskNotesDatabase repo,
                         TaskNotesDatabase.Settings2 listr, AppCompatActivity activ) {
        // With this behavior, only the page on screen reaches the resumed state. The other pages
        // go no further than started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pageCount = pagesCount;
        repository = repo;
        listener = listr;
        activity = activ;
    }

    /**
     * This is the count given at construction. If it exceeds 4, the extra positions fall to the
     * default case in getItem.
     */
    @Override public int getCount() {
        return pageCount;
    }

    /**
     * Each call creates a new fragment. FragmentPagerAdapter calls this only when it has no
     * fragment for that position yet.
     */
    @Override public Fragment getItem(int position) {
        switch (position) {
            case 0:
                try {
                    return new SettingsGeneralFragment();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                return null;
            case 1:
                try {
                    return new SettingsSecurityFragment();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                return null;
            case 2:
                try {
                    return new SettingsSpeechFragment();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                return null;
            case 3:
                try {
                    return new SettingsReminderFragment();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                return null;
            default:
                return null;
        }
    }
}
