/*
 * Provides a fixed number of icon pages, creating a new IconsTabFragment for each position with
 * the shared activity, pick callback and dialog.
 */
package com.norvezo.tasknotes;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Adapter that supplies the fragments for each page of the view pager.
 */
public class IconsPagerAdapter extends FragmentPagerAdapter {

    private int count;
    AppCompatActivity activity;
    IconPickCallback callback;
    DialogFragment dialog;

    IconsPagerAdapter(FragmentManager supportFragmentManager, int count, AppCompatActivity activity, IconPickCallback callback, DialogFragment dialog) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, and the
        // other pages stay started.
        super(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
        this.activity = activity;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        // The page count is fixed by the constructor argument.
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragment creation errors go to Utility.handleException and null is returned for that
        // page.
        try {
            return new IconsTabFragment(position, activity, callback, dialog);
        }
        catch (Exception ex) {
            Utility.handleException(ex);
            return null;
        }

    }
}
