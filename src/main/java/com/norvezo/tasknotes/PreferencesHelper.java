package com.norvezo.tasknotes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "tasknotes_preferences" file, opened from the application context
 * so the helper does not hold an activity.
 */
public class PreferencesHelper {
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    public PreferencesHelper( Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("tasknotes_preferences", 0);
    }
    /**
     * commit() writes synchronously and blocks the calling thread until stored. Clearing editor
     * makes the next setter start a fresh one.
     */
    private void commitEditor() {
        if (this.editor != null) {
            this.editor.commit();
            this.editor = null;
        }
    }

    private void ensureEditor() {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
    }

    /**
     * Each setter opens, writes and commits one value, so no batch spans several calls.
     */
    public void setBoolean(String key, boolean value) {
        ensureEditor();
        this.editor.putBoolean(key, value);
        commitEditor();
    }

    public int getCurrentVersionCode() {
        // Returns 0 when no version has been stored.
        return prefs.getInt("currentVersionCode", 0);
    }

    //get the string value of the given key.
    public String getString(String key) {
        // Returns null for a missing key.
        return this.prefs.getString(key, null);
    }
    public boolean isSyncTermsAccepted() {
        return this.prefs.getBoolean("SyncTermsAccepted", false);
    }

    /**
     * @param setting the preference setting key name
     */
    public boolean contains(String setting) {
        return this.prefs.contains(setting);
    }

    /**
     * @param setting the preference setting key
     */
    public boolean getBoolean(String setting) {
        // A missing key reads as true here, while isSyncTermsAccepted defaults to false. Use
        // contains to tell an absent key from a stored value.
        return this.prefs.getBoolean(setting, true);
    }
    // first time app launch
    //return: true if this is the first time app launcher
    //        false, if there has been launches before.
    public boolean isFirstTimeLaunch() {
        return this.prefs.getBoolean("IsFirstTimeLaunch", true);
    }

    /**
     * @param stringName the string key name
     */
    public void remove(String stringName){
        ensureEditor();
        this.editor.remove(stringName);
        commitEditor();
    }

    //set whether this is the first app launch
    public void setFirstTimeLaunch(boolean isFirstTime) {
        ensureEditor();
        this.editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        commitEditor();
    }
    //store the current version code
    public void setCurrentVersionCode(int version) {
        ensureEditor();
        this.editor.putInt("currentVersionCode", version);
        commitEditor();
    }

    public void putString(String key, String value) {
        ensureEditor();
        this.editor.putString(key, value);
        commitEditor();
    }

    public void setSyncTermsAccepted(boolean accept) {
        ensureEditor();
        this.editor.putBoolean("SyncTermsAccepted", accept);
        commitEditor();
    }
}
