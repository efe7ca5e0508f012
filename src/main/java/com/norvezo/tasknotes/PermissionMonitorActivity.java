/*
 * Shows the app's permission checklist: it builds a list of permission rows, each with its current
 * granted state, shows them in a RecyclerView, and turns a row tap into the matching request.
 * Runtime permissions go through the system dialog with request code 100, while overlay and
 * exact-alarm access open system settings screens with codes 50 and 81, and the backup-folder row
 * starts a folder migration instead. Each return path (onResume, onActivityResult,
 * onRequestPermissionsResult and the migration callback) calls refreshList, which re-runs every
 * check and swaps in a new adapter. onCreate must set recyclerView before the first refresh, and
 * folderManager is shared by the backup-folder handler.
 */
package com.norvezo.tasknotes;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvezo.tasknotes.permissions.PermissionType;
import com.norvezo.tasknotes.sync.enums.FolderType;

import backup.TaskNotesFolderMigrator;
import permissionlist.PermissionAdapter;
import permissionlist.PermissionItem;

import java.util.ArrayList;
import java.util.List;

public class PermissionMonitorActivity extends LocalizationAppCompatActivity {

    /**
     * Assigned in onCreate before the first refreshList call; refreshList sets an adapter on it
     * without a null check, so it must exist first.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced with a new instance on every refresh instead of being updated in place.
     */
    private PermissionAdapter adapter;
    /**
     * Stays null if its constructor throws in onCreate; the backup-folder handler then fails
     * inside its own try block and reports through Utility.handleException.
     */
    private TaskNotesFolderMigrator folderManager;

    /**
     * Builds the rows in a fixed display order, and which rows appear depends on the SDK level. On
     * API 33+ there are 10: media images, media audio, notifications, exact alarm, overlay,
     * location, record audio, camera, folder and write. On API 31–32 there are 9, with read
     * storage and legacy write storage instead of the three media and notification rows. Below 31
     * there are 8. Each granted flag is read once here, so a row shows state only as of the last
     * refresh. The overlay and folder rows pass an empty permission string because their checks do
     * not use it.
     */
    private List<PermissionItem> getPermissions() {
        List<PermissionItem> list = new ArrayList<>();

        // API 33+ uses the media-images permission. Older levels use READ_EXTERNAL_STORAGE under
        // the same title and description, so the row looks the same on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Read Media (Images)
            list.add(new PermissionItem(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    getString(R.string.read_media_images),
                    PermissionType.PERMISSION_READ_MEDIA_IMAGES,
                    getString(R.string.read_media_images_description),
                    checkPermission(PermissionType.PERMISSION_READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_IMAGES)));
        } else {
            // Read Storage (older versions)
            list.add(new PermissionItem(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.read_media_images),
                    PermissionType.PERMISSION_READ_EXTERNAL_STORAGE,
                    getString(R.string.read_media_images_description),
                    checkPermission(PermissionType.PERMISSION_READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
        }

        // The audio row exists only on API 33+; older levels have no separate audio row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(new PermissionItem(
                    Manifest.permission.READ_MEDIA_AUDIO,
                    getString(R.string.read_audio_storage),
                    PermissionType.PERMISSION_READ_MEDIA_AUDIO,
                    getString(R.string.read_audio_storage_description),
                    checkPermission(PermissionType.PERMISSION_READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_AUDIO)));
        }

        // Post Notifications (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Kept in its own SDK block so the notification row appears only where
            // POST_NOTIFICATIONS exists.
            list.add(new PermissionItem(
                    Manifest.permission.POST_NOTIFICATIONS,
                    getString(R.string.post_notifications),
                    PermissionType.PERMISSION_POST_NOTIFICATIONS,
                    getString(R.string.post_notifications_description),
                    checkPermission(PermissionType.PERMISSION_POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS)));
        }

        // Exact Alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The manifest string is stored on the row, but the granted state comes from
            // AlarmManager in canScheduleExactAlarms2, not from checkSelfPermission.
            list.add(new PermissionItem(
                    Manifest.permission.SCHEDULE_EXACT_ALARM,
                    getString(R.string.schedule_exact_alarms),
                    PermissionType.PERMISSION_SCHEDULE_EXACT_ALARM,
                    getString(R.string.schedule_exact_alarms_description),
                    checkPermission(PermissionType.PERMISSION_SCHEDULE_EXACT_ALARM, Manifest.permission.SCHEDULE_EXACT_ALARM)));
        }

        // Overlay
        list.add(new PermissionItem(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                getString(R.string.draw_over_apps),
                PermissionType.PERMISSION_OVERLAY,
                getString(R.string.draw_over_apps_description),
                checkPermission(PermissionType.PERMISSION_OVERLAY, "")));

        // Location
        list.add(new PermissionItem(
                Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.fine_location),
                PermissionType.PERMISSION_ACCESS_FINE_LOCATION,
                getString(R.string.fine_location_description),
                checkPermission(PermissionType.PERMISSION_ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)));

        // Record Audio
        list.add(new PermissionItem(
                Manifest.permission.RECORD_AUDIO,
                getString(R.string.record_audio),
                PermissionType.PERMISSION_RECORD_AUDIO,
                getString(R.string.record_audio_description),
                checkPermission(PermissionType.PERMISSION_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)));

        // Camera
        list.add(new PermissionItem(
                Manifest.permission.CAMERA,
                getString(R.string.camera),
                PermissionType.PERMISSION_CAMERA,
                getString(R.string.camera_description),
                checkPermission(PermissionType.PERMISSION_CAMERA, Manifest.permission.CAMERA)));


        // Folder Access
        list.add(new PermissionItem(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                getString(R.string.choose_backup_folder),
                PermissionType.PERMISSION_ACCESS_DOWNLOAD_TASKNOTES_FOLDER,
                getString(R.string.choose_backup_folder_description),
                checkPermission(PermissionType.PERMISSION_ACCESS_DOWNLOAD_TASKNOTES_FOLDER, "")));


        //Storage for version older than android 13.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Added only below API 33; the matching check also tests the SDK level, so the row and
            // its state agree.
            list.add(new PermissionItem(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.read_write_storage),
                    PermissionType.PERMISSION_READ_WRITE_EXTERNAL_STORAGE,
                    getString(R.string.read_write_storage_description),
                    checkPermission(PermissionType.PERMISSION_READ_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        }


        //Write Permission
        list.add(new PermissionItem(
                "custom.write_permission",
                getString(R.string.write_permission),
                PermissionType.PERMISSION_WRITE_ATTACHMENT_URIS,
                getString(R.string.write_permission_description),
                checkPermission(PermissionType.PERMISSION_WRITE_ATTACHMENT_URIS, "")));


        // refreshList wraps the returned list in a fresh adapter.
        return list;
    }


    /**
     * The dialog and button index are ignored. Request code 100 sends the result to
     * onRequestPermissionsResult, which shows the toast or the settings prompt.
     */
    private void requestPermission(String permission, DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, 100);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Opens this app's system details page through a package: URI built from getPackageName(). It
     * is started without a result, so the list is refreshed on return by onResume.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private static void dismissSettingsDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Re-runs every check through getPermissions and routes row taps to onPermissionItemClick. It
     * is called on create, resume, activity result, permission result and migration completion, so
     * on launch onCreate and onResume each build the list once.
     */
    private void refreshList() {
        List<PermissionItem> newlist = getPermissions();
        adapter = new PermissionAdapter(this, newlist, this::onPermissionItemClick);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shown only when the system says a rationale should be given. The permission string is
     * captured before the dialog so the Grant button requests exactly that permission with code
     * 100.
     */
    private void showGrantDialog(PermissionItem item) {
        String permission = item.getPermission();
        new AlertDialog.Builder(this)
                .setTitle("Permission Required - " + item.getTitle())
                .setMessage("Please grant the permission. " + item.getDescription())
                .setPositiveButton("Grant", (dialog, which) -> requestPermission(permission, dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which))
                .create()
                .show();
    }

    /**
     * Reached from onRequestPermissionsResult when a request was denied and no rationale is due,
     * where only the settings page can change the answer.
     */
    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Permission Required")
                .setMessage("Please enable the permission from app settings.")
                .setPositiveButton("Go to Settings", (dialog, which) -> openAppSettings(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> dismissSettingsDialog(dialog, which))
                .create()
                .show();
    }


    /**
     * The argument is ignored; the answer comes wholly from PermissionHelper.isGranted.
     */
    private boolean hasDownloadFolderAccess(String permission) {

        return PermissionHelper.isGranted(this);
    }

    private boolean hasFineLocationPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 29 this reports true without asking the system, so the overlay row shows as
     * granted there.
     */
    private boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.canDrawOverlays(this);
        }
        return true; // Treated as granted below API 29
    }


    private boolean hasPostNotificationsPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadExternalStoragePermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadMediaAudioPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadMediaImagesPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ignores its argument and always checks WRITE_EXTERNAL_STORAGE. It returns false on API 33+
     * regardless of grants.
     */
    private boolean hasLegacyWriteStoragePermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasRecordAudioPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Below API 31 it returns true; from 31 on it asks AlarmManager, which reflects the user's
     * special-access toggle.
     */
    private boolean canScheduleExactAlarms2() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }

    private boolean hasWriteAttachmentPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Starts a migration of the BackupAndRestore folder and refreshes the list only when the
     * callback's onDone fires. Any exception thrown while starting, including from a null
     * folderManager, is passed to Utility.handleException, and the list is left unchanged.
     */
    private void handleBackupFolderPermission(PermissionItem item) {
        try {
            folderManager.startTaskNotesMigration(FolderType.BackupAndRestore, false, new CompletionCallback() {
                @Override
                public void onDone() {
                    refreshList();
                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void handleLocationPermission(PermissionItem item) {
        requestRuntimePermission(item);
    }

    private void handleCameraPermission(PermissionItem item) {
        requestRuntimePermission(item);
    }

    /**
     * Acts only on keys that start with android.permission; other keys are ignored without
     * feedback. If a rationale is due, the explanation dialog comes first. Otherwise the request
     * goes straight out with code 100, which is also the path for a first-time request, since no
     * rationale is reported yet then.
     */
    private void requestRuntimePermission(PermissionItem item) {
        String perm = item.getPermission();
        if (perm.startsWith("android.permission")) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                showGrantDialog(item);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{perm}, 100);
            }
        }
    }

    /**
     * Overlay access is granted on a settings screen, not a runtime dialog. Code 50 brings the
     * user back through onActivityResult, which refreshes the list.
     */
    private void requestOverlayPermission(PermissionItem item) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 50);
    }

    private void handlePostNotificationsPermission(PermissionItem item) {
        requestRuntimePermission(item);
    }

    private void handleReadExternalStoragePermission(PermissionItem item) {
        requestRuntimePermission(item);
    }

    private void handleReadMediaAudioPermission(PermissionItem item) {
        requestRuntimePermission(item);
    }

    private void handleReadMediaImagesPermission(PermissionItem item) {
        requestRuntimePermission(item);
    }

    /**
     * Requests directly with code 100 and never shows the rationale dialog first.
     */
    private void handleLegacyWritePermission(PermissionItem item) {
        if (item.getPermission().startsWith("android.permission")) {
            ActivityCompat.requestPermissions(this, new String[]{item.getPermission()}, 100);
        }
    }

    private void handleRecordAudioPermission(PermissionItem item) {
        requestRuntimePermission(item);
    }


    /**
     * Below API 31 a tap does nothing, which matches the check reporting true there. Code 81
     * returns through onActivityResult.
     */
    private void requestExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 81);
        }
    }

    /**
     * The row built in getPermissions uses a key without the android.permission prefix, so with
     * that row this method sends no request.
     */
    private void handleWriteAttachmentPermission(PermissionItem item) {
        if (item.getPermission().startsWith("android.permission")) {
            ActivityCompat.requestPermissions(this, new String[]{item.getPermission()}, 100);
        }
    }


    /**
     * Maps each row type to its check. Some checks use the permission string and others ignore it,
     * as noted on each one. A type with no case here stays false.
     */
    private boolean checkPermission(PermissionType paramPermissionType, String permission) {
        boolean isGiven = false;
        switch (paramPermissionType) {

            case PERMISSION_READ_MEDIA_IMAGES:
                isGiven = hasReadMediaImagesPermission(permission);
                break;

            case PERMISSION_READ_EXTERNAL_STORAGE:
                isGiven = hasReadExternalStoragePermission(permission);
                break;

            case PERMISSION_READ_MEDIA_AUDIO:
                isGiven = hasReadMediaAudioPermission(permission);
                break;

            case PERMISSION_POST_NOTIFICATIONS:

                isGiven = hasPostNotificationsPermission(permission);
                break;


            case PERMISSION_SCHEDULE_EXACT_ALARM:
                isGiven = canScheduleExactAlarms2();
                break;

            case PERMISSION_OVERLAY:
                isGiven = canDrawOverlays();
                break;

            case PERMISSION_ACCESS_FINE_LOCATION:
                isGiven = hasFineLocationPermission(permission);
                break;

            case PERMISSION_RECORD_AUDIO:
                isGiven = hasRecordAudioPermission(permission);
                break;

            case PERMISSION_CAMERA:
                isGiven = hasCameraPermission(permission);
                break;


            case PERMISSION_ACCESS_DOWNLOAD_TASKNOTES_FOLDER:
                isGiven = hasDownloadFolderAccess(permission);
                break;

            case PERMISSION_READ_WRITE_EXTERNAL_STORAGE:
                isGiven = hasLegacyWriteStoragePermission(permission);
                break;

            case PERMISSION_WRITE_ATTACHMENT_URIS:
                isGiven = hasWriteAttachmentPermission(permission);
                break;


        }

        return isGiven;
    }


    /**
     * Chooses the request path for the tapped row; a type with no case does nothing.
     */
    public void onPermissionItemClick(PermissionItem item) {
        switch (item.getType()) {

            case PERMISSION_READ_MEDIA_IMAGES:
                handleReadMediaImagesPermission(item);
                break;

            case PERMISSION_READ_EXTERNAL_STORAGE:
                handleReadExternalStoragePermission(item);
                break;

            case PERMISSION_READ_MEDIA_AUDIO:
                handleReadMediaAudioPermission(item);
                break;

            case PERMISSION_POST_NOTIFICATIONS:
                handlePostNotificationsPermission(item);
                break;

            case PERMISSION_SCHEDULE_EXACT_ALARM:
                requestExactAlarmPermission();
                break;

            case PERMISSION_OVERLAY:
                requestOverlayPermission(item);
                break;

            case PERMISSION_ACCESS_FINE_LOCATION:
                handleLocationPermission(item);
                break;

            case PERMISSION_RECORD_AUDIO:
                handleRecordAudioPermission(item);
                break;

            case PERMISSION_CAMERA:
                handleCameraPermission(item);
                break;


            case PERMISSION_ACCESS_DOWNLOAD_TASKNOTES_FOLDER:
                handleBackupFolderPermission(item);
                break;

            case PERMISSION_READ_WRITE_EXTERNAL_STORAGE:
                handleLegacyWritePermission(item);
                break;

            case PERMISSION_WRITE_ATTACHMENT_URIS:
                handleWriteAttachmentPermission(item);
                break;


        }
    }

    // Refresh after returning from settings screens (e.g., overlay, exact alarm)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes whatever the request or result code, so the overlay (50) and exact-alarm (81)
        // screens are both covered, and so is a cancelled return.
        super.onActivityResult(requestCode, resultCode, data);
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied after super.onCreate but before setContentView, so the layout inflates with the
        // chosen theme.
        ThemeHelper.applyTheme(this, true);

        setContentView(R.layout.activity_permission_monitor);
        setTitle(getString(R.string.permission_manager));

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Setting the action bar is wrapped so a failure is reported rather than ending onCreate
        // early.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        try {
            // Assumes the toolbar's first child is the title TextView; if it is not, the cast
            // exception is caught and the default size is kept.
            TextView titleTextView = (TextView) toolbar.getChildAt(0);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception e) {
            Utility.handleException(e);
        }


        // Used without a null check, so it relies on setSupportActionBar having succeeded above.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(this, toolbar);

        recyclerView = findViewById(R.id.recycler_view);
        // The layout manager is set before refreshList so the first adapter can lay out its rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Wrapped so the screen still opens if the migrator cannot be built; only the
        // backup-folder row is affected then.
        try {
            folderManager = new TaskNotesFolderMigrator(this);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        // The first fill of the list; onResume refreshes again right after.
        refreshList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes before reading the result so the row states match the new grants whatever the
        // request code.
        refreshList();
        if (requestCode == 100) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission granted!", Toast.LENGTH_SHORT).show();
            } else {
                // If the user denies a permission that had never been denied before, the rationale
                // flag is usually still false afterwards, so the settings dialog appears; a case
                // where the flag is true instead gets the short denied toast. An empty permissions
                // array also leads to the toast.
                if (permissions.length > 0
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    showSettingsDialog();
                } else {
                    Toast.makeText(this, "Permission denied!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers returns from screens opened with startActivity, such as the app details page,
        // which never reach onActivityResult.
        refreshList();
    }
}
