/*
 * Shows and manages backups kept in Google Drive for a signed-in account, as a tab of
 * BackupRestoreNewActivity that sends non-pro users back to tab 0. Sign-in builds a Drive client
 * and starts a chain of async callbacks. The chain finds or creates a root "Task Notes" folder,
 * then finds or creates its "Backup" subfolder, then lists the .bak and .zip files of both folders
 * into one list view and refreshes the storage quota. The folder fields, the merged backupItems
 * list and pendingUploadFile are shared by these callbacks, and a file queued for upload waits in
 * pendingUploadFile until the Backup folder is known. Row menus copy, restore, rename or delete an
 * entry, and each Drive change re-runs the listing through refreshAfterChange.
 */
package com.norvezo.tasknotes;

import static android.widget.Toast.LENGTH_LONG;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.backup.BackupFileUtils;
import app.backup.BackupRestoreDialog;
import app.backup.BackupResultListener;
import app.drive.DriveTaskClient;
import app.drive.DriveTransfers;
import app.drive.TransferListener;
import app.drive.UploadListener;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.safedk.android.utils.Logger;

import dialog.TaskDialog;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Passed as the ItemMenuListener to every AttachmentListAdapter built in showBackupList, so
 * onItemClick receives row clicks and opens that row's popup menu.
 */
public class BackupRestoreTabGoogleDriveFragment extends Fragment implements ItemMenuListener
{
    /**
     * Loaded in the constructor and again in onAttach. backupTypeItem is the first Settings2 row,
     * so an empty table makes get(0) throw, and that exception goes to Utility.handleException.
     */
    TaskNotesDatabase backupManager;
    TaskNotesDatabase.Settings2 backupTypeItem;
    /**
     * Host activity, set in onAttach. Its selectTabAndPage(1) brings this tab forward and
     * selectTabAndPage(0) leaves it.
     */
    BackupRestoreNewActivity activity;
    /**
     * Set in onAttach only when the host implements the listener, and cleared in onDetach.
     */
    private BackupRestoreTabLocalFragment.OnRestoreListener localListener;
    private void onBackupFileError(Exception e) {
        backupFile = null;
        Toast.makeText(
                activity,
                Utility.truncateText(e.getMessage()),
                LENGTH_LONG
        ).show();
    }
    /**
     * Success path for creating Backup when Task Notes already existed. It stores the folder,
     * relists and reloads the quota, then uploads a file that was waiting for this folder.
     */
    private void onBackupFileCreated(com.google.api.services.drive.model.File created) {
        backupFile = created;
        refreshAfterChange();
        if (pendingUploadFile != null) uploadFile(activity, driveService, backupFile, pendingUploadFile);
    }
    /**
     * Loads the database handle at construction so the fields hold values before onAttach.
     * Failures are passed to Utility.handleException and leave the fields null.
     */
    public BackupRestoreTabGoogleDriveFragment() {
        try {
            backupManager = TaskNotesDatabase.getInstance();
            backupTypeItem = backupManager.new Settings2().loadAll().get(0);
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }
    /**
     * Failure path for creating Backup under an existing Task Notes folder. Clearing backupFile
     * makes Backup Now skip its upload and stops relistings from querying the Backup folder.
     */
    private void onBackupCreateError(Exception e) {
        backupFile = null;
        Toast.makeText(
                activity,
                Utility.truncateText(e.getMessage()),
                LENGTH_LONG
        ).show();
    }
    /**
     * Hides the header and the bar first, so they stay hidden unless Drive returns a quota that
     * has a limit. They are shown again only after every value has been set.
     */
    private void updateStorageQuota(AppCompatActivity activity, About about) {
        try {
            storageHeaderText.setVisibility(View.GONE);
            storageLayout.setVisibility(View.GONE);
            storageHeaderText.setText("");
            if (about != null) {
                About.StorageQuota sq = about.getStorageQuota();
                if (sq != null && sq.getLimit() != null) {
                    long total = sq.getLimit();
                    long used = sq.getUsage();
                    long free = total - used;
                    // The bar shows the free fraction of the limit. For example, a 15 GB limit
                    // with 6 GB used leaves 9 GB free, so percent is 0.6 and the indicator takes
                    // 60% of its constraint width.
                    float percent = (float) free / total;
                    String tTotal = Utility.formatFileSize(activity, total);
                    String tUsed = Utility.formatFileSize(activity, used);
                    String tFree = Utility.formatFileSize(activity, free);
                    // The header holds two labelled sizes: the total limit first, then the free
                    // space.
                    storageHeaderText.setText(String.format("%s %s - %s %s",
                            getString(2131952057), tTotal, getString(2131951778), tFree));
                    usedText.setText(tUsed);
                    freeText.setText(tFree);
                    ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) storageIndicator.getLayoutParams();
                    // Caps the width fraction at 0.99. An account with nothing used has percent
                    // 1.0, which is drawn as 0.99.
                    p.matchConstraintPercentWidth = (percent > 0.99) ? 0.99f : percent;
                    storageIndicator.setLayoutParams(p);
                    storageHeaderText.setVisibility(View.VISIBLE);
                    storageLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
    /**
     * Static, and uses the activity it is given rather than the activity field. The quota failure
     * lambda in refreshStorageQuota calls it with the caller's activity.
     */
    private static void showErrorToast(AppCompatActivity activity, Exception e) {
        try {
            Toast.makeText(activity,
                    Utility.truncateText(e.getMessage()), LENGTH_LONG).show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
    /**
     * Root "Task Notes" folder found or created by the sign-in chain. Its id is the parent for the
     * Backup lookup and the folder that listTaskNotesFiles lists.
     */
    com.google.api.services.drive.model.File taskNotesFolder = null;
    /**
     * Non-folder files directly inside Task Notes, from the last listTaskNotesFiles result.
     */
    List<com.google.api.services.drive.model.File> rootFiles = null;
    /**
     * Holds the Drive "Backup" subfolder inside Task Notes. It is the target of every upload and
     * the folder that listBackupFiles lists, and null means that folder is not known yet.
     */
    com.google.api.services.drive.model.File backupFile = null;
    /**
     * Non-folder files in the Backup folder from the last listBackupFiles result. When backupFile
     * is null, the previous value is kept and shown again by onTaskNotesFilesListed.
     */
    List<com.google.api.services.drive.model.File> backupFiles = null;
    // --- Files lists ---
    ArrayList<DriveFileInfo> backupItems;
    /**
     * Rebuilt by every showBackupList. Rename and delete receive it so they can refresh the rows.
     */
    AttachmentListAdapter fileAdapter;
    // --- Basic Sign-In ---
    private SignInButton signInButton;
    private LinearLayout signInLayout;
    private LinearLayout signedInActionsLayout;
    private LinearLayout signedInLayout;
    private TextView signOutLink;
    private TextView revokeAccessLink;
    private TextView accountEmailText;
    private String signedInEmail = null;
    private ListView backupListView;
    LinearLayout proBanner;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView storageHeaderText;
    private ConstraintLayout storageLayout;
    private TextView usedText;
    private TextView freeText;
    private TextView totalText;
    private TextView storageIndicator;
    private TextView backupSummaryText;
	//A shimmer layout which tells the user Drive content is still being loaded
    private ShimmerFrameLayout loadingShimmer;
    // --- Drive Helpers ---
    GoogleSignInClient signInClient;
    /**
     * Rebuilt in updateAccountUi for each signed-in account. Every Drive call in this file and in
     * DeleteConfirmListener goes through it, so it must be set before any listing, transfer,
     * rename or delete.
     */
    DriveTaskClient driveService;
    /**
     * Local backup waiting for the Backup folder. It is set by onLocalFileSelected and by a
     * successful import in onActivityResult, uploaded by the three folder-resolved callbacks, and
     * cleared when an upload starts, fails or succeeds.
     */
    java.io.File pendingUploadFile = null;
    /**
     * Reuses the last signed-in account when there is one, which rebuilds the Drive client and
     * starts the folder chain. With none, it resets to the signed-out UI and launches the sign-in
     * screen at once.
     */
    private void checkSignIn() {
        try{
            GoogleSignInAccount acct =
                    GoogleSignIn.getLastSignedInAccount(activity);
            updateAccountUi(acct);
            if (acct == null) {
                signIn();
            }else{
                setStatusText(getString(2131952024));
            }
        } catch(Exception ex) {
            Utility.handleException(ex);
            Toast.makeText(activity,
                    Utility.truncateText(ex.getMessage()), LENGTH_LONG).show();
        }
    }
    /**
     * Clears the status and builds the signed-in UI. If that throws, the UI falls back to the
     * signed-out state and the message is toasted.
     */
    private void onSignInSuccess(GoogleSignInAccount acct)
    {
        try{
            setStatusText("");
            updateAccountUi(acct);
        }catch(Exception ex)
        {
            updateAccountUi(null);
            Toast.makeText(activity,
                    Utility.truncateText(ex.getMessage()), LENGTH_LONG).show();
        }
    }
    private void onSignInFailure(Exception e) {
        setStatusText(getString(2131952449));
        updateAccountUi(null);
        Toast.makeText(activity,
                Utility.truncateText(e.getMessage()), LENGTH_LONG).show();
    }
    /**
     * Copies a Drive backup into the local backup directory for the copy_local menu action,
     * showing percentage progress while it runs.
     */
    private void downloadFile(AppCompatActivity activity2, DriveTaskClient driveService,
                              java.io.File localFile, com.google.api.services.drive.model.File file)
    {
        // Starts indeterminate, because no size fraction is known until the first onProgress call
        // switches the bar to percentages.
        setProgressIndeterminate(true);
        setStatusText(getString(2131952025));
        //Display a toast reassuring the user of the operation taking place

        Toast.makeText(activity,
                        activity2.getString(2131952025),
                        LENGTH_LONG
                ).show();
        final String fileName = file.getName();
        final long fileSize = file.getSize();
        // Reset progress
        progressBar.setProgress(0);
        // Show progress bar and status text
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        // Start download
        DriveTransfers.downloadDriveFile(activity2, driveService, localFile, file, new TransferListener() {
            @Override
            public void onStart() {
                try{
                    setStatusText(getString(2131952024));
                    BackupFileUtils.publishFile(activity2, localFile);
                    Toast.makeText(activity,
                            getString(2131952024),
                            LENGTH_LONG
                    ).show();
                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    activity.selectTabAndPage(0);
                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
            @Override
            public void onProgress(int percent, double progress) {
                try{
                    setProgressIndeterminate(false);
                    progressBar.setProgress(percent);
                    // Estimates the bytes done from the percentage. Multiplying before dividing
                    // keeps precision: 1,234,567 bytes at 37% gives 45,678,979 / 100 = 456,789.
                    long currentBytes = fileSize * percent / 100L;
                    String currentTransferString = Utility.formatFileSize(activity,currentBytes);
                    String totalFileSize = Utility.formatFileSize(activity,fileSize);
                    String progressString = String.format(getString(2131952025)+
                            " %d%%, %s/%s - %s", percent, currentTransferString,totalFileSize, fileName);
                    setStatusText(progressString);
                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
            @Override
            public void onError(Exception e) {
                try{
                    setStatusText(getString(2131952033));
                    Toast.makeText(activity,
                            getString(2131952033)+" - "+Utility.truncateText(e.getMessage()),
                            LENGTH_LONG
                    ).show();
                    progressBar.setVisibility(View.GONE);
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onCancel() {

            }
            @Override
            public void onComplete() {

            }
        });
    }
    /**
     * Same transfer as downloadFile, but onStart hands the downloaded file to
     * BackupRestoreDialog.onFileSelected with false to restore it, instead of publishing it. The
     * restore result is ignored.
     */
    private void downloadFileForRestore(AppCompatActivity activity2,DriveTaskClient driveService,
                                        java.io.File localFile, com.google.api.services.drive.model.File file)
    {
        setProgressIndeterminate(true);
        //Display a toast reassuring the user of the operation taking place
        final String fileName = file.getName();
        final long fileSize = file.getSize();
        setStatusText(getString(2131952025));
        Toast.makeText(activity,
                getString(2131952025),
                LENGTH_LONG
        ).show();
        // Reset progress
        progressBar.setProgress(0);
        // Show progress bar and status text
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        // Start download
        DriveTransfers.downloadDriveFile(activity2, driveService, localFile, file, new TransferListener() {
            @Override
            public void onStart() {
                try{
                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    try{
                        // The dialog uses the activity field while the transfer uses activity2.
                        // Both are the host activity, because prepareLocalDownload passes the
                        // field.
                        BackupRestoreDialog manager = new BackupRestoreDialog(activity);
                        manager.onFileSelected(localFile, false, new BackupResultListener() {
                            @Override
                            public void onResult(BackupRestoreMethodResult result) {

                            }
                        });
                    }catch(Exception e){
                        Utility.handleException(e);
                    }

                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
            @Override
            public void onProgress(int percent, double progress) {
                try{
                    setProgressIndeterminate(false);
                    progressBar.setProgress(percent);
                    long currentBytes = fileSize * percent / 100L;
                    String currentTransferString = Utility.formatFileSize(activity,currentBytes);
                    String totalFileSize = Utility.formatFileSize(activity,fileSize);
                    String progressString = String.format(getString(2131952025)+
                            " %d%%, %s/%s - %s", percent, currentTransferString,totalFileSize, fileName);
                    setStatusText(progressString);
                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
            @Override
            public void onError(Exception e) {
                try{
                    setStatusText(getString(2131952033));
                    Toast.makeText(activity,
                            getString(2131952033)+" - "+Utility.truncateText(e.getMessage()),
                            LENGTH_LONG
                    ).show();
                    progressBar.setVisibility(View.GONE);
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onCancel() {

            }
            @Override
            public void onComplete() {

            }
        });
    }
    /**
     * Package-private and routed through runOnUiThread, so Drive callbacks and
     * DeleteConfirmListener can call it from any thread. The text view is only touched on the UI
     * thread.
     */
    final void setStatusText(String line)
    {
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        statusText.setText(line);
                    }catch(Exception ex){
                        Utility.handleException(ex);
                    }
                }
            });
        }catch(Exception e){
            Utility.handleException(e);
        }
    }
    /**
     * Downloads a Drive backup into the backup directory under its Drive name and then restores
     * from it. An older local file with the same name is deleted first.
     */
    private void prepareLocalDownload(DriveFileInfo item)
    {
        try{
            // Plain string concatenation, so getBackupDirectory must return a path that ends in a
            // separator.
            String filePath = Utility.getBackupDirectory(activity)+item.name;
            java.io.File localFile = new java.io.File(filePath);
            if(localFile.exists()){
                try{
                    localFile.delete();
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            downloadFileForRestore(activity, driveService, localFile, item.driveFile);
        }catch(Exception ex){
            Utility.handleException(ex);
        }
    }
    /**
     * Request code 52 routes the result to handleSignInResult in onActivityResult.
     */
    private void startSignInIntent() {
        try{
            safedkStartActivityForResult(this, signInClient.getSignInIntent(), 52);
        }catch(Exception e){
            Utility.handleException(e);
        }
    }
    /**
     * Called only from onTaskNotesFilesListed when backupFile is set. Its result is merged with
     * rootFiles in onBackupFolderListed.
     */
    private void listBackupFiles()
    {
        final BackupRestoreTabGoogleDriveFragment fragment = this;
        driveService.listNonFoldersAsync(backupFile.getId())
                .addOnSuccessListener(list -> fragment.onBackupFolderListed(list))
                .addOnFailureListener(e -> fragment.onBackupListError(e));
    }
    /**
     * The single switch between signed-in and signed-out UI. With an account, it also creates the
     * Drive client and starts findTaskNotesFolder, so each sign-in check re-lists Drive.
     */
    private void updateAccountUi(GoogleSignInAccount acct) {
        try{
            if (acct != null) {
                // Asks for the drive.file scope only, the same scope that buildSignInClient
                // requests at sign-in.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        activity,
                        Arrays.asList("https://www.googleapis.com/auth/drive.file"));
                credential.setSelectedAccount(acct.getAccount());
                Drive googleDriveService = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Task Notes")
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(activity).getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .build();
                driveService = new DriveTaskClient(googleDriveService);
                signedInLayout.setVisibility(View.VISIBLE);
                signedInEmail = acct.getEmail();
                accountEmailText.setText(signedInEmail);
                signInButton.setVisibility(View.GONE);
                signInLayout.setVisibility(View.GONE);
                signedInActionsLayout.setVisibility(View.VISIBLE);
                signOutLink.setVisibility(View.VISIBLE);
                revokeAccessLink.setVisibility(View.VISIBLE);
                try{
                    // Shimmer errors are ignored. The shimmer runs until showBackupList stops and
                    // hides it.
                    loadingShimmer.startShimmer();
                }catch(Exception ex){

                }
                //populate the list of Drive files
                findTaskNotesFolder();
            } else {
                // Signed-out state: the list, email and backupFile are cleared, so no upload or
                // listing uses the previous account's Backup folder.
                signedInLayout.setVisibility(View.GONE);
                backupListView.setAdapter(null);
                signedInEmail = null;
                accountEmailText.setText("");
                signOutLink.setVisibility(View.GONE);
                revokeAccessLink.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                signInLayout.setVisibility(View.VISIBLE);
                signedInActionsLayout.setVisibility(View.GONE);
                backupFile = null;
                setStatusText("");
            }
        }catch(Exception ex){
            Utility.handleException(ex);
            Toast.makeText(activity,
                    Utility.truncateText(ex.getMessage()), LENGTH_LONG).show();
        }
    }

    /**
     * Requires taskNotesFolder. It is the first step of every relisting, and
     * onTaskNotesFilesListed then decides whether the Backup folder is listed too.
     */
    private void listTaskNotesFiles()
    {
        final BackupRestoreTabGoogleDriveFragment fragment = this;
        driveService.listNonFoldersAsync(taskNotesFolder.getId())
                .addOnSuccessListener(list -> fragment.onTaskNotesFilesListed(list))
                .addOnFailureListener(e -> fragment.onTaskNotesListError(e));
    }
    /**
     * Always returns null. The folder arrives later through onTaskNotesFolderFound, which
     * continues the chain to Backup and any pending upload.
     */
    private com.google.api.services.drive.model.File findTaskNotesFolder()
    {
        try{
            final BackupRestoreTabGoogleDriveFragment fragment = this;
            driveService.findRootFolderAsync("Task Notes")
                    .addOnSuccessListener(list -> fragment.onTaskNotesFolderFound(list))
                    .addOnFailureListener(e -> fragment.onBackupListingError(e));
        }catch(Exception e){
            Utility.handleException(e);
            Toast.makeText(activity,
                    Utility.truncateText(e.getMessage()), LENGTH_LONG).show();
        }
        return null;
    }
    /**
     * The clicked row index is captured in the menu listener and passed to onContextItemClick. The
     * menu is themed through a ContextThemeWrapper before its resource is inflated.
     */
    private void showItemPopupMenu(View view, int index)
    {
        try
        {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, 2132017627);
            PopupMenu menu = new PopupMenu(wrapper, view);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(2131689478, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemClick(item, index);
                    return true;
                }
            });
            Utility.forceShowMenuIcons(menu);
            menu.show();
        }catch(Exception e){
            Utility.handleException(e);
        }
    }
    /**
     * Stops with a toast when the local backup directory is not writable. Otherwise it opens a
     * single-choice, local-only document picker for any type under request code 23.
     */
    private void openFilePicker() {
        try{
            java.io.File dir = new java.io.File(Utility.getBackupDirectory(activity));
            if (!dir.canWrite()) {
                Toast.makeText(activity, getString(2131952478), LENGTH_LONG).show();
                return;
            }
        }catch(Exception e){
            Utility.handleException(e);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            safedkStartActivityForResult(this,
                    Intent.createChooser(intent, getResources().getString(2131952076)), 23);
        } catch (Exception ex) {

        }
    }
    /**
     * files are the Backup folder's files and files1 are those of Task Notes; either may be null.
     * Only names ending in .bak or .zip, in any letter case, are kept, and their sizes are summed.
     */
    private void showBackupList(List<com.google.api.services.drive.model.File> files,
                                List<com.google.api.services.drive.model.File> files1)
    {
        try{
            backupItems = new ArrayList<>();
            long totalSize = 0;
            if(files!=null) {
                for (com.google.api.services.drive.model.File item : files) {
                    if (item.getName().toLowerCase().endsWith(".bak") || item.getName().toLowerCase().endsWith(".zip")) {
                        backupItems.add(new DriveFileInfo(item, activity));
                        totalSize += item.getSize();
                    }
                }
            }
            if(files1!=null) {
                for (com.google.api.services.drive.model.File item : files1) {
                    if (item.getName().toLowerCase().endsWith(".bak") || item.getName().toLowerCase().endsWith(".zip")) {
                        backupItems.add(new DriveFileInfo(item, activity));
                        totalSize += item.getSize();
                    }
                }
            }
            if(backupItems!=null){
                fileAdapter = new AttachmentListAdapter(activity, backupItems, this);
                // Sets the summary once below. Later adapter changes, such as a delete, take it
                // from getSummary through this observer.
                fileAdapter.registerDataSetObserver(new DataSetObserver() {
                    public void onChanged() {
                        super.onChanged();
                        backupSummaryText.setText(fileAdapter.getSummary());
                    }

                    public void onInvalidated() {
                        super.onInvalidated();
                    }
                });
                backupListView.setAdapter(fileAdapter);
                loadingShimmer.stopShimmer();
                loadingShimmer.setVisibility(View.GONE);
                if(backupItems.size()>0){
                    // A background resource is set only when there are rows, and an empty list
                    // gets none.
                    backupListView.setBackgroundResource(2131231006);
                }else{
                    backupListView.setBackgroundResource(0);
                }
                if(backupItems!=null && backupItems.size()>0){
                    // Count, label and total size. For example, three files totalling 4,500,000
                    // bytes show 3, the label, then that total as formatted by
                    // Utility.formatFileSize.
                    backupSummaryText.setText(String.format("%s %s, %s",
                            backupItems.size(),getString(2131951782), Utility.formatFileSize(activity, totalSize)));
                }else{
                    // With no rows, the summary joins two string resources instead of a count.
                    String summaryText = activity.getString(2131951782);
                    String images = activity.getString(2131952038);
                    summaryText = String.format("%s %s", summaryText, images);
                    backupSummaryText.setText(summaryText);
                }
                setStatusText("");
            }
        }catch(Exception ex){
            Utility.handleException(ex);
        }
    }
    /**
     * Common follow-up after any Drive change. It reloads the quota, hides the progress views and,
     * once Task Notes is known, relists both folders. Each step has its own try, so one failure
     * does not stop the rest.
     */
    private void refreshAfterChange()
    {
        try{
            refreshStorageQuota(activity);
        }catch(Exception ex){

        }
        try{
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }catch(Exception ex){

        }
        try{
            if (taskNotesFolder != null)
            {
                listTaskNotesFiles();
            }
        }catch(Exception e){
            Utility.handleException(e);
        }
    }
    private void signIn() {
        startSignInIntent();
    }
    private void signOut()
    {
        // The task result is not checked, so the UI resets to signed-out whether or not sign-out
        // succeeded.
        signInClient.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        try{
                            setStatusText(getString(2131952024));
                            updateAccountUi(null);
                        }catch(Exception e){
                            Utility.handleException(e);
                        }
                    }
                });
    }
    /**
     * Changes the mode only when it differs from the current one.
     */
    private void setProgressIndeterminate(boolean indeterminate)
    {
        try{
            if(indeterminate)
            {
                if(!progressBar.isIndeterminate())
                {
                    progressBar.setIndeterminate(true);
                }
            }else{
                if(progressBar.isIndeterminate())
                {
                    progressBar.setIndeterminate(false);
                }
            }
        }catch(Exception ex){

        }
    }
    private void revokeAccess() {
        // Like signOut, but it also withdraws the granted scopes. The UI resets on completion
        // regardless of the outcome.
        signInClient.revokeAccess().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                try{
                    setStatusText(getString(2131952024));
                    updateAccountUi(null);
                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
        });
    }
    /**
     * Uploads localFile into the given Drive folder, which is backupFile at every call here, and
     * relists on success. The local file is kept.
     */
    private void uploadFile(AppCompatActivity activity2, DriveTaskClient driveService,
                            com.google.api.services.drive.model.File file,
                            java.io.File localFile)
    {
        setProgressIndeterminate(true);
        Toast.makeText(activity,
                getString(2131952050),
                LENGTH_LONG
        ).show();
        setStatusText(getString(2131952050));
        final String fileName = localFile.getName();
        final long fileSize = localFile.length();
        // Reset progress
        progressBar.setProgress(0);
        // Show progress bar and status text
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        DriveTransfers.uploadDriveFile(activity2, driveService, file, localFile, new UploadListener() {
            @Override
            public void onUploadStart() {
                try{
                    setStatusText(activity2.getString(2131952024));
                    // Clearing the queue as the upload starts stops a later folder callback from
                    // uploading the same file again.
                    pendingUploadFile = null;
                    progressBar.setVisibility(View.GONE);
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onUploadProgress(int percent, double progress) {
                try
                {
                    setProgressIndeterminate(false);
                    progressBar.setProgress(percent);
                    // Same byte estimate as in downloadFile, based on the local file length.
                    long currentBytes = fileSize * percent / 100L;
                    String currentTransferString = Utility.formatFileSize(activity,currentBytes);
                    String totalFileSize = Utility.formatFileSize(activity,fileSize);
                    String progressString = String.format(getString(2131952050)+" %d%%, %s/%s - %s", percent, currentTransferString,totalFileSize, fileName);
                    setStatusText(progressString);
                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
            @Override
            public void onUploadError(Exception e) {
                try{
                    pendingUploadFile = null;
                    progressBar.setVisibility(View.GONE);
                    setStatusText(activity2.getString(2131952033));
                    Toast.makeText(activity,
                            activity2.getString(2131952033)+" - "+
                                    Utility.truncateText(e.getMessage()),
                            LENGTH_LONG
                    ).show();
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onUploadCancel() {

            }
            @Override
            public void onSuccess(com.google.api.services.drive.model.File file) {
                try{
                    pendingUploadFile = null;
                    setStatusText(getString(2131952024));
                    Toast.makeText(activity,
                            getString(2131952024),
                            LENGTH_LONG
                    ).show();
                    progressBar.setVisibility(View.GONE);
                    // Relisting shows the new file and updates the quota.
                    refreshAfterChange();
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
    }
    /**
     * Works like uploadFile, except that when bak is true the local file is deleted after a
     * successful upload. Backup Now calls it with a freshly made backup and true.
     */
    private void uploadFileReplace(AppCompatActivity activity2, DriveTaskClient driveService,
                                   com.google.api.services.drive.model.File file,
                                   java.io.File localFile, boolean bak)
    {
        setProgressIndeterminate(true);
        Toast.makeText(activity,
                getString(2131952050),
                LENGTH_LONG
        ).show();
        setStatusText(getString(2131952050));
        final String fileName = localFile.getName();
        final long fileSize = localFile.length();
        // Reset progress
        progressBar.setProgress(0);
        // Show progress bar and status text
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        DriveTransfers.uploadDriveFile(activity2, driveService, file, localFile, new UploadListener() {
            @Override
            public void onUploadStart() {
                try{
                    pendingUploadFile = null;
                    setStatusText(activity2.getString(2131952024));
                    progressBar.setVisibility(View.GONE);
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onUploadProgress(int percent, double progress) {
                try
                {
                    setProgressIndeterminate(false);
                    progressBar.setProgress(percent);
                    long currentBytes = fileSize * percent / 100L;
                    String currentTransferString = Utility.formatFileSize(activity,currentBytes);
                    String totalFileSize = Utility.formatFileSize(activity,fileSize);
                    String progressString = String.format(getString(2131952050)+" %d%%, %s/%s - %s", percent, currentTransferString,totalFileSize, fileName);
                    setStatusText(progressString);
                }catch(Exception e){
                    Utility.handleException(e);
                }
            }
            @Override
            public void onUploadError(Exception e) {
                try{
                    pendingUploadFile = null;
                    progressBar.setVisibility(View.GONE);
                    setStatusText(activity2.getString(2131952033));
                    Toast.makeText(activity,
                            activity2.getString(2131952033)+" - "+
                                    Utility.truncateText(e.getMessage()),
                            LENGTH_LONG
                    ).show();
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onUploadCancel() {

            }
            @Override
            public void onSuccess(com.google.api.services.drive.model.File file) {
                try{
                    pendingUploadFile = null;
                    // The local copy goes once Drive holds it; the upload reads it after it starts.
                    if(bak){
                        localFile.delete();
                    }
                    setStatusText(getString(2131952024));
                    Toast.makeText(activity,
                            getString(2131952024),
                            LENGTH_LONG
                    ).show();
                    progressBar.setVisibility(View.GONE);
                    refreshAfterChange();
                }catch(Exception ex){
                    Utility.handleException(ex);
                }
            }
            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
    }
    /**
     * Requests the drive.file scope and the email. updateAccountUi shows that email after sign-in.
     */
    private GoogleSignInClient buildSignInClient()
    {
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(activity, gso);
    }
    /** Processes the result of the sign-in intent. */
    private void handleSignInResult(Intent intent) {
        // Success goes to onSignInSuccess, which builds the Drive client and starts listing.
        // Failure resets to the signed-out UI and shows a toast.
        final BackupRestoreTabGoogleDriveFragment fragment = this;
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(acct -> fragment.onSignInSuccess(acct))
                .addOnFailureListener(e -> fragment.onSignInFailure(e));
    }
    /**
     * Last step of a relisting when Backup is known. It stores that folder's files and shows them
     * with the Task Notes files from the step before.
     */
    private void onBackupFolderListed(List<com.google.api.services.drive.model.File> files) {
        backupFiles = files;
        showBackupList(backupFiles, rootFiles);
    }
    /**
     * The list is not rebuilt on failure. The summary switches to its empty-state text and the
     * error is toasted.
     */
    private void onBackupListError(Exception e) {
        try{
            setStatusText(getString(2131952033));
            String summaryText = activity.getString(2131951782);
            String images = activity.getString(2131952038);
            summaryText = String.format("%s %s", summaryText, images);
            backupSummaryText.setText(summaryText);
            Toast.makeText(activity,
                    getString(2131952033)+" - "+
                            Utility.truncateText(e.getMessage()),
                    LENGTH_LONG
            ).show();
        }catch(Exception ex){
            Utility.handleException(ex);
        }
    }
    /**
     * Stores the Task Notes files, then lists Backup if it is known. Otherwise it shows them with
     * whatever backupFiles the last Backup listing left, which is null on the first run.
     */
    private void onTaskNotesFilesListed(List<com.google.api.services.drive.model.File> files) {
        rootFiles = files;
        if(backupFile!=null){
            listBackupFiles();
        } else {
            showBackupList(backupFiles, files);
        }
    }
    private void onTaskNotesListError(Exception e) {
        try{
            setStatusText(getString(2131952033));
            String summaryText = activity.getString(2131951782);
            String images = activity.getString(2131952038);
            summaryText = String.format("%s %s", summaryText, images);
            backupSummaryText.setText(summaryText);
            Toast.makeText(activity,
                    getString(2131952033)+" - "+
                            Utility.truncateText(e.getMessage()),
                    LENGTH_LONG
            ).show();
        }catch(Exception ex){
            Utility.handleException(ex);
        }
    }
    /**
     * Result of looking up Backup inside an existing Task Notes folder. A null or empty result
     * creates Backup; otherwise the first match is used, the list is refreshed and any pending
     * file is uploaded.
     */
    private void onBackupFilesFound(List<com.google.api.services.drive.model.File> files) {
        if (files == null || files.size() == 0) {
            final BackupRestoreTabGoogleDriveFragment fragment = this;
            driveService.createFolderAsync(taskNotesFolder.getId(), "Backup")
                    .addOnSuccessListener(created -> fragment.onBackupFileCreated(created))
                    .addOnFailureListener(e -> fragment.onBackupCreateError(e));
        } else {
            backupFile = files.get(0);
            refreshAfterChange();
            // Upload pending file if we were waiting for the folder
            if (pendingUploadFile != null) {
                uploadFile(activity, driveService, backupFile, pendingUploadFile);
            }
        }
    }
    /**
     * Toasts the exception message, or the cause's message when the top one is null. With neither,
     * nothing is shown.
     */
    private void onBackupFilesError(Exception e)
    {
        backupFile = null;
        if((e!=null) && (e.getMessage()!=null)){
            Toast.makeText(
                    activity,
                    Utility.truncateText(e.getMessage()),
                    LENGTH_LONG
            ).show();
        }else{
            if((e!=null) && (e.getCause()!=null) &&
                    (e.getCause().getMessage()!=null)){
                Toast.makeText(
                        activity,
                        Utility.truncateText(e.getCause().getMessage()),
                        LENGTH_LONG
                ).show();
            }
        }
    }
    /**
     * First step after sign-in. With no Task Notes folder at the root, it creates one (null
     * parent). With one or more, the first is used and its Backup subfolder is looked up.
     */
    private void onTaskNotesFolderFound(List<com.google.api.services.drive.model.File> files) {
        if (files == null || files.size() == 0) {
            // Folder doesn't exist, create it
            final BackupRestoreTabGoogleDriveFragment fragment = this;
            driveService.createFolderAsync(null, "Task Notes")
                    .addOnSuccessListener(created -> fragment.onTaskNotesFolderResolved(created))
                    .addOnFailureListener(e -> fragment.onTaskNotesFolderError(e));
        } else {
            taskNotesFolder = files.get(0);
            final BackupRestoreTabGoogleDriveFragment fragment = this;
            driveService.findFolderAsync(taskNotesFolder.getId(), "Backup")
                    .addOnSuccessListener(result -> fragment.onBackupFilesFound(result))
                    .addOnFailureListener(e -> fragment.onBackupFilesError(e));
        }
    }
    /**
     * Failure of the root Task Notes lookup. It uses the same message fallback as
     * onBackupFilesError.
     */
    private void onBackupListingError(Exception e)
    {
        backupFile = null;
        if((e!=null) && (e.getMessage()!=null)){
            Toast.makeText(
                    activity,
                    Utility.truncateText(e.getMessage()),
                    LENGTH_LONG
            ).show();
        }else{
            if((e!=null) && (e.getCause()!=null) &&
                    (e.getCause().getMessage()!=null)){
                Toast.makeText(
                        activity,
                        Utility.truncateText(e.getCause().getMessage()),
                        LENGTH_LONG
                ).show();
            }
        }
    }
    /**
     * Called when Backup has been created inside a newly created Task Notes folder. It continues
     * like onBackupFilesFound, ending with the pending upload.
     */
    private void onBackupFileFound(com.google.api.services.drive.model.File result) {
        backupFile = result;
        refreshAfterChange();
        if (pendingUploadFile != null) {
            uploadFile(activity, driveService, backupFile, pendingUploadFile);
        }
    }
    private void onBackupFileLookupError(Exception e) {
        backupFile = null;
        Toast.makeText(
                activity,
                Utility.truncateText(e.getMessage()),
                LENGTH_LONG
        ).show();
    }
    /**
     * A folder that was just created cannot contain Backup yet, so Backup is created directly
     * instead of looked up.
     */
    private void onTaskNotesFolderResolved(com.google.api.services.drive.model.File created) {
        taskNotesFolder = created;
        final BackupRestoreTabGoogleDriveFragment fragment = this;
        driveService.createFolderAsync(taskNotesFolder.getId(), "Backup")
                .addOnSuccessListener(result -> fragment.onBackupFileFound(result))
                .addOnFailureListener(e -> fragment.onBackupFileLookupError(e));
    }
    private void onTaskNotesFolderError(Exception e) {
        backupFile = null;
        Toast.makeText(
                activity,
                Utility.truncateText(e.getMessage()),
                LENGTH_LONG
        ).show();
    }
    //ALERT DIALOG TO CONFIRM A DELETION ACTION
    public void showDeleteConfirm(AppCompatActivity activity, DriveFileInfo item, ArrayList<DriveFileInfo> fileItem, int position, AttachmentListAdapter adapter)
    {
        try{
            // DeleteConfirmListener runs the delete on the positive button. It gets the list, row
            // position and adapter so it can drop the row once Drive confirms. The negative button
            // only closes the dialog.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(getString(2131952021))
                    .setMessage(String.format("%s?\n%s",getString(2131951892),item.name))
                    .setPositiveButton(getString(2131952051),
                            new DeleteConfirmListener(this,item,activity,fileItem,position,adapter))
                    .setNegativeButton(getString(2131952037), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.setIcon(2131231556);
            dialog.show();
        }catch(Exception e){

        }
    }
    //Handles the popup menu actions of a backup file item
    public boolean onContextItemClick(MenuItem item, int index)
    {
        try{
            // index is the row position captured by showItemPopupMenu. If backupItems changed
            // since then, get throws and the catch below handles it.
            DriveFileInfo backupFileItem = backupItems.get(index);
            switch (item.getItemId()) {
                // Downloads only when the backup directory is writable; otherwise the action does
                // nothing.
                case R.id.copy_local:
                    try{
                        java.io.File dir = new java.io.File(Utility.getBackupDirectory(activity));
                        if (dir.canWrite()){
                            String filePath = Utility.getBackupDirectory(activity)+backupFileItem.name;
                            java.io.File localFile = new java.io.File(filePath);
                            downloadFile(activity, driveService, localFile, backupFileItem.driveFile);
                        }
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case R.id.rename:
                    try{
                        // Passes the current list and adapter so the dialog can check for
                        // duplicate names.
                        showRenameDialog(this.activity, backupFileItem,index, backupListView, backupItems, fileAdapter);

                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Proceeds only when Utility.getRestoredDirectory is writable.
                // prepareLocalDownload then downloads the file and hands it to the restore dialog.
                case R.id.restore:
                    try{
                        java.io.File dir = new java.io.File(Utility.getRestoredDirectory(activity));
                        if (dir.canWrite()){
                            prepareLocalDownload(backupFileItem);
                        }
                    }catch(Exception ex){
                        Utility.handleException(ex);
                    }
                    return true;
                case R.id.delete:
                    try{
                        showDeleteConfirm(activity, backupFileItem,backupItems,index, fileAdapter);
                    }catch(Exception ex){
                        Utility.handleException(ex);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }catch(Exception e){
            Utility.handleException(e);
            return true;
        }
    }
    //Responsible for refreshing the storage quota indicator
    public void refreshStorageQuota(final AppCompatActivity activity)
    {
        // Public because RefreshQuotaRunnable calls it after a delete. Exceptions thrown here,
        // such as driveService not yet being set, are ignored.
        try{
            final BackupRestoreTabGoogleDriveFragment fragment = this;
            driveService.getStorageQuotaAsync()
                    .addOnSuccessListener(about -> fragment.updateStorageQuota(activity, about))
                    .addOnFailureListener(e -> BackupRestoreTabGoogleDriveFragment.showErrorToast(activity, e));
        }catch(Exception e){

        }
    }
    //Defines what happens after a local file has been selected for upload
    public void onLocalFileSelected(java.io.File localFile)
    {
        // Ignored for non-pro users. For pro users it only queues the file and switches tabs, and
        // the upload runs when the folder chain next resolves Backup.
        if (Utility.isProUser())
        {
            // Save the file so it can be uploaded after we know the folder exists
            pendingUploadFile = localFile;
            // Navigate to Google Drive tab
            activity.selectTabAndPage(1);
        }
    }
    public void showRenameDialog(final AppCompatActivity activity, DriveFileInfo item, int index,
                                 ListView backupListView1, ArrayList<DriveFileInfo> items,
                                 AttachmentListAdapter adapter) {
        // Shows the name without its .bak or .zip extension and adds the original extension back
        // on save, so a rename keeps the file type.
        TaskDialog dialog = new TaskDialog(activity);
        try {
            dialog.setContentView(2131558546);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ignored) {
        }
        AdBannerHelper.initDialogAd(dialog, activity);

        TextView header = dialog.findViewById(R.id.textView_album);
        header.setText(activity.getString(2131952043));
        final EditText editTextNote = dialog.findViewById(R.id.editTxtNote);
        if (item.name.toLowerCase().endsWith(".bak")) {
            editTextNote.setText(item.name.replace(".bak", ""));
        } else if (item.name.toLowerCase().endsWith(".zip")) {
            editTextNote.setText(item.name.replace(".zip", ""));
        }
        editTextNote.setSelection(editTextNote.getText().length());
        MaterialButton dismissDialog = dialog.findViewById(R.id.materialButton);
        dismissDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String editedName = editTextNote.getText().toString().trim();
                    // Blank and unchanged names just close the dialog without calling Drive.
                    if (editedName.trim().equals("")) {
                        dialog.dismiss();
                        return;
                    }
                    if (item.name.toLowerCase().endsWith(".bak")) {
                        if (editedName.trim().equals(item.name.replace(".bak", ""))) {
                            dialog.dismiss();
                            return;
                        }
                    } else if (item.name.toLowerCase().endsWith(".zip")) {
                        if (editedName.trim().equals(item.name.replace(".zip", ""))) {
                            dialog.dismiss();
                            return;
                        }
                    }
                    final DriveFileInfo item1 = items.get(index);
                    String fullName = null;
                    // Every listed item ends in .bak or .zip because showBackupList filters on
                    // that, so one branch always sets fullName. For example, "weekly.zip" edited
                    // to "Weekly2" becomes "Weekly2.zip".
                    if (item.name.toLowerCase().endsWith(".bak")) {
                        fullName = editedName + ".bak";
                    } else if (item.name.toLowerCase().endsWith(".zip")) {
                        fullName = editedName + ".zip";
                    }
                    boolean nameExists = false;
                    // The duplicate check ignores case and covers the rows of both folders, so
                    // "Weekly2.zip" clashes with an existing "weekly2.ZIP". The dialog stays open
                    // after the toast.
                    for (DriveFileInfo backup : items) {
                        if (backup.name.toLowerCase().trim().equals(fullName.toLowerCase().trim())) {
                            nameExists = true;
                            break;
                        }

                    }
                    if (nameExists) {
                        Toast.makeText(activity, getString(2131951971), LENGTH_LONG).show();
                        return;
                    }
                    driveService.renameFileAsync(item.driveFile.getId(), fullName)
                            .addOnSuccessListener(f -> this.onRenameSuccess(activity, dialog, f))
                            .addOnFailureListener(e -> this.onRenameFailure(activity, e));

                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }

            // Closes the dialog only after Drive confirms. refreshAfterChange relists so the new
            // name appears.
            private void onRenameSuccess(AppCompatActivity activity2, TaskDialog dialog2, com.google.api.services.drive.model.File f) {
                setStatusText(getString(2131952024));
                Toast.makeText(activity2, getString(2131952024), LENGTH_LONG).show();
                refreshAfterChange();
                dialog2.dismiss();
            }

            // On failure the dialog stays open so the name can be corrected.
            private void onRenameFailure(AppCompatActivity activity2, Exception e) {
                setStatusText(getString(2131952033));
                Toast.makeText(activity2,
                        getString(2131952033) + " - " + Utility.truncateText(e.getMessage()),
                        LENGTH_LONG).show();
            }
        });
        ImageView cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public void onItemClick(View view, int position)
    {
        showItemPopupMenu(view, position);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // 23 is the document picker from openFilePicker and 52 is the sign-in intent. Both were
        // started from this fragment through safedkStartActivityForResult.
        switch(requestCode)
        {
            case 23:
                if(resultCode== Activity.RESULT_OK){
                    if (intent != null) {
                        // Multiple selections arrive in ClipData and a single one in getData. Both
                        // are gathered into one list.
                        ClipData clip = intent.getClipData();
                        List<Uri> uris = new ArrayList<Uri>();
                        if(clip!=null){
                            for(int i = 0; i < clip.getItemCount(); i++)
                            {
                                uris.add(clip.getItemAt(i).getUri());
                            }
                        }else{
                            uris.add(intent.getData());
                        }
                        for(Uri u: uris){
                            if(u!=null){
                                Utility.grantUriAccess(activity, u);
                                // BackupManager reads the URI from its static importUri field, so
                                // it must be set before importFromUri runs.
                                BackupManager.importUri = u;
                                MethodResult result = BackupManager.importFromUri(activity);
                                if(result.success){
                                    try{
                                        // Non-pro users see the upgrade prompt, but the file is
                                        // still queued below.
                                        if(Utility.isProUser()==false){
                                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.google_drive_backup);
                                        }
                                    }catch(Exception e){
                                        Utility.handleException(e);
                                    }
                                    // Queues the imported file and restarts the folder chain,
                                    // whose folder-resolved callbacks upload it.
                                    pendingUploadFile = result.file;
                                    findTaskNotesFolder();
                                    Toast.makeText(activity,
                                            this.getString(2131952024),Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(activity,
                                            this.getString(2131952029)+" - "+
                                                    Utility.truncateText(result.message),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    }
                }
                break;
            case 52: // Sign In
                // Cancelled or empty sign-in results are ignored, leaving the signed-out UI in
                // place.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    handleSignInResult(intent);
                }
                break;
        }
    }
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        //Acquire a handle to the backup manager object
        try{
            // Same loading as the constructor, repeated at attach time.
            backupManager = TaskNotesDatabase.getInstance();
            backupTypeItem =  backupManager.new Settings2().loadAll().get(0);
            // The check is on AppCompatActivity but the cast is to BackupRestoreNewActivity. Any
            // other host throws ClassCastException, which goes to Utility.handleException and
            // leaves activity unset.
            if(context instanceof AppCompatActivity){
                activity = (BackupRestoreNewActivity)context;
            }
        }catch(Exception ex){
            Utility.handleException(ex);
        }
        //attempt to subscribe to events from our local backup list fragment
        try{
            if (context instanceof BackupRestoreTabLocalFragment.OnRestoreListener) {
                localListener = (BackupRestoreTabLocalFragment.OnRestoreListener)context;
            }
        }catch(Exception ex){
            Utility.handleException(ex);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Non-pro users get no view: the host switches to tab 0 and null is returned. If switching
        // throws, the view is built anyway.
        if ((Utility.isProUser() == false))
        {
            try{
                activity.selectTabAndPage(0);
                return null;
            }catch(Exception ex){
                Utility.handleException(ex);
            }
        }
        //generate the view we want to return
        View rootView = null;
        //inflate the fragment layout
        rootView =
                inflater.inflate(2131558481, container, false);
        try
        {
            loadingShimmer = rootView.findViewById(R.id.loadingShimmer);
            // Built along with the views, so signIn, signOut and revokeAccess have a client from
            // the first click.
            signInClient = buildSignInClient();
            accountEmailText = rootView.findViewById(R.id.accountEmail);
            backupListView = rootView.findViewById(R.id.backupListView);
            storageHeaderText = rootView.findViewById(R.id.storageHeader);
            storageLayout = rootView.findViewById(R.id.storageLayout);
            usedText = rootView.findViewById(R.id.usedText);
            freeText = rootView.findViewById(R.id.freeText);
            totalText = rootView.findViewById(R.id.totalText);
            storageIndicator = rootView.findViewById(R.id.storageIndicator);
            backupSummaryText = rootView.findViewById(R.id.backupSummary);
            proBanner = rootView.findViewById(R.id.proBanner);
            if(Utility.isProUser()){
                proBanner.setVisibility(View.VISIBLE);
            }else{
                proBanner.setVisibility(View.GONE);
            }
            progressBar = rootView.findViewById(R.id.progressBar);
            statusText = rootView.findViewById(R.id.statusText);
            signInButton = rootView.findViewById(R.id.sign_in_button);
            signInLayout = rootView.findViewById(R.id.signInLayout);
            signedInActionsLayout = rootView.findViewById(R.id.signedInActions);
            signedInLayout = rootView.findViewById(R.id.signedInLayout);
            signOutLink = rootView.findViewById(R.id.signOut);
            revokeAccessLink = rootView.findViewById(R.id.revokeAccess);
            // Underlines both links. The revoke link's flags are taken from the sign-out link.
            signOutLink.setPaintFlags(signOutLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            revokeAccessLink.setPaintFlags(signOutLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });
            signOutLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        signOut();
                    }catch(Exception e){

                    }
                }
            });
            revokeAccessLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        revokeAccess();
                    }catch(Exception e){

                    }
                }
            });
            MaterialButton backupNowButton = rootView.findViewById(R.id.backupNow);
            // Makes a local backup through BackupRestoreDialog, then uploads it into Backup with
            // bak=true so the local copy is removed afterwards. Without a known Backup folder, the
            // new backup stays local.
            backupNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BackupRestoreDialog backupManager = new BackupRestoreDialog(activity);
                    backupManager.showBackupDialog(new BackupResultListener() {
                        @Override
                        public void onResult(final BackupRestoreMethodResult her) {
                            if(her.success){
                                if(backupFile!=null){
                                    try{
                                        // Posted to the UI thread because uploadFileReplace
                                        // updates views directly.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    uploadFileReplace(activity, driveService,
                                                            backupFile,her.file,true);
                                                }catch(Exception e){
                                                    Utility.handleException(e);
                                                }
                                            }
                                        });
                                    }catch(Exception e){
                                        Utility.handleException(e);
                                    }
                                }
                            }
                        }
                    });
                }
            });
            MaterialButton saveToBackupListButton = rootView.findViewById(R.id.saveToBackupList);
            // Non-pro users get the upgrade prompt. Pro users pick a local file, which comes back
            // under request code 23.
            saveToBackupListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if (!Utility.isProUser())
                        {
                            Utility.showProUpgrade(
                                    activity, Utility.pro_upgrade_type.google_drive_backup);
                        }else{
                            openFilePicker();
                        }
                    }catch(Exception ex){
                    }
                }
            });
        }catch(Exception ex){
            Utility.handleException(ex);
        }
        // When the view is built before the fragment is resumed, onResume runs the sign-in check
        // instead.
        if(isResumed()){
            checkSignIn();
        }
        return rootView;
    }
    /*
    Drops the reference to the local backup list listener when the fragment is detached
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        localListener=null;
    }
    @Override
    public void onPause()
    {
        super.onPause();
        try{
            // Stops the shimmer while the tab is paused. updateAccountUi restarts it on the next
            // sign-in check.
            loadingShimmer.stopShimmer();
        }catch(Exception e){

        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Non-pro users are moved to tab 0 and shown the upgrade prompt.
        if(Utility.isProUser()==false){
            try{
                activity.selectTabAndPage(0);
                //Show the pro upgrade prompt
                Utility.showProUpgrade(
                        activity,
                        Utility.pro_upgrade_type.google_drive_backup);
            }catch(Exception ex){
                Utility.handleException(ex);
            }
        }else{
            // checkSignIn runs only while Utility.debugMode is false. The flag is then set to
            // true, so later resumes skip the check until something clears it.
            if(!Utility.debugMode){
                checkSignIn();
            }
            Utility.isDebugMode = false;
            Utility.debugMode = true;
            //Log the screen name
            AnalyticsLogger.logScreenView("GoogleDrive","BackupRestore");
        }
    }
    //Logs the call through SafeDK and skips a null intent
    public static void safedkStartActivityForResult(Fragment fragment, Intent intent, int requestCode)
    {
        // Request codes passed through here are 52 for sign-in and 23 for the document picker.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
