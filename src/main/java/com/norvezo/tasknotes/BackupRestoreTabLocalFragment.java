/*
 * Shows the local backup files in a tab and lets the user import, back up, rename, restore, share,
 * save and delete them. A shimmer placeholder covers the list until it loads. onAttach sets up the
 * host activity, restore listener and folder migrator, and onCreateView binds the views and
 * buttons. onResume starts the shimmer and calls loadBackups, which reads the list off the main
 * thread and passes it to handleBackups to fill the summary and adapter. Row taps open a popup
 * menu handled by onItemMenuClick, and picker and permission results come back by request code,
 * mostly through static BackupManager methods.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import app.rx.schedulers.Schedulers;
import app.tasknotes.rx.TaskRunner;
import app.sync.callback.SyncStepCallback;
import app.tasknotes.rx.RepoActions;
import app.tasknotes.rx.RxWrappers;
import app.backup.BackupFileUtils;
import app.backup.BackupResultListener;
import app.backup.BackupRestoreDialog;
import backup.TaskNotesFolderMigrator;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CompletionCallback and ItemMenuListener itself, so code given this fragment reloads
 * the list when done and opens the item menu on a tap.
 */
public class BackupRestoreTabLocalFragment extends Fragment  implements CompletionCallback, ItemMenuListener {

    /**
     * Set in onAttach only when the host implements OnRestoreListener, and cleared in onDetach;
     * while it is null the restore menu action does nothing.
     */
    private OnRestoreListener restoreListener;

    /**
     * Assigned in onAttach by casting the context to BackupRestoreNewActivity whenever the context
     * is an AppCompatActivity.
     */
    BackupRestoreNewActivity activity;
    LinearLayout proBanner;
    ListView listView;
    TextView summaryText;
    /**
     * Raw list of FileItem entries shown by the adapter; onItemMenuClick looks entries up in it by
     * menu position, so it must stay in the same order as the adapter.
     */
    ArrayList backups;
    NoteListAdapter3 adapter;
    /**
     * Taken from the activity's permissionHelper in onAttach; runs the local backup migration and
     * receives permission results for request code 94.
     */
    TaskNotesFolderMigrator backupManager;
    /**
     * Loading placeholder, animated from onResume until handleBackups hides it, and stopped in
     * onPause.
     */
    private ShimmerFrameLayout shimmerLayout;
    TaskNotesDatabase database;
    /**
     * First row of the Settings2 table, loaded in the constructor and again in onAttach; its
     * encryptBackupFiles value decides whether the backup created for permission code 22 is
     * encrypted.
     */
    TaskNotesDatabase.Settings2 settings;
    /**
     * Collects the list-load subscriptions so onDestroy can cancel any read still running.
     */
    CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Loads the database and first settings row eagerly; any failure, such as an empty settings
     * table making get(0) throw, goes to Utility.handleException, and onAttach tries again.
     */
    public BackupRestoreTabLocalFragment() {
        try {
            database = TaskNotesDatabase.getInstance();
            settings = database.new Settings2().loadAll().get(0);
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }

    @Override
    public void onDone() {
        loadBackups();
    }


    @Override
    public void onItemClick(View view, int position) {
        showItemMenu(view, position);
    }

    /**
     * Opens the system document picker for one file, with the result arriving in onActivityResult
     * under request code 23, which imports it. With restoreKeyCheck true on Android 10 and later,
     * the picker starts in the folder from Utility.getDatabasesUri.
     */
    private void openFilePicker(boolean restoreKeyCheck) {
        try {
            // Check if local directory is writable
            File dir = new File(Utility.getBackupDirectory(activity));
            // Returns before launching the picker if the backup directory is not writable, showing
            // a permission-denied toast instead.
            if (!dir.canWrite()) {
                Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                return;
            }
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
            return;
        }

        Intent intent = null;
        try {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

            // Persistable and read grants are requested so the picked Uri stays readable;
            // onActivityResult also calls Utility.grantUriAccess for each returned Uri.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // Only allow local storage sources
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Set the picker's initial folder
            if (restoreKeyCheck) {
                try {
                    // EXTRA_INITIAL_URI is only available from API 29, so older versions open at
                    // the picker's default location; a failure here is logged and the picker still
                    // opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String backupDirUriString = Utility.getDatabasesUri(activity);

                        Uri backupDirUri = Uri.parse(backupDirUriString);
                        DocumentFile backupDir = DocumentFile.fromTreeUri(activity, backupDirUri);

                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, backupDir.getUri());
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }

            // Accepts any MIME type; the chooser goes through startActivityForResultLogged with
            // request code 23, the code onActivityResult matches for imports.
            intent.setType("*/*");
            // Show a chooser
            startActivityForResultLogged(
                    BackupRestoreTabLocalFragment.this,
                    Intent.createChooser(intent, getResources().getString(R.string.backup_save_prompt)),
                    23
            );
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Reads the backup list on the scheduler from Schedulers.getScheduler and delivers it on the
     * main thread, because handleBackups updates views. The error callback is empty, so on a
     * failed read the previous list stays and the shimmer is not hidden.
     */
    private void loadBackups()
    {
        try {
            RxWrappers.readActivityData(activity)
                    .subscribeOn(Schedulers.getScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ArrayList>() {
                        @Override
                        public void onSubscribe(Disposable d1) {
                            // Registering the subscription lets onDestroy dispose it, so a read
                            // that finishes after destruction never reaches handleBackups.
                            disposables.add(d1);
                        }

                        @Override
                        public void onSuccess(ArrayList all) {
                            handleBackups(all);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Fills the summary text, list background and a new adapter from the loaded list, then stops
     * and hides the shimmer; any exception goes to handleException and leaves the shimmer in
     * place.
     */
    private void handleBackups(ArrayList allBackups) {
        try {
            backups = allBackups;
            if(backups != null && backups.size() > 0){

                // Example: three FileItems of 1000, 2000 and 500 bytes give a summary of 3, the
                // files label and the formatted size of 3500 bytes.
                long totalSize = 0;
                for (Object item : backups) {
                    // Each element must be a FileItem; any other type throws ClassCastException,
                    // which the outer catch logs before the summary or adapter is touched.
                    totalSize += ((FileItem) item).size;
                }

                summaryText.setText(String.format("%s %s, %s", backups.size(), activity.getString(R.string.files), Utility.formatFileSize(activity, totalSize)));
                listView.setBackgroundResource(R.drawable.shadow_dark);
            }
            else{
                // Swapped for an empty list so the adapter and onItemMenuClick never receive null.
                backups = new ArrayList<>();
                summaryText.setText(String.format("%s %s", activity.getString(R.string.files), activity.getString(R.string.not_found)));
                listView.setBackgroundResource(0);
            }

            // A fresh adapter is built on each load, with callbacks that reload the list when done
            // and open the item menu on a row tap.
            adapter = new NoteListAdapter3(activity, backups, new CompletionCallback() {
                @Override
                public void onDone() {
                    loadBackups();
                }
            }, new ItemMenuListener() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        showItemMenu(view, position);
                    }
                    catch (Exception ex)
                    {
                        Utility.handleException(ex);
                    }
                }
            });

            listView.setAdapter(adapter);

            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);

        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }

    /**
     * Chains two steps on the migrator: startBackupMigration runs first, and its onDone starts
     * startMigration. The second step shows the saved-location dialog when it starts and reloads
     * the list when it finishes; cancelling does nothing.
     */
    private void runLocalBackup(boolean restoreKeyCheck) {
        try {
            backupManager.startBackupMigration(restoreKeyCheck, new CompletionCallback() {
                @Override
                public void onDone() {
                    backupManager.startMigration(new SyncStepCallback() {
                        @Override
                        public void onStart() {
                            showBackupLocation();
                        }

                        @Override
                        public void onFinish() {
                            try {
                                loadBackups();
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }

    /**
     * On success, reopens the database with createInstance and reads the first settings row, shows
     * a success toast, refreshes widgets and restarts the app. On failure, a toast appears only
     * when the flag is ERROR, so other failure flags produce no message.
     */
    private void showResult(MethodResult result)
    {
        if(result.success) {
            try {
                TaskNotesDatabase database = TaskNotesDatabase.createInstance();
                TaskNotesDatabase.Settings2 settings = database.new Settings2().loadAll().get(0);
                // Reads the setting; the value itself is not used
                settings.useFingerprintLock.intValue();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_LONG).show();

            try {
                // Widget update errors are ignored so the app restart below still runs.
                TaskRunner.updateWidgetsAsync(activity);
            } catch (Exception ex) {

            }

            Utility.restartApp(activity);
        }
        else if(result.flag == MethodResult.ResultFlags.ERROR) {
            Toast.makeText(activity, getString(R.string.error) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the alert to the UI thread, so the dialog is shown there whatever thread the
     * migration's onStart runs on.
     */
    private void showBackupLocation() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The folder named in the message is fixed text, not the path returned by
                        // Utility.getBackupDirectory.
                        String message = String.format("%s '%s'", getString(R.string.backup_saved_msg), "Download/TaskNotes Backup");
                        Utility.showAlertDialog(activity, getString(R.string.backup_app), message);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
        }
    }

    /**
     * Implemented by the host to receive the FileItem chosen with the restore menu action.
     */
    public interface OnRestoreListener {
        void onRestore(FileItem item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // saveBackupFile takes only the activity, so the destination is passed through
                    // the static restoreUri field, which is set just before the call.
                    BackupManager.restoreUri = data.getData();
                    MethodResult result = BackupManager.saveBackupFile(activity);
                    if (result.success) {
                        Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, getString(R.string.failed) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Multiple selections arrive as ClipData and a single one through getData, and
                    // both end up in one list; for example, two picked files give two Uris, each
                    // imported with its own reload and toast.
                    ClipData clipData = data.getClipData();

                    List<Uri> uris = new ArrayList<>();

                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            uris.add(uri);
                        }
                    } else {
                        Uri uri = data.getData();
                        uris.add(uri);
                    }

                    for (Uri confUri : uris) {
                        // Null Uris are skipped, which covers getData returning null when no
                        // ClipData is present.
                        if (confUri != null) {
                            Utility.grantUriAccess(activity, confUri);

                            // importFromUri takes only the activity, so each Uri is passed through
                            // the static importUri field just before the call.
                            BackupManager.importUri = confUri;
                            MethodResult result = BackupManager.importFromUri(activity);
                            if (result.success) {
                                // The imported file is published and the list reloaded so it
                                // appears in this tab.
                                BackupFileUtils.publishFile(activity, result.file);

                                loadBackups();
                                Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, getString(R.string.failed) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try {
            database = TaskNotesDatabase.getInstance();
            settings = database.new Settings2().loadAll().get(0);
            if (context instanceof AppCompatActivity) {
                activity = (BackupRestoreNewActivity) context;
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            if (context instanceof OnRestoreListener) {
                restoreListener = (OnRestoreListener) context;
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            //Initialize backup manager
            backupManager = activity.permissionHelper;
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View version = inflater.inflate(R.layout.pager_backup_fragment, container, false);

        try {

            shimmerLayout = version.findViewById(R.id.shimmerLayout);

            RepoActions.activityOpenAsync();

            listView = version.findViewById(R.id.registerList);
            summaryText = version.findViewById(R.id.summaryText);
            proBanner = version.findViewById(R.id.pro_banner);

            if (Utility.isProUser()) {
                proBanner.setVisibility(View.VISIBLE);
            }
            else {
                proBanner.setVisibility(View.GONE);
            }

            // Loads here only if the fragment is already resumed; otherwise onResume does the
            // load.
            if (isResumed()) {
                loadBackups();
            }

            MaterialButton importButton = version.findViewById(R.id.import_button);
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openFilePicker(false);
                    }
                    catch (Exception ex) {

                    }
                }
            });

            MaterialButton backupButton = version.findViewById(R.id.backup_button);
            backupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BackupRestoreDialog(activity).showBackupDialog(new BackupResultListener() {
                        @Override
                        public void onResult(BackupRestoreMethodResult result) {
                            // The dialog result is published first and the list reloaded
                            // afterwards, so a new backup shows up.
                            BackupFileUtils.publishBackupResult(activity, result);
                            loadBackups();
                        }
                    });
                }
            });

            MaterialButton button = version.findViewById(R.id.button_local_backup);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runLocalBackup(false);
                }
            });

            if (Utility.isPreviewMode) {
                button.setVisibility(View.VISIBLE);
            }
            else {
                button.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

        return version;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (disposables != null) {
                disposables.dispose();
            }
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the restore action cannot call a host the fragment has left.
        restoreListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            shimmerLayout.stopShimmer();
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)  {
            case 21:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MethodResult result = BackupManager.saveBackupFile(activity);
                    if (result.success) {
                        Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    }
                    else if (result.flag == MethodResult.ResultFlags.ERROR) {
                        Toast.makeText(activity, getString(R.string.error) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                return;

            case 22:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A missing file name defaults to the backup label followed by the files
                    // label.
                    if (BackupManager.dbFileName == null) {
                        BackupManager.dbFileName = String.format("%s %s", getString(R.string.backup), getString(R.string.files));
                    }

                    // Encryption is on only when encryptBackupFiles equals 1; any other value
                    // gives a plain backup.
                    BackupRestoreMethodResult result = BackupManager.createBackup(BackupManager.dbFileName, activity, (settings.encryptBackupFiles == 1));
                    if (result.success) {
                        Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    }
                    else if (result.flags == BackupRestoreMethodResult.ResultFlags.ERROR) {
                        Toast.makeText(activity, getString(R.string.error) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            case 15:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadBackups();
                }
                else {
                    Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            case 23:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MethodResult result = BackupManager.importFromUri(activity);
                    if (result.success) {
                        BackupFileUtils.publishFile(activity, result.file);

                        loadBackups();
                        Toast.makeText(activity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    } else if (result.flag == MethodResult.ResultFlags.ERROR) {
                        Toast.makeText(activity, getString(R.string.error) + " - " + Utility.truncateText(result.message), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(activity, activity.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                return;

            case 24:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackupManager.shareExportFile(activity);
                }
                else {
                    Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                return;

            case 25:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Restores from the static backupFile. Utility.deleteAllFiles then runs
                    // whether or not the restore succeeded, before showResult decides on the toast
                    // and the restart.
                    MethodResult result = BackupManager.restoreDatabase(BackupManager.backupFile, activity);

                    try {
                        TaskNotesDatabase database = TaskNotesDatabase.getInstance();
                        TaskNotesDatabase.Settings2 settings = database.new Settings2().loadAll().get(0);
                        // Reads the setting; the value itself is not used
                        settings.useFingerprintLock.intValue();
                    }
                    catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    Utility.deleteAllFiles(activity);

                    showResult(result);
                }
                else {
                    Toast.makeText(activity, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }

                return;
            case 94:
                backupManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The shimmer shows until handleBackups hides it after the load below finishes.
            shimmerLayout.startShimmer();
        }
        catch (Exception ex) {

        }

        // Reloads on every resume, so files added while the fragment was in the background appear.
        loadBackups();

        // Sets two static Utility debug flags each time this tab resumes.
        Utility.isDebugMode = true;
        Utility.debugMode = false;

        // Logs a screen view for this tab on each resume.
        AnalyticsLogger.logScreenView("LocalDrive", "BackupRestore");
    }

    /**
     * Looks up the FileItem at the menu position and runs the chosen action, returning true for
     * every handled item even when its action fails, since each action has its own catch. Restore,
     * save into, share and apply config first call BackupFileUtils.resolveBackupFile on the entry.
     * Restore also needs a pro user and a restore listener: non-pro users get the upgrade prompt,
     * and without a listener nothing happens.
     */
    public boolean onItemMenuClick(MenuItem item, int position) {
        try {
            FileItem entry = (FileItem) backups.get(position);
            int itemId = item.getItemId();
            if (itemId == R.id.action_rename) {
                // Rename action
                try {
                    Utility.showRenameDialog(activity, entry, position, listView, backups, adapter);
                }
                catch (Exception ex) {
                    Utility.handleException(ex);
                }

                return true;
            }
            else if (itemId == R.id.action_apply_conf) {
                // Apply config action
                try {
                    Toast.makeText(activity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    File file = BackupFileUtils.resolveBackupFile(activity, entry);
                    new BackupRestoreDialog(activity).onFileSelected(file, true, new BackupResultListener() {
                        @Override
                        public void onResult(BackupRestoreMethodResult result) {
                        }
                    });
                }
                catch (Exception ex) {
                    Utility.handleException(ex);
                }

                return true;
            }
            else if (itemId == R.id.action_restore) {
                // Restore action
                try {
                    if (!Utility.isProUser())
                    {
                        Utility.showProUpgrade(activity, Utility.pro_upgrade_type.google_drive_backup);
                    }
                    else {
                        if (restoreListener != null) {
                            Toast.makeText(activity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                            BackupFileUtils.resolveBackupFile(activity, entry);
                            restoreListener.onRestore(entry);
                        }
                    }
                }
                catch (Exception ex) {
                    Utility.handleException(ex);
                }

                return true;
            }
            else if (itemId == R.id.action_save_into) {
                // Save into action
                try {
                    Toast.makeText(activity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    BackupFileUtils.resolveBackupFile(activity, entry);
                    Utility.createBackupDocument(activity, entry.name);
                }
                catch (Exception ex) {
                    // Save-into failures show the exception message in a toast instead of going to
                    // handleException.
                    Toast.makeText(activity, activity.getString(R.string.failed) + " - " + Utility.truncateText(ex.getMessage()), Toast.LENGTH_LONG).show();
                }

                return true;
            }
            else if (itemId == R.id.action_share) {
                // Share action
                try {
                    Toast.makeText(activity, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    BackupFileUtils.resolveBackupFile(activity, entry);
                    Utility.shareBackupFile(activity, entry);
                }
                catch (Exception ex) {
                    Utility.handleException(ex);
                }

                return true;
            }
            else if (itemId == R.id.action_delete) {
                // Delete action
                try {
                    // Passes this fragment, the list, the position and the adapter so the
                    // confirmation dialog can act on the shared list and adapter.
                    Utility.showDeleteConfirmation(activity, entry, this, backups, position, adapter);
                }
                catch (Exception ex) {
                    Utility.handleException(ex);
                }

                return true;
            }
            else {
                // Unknown items fall through to the fragment's default context-item handling.
                return super.onContextItemSelected(item);
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
            return true;
        }
    }

    /**
     * Builds a themed popup from note_list_popup_menu anchored on the tapped row. It gives the
     * restore item the pro-upgrade icon for non-pro users, forces icons to show, and sends clicks
     * to onItemMenuClick with the captured position.
     */
    private void showItemMenu(View anchor, final int position) {
        try {
            // Create context with theme
            Context wrapper = new ContextThemeWrapper(activity, R.style.PopupMenuStyle);

            PopupMenu popup = new PopupMenu(wrapper, anchor);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.note_list_popup_menu, popup.getMenu());

            // Find the menu item
            MenuItem proMenuItem = popup.getMenu().findItem(R.id.action_restore);

            // Mark the item as a pro feature
            if (!Utility.isProUser()) {
                proMenuItem.setIcon(R.drawable.baseline_pro_upgrade_24);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onItemMenuClick(item, position);
                    // Always reports the click as consumed, whatever onItemMenuClick returned.
                    return true;
                }
            });
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Writes a debug log line, then starts the intent through the given fragment so the result
     * returns to that fragment's onActivityResult; a null intent is logged but not started.
     */
    public static void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
