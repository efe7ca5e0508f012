package com.norvezo.tasknotes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions and the storage folders the user picked. Request code 43 asks for the fine
 * location, 74 for the microphone; every other code stands for storage, which from Android 10 on
 * goes through the folders picked in the document tree, so no permission is asked there. The tree
 * URIs of the picked folders are kept in the app's preferences.
 */
public class PermissionHelper {
    private static final String TASK_NOTES_FOLDER_URI = "TaskNotesFolderUri";
    private static final String OLD_BACKUP_FOLDER_URI = "OldBackupFolderUri";
    private static final String SYNC_FOLDER_URI = "SyncFolderUri";
    private static final String BACKUP_FOLDER_URI = "BackupFolderUri";
    private static final String RESTORED_FOLDER_URI = "RestoredFolderUri";
    private static final String BACKUP_MIGRATED = "BackupMigrated";

    // Callbacks waiting for the answer to a request, by request code.
    private static final SparseArray<ActivityCompat.OnRequestPermissionsResultCallback> pendingCallbacks = new SparseArray<>();

    private static String[] permissionsFor(int requestCode) {
        if (requestCode == 43) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        if (requestCode == 74) {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[0];
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, int requestCode) {
        return allGranted(context, permissionsFor(requestCode));
    }

    public static void requestPermission(Activity activity, int requestCode) {
        String[] permissions = permissionsFor(requestCode);
        if (!allGranted(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * True when already granted; otherwise the request is made and its answer goes to callback.
     * The host that asks is kept only as an Object, so any screen may ask.
     */
    public static boolean requestPermission(Activity activity, int requestCode, Object host, ActivityCompat.OnRequestPermissionsResultCallback callback) {
        String[] permissions = permissionsFor(requestCode);
        if (allGranted(activity, permissions)) {
            return true;
        }
        if (callback != null) {
            pendingCallbacks.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    // Hands an answer to the callback that waits for its request code, if any.
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityCompat.OnRequestPermissionsResultCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            pendingCallbacks.remove(requestCode);
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Storage: true when granted; otherwise asks with requestCode, whose answer comes back to the
    // activity's onRequestPermissionsResult.
    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        String[] permissions = permissionsFor(requestCode);
        if (allGranted(activity, permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    public static boolean requestNotificationPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        if (allGranted(activity, permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * Whether the app may still write to the Task Notes folder: from Android 10 on, the picked
     * tree is saved and its persisted read and write grant is still held.
     */
    public static boolean isGranted(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasPermission(activity, 0);
        }
        String uriString = getTaskNotesFolderUri(activity);
        if (uriString == null) {
            return false;
        }
        Uri treeUri = Uri.parse(uriString);
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    // The storage root the backups are found under: the Task Notes folder, whose "Backup" child
    // holds them.
    public static String getStorageUri(Context context) {
        return getTaskNotesFolderUri(context);
    }

    public static void saveTaskNotesFolderUri(Context context, String uri) {
        new PreferencesHelper(context).putString(TASK_NOTES_FOLDER_URI, uri);
    }

    public static boolean hasTaskNotesFolderUri(Context context) {
        return new PreferencesHelper(context).contains(TASK_NOTES_FOLDER_URI);
    }

    public static String getTaskNotesFolderUri(Context context) {
        return new PreferencesHelper(context).getString(TASK_NOTES_FOLDER_URI);
    }

    public static void clearTaskNotesFolderUri(Context context) {
        new PreferencesHelper(context).remove(TASK_NOTES_FOLDER_URI);
    }

    public static void saveOldBackupFolderUri(Context context, String uri) {
        new PreferencesHelper(context).putString(OLD_BACKUP_FOLDER_URI, uri);
    }

    public static boolean hasOldBackupFolderUri(Context context) {
        return new PreferencesHelper(context).contains(OLD_BACKUP_FOLDER_URI);
    }

    public static String getOldBackupFolderUri(Context context) {
        return new PreferencesHelper(context).getString(OLD_BACKUP_FOLDER_URI);
    }

    public static void saveSyncFolderUri(Context context, String uri) {
        new PreferencesHelper(context).putString(SYNC_FOLDER_URI, uri);
    }

    public static void saveBackupFolderUri(Context context, String uri) {
        new PreferencesHelper(context).putString(BACKUP_FOLDER_URI, uri);
    }

    public static void saveRestoredFolderUri(Context context, String uri) {
        new PreferencesHelper(context).putString(RESTORED_FOLDER_URI, uri);
    }

    public static boolean isBackupMigrated(Context context) {
        PreferencesHelper preferences = new PreferencesHelper(context);
        return preferences.contains(BACKUP_MIGRATED) && preferences.getBoolean(BACKUP_MIGRATED);
    }

    public static void setBackupMigrated(Context context) {
        new PreferencesHelper(context).setBoolean(BACKUP_MIGRATED, true);
    }
}
