package com.norvezo.tasknotes;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.norvezo.tasknotes.FolderSyncManager;
import notelist.NoteListController;
import tagfilter.TagFilterController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TaskNotesActivity extends LocalizationAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {

    public MaterialToolbar toolbar;

    public FloatingActionButton addNoteButton;
    private Boolean fabMenuExpanded;

    ImageView chipFourIcon;

    public boolean isLoggedIn = false;

    FolderSyncManager alarmScheduler;

    TaskNotesDatabase noteDatabase;
    TaskNotesDatabase.NoteSettings currentSettings;

    Handler uiHandler;

    private RecyclerView recyclerView;
    private NoteListController noteAdapter;
    private TagFilterController keyboardHelper;
    private EditText searchEditText;

    private TextToSpeech textToSpeech;
    private ActivityResultLauncher activityLauncher;

    ArrayList selectedNotes;
    /**
     * True only while the tag filter bar opened by request 89 is shown. Back press clears it.
     */
    private boolean filterActive2 = false;

    private AppCompatTextView emptyText;

    ArrayList items;

    TaskNotesDatabase.BackupItem selectedGroup;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver successReceiver;

    /**
     * Caps the backoff exponent, not the number of tries. Every failure schedules another load, so
     * retries go on at 64 s intervals for as long as loads keep failing.
     */
    private static final int MAX_ATTEMPTS = 6;
    private int pendingAction;

    List attachments;

    private TaskNotesDatabase.Note currentNote;
    private MenuItem backupMenuItem;

    /**
     * Dispatches each returned screen by request code. The whole body sits inside one try, so any
     * uncaught failure is passed to Utility.handleException instead of crashing the activity.
     */
    @Override
    protected void onActivityResult(int _requestCode, int resultCode, Intent intent) {
        boolean isNewNote = false;
        super.onActivityResult(_requestCode, resultCode, intent);
        try {
            if (_requestCode == Utility.newNoteRequestCode) {
                if (resultCode == RESULT_OK) {
                    // Settings are read again because the opened screen may have changed them.
                    // This assumes at least one settings row exists; an empty result makes get(0)
                    // throw, and the outer catch ends the handling.
                    currentSettings = noteDatabase.new NoteSettings().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    // -1 means the editor returned no note id, which triggers a full loadNotes
                    // instead of a single-note update.
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.setNeedsRefresh(true);
                                }
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                    if (id == -1) {
                        loadNotes();
                    } else {
                        try {
                            boolean deleted = false;
                            if (intent != null && intent.hasExtra("note_deleted")) {
                                deleted = intent.getBooleanExtra("note_deleted", false);
                            }
                            // On the new-note path a note deleted before returning has nothing to
                            // insert, so it is skipped rather than reloaded.
                            if (!deleted) {
                                reloadNotes(Utility.getNotesById(id), LoadNotesHelper.NoteChangeType.Inserted, id);
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                }
                // The speech language is reapplied whatever the result code, using whichever
                // settings object is current. "Default" selects the device locale, and a language
                // reported as missing data or unsupported also falls back to it.
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(new Locale(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == 75) { 
                if (resultCode == RESULT_OK) {
                    currentSettings = noteDatabase.new NoteSettings().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.setNeedsRefresh(true);
                                }
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                    if (id == -1) {
                        loadNotes();
                    } else {
                        reloadNotes(Utility.getNotesById(id), LoadNotesHelper.NoteChangeType.Inserted, id);
                    }
                }
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(new Locale(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == Utility.editNoteRequestCode) { 
                if (resultCode == RESULT_OK) {
                    currentSettings = noteDatabase.new NoteSettings().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.setNeedsRefresh(true);
                                }
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                    if (id == -1) {
                        loadNotes();
                    } else {
                        try {
                            boolean deleted = false;
                            if (intent != null && intent.hasExtra("note_deleted")) {
                                deleted = intent.getBooleanExtra("note_deleted", false);
                            }
                            // A deleted note is removed from the list without passing the id. Any
                            // other returned id is refreshed in place as Updated.
                            if (deleted) {
                                reloadNotes(Utility.getNotesById(id), LoadNotesHelper.NoteChangeType.Removed);
                            } else {
                                reloadNotes(Utility.getNotesById(id), LoadNotesHelper.NoteChangeType.Updated, id);
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                } else {
                    isNewNote = true;
                }
                // A non-OK result from the editor can still leave a change behind in
                // Utility.pendingNoteUpdate. That note, at Utility.noIndex, is reloaded as
                // Updated. The empty catch lets resetPendingState run even if that reload throws.
                if (isNewNote) {
                    try {
                        if (Utility.pendingNoteUpdate) {
                            reloadNotes(Utility.getNotesById(Utility.noIndex), LoadNotesHelper.NoteChangeType.Updated, Utility.noIndex);
                        }
                    } catch (Exception e) {
                    }
                    Utility.resetPendingState();
                }
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(new Locale(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == 76) { 
                if (resultCode == RESULT_OK) {
                    currentSettings = noteDatabase.new NoteSettings().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.setNeedsRefresh(true);
                                }
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                    if (id == -1) {
                        loadNotes();
                    } else {
                        // Unlike the new-note path, a returned id here is reloaded as Updated, not
                        // Inserted.
                        reloadNotes(Utility.getNotesById(id), LoadNotesHelper.NoteChangeType.Updated, id);
                    }
                }
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(new Locale(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == 5) {
                try {
                    if (intent != null) {
                        if (intent.hasExtra("directReminderDeleted") || intent.hasExtra("reminderChanged")) {
                            if (Utility.dirty) {
                                noteAdapter.setNeedsRefresh(true);
                            }
                            // The list position is captured before loadNotes and restored after
                            // it, so the reload keeps the user's place. If capturing fails the
                            // state stays null and no restore is tried.
                            Parcelable layoutState = null;
                            try {
                                layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
                            } catch (Exception e) {
                                Utility.handleException(e);
                            }
                            loadNotes();
                            if (layoutState != null) {
                                try {
                                    recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
                                } catch (Exception e) {
                                    Utility.handleException(e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == 29) {
                if (resultCode == RESULT_OK && intent != null) {
                    // The blank editor opens only when a folder name with non-whitespace text is
                    // set. Otherwise the result is dropped silently.
                    if (Utility.selectedFolder != null && Utility.selectedFolder.trim().length() > 0) {
                        Bundle localBundle = new Bundle();
                        localBundle.putInt("id", 0);
                        localBundle.putString("shoppingListSummaryText", "");
                        Intent localIntent = new Intent(this, NoteEditor.class);
                        localIntent.putExtras(localBundle);
                        TaskNotesActivity _this = this;
                        int requestCode = Utility.newNoteRequestCode;
                        safeStartActivityForResult(_this,localIntent,requestCode);
                    }
                }
            } else if (_requestCode == Utility.typeVideo) {
                // This screen gates the main UI: OK builds it, and any other result exits the
                // whole application. The two branches below follow the same rule.
                if (resultCode == RESULT_OK) {
                    setupMainUi();
                } else {
                    ExitActivity.exitApplication(this);
                }
            } else if (_requestCode == Utility.checkedListCode) {
                if (resultCode == RESULT_OK) {
                    setupMainUi();
                } else {
                    ExitActivity.exitApplication(this);
                }
            } else if (_requestCode != Utility.shoppingListCode) {
                if (_requestCode == 42) { 
                    initBannerAd();
                } else if (_requestCode == Utility.itemsPerPage) {
                    if (resultCode == RESULT_OK) {
                        setupMainUi();
                    } else {
                        ExitActivity.exitApplication(this);
                    }
                } else if (_requestCode == Utility.noteColorCode) {
                    initBannerAd();
                    setupMainUi();
                    try {
                        if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        } else {
                            int result = textToSpeech.setLanguage(new Locale(currentSettings.speechRecognitionLanguage));
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                textToSpeech.setLanguage(Locale.getDefault());
                            }
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                } else if (_requestCode == 8) {
                    try {
                        refreshAfterResult();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    showInterstitialAd();
                } else if (_requestCode == Utility.defaultLimit) {
                    
                } else if (_requestCode == Utility.modeSix) {
                    if (resultCode == RESULT_OK) {
                        loadNotes();
                    }
                    showInterstitialAd();
                } else if (_requestCode == 89) {
                    if (resultCode == RESULT_OK && intent != null) {
                        // Request 89 also clears the filter query, shows the filter bar and sets
                        // filterActive2, so the next back press closes the bar. Request 91 only
                        // swaps the selected tags.
                        if (intent.hasExtra("selected_tag_uids_for_filter")) {
                            selectedNotes = intent.getStringArrayListExtra("selected_tag_uids_for_filter");
                            keyboardHelper.setQuery(null);
                            keyboardHelper.show();
                            applyTagFilter();
                            updateTagFilterChips();
                            filterActive2 = true;
                        }
                    }
                } else if (_requestCode == 91) {
                    if (resultCode == RESULT_OK && intent != null) {
                        if (intent.hasExtra("selected_tag_uids_for_filter")) {
                            selectedNotes = intent.getStringArrayListExtra("selected_tag_uids_for_filter");
                            applyTagFilter();
                            updateTagFilterChips();
                        }
                    }
                } else if (_requestCode == 90) {
                    if (resultCode == RESULT_OK && intent != null) {
                        // Notes are reloaded only when the sync screen reports that a sync ran.
                        // User settings are reloaded either way, even on cancel.
                        boolean syncPerformed = false;
                        if (intent.hasExtra("syncPerformed")) {
                            syncPerformed = intent.getBooleanExtra("syncPerformed", false);
                        }
                        if (syncPerformed) {
                            loadNotes();
                            refreshAfterSync();
                        }
                    }
                    loadUserSettings();
                } else if (_requestCode == Utility.statusDeleted) { 
                    updateViewModeButtons();
                    if (resultCode == RESULT_OK) {
                        loadNotes();
                    }
                    showInterstitialAd();
                } else if (_requestCode == Utility.fontSizeCode) {
                    if (resultCode == RESULT_OK) {
                        loadNotes();
                    }
                    showInterstitialAd();
                } else if (_requestCode == 26) { 
                    // The theme is reapplied only when the theme id or night mode differs from the
                    // stored last values. In that case the activity restarts whichever night mode
                    // is set.
                    if (!(Utility.currentSettings.themeId == Utility.lastSelectedId && Utility.currentSettings.nightMode == Utility.lastPosition)) {
                        ThemeManager.applyTheme(this,true);
                        if (Utility.currentSettings.nightMode == -1) {
                            restartActivity();
                        } else {
                            restartActivity();
                        }
                    }
                    showInterstitialAd();
                } else if (_requestCode == 7) {
                    if (resultCode == RESULT_OK && intent != null) {
                        Uri fileUri = intent.getData();
                        String fileName = Utility.getFileName(fileUri, this);
                        if (fileUri != null && fileName != null) {
                            Bundle localBundle = new Bundle();
                            localBundle.putInt("id", 0);
                            if (selectedGroup != null) {
                                localBundle.putInt("group_id", selectedGroup.id);
                                localBundle.putString("group_uid", selectedGroup.uid);
                            }
                            localBundle.putString("importedTextFileName", fileName);
                            localBundle.putString("importedText", "");
                            localBundle.putString("importedTextUri", fileUri.toString());
                            Intent localIntent = new Intent(TaskNotesActivity.this, NoteEditor.class);
                            localIntent.putExtras(localBundle);
                            TaskNotesActivity _this = this;
                            int requestCode = Utility.newNoteRequestCode;
                            safeStartActivityForResult(_this,localIntent,requestCode);
                        }
                    }
                } else if (_requestCode == 3) {
                    if (resultCode == RESULT_OK && intent != null) {
                        Uri fileUri = intent.getData();
                        String noteText = currentNote.content;
                        // Convert CRLF to LF first, then every LF to CRLF, so endings that were
                        // already CRLF do not turn into CR CR LF. For example "a\r\nb\nc" becomes
                        // "a\r\nb\r\nc".
                        noteText = noteText.replace("\r\n", "\n").replace("\n", "\r\n");
                        // The trimmed title and a blank line go first only when the title has
                        // non-whitespace text. Otherwise the file holds just the content.
                        if (currentNote.title != null && currentNote.title.trim().length() > 0) {
                            noteText = currentNote.title.trim() + "\r\n\r\n" + noteText;
                        }
                        MethodResult result = BackupManager.writeTextToUri(noteText, fileUri, this);
                        if (result.success) {
                            Toast.makeText(this, getString(R.string.file_saved_), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.error_saving_settings) + ":\n" + result.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (_requestCode == Utility.columnCount) {
                    if (resultCode == RESULT_OK && intent != null) {
                        Uri targetFolderUri = intent.getData();
                        Utility.grantUriAccess(this, targetFolderUri);
                        // The file name is the raw title plus ".txt". When the lookup returns null
                        // a new file is created; otherwise that result is written to. Only the
                        // content is written, as UTF-8, with no title line.
                        String noteTitle = currentNote.title + ".txt";
                        DocumentFile targetFolder = DocumentFile.h(this, targetFolderUri);
                        DocumentFile newFile = targetFolder.f(noteTitle);
                        if (newFile == null) {
                            newFile = targetFolder.createFile("text", noteTitle);
                        }
                        OutputStream os = null;
                        try {
                            os = this.getContentResolver().openOutputStream(newFile.k());
                        } catch (FileNotFoundException e) {
                            Utility.handleException(e);
                        }
                        try {
                            os.write(currentNote.content.getBytes(Charset.forName("UTF-8")));
                            os.flush();
                            os.close();
                            Toast.makeText(this, getString(R.string.file_saved_), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            Utility.handleException(e);
                        }
                    }
                } else if (_requestCode == 73) {
                    if (resultCode == RESULT_OK) {
                        try {
                            if (intent != null) {
                                Uri uri = intent.getData();
                                Utility.grantUriAccess(this, uri);
                                DocumentFile appFolder = DocumentFile.h(this, uri);
                                if (appFolder != null && appFolder.e()) {
                                    if (appFolder.l() && appFolder.a()) {
                                        String folderName = appFolder.i();
                                        // The picked folder is accepted only if its name is
                                        // exactly "Task Notes", case-sensitive. Any other folder
                                        // gets an error toast, and its URI is neither saved nor
                                        // given to the scheduler.
                                        if (folderName.equals("Task Notes")) {
                                            PermissionHelper.saveFolderUri(this, uri.toString());
                                            alarmScheduler.setFolder(appFolder);
                                        } else {
                                            String msg1 = getString(R.string.error_saving_settings);
                                            String msg2 = getString(R.string.folder_selection_error);
                                            String msg3 = getString(R.string.required_folder_error);
                                            String msg = String.format("%s - %s %s ", msg1, msg2, msg3);
                                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            // Storage is initialised again on every OK result, whether or not a
                            // folder was accepted and even when the intent is null.
                            Utility.initStorage(this, currentSettings, true);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        // A successful load ends the failure streak.
        pendingAction = 0;
    }
    @Override
    public void onAdHidden(MaxAd maxAd) {
        // Once an ad is dismissed, the next one is requested so a later showInterstitialAd has one
        // to show.
        loadInterstitialAd();
    }
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Counts consecutive load failures. onAdLoaded resets it to 0, so the next failure after a
        // success starts again at a 2 s delay.
        int attempt = ++pendingAction;
        // retry with exponential backoff, capped at 2^6 seconds
        long timeoutMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(MAX_ATTEMPTS, attempt)));
        // Attempt 1 waits 2 s, 2 waits 4 s and 6 waits 64 s. Attempt 7 and later stay at 64 s
        // because the exponent is capped. The retry is posted rather than called inline, so
        // loadInterstitialAd is not re-entered from inside this failure callback.
        new Handler().postDelayed(new Runnable(){public void run() { TaskNotesActivity.this.loadInterstitialAd(); }}, timeoutMs);
    }
    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // A failed display also triggers a fresh load, so the ad that failed is not kept.
        loadInterstitialAd();
    }

    /**
     * Each back press is consumed by the first matching state, in this order: open drawer,
     * expanded FAB menu, isLoggedIn (selection mode), active tag filter, and finally the exit
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        try {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.C(GravityCompat.START)) {
                drawer.d(GravityCompat.START);
            } else {
                if (fabMenuExpanded) {
                    toggleFabMenu();
                } else if (isLoggedIn) {
                    setSelectionMode(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } else if (filterActive2) {
                    // With search text present, filters are reset with true and the text is
                    // cleared. With no text, only resetFilters(false) runs. Either way the filter
                    // bar closes and the keyboard hides.
                    if (!searchEditText.getText().toString().equals("")) {
                        resetFilters(true);
                        searchEditText.setText("");
                    } else {
                        resetFilters(false);
                    }
                    keyboardHelper.hide();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    filterActive2 = false;
                } else {
                    // The dialog is not cancelable, so leaving the app needs an explicit Yes.
                    // Cancel only dismisses the dialog.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(String.format("%s %s?", getString(R.string.exit), getString(R.string.select_folder)))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // A failure here is ignored so that the exit still goes
                                        // ahead.
                                        Utility.subscribeToUpdates(TaskNotesActivity.this);
                                    } catch (Exception er1) { }
                                    prepareForExit();
                                    cleanupOnExit();
                                    // The default back behaviour runs only after confirmation,
                                    // once prepareForExit and cleanupOnExit have finished.
                                    TaskNotesActivity.super.onBackPressed();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Reapplies settings after a device configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            currentSettings = noteDatabase.new NoteSettings().loadAll().get(0);
            Utility.applyNightMode(currentSettings.nightMode);
            Utility.displayState = Utility.readDisplayState(this);
            // The recycler is rebuilt before loadNotes, so the notes load into the layout set up
            // for the new configuration.
            setupRecyclerView();
            loadNotes();
            int uiMode = newConfig.uiMode;
        } catch (Exception e) {
            Utility.handleException(e);
        }
        // Called outside the try so it runs even if the reload fails. Android requires this super
        // call from every override.
        super.onConfigurationChanged(newConfig);
    }

}
