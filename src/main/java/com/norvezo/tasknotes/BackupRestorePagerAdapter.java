/*
 * Backs a fragment view pager with a fixed mapping from page position to a newly created fragment:
 * position 0 gets the local backup tab and position 1 the drive tab. The page count comes from the
 * constructor. The repository, listener and activity are stored in fields but are not read by this
 * class's own methods.
 */
package com.norvezo.tasknotes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class BackupRestorePagerAdapter extends FragmentPagerAdapter {

    private int tabCount;
    TaskNotesDatabase noteRepository;
    TaskNotesDatabase.Settings2 backupListener;
    BackupRestoreNewActivity activity;

    BackupRestorePagerAdapter(FragmentManager fm, int tabCount, TaskNotesDatabase noteRepository, TaskNotesDatabase.Settings2 backupListener, BackupRestoreNewActivity activity) {
        // With this behavior only the visible page reaches the resumed state, and the other pages
        // stop at started.
        super(fm,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
        this.noteRepository = noteRepository;
        this.backupListener = backupListener;
        this.activity = activity;
    }

    //this method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {
        try {
            switch (position) {
                case 0:
                    BackupRestoreTabLocalFragment tab1 = new BackupRestoreTabLocalFragment();
                    return tab1;
                case 1:
                    BackupRestoreTabGoogleDriveFragment tab2 = new BackupRestoreTabGoogleDriveFragment();
                    return tab2;
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Positions other than 0 and 1 fall through to null, as does a failed construction, so
        // tabCount has to stay at 2 or below.
        return null;
    }

    //this method return the number of tabs present
    @Override
    public int getCount() {
        return tabCount;
    }

}
