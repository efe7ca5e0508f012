/*
 * Reports whether the database schema version is at least 2, or at least Utility.schemaVersion. If
 * reading the version throws, both methods return true only when legacy mode is off and ads are
 * shown.
 */
package com.norvezo.tasknotes;

public abstract class DatabaseVersionChecker {

    public static boolean isRecentSchema() {
        try {
            return TaskNotesDatabase.getInstance().getReadableDatabase().getVersion() >= 2;
        } catch (Exception e) {
            return !Utility.isLegacyMode() && Utility.showAds();
        }
    }

    public static boolean isCurrentSchema() {
        try {
            return TaskNotesDatabase.getInstance().getReadableDatabase().getVersion() >= Utility.schemaVersion;
        } catch (Exception e) {
            return !Utility.isLegacyMode() && Utility.showAds();
        }
    }
}
