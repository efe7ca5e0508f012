package com.norvezo.tasknotes;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import adapters.SelectedNotesAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.norvezo.tasknotes.ListDecorator;
import app.tasknotes.rx.RepoActions;
import app.billing.BillingManager;
import app.sync.callback.DoneListener;
import app.sync.callback.SyncStepCallback;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.norvezo.tasknotes.CustomViews.SmallChipView;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.norvezo.tasknotes.sync.enums.FolderType;
import com.norvezo.tasknotes.sync.services.SyncForegroundService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.norvezo.tasknotes.FolderSyncManager;
import R.AttachmentPickerDialog;
import stats.NoteCounts;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main notes screen; it also acts as the listener for navigation, note changes, list clicks,
 * text-to-speech setup, check boxes and interstitial ad events.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {
    Handler uiHandler;
    private BillingManager dataHelper;
    private SleekNavigationBar navigationBar;
    SelectedNotesAdapter selectedNotesAdapter;
    private Animation bounceAnim, fadeInAnimation;

    private TextToSpeech textToSpeech;

    private MenuItem menuDeleteAction;
    private MenuItem deleteNoteMenuItem;
    private MenuItem backupMenuItem;
    private MenuItem importMenuItem;
    private MenuItem aboutMenuItem;
    private MenuItem menuCopyAction;
    private MenuItem menuItemSix;
    private MenuItem menuShareAction;
    private MenuItem menuItem;
    private MenuItem menuItemNine;
    TaskNotesDatabase noteDatabase;
    private boolean isBusy = false;
    int clickCount = 0;
    boolean isSearching = false;
    boolean isReady = false;
    public boolean isLoggedIn = false;

    ArrayList selectedNotes;
    TaskNotesDatabase.Settings2 currentSettings;
    long minClickInterval;
    int lastPosition;
    String searchQuery;
    FolderSyncManager alarmScheduler;
    boolean filterActive = false;
    ArrayList items;
    private String query;
    ImageView addNoteIcon;
    CardView infoCard;
    boolean isSortAscending = true;
    private Boolean isUpdating = isRestoring = Boolean.FALSE;
    ExpandableListView expandableList;
    public FloatingActionButton addNoteButton;
    public MaterialToolbar toolbar;
    private TaskNotesDatabase.Note currentNote;
    private HorizontalScrollView chipScroll;
    private int pendingAction;
    private LinearLayout chipContainer;
    private MaxInterstitialAd interstitialAd;
    private LinearLayout attachmentContainer;
    private final int maxLines;
    boolean adsEnabled = true;
    private boolean filterActive2 = false;
    private ImportedData noteData = null;
    private boolean hasPendingRefresh;
    List attachments;
    TaskNotesDatabase.GroupRow selectedGroup;
    private BroadcastReceiver broadcastReceiver, errorReceiver, successReceiver, infoReceiver, syncReceiver, syncLogReceiver;

    private void startSyncService() {
        // Starting is skipped with a notice when the service is already running; a failure while
        // checking is only logged and the start still goes ahead.
        try {
            // A failure while checking is only logged; a failure while starting is shown to the user.
            try {
                if (isServiceRunning(SyncForegroundService.class)) {
                    Toast.makeText(this, getString(R.string.BackgroundSyncAlreadyRunning), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            Intent serviceIntent = new Intent(TaskNotesActivity.this, SyncForegroundService.class);
            serviceIntent.setAction("START_FOREGROUND_SERVICE");
            // From Android 8.0 a background start must go through startForegroundService, and the
            // started service then has to call startForeground within the system's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(TaskNotesActivity.this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.ErrorOccurredStartingSyncingProcess) + ": " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Archives the note rather than deleting it, reloads only that id as removed, and then offers
     * an undo for it.
     */
    private void deleteNoteAndRefresh(TaskNotesDatabase.Note note) {
        try {
            Utility.addShortcut(this, note);
            noteDatabase.new Note().archive(note.id);
            RepoActions.close();
            reloadNotes(Utility.toIdList(note.id), LoadNotesHelper.NoteChangeType.Removed);
            showUndoSnackbar(Utility.singletonList(note));
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Settings are reloaded first because the rate and language below are read from
     * currentSettings.
     */
    private void applyTtsSettings() {
        loadUserSettings();
        textToSpeech.setSpeechRate(currentSettings.ttsRate);
        refreshNoteList();

        // "Default" means the device locale; any other value is used as a language code.
        if (currentSettings.speechRecognitionLanguage.equals("Default")) {
            textToSpeech.setLanguage(Locale.getDefault());
        } else {
            Locale selectedLang = new Locale(currentSettings.speechRecognitionLanguage);
            int langCode = textToSpeech.setLanguage(selectedLang);
            // When the requested language has no voice data or is not supported, speech falls back
            // to the device locale instead of staying on an unusable voice.
            if (langCode == TextToSpeech.LANG_MISSING_DATA || langCode == TextToSpeech.LANG_NOT_SUPPORTED) {
                textToSpeech.setLanguage(Locale.getDefault());
            }
        }
    }

    /**
     * Unpins currentNote, asking first only while confirmUnpinToTop is 1; No closes the dialog
     * without any change.
     */
    private void confirmDeleteCurrentNote() {
        if (currentSettings.confirmUnpinToTop == 1) {
            MaterialAlertDialogBuilder af = new MaterialAlertDialogBuilder(this);
            View checkBoxView = LayoutInflater.from(this).inflate(R.layout.checkbox_layout, null);
            CheckBox myCheckBox = checkBoxView.findViewById(R.id.doNotShowMeAgain);
            af.setView(checkBoxView);
            af.setTitle(String.format("%s?", getString(R.string.UnpinToTop)))
                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            noteDatabase.new Note().unpinNote(currentNote.id);

                            // If checkbox option is checked, change setting for it to not ask again.
                            if (myCheckBox.isChecked()) {
                                currentSettings.confirmUnpinToTop = 0;
                                currentSettings.saveUpdated();
                                Utility.currentSettings = currentSettings;
                            }

                            Toast.makeText(getApplicationContext(), getString(R.string.ItemMovedToTop), Toast.LENGTH_SHORT).show();
                            // Only this note's id is reloaded, with its id also passed as the last
                            // argument.
                            reloadNotes(Utility.toIdList(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);
                        }
                    }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            af.create().show();
        } else {

            noteDatabase.new Note().unpinNote(currentNote.id);
            Toast.makeText(getApplicationContext(), getString(R.string.ItemMovedToTop), Toast.LENGTH_SHORT).show();
            reloadNotes(Utility.toIdList(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);
        }
    }

    /**
     * Runs only when backup access is granted; writes a backup under the file name from
     * R.string.BackupFileName, encrypted when encryptBackupFiles is 1.
     */
    private void restoreBackup() {
        try {
            if (Utility.hasBackupAccess(this)) {
                final String restorePath = getString(R.string.BackupFileName);
                // The same name is also stored in BackupManager.dbFileName for later use by that
                // class.
                BackupManager.dbFileName = getString(R.string.BackupFileName);
                try {
                    final w1.a_2 disposables = new w1.a_2();
                    // Start the background task and subscribe the SingleObserver

                    ListDecorator
                            .createBackup(restorePath, this, currentSettings.encryptBackupFiles == 1)
                            .i(J1.a_2.a())
                            .f(u1.b_2.c())
                            .j(new v1.n_2() {
                                @Override
                                public void a(w1.b_2 disposable) {
                                    disposables.b(disposable);
                                }


                                public void b(BackupRestoreMethodResult importedData) {
                                    // Success shows a fixed message; failure shows the message
                                    // carried by the result.
                                    if (importedData.success) {
                                        Toast.makeText(TaskNotesActivity.this, getString(R.string.Backup) + "-" + getString(R.string.Success), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(TaskNotesActivity.this, getString(R.string.Backup) + "-" + importedData.message, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    // The subscription is disposed once a result has been shown.
                                    disposables.dispose();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Utility.handleThrowable(e);
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    b((BackupRestoreMethodResult) result);
                                }
                            });
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    private void applyFilters() {

        // A null or empty tag selection sets the shared filter to null; otherwise isSortAscending
        // picks the rule: true requires every selected tag, false accepts any one of them.
        if (selectedNotes != null && selectedNotes.size() != 0) {
            if (isSortAscending)
                Utility.selectedFilters = noteDatabase.new FilterHelper().matchAllTags(selectedNotes);
            else
                Utility.selectedFilters = noteDatabase.new FilterHelper().matchAnyTag(selectedNotes);
        } else {
            Utility.selectedFilters = null;
        }

        // The attachment filter follows the same pattern, with adsEnabled choosing between
        // matching all selected types and matching any, both narrowed by searchQuery.
        if (attachments != null && attachments.size() != 0) {
            if (adsEnabled) {
                Utility.excludedFilters = noteDatabase.new AttachmentFilter().matchAllTypes(AttachmentPickerDialog.toTypeCodes(attachments), searchQuery);
            } else {
                Utility.excludedFilters = noteDatabase.new AttachmentFilter().matchAnyType(AttachmentPickerDialog.toTypeCodes(attachments), searchQuery);
            }
        } else {
            Utility.excludedFilters = null;
        }

        // Both shared filters are set before the refresh so that it reads the new values.
        refreshNoteList();
    }

    /**
     * Unpins every note in noteData.attachmentList under the same confirm-once rule as for a
     * single note, then reloads all of their ids as one multiple update.
     */
    private void deleteSelectedNotes() {
        if (currentSettings.confirmUnpinToTop == 1) {
            MaterialAlertDialogBuilder af = new MaterialAlertDialogBuilder(this);
            View checkBoxView = LayoutInflater.from(this).inflate(R.layout.checkbox_layout, null);
            CheckBox myCheckBox = checkBoxView.findViewById(R.id.doNotShowMeAgain);
            af.setView(checkBoxView);
            af.setTitle(String.format("%s?", getString(R.string.UnpinToTop)))
                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            TaskNotesDatabase.Note currentItem;
                            for (int i2 = 0; i2 < noteData.attachmentList.size(); i2++) {
                                currentItem = (TaskNotesDatabase.Note) noteData.attachmentList.get(i2);
                                noteDatabase.new Note().unpinNote(currentItem.id);
                            }

                            // If checkbox option is checked, change setting for it to not ask again.
                            if (myCheckBox.isChecked()) {
                                currentSettings.confirmUnpinToTop = 0;
                                currentSettings.saveUpdated();
                                Utility.currentSettings = currentSettings;
                            }

                            Toast.makeText(getApplicationContext(), getString(R.string.ItemMovedToTop), Toast.LENGTH_SHORT).show();
                            reloadNotes(Utility.toIdListFromNotes(noteData.attachmentList), LoadNotesHelper.NoteChangeType.Updated_Multiple);
                        }
                    }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {

                }
            });
            af.create().show();
        } else {
            TaskNotesDatabase.Note currentItem;
            for (int i2 = 0; i2 < noteData.attachmentList.size(); i2++) {
                currentItem = (TaskNotesDatabase.Note) noteData.attachmentList.get(i2);
                noteDatabase.new Note().unpinNote(currentItem.id);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.ItemMovedToTop), Toast.LENGTH_SHORT).show();
            reloadNotes(Utility.toIdListFromNotes(noteData.attachmentList), LoadNotesHelper.NoteChangeType.Updated_Multiple);
        }
    }

    private void backupOnExit() {
        try {
            // The backup above runs on exit only when autoBackupOnExit is 1.
            if (currentSettings.autoBackupOnExit == 1) {
                restoreBackup();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void loadInterstitialAd() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The worker thread only posts the call back to the UI thread, so loadAd
                        // always runs on the UI thread; any exception it throws is dropped without
                        // a report.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    interstitialAd.loadAd();
                                } catch (Exception ignored) {

                                }
                            }
                        });
                    } catch (Exception ignored) {}

                }
            }).start();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void unregisterReceivers() {
        // The pending-refresh flag is cleared even if some receivers were never registered.
        hasPendingRefresh = false;

        // Each receiver is unregistered in its own try block, so one that was never registered
        // cannot stop the rest from being removed.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        } catch (Exception e) {

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(successReceiver);
        } catch (Exception e) {

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(infoReceiver);
        } catch (Exception e) {

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (Exception e) {

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncLogReceiver);
        } catch (Exception e) {

        }
    }

    private void autoSyncOnStart() {
        try {
            // Sync starts on launch only when auto sync is on and Utility.isBackupAllowed also
            // returns true.
            if (currentSettings.autoSync == 1) {
                if (Utility.isBackupAllowed()) {
                    syncAndContinue(false);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Builds the toolbar menu from menuId and keeps references to its items; findItem returns null
     * for an id the layout lacks, which is why the count code checks these references before use.
     */
    private void setupMenu(Menu menu2, int menuId) {
        try {
            // The toolbar menu is cleared first so that items from an earlier menu id do not pile
            // up alongside the new ones.
            toolbar.getMenu().clear();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            getMenuInflater().inflate(menuId, menu2);
            deleteNoteMenuItem = menu2.findItem(R.id.deleteNote);
            menuShareAction = menu2.findItem(R.id.shareItem);
            menuDeleteAction = menu2.findItem(R.id.menuDeleteAction);
            menuItem = menu2.findItem(R.id.menuItem);
            menuCopyAction = menu2.findItem(R.id.menuCopyAction);
            menuItemSix = menu2.findItem(R.id.menuItemSix);
            // Counts go into the titles before the pro and visibility passes run on the fresh
            // items.
            updateMenuItemCounts();
            hideProMenuItems();
            updateMenuItemVisibility();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showColorPicker(final TaskNotesDatabase.GroupRow group) {
        try {
            ColorPickerDialog dialog = ColorPickerDialog.y()
                    .g(1)
                    .d(group.groupColor)
                    .c(true)
                    .f(R.string.Text)
                    .h(IconResolver.colorPalette())
                    .e(1)
                    .b(false)
                    .i(false)
                    .j(false)
                    .a();
            dialog.D(new e1.a_2() {
                @Override
                public void a(int dialogId) {

                }

                @Override
                public void b(int dialogId, int color) {
                    // The chosen color is written to the group and flagged as a local change
                    // before the list is redrawn.
                    group.groupColor = color;
                    group.markLocallyChanged();
                    refreshNoteList();
                }
            });
            dialog.show(getSupportFragmentManager(), "Hello");
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void resetViewSetting() {
        try {
            // Only the reminders view is switched, to tiles; any other view setting is left as it
            // is and nothing is saved.
            if (currentSettings.viewSetting.equals("RemindersView")) {
                currentSettings.viewSetting = "TilesView";
                currentSettings.saveUpdated();
                Utility.currentSettings = currentSettings;
                refreshNoteList();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private BiometricPrompt.PromptInfo createBiometricPrompt() {
        return new BiometricPrompt.PromptInfo.Builder().c(String.format("%s %s", getString(R.string.Backup), getString(R.string.ForNow))).b(getString(R.string.Cancel)).build();
    }

    private void checkExactAlarmPermission() {
        try {
            // Exact alarms need a runtime grant only from Android 12, so earlier versions skip the
            // check, and the prompt appears only while the grant is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setMessage(String.format("'%s' %s", getString(R.string.Alerts), getString(R.string.ConfigurePrompt)))
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // Opens the system page for this package; the outcome comes
                                    // back to onActivityResult under request code 81.
                                    Intent alarmintent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + getPackageName()));
                                    TaskNotesActivity.this.startActivityForResult(alarmintent, 81);
                                }
                            }).setNegativeButton(getString(R.string.NotNow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i2) {
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                        }
                    });
                    // Tapping outside dismisses the prompt with the same effect as Not now.
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    alertDialog.setTitle(getString(R.string.Reminder));
                    alertDialog.show();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void refreshFilterChips() {
        try {

            // Old chips are removed first so that repeated calls rebuild the row instead of adding
            // duplicates.
            chipContainer.removeAllViews();
            if (selectedNotes != null && selectedNotes.size() != 0) {
                ArrayList tags = noteDatabase.new TagRecord().getByUids(selectedNotes);

                // When none of the selected uids resolves to a tag, the chip row is hidden and
                // nothing is drawn.
                if (tags == null || tags.size() == 0) {
                    chipScroll.setVisibility(View.GONE);
                    return;
                }

                chipScroll.setVisibility(View.VISIBLE);
                try {
                    for (TaskNotesDatabase.TagRecord tag : (ArrayList<TaskNotesDatabase.TagRecord>) tags) {
                        SmallChipView chip = new SmallChipView(this);
                        chip.setText(tag.name);
                        chip.setTagColor(tag.color);
                        chip.setTagBackColor(tag.backColor);
                        SmallChipView.setEndMargin(chip, 10);
                        chipContainer.addView(chip);
                        chip.setClipToOutline(true);

                        chip.setOnCloseClickListener(new SmallChipView.CloseClickListener() {
                            @Override
                            public void onCloseClick(SmallChipView chipView) {
                                // Handle close click
                                try {
                                    chipContainer.removeView(chipView);

                                    if (chipContainer.getChildCount() == 0)
                                        chipScroll.setVisibility(View.GONE);

                                    // Dropping the chip's tag from the selection and re-running
                                    // applyFilters keeps the shown notes in step with the chips
                                    // that remain; applyFilters ends with a full list refresh.
                                    selectedNotes.remove(tag.uid);
                                    applyFilters();
                                } catch (Exception ex) {

                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            } else {
                chipScroll.setVisibility(View.GONE);
            }
        } catch (Exception ex) {

        }
    }

    private void startBackupFlow(boolean filesOnly) {
        try {
            // After the folder is prepared, the backup and restore screen opens directly when
            // permission is already granted; otherwise access is requested first.
            alarmScheduler.prepareFolder(FolderType.BackupAndRestore, filesOnly, new DoneListener() {
                @Override
                public void onDone() {
                    if (PermissionHelper.isGranted(TaskNotesActivity.this)) {
                        openBackupRestore();
                    } else {
                        alarmScheduler.requestAccess(new SyncStepCallback() {
                            @Override
                            public void onStart() {
                                openBackupRestore();
                            }

                            @Override
                            public void onFinish() {
                                openBackupRestore();
                            }

                            // Cancelling the access request leaves the screen closed.
                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Appends counts to menu titles only when they are non-zero: with a badgeCount of 3 the title
     * becomes the DeleteAll text followed by " (3)", and the badge at position 2 shows 3; with 0
     * the bare text is used and the badge is set to 0.
     */
    private void updateMenuItemCounts() {
        try {
            NoteCounts counts = noteDatabase.new Note().getCounts(null);
            if (counts.badgeCount == 0) {
                navigationBar.setBadgeCount(2, 0);
                importMenuItem.setTitle(getString(R.string.DeleteAll));
                // Toolbar items exist only after setupMenu has run, so they are null-checked; the
                // drawer items are used directly.
                if (deleteNoteMenuItem != null)
                    deleteNoteMenuItem.setTitle(getString(R.string.DeleteAll));
            } else {
                navigationBar.setBadgeCount(2, counts.badgeCount);
                importMenuItem.setTitle(String.format("%s (%s)", getString(R.string.DeleteAll), counts.badgeCount));
                if (deleteNoteMenuItem != null)
                    deleteNoteMenuItem.setTitle(String.format("%s (%s)", getString(R.string.DeleteAll), counts.badgeCount));
            }
            if (counts.selectableCount == 0) {
                menuItemNine.setTitle(getString(R.string.SelectMultimple));
                if (menuShareAction != null)
                    menuShareAction.setTitle(getString(R.string.SelectMultimple));
            } else {
                menuItemNine.setTitle(String.format("%s (%s)", getString(R.string.SelectMultimple), counts.selectableCount));
                if (menuShareAction != null)
                    menuShareAction.setTitle(String.format("%s (%s)", getString(R.string.SelectMultimple), counts.selectableCount));
            }
            if (counts.settingsCount == 0) {
                aboutMenuItem.setTitle(getString(R.string.Settings));
                if (menuDeleteAction != null)
                    menuDeleteAction.setTitle(getString(R.string.Settings));
            } else {
                aboutMenuItem.setTitle(String.format("%s (%s)", getString(R.string.Settings), counts.settingsCount));
                if (menuDeleteAction != null)
                    menuDeleteAction.setTitle(String.format("%s (%s)", getString(R.string.Settings), counts.settingsCount));
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
