package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.norvezo.tasknotes.sync.models.SyncBroadcastLogItem;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Main list screen. It also acts as the listener for note changes, item menus, text-to-speech
 * start-up, results, checkboxes and interstitial ad events.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, ItemMenuListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {

    private RecyclerView recyclerView;
    private MenuItem menuShareAction;
    ConstraintLayout rootLayout;
    private MenuItem menuDeleteAction;
    private NoteLists.NoteListController noteAdapter;
    private MenuItem deleteNoteMenuItem;
    private LinearLayout bottomPanel;
    ImageView headerImage;
    private LinearLayout editPanel;
    ImageView syncIcon;
    private SleekNavigationBar navigationBar;
    ProgressBar syncProgressBar;
    TextView syncStatusText;
    private TagFilters.TagFilterController keyboardHelper;
    ImageView accountIcon;
    private EditText searchEditText;
    CardView accountCard;
    private ImageView searchIcon;
    MaterialCardView infoCard;
    private ImageView clearSearchIcon;
    MaterialCardView premiumCard;
    private MaterialButtonToggleGroup sortToggleGroup;
    MaterialCardView syncCard;
    private TextView sortLabel;
    MaterialCardView backupCard;
    private HorizontalScrollView attachmentScroll;
    AppCompatTextView checklistNoteLabel;
    private LinearLayout attachmentContainer;
    AppCompatTextView checklistTitle;
    AppCompatTextView syncTitle;
    ImageView syncImage;
    ArrayList items;
    AppCompatTextView backupTitle;
    private ImageView filterIcon;
    ImageView backupImage;
    private MaterialButtonToggleGroup filterToggleGroup;
    ImageView shareImage;
    private TextView filterLabel;
    ImageView settingsImage;
    private HorizontalScrollView chipScroll;
    public FloatingActionButton addNoteButton;
    private LinearLayout chipContainer;
    TaskNotesDatabase.NoteSettings currentSettings;
    public MaterialToolbar toolbar;
    List groupList;
    private MaxInterstitialAd interstitialAd;
    String searchQuery;
    Dashboard.DashboardController dashboardController;
    private int retryAttempt;
    private String currentFilter;
    Ads.AdController adController;
    ArrayList noteList;
    ExpandableListView expandableList;
    Disposables.DisposableBag compositeDisposable;
    TaskNotesDatabase noteDatabase;
    private TaskNotesDatabase.Note currentNote;
    private TextToSpeech textToSpeech;
    private ActivityResultLauncher activityLauncher;
    private CardView actionCard;
    private ConstraintLayout emptyLayout;
    private AppCompatTextView emptyText;
    private FloatingActionButton fabMain;
    private Context activityContext;
    private MenuItem importMenuItem;
    private MenuItem archiveMenuItem;
    private MaxAdView bannerAdView;
    private MenuItem backupMenuItem;
    private MenuItem proMenuItem;
    private Animation slideInAnimation;
    private MenuItem menuCopyAction;
    private Animation slideOutAnim;
    private MenuItem ultimateMenuItem;
    private Animation fabShowAnimation;
    private MenuItem exportMenuItem;
    private Animation fabHideAnimation;
    private MenuItem trashMenuItem;
    private Animation sideInAnim;
    private MenuItem reminderMenuItem;
    private Animation sideOutAnim;
    private MenuItem syncMenuItem;
    ImageView emptyIcon;
    private Uri pendingUri;
    TextView headerText;
    private boolean isBusy = false;
    int selectedTab = 0;
    boolean isSearchMode = false;
    boolean isSelectionMode = false;
    public boolean isLoggedIn = false;
    public int selectedCount = 0;
    Menu optionsMenu = null;
    private Drawable navigationIcon = null;
    BiometricPrompt biometricPrompt = null;
    /**
     * One worker thread, so tasks submitted here run one at a time in the order they were
     * submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    boolean biometricActive = false;
    private Boolean fabMenuExpanded = false;
    private Boolean fabMenuAnimating = false;
    private int sheetHeight = 76;
    private int scrollPosition = 0;
    boolean isTagFilterVisible = false;
    boolean isSortAscending = true;
    boolean isListExpanded = true;
    private boolean filterActive = false;
    private ImportedData noteData = null;
    private final int maxLines = 4;
    Popups.PopupController popupController = null;
    TaskNotesDatabase.GroupRow currentGroup = null;

    private BroadcastReceiver syncCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Data is refreshed unless the broadcast explicitly asks not to.
            if (intent.hasExtra("ShouldRefreshData") ? intent.getBooleanExtra("ShouldRefreshData", true) : true) {
                reloadData();
            }
            // Sync status is refreshed on every completion broadcast, even when the data reload
            // was skipped.
            refreshSyncStatus();
        }
    };

    private BroadcastReceiver signedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131952118), Toast.LENGTH_SHORT).show();
            refreshAccountState();
        }
    };

    private BroadcastReceiver sessionExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131952490), Toast.LENGTH_SHORT).show();
            // The activity is restarted instead of updated in place, so no screen state from the
            // expired session is kept.
            Utility.restartActivity(TaskNotesActivity.this);
        }
    };

    private BroadcastReceiver syncErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131951740), Toast.LENGTH_SHORT).show();
        }
    };

    private BroadcastReceiver networkErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131951732), Toast.LENGTH_SHORT).show();
        }
    };

    private BroadcastReceiver syncLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra yields null, which is passed on as is. A wrong type throws here
                // and goes to handleException, so it never escapes the receiver.
                SyncBroadcastLogItem logItem = (SyncBroadcastLogItem) intent.getParcelableExtra("logItemKey");
                showSyncLogItem(logItem);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
    };

    private boolean hasPendingRefresh = false;

    /**
     * Any authentication error exits the app. A single rejected attempt is ignored, so the user
     * can try again. Success clears biometricActive and refreshes the screen.
     */
    private BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Every branch does the same thing whatever the error code: it exits first, then
            // cancels the prompt if one was created.
            if (errorCode == 13) {

                ExitActivity.exitApp(TaskNotesActivity.this);
                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                }
            } else if (errorCode == 10) {
                ExitActivity.exitApp(TaskNotesActivity.this);

                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                }
            } else {

                ExitActivity.exitApp(TaskNotesActivity.this);

                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

            // Cleared before the refresh, so anything the refresh reads already sees
            // authentication as done.
            biometricActive = false;

            refreshOnUiThread();

        }

    };

    long reloadDelay = 400L;
    /**
     * A Handler built without a Looper binds to the creating thread's looper. Fields are
     * initialised when the activity is constructed, which happens on the main thread.
     */
    Handler reloadHandler = new Handler();

    // Reloads the note list when posted through reloadHandler.
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Caught here so that a failure in a posted reload never reaches the main loop.
            try {
                loadNotes();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
    };

    ArrayList selectedItems = new ArrayList<>();
    int selectedIndex = 0;

    /**
     * Deletes currentNote. The dialog checkbox chooses between removing the note through
     * deleteNote and only flagging it with markDeleted. After either one, the note's reminders are
     * disabled and their alarms cancelled.
     */
    private void showDeleteNoteDialog() {
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View checkBoxView = inflater.inflate(R.layout.delete_check_box, null);
        final CheckBox checkBox = checkBoxView.findViewById(R.id.delete_trashed_checkbox);
        alertBuilder.setView(checkBoxView);
        alertBuilder.setTitle(String.format("%s?", getString(R.string.delete))).setPositiveButton(getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Utility.addShortcut(TaskNotesActivity.this, currentNote);
                if (checkBox.isChecked()) {
                    Utility.deleteNote(noteDatabase, TaskNotesActivity.this, currentNote);
                } else {
                    // Unchecked box: the note row is kept and only flagged as deleted.
                    noteDatabase.new Note().markDeleted(currentNote.id);
                }

                try {

                    Utility.rescheduleReminders(TaskNotesActivity.this, currentNote.id);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }


                Analytics.AnalyticsTracker.close();

                try {
                    // Each reminder is disabled, flagged unsynced so the change is picked up by
                    // sync, and its alarm is cancelled by reminder id. Any exception in this block
                    // is swallowed, so the toast and reload below still run.
                    ArrayList<TaskNotesDatabase.Reminder> reminders = noteDatabase.new Reminder().getByNoteId(currentNote.id);
                    if (reminders != null && reminders.size() > 0) {
                        for (TaskNotesDatabase.Reminder r : reminders) {
                            r.disable = 1;

                            r.markUnsynced();
                            AlarmScheduler.cancelAlarm(TaskNotesActivity.this, r.id);
                        }
                    }
                } catch (Exception ex) {

                }

                Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                // The list is updated with a Removed change for this one note id rather than a
                // full loadNotes.
                reloadNotes(Utility.idsForNote(currentNote.id), LoadNotesHelper.NoteChangeType.Removed);
            }
        }).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            // Only closes the dialog; nothing is changed.
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();


    }

    /**
     * Checks run in order, and the first failure shows a message and returns. Group id 1 is never
     * deletable. A group with sub folders or notes in the given lists is refused. Then the
     * database counts by uid must all be zero, so trashed or archived notes missing from the lists
     * still block the delete.
     */
    private void confirmDeleteGroup(TaskNotesDatabase.GroupRow group, List<TaskNotesDatabase.GroupRow> children, List<TaskNotesDatabase.Note> notes) {
        try {
            if (group.id == 1) {
                Utility.showMessageDialog(this, getString(R.string.cancel), getString(R.string.default_group_delete_err_message));
                return;
            }
            if (children != null && children.size() > 0) {
                Utility.showMessageDialog(this, getString(R.string.cancel), getString(R.string.cannot_delete));
                return;
            }

            if (notes != null && notes.size() > 0) {
                Utility.showMessageDialog(this, getString(R.string.cancel), getString(R.string.cannot_delete));
                return;
            }

            NoteStats.NoteCounts stats = this.noteDatabase.new Note().getCounts(group.uid);

            if (stats.trashedCount > 0 || stats.archivedCount > 0 || stats.activeCount > 0) {

                // The message is the cannot-delete text, a blank line, the delete-before-folder
                // text with a colon, then the per-state counts from buildStatsText.
                Utility.showMessageDialog(this, getString(R.string.cancel), String.format("%s\n\n%s:\n%s", getString(R.string.cannot_delete), getString(R.string.delete_before_folder), this.buildStatsText(stats, this.getApplicationContext())));
                return;
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

            builder.setMessage(String.format("%s?\n%s", getString(R.string.delete), group.groupName)).setPositiveButton(getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The delete goes by id, while the count check above goes by uid. A full
                    // loadNotes follows, not an incremental update.
                    group.deleteById(group.id);
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    loadNotes();

                }
            }).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.delete_folder));
            alert.show();


        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Each block has its own try, so a failure on one item never skips the rest. Every field is
     * null-checked, so this can run before the views or menu items are bound. emptyIcon and
     * headerText show only with pro access; the backup and copy items show only without it.
     */
    private void updateMenuItemVisibility() {
        try {
            if (this.emptyIcon != null) {

                if (!Utility.hasProAccess()) {
                    this.emptyIcon.setVisibility(View.GONE);
                } else {

                    this.emptyIcon.setVisibility(View.VISIBLE);
                }

            }

            if (this.headerText != null) {

                if (!Utility.hasProAccess()) {
                    this.headerText.setVisibility(View.GONE);
                } else {

                    this.headerText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }


        try {
            if (this.backupMenuItem != null) {

                if (Utility.hasProAccess()) {
                    this.backupMenuItem.setVisible(false);
                } else {
                    this.backupMenuItem.setVisible(true);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            if (this.menuCopyAction != null) {

                if (Utility.hasProAccess()) {
                    this.menuCopyAction.setVisible(false);
                } else {
                    this.menuCopyAction.setVisible(true);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            if (this.proMenuItem != null) {

                if (Utility.isUltimateUnlocked()) {
                    // The title reads as the unlocked text followed by the premium text in
                    // parentheses.
                    this.proMenuItem.setTitle(String.format("%s (%s)", getString(R.string.menu_pro_unlocked), getString(R.string.menu_premium_pro)));
                } else {
                    this.proMenuItem.setTitle(getString(2131952320));
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }


        try {
            if (this.ultimateMenuItem != null) {

                // Once ultimate is unlocked, its purchase item is hidden.
                if (Utility.isUltimateUnlocked()) {

                    this.ultimateMenuItem.setVisible(false);
                } else {
                    this.ultimateMenuItem.setVisible(true);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            if (this.exportMenuItem != null) {

                // Export is shown only on Android 8.0 (API 26) and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.exportMenuItem.setVisible(true);
                } else {
                    this.exportMenuItem.setVisible(false);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    private void setupExpandableListListeners() {
        this.expandableList = findViewById(R.id.list_view_expandable_items);

        expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View v, int pos, long id) {
                // This is the type of the packed position, child or group. For a group row,
                // childPosition stays -1.
                int packedPosition = ExpandableListView.getPackedPositionType(id);
                int childPosition = -1;
                int groupPosition = -1;

                // Passed on as null to both menus.
                NoteGroupAdapters.ItemSelection itemType = null;

                if (packedPosition == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    childPosition = ExpandableListView.getPackedPositionChild(id);
                } else {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                }


                // Views with no id are ignored. Rows with id column_note_id get the item popup,
                // and rows with id empty get the note context menu.
                if (v.getId() != -1) {

                    if (v.getId() == R.id.column_note_id) {

                        showItemPopupMenu(v, pos, false, itemType, packedPosition, groupPosition, childPosition);
                    } else if (v.getId() == R.id.empty) {
                        showNoteContextMenu(v, pos, true, false, itemType, packedPosition, groupPosition, childPosition);
                    }
                }

                // Returns true even when no menu was shown, so the long press is always consumed.
                return true;
            }
        });

        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                TaskNotesDatabase.GroupRow group = noteData.filterList.get(groupPosition);
                Integer isExpanded = group.isExpanded;
                // The expanded state is written and flagged as changed only when it actually
                // changes. A null state counts as needing the write.
                if (isExpanded == null || isExpanded == 0) {

                    group.isExpanded = 1;
                    group.markLocallyChanged();
                }
            }
        });
        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                TaskNotesDatabase.GroupRow group = noteData.filterList.get(groupPosition);
                Integer isExpanded = group.isExpanded;
                // Here null counts as expanded, so the first collapse of a group with no stored
                // state is also saved.
                if (isExpanded == null || isExpanded == 1) {
                    group.isExpanded = 0;
                    group.markLocallyChanged();
                }
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                TaskNotesDatabase.GroupRow group = noteData.filterList.get(groupPosition);

                NoteGroupAdapters.ChildSection section = noteData.settingMap.get(group);

                List<TaskNotesDatabase.GroupRow> subGroup = section.getSubFolders();

                // Children list the sub folders first, then the notes.
                TaskNotesDatabase.Note note = section.getNotes().get(childPosition - subGroup.size());

                // The editor receives the note id under the key "id".
                Bundle bl = new Bundle();
                int noteId = note.id;
                bl.putInt("id", noteId);


                Intent intent = new Intent(getApplicationContext(), NoteEditor.class);
                intent.putExtras(bl);
                startActivityForResultSafely(TaskNotesActivity.this, intent, Utility.modeDouble);
                TaskNotesActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);

                stopSpeaking();

                // The add button is hidden while the editor is being opened.
                TaskNotesActivity.this.addNoteButton.hide();
                return false;
            }
        });


    }

    /**
     * Applies the single-note delete steps to every note in noteData.attachmentList. Reminder
     * failures are logged per note, so one failing note never stops the others. The analytics
     * close, the toast and the reload run once, after the loop.
     */
    private void confirmDeleteSelectedNotes() {

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View checkBoxView = inflater.inflate(R.layout.delete_check_box, null);
        final CheckBox checkBox = checkBoxView.findViewById(R.id.delete_trashed_checkbox);
        alertBuilder.setView(checkBoxView);
        AlertDialog alert = alertBuilder.setTitle(String.format("%s?", getString(R.string.delete))).setPositiveButton(getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {

                try {
                    for (int i = 0; i < noteData.attachmentList.size(); i++) {
                        TaskNotesDatabase.Note note = noteData.attachmentList.get(i);

                        Utility.addShortcut(TaskNotesActivity.this, note);
                        if (checkBox.isChecked()) {
                            Utility.deleteNote(noteDatabase, TaskNotesActivity.this, note);
                        } else {
                            noteDatabase.new Note().markDeleted(note.id);
                        }
                        try {
                            Utility.rescheduleReminders(TaskNotesActivity.this, note.id);


                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }


                        try {

                            ArrayList<TaskNotesDatabase.Reminder> reminders = noteDatabase.new Reminder().getByNoteId(note.id);
                            if (reminders != null && reminders.size() > 0) {
                                for (TaskNotesDatabase.Reminder r : reminders) {
                                    r.disable = 1;

                                    r.markUnsynced();
                                    AlarmScheduler.cancelAlarm(TaskNotesActivity.this, r.id);
                                }
                            }
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }


                    }

                    Analytics.AnalyticsTracker.close();

                    Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                    // A single Removed_Multiple update carries the ids of all the handled notes.
                    TaskNotesActivity.this.reloadNotes(Utility.idsForNotes(noteData.attachmentList), LoadNotesHelper.NoteChangeType.Removed_Multiple);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        }).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {


            }
        }).create();
        alert.show();

    }

    private void bindSearchTouchListener() {
        try {

            // Touches on the search field go to onSearchClearTouch, and its return value decides
            // whether the event is consumed. Any exception while binding is ignored.
            this.searchEditText.setOnTouchListener((v, event) -> onSearchClearTouch(v, event));

        } catch (Exception ex) {

        }
    }

}
