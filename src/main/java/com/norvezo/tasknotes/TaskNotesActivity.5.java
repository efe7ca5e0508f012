package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.sync.enums.FolderType;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.safedk.android.utils.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {
    public FloatingActionButton addNoteButton;
    ImageView hintAnchor;
    TaskNotesDatabase noteDatabase;
    ExpandableListView expandableList;
    CardView infoCard;
    ProgressBar progressBar;
    ImageView addNoteIcon;
    ArrayList items;
    AppCompatTextView chipOneText;
    AppCompatTextView chipFourText;
    ImageView chipFourIcon;
    Billing.BillingManager dataHelper;
    private RecyclerView recyclerView;
    private Animation bounceAnim;
    private AppCompatTextView emptyText;
    private CardView actionCard;
    private ConstraintLayout emptyLayout;
    private FloatingActionButton floatingButton;
    private MenuItem backupMenuItem;
    private EditText searchEditText;
    private TextToSpeech textToSpeech;
    private Context appContext;
    private LinearLayout attachmentContainer;
    private MaterialButtonToggleGroup filterToggleGroup;
    private MenuItem menuItem;
    private MenuItem menuItemOne;
    private TaskNotesDatabase.Note currentNote;

    TaskNotesDatabase.NoteSettings currentSettings;

    SyncManagers.FolderSyncManager alarmScheduler;

    private MaxAdView bannerAd;
    private MaxInterstitialAd interstitialAd;

    boolean isSearching = false;
    boolean isReady = false;
    public boolean isLoggedIn = false;

    BiometricPrompt biometricPrompt = null;
    /**
     * A single thread means biometric callbacks are delivered one at a time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    boolean biometricActive = false;
    boolean adsEnabled = true;

    private final int baseValue;
    private BroadcastReceiver broadcastReceiver;
    private boolean receiverRegistered;
    private BiometricPrompt.AuthenticationCallback authCallback;
    long lastEventTime;
    Handler handler;
    private Runnable pendingRunnable;
    int eventCount;

    private void showFolderPickerDialog(ArrayList currentList) {
        try {
            BottomSheetDialog dialog = new BottomSheetDialog(this);
            try {
                dialog.setContentView(R.layout.editor_save_folder_frag);
            } catch (Exception ex) {

            }

            try {
                if (dialog.getWindow() != null)
                    dialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetDialogTheme;
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            AppUtils.AdBannerHelper.apply(dialog, TaskNotesActivity.this);

            // A one-element array lets the anonymous listeners below update the chosen index,
            // because captured locals must be effectively final.
            final int[] position = {0};
            Spinner folderSpinner = dialog.findViewById(R.id.editor_save_folder_list_spinner);

            ImageView createButton = dialog.findViewById(R.id.editor_save_folder_frag_add_view);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utility.showCategoryDialog(TaskNotesActivity.this, null, new OnFolderLoadedCallback() {
                        @Override
                        public void onCompleted() {

                            // After a folder is created, the spinner gets a new adapter built from
                            // a freshly loaded hierarchy.
                            TaskNotesDatabase.GroupRow groupRow1 = noteDatabase.new GroupRow();
                            ArrayList rows = groupRow1.getHierarchy();

                            NoteGroupAdapters.NoteItemAdapter spinnerArrayAdapter = new NoteGroupAdapters.NoteItemAdapter(TaskNotesActivity.this, rows);
                            folderSpinner.setAdapter(spinnerArrayAdapter);

                        }
                    });
                }
            });

            // If the rounded background resource cannot be applied, a gradient background is used
            // instead.
            try {
                folderSpinner.setBackgroundResource(R.drawable.rounded_filled_layout);
            } catch (Exception ex) {
                Utility.applyGradientBackground(folderSpinner);
            }


            try {
                folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The selected row view may be missing. In that case the cast or call
                        // throws and is handled here.
                        try {
                            ((TextView) arg0.getChildAt(0)).setTextColor(Utility.resolveThemeColor(TaskNotesActivity.this, R.attr.colorPrimary));
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            String currentFolderId = "";

            // Only the first note decides which folder is preselected. The other notes in the list
            // are treated as sharing its folder.
            if (!(currentList == null) && currentList.size() > 0) {
                TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) currentList.get(0);

                note.groupId2.intValue();
                currentFolderId = note.groupUid2;
            }

            TaskNotesDatabase.GroupRow groupRow = noteDatabase.new GroupRow();
            ArrayList<TaskNotesDatabase.GroupRow> folders = groupRow.getHierarchy();

            NoteGroupAdapters.NoteItemAdapter spinnerArrayAdapter = new NoteGroupAdapters.NoteItemAdapter(this, folders);
            folderSpinner.setAdapter(spinnerArrayAdapter);


            // The counter starts at -1 so the first increment gives index 0. If several rows share
            // the uid, the last match sets the selection. With no match, setSelection is never
            // called and the spinner keeps its default item.
            int counter = -1;
            for (TaskNotesDatabase.GroupRow row : folders) {
                counter++;

                if (row.uid.equals(currentFolderId)) {
                    position[0] = counter;
                    folderSpinner.setSelection(position[0]);
                }

            }

            dialog.show();

            MaterialButton saveButton = dialog.findViewById(R.id.save_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {

                        // The spinner position is read again at save time. getSelectedItemPosition
                        // returns -1 when nothing is selected, so the guard skips the move and the
                        // dialog stays open.
                        position[0] = folderSpinner.getSelectedItemPosition();
                        if (position[0] >= 0) {

                            if (!(currentList == null) && currentList.size() > 0) {
                                for (int i = 0; i < currentList.size(); i++) {
                                    TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) currentList.get(i);
                                    // Every note in the list gets the same folder id and uid, and
                                    // each note is saved on its own.
                                    note.groupId2 = folders.get(position[0]).id;
                                    note.groupUid2 = folders.get(position[0]).uid;
                                    note.save();
                                }


                                //make sure group is expanded
                                try {
                                    // A null isExpanded counts as collapsed. The flag is set to 1
                                    // rather than toggled, so a folder that is already open stays
                                    // open. markLocallyChanged is called only when the value
                                    // actually changes.
                                    if (folders.get(position[0]).isExpanded == null || folders.get(position[0]).isExpanded == 0) {
                                        folders.get(position[0]).isExpanded = 1; //don't flip

                                        folders.get(position[0]).markLocallyChanged();
                                    }


                                    // For a level-1 folder, the parent found by parentGroupUid is
                                    // opened too, so the moved notes are visible in the tree. If
                                    // the lookup fails, the exception is handled here and
                                    // loadNotes below still runs.
                                    if (folders.get(position[0]).groupLevel == 1) {
                                        //get parent and make it visible
                                        TaskNotesDatabase.GroupRow parent = folders.get(position[0]);


                                        TaskNotesDatabase.GroupRow row = Utility.findFolderByName(folders, parent.parentGroupUid);
                                        if (row.isExpanded == null || row.isExpanded == 0) {
                                            row.isExpanded = 1; //don't flip
                                            row.markLocallyChanged();
                                        }
                                    }
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }
                            }

                            // The list reloads whenever a valid position was chosen, even if
                            // currentList was null or empty.
                            loadNotes();


                            dialog.dismiss();
                        }
                    } catch (Exception ex) {

                    }
                }
            });


            ImageView closeButton = dialog.findViewById(R.id.closeDialog);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();


        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private boolean onSearchClearTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                && searchEditText.getCompoundDrawables()[2] != null) {
            // Index 2 of getCompoundDrawables is the right-hand drawable. A touch counts as
            // hitting the clear icon when x is at or past width minus right padding minus icon
            // width. For example, with width 400, padding 16 and icon 48, any x of 336 or more
            // clears. Returning true consumes the touch.
            int searchClearPosition = searchEditText.getWidth()
                    - searchEditText.getPaddingRight()
                    - searchEditText.getCompoundDrawables()[2].getBounds().width();

            if (motionEvent.getX() >= searchClearPosition) {
                // Clear
                try {
                    hideSearch();
                } catch (Exception ex) {
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Exports immediately if already authenticated. Otherwise, when autoLogin is false, the method
     * does nothing and shows no message.
     */
    private void ensureAuthentication(boolean autoLogin) {
        try {

            if (isAuthenticated()) {
                exportNotes(true);
            } else {

                if (autoLogin) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(getString(R.string.authenticationFailed));
                    builder.setMessage(getString(R.string.wouldYouLike));

                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Export runs only if attemptLogin reports success.
                            if (attemptLogin()) {
                                exportNotes(true);
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    /**
     * Reports an install or update once per new version code. A stored code of 0 or below means no
     * code was stored. If the stored code is equal or higher, nothing happens, so a downgrade is
     * not reported.
     */
    private void checkVersionUpgrade(Context context) {


        try {

            int versionCode = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;


            try {
                Utility.lastSearchText = Integer.toString(versionCode);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            SyncPreferences preferences = new SyncPreferences(this);
            int currentVersionCode = 0;

            if (preferences.getCurrentVersionCode() > 0) {
                currentVersionCode = preferences.getCurrentVersionCode();
            }

            // compare the versions
            if (currentVersionCode < versionCode) {



                // initialize all the variables needed
                noteDatabase = TaskNotesDatabase.getInstance();

                NoteMapLoader.AnalyticsTracker.reset();
                Utility.currentSettings = currentSettings = (TaskNotesDatabase.NoteSettings) noteDatabase.new NoteSettings().loadAll().get(0);



                // This starts as true, so if the install date cannot be compared, a first run with
                // no stored code is reported as an install.
                boolean firstTime = true;

                try {
                    final Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date());
                    final Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(Utility.appInfo.installInfo.installDate);

                    firstTime = Utility.isSameDay(cal1, cal2);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                // An install is reported only when no code was stored and the app was installed
                // today. Otherwise the event is an update from the stored code, which may be 0.
                if (currentVersionCode == 0) {


                    if (firstTime) {
                        //log install
                        AppUtils.UpdateReporter.reportInstall(Integer.toString(versionCode));
                        AppUtils.AnalyticsLogger.logInstallEvent(Integer.toString(versionCode));
                    } else {
                        //log update
                        AppUtils.UpdateReporter.reportUpdate(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                        AppUtils.AnalyticsLogger.logUpdateEvent(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                    }

                } else {

                    //log update
                    AppUtils.UpdateReporter.reportUpdate(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                    AppUtils.AnalyticsLogger.logUpdateEvent(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                }

                // save the new version code
                preferences.setCurrentVersionCode(versionCode);


                // save the new version code to the database
                currentSettings.latestAppVersion = versionCode;
                currentSettings.saveUpdated();

                // Settings are reloaded after saving so that Utility.currentSettings matches the
                // stored row.
                Utility.currentSettings = currentSettings = (TaskNotesDatabase.NoteSettings) noteDatabase.new NoteSettings().loadAll().get(0);

            }


        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    /**
     * Asks for the draw-over-apps permission only on Android Q and later, and only when it is not
     * yet granted. The settings screen is opened with request code 50.
     */
    private void requestOverlayPermission() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    String msg = String.format("'%s' %s", getString(R.string.app_name), getString(R.string.requiresPermissionUI));
                    builder.setMessage(msg).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResultLogged(TaskNotesActivity.this, intent, 50);
                                }

                                public static void startActivityForResultLogged(ComponentActivity activity, Intent intent, int requestCode) {
                                    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
                                    if (intent == null) {
                                        return;
                                    }
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            }
                    )
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.permissionRequired));
                    alert.show();
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }


    private void routeToStartScreen() {
        try {



            // Settings must be loaded before billing and component setup, because the later steps
            // read currentSettings. loadAll().get(0) expects at least one settings row; if there
            // is none, it throws into the outer catch.
            noteDatabase = TaskNotesDatabase.getInstance();
            currentSettings = (TaskNotesDatabase.NoteSettings) noteDatabase.new NoteSettings().loadAll().get(0);

            Utility.currentSettings = currentSettings;


            NoteMapLoader.AnalyticsTracker.reset();

            try {
                setupBilling();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }


            initComponents();
            startBackgroundInit();


            // These calls migrate view modes: "CompactView" becomes "ListView", and "DetailsView"
            // or "CheckedListView" become "TilesView". Night mode is applied only after this, from
            // the migrated settings.
            try {
                if (currentSettings.viewSetting.equals("CompactView")) {
                    currentSettings.viewSetting = "ListView";
                    currentSettings.saveUpdated();
                }


                if (currentSettings.viewSetting.equals("DetailsView") || currentSettings.viewSetting.equals("CheckedListView")) {
                    currentSettings.viewSetting = "TilesView";
                    currentSettings.saveUpdated();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }


            Utility.currentSettings = currentSettings;
            Utility.applyNightMode(Utility.currentSettings.nightMode);

        } catch (Exception ex) {
            // If the setup block fails, execution still goes on to the lock checks. The method
            // returns early only when handling the exception itself throws.
            try {
                Utility.handleException(ex);
            } catch (Exception ex2) {
                Utility.handleException(ex2);
                return;
            }
        }

        try {

            try {

                Bundle extras = getIntent().getExtras();

                SyncPreferences preferences = new SyncPreferences(this);
                boolean firstTime = preferences.isFirstTimeLaunch();

                // Normal launch handling is skipped when the activity is opened for a specific
                // note (both "id" and "OpenNote" extras are present) or on the first launch.
                if (!(extras != null && extras.containsKey("id") && extras.containsKey("OpenNote")) && !firstTime) {
                    handleNormalLaunch();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }


            //check if fingerprint lock is turned on...

            if (currentSettings.useFingerprintLock == 1) {
                biometricActive = true;

                prepareLockScreen();

                recyclerView.setAdapter(null);
                recyclerView.setVisibility(View.VISIBLE);

                // The prompt object is created once and reused on later calls. Its callbacks run
                // on the single-thread executor, not on the UI thread.
                if (biometricPrompt == null) {
                    biometricPrompt = new BiometricPrompt(TaskNotesActivity.this, executor, authCallback);
                }

                BiometricPrompt.PromptInfo promptInfo = createPromptInfo();
                biometricPrompt.authenticate(promptInfo);

                return;
            }


            // Only the first enabled lock among password, PIN and pattern is used. Password and
            // PIN share loginActivity and are told apart by "isPIN". Each lock passes its own
            // request code, so results can be told apart.
            if (currentSettings.usePassword == 1) {

                Context context = getApplicationContext();
                Intent intent = new Intent(context, loginActivity.class);
                intent.putExtra("isPIN", false);
                startActivityForResultSafely(this, intent, Utility.typeVideo);

            } else if (currentSettings.usePin == 1) {


                Context context = getApplicationContext();
                Intent intent = new Intent(context, loginActivity.class);
                intent.putExtra("isPIN", true);
                startActivityForResultSafely(this, intent, Utility.checkedListCode);

            } else if (currentSettings.usePatternLock == 1) {

                Context context = getApplicationContext();
                Intent intent = new Intent(context, patternLockActivity.class);
                startActivityForResultSafely(this, intent, Utility.itemsPerPage);

            } else { //no lock...show main screen


                setupMainUi();

            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    private void openBackupRestore() {
        try {
            Intent intent = new Intent(getApplicationContext(), BackupRestoreNewActivity.class);
            startActivityForResultSafely(this, intent, Utility.lockedCode);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    /**
     * The background thread only posts to the UI thread, so setupMainUi always runs on the UI
     * thread. Any failure is swallowed.
     */
    private void refreshOnUiThread() {

        Thread backgroundThread = new Thread(new Runnable() {

            public void run() {
                try {
                    //run in UI Thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                setupMainUi();
                            } catch (Exception ex) {

                            }
                        }
                    });

                } catch (Exception ex) {

                }
            }
        });
        backgroundThread.start();
    }


    /**
     * Overlay and exact-alarm requests are made only when AlarmScheduler.canScheduleExactAlarms()
     * returns true. Any exception here is swallowed.
     */
    private void checkSpecialPermissions() {

        try {

            if (AlarmScheduler.canScheduleExactAlarms()) {

                //check for draw over screen permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestOverlayPermission();
                }

                // The exact-alarm request is made only on Android S and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    requestExactAlarmPermission();
                }
            }


        } catch (Exception ex) {
        }

    }


    /**
     * Speech is stopped before the editor opens. The note id travels as the "id" extra. Selection
     * is reset and the add button hidden only after the launch call.
     */
    private void openNoteEditor(int id) {
        try {
            stopSpeaking();

            Bundle dataBundle = new Bundle();
            dataBundle.putInt("id", id);

            Intent intent = new Intent(getApplicationContext(), NoteEditor.class);
            intent.putExtras(dataBundle);
            startActivityForResultSafely(this, intent, Utility.noteColorCode);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            resetSelection();

            NoteMapLoader.AnalyticsTracker.compact();
            addNoteButton.hide();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    private void syncAndContinue(boolean isAdLoaded) {
        try {
            runSyncThenContinue(false, isAdLoaded);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    private void openSyncActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
            startActivityForResultSafely(this, intent, 90);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    /**
     * validateSyncState runs only from the runSync completion callback, which means it runs after
     * the sync finishes. fitBanner is passed through unchanged.
     */
    private void runSyncThenContinue(boolean badgeOnly, boolean fitBanner) {
        alarmScheduler.runSync(FolderType.Sync, badgeOnly, new SyncCallbacks.DoneListener() {
            @Override
            public void onDone() {
                validateSyncState(fitBanner);
            }
        });
    }


    /**
     * Pins currentNote to the top. Confirmation is asked for only while confirmPinToTop is 1, and
     * ticking the checkbox turns off later confirmations. Both branches pin the note and reload it
     * as an Updated change.
     */
    private void confirmDeleteNote() {


        if (currentSettings.confirmPinToTop == 1) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);


            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.alert_checkbox, null);
            CheckBox checkBox = view.findViewById(R.id.alertCheckbox);
            builder.setView(view);


            builder.setTitle(String.format("%s?", getString(R.string.pinToTop)))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    TaskNotesDatabase.Note note1 = noteDatabase.new Note();
                                    note1.pinNote(currentNote.id);

                                    if (checkBox.isChecked()) {
                                        currentSettings.confirmPinToTop = 0;
                                        currentSettings.saveUpdated();
                                        Utility.currentSettings = currentSettings;
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.pinned), Toast.LENGTH_SHORT).show();
                                    reloadNotes(Utility.getNotesForGroup(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);

                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                }
                            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            TaskNotesDatabase.Note note1 = noteDatabase.new Note();
            note1.pinNote(currentNote.id);

            Toast.makeText(getApplicationContext(), getString(R.string.pinned), Toast.LENGTH_SHORT).show();
            reloadNotes(Utility.getNotesForGroup(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);
        }
    }

    /**
     * Notes are loaded before any permission dialog is shown.
     */
    private void refreshAndCheckPermissions() {
        loadNotes();
        checkSpecialPermissions();
    }


    /**
     * The sign-in check is made first, so its message is shown even when the requirements also
     * fail. Export proceeds only when both checks pass. When fitBanner is true, either failure
     * also opens the sync screen.
     */
    private void validateSyncState(boolean fitBanner) {
        try {

            boolean localSyncAllowed = checkRequirements();
            boolean isLoggedIn = isSignedIn();


            if (localSyncAllowed && isLoggedIn) {

                ensureAuthentication(fitBanner);

            } else if (!isLoggedIn) {

                Toast.makeText(getApplicationContext(), String.format("%s - %s", getString(R.string.authenticationFailed), getString(R.string.noGoogleDrive)), Toast.LENGTH_SHORT).show();

                if (fitBanner) {
                    openSyncActivity();
                }


            } else if (!localSyncAllowed) {

                Toast.makeText(getApplicationContext(), String.format("%s - %s", getString(R.string.authenticationFailed), getString(R.string.loginInfoMissing)), Toast.LENGTH_SHORT).show();


                if (fitBanner) {
                    openSyncActivity();
                }

            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


}
