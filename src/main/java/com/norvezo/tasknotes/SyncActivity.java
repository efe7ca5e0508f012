/*
 * Runs the sync screen, where a pro user accepts the sync terms, signs in with Google for the
 * drive.file scope, sees Drive storage usage, toggles four sync settings and starts a foreground
 * sync service. onCreate applies the theme, loads the first settings row, binds views and
 * listeners, creates the folder migrator, restores any cached Google account and registers the
 * sign-in launcher. The sync button runs a chain: folder migration, then the checks in
 * checkPrerequisites, then the notification-permission step, then building the upload cache, and
 * finally starting SyncForegroundService. The service reports back through local broadcasts, which
 * the receivers turn into toasts, dialogs and the progress card. When the user goes back, the
 * activity returns flags telling the caller whether settings changed or a sync completed.
 */
package com.norvezo.tasknotes;

import animation.RotationAnimator;
import app.sync.callback.ResultCallback;
import app.sync.callback.SyncBroadcastLogCallback;
import app.sync.callback.SyncLogCallback;
import sync.TaskSyncState;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import app.drive.DriveTaskClient;
import backup.TaskNotesFolderMigrator;
import app.tasknotes.rx.RepoActions;
import app.sync.SyncManager;
import app.sync.SyncOperations;
import app.rx.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import app.analytics.LocaleInfo;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.mediation.ads.MaxAdView;
import com.norvezo.tasknotes.sync.enums.FolderType;
import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.models.SyncBroadcastLogItem;
import com.norvezo.tasknotes.sync.services.SyncForegroundService;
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
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.safedk.android.utils.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SyncActivity extends LocalizationAppCompatActivity{

    /**
     * Request code handed to PermissionHelper for the notification permission;
     * onRequestPermissionsResult gives it no special branch, so its result goes to the superclass.
     */
    private static final int PREFLIGHT_NOTIFICATION_REQUEST_CODE = 83;
    /**
     * OAuth scope requested by buildSignInClient and also used for the Drive credential in
     * applyAccount; the two must match or the credential asks for a scope the user never granted.
     */
    private static final String SYNC_SCOPE = "https://www.googleapis.com/auth/drive.file";

    /**
     * Set only by applyAccount: true once a Drive client is built for an account, false after
     * sign-out, revoke or a failed sign-in.
     */
    boolean signedIn = false;

    /**
     * Built only in initSyncIfSignedIn, which runs only for pro users who accepted the terms;
     * launchSignIn, signOut and revokeAccess all dereference it.
     */
    GoogleSignInClient signInClient;

    /**
     * Registered in onCreate by registerSignInLauncher; its result goes through handleSignInIntent
     * to applyAccount.
     */
    ActivityResultLauncher signInLauncher;
    /**
     * Rebuilt by applyAccount for each signed-in account; loadStorageQuota reads the quota through
     * it.
     */
    private DriveTaskClient driveService;

    /**
     * Banner ad view created in bindViews and destroyed in onDestroy.
     */
    private MaxAdView adView;

    TaskNotesDatabase settingsStore;
    /**
     * The first settings row from loadAll; the four switches write their flags into it and save it
     * immediately.
     */
    TaskNotesDatabase.Settings2 settings;

    private LinearLayout accountHintLayout;
    private CheckBox termsCheckBox;
    private CheckBox readMeCheckBox;
    private TextView termsLink;
    private TextView readMeLink;

    private SignInButton signInButton;
    ImageView lockIconLeft;
    ImageView lockIconRight;

    /**
     * Handles the sync_complete broadcast by marking a sync as performed unless told otherwise,
     * and by always hiding the progress card.
     */
    private BroadcastReceiver syncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldRefreshData = true;
            // A missing ShouldRefreshData extra and the default of getBooleanExtra both give true,
            // so only an explicit false skips markSyncPerformed.
            if(intent.hasExtra("ShouldRefreshData"))
                shouldRefreshData = intent.getBooleanExtra("ShouldRefreshData", true);
            if(shouldRefreshData) {
                markSyncPerformed();
            }
            hideProgress();
        }
    };

    /**
     * Created in createSyncEngine; applyAccount uses its driveHelper, so it has to exist before
     * any account is applied.
     */
    SyncManager syncEngine;
    /**
     * Becomes true once a completed sync asks for a data refresh; onBackPressed then adds
     * syncPerformed to the result intent.
     */
    private boolean syncPerformed = false;
    /**
     * Set by any of the four settings switches; onBackPressed then adds settingsChangedInSync to
     * the result intent.
     */
    private boolean settingsChanged = false;

    TextView statusText;
    ProgressBar progressBar;
    ImageView syncIcon;

    /**
     * Migrates folders before a sync and also receives permission results for request code 92.
     */
    TaskNotesFolderMigrator folderSyncManager;
    CardView progressCard;

    LinearLayout syncOptionsLayout;
    LinearLayout syncExtrasLayout;
    MaterialButton syncButton;

    Toolbar toolbar;

    ImageView closeProgressButton;
    /**
     * Stays null until bindViews creates it, so the callers check it before starting or stopping
     * it.
     */
    RotationAnimator progressAnimator = null;

    TextView accountEmailText;
    TextView storageSummaryText;
    ConstraintLayout storageLayout;
    TextView storageUsedText;
    TextView storageFreeText;
    TextView storageLimitText;
    TextView storageBar;
    LinearLayout signedOutLayout;
    LinearLayout signedInLayout;
    TextView signOutButton;
    TextView revokeAccessLink;

    /**
     * Holds the email of the signed-in account; updateSignedInUi clears it to null on sign-out.
     */
    private String accountEmail = null;

    /**
     * Disposed in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Asks for the default sign-in plus the email and the drive.file scope. The same options
     * object is given to GoogleSignIn.getClient, so the silent and the interactive sign-in request
     * the same consent.
     */
    private @NonNull GoogleSignInClient buildSignInClient() {

        GoogleSignInOptions opts =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(SYNC_SCOPE))
                        .requestEmail()
                        .build();

        return GoogleSignIn.getClient(this, opts);
    }

    /**
     * Parses the sign-in result asynchronously. On success the account goes to applyAccount
     * through onAccountSelected; on failure onSignInFailed switches the screen to its signed-out
     * state.
     */
    private void handleSignInIntent(Intent intent) {

        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(this::onAccountSelected)
                .addOnFailureListener(this::onSignInFailed);
    }

    /**
     * Looks for the service by fully qualified class name among the running services the
     * ActivityManager reports. A SecurityException is handled and counts as not running.
     */
    private boolean isServiceRunning(Class serviceClass) {

        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (SecurityException ex){
            Utility.handleException(ex);
        }
        return false;
    }


    /**
     * Does anything only for pro users with the terms accepted. The sync engine is created before
     * signInSilently because applyAccount calls syncEngine.driveHelper. With makeUserSignIfNot set
     * and no cached account, it opens the interactive sign-in.
     */
    private void initSyncIfSignedIn(boolean makeUserSignIfNot) {

        if (Utility.isProUser() && hasSyncSetup()) {
            createSyncEngine();
            signInClient = buildSignInClient();
            signInSilently(makeUserSignIfNot);
        }
    }

    /**
     * The locale query from LocaleInfo is appended to the URL, so the page can open in the user's
     * language.
     */
    private void openTerms(View v){
        openUrl("https://www.appmaker.example/sync/task-notes-sync-terms-and-conditions.html" + LocaleInfo.getLocaleQuery());
    }

    private void openReadMe(View v){
        openUrl("https://www.appmaker.example/sync/task-notes-sync-read-me.html" + LocaleInfo.getLocaleQuery());
    }

    /**
     * Must run after settings is loaded, because it reads the four sync flags from settings to set
     * the initial state of the switches.
     */
    private void bindViews() {

        adView = AdBannerHelper.initBannerAd(this);

        accountHintLayout = findViewById(R.id.account_hint_layout);

        termsCheckBox = findViewById(R.id.terms_checkbox);
        readMeCheckBox = findViewById(R.id.readme_checkbox);
        termsLink = findViewById(R.id.terms_link);
        readMeLink = findViewById(R.id.readme_link);
        termsLink.setOnClickListener(view -> openTerms(view));
        readMeLink.setOnClickListener(view -> openReadMe(view));

        // Underlines both links; any failure while setting the paint flags is ignored, so the
        // links stay clickable even without the underline.
        try{
            termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }catch (Exception ex){ }
        try{
            readMeLink.setPaintFlags(readMeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }catch (Exception ex){ }

        lockIconLeft = findViewById(R.id.lock_icon_left);
        lockIconRight = findViewById(R.id.lock_icon_right);

        signInButton = findViewById(R.id.sync_button);
        // Non-pro users get the upgrade screen. A pro user who has not accepted the terms must
        // tick both checkboxes: sync is then marked enabled and sign-in is forced. If either box
        // is unticked, an alert names what is missing. A pro user who already accepted the terms
        // goes straight to the interactive sign-in.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utility.isProUser() == false){
                    Utility.showProUpgrade(SyncActivity.this, Utility.pro_upgrade_type.direct_purchase);
                }else {
                    if (hasSyncSetup() == false) {
                        if (termsCheckBox.isChecked() && readMeCheckBox.isChecked()) {
                            setSyncEnabled(true);
                            initSyncIfSignedIn(true);
                        }else{
                            // With both boxes unticked the message is the terms error, a newline,
                            // then the read-me error; with only the read-me box unticked it is the
                            // read-me error alone, with no leading newline.
                            StringBuilder msg = new StringBuilder();
                            if (termsCheckBox.isChecked() == false) {
                                msg.append(getString(R.string.sync_terms_error_msg));
                            }
                            if (readMeCheckBox.isChecked() == false) {
                                if (msg.toString().isEmpty() == false) {
                                    msg.append("\n");
                                }
                                msg.append(getString(R.string.error_sync_requirement_not_read));
                            }
                            Utility.showAlertDialog(SyncActivity.this, getString(R.string.sync_service_not_enabled), msg.toString());
                        }
                    } else {
                        // Depends on signInClient, which onCreate built through initSyncIfSignedIn
                        // because the terms were already accepted.
                        startSignIn();
                    }
                }
            }
        });

        accountEmailText = findViewById(R.id.sync_account_email);
        storageSummaryText = findViewById(R.id.sync_storage_usage);
        storageLayout = findViewById(R.id.sync_usage_bar);
        storageUsedText = findViewById(R.id.sync_usage_text_used);
        storageFreeText = findViewById(R.id.sync_usage_text);
        storageLimitText = findViewById(R.id.sync_usage_text_limit);
        storageBar = findViewById(R.id.sync_usage_seek);

        signedOutLayout = findViewById(R.id.sync_signout_layout);
        signedInLayout = findViewById(R.id.sync_signedin_layout);
        signOutButton = findViewById(R.id.sign_out_button);
        revokeAccessLink = findViewById(R.id.revoke_access_button);
        // Both links take their paint flags from signOutButton, with underline and anti-aliasing
        // added.
        signOutButton.setPaintFlags(signOutButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        revokeAccessLink.setPaintFlags(signOutButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Exceptions from signOut are swallowed, so the click does nothing if signInClient was
        // never built.
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    signOut();
                }catch (Exception e){
                }
            }
        });

        revokeAccessLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    revokeAccess();
                }catch (Exception e){
                }
            }
        });

        syncIcon = findViewById(R.id.syncIcon);
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.msg);
        closeProgressButton = findViewById(R.id.close_button);
        progressCard = findViewById(R.id.progressCard);

        closeProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideProgress();
            }
        });

        // Spins the sync icon; handleSyncLog starts it for progress logs and hideProgress stops
        // it.
        progressAnimator = new RotationAnimator(this, syncIcon);
        progressAnimator.setImage(getDrawable(R.drawable.ic_sync_rotating_icon));
        progressAnimator.setSpeed(1f);

        // Six local broadcast actions are registered, each in its own try block so that one
        // failure does not skip the rest; onDestroy unregisters the same six receivers.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(syncCompleteReceiver, new IntentFilter("com.norvezo.tasknotes.sync_complete"));
        } catch (Exception e) { }

        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(loginFailedReceiver, new IntentFilter("com.norvezo.tasknotes.sync_login_failed"));
        } catch (Exception e) { }

        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(dbVersionMismatchReceiver, new IntentFilter("com.norvezo.tasknotes.sync_db_version_mismatched"));
        } catch (Exception e) { }

        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(alreadyInProgressReceiver, new IntentFilter("com.norvezo.tasknotes.sync_already_in_progress"));
        } catch (Exception e) { }

        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(alreadySyncedReceiver, new IntentFilter("com.norvezo.tasknotes.already_synced"));
        } catch (Exception e) { }

        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(syncLogReceiver, new IntentFilter("com.norvezo.tasknotes.sync_log_broadcast"));
        } catch (Exception e) { }


        // The options and extras sections are shown only to pro users and are removed from the
        // layout for everyone else.
        syncOptionsLayout = findViewById(R.id.syncOptionsLayout);
        if(Utility.isProUser())
            syncOptionsLayout.setVisibility(View.VISIBLE);
        else
            syncOptionsLayout.setVisibility(View.GONE);

        syncExtrasLayout = findViewById(R.id.syncExtrasLayout);
        if(Utility.isProUser())
            syncExtrasLayout.setVisibility(View.VISIBLE);
        else
            syncExtrasLayout.setVisibility(View.GONE);

        syncButton = findViewById(R.id.syncButton);

        // Pro users start the whole flow through startSyncFlow; anyone else sees the upgrade
        // offer.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(Utility.isProUser() == false){
                        Utility.showProUpgrade(SyncActivity.this, Utility.pro_upgrade_type.direct_purchase);
                    }else {
                        startSyncFlow();
                    }
                }catch (Exception ex){
                    Utility.handleException(ex);
                }
            }
        });

        SwitchMaterial switch_enable_sync = findViewById(R.id.switch_enable_sync);

        SwitchMaterial switch_sync_switch_enable = findViewById(R.id.switch_sync_switch_enable);

        SwitchMaterial switch_stop_sync_alarm = findViewById(R.id.switch_stop_sync_alarm);

        SwitchMaterial switch_sync_sync_settings = findViewById(R.id.switch_sync_sync_settings);

        // A stored value of 1 means on; any other value shows the switch as off. The switches are
        // set before their listeners are attached, so loading them does not set settingsChanged.
        if(settings.autoSync == 1){
            switch_enable_sync.setChecked(true);
        }else{
            switch_enable_sync.setChecked(false);
        }
        if(settings.syncAttachments == 1){
            switch_sync_switch_enable.setChecked(true);
        }else{
            switch_sync_switch_enable.setChecked(false);
        }
        if(settings.disableSyncedAlarms == 1){
            switch_stop_sync_alarm.setChecked(true);
        }else{
            switch_stop_sync_alarm.setChecked(false);
        }

        if(settings.syncSettings == 1){
            switch_sync_sync_settings.setChecked(true);
        }else{
            switch_sync_sync_settings.setChecked(false);
        }

        // Each of the four switches follows the same pattern: write 1 or 0 into settings, save the
        // row, publish the same object as Utility.currentSettings and set settingsChanged.
        switch_enable_sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    settings.autoSync = 1;
                }else{
                    settings.autoSync = 0;
                }
                settings.save();
                Utility.currentSettings = settings;
                settingsChanged = true;
            }
        });

        switch_sync_switch_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    settings.syncAttachments = 1;
                }else{
                    settings.syncAttachments = 0;
                }
                settings.save();
                Utility.currentSettings = settings;
                settingsChanged = true;
            }
        });

        switch_stop_sync_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    settings.disableSyncedAlarms = 1;
                }else{
                    settings.disableSyncedAlarms = 0;
                }
                settings.save();
                Utility.currentSettings = settings;
                settingsChanged = true;
            }
        });

        switch_sync_sync_settings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    settings.syncSettings = 1;
                }else{
                    settings.syncSettings = 0;
                }
                settings.save();
                Utility.currentSettings = settings;
                settingsChanged = true;
            }
        });

        // Pro users get the switches enabled and the lock icons hidden, and see the account hint
        // only if they have not yet accepted the terms. Everyone else gets disabled switches, the
        // lock icons and no hint.
        if(Utility.isProUser()){
            if(hasSyncSetup() == false) {
                accountHintLayout.setVisibility(View.VISIBLE);
            }

            switch_enable_sync.setEnabled(true);
            switch_sync_switch_enable.setEnabled(true);
            switch_stop_sync_alarm.setEnabled(true);
            switch_sync_sync_settings.setEnabled(true);

            lockIconLeft.setVisibility(View.GONE);
            lockIconRight.setVisibility(View.GONE);
        }else{
            accountHintLayout.setVisibility(View.GONE);

            switch_enable_sync.setEnabled(false);
            switch_sync_switch_enable.setEnabled(false);
            switch_stop_sync_alarm.setEnabled(false);
            switch_sync_sync_settings.setEnabled(false);

            lockIconLeft.setVisibility(View.VISIBLE);
            lockIconRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores acceptance of the sync terms through PreferencesHelper; hasSyncSetup reads the same
     * flag back.
     */
    private void setSyncEnabled(boolean enabled){
        new PreferencesHelper(this).setSyncTermsAccepted(enabled);
    }

    private boolean hasSyncSetup(){
        return new PreferencesHelper(this).isSyncTermsAccepted();
    }

    /**
     * Shows a short login-failed toast when the service broadcasts sync_login_failed.
     */
    private BroadcastReceiver loginFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(getApplicationContext(), getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Used when the sync data was written by a newer database version: shows a toast and then a
     * dialog telling the user to upgrade.
     */
    private BroadcastReceiver dbVersionMismatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(getApplicationContext(), getString(R.string.error_sync_repo_db_version_mismatch), Toast.LENGTH_SHORT).show();

            Utility.showAlertDialog(SyncActivity.this, getString(R.string.sync_name), getString(R.string.syncerror_activity_upgrade));
        }
    };
    /**
     * Shows a toast when the service reports that a sync is already running.
     */
    private BroadcastReceiver alreadyInProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(getApplicationContext(), getString(R.string.error_sync_already_in_progress), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Shows a toast when the service finds no new data to sync.
     */
    private BroadcastReceiver alreadySyncedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Toast.makeText(getApplicationContext(), getString(R.string.error_already_synced_no_new_data), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Takes the SyncBroadcastLogItem stored under logItemKey and passes it to handleSyncLog. A
     * missing extra gives null, which handleSyncLog ignores.
     */
    private BroadcastReceiver syncLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                SyncBroadcastLogItem logItem = (SyncBroadcastLogItem) intent.getParcelableExtra("logItemKey");
                handleSyncLog(logItem);
            }catch (Exception ex){
                Utility.handleException(ex);
            }
        }
    };

    /**
     * Creates the engine with a log callback whose methods are all empty. This screen builds its
     * progress display from the syncLogReceiver broadcasts instead of from this callback.
     */
    private void createSyncEngine(){

        syncEngine = new SyncManager(getApplicationContext(), new SyncBroadcastLogCallback() {
            @Override
            public void onLogMessage(SyncBroadcastLogType type, String message) { }

            @Override
            public void onLog(SyncBroadcastLogType type, int syncedCount, String message) { }

            @Override
            public void onLogCounted(SyncBroadcastLogType type, int syncedCount, int totalCount, String message) { }
        });
    }

    /**
     * If SyncForegroundService is already running, it toasts and returns without starting a second
     * one. Otherwise it builds the sync cache on the Schedulers pool and starts the service on the
     * main thread once the cache is ready; a cache error produces a toast instead.
     */
    private void startSyncService(){

        try {
            try {
                if (isServiceRunning(SyncForegroundService.class)) {
                    Toast.makeText(SyncActivity.this, getString(R.string.sync_service_already_running), Toast.LENGTH_SHORT).show();
                    return;
                }
            }catch (Exception ex){
                Utility.handleException(ex);
            }

            // The service is started with the START_FOREGROUND_SERVICE action set on the intent.
            Intent startIntent = new Intent(SyncActivity.this, SyncForegroundService.class);
            startIntent.setAction("START_FOREGROUND_SERVICE");
            // The sync's attachment scan reads the upload cache: it is built first, as the main screen's sync does.
            SyncOperations.initSyncCache(getApplicationContext(), true).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                // From Android 8 on, a service meant to run in the foreground is started with
                // startForegroundService; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    androidx.core.content.ContextCompat.startForegroundService(SyncActivity.this, startIntent);
                } else {
                    startService(startIntent);
                }
            }, error -> Toast.makeText(getApplicationContext(), getString(R.string.error_starting_sync_service) + ": " + error.getMessage(), Toast.LENGTH_SHORT).show());
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), getString(R.string.error_starting_sync_service) + ": " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores logs whose item, type or message is null. Any of the nine end or progress-file types
     * hides the progress card. Every other type shows the card, spins the icon, adjusts the bar
     * for attachment transfer events and displays the text for that type.
     */
    private void handleSyncLog(SyncBroadcastLogItem log){

        try {
            if(log != null && log.getType() != null && log.getMessage() != null) {
                if ((log.getType() == SyncBroadcastLogType.SyncEnd_Success) ||
                        (log.getType() == SyncBroadcastLogType.Sync_WrittenSyncProgressFileOnSyncEnd) ||
                        (log.getType() == SyncBroadcastLogType.Sync_WrittenSyncProgressFileOnRestorePreviousProgress) ||
                        (log.getType() == SyncBroadcastLogType.SyncEnd_Error_LoginFailed) ||
                        (log.getType() == SyncBroadcastLogType.SyncEnd_Error_SyncAlreadyInProgress) ||
                        (log.getType() == SyncBroadcastLogType.SyncEnd_Error_AlreadySyncedNoNewData) ||
                        (log.getType() == SyncBroadcastLogType.SyncEnd_Error_SyncRepoDbVersionHigher) ||
                        (log.getType() == SyncBroadcastLogType.SyncEnd_Error_StoppedByUser) ||
                        (log.getType() == SyncBroadcastLogType.SyncEnd_Error_OtherError)) {
                    hideProgress();
                } else {
                    if (progressAnimator != null) {
                        progressAnimator.start();
                    }
                    if (progressCard.getVisibility() != View.VISIBLE) {
                        progressCard.setVisibility(View.VISIBLE);
                    }
                    // The status text comes from the log type through Utility.describeSyncType,
                    // not from the log's own message.
                    String logMsg = Utility.describeSyncType(getApplicationContext(), log.getType());
                    switch (log.getType()){
                        // Starting uploads or downloads resets the bar to 0 with the announced
                        // count as its maximum. For example, 4 uploads gives max 4, and a count of
                        // 0 leaves the bar as it was.
                        case Sync_AttachmentUploadInitiate_WithCount:
                            showProgressMax(log.getCount());
                            break;
                        // Successful and failed transfers update the bar the same way, so a failed
                        // attachment still moves the progress on.
                        case Sync_AttachmentUploaded:
                            updateProgress(log.getCount(), log.getTotal());
                            break;
                        case Sync_Error_AttachmentUploadFailed:
                            updateProgress(log.getCount(), log.getTotal());
                            break;
                        // Once all uploads or downloads are processed, the bar is removed from the
                        // layout until the next transfer phase shows it again.
                        case Sync_AllAttachmentUploadsAreProcessed:
                            progressBar.setVisibility(View.GONE);
                            break;
                        case Sync_AttachmentDownloadInitiate_WithCount:
                            showProgressMax(log.getCount());
                            break;
                        case Sync_AttachmentDownloaded:
                            updateProgress(log.getCount(), log.getTotal());
                            break;
                        case Sync_Error_AttachmentDownloadFailed:
                            updateProgress(log.getCount(), log.getTotal());
                            break;
                        case Sync_AllAttachmentDownloadsAreProcessed:
                            progressBar.setVisibility(View.GONE);
                            break;
                    }
                    statusText.setText(logMsg);
                }
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * For example, amount 5 sets progress 0, max 5 and makes the bar visible. An amount of 0 or
     * less changes nothing.
     */
    private void showProgressMax(int amount){
        if(amount > 0) {
            try {
                progressBar.setProgress(0);
                progressBar.setMax(amount);
                progressBar.setVisibility(View.VISIBLE);
            }catch (Exception ex){
                Utility.handleException(ex);
            }
        }
    }

    /**
     * A bar that was hidden is shown again with its maximum taken from count. The progress is then
     * set from total. For example, with the bar gone, count 3 and total 1 give max 3 and progress
     * 1.
     */
    private void updateProgress(int count, int total){

        try {
            if(progressBar != null && progressBar.getVisibility() == View.GONE){
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(count);
            }

            progressBar.setProgress(total);
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Always unticks both terms checkboxes. When signed in, it records the terms as accepted,
     * shows the account layout and the sign-out and revoke links, and hides the sign-in button.
     * When signed out, it does the reverse and clears the stored email.
     */
    private void updateSignedInUi(boolean signedIn, String email) {

        try {
            termsCheckBox.setChecked(false);
            readMeCheckBox.setChecked(false);
            if (signedIn) {

                // A successful sign-in counts as acceptance of the terms, so a later visit to the
                // screen goes straight to the signed-in path.
                setSyncEnabled(true);

                accountHintLayout.setVisibility(View.GONE);

                signedInLayout.setVisibility(View.VISIBLE);

                accountEmail = email;
                accountEmailText.setText(email);

                signInButton.setVisibility(View.GONE);

                signedOutLayout.setVisibility(View.GONE);

                signOutButton.setVisibility(View.VISIBLE);

                revokeAccessLink.setVisibility(View.VISIBLE);
            } else {

                signedInLayout.setVisibility(View.GONE);

                accountEmail = null;
                accountEmailText.setText("");

                signOutButton.setVisibility(View.GONE);
                revokeAccessLink.setVisibility(View.GONE);

                signInButton.setVisibility(View.VISIBLE);

                signedOutLayout.setVisibility(View.VISIBLE);
            }

        }catch (Exception ex){
            Utility.handleException(ex);
            Toast.makeText(this, Utility.truncateText(ex.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When signed in, it fills the summary line and the used and free labels and sets the bar's
     * width as a share of its constraint. When signed out, it hides the storage views and clears
     * the summary.
     */
    private void updateStorageUi(boolean signedIn, String freeText, float freePercentRatio, String storageLimitText, String storageUsedText) {

        try {
            if (signedIn) {

                storageSummaryText.setVisibility(View.VISIBLE);
                storageLayout.setVisibility(View.VISIBLE);

                this.storageSummaryText.setText(getString(R.string.sync_used_amount_top_text) + " " + storageLimitText + " - " + getString(R.string.available) + " " + freeText);

                this.storageUsedText.setText(storageUsedText);
                this.storageFreeText.setText(freeText);
                float percent = freePercentRatio;
                // The ratio is capped at 0.99. For example, a nearly empty drive with a ratio of
                // 1.0 draws the bar at 0.99 of the width.
                if(percent > 0.99)
                    percent = 0.99f;
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) this.storageBar.getLayoutParams();
                params.matchConstraintPercentWidth = percent;
                this.storageBar.setLayoutParams(params);
            } else {
                storageSummaryText.setVisibility(View.GONE);
                storageLayout.setVisibility(View.GONE);

                this.storageSummaryText.setText("");
            }
        }catch (Exception ex){
            Utility.handleException(ex);
            Toast.makeText(this, Utility.truncateText(ex.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the sync only if the terms are accepted and a Google account is cached. The sign-in
     * check comes first, so when both are missing only the login-failed toast appears.
     */
    private void checkPrerequisites(){

        try {
            boolean hasSyncSetup = hasSyncSetup();
            boolean isSignedInGoogle = isSignedInToGoogle();

            if (hasSyncSetup && isSignedInGoogle) {
                confirmStartSync();
            } else {

                //not ready
                if (isSignedInGoogle == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sync_name) + " - " + getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
                } else if (hasSyncSetup == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sync_name) + " - " + getString(R.string.missing_task_df), Toast.LENGTH_SHORT).show();
                }
            }

        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Entry point of the sync button. Folder migration runs first, and the remaining checks
     * continue from its completion callback.
     */
    private void startSyncFlow()
    {
        try {

            prepareFolders(false);

        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * When PermissionHelper returns true, the caller starts the sync service at once.
     */
    private boolean requestNotificationPermission() {

        return PermissionHelper.requestNotificationPermission(SyncActivity.this, PREFLIGHT_NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Only Android 13 and later have a runtime notification permission, so earlier versions always
     * report it as granted.
     */
    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Before Android 13 no runtime permission is needed
        return true;
    }

    /**
     * With the permission granted, the service starts immediately. Without it, a dialog explains
     * why it is needed: OK requests the permission and starts the sync only if the request returns
     * true, while Cancel does nothing.
     */
    private void confirmStartSync() {

        try {
            if (hasNotificationPermission()) {
                startSyncService();
            } else {

                AlertDialog.Builder dialog = new MaterialAlertDialogBuilder(this);
                dialog.setTitle(getString(R.string.sync_name));
                dialog.setMessage(getString(R.string.notification_permission_required_msg));
                dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (requestNotificationPermission()) {
                            startSyncService();
                        }
                    }
                });
                AlertDialog dlg = dialog.create();
                dlg.show();
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Runs the migration for FolderType.Sync and calls checkPrerequisites only from onDone, so the
     * sync never starts before the migration finishes.
     */
    private void prepareFolders(boolean providersChanged) {

        folderSyncManager.startTaskNotesMigration(FolderType.Sync, providersChanged, new CompletionCallback() {
            @Override
            public void onDone() {

                //now we can check prerequisites and start sync if all good.
                checkPrerequisites();
            }
        });
    }

    /**
     * Relies on the account GoogleSignIn cached from the last sign-in; if there is none, or the
     * lookup throws, the answer is false.
     */
    public boolean isSignedInToGoogle(){
        try {
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            if (acct != null) {
                return true;
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
        return false;
    }

    /**
     * If applying the account throws, the screen falls back to its signed-out state.
     */
    private void onAccountSelected(GoogleSignInAccount account){

        try {
            applyAccount(account);
        }catch(Exception e){
            applyAccount(null);
        }
    }

    private void onSignInFailed(Exception e){

        applyAccount(null);
    }

    /**
     * A cached account is applied without any user interaction. Only when there is no cached
     * account and the flag is set does the interactive sign-in open.
     */
    public void signInSilently(boolean makeUserAcceptIfNot)
    {

        try {

            GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(getApplicationContext());

            if (last != null) {
                applyAccount(last);
            }
            if (last == null && makeUserAcceptIfNot) {
                startSignIn();
            }
        }catch (Exception e){
            Utility.handleException(e);
        }
    }

    /**
     * Fetches the quota asynchronously. Success goes to updateStorageInfo; failures go to
     * ignoreDriveError, so the storage views keep whatever they showed before.
     */
    public void loadStorageQuota() {

        try {
            driveService.getStorageQuotaAsync()
                    .addOnSuccessListener(this::updateStorageInfo)
                    .addOnFailureListener(SyncActivity::ignoreDriveError);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Writes a debug line through Logger and then starts the activity; a null intent returns
     * before anything starts.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    /**
     * Opens the URL in a view activity and plays the slide-in transition; failures are passed to
     * Utility.handleException.
     */
    private void openUrl(String url){

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, browserIntent);
            SyncActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Public entry to the interactive sign-in, used by the sign-in button and by signInSilently.
     */
    public void startSignIn() {

        launchSignIn();
    }

    /**
     * Needs both signInClient and signInLauncher. Any exception, such as a client that was never
     * built, is swallowed, so the sign-in simply does not open.
     */
    private void launchSignIn() {

        try {
            signInLauncher.launch(signInClient.getSignInIntent());
        } catch (Exception e) {}
    }

    /**
     * Returns without changes when the About object, its quota or the limit is null. Otherwise it
     * formats the limit, used and free sizes and passes them, with the free ratio, to
     * updateStorageUi.
     */
    private void updateStorageInfo(About about) {

        if (about == null) return;
        try {
            About.StorageQuota quota = about.getStorageQuota();
            if (quota == null) return;

            Long limit = quota.getLimit();   // total
            Long used  = quota.getUsage();   // used

            if (limit == null) return;

            // For example, a limit of 15 GB with 5 GB used gives 10 GB free and a ratio of about
            // 0.667.
            long free = limit - used;
            float freePercentRatio = (float)free / (float)limit.longValue();// this is the free amount over the max amount (can be used as ratio for Bar UI)

            String storageLimitText = Utility.formatFileSize(getApplicationContext(), limit);
            String storageUsedText = Utility.formatFileSize(getApplicationContext(), used);
            String freeText = Utility.formatFileSize(getApplicationContext(), free);

            updateStorageUi(true, freeText, freePercentRatio, storageLimitText, storageUsedText);
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * A non-null account gets an OAuth credential with the drive.file scope and a Drive client.
     * Its root URL comes from the drive_root_url preference, defaulting to Drive.DEFAULT_ROOT_URL.
     * The Drive client is wrapped in DriveTaskClient, the engine is asked to find the data folder,
     * and then the UI and the quota are refreshed.
     */
    private void applyAccount(@Nullable GoogleSignInAccount acct)
    {
        try {
            if (acct != null) {

                Collection<String> scopes = Arrays.asList(SYNC_SCOPE);
                GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(getApplicationContext(), scopes);
                cred.setSelectedAccount(acct.getAccount());

                Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), cred)
                        .setApplicationName("Task Notes")
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .build();

                this.driveService = new DriveTaskClient(drive);

                // Both callbacks are empty, so the search for the data folder does not affect this
                // screen's state either way.
                syncEngine.driveHelper.findDataFolder(new ResultCallback() {
                    @Override
                    public void onComplete(boolean b) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                }, new SyncLogCallback() {
                    @Override
                    public void onMessage(String message) {
                    }
                    @Override
                    public void onEntryUpdated(boolean isFound, String filesCount, String id, String name) {
                    }
                    @Override
                    public void onEntryLogged(boolean isFolder, String filesCount, String id, String name) {
                    }
                });

                // The flag is set before the UI update and the quota request that follow.
                signedIn = true;

                updateSignedInUi(true, acct.getEmail());
                loadStorageQuota();
            } else {
                signedIn = false;

                updateSignedInUi(false, null);

                // Clears the static remote file held by TaskSyncState when no account is signed
                // in.
                TaskSyncState.remoteFile = null;
                updateStorageUi(false,null,0f,null,null);
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Target of the method reference in loadStorageQuota; quota errors are dropped on purpose.
     */
    private static void ignoreDriveError(Exception e) {  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always returns RESULT_OK. The settingsChangedInSync and syncPerformed extras are added only
     * when their flags are true, so the caller should treat a missing extra as false.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        if(settingsChanged)
            intent.putExtra("settingsChangedInSync", true);
        if(syncPerformed) {
            intent.putExtra("syncPerformed", true);
        }
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.left_right2, R.anim.hold);
    }

    /**
     * The order matters: the theme is applied before the layout is set, and the settings row is
     * loaded before bindViews reads it. The engine and sign-in client exist before any account is
     * applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Apply theme first
            ThemeHelper.applyTheme(this, true);

            setContentView(R.layout.activity_sync);

            setTitle(getString(R.string.sync_name));

            toolbar = findViewById(R.id.toolbar);
            try {
                setSupportActionBar(toolbar);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // Font size fix
            try {
                // Assumes the toolbar's first child is its title TextView; if the cast fails, it
                // is handled and the default title size stays.
                TextView txt = (TextView) toolbar.getChildAt(0);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            @Nullable ActionBar bar = getSupportActionBar();
            bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDefaultDisplayHomeAsUpEnabled(true);

            Utility.styleToolbar(SyncActivity.this, toolbar);

            // DB load
            settingsStore = TaskNotesDatabase.getInstance();
            // If the settings table has no rows, get(0) throws and the outer catch handles it,
            // which skips the rest of the setup.
            List<TaskNotesDatabase.Settings2> list = settingsStore.new Settings2().loadAll();
            settings = list.get(0);

            // Initialize UI after theme applied and settings loaded
            bindViews();


            // Init folder sync manager
            try {
                // Created before the sync button can be used; prepareFolders and the request code
                // 92 permission result depend on it.
                folderSyncManager = new TaskNotesFolderMigrator(this);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // Sync-related initializations
            initSyncIfSignedIn(false);

            // Registered during onCreate, because the Activity Result API requires registration
            // before the activity is started.
            registerSignInLauncher();

            RepoActions.activityOpenAsync();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker, is ignored and the current
     * sign-in state stays as it is.
     */
    private void registerSignInLauncher() {
        signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            if (Activity.RESULT_OK != result.getResultCode()) return;
                            Intent data = result.getData();
                            if (data != null) {
                                handleSignInIntent(data);
                            }
                        }catch(Exception ex){

                        }
                    }
                });


    }

    /**
     * Destroys the banner and unregisters the six receivers, each in its own try block, then
     * disposes the subscriptions.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) adView.destroy();

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(syncCompleteReceiver);
            } catch (Exception e) { }

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailedReceiver);
            }
            catch (Exception e) {}

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dbVersionMismatchReceiver);
            }
            catch (Exception e) {}

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(alreadyInProgressReceiver);
            }
            catch (Exception e){ }

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(alreadySyncedReceiver);
            }
            catch (Exception e){ }

            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(syncLogReceiver);
            }
            catch (Exception e){ }

            if(disposables != null)
                disposables.dispose();
        }
        catch (Exception e){}
    }

    /**
     * The toolbar's up arrow behaves like the back button, so the result intent is built on that
     * path too.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void markSyncPerformed(){

        syncPerformed = true;
    }

    /**
     * Stops the icon animation and makes the card INVISIBLE rather than GONE, so it keeps its
     * space in the layout.
     */
    private void hideProgress(){

        try {
            if (progressAnimator != null) {
                progressAnimator.stop();
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
        try {
            if (progressCard != null && progressCard.getVisibility() != View.INVISIBLE) {
                progressCard.setVisibility(View.INVISIBLE);
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Results for request code 92 go to the folder migrator; all others, or any exception while
     * forwarding, go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {
            // 92 is the request code of the folder permission request
            if (requestCode == 92) {
                folderSyncManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        catch (Exception ex){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Logs a screen view for the sync screen each time the activity resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        AnalyticsLogger.logScreenView("Sync", "Sync");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    /**
     * Switches the screen to the signed-out state once the sign-out task completes, whether or not
     * the task succeeded.
     */
    public void signOut() {
        signInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override public void onComplete(@NonNull Task<Void> task) {
                        try {
                            applyAccount(null);
                        }catch(Exception ex){}
                    }
                });
    }

    /**
     * Revokes the granted Drive access and then, as with sign-out, switches the screen to the
     * signed-out state whatever the task's outcome.
     */
    public void revokeAccess() {

        signInClient.revokeAccess()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override public void onComplete(@NonNull Task<Void> task) {
                        try {
                            applyAccount(null);
                        }catch(Exception ex){}
                    }
                });
    }
}
