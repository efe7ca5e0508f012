package com.norvezo.tasknotes;

import androidx.preference.PreferenceManager;

// The app as the tests run it: the update check and Google Drive point at this machine (nothing
// listens there unless a test starts a stand-in server and sets its address), so no test reaches
// an outside address.
public class TestTaskNotesApplication extends TaskNotesApplication {
    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("update_check_url", "http://127.0.0.1:9/version.txt")
                .putString("drive_root_url", "http://127.0.0.1:9/")
                .commit();
        super.onCreate();
    }
}
