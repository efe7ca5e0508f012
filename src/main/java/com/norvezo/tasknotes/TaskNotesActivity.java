package com.norvezo.tasknotes;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.android.billingclient.api.SkuDetails;
import com.norvezo.tasknotes.AttachmentPickerUtility.AttachmentType;
import com.norvezo.tasknotes.CustomViews.NumericScale;
import com.norvezo.tasknotes.CustomViews.SmallChipView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import R.AttachmentPickerDialog;
import app.billing.BillingManager;
import app.billing.PurchaseListener;
import calendar.DateSelectionListener;
import calendar.CalendarController;
import dialog.TaskDialog;
import dialog.ProgressListener;
import java.time.LocalDate;
import app.tasknotes.rx.TaskRunner;
import app.sync.prefs.SyncPreferences;
import app.lanvivia.SliderController;
import app.sync.RowUidMigrator;
import app.analytics.AdBannerHelper;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.tasknotes.rx.RxWrappers;
import app.tasknotes.rx.RepoActions;
import app.sync.callback.SyncStepCallback;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.norvezo.tasknotes.sync.enums.FolderType;
import com.norvezo.tasknotes.sync.services.SyncForegroundService;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import stats.NoteCounts;
import java.util.Locale;
import androidx.activity.result.ActivityResult;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import java.util.Objects;
import androidx.activity.ComponentActivity;
import com.safedk.android.utils.Logger;
import java.util.Calendar;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import upload.media.MediaUploadHelper;
import upload.media.UploadCache;
import gardelor.FolderContents;
import gardelor.LongClickTarget;
import R.SelectionListener;
import app.sync.SyncOperations;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import java.util.Collections;
import java.util.LinkedHashMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import app.analytics.AnalyticsLogger;
import app.analytics.LocaleInfo;
import app.analytics.UpdateReporter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.CompletableObserver;
import java.util.HashMap;
import backup.BackupChecker;
import backup.TaskNotesFolderMigrator;
import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import app.backup.BackupFileUtils;
import app.backup.BackupRestoreDialog;
import filter.TagFilterController;
import animation.RotationAnimator;
import app.print.PdfExporter;
import gardelor.NoteExpandableAdapter;
import gardelor.NoteItemAdapter;

/**
 * Main list screen. It also acts as the listener for note changes, item menus, text-to-speech
 * start-up, results, checkboxes and interstitial ad events.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, ItemMenuListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {


    private RecyclerView recyclerView;
    private Parcelable pendingListState = null;
    private MenuItem menuShareAction;
    ConstraintLayout rootLayout;
    private MenuItem menuDeleteAction;
    private MenuItem deleteNoteMenuItem;
    private LinearLayout bottomPanel;
    ImageView headerImage;
    private LinearLayout editPanel;
    ImageView syncIcon;
    private SleekNavigationBar navigationBar;
    ProgressBar syncProgressBar;
    TextView syncStatusText;
    ImageView accountIcon;
    private EditText searchEditText;
    CardView accountCard;
    private ImageView searchIcon;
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
    public MaterialToolbar toolbar;
    List groupList;
    private MaxInterstitialAd interstitialAd;
    String searchQuery;
    private int retryAttempt;
    private String currentFilter;
    AdBannerHelper adController;
    ArrayList noteList;
    ExpandableListView expandableList;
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
    public boolean isLoggedIn = false;
    public int selectedCount = 0;
    Menu optionsMenu = null;
    BiometricPrompt biometricPrompt = null;
    /**
     * One worker thread, so tasks submitted here run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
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
    TaskNotesDatabase.GroupRow currentGroup = null;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Data is refreshed unless the broadcast explicitly asks not to.
            if (intent.hasExtra("ShouldRefreshData") ? intent.getBooleanExtra("ShouldRefreshData", true) : true) {
                loadNotes();
            }
            // Sync status is refreshed on every completion broadcast, even when the data reload
            // was skipped.
            animateLoading();
        }
    };

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131952118), Toast.LENGTH_SHORT).show();
            animateLoading();
        }
    };

    private BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131952490), Toast.LENGTH_SHORT).show();
            // The activity is restarted instead of updated in place, so no screen state from the
            // expired session is kept.
            restartActivity();
        }
    };

    private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), getString(2131951740), Toast.LENGTH_SHORT).show();
        }
    };

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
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
                handleSyncLog(logItem);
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

                ExitActivity.exitApplication(TaskNotesActivity.this);
                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                }
            } else if (errorCode == 10) {
                ExitActivity.exitApplication(TaskNotesActivity.this);

                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                }
            } else {

                ExitActivity.exitApplication(TaskNotesActivity.this);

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
    ConstraintLayout mainLayout;
    private CalendarController noteAdapter;
    ImageView emptyStateIcon;
    ProgressBar progressBar;
    TextView statusText;
    CardView infoCard;
    AppCompatTextView chipOneText;
    AppCompatTextView chipTwoText;
    ArrayList selectedNotes;
    AppCompatTextView chipThreeText;
    ImageView hintAnchor;
    ImageView statusIcon;
    ImageView badgeIcon;
    List attachments;
    private int pendingAction;
    BillingManager dataHelper;
    private FloatingActionButton floatingButton;
    private MenuItem menuItem;
    private MaxAdView bannerAd;
    private MenuItem menuItemFour;
    ImageView actionIcon;
    int clickCount = 0;
    boolean isSearching = false;
    boolean isReady = false;
    private boolean filterActive2 = false;
    private Animation bounceAnim, fadeInAnimation;
    private MenuItem aboutMenuItem;
    private MenuItem menuItemSix;
    private MenuItem menuItemNine;
    TaskNotesDatabase.Settings2 currentSettings;
    long minClickInterval;
    private String query;
    ImageView addNoteIcon;
    private Boolean isUpdating = Boolean.FALSE;
    boolean adsEnabled = true;
    TaskNotesDatabase.GroupRow selectedGroup;

    ImageView headerIcon;
    private TextView folderTitle;
    private HorizontalScrollView folderScroll;
    private LinearLayout folderChips;
    private ImageView toolbarImage;
    private int retryCount;
    ArrayList<TaskNotesDatabase.GroupRow> items;
    private MenuItem optionsMenuItem;
    private Animation fabOpen;
    private Animation fabClose;
    private Animation rotateForward;
    private Animation rotateBackward;
    private Animation fadeIn;
    private Animation fadeOut;
    private boolean menuOpen = false;
    boolean searchMode = false;
    public boolean isLoading = false;
    private Boolean unlockedFlag = Boolean.FALSE;
    boolean firstLoad = true;
    private BroadcastReceiver updateReceiver;
    int selectedPosition;
    AppCompatTextView chipFourText;
    ImageView chipFourIcon;
    private Context appContext;
    private MenuItem menuItemOne;

    private int baseValue;
    private boolean receiverRegistered;
    long lastEventTime;
    Handler handler;
    int eventCount;
    private MaterialButtonToggleGroup bottomFilterGroup;

    private Drawable defaultBackground = null;
    ArrayList selectedNotes2;
    ImageView chipThreeIcon;
    ExpandableListView notesListView;
  MaterialCardView bottomCard, archivedCard, fabCardThird, fabCardBottom;
  ImageView addButton;
  private Uri fileUri;
   CompositeDisposable compositeDisposable;
    private LinearLayout containerLayout;
    private MenuItem menuItemBackup;
    private MenuItem menuItemNetwork;
    private MenuItem menuItemRestore;
    private boolean launchEditor = false;
    boolean reverse = false;

    /**
     * Caps the backoff exponent, not the number of tries. Every failure schedules another load, so
     * retries go on at 64 s intervals for as long as loads keep failing.
     */
    private static final int MAX_ATTEMPTS = 6;
    private BroadcastReceiver receiver;
  AppCompatTextView headerTextView;
  // Longer texts are spoken in chunks of at most this length
  private static final int MAX_UTTERANCE_LENGTH = 3990;


  TaskNotesFolderMigrator alarmScheduler;
    int counter = 0;
    boolean isChanged = false;
    boolean isHandled = false;

    ArrayList indexTable;
    private HorizontalScrollView actionScrollView;
    boolean ads =true;
    private MenuItem menuItem5;
    private TagFilterController keyboardHelper;
    private ImageView micIcon;
    private TextView countText;
    private TextView bottomFilterLabel;
    ArrayList noteItems;
    private boolean initialized = false;
    int refreshCount = 0;
    boolean searchOpen = false;
    RotationAnimator progressAnimator;

    private boolean pendingFlag = false;
    int lastPosition = 0;
    // Placeholder unit id; the ad SDK key is a placeholder too (AdBannerHelper.sdkKey).
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * The voice memo being recorded, the note it belongs to and when it started; the recorder is
     * null while nothing records.
     */
    private MediaRecorder mediaRecorder;
    private File recordingFile;
    private TaskNotesDatabase.Note recordingNote;
    private long recordingStarted;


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


                RepoActions.markerOpenAsync();
                TaskRunner.updateWidgetsAsync(TaskNotesActivity.this);

                try {
                    // Each reminder is disabled, flagged unsynced so the change is picked up by
                    // sync, and its alarm is cancelled by reminder id. Any exception in this block
                    // is swallowed, so the toast and reload below still run.
                    ArrayList<TaskNotesDatabase.Reminder> reminders = noteDatabase.new Reminder().getByNoteId(currentNote.id);
                    if (reminders != null && reminders.size() > 0) {
                        for (TaskNotesDatabase.Reminder r : reminders) {
                            r.disable = 1;

                            r.markUnsynced();
                            ReminderHelper.cancelAlarm(TaskNotesActivity.this, r.id);
                        }
                    }
                } catch (Exception ex) {

                }

                Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                // The list is updated with a Removed change for this one note id rather than a
                // full loadNotes.
                reloadNotes(Utility.toIdList(currentNote.id), LoadNotesHelper.NoteChangeType.Removed);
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
                Utility.showAlertDialog(this, getString(R.string.cancel), getString(R.string.default_group_delete_err_message));
                return;
            }
            if (children != null && children.size() > 0) {
                Utility.showAlertDialog(this, getString(R.string.cancel), getString(R.string.cannot_delete));
                return;
            }

            if (notes != null && notes.size() > 0) {
                Utility.showAlertDialog(this, getString(R.string.cancel), getString(R.string.cannot_delete));
                return;
            }

            NoteCounts stats = this.noteDatabase.new Note().getCounts(group.uid);

            if (stats.deletedCount > 0 || stats.archivedCount > 0 || stats.lockedCount > 0) {

                // The message is the cannot-delete text, a blank line, the delete-before-folder
                // text with a colon, then the per-state counts from buildStatsText.
                Utility.showAlertDialog(this, getString(R.string.cancel), String.format("%s\n\n%s:\n%s", getString(R.string.cannot_delete), getString(R.string.delete_before_folder), this.buildStatsText(stats, this.getApplicationContext())));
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

                if (!Utility.isProUser()) {
                    this.emptyIcon.setVisibility(View.GONE);
                } else {

                    this.emptyIcon.setVisibility(View.VISIBLE);
                }

            }

            if (this.headerText != null) {

                if (!Utility.isProUser()) {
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

                if (Utility.isProUser()) {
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

                if (Utility.isProUser()) {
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
                LongClickTarget itemType = null;

                if (packedPosition == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    childPosition = ExpandableListView.getPackedPositionChild(id);
                } else {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                }


                // Views with no id are ignored. Folder rows (group_row) get the folder popup,
                // and note rows (child_row) get the note context menu.
                if (v.getId() != -1) {

                    if (v.getId() == R.id.group_row) {

                        showItemPopupMenu(v, pos, false, itemType, packedPosition, groupPosition, childPosition);
                    } else if (v.getId() == R.id.child_row) {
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
                TaskNotesDatabase.GroupRow group = (TaskNotesDatabase.GroupRow) noteData.filterList.get(groupPosition);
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
                TaskNotesDatabase.GroupRow group = (TaskNotesDatabase.GroupRow) noteData.filterList.get(groupPosition);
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
                TaskNotesDatabase.GroupRow group = (TaskNotesDatabase.GroupRow) noteData.filterList.get(groupPosition);

                FolderContents section = (FolderContents) noteData.settingMap.get(group);

                List<TaskNotesDatabase.GroupRow> subGroup = section.getSubFolders();

                // Children list the sub folders first, then the notes.
                TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) section.getNotes().get(childPosition - subGroup.size());

                // The editor receives the note id under the key "id".
                Bundle bl = new Bundle();
                int noteId = note.id;
                bl.putInt("id", noteId);


                Intent intent = new Intent(getApplicationContext(), NoteEditor.class);
                intent.putExtras(bl);
                loggedStartActivityForResult(TaskNotesActivity.this, intent, Utility.modeDouble);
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
                        TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) noteData.attachmentList.get(i);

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
                                    ReminderHelper.cancelAlarm(TaskNotesActivity.this, r.id);
                                }
                            }
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }


                    }

                    RepoActions.markerOpenAsync();
                    TaskRunner.updateWidgetsAsync(TaskNotesActivity.this);

                    Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                    // A single Removed_Multiple update carries the ids of all the handled notes.
                    TaskNotesActivity.this.reloadNotes(Utility.toIdListFromNotes(noteData.attachmentList), LoadNotesHelper.NoteChangeType.Removed_Multiple);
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

    private void setupNotes() {
        try {
            // If the upgrade check throws, the outer catch skips both the permission request and
            // the pending-action snackbar.
            checkVersionUpgrade(this);
            try {
                // The flag is set to 1 and saved, and then the shared Utility.currentSettings is
                // replaced. Code that reads Utility.currentSettings sees the same instance that was
                // saved.
                if (currentSettings != null) {
                    currentSettings.multilingualShown = 1;
                    currentSettings.saveUpdated();
                    Utility.currentSettings = currentSettings;
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            requestSystemPermissions();
            showPendingActionSnackbar();
        } catch (Exception e) {

        }
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        try {
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        // Up to 40 off-screen item views are kept cached, so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(40);
        try {
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        try {
            // The decoration is added only when none exists, so calling this again does not stack
            // extra spacing between items.
            if (recyclerView.getItemDecorationCount() == 0) {
                int spaceHeight = (int) getResources().getDimension(R.dimen.subject_recyclerview_item_spacing);
                ItemSpacingDecoration spacingItemDecoration = new ItemSpacingDecoration(spaceHeight);
                recyclerView.addItemDecoration(spacingItemDecoration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * This runs on a background thread started by startBackgroundInit. Everything in it must stay
     * off the view hierarchy.
     */
    private void initBackgroundServices() {
        try {
            // Each startup step has its own try block. A failure in one step skips only that step
            // and the rest still run, in the order written.
            new SyncPreferences(this).ensureDeviceGuid();
        } catch (Exception ignored) {
        }
        try {
            RowUidMigrator.assignMissingUids(noteDatabase);
        } catch (Exception ignored) {
        }
        try {
            RowUidMigrator.clearInvalidGroupFields(noteDatabase);
        } catch (Exception ignored) {
        }
        try {
            TaskRunner.setDataFlagAsync(false);
        } catch (Exception e) {
        }
        try {
            // If the exception handler itself throws here, the method returns. In that case every
            // later step is skipped, including the purge and the file deletion.
            FontOption.getFonts();
        } catch (Exception e) {
            try {
                Utility.handleException(e);
            } catch (Exception ignored) {
                return;
            }
        }
        try {
            try {
                IconEntry.ensureIconMap();
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                ReminderHelper.initChannels(this);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                TaskRunner.prepareNotesAsync(this);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                TaskRunner.updateWidgetsAsync(this);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                TaskRunner.reloadNotesAsync(this);
            } catch (Exception e) {
            }

            try {
                noteDatabase.new Note().purgeInvalidRows();
            } catch (Exception e) {
                Utility.handleException(e);
            }

            // This step has no try block of its own. An exception here is caught by the outer
            // catch, and because it is the last step nothing else is skipped.
            Utility.deleteAllFiles(getApplicationContext());
        } catch (Exception ignored) {
        }
    }

    private void setupNavigationBar() {
        navigationBar = findViewById(R.id.bottom_navigation);
        navigationBar.setOnNavigationItemSelectedListener(new SleekNavigationBar.NavigationItemListener() {
            @Override
            public void onItemSelected(int itemId) {
                switch (itemId) {
                    case 0:
                        closeSearch(true);
                        break;
                    case 1:
                        scrollPosition = itemId;
                        try {
                            // Utility.dirty acts as a guard. The reload runs only on the first tap
                            // after search or date state was reset. It sets dirty to true, so
                            // repeated taps do nothing until closeSearch or openSearch clears it
                            // again.
                            if (!Utility.dirty) {
                                editPanel.setVisibility(View.GONE);
                                Utility.cachedItems = null;
                                mainLayout.setVisibility(View.VISIBLE);
                                Utility.dirty = true;
                                loadNotes(TaskNotesActivity.this, noteDatabase);
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                        break;
                    case 2:
                        // Speech is stopped and the add button hidden before the archive screen
                        // opens. Utility.statusDeleted is used as the request code, so the result
                        // handler can tell this return apart.
                        stopSpeaking();
                        addNoteButton.hide();
                        Intent i = new Intent(TaskNotesActivity.this.getApplicationContext(), ArchiveActivity.class);
                        loggedStartActivityForResult(TaskNotesActivity.this, i, Utility.statusDeleted);
                        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left);
                        break;
                    case 3:
                        // Sync, as from the toolbar: the sync screen, or a sync at once for pro
                        // users; the bar goes back to the tab on show.
                        if (!Utility.isProUser()) {
                            openSyncActivity();
                        } else {
                            syncAndContinue(true);
                        }
                        updateViewModeButtons();
                        break;
                }
            }
        });
    }

    private void displayInfo() {
    }

    private void showInterstitialAd() {
        // This returns before interstitialAd is touched when the ad SDK has not started.
        if (!Utility.appLovinInitialized) {
            return;
        }
        if (Utility.showAds()) {
            if (interstitialAd.isReady()) {
                interstitialAd.showAd();
            } else {
                // When no ad is ready, nothing is shown now. A load is started so a later call can
                // show one.
                loadInterstitialAd();
            }
        }
    }

    private void startBackgroundInit() {
        try {
            // A plain thread keeps database migration and sync off the UI thread. Any exception
            // inside it is swallowed, so a failure here is silent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        initBackgroundServices();
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    private void exportNotes() {
        try {
            // Request code 3 is used both for the permission check and for the document result. A
            // granted permission and a finished save are handled under the same code.
            if (!PermissionHelper.checkStoragePermission(this, 3)) {
                return;
            }
            try {
                // The suggested name is built from the current note plus ".txt". The user can
                // still change the name and choose the location in the system picker.
                String filename = Utility.makeSafeFileName(currentNote) + ".txt";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, filename);
                loggedStartActivityForResult(this, intent, 3);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        } catch (Exception e) {
        }
    }

    private void openSearch() {
        // Clearing only when text is present avoids a redundant text-change callback on an already
        // empty field.
        if (!searchEditText.getText().toString().equals("")) {
            searchEditText.setText("");
        }
        mainLayout.setVisibility(View.GONE);
        // Search starts from a clean slate. The cached list and date are dropped and dirty is
        // false, so tapping the list tab afterwards reloads.
        Utility.cachedItems = null;
        Utility.dirty = false;
        Utility.cachedDate = null;
        keyboardHelper.show(searchEditText);
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        filterActive2 = true;
    }

    private void showUndoSnackbar(ArrayList notes) {
        try {

            // A null or empty list shows no snackbar at all.
            if (notes != null && notes.size() > 0) {
                int count = notes.size();
                // Example message: the deleted label, then the count, then the count-dependent
                // noun, for instance "<deleted> 3 <notes>".
                Snackbar undoSnackbar = Snackbar.make(floatingButton, String.format("%s %d %s", getString(R.string.CLIENT_DELETED), count, Utility.noteCountLabel(count, this)), Utility.timeoutMillis);
                undoSnackbar.setAction(getString(R.string.UNDO), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i;
                        try {

                            // Undo works only because deletion archives rather than removes. Each
                            // captured note is unarchived by id. The list is the same object
                            // passed to deleteNotes, so it must not be changed after the snackbar
                            // is shown.
                            for (i = 0; i < notes.size(); i++) {
                                TaskNotesDatabase.Note removedNote = (TaskNotesDatabase.Note) notes.get(i);
                                noteDatabase.new Note().unarchiveNote(removedNote.id);
                            }
                            reloadNotes(Utility.toIdListFromNotes(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                });
                undoSnackbar.show();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    private void showProgress(int maxProgress) {
        // A max of zero or less leaves the bar untouched and hidden.
        if (maxProgress > 0) {
            try {
                // Progress is reset before the new max is set, so the bar never briefly shows the
                // previous run's value.
                progressBar.setProgress(0);
                progressBar.setMax(maxProgress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    private void showRatingDialog() {
        try {
            final TaskDialog dialog;
            dialog = new TaskDialog(this);
            try {
                dialog.setContentView(R.layout.happy_moment_rating_dialog);
            } catch (Exception e) {
            }
            Utility.makeDialogTransparent(dialog);
            MaterialButton okButton;
            okButton = dialog.findViewById(R.id.ok);
            NumericScale ratingBar = dialog.findViewById(R.id.ratingBar);
            ratingBar.setOnRatingChangeListener(new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    try {
                        // The rating callback is moved onto the UI thread, so opening the store
                        // and dismissing the dialog are safe whatever thread reports the change.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Choosing 5 opens the store at once, without waiting for the
                                    // OK button.
                                    if (progress == 5) {
                                        Utility.openPlayStore(TaskNotesActivity.this);
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    Utility.handleException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
            TextView minRating = dialog.findViewById(R.id.minRating);
            String ratingLabel = String.format("%s %s", this.getResources().getText(R.string.oneRate), this.getResources().getText(R.string.fiveRate));
            minRating.setText(ratingLabel);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A rating of 5 goes to the store. Any other rating opens the email
                        // screen. Both paths then record the rating and dismiss.
                        if (ratingBar.getRate() == 5) {
                            Utility.openPlayStore(TaskNotesActivity.this);
                            dialog.dismiss();
                        } else {
                            try {
                                Bundle bundle = new Bundle();
                                Intent i = new Intent(TaskNotesActivity.this.getApplicationContext(), EmailActivity.class);
                                i.putExtras(bundle);
                                loggedActivityStartActivity(TaskNotesActivity.this, i);
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        RepoActions.AppOpenAsync();
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            SliderController controller = new SliderController(this);
            controller.setupSlider(dialog);
            // The slider's auto-cycle is stopped on both cancel and dismiss, so it does not keep
            // running after the dialog is gone.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (controller != null) {
                        controller.stopAutoCycle();
                    }
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (controller != null) {
                        controller.stopAutoCycle();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void closeSearch(boolean reload) {
        // This puts the screen back on tab 0 with no cached list or date. Passing reload as false
        // leaves the refresh to the caller.
        scrollPosition = 0;
        Utility.cachedItems = null;
        Utility.dirty = false;
        Utility.cachedDate = null;
        mainLayout.setVisibility(View.GONE);
        navigationBar.setSelectedItem(0);

        if (reload) {
            loadNotes();
        }
    }


    private void openReminder(TaskNotesDatabase.GroupRow groupRow) {
        try {
            collapseFabMenu();
            int noteId;
            // The alarm is scheduled first because it yields the note id. That id is then used to
            // look up the group uid passed to the reminder screen.
            noteId = Utility.scheduleNoteAlarm(this);

            Bundle params = new Bundle();
            params.putInt("id", noteId);
            params.putString("note_uid", noteDatabase.new Note().getById(noteId).groupUid);
            params.putInt("direct_reminder", 1);
            Context context = getApplicationContext();
            Intent intent = new Intent(context, reminderActivity.class);
            intent.putExtras(params);
            // Request code 5 identifies the direct-reminder return.
            loggedStartActivityForResult(this, intent, 5);
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left);

            AnalyticsLogger.logEvent("new_direct_reminder");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    private void hideSearch() {
        if (!searchEditText.getText().toString().equals("")) {
            // resetFilters gets true only when a query was actually typed, so an empty search does
            // not trigger a full filter reset.
            resetFilters(true);
            searchEditText.setText("");
        } else {
            resetFilters(false);
        }
        keyboardHelper.hide();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        filterActive2 = false;
    }


    private void animateLoading() {
        try {
            // The animator is stopped before the info card is hidden.
            if (progressAnimator != null) {
                progressAnimator.stop();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        try {
            // The visibility is changed only when the card is not already GONE, which avoids a
            // needless layout pass.
            if (infoCard != null && infoCard.getVisibility() != View.GONE) {
                infoCard.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void openImportPicker(TaskNotesDatabase.GroupRow groupRow) {
        try {
            clearSelection();
            collapseFabMenu();
            if (groupRow != null) {
                // The target group is held in a field because the picked file arrives in a later
                // result callback, not in this call. Null means no group.
                selectedGroup = groupRow;
            } else {
                selectedGroup = null;
            }
            // Request code 7 is shared by the permission request and the picker result.
            if (PermissionHelper.checkStoragePermission(this, 7)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    String[] mimeTypes = Utility.supportedMimeTypes;
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    loggedStartActivityForResult(this, intent, 7);
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void importNote(TaskNotesDatabase.GroupRow groupRow) {
        // The default priority is applied to the group before the picker opens, so the imported
        // note receives it.
        Utility.setDefaultPriority(groupRow);
        openImportPicker(groupRow);
        AnalyticsLogger.logEvent("import_note");
    }

    private void setupBilling() {
        try {
            dataHelper = new BillingManager(this, new PurchaseListener() {
                @Override
                public void onProUnlocked(boolean shouldRefreshAds) {
                    // Each unlock path with a refresh flag does the same work: update the menu,
                    // hide ads, and force a list refresh. onAdsRemoved skips the menu update.
                    if (shouldRefreshAds) {
                        updateMenuItemVisibility();
                        refreshAds(false);
                        Utility.forceRefresh = true;
                    }
                }

                @Override
                public void onUltimateFromPro(boolean purchased) {
                    if (purchased) {
                        updateMenuItemVisibility();
                        refreshAds(false);
                        Utility.forceRefresh = true;
                    }
                }

                @Override
                public void onNoEntitlements() {
                    // With no entitlements, ads are switched back on.
                    refreshAds(true);
                    Utility.forceRefresh = true;
                }

                @Override
                public void onUltimateUnlocked(boolean shouldRefreshAds) {
                    if (shouldRefreshAds) {
                        updateMenuItemVisibility();
                        refreshAds(false);
                        Utility.forceRefresh = true;
                    }
                }

                @Override
                public void onProPrice(SkuDetails skuDetails, String billingProInfo) {
                }

                @Override
                public void onUpgradeToUltimatePrice(SkuDetails skuDetails, String billingUpgradeInfo) {
                }

                @Override
                public void onUltimatePrice(SkuDetails skuDetails, String billingUltimateInfo) {
                }

                @Override
                public void onAdsRemoved(boolean shouldRefreshAds) {
                    if (shouldRefreshAds) {
                        refreshAds(false);
                        Utility.forceRefresh = true;
                    }
                }

                @Override
                public void onPriceUnavailable() {
                }

                @Override
                public void onRemoveAdsPrice(SkuDetails skuDetails, String billingAdRemovalInfo) {
                }
            });
            dataHelper.startConnection();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void registerIntentLauncher() {
        // registerForActivityResult must run before the activity reaches STARTED, or it throws.
        // This method must be called early, from onCreate.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> handleActivityResult(result));
    }

    private void initBannerAd() {
        try {
            bannerAd = AdBannerHelper.initBannerAd(this);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void refreshAttachmentChips() {
        try {
            // All chips are removed before rebuilding, so calling this again never duplicates
            // them.
            attachmentContainer.removeAllViews();
            // A null or empty list hides the chip row entirely.
            if (attachments == null || attachments.size() == 0) {
                attachmentScroll.setVisibility(View.GONE);
                return;
            } else {
                attachmentScroll.setVisibility(View.VISIBLE);
            }
            try {
                for (AttachmentType type : (List<AttachmentType>) attachments) {
                    SmallChipView smallChipView = new SmallChipView(this);
                    if (type == AttachmentType.remarks) {
                        // The remarks chip also shows the current search text.
                        smallChipView.setText(String.format("%s - %s", AttachmentPickerDialog.typeLabel(type, this), searchQuery));
                    } else {
                        smallChipView.setText(AttachmentPickerDialog.typeLabel(type, this));
                    }
                    SmallChipView.setEndMargin(smallChipView, 10);
                    smallChipView.applyTagBackground();
                    attachmentContainer.addView(smallChipView);
                    smallChipView.setClipToOutline(true);
                    smallChipView.setOnCloseClickListener(new SmallChipView.CloseClickListener() {
                        @Override
                        public void onCloseClick(SmallChipView chip) {
                            try {
                                attachmentContainer.removeView(chip);
                                if (type == AttachmentType.remarks) {
                                    // Closing the remarks chip also drops the search text it was
                                    // showing.
                                    searchQuery = null;
                                }
                                // The row is hidden once the last chip is closed, matching the
                                // empty state above.
                                if (attachmentContainer.getChildCount() == 0) {
                                    attachmentScroll.setVisibility(View.GONE);
                                }
                                // The list is changed only after the view is removed, and
                                // listeners are then told to re-filter.
                                attachments.remove(type);
                                applyFilters();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
        } catch (Exception e) {
        }

    }

    private void deleteNotes(ArrayList notes) {
        int i = 0;
        try {
            // The loop stops at the first failure. Notes before it stay archived, while the reload
            // and the undo snackbar are both skipped.
            for (; i < notes.size(); i++) {
                TaskNotesDatabase.Note removedNote = (TaskNotesDatabase.Note) notes.get(i);
                Utility.addShortcut(this, removedNote);
                // Notes are archived, not erased, which is what lets the undo action restore them.
                noteDatabase.new Note().archive(removedNote.id);
            }
            RepoActions.markerOpenAsync();
            // The list is refreshed before the snackbar appears, so the snackbar sits over the
            // updated list.
            reloadNotes(Utility.toIdListFromNotes(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
            showUndoSnackbar(notes);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void loadNotes(AppCompatActivity activity, TaskNotesDatabase noteDatabase) {
        try {
            // A new controller is created on every load.
            noteAdapter = new CalendarController();
            noteAdapter.setup(activity, noteDatabase, new DateSelectionListener() {
                @Override
                public void onDateSelected(List notes, LocalDate date) {
                    // A picked date caches its notes and the date in Utility before refreshing,
                    // and the refresh reads that cache.
                    Utility.cachedItems = notes;
                    Utility.cachedDate = date;
                    loadNotes();
                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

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
            RepoActions.markerOpenAsync();
            reloadNotes(Utility.toIdList(note.id), LoadNotesHelper.NoteChangeType.Removed);
            showUndoSnackbar(new ArrayList<>(Collections.singletonList(note)));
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
        loadNotes();

        // "Default" means the device locale; any other value is used as a language tag.
        if (currentSettings.speechRecognitionLanguage.equals("Default")) {
            textToSpeech.setLanguage(Locale.getDefault());
        } else {
            Locale selectedLang = Locale.forLanguageTag(currentSettings.speechRecognitionLanguage);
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
            if (PermissionHelper.isGranted(this)) {
                final String restorePath = getString(R.string.BackupFileName);
                // The same name is also stored in BackupManager.dbFileName for later use by that
                // class.
                BackupManager.dbFileName = getString(R.string.BackupFileName);
                try {
                    final CompositeDisposable disposables = new CompositeDisposable();
                    // Start the background task and subscribe the SingleObserver

                    RxWrappers
                            .restoreBackup(restorePath, this, currentSettings.encryptBackupFiles == 1)
                            .subscribeOn(app.rx.schedulers.Schedulers.getScheduler())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new SingleObserver() {
                                @Override
                                public void onSubscribe(Disposable disposable) {
                                    disposables.add(disposable);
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
                                    Utility.handleException(e);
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
                Utility.selectedFilters = noteDatabase.new NoteTag().getNoteIdsWithAllTags(selectedNotes);
            else
                Utility.selectedFilters = noteDatabase.new NoteTag().getNoteIdsWithAnyTag(selectedNotes);
        } else {
            Utility.selectedFilters = null;
        }

        // The attachment filter follows the same pattern, with adsEnabled choosing between
        // matching all selected types and matching any, both narrowed by searchQuery.
        if (attachments != null && attachments.size() != 0) {
            if (adsEnabled) {
                Utility.excludedFilters = noteDatabase.new AttachmentRecord().findNoteIdsByTypesAndRemarks(AttachmentPickerDialog.toTypeCodes(attachments), searchQuery);
            } else {
                Utility.excludedFilters = noteDatabase.new AttachmentRecord().findNoteIdsByTypesOrRemarks(AttachmentPickerDialog.toTypeCodes(attachments), searchQuery);
            }
        } else {
            Utility.excludedFilters = null;
        }

        // Both shared filters are set before the refresh so that it reads the new values.
        loadNotes();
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
                if (Utility.isProUser()) {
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
            deleteNoteMenuItem = menu2.findItem(R.id.action_archive);
            menuShareAction = menu2.findItem(R.id.action_trash);
            menuDeleteAction = menu2.findItem(R.id.action_locked_notes);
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
            ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                    .setDialogId(1)
                    .setColor(group.groupColor)
                    .setAllowPresets(true)
                    .setCustomButtonText(R.string.Text)
                    .setPresets(ColorIcons.colorPalette())
                    .setColorShape(1)
                    .setAllowCustom(false)
                    .setShowAlphaSlider(false)
                    .setShowColorShades(false)
                    .create();
            dialog.setColorPickerDialogListener(new com.jaredrummler.android.colorpicker.ColorPickerDialogListener() {
                @Override
                public void onDialogDismissed(int dialogId) {

                }

                @Override
                public void onColorSelected(int dialogId, int color) {
                    // The chosen color is written to the group and flagged as a local change
                    // before the list is redrawn.
                    group.groupColor = color;
                    group.markLocallyChanged();
                    loadNotes();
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
                loadNotes();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private BiometricPrompt.PromptInfo createBiometricPrompt() {
        return new BiometricPrompt.PromptInfo.Builder().setTitle(String.format("%s %s", getString(R.string.Backup), getString(R.string.ForNow))).setNegativeButtonText(getString(R.string.Cancel)).build();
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
            alarmScheduler.startTaskNotesMigration(FolderType.BackupAndRestore, filesOnly, new CompletionCallback() {
                @Override
                public void onDone() {
                    if (PermissionHelper.isGranted(TaskNotesActivity.this)) {
                        openBackupRestore();
                    } else {
                        alarmScheduler.startMigration(new SyncStepCallback() {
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
            if (counts.archivedCount == 0) {
                navigationBar.setBadgeCount(2, 0);
                importMenuItem.setTitle(getString(R.string.DeleteAll));
                // Toolbar items exist only after setupMenu has run, so they are null-checked; the
                // drawer items are used directly.
                if (deleteNoteMenuItem != null)
                    deleteNoteMenuItem.setTitle(getString(R.string.DeleteAll));
            } else {
                navigationBar.setBadgeCount(2, counts.archivedCount);
                importMenuItem.setTitle(String.format("%s (%s)", getString(R.string.DeleteAll), counts.archivedCount));
                if (deleteNoteMenuItem != null)
                    deleteNoteMenuItem.setTitle(String.format("%s (%s)", getString(R.string.DeleteAll), counts.archivedCount));
            }
            if (counts.deletedCount == 0) {
                menuItemNine.setTitle(getString(R.string.SelectMultimple));
                if (menuShareAction != null)
                    menuShareAction.setTitle(getString(R.string.SelectMultimple));
            } else {
                menuItemNine.setTitle(String.format("%s (%s)", getString(R.string.SelectMultimple), counts.deletedCount));
                if (menuShareAction != null)
                    menuShareAction.setTitle(String.format("%s (%s)", getString(R.string.SelectMultimple), counts.deletedCount));
            }
            if (counts.lockedCount == 0) {
                aboutMenuItem.setTitle(getString(R.string.Settings));
                if (menuDeleteAction != null)
                    menuDeleteAction.setTitle(getString(R.string.Settings));
            } else {
                aboutMenuItem.setTitle(String.format("%s (%s)", getString(R.string.Settings), counts.lockedCount));
                if (menuDeleteAction != null)
                    menuDeleteAction.setTitle(String.format("%s (%s)", getString(R.string.Settings), counts.lockedCount));
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showPendingActionSnackbar() {
        try {
            if (currentSettings == null) return;

            if (currentSettings.autoBackupOnExit == 1) {
                boolean serviceActive = PermissionHelper.isGranted(this);
                if (!serviceActive) {
                    Snackbar bar = Snackbar.make(floatingButton, getString(R.string.service_not_active), 4000)
                            .setAction(getString(R.string.setup_card_action_try_again), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Utility.initStorage(TaskNotesActivity.this, currentSettings, false);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                    bar.show();
                }
            } else {
                // Backup not enabled: offer to enable it unless the user declined before.
                if (currentSettings.autoBackupDoNotAskAgain == 0) {
                    if (noteDatabase == null || noteDatabase.new Note().countAll() <= 0) return;
                    Snackbar bar = Snackbar.make(floatingButton, getString(R.string.allow_note_backup), 4000)
                            .setAction(String.format("%s %s %s", getString(2131951945), getString(2131952042),
                                    getString(2131952016)), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Utility.showConfirmDialog(TaskNotesActivity.this, currentSettings);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                    try {
                        TextView tv = bar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
                        tv.setAllCaps(false);
                    } catch (Exception snackEx) { Utility.handleException(snackEx); }
                    bar.show();
                }
            }
        } catch (Exception ex) {
            // suppress
        }
    }


    private void showNoteActionDialog(List<TaskNotesDatabase.Note> notes) {
        try {
            clickCount = 0;
            final TaskDialog actionDialog = new TaskDialog(this);
            final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            actionDialog.setContentView(R.layout.dialog_actions);
            try {
                actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) { }

            final ChipGroup chipLayout = actionDialog.findViewById(R.id.chipLayout);
            final Chip mainFolderChip = actionDialog.findViewById(R.id.mainFolderChip);
            final Chip passwordFolderChip = actionDialog.findViewById(R.id.passwordFolderChip);
            LinearLayout passwordContent = actionDialog.findViewById(R.id.passwordAccessContainer);
            passwordContent.setVisibility(View.GONE);
            final TextInputEditText textPassword = actionDialog.findViewById(R.id.folderEditBox1);
            final TextInputEditText textConfirmPassword = actionDialog.findViewById(R.id.folderEditBox2);
            final CheckBox encryptContent = actionDialog.findViewById(R.id.mode_folder_save_with_back);

            chipLayout.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ChipGroup chipGroup, int position) {
                    Chip chip = chipGroup.findViewById(position);

                    if ((chip == null)) return;

                    if (chip.isChecked()) {
                        if (position == R.id.passwordFolderChip) {
                            passwordContent.setVisibility(View.VISIBLE);
                            textPassword.requestFocus();
                            keyboard.showSoftInput(textPassword, InputMethodManager.SHOW_IMPLICIT);
                        } else if (position == R.id.mainFolderChip) {
                            passwordContent.setVisibility(View.GONE);
                            keyboard.hideSoftInputFromWindow(textPassword.getWindowToken(), 0);
                            keyboard.hideSoftInputFromWindow(textConfirmPassword.getWindowToken(), 0);
                        }
                    }
                }
            });

            AdBannerHelper.initDialogAd(actionDialog, this);

            ImageView actionClose = actionDialog.findViewById(R.id.dialog_close);
            actionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        actionDialog.dismiss();
                    } catch (Exception ex) { }
                }
            });

            MaterialButton saveService = actionDialog.findViewById(R.id.save_action);
            saveService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        if (passwordFolderChip.isChecked()) {
                            //Password Folder
                            if (textPassword.getText().toString().trim().length() < 4) {
                                AlertDialog passwordDialog = (AlertDialog) new MaterialAlertDialogBuilder(TaskNotesActivity.this).create();
                                passwordDialog.setTitle(getString(R.string.action_password));
                                passwordDialog.setMessage(getString(R.string.msg_validation_password));
                                passwordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        textPassword.requestFocus();
                                    }
                                });
                                passwordDialog.show();
                                return;
                            } else if (!textPassword.getText().toString().equals(textConfirmPassword.getText().toString())) {
                                AlertDialog passwordDialog = (AlertDialog) new MaterialAlertDialogBuilder(TaskNotesActivity.this).create();
                                passwordDialog.setTitle(getString(R.string.password_not_match));
                                passwordDialog.setMessage(getString(R.string.password_not_match));
                                passwordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        textConfirmPassword.requestFocus();
                                    }
                                });
                                passwordDialog.show();
                                return;
                            } else {
                                String uidNote = Utility.randomUuid();
                                String saltedPassword = Utility.md5Hex(textPassword.getText().toString().trim() + uidNote);
                                new FileCipher(TaskNotesActivity.this, saltedPassword);
                                for (TaskNotesDatabase.Note select : notes) {
                                    if (select.folderId == 1) continue;
                                    TaskNotesDatabase.Note copy = Utility.sanitizeNote(select);
                                    if (encryptContent.isChecked()) {
                                        copy.title = FileCipher.encrypt(copy.title);
                                        copy.fontSize = 1; //use this column to toggle encryption status of note.
                                    } else {
                                        copy.fontSize = 0; //use this column to toggle encryption status of note.
                                    }
                                    copy.content = FileCipher.encrypt(copy.content);
                                    try {
                                        copy.lastEditor = FileCipher.encrypt(copy.lastEditor);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    copy.folderId = 1;
                                    copy.favorite = 0; //un-favorite on lock.
                                    copy.lockPassword = saltedPassword;
                                    copy.attachmentUid = uidNote; //attachmentUid column used for storing salt.
                                    copy.updateSyncedTimestamp();
                                    try {
                                        Utility.rescheduleReminders(TaskNotesActivity.this, copy.id);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    clickCount++;
                                }
                                if (clickCount > 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.notes_updated_message), Toast.LENGTH_SHORT).show();
                                    reloadNotes(Utility.toIdListFromNotes(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
                                }
                                actionDialog.dismiss();
                            }
                        } else if (mainFolderChip.isChecked()) {
                            //Common Lock password
                            if (currentSettings.commonLockPasswordSet != 1) {
                                AlertDialog commonDialog = (AlertDialog) new MaterialAlertDialogBuilder(TaskNotesActivity.this).create();
                                commonDialog.setTitle(getString(R.string.action_common_password));
                                commonDialog.setMessage(getString(R.string.action_common_password_not_set));
                                commonDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent screen = new Intent(getApplicationContext(), settingsActivityNew.class);
                                        screen.putExtra("select_tab", "security");
                                        startActivityForResult(screen, 8);
                                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                                        actionDialog.dismiss();
                                    }
                                });
                                commonDialog.show();
                                actionDialog.dismiss();
                                return;
                            } else {
                                new FileCipher(TaskNotesActivity.this, currentSettings.commonLockPassword);
                                for (TaskNotesDatabase.Note select : notes) {
                                    if (select.folderId == 1) continue;
                                    TaskNotesDatabase.Note copy = Utility.sanitizeNote(select);
                                    if (encryptContent.isChecked()) {
                                        copy.title = FileCipher.encrypt(copy.title);
                                        copy.fontSize = 1; //use this column to toggle encryption status of note.
                                    } else {
                                        copy.fontSize = 0; //use this column to toggle encryption status of note.
                                    }
                                    copy.content = FileCipher.encrypt(copy.content);
                                    try {
                                        copy.lastEditor = FileCipher.encrypt(copy.lastEditor);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    copy.folderId = 1;
                                    copy.favorite = 1;
                                    copy.lockPassword = currentSettings.commonLockPassword;
                                    copy.attachmentUid = currentSettings.commonLockPasswordSalt;
                                    copy.updateSyncedTimestamp();
                                    try {
                                        Utility.rescheduleReminders(TaskNotesActivity.this, copy.id);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    clickCount++;
                                }
                                if (clickCount > 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.notes_updated_message), Toast.LENGTH_SHORT).show();
                                    reloadNotes(Utility.toIdListFromNotes(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
                                }
                                actionDialog.dismiss();
                            }
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });

            actionDialog.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        boolean find = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    find = true;
                    break;
                }
            }
        } catch (SecurityException secExp) {
            Utility.handleException(secExp);
        }
        return find;
    }

    private void runBackgroundTask() {
        try {
            VersionCheckTask task = new VersionCheckTask(getApplicationContext(), this);
            task.execute();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showFolderChooser() {
        try {
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            try {
                bottomSheetDialog.setContentView(R.layout.bottomsheet_move_folder);
            } catch (Exception ex) {
                /* suppress layout issue. */
            }

            try {
                if (bottomSheetDialog.getWindow() != null) {
                    bottomSheetDialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetDialog;
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            AdBannerHelper.initDialogAd(bottomSheetDialog, this);

            final Spinner listFolders = bottomSheetDialog.findViewById(R.id.local_folders);
            ImageView addFolder = bottomSheetDialog.findViewById(R.id.local_folder_add);
            addFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.showCategoryDialog(TaskNotesActivity.this, null, new SimpleCallback() {
                        @Override
                        public void onCompleted() {
                            items = noteDatabase.new GroupRow().getHierarchy();
                            NoteItemAdapter dataAdapter = new NoteItemAdapter(TaskNotesActivity.this, items);
                            listFolders.setAdapter(dataAdapter);
                        }
                    });
                }
            });
            try {
                listFolders.setBackgroundResource(R.drawable.simple_text_view_background);
            } catch (Exception ex) {
                Utility.applyGradientBackground(listFolders);
            }

            try {
                listFolders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int selectedItemPosition, long id) {
                        try {
                            ((TextView) adapter.getChildAt(0)).setTextColor(Utility.resolveThemeColor(TaskNotesActivity.this, R.attr.txtColorTitle));
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            int selPosition = -1;
            int currentId = currentNote.groupId2;
            String currentUid = currentNote.groupUid2;

            items = noteDatabase.new GroupRow().getHierarchy();
            NoteItemAdapter dataAdapter = new NoteItemAdapter(this, items);
            listFolders.setAdapter(dataAdapter);

            for (TaskNotesDatabase.GroupRow model : items) {
                ++selPosition;
                if (model.uid.equals(currentUid)) listFolders.setSelection(selPosition);
            }

            bottomSheetDialog.show();

            MaterialButton btnMoveFile = bottomSheetDialog.findViewById(R.id.btn_move_folder);
            btnMoveFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int selected = listFolders.getSelectedItemPosition();
                        if (selected >= 0) {
                            currentNote.groupId2 = items.get(selected).id;
                            currentNote.groupUid2 = items.get(selected).uid;
                            currentNote.updateSyncedTimestamp();
                            try {
                                if (items.get(selected).isExpanded == null || items.get(selected).isExpanded == 0) {
                                    items.get(selected).isExpanded = 1;
                                    items.get(selected).markLocallyChanged();
                                }
                                if (items.get(selected).groupLevel == 1) {
                                    TaskNotesDatabase.GroupRow parent = Utility.findFolderByName(items, items.get(selected).parentGroupUid);
                                    if (parent.isExpanded == null || parent.isExpanded == 0) {
                                        parent.isExpanded = 1;
                                        parent.markLocallyChanged();
                                    }
                                }
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            reloadNotes(Utility.toIdList(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);
                            bottomSheetDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        // suppress
                    }
                }
            });

            ImageView btnClose = bottomSheetDialog.findViewById(R.id.dialog_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetDialog.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            exportNotes(false);
        } else {
            Toast.makeText(this, getString(R.string.access_denied_permission), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasStoragePermission(){
        final int REQUEST_CODE = 83;
        return PermissionHelper.checkStoragePermission(this, REQUEST_CODE);
    }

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

            AdBannerHelper.initDialogAd(dialog, TaskNotesActivity.this);

            // A one-element array lets the anonymous listeners below update the chosen index,
            // because captured locals must be effectively final.
            final int[] position = {0};
            Spinner folderSpinner = dialog.findViewById(R.id.editor_save_folder_list_spinner);

            ImageView createButton = dialog.findViewById(R.id.editor_save_folder_frag_add_view);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utility.showCategoryDialog(TaskNotesActivity.this, null, new SimpleCallback() {
                        @Override
                        public void onCompleted() {

                            // After a folder is created, the spinner gets a new adapter built from
                            // a freshly loaded hierarchy.
                            TaskNotesDatabase.GroupRow groupRow1 = noteDatabase.new GroupRow();
                            ArrayList rows = groupRow1.getHierarchy();

                            NoteItemAdapter spinnerArrayAdapter = new NoteItemAdapter(TaskNotesActivity.this, rows);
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

            NoteItemAdapter spinnerArrayAdapter = new NoteItemAdapter(this, folders);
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
                                    note.updateSyncedTimestamp();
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

            if (hasNotificationPermission()) {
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

            PreferencesHelper preferences = new PreferencesHelper(this);
            int currentVersionCode = 0;

            if (preferences.getCurrentVersionCode() > 0) {
                currentVersionCode = preferences.getCurrentVersionCode();
            }

            // compare the versions
            if (currentVersionCode < versionCode) {



                // initialize all the variables needed
                noteDatabase = TaskNotesDatabase.getInstance();

                RepoActions.reportOpenAsync();
                Utility.currentSettings = currentSettings = (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);



                // This starts as true, so if the install date cannot be compared, a first run with
                // no stored code is reported as an install.
                boolean firstTime = true;

                try {
                    final Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date());
                    final Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(new Date(Utility.appState.firstInstallTime));

                    firstTime = Utility.isSameDay(cal1, cal2);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                // An install is reported only when no code was stored and the app was installed
                // today. Otherwise the event is an update from the stored code, which may be 0.
                if (currentVersionCode == 0) {


                    if (firstTime) {
                        //log install
                        UpdateReporter.reportInstall(Integer.toString(versionCode));
                        AnalyticsLogger.logInstallEvent(Integer.toString(versionCode));
                    } else {
                        //log update
                        UpdateReporter.reportUpdate(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                        AnalyticsLogger.logUpdateEvent(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                    }

                } else {

                    //log update
                    UpdateReporter.reportUpdate(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                    AnalyticsLogger.logUpdateEvent(Integer.toString(currentVersionCode), Integer.toString(versionCode));
                }

                // save the new version code
                preferences.setCurrentVersionCode(versionCode);


                // save the new version code to the database
                currentSettings.latestAppVersion = versionCode;
                currentSettings.saveUpdated();

                // Settings are reloaded after saving so that Utility.currentSettings matches the
                // stored row.
                Utility.currentSettings = currentSettings = (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);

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
                                    loggedStartActivityForResult(TaskNotesActivity.this, intent, 50);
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
            currentSettings = (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);

            Utility.currentSettings = currentSettings;


            RepoActions.reportOpenAsync();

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
            Utility.applyNightMode(Utility.currentSettings.themeMode);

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

                PreferencesHelper preferences = new PreferencesHelper(this);
                boolean firstTime = preferences.isFirstTimeLaunch();

                // Normal launch handling is skipped when the activity is opened for a specific
                // note (both "id" and "OpenNote" extras are present) or on the first launch.
                if (!(extras != null && extras.containsKey("id") && extras.containsKey("OpenNote")) && !firstTime) {
                    autoSyncOnStart();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }


            //check if fingerprint lock is turned on...

            if (currentSettings.useFingerprintLock == 1) {
                biometricActive = true;

                setupRecyclerView();

                recyclerView.setAdapter(null);
                recyclerView.setVisibility(View.VISIBLE);

                // The prompt object is created once and reused on later calls. Its callbacks run
                // on the single-thread executor, not on the UI thread.
                if (biometricPrompt == null) {
                    biometricPrompt = new BiometricPrompt(TaskNotesActivity.this, executor, authCallback);
                }

                BiometricPrompt.PromptInfo promptInfo = createBiometricPrompt();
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
                loggedStartActivityForResult(this, intent, Utility.typeVideo);

            } else if (currentSettings.usePin == 1) {


                Context context = getApplicationContext();
                Intent intent = new Intent(context, loginActivity.class);
                intent.putExtra("isPIN", true);
                loggedStartActivityForResult(this, intent, Utility.checkedListCode);

            } else if (currentSettings.usePatternLock == 1) {

                Context context = getApplicationContext();
                Intent intent = new Intent(context, patternLockActivity.class);
                loggedStartActivityForResult(this, intent, Utility.itemsPerPage);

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
            loggedStartActivityForResult(this, intent, Utility.lockedCode);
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
     * Overlay and exact-alarm requests are made only when ReminderHelper.canScheduleExactAlarms()
     * returns true. Any exception here is swallowed.
     */
    private void checkSpecialPermissions() {

        try {

            if (ReminderHelper.canScheduleExactAlarms()) {

                //check for draw over screen permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestOverlayPermission();
                }

                // The exact-alarm request is made only on Android S and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    checkExactAlarmPermission();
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
            loggedStartActivityForResult(this, intent, Utility.noteColorCode);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            clearSelection();

            RepoActions.exportOpenAsync();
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
            loggedStartActivityForResult(this, intent, 90);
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
        alarmScheduler.startTaskNotesMigration(FolderType.Sync, badgeOnly, new CompletionCallback() {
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
                                    reloadNotes(Utility.toIdList(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);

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
            reloadNotes(Utility.toIdList(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);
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

            boolean localSyncAllowed = new PreferencesHelper(this).isSyncTermsAccepted();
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

    private void confirmTrashSelected() {
        // Any value other than 1 pins every selected note right away, with no dialog.
        if (!(currentSettings.confirmPinToTop == 1)) {
            for (int i = 0; i < noteData.attachmentList.size(); i++) {
                TaskNotesDatabase.Note getData = (TaskNotesDatabase.Note) noteData.attachmentList.get(i);
                noteDatabase.new Note().pinNote(getData.id);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
            reloadNotes(Utility.toIdListFromNotes(noteData.attachmentList), LoadNotesHelper.NoteChangeType.Updated_Multiple);
            return;
        }
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(TaskNotesActivity.this);
        LayoutInflater inflater = LayoutInflater.from(TaskNotesActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_checkbox_layout, null);
        CheckBox remindBox = dialogView.findViewById(R.id.remind_message);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(String.format("%s?", getString(R.string.restore_text)))
                .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int i = 0;
                while (i < TaskNotesActivity.this.noteData.attachmentList.size()) {
                    TaskNotesDatabase.Note getData = (TaskNotesDatabase.Note) TaskNotesActivity.this.noteData.attachmentList.get(i);
                    TaskNotesActivity.this.noteDatabase.new Note().pinNote(getData.id);
                    i++;
                }
                // When the box is ticked, confirmPinToTop becomes 0 and the saved object is shared
                // through Utility.currentSettings, so later calls take the no-dialog branch above.
                if (remindBox.isChecked()) {
                    TaskNotesActivity.this.currentSettings.confirmPinToTop = 0;
                    TaskNotesActivity.this.currentSettings.saveUpdated();
                    Utility.currentSettings = TaskNotesActivity.this.currentSettings;
                }
                Toast.makeText(TaskNotesActivity.this.getApplicationContext(), TaskNotesActivity.this.getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
                TaskNotesActivity.this.reloadNotes(Utility.toIdListFromNotes(TaskNotesActivity.this.noteData.attachmentList), LoadNotesHelper.NoteChangeType.Updated_Multiple);
            }
        }).setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        dialogBuilder.create().show();
    }

    private void clearSelection() {
        setSelectionMode(false);
        // Fresh lists are assigned rather than clearing the old ones, so any other holder of the
        // old lists keeps their contents.
        noteData.reminderList = new ArrayList<>();
        noteData.attachmentList = new ArrayList<>();
    }

    private void speakNote(TaskNotesDatabase.Note note) {
        try {
            addNoteButton.show();
            // Spoken text is the title, a newline, then the content; for rating 1 every "~"
            // becomes ",", so "a~b" is read as "a,b". Any exception ends the method silently,
            // skipping the toast and the analytics call.
            String str = currentNote.title + "\n" + currentNote.content;
            if (currentNote.rating == 1) { str = str.replace("~", ","); }
            speakNoteText(textToSpeech, str);
            Toast.makeText(getApplicationContext(), String.format("%s-%s", getString(R.string.speaking_text), currentSettings.speechRecognitionLanguageDisplay), Toast.LENGTH_SHORT).show();

            RepoActions.exportOpenAsync();
        } catch (Exception exception) {
        }
    }

    private void resetFilters(boolean force) {
        boolean filtersCleared = false;

        isSortAscending = true;
        adsEnabled = true;
        // filterActive is true only while the two toggle groups are checked from code here; it is
        // false again before any chips or lists are touched.
        filterActive = true;

        filterToggleGroup.check(R.id.btnAzFilter);
        bottomFilterGroup.check(R.id.btnImagesFilter);

        filterActive = false;

        if (chipContainer.getChildCount() > 0) {
            chipContainer.removeAllViews();
            filtersCleared = true;
        }
        // The local selection and Utility.selectedFilters are nulled together.
        if (selectedNotes != null && selectedNotes.size() > 0) {
            selectedNotes = null;
            Utility.selectedFilters = null;
            filtersCleared = true;
        }
        if (attachmentContainer.getChildCount() > 0) {
            attachmentContainer.removeAllViews();
            filtersCleared = true;
        }
        if (attachments != null && attachments.size() > 0) {
            attachments = null;
            Utility.excludedFilters = null;
            filtersCleared = true;
        }

        // With force set, applyFilters is never called; otherwise it runs only when something was
        // actually cleared. Empty but non-null lists count as nothing to clear and are kept.
        if (!force) {
            if (filtersCleared) {
                applyFilters();
            }
        }
    }

    private void refreshNotesList() {
        registerIntentLauncher();
    }

    private void copyNoteToClipboard(TaskNotesDatabase.Note currentNote) {
        try {
            String content = currentNote.content;
            String title = currentNote.title;
            // The title is prepended with a blank line only when it is non-blank after trimming;
            // title " List " and content "milk" give "List\n\nmilk". The content itself is not
            // trimmed.
            if (title != null && title.trim().length() > 0) {
                content = currentNote.title.trim() + "\n\n" + content;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("TextNote", content);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), getString(R.string.copy_text), Toast.LENGTH_SHORT).show();

            RepoActions.exportOpenAsync();
        } catch (Exception exception) {
        }
    }

    private void registerSyncReceivers() {
        // Set before registering, so it is true even if some registrations fail.
        hasPendingRefresh = true;

        // Each registration has its own try so one failure does not stop the rest. By action:
        // broadcastReceiver gets sync_complete, errorReceiver sync_login_failed, successReceiver
        // sync_db_version_mismatched, infoReceiver sync_already_in_progress, syncReceiver
        // already_synced and syncLogReceiver sync_log_broadcast. LocalBroadcastManager delivers
        // only within this process.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.norvezo.tasknotes.sync_complete"));
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, new IntentFilter("com.norvezo.tasknotes.sync_login_failed"));
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(successReceiver, new IntentFilter("com.norvezo.tasknotes.sync_db_version_mismatched"));
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(infoReceiver, new IntentFilter("com.norvezo.tasknotes.sync_already_in_progress"));
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.norvezo.tasknotes.already_synced"));
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(syncLogReceiver, new IntentFilter("com.norvezo.tasknotes.sync_log_broadcast"));
        } catch (Exception e) {
        }
    }

    private void confirmDuplicateNote(TaskNotesDatabase.Note currentNote, boolean b) {
        try {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(TaskNotesActivity.this);
            dialogBuilder.setTitle(getString(R.string.duplicate_text)).setMessage(String.format("%s?", getString(R.string.duplicate_text)))
                    .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The one-element array carries the new id both into idToChangeList and as the
                    // inserted ids for reloadNotes.
                    int[] ids = new int[]{duplicateNote(currentNote)};
                    Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
                    TaskNotesActivity.this.reloadNotes(Utility.toIdList(ids[0]), LoadNotesHelper.NoteChangeType.Inserted, ids);
                }
            }).setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            dialogBuilder.create().show();

            RepoActions.exportOpenAsync();
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    private void loadUserSettings() {
        try {
            TaskNotesDatabase.Settings2 dbHelper = noteDatabase.new Settings2();

            // Settings live in the first row of Settings2. An empty table makes get(0) throw, and
            // currentSettings then keeps its previous value. Both fields always hold the same
            // object.
            Utility.currentSettings = currentSettings = (TaskNotesDatabase.Settings2) dbHelper.loadAll().get(0);
            dbHelper = noteDatabase.new Settings2();
            Utility.currentSettings = currentSettings = (TaskNotesDatabase.Settings2) dbHelper.loadAll().get(0);

        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    private int duplicateNote(TaskNotesDatabase.Note currentNote) {
        try {
            // The source id is read before create(), so attachments are looked up under the note
            // being copied whatever create() does to the object.
            int oldNoteId = currentNote.id;
            // displayMode is reset on the caller's own note object before it is inserted as a new
            // row, so the caller sees the change too.
            currentNote.displayMode = 0;
            int newNoteId = (int) currentNote.create();

            TaskNotesDatabase.Note newNote = currentNote.getById(newNoteId);
            ArrayList<TaskNotesDatabase.AttachmentRecord> attachmentList = noteDatabase.new AttachmentRecord().listByNote(oldNoteId);

            if (attachmentList != null && attachmentList.size() > 0) {
                // Each attachment row of the source is re-pointed at the new note's id and
                // groupUid before insertNew, giving the copy its own attachment rows.
                for (TaskNotesDatabase.AttachmentRecord attachmentRecord : attachmentList) {
                    attachmentRecord.noteId = newNoteId;
                    attachmentRecord.noteUid = newNote.groupUid;
                    //now insert
                    attachmentRecord.insertNew();
                }
            }
            return newNoteId;
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
        return -1;
    }

    private void showRenameDialog(TaskNotesDatabase.GroupRow group) {
        try {
            TaskDialog renameDialog = new TaskDialog(TaskNotesActivity.this);
            // The keyboard opens when the dialog window gains focus; requestFocus before show()
            // puts it in the name field.
            renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            try {
                renameDialog.setContentView(R.layout.dialog_category_edit_one);
            } catch (Exception exception) {
                Utility.handleException(exception);
            }
            try {
                renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception exception) { }

            AdBannerHelper.initDialogAd(renameDialog, this);

            TextView titleText = renameDialog.findViewById(R.id.topic_text);
            titleText.setText(getString(R.string.folder_hint));

            EditText nameInput = renameDialog.findViewById(R.id.group_input);
            nameInput.setText(group.groupName);
            // Puts the cursor after the existing name.
            nameInput.setSelection(nameInput.getText().length());
            nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    // The hint shows only while the field has focus.
                    if (hasFocus) { nameInput.setHint(getString(R.string.name_label)); } else { nameInput.setHint(""); }
                }
            });

            ((MaterialButton) renameDialog.findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // A blank or whitespace-only name shows a warning and leaves the dialog
                        // open for another try.
                        if (nameInput.getText().toString().trim().equals("")) {
                            Utility.showAlertDialog(TaskNotesActivity.this, getString(R.string.warning_text), getString(R.string.empty_folder));
                            return;
                        }
                        ArrayList<TaskNotesDatabase.GroupRow> groups;

                        if (group.groupLevel == 0) {
                            groups = group.getRootGroups(true);
                        } else {
                            groups = group.getChildGroups(group.parentGroupUid, true);
                        }
                        // The group being renamed is dropped from its sibling list by id, so
                        // keeping its current name, or changing only its case, is not reported as
                        // a duplicate.
                        for (TaskNotesDatabase.GroupRow mapGroup : groups) {
                            if (mapGroup.id == group.id) {
                                // Removing inside the for-each works only because the loop breaks
                                // at once; iterating on after remove would throw
                                // ConcurrentModificationException.
                                groups.remove(mapGroup);
                                break;
                            }
                        }

                        // Names clash when equal after trimming and lowercasing, so " Work" and
                        // "work" count as the same. Siblings are the root groups at level 0,
                        // otherwise the children of the same parent.
                        for (TaskNotesDatabase.GroupRow mapGroup : groups) {
                            if (mapGroup.groupName.toLowerCase().trim().equals(nameInput.getText().toString().toLowerCase().trim())) {
                                Utility.showAlertDialog(TaskNotesActivity.this, getString(R.string.warning_text), getString(R.string.already_exists_text) + "\n" + mapGroup.groupName);
                                return;
                            }
                        }

                        // The stored name is trimmed and the list is reloaded before the dialog
                        // closes. Exceptions in this handler are swallowed and the dialog stays
                        // open.
                        group.groupName = nameInput.getText().toString().trim();
                        group.markLocallyChanged();

                        TaskNotesActivity.this.loadNotes();
                        renameDialog.dismiss();
                    } catch (Exception exception) {
                    }
                }
            });

            ((ImageView) renameDialog.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    renameDialog.dismiss();
                }
            });
            nameInput.requestFocus();
            renameDialog.show();
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    private void updateViewModeButtons() {
        // Only scrollPosition 1 selects the second item; every other value, including 0, selects
        // the first.
        if (scrollPosition == 1) {
            navigationBar.setSelectedItem(1);
        } else {
            navigationBar.setSelectedItem(0);
        }
    }

    private void onNoteActionOne(TaskNotesDatabase.GroupRow data) {

        Utility.setDefaultPriority(data);
        startNewCheckedList(data);
    }

    private void onNoteActionTwo(TaskNotesDatabase.GroupRow data) {

        Utility.setDefaultPriority(data);
        openReminder(data);
    }

    private void showTagPicker() {
        try {
            AttachmentPickerDialog picker = new AttachmentPickerDialog();
            picker.showPicker(this, searchQuery, attachments, new SelectionListener() {
                public void onSelected(List selectedTags, String searchText) {
                    // Filtering by attachments is a pro feature
                    if (!Utility.isProUser()) {
                        // Non-pro users get a toast and the upgrade flow; their selection is
                        // discarded and attachments and searchQuery stay as they were.
                        String message = String.format("%s %s", getString(R.string.feature_text), getString(R.string.pro_users_only_text));
                        Toast.makeText(TaskNotesActivity.this, message, Toast.LENGTH_LONG).show();
                        Utility.showProUpgrade(TaskNotesActivity.this, Utility.pro_upgrade_type.direct_purchase);
                    } else {
                        // A pro selection replaces the attachment filter and search text, redraws
                        // the chips, then reapplies filters.
                        attachments = selectedTags;
                        searchQuery = searchText;
                        refreshAttachmentChips();
                        applyFilters();
                    }
                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void onNoteActionThree(TaskNotesDatabase.GroupRow data) {

        Utility.setDefaultPriority(data);
        startNewShoppingList(data);
    }

    private void openTagFilter() {
        try {
            Intent intent = new Intent(getApplicationContext(), TagsActivity.class);
            intent.putExtra("select_tags_for_filter", selectedNotes);
            // 91 is the request code the result of this launch is matched by.
            loggedStartActivityForResult(this, intent, 91);
            overridePendingTransition(R.anim.expand_in, R.anim.shrink_out);
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    private void onNoteActionFour(TaskNotesDatabase.GroupRow data) {

        Utility.setDefaultPriority(data);
        startNewNote(data);
    }

    private void updateBannerAd(boolean adsOn) {
        try {
            // When the helper is unavailable the banner is looked up if needed, hidden and its
            // refresh stopped. The other branch uses bannerAd without a lookup, so it needs an
            // earlier assignment; with adsOn false the banner is left as it is.
            if (!Utility.showAds()) {
                if (bannerAd == null) { bannerAd = findViewById(R.id.adView);
                }
                bannerAd.setVisibility(View.GONE);
                bannerAd.stopAutoRefresh();
                return;
            } else if (adsOn) {
                bannerAd.setVisibility(View.VISIBLE);
                bannerAd.startAutoRefresh();
            }
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    private void onNoteActionFive(TaskNotesDatabase.GroupRow data) {

        Utility.setDefaultPriority(data);
        startVoiceNote(data);
    }

    private void refreshAds(boolean adsOn) {
        updateBannerAd(adsOn);
        hideProMenuItems();
    }

    private void confirmNoteAction(TaskNotesDatabase.GroupRow data) {
        Utility.showCategoryDialog(this, data, new SimpleCallback() {
            public void onCompleted() { loadNotes();
            }
        });
    }

    private void hideProMenuItems() {
        try {
            if (menuItemOne == null) {
                NavigationView navigationView = findViewById(R.id.nav_view);
                menuItemOne = navigationView.getMenu().findItem(R.id.nav_our_product);
            }

        } catch (Exception exception) {
            Utility.handleException(exception);
        }
        try {
            // Items are only hidden here, never made visible again; each step has its own try so a
            // failed lookup does not skip the rest. menuItem is not looked up here and is hidden
            // only if already assigned.
            if (menuItemOne != null) { if (Utility.showAds() == false) { menuItemOne.setVisible(false);} }
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
        try {
            if (menuItem != null) { if (Utility.showAds() == false) { menuItem.setVisible(false);} }
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    public void exportNotes(boolean exportAll) {
        Toast.makeText(getApplicationContext(), getString(R.string.export_loading_message), Toast.LENGTH_SHORT).show();

        SyncOperations.initSyncCache(getApplicationContext(), exportAll).subscribeOn(app.rx.schedulers.Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            public void onSubscribe(Disposable disposable) { }
            public void onComplete() {
                // onExportFinished runs from here only when no uploads finished. With uploads,
                // write access is requested on API 30 and above; below 30 nothing further happens
                // in this callback.
                if (UploadCache.finishedUploads.size() > 0) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        MediaUploadHelper.requestWriteAccess(getApplicationContext(), UploadCache.finishedUploads, activityLauncher);
                    }
                } else {
                    startSyncService();
                }
            }
            public void onError(Throwable throwable) {
                Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String buildStatsText(NoteCounts counts, Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        // Only positive counts produce a line: detailsCount 3, starredCount 0 and backupCount 2
        // give "<details>: 3\n<backup>: 2", and all zeros give an empty string. trim() drops the
        // last newline.
        if (counts.archivedCount > 0) {
            stringBuilder.append(context.getString(R.string.details_text)).append(": ")
                    .append(counts.archivedCount).append("\n");
        }
        if (counts.deletedCount > 0) {
            stringBuilder.append(context.getString(R.string.starred_text)).append(": ")
                    .append(counts.deletedCount).append("\n");
        }
        if (counts.lockedCount > 0) {
            stringBuilder.append(context.getString(R.string.backup_text)).append(": ")
                    .append(counts.lockedCount).append("\n");
        }

        return stringBuilder.toString().trim();
    }

    public void showNoteContextMenu(View view, final int position, boolean isChild, boolean isGroup, LongClickTarget parent, int child, int groupPosition, int childPosition) {
        try {
            Context wrapper = new ContextThemeWrapper(this, R.style.AppTheme_BrandedPopupMenu);
            PopupMenu popup = new PopupMenu(wrapper, view);
            popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
            TaskNotesDatabase.Note selectedNote = null;
            try {
                // The note comes from the parent's items for a child inside a group, from the root
                // folder's section for other children, and from taskList by position for top-level
                // rows.
                if (isChild) {
                    if (isGroup) {
                        selectedNote = (TaskNotesDatabase.Note) parent.items.get(childPosition);
                    } else {
                        TaskNotesDatabase.GroupRow rootCategory = (TaskNotesDatabase.GroupRow) noteData.filterList.get(groupPosition);
                        FolderContents sections = (FolderContents) noteData.settingMap.get(rootCategory);
                        List subCats = sections.getSubFolders();
                        // A root folder's child rows list its subfolders first and then its notes,
                        // so the note index is the row index minus the subfolder count; with 2
                        // subfolders, childPosition 3 is getNotes().get(1).
                        selectedNote = (TaskNotesDatabase.Note) sections.getNotes().get(childPosition - subCats.size());
                    }
                } else {
                    selectedNote = (TaskNotesDatabase.Note) noteData.taskList.get(position);
                }

                MenuItem alarmItem = popup.getMenu().findItem(R.id.menu_remove_alarm);
                // The remove-alarm item is shown only when alarmId is 1; if no note was resolved
                // its visibility stays as inflated.
                if (selectedNote != null) {
                    if (selectedNote.alarmId == 1) {
                        alarmItem.setVisible(true);
                    } else {
                        alarmItem.setVisible(false);
                    }
                }
                try {
                    MenuItem openInItem = popup.getMenu().findItem(R.id.menu_open_with);
                    if (openInItem != null) {
                        // Open-with is shown only from API 26 up.
                        if (Build.VERSION.SDK_INT >= 26) {
                            openInItem.setVisible(true);
                        } else {
                            openInItem.setVisible(false);
                        }
                    }
                } catch (Exception exception) {
                    Utility.handleException(exception);
                }
            } catch (Exception exception) {
                Utility.handleException(exception);
            }

            final boolean isChildItem = isChild;
            final boolean isGroupHeader = isGroup;
            final int expandableRow = child;
            final LongClickTarget parentHeader = parent;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    handleContextMenu(menuItem, position, isChildItem, isGroupHeader, parentHeader, expandableRow, groupPosition, childPosition);
                    // Returning true marks every click as handled.
                    return true;
                }
            });
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }




  // Popup menu for a single note item.
  public void showItemPopupMenu(View view, int position, boolean isChecked, LongClickTarget selection, int groupIndex, int childIndex, int flatIndex) {
    try {
      ContextThemeWrapper ctw = new ContextThemeWrapper(this, 2132017627);
      PopupMenu popup = new PopupMenu(ctw, view);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(2131689484, popup.getMenu());
      // Fallback icons for the popup menu items
      MenuItem archiveMenuItem = popup.getMenu().findItem(R.id.archive_note);
      MenuItem shareMenuItem = popup.getMenu().findItem(R.id.share_note);
      if (!Utility.isProUser())
        archiveMenuItem.setIcon(2131231160);
      if (!Utility.isUltimateUnlocked())
        shareMenuItem.setIcon(2131231171);
      // A checked (selected) item hides Share. Share only appears for an item that is not part of
      // the selection.
      if (isChecked)
        shareMenuItem.setVisible(false);
      else
        shareMenuItem.setVisible(true);

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          // The true flag and the group, child and flat indexes tell handleContextMenu the click
          // came from the single-item menu.
          handleContextMenu(item, position, true, isChecked, selection, groupIndex, childIndex, flatIndex);
          return true;
        }
      });
      Utility.forceShowMenuIcons(popup);
      popup.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }

  }

  // Popup menu for a note item that is part of a multiple selection.
  public void showSimplePopupMenu(View view, int position) {
    try {
      final ContextThemeWrapper ctw = new ContextThemeWrapper(this, 2132017627);
      PopupMenu popup = new PopupMenu(ctw, view);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(2131689492, popup.getMenu());
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          // The false flags and zeroed indexes mark a click from the multiple-selection menu,
          // which carries no group or child position.
          handleContextMenu(item, position, false, false, null, 0, 0, 0);
          return true;
        }
      });
      Utility.forceShowMenuIcons(popup);
      popup.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }



  // Following implements the selection capability on Note Items
  public void toggleItemSelected(CheckBox check, int position) {

    try {

      // The checkbox's current state decides the direction. An unchecked box becomes selected and
      // a checked one becomes deselected.
      if (!check.isChecked()) {
        check.setVisibility(View.VISIBLE);
        check.setChecked(true);
        selectedCount++;
        // The indexOf guard keeps each position in reminderList at most once, even when the same
        // item is toggled on repeatedly.
        if (noteData.reminderList.indexOf(Integer.valueOf(position)) == -1)
          noteData.reminderList.add(Integer.valueOf(position));
        // set title
        try {
          setTitle(String.format("%d %s", selectedCount, getString(2131952427)));
          // One selected item gets one menu and two or more get another. At zero the menu is left
          // as is, and selection mode ends further down.
          if (selectedCount == 1)
            setupMenu(optionsMenu, 2131689491);
          else if (selectedCount > 1)
            setupMenu(optionsMenu, 2131689492);
        } catch (Exception e) {
          Utility.handleException(e);
        }


      } else {
        check.setChecked(false);
        check.setVisibility(View.GONE);
        selectedCount--;
        int posVal = noteData.reminderList.indexOf(position);
        if (posVal >= 0) {
          // posVal is an index returned by indexOf, so remove(int) removes by index here, not by
          // value.
          noteData.reminderList.remove(posVal);
        }
        // set title
        try {
          setTitle(String.format("%d %s", selectedCount, getString(2131952427)));
          if (selectedCount == 1)
            setupMenu(optionsMenu, 2131689491);
          else if (selectedCount > 1)
            setupMenu(optionsMenu, 2131689492);
        } catch (Exception e) {
          Utility.handleException(e);
        }
        // end selection mode
        if (selectedCount <= 0)
          setSelectionMode(false);

      }
    } catch (Exception e) {
      Utility.handleException(e);
    }

  }

  // Resets the text-to-speech queue and stops speaking
  public void stopSpeaking() {

    try {
      // Replaces the chunk list and rewinds lastPosition to 0, so the next read starts from the
      // first chunk.
      selectedNotes2 = new ArrayList<String>();
      lastPosition = 0;
      // textToSpeech is null until it has been created, so stopping is skipped in that case.
      if (textToSpeech != null)
        textToSpeech.stop();
    } catch (Exception e) {
      Utility.handleException(e);
    }


  }

  @Override
  protected void attachBaseContext(Context newBase) {
    try {
      // appContext is assigned before the super call, so it is still set if super throws into the
      // catch below.
      appContext = newBase;
      super.attachBaseContext(newBase);
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }


  public void loadNotes(int... locs)
  {
    try {
      // Copied into a final local so the anonymous callback below can read it.
      final int[] locations = locs;
      RxWrappers.loadNotesWithFilter(query, filterActive2, currentSettings)
          .subscribeOn(app.rx.schedulers.Schedulers.getScheduler())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new SingleObserver() {
            @Override
            public void onSubscribe(Disposable d) {
              // Each subscription is added to compositeDisposable so it can be disposed together
              // with the others.
              compositeDisposable.add(d);
            }

            public void handleData(ImportedData data) {
              noteData = data;
              // This runs on the freshly loaded task list before the view is rebuilt from it.
              TaskRunner.saveNotesAsync(noteData.taskList);

              refreshNotesView(locations);
              if (pendingListState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(pendingListState);
                pendingListState = null;
              }
            }

            @Override
            public void onError(Throwable e) {
              e.getMessage();
            }

            @Override
            public void onSuccess(Object value) {
              handleData((ImportedData) value);
            }

          });
    }catch(Exception e)
    {

    }
  }

  // Reloads the notes and updates the list with the changed notes.
  public void reloadNotes(List addList, LoadNotesHelper.NoteChangeType type, int... locs) {

    try {
      final int[] locations = locs;
      final List reminderList = addList;
      // Passes the current noteData plus the changed notes and change type. On success only the
      // changed entries are refreshed, not the whole view.
      RxWrappers.reloadViewNotesFiltered(query, filterActive2, currentSettings, noteData, addList, type)
          .subscribeOn(app.rx.schedulers.Schedulers.getScheduler())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new SingleObserver() {
            @Override
            public void onSubscribe(Disposable d) {
              compositeDisposable.add(d);
            }

            public void handleData(ImportedData data) {
              noteData = data;
              refreshNoteList(reminderList, type, locations);

            }

            @Override
            public void onError(Throwable e) {
              e.getMessage();
            }

            @Override
            public void onSuccess(Object value) {
              handleData((ImportedData) value);
            }

          });
    }catch(Exception e)
    {
      Utility.handleException(e);
    }
  }


  public void toggleFabMenu()
  {
    try{
      if (fabMenuExpanded == true) {
        addButton.setVisibility(View.GONE);
        recyclerView.setClickable(true);
        expandableList.setClickable(true);
        floatingButton.startAnimation(fabHideAnimation);
        //Animate
        bottomCard.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0);
        archivedCard.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0);
        fabCardThird.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0);
        fabCardBottom.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // The guard skips hiding if the menu was expanded again before this animation ended.
            // View.animate() returns the same animator for a view and the listener stays attached,
            // so this callback also fires after the expand animation. In that case the flag is
            // true and nothing is hidden.
            if (fabMenuExpanded == false) {
              bottomCard.setVisibility(View.GONE);
              archivedCard.setVisibility(View.GONE);
              fabCardThird.setVisibility(View.GONE);
              fabCardBottom.setVisibility(View.GONE);
            }
            // animation is over
          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }

          @Override
          public void onAnimationStart(Animator animation) {

          }
        });
        // The flag flips as soon as the animations start, not when they finish, so onAnimationEnd
        // always sees the latest state.
        fabMenuExpanded = false;
        if (Utility.dirty) {
          emptyText.setText(String.format("%s\n%s", getText(2131952266), getText(2131951828)));
        } else {
          emptyText.setText(getText(2131951828));
        }
      } else {
        addButton.setVisibility(View.VISIBLE);
        recyclerView.setClickable(false);
        expandableList.setClickable(false);
        floatingButton.startAnimation(fabShowAnimation);
        // Cards are made visible before they slide. Each one moves up (negative translationY) by
        // its own dimension, so they fan out at different heights.
        bottomCard.setVisibility(View.VISIBLE);
        archivedCard.setVisibility(View.VISIBLE);
        fabCardThird.setVisibility(View.VISIBLE);
        fabCardBottom.setVisibility(View.VISIBLE);
        //Animate
        bottomCard.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166190));
        archivedCard.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166189));
        fabCardThird.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166195));
        fabCardBottom.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166193));
        fabMenuExpanded = true;
        if (Utility.dirty) {
          emptyText.setText(getText(2131952266));
        } else {
          emptyText.setText(getText(2131951653));
        }
      }


    }catch(Exception e)
    {
      Utility.handleException(e);
    }
  }
  public void collapseFabMenu()
  {
    // Does nothing when the menu is already collapsed.
    if(fabMenuExpanded==true) {
      toggleFabMenu();
    }
  }

  public void refreshNotesView(int... locations) {

    try {
      // Cleared first so that selected positions from the old list do not carry over to the
      // rebuilt one.
      clearSelection();
      int permissionState = 0;
      if(fabMenuExpanded==false) {
        addButton.setVisibility(View.GONE);
      }

      if((Utility.hasActiveEntries())) {
        // Ask for the storage permission on versions before Android 13
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
          permissionState = ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
          if( permissionState != PackageManager.PERMISSION_GRANTED)
          Utility.showConfirmDialog(this);
        }
      }
      // `&&` binds tighter than `||`. A null list alone opens the menu. An empty list opens it
      // only when no filter is applied and Utility.dirty is false.
      if ((noteData.taskList == null) || (noteData.taskList.size() == 0) && filterActive2 == false && Utility.dirty==false) {
        if(fabMenuExpanded==false) {
          toggleFabMenu();
        }
      }
      else {
        if(Utility.dirty)
        {
          emptyText.setText(String.format("%s\n%s", getText(2131952266), getText(2131951828)));
        }
        if(fabMenuExpanded==true) {
          toggleFabMenu();
        }
      }
      try {
        if (noteData.taskList == null || (noteData.taskList.size() == 0)) {
          try {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            addButton.setBackgroundColor(Color.TRANSPARENT);
            navigationBar.setBadgeCount(0,0);

          } catch (Exception e) {
            Utility.handleException(e);
          }
        } else {
          try {
            emptyLayout.setVisibility(View.GONE);
            addButton.setBackgroundColor(getResources().getColor(2131100014));
            navigationBar.setBadgeCount(0,noteData.taskList.size());
          } catch (Exception e) {
            Utility.handleException(e);
          }
        }
      }
      catch(Exception e)
      {
        Utility.handleException(e);
      }



      // The ListView/RecyclerView is rendered depending on the view settings for the current Activity
      if (currentSettings.viewSetting.equals("SmallTilesView") || currentSettings.viewSetting.equals("TilesView") || currentSettings.viewSetting.equals("FullView"))
        Utility.ready = false;
      else
        Utility.ready = true;
      // A viewSetting that matches no case leaves the current adapter and list visibility
      // unchanged.
      switch (currentSettings.viewSetting) {
        case "ListView": {
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          NoteListAdapter5 itemsAdapter = new NoteListAdapter5(this, noteData.taskList, this, this);
          // set the RecyclerView Adapter
          MyGridLayoutManager layoutManager = new MyGridLayoutManager(this, 1, 1, false);
          recyclerView.setLayoutManager(layoutManager);
          recyclerView.setAdapter(itemsAdapter);
          break;
        }
        case "TilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
              RequestManager rManager = Glide.with(this);
             NoteListAdapter11 itemsAdapter2 = new NoteListAdapter11(this, noteData.taskList, this, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager2 = new MyGridLayoutManager(this,2,1,false);
          recyclerView.setLayoutManager(layoutManager2);
          recyclerView.setAdapter(itemsAdapter2);
          break;
        }
        case "PhotoTilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          RequestManager rManager = Glide.with(this);
          NoteListAdapter7 itemsAdapter3 = new NoteListAdapter7(this, noteData.taskList, noteData.tagList, this, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager3 = new MyGridLayoutManager(this,2,1,false);
          recyclerView.setLayoutManager(layoutManager3);
          recyclerView.setAdapter(itemsAdapter3);
          itemsAdapter3.submit();
          break;
        }

        case "SmartPhotoView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          RequestManager rManager = Glide.with(this);
          NoteListAdapter10 itemsAdapter4 = new NoteListAdapter10(this, noteData.taskList, noteData.tagList, this, this, rManager);
          // set the RecyclerView itemsAdapter
          StaggeredGridLayoutManager layoutManager4 = new StaggeredGridLayoutManager(2,1);
          recyclerView.setLayoutManager(layoutManager4);
          recyclerView.setAdapter(itemsAdapter4);
          itemsAdapter4.submitItems();
          break;
        }

        case "SmallTilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          RequestManager rManager = Glide.with(this);
          NoteListAdapter9 itemsAdapter5 = new NoteListAdapter9(this, noteData.taskList, this, noteDatabase, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager5 = new MyGridLayoutManager(this,3,1,false);
          recyclerView.setLayoutManager(layoutManager5);
          recyclerView.setAdapter(itemsAdapter5);
          break;
        }
        case "BigTilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          RequestManager rManager = Glide.with(this);
          NoteListAdapter4 itemsAdapter6 = new NoteListAdapter4(this, noteData.taskList, noteData.tagList, this, noteDatabase, this,rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager6 = new MyGridLayoutManager(this,1,1,false);
          recyclerView.setLayoutManager(layoutManager6);
          recyclerView.setAdapter(itemsAdapter6);
          itemsAdapter6.commitItems();
          break;
        }
        case "PhotoContentView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          RequestManager rManager = Glide.with(this);
          NoteListAdapter6 itemsAdapter7 = new NoteListAdapter6(this, noteData.taskList, noteData.tagList, this, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager7 = new MyGridLayoutManager(this,2,1,false);
          recyclerView.setLayoutManager(layoutManager7);
          recyclerView.setAdapter(itemsAdapter7);
          itemsAdapter7.submitItems();
          break;
        }
        case "FullView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          RequestManager rManager = Glide.with(this);
          FullViewAdapter itemsAdapter8 = new FullViewAdapter(this, noteData.taskList, this, noteDatabase, this,
              rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager8 = new MyGridLayoutManager(this,1,1,false);
          recyclerView.setLayoutManager(layoutManager8);
          recyclerView.setAdapter(itemsAdapter8);
          break;
        }
        case "GroupsView": {
          // Grouped notes are shown in the expandable list
          actionCard.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
          expandableList.setVisibility(View.VISIBLE);

         NoteExpandableAdapter adapter = new NoteExpandableAdapter(this, noteData.filterList, noteData.settingMap, noteData.valueMap);
          expandableList.setAdapter(adapter);
          break;
        }
        case "RemindersView": {

          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ReminderHelper.refreshReminders(this);
          // Keep only the notes that have reminders
          for(int i = noteData.taskList.size()-1;i >=0; i--)
          {
            TaskNotesDatabase.Note currentNote = (TaskNotesDatabase.Note) noteData.taskList.get(i);
            ArrayList list = noteDatabase.new Reminder().getByNoteId(currentNote.id);
            if((list!=null ) && (list.size() > 0))
            {
              // do nothing
            }
            else
            {
              // This removes from noteData.taskList itself, so notes without reminders stay out of
              // the loaded list until the next load.
              noteData.taskList.remove(i);

            }
          }
          // The empty state is recomputed here because the reminder filter can empty a list that
          // was non-empty when checked above.
          try {
            if (noteData.taskList == null || (noteData.taskList.size() == 0)) {
              try {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                addButton.setBackgroundColor(Color.TRANSPARENT);
                navigationBar.setBadgeCount(0,0);

              } catch (Exception e) {
                Utility.handleException(e);
              }
            } else {
              try {
                emptyLayout.setVisibility(View.GONE);
                addButton.setBackgroundColor(getResources().getColor(2131100014));
                navigationBar.setBadgeCount(0,noteData.taskList.size());
              } catch (Exception e) {
                Utility.handleException(e);
              }
            }
          }
          catch(Exception e)
          {
            Utility.handleException(e);
          }
          // Sorted after filtering, so only notes with reminders are ordered.
          Collections.sort(noteData.taskList, new NoteComparator(this));
          NoteListAdapter8 itemsAdapter9 = new NoteListAdapter8(this, noteData.taskList, noteDatabase, this, this, false);

          MyGridLayoutManager layoutManager9 = new MyGridLayoutManager(this,1,1,false);
          recyclerView.setLayoutManager(layoutManager9);
          recyclerView.setAdapter(itemsAdapter9);
          break;
        }
      }
      // Scroll to the note that was passed in, if any
      try {
        if (locations != null) {
          if (locations.length > 0) {
            // Only the first location is used. It is a note id, resolved to a list index once the
            // delay has passed.
            final int locValue = locations[0];
            // The 500 ms delay gives the new adapter time to lay out before the scroll. The
            // no-argument Handler posts to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                try {
                  int itemIndex = Utility.indexOfItemById(noteData.taskList, locValue);
                  recyclerView.getLayoutManager().scrollToPosition(itemIndex);
                }
                catch(Exception e)
                {
                  Utility.handleException(e);
                }
              }
            }, 500);
          }
        }
      } catch (Exception e) {
        Utility.handleException(e);
      }







    }
    catch(Exception e)
    {
      e.getMessage();
    }

    // This sits outside the try, so receivers are registered even when the view rebuild above
    // fails.
    registerSyncReceivers();
    try {
      RepoActions.readyQueryOpenAsync(new RepoActions.BooleanCallback() {
        @Override
        public void onResult(Boolean result) {
          try {
            // The rating dialog appears only when the callback reports true, and the tracker is
            // shut down right after.
            if (result) {
              showRatingDialog();
              RepoActions.markerCompleteOpenAsync();
            }
          } catch (Exception e) {
          }
        }
      });
    } catch (Exception e) {
    }

  }


  public boolean hasNotificationPermission() {
    // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so this returns true
    // without checking.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }


  // Shows the popup menu for a clicked note item, or the selection menu when it is part of a multiple selection
  @Override
  public void onItemClick(View view, int position) {


    // reminderList holds the selected positions. The multiple-selection menu opens only when the
    // user is logged in, more than one item is selected, and the clicked position is one of them.
    // Any other click gets the single-item menu.
    if (isLoggedIn && (noteData.reminderList.size() > 1) && (noteData.reminderList.indexOf(position) >= 0))
      showSimplePopupMenu(view, position);
    else
      showNoteContextMenu(view, position, false,false,null,0,0,0);

  }

    /**
     * Refreshes one changed note while keeping the list's scroll position, then reschedules that
     * note's reminders.
     */
    @Override
    public void onNoteChanged(TaskNotesDatabase.Note mNote, LoadNotesHelper.NoteChangeType mChangeType) {
        //save last scroll position
        //Save The Recycler View Current Scroll Position Here Using onSaveInstanceState Method as shown below.
        Parcelable recyclerViewState = null;
        // Scroll state is taken before the reload because reloading refreshes the list contents.
        // If taking it fails, the state stays null and the restore below is skipped.
        try {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Only a plain update reloads the list. Other change types still get the scroll
            // restore and the reminder rescheduling.
            if (mChangeType == LoadNotesHelper.NoteChangeType.Updated) {
                List objs = Utility.toIdList(mNote.id);
                reloadNotes(objs, mChangeType);
            }

            //restore scroll position
            if (recyclerViewState != null) {
                try {
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // Rescheduling runs for every change type and has its own try, so it cannot block the list
        // refresh. Its failures are ignored.
        try {
            //re-schedule reminder
            Utility.rescheduleReminders(this, mNote.id);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCheckChanged(CheckBox checkBox, int position) {
        if (checkBox.isChecked() == true) {
            // A checked box opens the full context menu only in selection mode with exactly one
            // item selected, and a simple popup otherwise. An unchecked box enters selection mode
            // and toggles the item.
            if (isLoggedIn && selectedCount == 1)
                showNoteContextMenu(checkBox, position, false, false, null, 0, 0, 0);
            else
                showSimplePopupMenu(checkBox, position);
        } else {
            setSelectionMode(true);
            toggleItemSelected(checkBox, position);
        }
    }

    /**
     * true enters selection mode and false leaves it. Leaving resets selectedCount to 0 and
     * restores the normal menu, title, toolbar style and navigation icon.
     */
    public void setSelectionMode(boolean isLoggedIn2) {
        this.isLoggedIn = isLoggedIn2;

        if (isLoggedIn2 == false) {
            selectedCount = 0;
            setupMenu(optionsMenu, R.menu.options_menu);

            try {
                getSupportActionBar().setHomeAsUpIndicator(null);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            try {
                if (defaultBackground != null)
                    toolbar.setNavigationIcon(defaultBackground);
            } catch (Exception ex) {
            }

            Utility.styleToolbar(this, toolbar);

            try {
                setTitle(getString(R.string.app_name));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            if (optionsMenu != null)
                MenuIconTinter.tintMenuIcons(this, optionsMenu, Utility.resolveThemeColor(this, R.attr.toolbarText));

            RxWrappers.subscribeViewUpdates(this, recyclerView);

        } else {
            // The menu follows the count: 1 gives the single-note context menu, more than 1 gives
            // the multi-item menu, and 0 leaves the menu as it is.
            if (selectedCount == 1) {
                setupMenu(optionsMenu, R.menu.context_menu);
            } else if (selectedCount > 1)
                setupMenu(optionsMenu, R.menu.context_menu_items);

            //save default back icon
            try {
                // Saved only while still null. Once the icon is removed below, getNavigationIcon
                // would return null, so this guard keeps the original icon for restoring when
                // selection mode ends.
                if (defaultBackground == null)
                    defaultBackground = toolbar.getNavigationIcon();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // The icon is removed only when one was saved, so leaving selection mode can
                // always put it back.
                if (defaultBackground != null)
                    toolbar.setNavigationIcon(null); // Remove back icon
            } catch (Exception ex) {

            }

            try {
                // With selectedCount 3 the title reads "3 " followed by the R.string.selected
                // text.
                setTitle(String.format("%d %s", selectedCount, getString(R.string.selected)));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

        }
    }

    @Override
    public void onResult(boolean onlineVersionUpdated, boolean isOnline, String oldVersion, String newVersion) {
        try {
            // The result is ignored entirely unless the check on start is enabled.
            if (currentSettings.appUpdateCheckOnStart == 1) {//enabled
                // isSearching keeps the online flag. The "later" button of the update dialog
                // closes the activity when it is true.
                isSearching = isOnline;
                if (onlineVersionUpdated == true)
                    showConflictDialog(oldVersion, newVersion);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Returns true only when a last signed-in Google account exists. An exception counts as not
     * signed in.
     */
    public boolean isSignedIn() {
        try {
            GoogleSignInAccount googleAccount = null;
            googleAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            if (googleAccount != null) {
                return true;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return false;
    }

    /**
     * handleSingleItem selects the folder-list path, and selectMultiple then picks groupSelectItem
     * or noteData as the source. selectedChild 0 means a folder row and 1 means a note row.
     * Otherwise position indexes the flat note list.
     */
    public boolean handleContextMenu(android.view.MenuItem item2, int position, boolean handleSingleItem, boolean selectMultiple, LongClickTarget groupSelectItem, int selectedChild, int groupPosition, int selectedChild2) {


        try {

            TaskNotesDatabase.GroupRow group = null;
            List mOldIdList = null;
            List subFolders = null;

            if (handleSingleItem) {
                if (selectMultiple) {
                    if (selectedChild == 0) {
                        group = groupSelectItem.folder;
                        // The folder's note ids are read now, at menu time, and passed to
                        // confirmDeleteGroup with the subfolders.
                        mOldIdList = noteDatabase.new Note().getIdsByGroupUid(group.uid);
                    }

                    if (selectedChild == 1) {
                        currentNote = (TaskNotesDatabase.Note) groupSelectItem.items.get(selectedChild2);
                    }
                } else {
                    if (selectedChild == 0) {
                        group = (TaskNotesDatabase.GroupRow) noteData.filterList.get(groupPosition);
                        subFolders = ((FolderContents) noteData.settingMap.get(noteData.filterList.get(groupPosition))).getSubFolders();
                        group = (TaskNotesDatabase.GroupRow) noteData.filterList.get(groupPosition);
                        mOldIdList = noteDatabase.new Note().getIdsByGroupUid(group.uid);
                    }

                    if (selectedChild == 1) {
                        FolderContents childSection = (FolderContents) noteData.settingMap.get(noteData.filterList.get(groupPosition));
                        int groupCount = childSection.getSubFolders().size();
                        // Child rows list the subfolders before the notes, so the note index is
                        // the child position minus the subfolder count. With 2 subfolders, child
                        // position 4 is note index 2.
                        currentNote = (TaskNotesDatabase.Note) childSection.getNotes().get(selectedChild2 - groupCount);
                    }
                }

            } else {
                // position must be a valid index into taskList. If it is not, the outer catch
                // absorbs the error, no action runs, and true is still returned.
                currentNote = (TaskNotesDatabase.Note) noteData.taskList.get(position);
                if (isLoggedIn) {
                    // collect the notes behind the selected positions
                    noteData.attachmentList = new ArrayList<>();
                    for (int i = 0; i < noteData.reminderList.size(); i++) {
                        int pos = (Integer) noteData.reminderList.get(i);
                        noteData.attachmentList.add(noteData.taskList.get(pos));
                    }
                }
            }

            // group stays null unless a folder row was chosen, and currentNote keeps its earlier
            // value in that case. Folder actions rely on the folder path above, and note actions
            // on a note path.
            switch (item2.getItemId()) {
                case R.id.menuCopy:
                    copyNoteToClipboard(currentNote);
                    break;
                case 2131362242:
                    copyNotesToClipboard(noteData.attachmentList);
                    break;
                // The folder popup (showItemPopupMenu): its first item is the colour (a pro
                // feature), its second a sub folder (not offered inside a sub folder).
                case R.id.archive_note:
                case R.id.menuChangeFolderColor:
                    if (!Utility.isProUser()) {
                        Utility.showProUpgrade(this, Utility.pro_upgrade_type.change_folder_color);
                    } else {
                        showColorPicker(group);
                        RepoActions.exportOpenAsync();
                    }
                    break;
                case R.id.menuPin:
                    confirmDeleteNote();
                    break;
                // The note popup's unpin, archive and save-as-text items.
                case R.id.menu_remove_alarm:
                    confirmDeleteCurrentNote();
                    break;
                case R.id.menuArchive:
                    deleteNoteAndRefresh(currentNote);
                    break;
                case R.id.menu_open_with:
                    exportNotes();
                    break;
                case R.id.menuDuplicate:
                    confirmDuplicateNote(currentNote, false);
                    break;
                case R.id.menuShortcut:
                    Utility.createNoteShortcut(this, currentNote);
                    RepoActions.exportOpenAsync();
                    break;
                // New notes made right in the folder, and a text file imported into it.
                case R.id.menuFolderNewNote:
                    onNoteActionFour(group);
                    break;
                case R.id.menuFolderNewChecklist:
                    onNoteActionOne(group);
                    break;
                case R.id.menuFolderNewShoppingList:
                    onNoteActionThree(group);
                    break;
                case R.id.menuFolderNewReminder:
                    onNoteActionTwo(group);
                    break;
                case R.id.menuFolderNewVoiceNote:
                    onNoteActionFive(group);
                    break;
                case R.id.menuFolderImport:
                    importNote(group);
                    break;
                case R.id.share_note:
                case R.id.menuSetPassword:
                    if (!Utility.isProUser()) {
                        Toast.makeText(this, String.format("%s %s", getString(R.string.pro_feature), getString(R.string.tap_to_upgrade)), Toast.LENGTH_LONG).show();
                        Utility.showProUpgrade(this, Utility.pro_upgrade_type.direct_purchase);
                    } else
                        confirmNoteAction(group);
                    break;
                case R.id.menuDelete:
                    showDeleteNoteDialog();
                    break;
                case R.id.menuDeleteNotes:
                    confirmDeleteSelectedNotes();
                    break;
                case R.id.menuSendMail:
                    String text = currentNote.content;
                    String title = currentNote.title;
                    // A non-blank title is placed before the content with a blank line between,
                    // and the note goes out as mail with the trimmed title as subject. Title "
                    // Shopping " and content "milk" give "Shopping\n\nmilk". A blank title shares
                    // the content alone.
                    if (title != null && title.trim().length() > 0) {
                        text = currentNote.title.trim() + "\n\n" + text;
                        Utility.emailNote(currentNote, text, currentNote.title.trim(), this);
                    } else
                        Utility.shareNote(currentNote, text, this);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuSharedItems:
                    try {
                        Utility.shareNotes(this.noteData.attachmentList, this);
                        RepoActions.exportOpenAsync();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuExportApp:
                    exportNotes();
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuExportImage:
                    Utility.exportNoteAsImage(this, this, currentNote, noteDatabase);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuExportCsv:
                    Utility.exportItems(this, this, noteData.attachmentList, noteDatabase);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuDeleteGroup:
                    confirmDeleteGroup(group, mOldIdList, subFolders);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuUnlockFolderNote:
                    unlockFolder(group);
                    break;
                case R.id.menuInformation:
                    showFolderInfo(group);
                    break;
                case 2131362271:
                    lockFolder(group);
                    break;
                case 2131362272:
                    unlockFolder(group);
                    break;
                case 2131362273:
                    pinFolder(group);
                    break;
                case 2131362274:
                    unpinFolder(group);
                    break;
                case R.id.menuRenameFolder:
                    showRenameDialog(group);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuTransferNote:
                    try {
                        ArrayList singleNote = new ArrayList<>();
                        singleNote.add(currentNote);
                        showFolderPickerDialog(singleNote);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuTransfer:
                    try {
                        showFolderPickerDialog(noteData.attachmentList);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuWidget:
                    try {
                        Utility.showWidgetTitle(this, currentNote.id);
                    } catch (Exception ex) {
                    }
                    break;
                case R.id.menuRecord:
                    startRecording();
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuShareSelectedItems:
                    try {
                        showNoteActionDialog(noteData.attachmentList);
                        RepoActions.exportOpenAsync();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuStopRecord:
                    stopRecording();
                    break;
                case R.id.menuDeleteList:
                    confirmTrashSelected();
                    break;
                case R.id.menuExportItemsAsPdf:
                    try {
                        PdfExporter exportHelper = new PdfExporter();
                        android.text.SpannableString doc = Utility.parseStyledText(currentNote.content, currentNote.lastEditor);
                        exportHelper.exportToPdf(this, appContext, currentNote, doc);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuSpeak:
                    speakNote(currentNote);
                    break;
                case R.id.menuAddReminder:
                    // The reminder screen gets the note id and its group uid. It is opened with
                    // request code 5, the same code as the direct reminder path below.
                    android.os.Bundle remMap = new android.os.Bundle();
                    remMap.putInt("id", currentNote.id);
                    remMap.putString("note_uid", currentNote.groupUid);
                    android.content.Context context = getApplicationContext();
                    Intent intent = new Intent(context, reminderActivity.class);
                    intent.putExtras(remMap);
                    loggedStartActivityForResult(this, intent, 5);

                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuShare:
                    String docStr = currentNote.content;
                    // Same title prefix as the mail action, but the text is always shared, with or
                    // without a title.
                    if (currentNote.title != null && currentNote.title.trim().length() > 0) {
                        String noteTitle = currentNote.title.trim();
                        docStr = noteTitle + "\n\n" + docStr;
                    }

                    Utility.shareNote(currentNote, docStr, this);
                    RepoActions.exportOpenAsync();
                    break;
                case R.id.menuSelectAll:
                    selectAllNotes();
                    break;
                case 2131362298:
                    clearSelection();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // Always true, so the menu event counts as handled even when the action threw.
        return true;
    }

    @Override
    public void onCheckClicked(CheckBox checkBox, int position) {
        try {
            // Outside selection mode a tap opens the note, and inside it toggles the item's
            // selection.
            if (isLoggedIn == false) {

                collapseFabMenu();

                TaskNotesDatabase.Note priNote = (TaskNotesDatabase.Note) noteData.taskList.get(position);
                Bundle remMap = new Bundle();
                remMap.putInt("id", priNote.id);
                //search txt
                try {
                    // The search text is forwarded only while the filter is active and the field
                    // is non-empty.
                    if (filterActive2 && searchEditText.getText().toString().length() > 0) {
                        String searchStr = searchEditText.getText().toString();
                        remMap.putString("searchStr", searchStr);
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                android.content.Context context = getApplicationContext();
                Intent intent = new Intent(context, NoteEditor.class);
                intent.putExtras(remMap);

                // notes with a direct reminder open the reminder screen instead of the editor
                boolean directReminder = false;
                try {
                    ArrayList<TaskNotesDatabase.Reminder> objs = noteDatabase.new Reminder().getByNoteId(priNote.id);
                    // Only the first stored reminder decides. If the lookup fails, directReminder
                    // stays false and the editor opens.
                    directReminder = objs.size() > 0 && objs.get(0).directReminder == 1;
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                if (directReminder) {
                    android.os.Bundle remMap2 = new android.os.Bundle();
                    remMap2.putInt("id", priNote.id);
                    remMap2.putString("note_uid", priNote.groupUid);
                    remMap2.putInt("direct_reminder", 1);
                    android.content.Context context2 = getApplicationContext();
                    Intent intent2 = new Intent(context2, reminderActivity.class);
                    intent2.putExtras(remMap2);
                    loggedStartActivityForResult(this, intent2, 5);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                } else {
                    loggedStartActivityForResult(this, intent, Utility.modeDouble);
                }


                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                // Speech is stopped and the add button hidden as the list is left for the next
                // screen.
                stopSpeaking();
                addNoteButton.hide();
            } else {
                toggleItemSelected(checkBox, position);
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Relaunches with the same intent. The no-animation flag and the zero transitions on both
     * finish and start make the restart show no animation.
     */
    public void restartActivity() {
        try {
            Intent intent = getIntent();
            // Adding the flag changes the activity's own intent, so it stays on it after the
            // restart.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);

            loggedActivityStartActivity(this, intent);
            overridePendingTransition(0, 0);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Same as onNoteChanged, but for a batch of notes.
     */
    @Override
    public void onNotesChanged(ArrayList notes, LoadNotesHelper.NoteChangeType mChangeType) {
        //save last scroll position
        //Save The Recycler View Current Scroll Position Here Using onSaveInstanceState Method as shown below.
        Parcelable recyclerViewState = null;
        try {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Only a multiple update reloads, using the ids of the changed notes. The scroll
            // restore and rescheduling run for any type.
            if (mChangeType == LoadNotesHelper.NoteChangeType.Updated_Multiple) {
                List idList = Utility.toIdListFromNotes(notes);
                reloadNotes(idList, mChangeType);
            }

            //restore scroll position
            if (recyclerViewState != null) {
                try {
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Every element is treated as a Note. The first failure ends the loop, so the notes
            // after it are not rescheduled.
            for (TaskNotesDatabase.Note priNote : (ArrayList<TaskNotesDatabase.Note>) notes) {
                //re-schedule reminder
                Utility.rescheduleReminders(this, priNote.id);

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Offers the update. The positive button opens the Play Store, "later" may close the activity,
     * and "never" stores settings that stop future checks.
     */
    public void showConflictDialog(String oldVersion, String newVersion) {
        try {
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.app_name) + " " + getString(R.string.update));
            builder.setMessage(String.format("%s %s\n%s %s", getString(R.string.update), newVersion, getString(R.string.current), oldVersion));
            builder.setIcon(R.mipmap.ic_launcher);
            // The dialog cannot be dismissed by back or an outside tap, so one of the three
            // buttons must be chosen.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    Utility.openPlayStore(TaskNotesActivity.this);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (isSearching) {
                        finish();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(getString(R.string.never), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Reads the first settings row. If the table is empty, the exception is
                        // caught and the dialog still closes.
                        currentSettings = (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);
                        currentSettings.appUpdateCheckOnStart = 0;
                        // Turns off the check on start and records "do not ask again". onResult
                        // above skips the dialog once the check value is 0.
                        currentSettings.appUpdateDoNotAskAgain = 1;
                        currentSettings.saveUpdated();
                        // The shared copy is replaced so later reads through Utility see the saved
                        // values.
                        Utility.currentSettings = currentSettings;
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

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
                    currentSettings = noteDatabase.new Settings2().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    // -1 means the editor returned no note id, which triggers a full loadNotes
                    // instead of a single-note update.
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.reloadEvents(true);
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
                                reloadNotes(Utility.toIdList(id), LoadNotesHelper.NoteChangeType.Inserted, id);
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
                        int result = textToSpeech.setLanguage(Locale.forLanguageTag(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == 75) { 
                if (resultCode == RESULT_OK) {
                    currentSettings = noteDatabase.new Settings2().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.reloadEvents(true);
                                }
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                    if (id == -1) {
                        loadNotes();
                    } else {
                        reloadNotes(Utility.toIdList(id), LoadNotesHelper.NoteChangeType.Inserted, id);
                    }
                }
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(Locale.forLanguageTag(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == Utility.modeDouble) { 
                if (resultCode == RESULT_OK) {
                    currentSettings = noteDatabase.new Settings2().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.reloadEvents(true);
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
                                reloadNotes(Utility.toIdList(id), LoadNotesHelper.NoteChangeType.Removed);
                            } else {
                                reloadNotes(Utility.toIdList(id), LoadNotesHelper.NoteChangeType.Updated, id);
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
                            reloadNotes(Utility.toIdList(Utility.noIndex), LoadNotesHelper.NoteChangeType.Updated, Utility.noIndex);
                        }
                    } catch (Exception e) {
                    }
                    Utility.resetPendingState();
                }
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(Locale.forLanguageTag(currentSettings.speechRecognitionLanguage));
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else if (_requestCode == 76) { 
                if (resultCode == RESULT_OK) {
                    currentSettings = noteDatabase.new Settings2().loadAll().get(0);
                    Utility.currentSettings = currentSettings;
                    int id = -1;
                    if (intent != null) {
                        try {
                            if (intent.hasExtra("note_id")) {
                                id = intent.getIntExtra("note_id", 0);
                                if (Utility.dirty) {
                                    noteAdapter.reloadEvents(true);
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
                        reloadNotes(Utility.toIdList(id), LoadNotesHelper.NoteChangeType.Updated, id);
                    }
                }
                try {
                    if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                        textToSpeech.setLanguage(Locale.getDefault());
                    } else {
                        int result = textToSpeech.setLanguage(Locale.forLanguageTag(currentSettings.speechRecognitionLanguage));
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
                                noteAdapter.reloadEvents(true);
                            }
                            // The list position is captured before loadNotes and restored once
                            // the loaded notes have been placed in the new adapter, so the reload
                            // keeps the user's place. If capturing fails no restore is tried.
                            try {
                                pendingListState = recyclerView.getLayoutManager().onSaveInstanceState();
                            } catch (Exception e) {
                                Utility.handleException(e);
                            }
                            loadNotes();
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
                        loggedStartActivityForResult(_this,localIntent,requestCode);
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
                            int result = textToSpeech.setLanguage(Locale.forLanguageTag(currentSettings.speechRecognitionLanguage));
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                textToSpeech.setLanguage(Locale.getDefault());
                            }
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                } else if (_requestCode == 8) {
                    try {
                        applyTtsSettings();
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
                            applyFilters();
                            refreshFilterChips();
                            filterActive2 = true;
                        }
                    }
                } else if (_requestCode == 91) {
                    if (resultCode == RESULT_OK && intent != null) {
                        if (intent.hasExtra("selected_tag_uids_for_filter")) {
                            selectedNotes = intent.getStringArrayListExtra("selected_tag_uids_for_filter");
                            applyFilters();
                            refreshFilterChips();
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
                            updateMenuItemCounts();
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
                    if (!(Utility.currentSettings.themeId == Utility.lastSelectedId && Utility.currentSettings.themeMode == Utility.lastPosition)) {
                        ThemeHelper.applyTheme(this,true);
                        if (Utility.currentSettings.themeMode == -1) {
                            restartActivity();
                        } else {
                            restartActivity();
                        }
                    }
                    showInterstitialAd();
                } else if (_requestCode == 7) {
                    if (resultCode == RESULT_OK && intent != null) {
                        Uri fileUri = intent.getData();
                        String fileName = BackupManager.getFileName(fileUri, this);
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
                            loggedStartActivityForResult(_this,localIntent,requestCode);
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
                        DocumentFile targetFolder = DocumentFile.fromTreeUri(this, targetFolderUri);
                        DocumentFile newFile = targetFolder.findFile(noteTitle);
                        if (newFile == null) {
                            newFile = targetFolder.createFile("text", noteTitle);
                        }
                        try (OutputStream os = this.getContentResolver().openOutputStream(newFile.getUri())) {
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
                                DocumentFile appFolder = DocumentFile.fromTreeUri(this, uri);
                                if (appFolder != null && appFolder.exists()) {
                                    if (appFolder.isDirectory() && appFolder.canWrite()) {
                                        String folderName = appFolder.getName();
                                        // The picked folder is accepted only if its name is
                                        // exactly "Task Notes", case-sensitive. Any other folder
                                        // gets an error toast, and its URI is neither saved nor
                                        // given to the scheduler.
                                        if (folderName.equals("Task Notes")) {
                                            PermissionHelper.saveTaskNotesFolderUri(this, uri.toString());
                                            alarmScheduler.createSubfolders(appFolder);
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
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if (fabMenuExpanded) {
                    toggleFabMenu();
                } else if (isLoggedIn) {
                    clearSelection();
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
                                        TaskRunner.updateWidgetsAsync(TaskNotesActivity.this);
                                    } catch (Exception er1) { }
                                    backupOnExit();
                                    unregisterReceivers();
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
            currentSettings = noteDatabase.new Settings2().loadAll().get(0);
            Utility.applyNightMode(currentSettings.themeMode);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any setup work so the rest of the screen can see that creation is in
        // progress.
        isBusy = true;
        // Each setup group sits in its own try so one failure is reported through
        // Utility.handleException without stopping the remaining steps.
        try {
            Utility.clearDatabase(false);
            noteData = new ImportedData();
            compositeDisposable = new CompositeDisposable();
            // Created only when absent, so an existing static map survives activity recreation.
            if (Utility.cache3 == null) {
                Utility.cache3 = new HashMap<>();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            ThemeHelper.applyTheme(this, true);
            // Must precede the findViewById calls below, which return null before a content view
            // is set.
            setContentView(R.layout.activity_main_tasknotes);
            toolbar = findViewById(R.id.toolbar2);
            emptyLayout = findViewById(R.id.empty_note_items);
            emptyText = findViewById(R.id.emptyText);
            try {
                setSupportActionBar(toolbar);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // Assumes the toolbar's first child is its title TextView. Any other child makes
                // the cast throw, and the title keeps its default size instead of 18sp.
                TextView take = (TextView) toolbar.getChildAt(0);
                take.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // Runs after setSupportActionBar so the title lands on this toolbar.
                setTitle(getString(R.string.app_name));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }


            Utility.styleToolbar(this, toolbar);
           Utility.appState = Utility.loadAppState(this) ;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // If construction throws, alarmScheduler stays null for the rest of the activity.
            alarmScheduler = new TaskNotesFolderMigrator(this);

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // These four calls are not wrapped, so an exception from any of them ends onCreate and the
        // later steps do not run.
        routeToStartScreen();

        registerSyncReceivers();
        refreshNotesList();
        initBannerAd();

        try {
            // Done last and guarded, so a failing backup check cannot block the screen.
            BackupChecker.checkForBackup(this);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The menuInfo type is detected by class name. Any other info type gets the pinned
            // menu. A null menuInfo throws into the catch, so no menu is inflated and speech keeps
            // playing.
            if (menuInfo.getClass().toString().contains("ExpandableListView")) {
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
                // Child rows get the pinned menu and group rows get the regular one.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    getMenuInflater().inflate(R.menu.context_menu_pinned, menu);
                } else {

                    getMenuInflater().inflate(R.menu.context_menu, menu);

                }

            } else {
                getMenuInflater().inflate(R.menu.context_menu_pinned, menu);
            }

            // Opening a context menu stops any read-aloud and hides the add button.
            stopSpeaking();
            addNoteButton.hide();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the menu can be reached after creation. It stays null until this runs.
        optionsMenu = menu;
        setupMenu(optionsMenu, R.menu.options_menu);

        // Tint the menu icons with the theme's text color
        if (optionsMenu != null) {
            int iconColor = Utility.resolveThemeColor(this, R.attr.textPrimaryColor);
            MenuIconTinter.tintMenuIcons(this, optionsMenu, iconColor);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases run in order, each in its own try, so a failure in one does not skip the
        // others. super.onDestroy stays last.
        hideProMenuItems();

        try {
            // dataHelper is never assigned in this class, so a null here is swallowed by the empty
            // catch.
            dataHelper.endConnection();
        } catch (Exception ex) {
        }
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();

            }
        } catch (Exception ex) {
        }
        try {
            if (compositeDisposable != null) {
                // Cleared before being disposed.
                compositeDisposable.clear();
                compositeDisposable.dispose();
            }

        } catch (Exception ex) {
        }

        try {
            if (bannerAd != null) {
                bannerAd.destroy();

            }
        } catch (Exception ex) {
        }
        try {
            if (textToSpeech != null) {

                // Speech is stopped before the engine is shut down.
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        executor.shutdown();

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The progress listener and language are only set up when the engine initialised
        // successfully. On failure nothing is configured.
        if (status == TextToSpeech.SUCCESS) {
            try {
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String paramString) {
                    }

                    @Override
                    public void onDone(String paramString) {

                        try {
                            // onDone is called on a text-to-speech worker thread, so the follow-up
                            // view work has to be posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Speak the next selected note, or hide the button once all are read
                                                    if (selectedNotes2 != null) {
                                                        // lastPosition is the index of the note last spoken,
                                                        // so more remain while size > lastPosition + 1. With
                                                        // 3 selected notes, lastPosition 1 gives 3 > 2 and
                                                        // another note is read; at 2, 3 > 3 fails and the
                                                        // button is hidden.
                                                        if (selectedNotes2.size() > lastPosition + 1) {
                                                            speakNextChunk(textToSpeech);

                                                        } else {
                                                            addNoteButton.hide();
                                                        }
                                                    } else {
                                                        addNoteButton.hide();
                                                    }

                                                } catch (Exception ex) {
                                                    Utility.handleException(ex);
                                                }

                                            }
                                        });

                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                }
                            });


                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }

                    @Override
                    public void onError(String paramString) {
                    }

                    @Override
                    public void onAudioAvailable(String utteranceId, byte[] audio) {
                        super.onAudioAvailable(utteranceId, audio);
                    }

                    @Override
                    public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
                        super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
                    }

                    @Override
                    public void onRangeStart(String utteranceId, int start, int end, int frame) {
                        super.onRangeStart(utteranceId, start, end, frame);
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        super.onStop(utteranceId, interrupted);
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        super.onError(utteranceId, errorCode);
                    }
                });

                // "Default" means the device locale. Any other value is passed to Locale as a
                // language tag. A null currentSettings throws here and the language is left
                // unchanged.
                if (currentSettings.speechRecognitionLanguage.equals("Default")) {
                    textToSpeech.setLanguage(Locale.getDefault());
                } else {

                    Locale loc = Locale.forLanguageTag(currentSettings.speechRecognitionLanguage);

                    int result = textToSpeech.setLanguage(loc);
                    // Both a missing voice pack and an unsupported language fall back to the
                    // device locale rather than leaving the engine without a language.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        textToSpeech.setLanguage(Locale.getDefault());
                        String is_not_installed_msg = String.format("%s\n%s", getString(R.string.language_is_not_installed_yet), currentSettings.speechRecognitionLanguageDisplay);
                        // The toast is shown only while Utility.isArchiveView is set, and the flag
                        // is cleared first, so the message appears at most once per time the flag
                        // is raised.
                        if (Utility.isArchiveView) {
                            Utility.isArchiveView = false;
                            Toast.makeText(getApplicationContext(), is_not_installed_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            // Any drawer selection stops read-aloud first. This runs in its own try so the
            // selected action still runs if stopping fails.
            stopSpeaking();
            addNoteButton.hide();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            int id = item.getItemId();

            if (id == R.id.exitEdit) {

                try {
                    setSelectionMode(false);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            } else if (id == R.id.semanticSearch) {
                Intent newActivity = new Intent(getApplicationContext(), ProfessionalVersionFeaturesActivity.class);
                // These extras are read by ProfessionalVersionFeaturesActivity. Only this entry
                // also sets IsProfessionalSelected. All three upgrade entries share request code
                // 56.
                newActivity.putExtra("ProUpgrade", true);

                newActivity.putExtra("IsProfessionalSelected", true);
                newActivity.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.direct_purchase);
                loggedStartActivityForResult(this, newActivity, 56);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.newTheme) {
                Intent newActivity = new Intent(getApplicationContext(), ProfessionalVersionFeaturesActivity.class);
                newActivity.putExtra("ProUpgrade", true);
                newActivity.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.direct_purchase);
                loggedStartActivityForResult(this, newActivity, 56);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);

            } else if (id == R.id.removeAds) {
                Intent newActivity = new Intent(getApplicationContext(), ProfessionalVersionFeaturesActivity.class);
                newActivity.putExtra("RemoveAds", true);
                newActivity.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.ad_removal);
                loggedStartActivityForResult(this, newActivity, 56);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.invite) {
                Utility.shareApp(this);
            } else if (id == R.id.trashcan) {
                Intent newActivity = new Intent(getApplicationContext(), trashActivity.class);
                loggedStartActivityForResult(this, newActivity, Utility.modeSix);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.labels) {
                Intent newActivity = new Intent(getApplicationContext(), TagsActivity.class);
                loggedStartActivityForResult(this, newActivity, 89);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);

            } else if (id == R.id.openSync) {
                openSyncActivity();
            } else if (id == R.id.notes) {
                try {


                    // Utility.dirty toggles between the two note views. false switches to selected
                    // item 1 and loads the list view. true switches to item 0 and hides
                    // mainLayout. Both branches drop cachedItems so the next load does not reuse
                    // stale rows. Only the second also resets cachedDate.
                    if (!Utility.dirty) {
                        navigationBar.setSelectedItem(1);

                        editPanel.setVisibility(View.GONE);

                        Utility.cachedItems = null;
                        mainLayout.setVisibility(View.VISIBLE);
                        Utility.dirty = true;
                        loadNotes(this, noteDatabase);

                    } else {

                        navigationBar.setSelectedItem(0);
                        Utility.cachedItems = null;
                        Utility.dirty = false;
                        Utility.cachedDate = null;


                        mainLayout.setVisibility(View.GONE);
                        loadNotes();
                    }

                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

            } else if (id == R.id.archive) {
                Intent newActivity = new Intent(getApplicationContext(), ArchiveActivity.class);
                loggedStartActivityForResult(this, newActivity, Utility.statusDeleted);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.lockedNotes) {
                Intent newActivity = new Intent(getApplicationContext(), LockedActivity.class);
                loggedStartActivityForResult(this, newActivity, Utility.fontSizeCode);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.features) {
                // The locale query is placed before the fragment so the page opens localised at
                // its anchor.
                String url = String.format("https://www.appmaker.example/features/index.html%s#features", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);

                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_features");

            } else if (id == R.id.how) {
                String url = String.format("https://www.appmaker.example/faq/index.html%s#faq", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);

                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_faq_how_to");
            } else if (id == R.id.homepage) {
                String url = String.format("https://www.appmaker.example%s", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_website");
            } else if (id == R.id.twitter) {
                String url = "https://twitter.com/AppMakerExample";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_twitter");
            } else if (id == R.id.facebook) {
                String url = "https://www.facebook.com/AppMakerExample";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_facebook");
            } else if (id == R.id.instagram) {
                String url = "https://www.instagram.com/appmakerexample";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_instagram");
            } else if (id == R.id.youtube) {
                String url = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                AnalyticsLogger.logEvent("open_youtube");
            } else if (id == R.id.releaseNotes) {
                String url = String.format("https://www.appmaker.example/release/index.html%s#release", LocaleInfo.getLocaleQuery());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                loggedActivityStartActivity(this, i);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.about) {
                Intent newActivity = new Intent(getApplicationContext(), AboutActivity.class);
                loggedActivityStartActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.translate) {
                Intent newActivity = new Intent(getApplicationContext(), HelpUsTranslateActivity.class);
                loggedActivityStartActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.pinAsNoteWidget) {
                try {
                    Utility.requestPinTextNoteWidget(this);


                } catch (Exception ex) {

                }
            } else if (id == R.id.changeTheme) {

                // The current theme id and position are stored before the theme picker opens, so
                // the picker can tell what is currently applied.
                Utility.lastSelectedId = Utility.currentSettings.themeId;
                Utility.lastPosition = Utility.currentSettings.themeMode;
                Intent newActivity = new Intent(getApplicationContext(), ThemesActivity.class);
                loggedStartActivityForResult(this, newActivity, 26);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.askFeature) {
                Bundle userData = new Bundle();
                Intent newActivity = new Intent(getApplicationContext(), EmailActivity.class);
                newActivity.putExtras(userData);
                loggedActivityStartActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.askQuestion) {
                Bundle userData = new Bundle();
                Intent newActivity = new Intent(getApplicationContext(), EmailActivity.class);
                newActivity.putExtras(userData);
                loggedActivityStartActivity(this, newActivity);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.settings) {

                Intent newActivity = new Intent(getApplicationContext(), settingsActivityNew.class);
                loggedStartActivityForResult(this, newActivity, 8);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.speechLanguage) {
                // Open the settings on the speech tab
                Intent newActivity = new Intent(getApplicationContext(), settingsActivityNew.class);
                newActivity.putExtra("select_tab", "speech");
                loggedStartActivityForResult(this, newActivity, 8);
                this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
            } else if (id == R.id.moreApps) {

                try {
                    // If no app handles the market scheme and the exception reaches this catch,
                    // the web store search opens instead.
                    Uri uri = Uri.parse("market://search?q=pub:\"App Maker\"");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    loggedActivityStartActivity(this, goToMarket);
                } catch (ActivityNotFoundException e) {
                    loggedActivityStartActivity(this, new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:App Maker")));
                }
            } else if (id == R.id.OpenSmartShoppingManager) {
                try {
                    // selectedFolder is reset before the shopping summary opens. A failure to
                    // launch is silently ignored.
                    Utility.selectedFolder = "";
                    Intent activityShoppingSummary = new Intent(getApplicationContext(), ShoppingSummaryActivity.class);
                    loggedStartActivityForResult(this, activityShoppingSummary, 29);
                    this.overridePendingTransition(R.anim.fade_in_ad, R.anim.fade_out_ad);
                } catch (Exception ex) {
                }
            } else if (id == R.id.menu_import) {
                importNote(null);
            } else if (id == R.id.menu_backup) {
                startBackupFlow(false);
            } else if (id == R.id.rate_app) {
                showRatingDialog();
            } else if (id == R.id.help) {
                Utility.openPlayStore(this);
            }

            // The drawer is closed after every item, including unmatched ids, unless an earlier
            // step in the handler threw.
            DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Always reports the item as handled, even when handling failed.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        animateLoading();
        // The pro menu items are hidden on pause only while a refresh is pending. onDestroy hides
        // them unconditionally.
        if (hasPendingRefresh) hideProMenuItems();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

    // Any exception raised while handling a result is caught below. The result is then passed to
    // the superclass, and the rest of that branch does not run.
    try {
      switch (requestCode) {
        case 3: {
          // An empty grantResults array, as when the request is cancelled, counts as a denial and
          // shows the permission toast.
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportNotes();
          } else {
            Toast.makeText(this, getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 4: {
          // fileUri must be set before this request is made. The editor opens only when both the
          // URI and its file name resolve.
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            String fileName = BackupManager.getFileName(fileUri, this);

            if (fileUri != null && fileName != null) {

              Bundle extras = new Bundle();
              // Id 0 with empty importedText opens a new note. The editor gets the text through
              // importedTextUri.
              extras.putInt("id", 0);
              extras.putString("importedTextFileName", fileName);
              extras.putString("importedText", "");
              extras.putString("importedTextUri", fileUri.toString());

              Intent newIntent = new Intent(this, NoteEditor.class);
              newIntent.putExtras(extras);
              loggedStartActivityForResult(
                      this,
                      newIntent,
                      Utility.newNoteRequestCode
              );
            }
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 7: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (selectedGroup != null) {
              openImportPicker(selectedGroup);
            } else {
              openImportPicker(null);
            }
            // Logged only when the permission was granted.
            AnalyticsLogger.logEvent("import_note");
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 22: {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The backup name is built once and kept in a static field. Later backups in the same
            // process reuse it as is.
            if (BackupManager.backupFileName == null) {
              BackupManager.backupFileName =
                      String.format("%s %s", getString(2131951746), getString(2131951782));
            }
            BackupRestoreMethodResult result = BackupManager.createBackup(
                    BackupManager.backupFileName,
                    this,
                    currentSettings.encryptBackupFiles.intValue() == 1
            );
            if (result.success) {
              Toast.makeText(this, getString(2131952024), Toast.LENGTH_SHORT).show();
            } else if (result.flags == BackupRestoreMethodResult.ResultFlags.ERROR) {
              Toast.makeText(this, getString(2131952033) + "\n" + result.message,
                      Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 58: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            resetFilters(false);
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 68: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadNotes();
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 77: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utility.initStorage(this, currentSettings, false);
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 92:
        case 94:
          // Both of these request codes are handed to the scheduler unchanged, including the raw
          // grant results.
          alarmScheduler.onRequestPermissionsResult(
                  requestCode,
                  permissions,
                  grantResults
          );
          break;

        case 95:
          // Notes are reloaded whether or not the permission was granted.
          loadNotes();
          break;

        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }
    } catch (Exception e) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  @Override protected void onStop() {
    super.onStop();
  }

  public void showSortDialog(Context context) {
    try {
      // Reloads the first settings row, so the dialog starts from stored values. The field and
      // Utility.currentSettings end up pointing at the same object. An empty settings table throws
      // here, and the outer catch ends the method without a dialog.
      Utility.currentSettings = currentSettings =
          (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);

      final BottomSheetDialog dialog = new BottomSheetDialog(context);

      try {
        // A layout failure is only logged. The method goes on, and a missing view then lands in
        // the outer catch.
        dialog.setContentView(R.layout.sort_dialog);
      } catch (Exception e) {
        Utility.handleException(e);
      }

      try {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getAttributes().windowAnimations =
              R.style.BottomSheetDialogTheme;
        }
      } catch (Exception e) {
        Utility.handleException(e);
      }

      AdBannerHelper.initDialogAd(dialog, context);

      ImageView close = dialog.findViewById(R.id.isClose);
      close.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
        }
      });

      final Chip chipUpdated = dialog.findViewById(R.id.chipUpdated);
      final Chip chipCreated = dialog.findViewById(R.id.chipCreated);
      final Chip chipNote = dialog.findViewById(R.id.chipNote);
      final Chip chipTitle = dialog.findViewById(R.id.chipTitle);
      final Chip chipNoteSize = dialog.findViewById(R.id.chipNoteSize);
      final Chip chipWordCount = dialog.findViewById(R.id.chipWordCount);
      final Chip chipColorSort = dialog.findViewById(R.id.chipColorSort);
      final Chip chipIconSort = dialog.findViewById(R.id.chipIconSort);
      final Chip chipCustomSort = dialog.findViewById(R.id.chipCustomSort);

      final CheckBox chkSortDesc = dialog.findViewById(R.id.chkSortDesc);
      chkSortDesc.setChecked(currentSettings.sortDesc.intValue() == 1);

      // "group_id" has no chip of its own and preselects Updated. An unknown value leaves no chip
      // checked.
      switch (currentSettings.sortSetting) {
        case "createdOn":
          chipCreated.setChecked(true);
          break;
        case "updatedOn":
          chipUpdated.setChecked(true);
          break;
        case "note":
          chipNote.setChecked(true);
          break;
        case "title":
          chipTitle.setChecked(true);
          break;
        case "note_length":
          chipNoteSize.setChecked(true);
          break;
        case "word_count":
          chipWordCount.setChecked(true);
          break;
        case "note_color":
          chipColorSort.setChecked(true);
          break;
        case "note_icon":
          chipIconSort.setChecked(true);
          break;
        case "custom_sort_order":
          chipCustomSort.setChecked(true);
          break;
        case "group_id":
          chipUpdated.setChecked(true);
          break;
      }

      MaterialButton confirmButton = dialog.findViewById(R.id.isConfirm);
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            // The first checked chip wins. If none is checked, sortSetting keeps its previous
            // value, which may still be "group_id".
            if (chipUpdated.isChecked()) {
              currentSettings.sortSetting = "updatedOn";
            } else if (chipCreated.isChecked()) {
              currentSettings.sortSetting = "createdOn";
            } else if (chipNote.isChecked()) {
              currentSettings.sortSetting = "note";
            } else if (chipTitle.isChecked()) {
              currentSettings.sortSetting = "title";
            } else if (chipNoteSize.isChecked()) {
              currentSettings.sortSetting = "note_length";
            } else if (chipWordCount.isChecked()) {
              currentSettings.sortSetting = "word_count";
            } else if (chipColorSort.isChecked()) {
              currentSettings.sortSetting = "note_color";
            } else if (chipIconSort.isChecked()) {
              currentSettings.sortSetting = "note_icon";
            } else if (chipCustomSort.isChecked()) {
              currentSettings.sortSetting = "custom_sort_order";
            }

            // The descending flag is stored as 1 or 0, matching the check that preselected the
            // box.
            currentSettings.sortDesc = chkSortDesc.isChecked() ? 1 : 0;
            // The settings are saved and shared before loadNotes, so the reload sees the new sort.
            currentSettings.saveUpdated();
            Utility.currentSettings = currentSettings;
            loadNotes();
            dialog.dismiss();
          } catch (Exception e) {
            Utility.handleException(e);
          }
        }
      });
      dialog.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }

  public void showViewDialog(Context context) {
    try {
      // Same reload as in showSortDialog. The field and Utility.currentSettings share one object,
      // and an empty table ends the method in the outer catch.
      Utility.currentSettings = currentSettings =
          (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);

      final BottomSheetDialog dialog = new BottomSheetDialog(context);

      try {
        dialog.setContentView(R.layout.view_dialog);
      } catch (Exception e) {
        Utility.handleException(e);
      }

      try {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getAttributes().windowAnimations =
              R.style.BottomSheetDialogTheme;
        }
      } catch (Exception e) {
        Utility.handleException(e);
      }

      AdBannerHelper.initDialogAd(dialog, context);

      ImageView close = dialog.findViewById(R.id.isClose);
      close.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
        }
      });

      final Chip showWidgetTitle = dialog.findViewById(R.id.showWidgetTitle);
      final Chip showNotePreview = dialog.findViewById(R.id.showNotePreview);
      final Chip showNoteDate = dialog.findViewById(R.id.showNoteDate);
      final Chip useSystemFont = dialog.findViewById(R.id.useSystemFont);

      final Chip listView = dialog.findViewById(R.id.listView);

      final Chip tilesView = dialog.findViewById(R.id.tilesView);

      final Chip photoTilesView = dialog.findViewById(R.id.photoTilesView);

      final Chip photoContentView = dialog.findViewById(R.id.photoContentView);
      final Chip smartPhotoView = dialog.findViewById(R.id.smartPhotoView);

      final Chip bigTilesView = dialog.findViewById(R.id.bigTilesView);
      final Chip smallTilesView = dialog.findViewById(R.id.smallTilesView);

      final Chip fullView = dialog.findViewById(R.id.fullView);

      final Chip groupsView = dialog.findViewById(R.id.groupsView);

      final Chip remindersView = dialog.findViewById(R.id.remindersView);

      // These four flags live only in Utility fields. This dialog does not write them to the
      // settings row.
      showWidgetTitle.setChecked(Utility.showWidgetTitle);
      showNotePreview.setChecked(Utility.showNotePreview);
      showNoteDate.setChecked(Utility.showNoteDate);
      useSystemFont.setChecked(Utility.useSystemFont);

      MaterialButton confirmButton = dialog.findViewById(R.id.isConfirm);

      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            // The first checked chip wins. If none is checked, viewSetting keeps its previous
            // value.
            if (listView.isChecked()) {
              currentSettings.viewSetting = "ListView";
              useSystemFont.setEnabled(true);
            } else if (tilesView.isChecked()) {
              currentSettings.viewSetting = "TilesView";
              useSystemFont.setEnabled(true);
            } else if (photoTilesView.isChecked()) {
              // The photo views and BigTilesView force the system font on and lock the chip. Every
              // other view unlocks it.
              currentSettings.viewSetting = "PhotoTilesView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smartPhotoView.isChecked()) {
              currentSettings.viewSetting = "SmartPhotoView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (photoContentView.isChecked()) {
              currentSettings.viewSetting = "PhotoContentView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smallTilesView.isChecked()) {
              currentSettings.viewSetting = "SmallTilesView";
              useSystemFont.setEnabled(true);
            } else if (bigTilesView.isChecked()) {
              currentSettings.viewSetting = "BigTilesView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (fullView.isChecked()) {
              currentSettings.viewSetting = "FullView";
              useSystemFont.setEnabled(true);
            } else if (groupsView.isChecked()) {
              currentSettings.viewSetting = "GroupsView";
              useSystemFont.setEnabled(true);
            } else if (remindersView.isChecked()) {
              currentSettings.viewSetting = "RemindersView";
              useSystemFont.setEnabled(true);
            }

            currentSettings.saveUpdated();
            Utility.currentSettings = currentSettings;

            // The system font is forced on again after saving. This way Utility.useSystemFont
            // below always ends up true for these four views.
            if (Utility.currentSettings.viewSetting.equals("PhotoTilesView") ||
                Utility.currentSettings.viewSetting.equals("SmartPhotoView") ||
                Utility.currentSettings.viewSetting.equals("PhotoContentView") ||
                Utility.currentSettings.viewSetting.equals("BigTilesView")) {
              useSystemFont.setChecked(true);
            }
            Utility.showWidgetTitle = showWidgetTitle.isChecked();
            Utility.showNotePreview = showNotePreview.isChecked();
            Utility.showNoteDate = showNoteDate.isChecked();
            Utility.useSystemFont = useSystemFont.isChecked();

            // SmallTiles, Tiles and Full views clear Utility.ready, and every other view sets it.
            // exportEnabled is only ever switched on here, never off.
            if (currentSettings.viewSetting.equals("SmallTilesView") || currentSettings.viewSetting.equals("TilesView") || currentSettings.viewSetting.equals("FullView")) {
              Utility.ready = false;
              if (Utility.useSystemFont) {
                Utility.exportEnabled = true;
              }
            } else {
              Utility.ready = true;
            }

            loadNotes();
            dialog.dismiss();
          } catch (Exception e) {
            Utility.handleException(e);
          }
        }
      });

      ChipGroup chipGroupViewDialog = dialog.findViewById(R.id.viewChipGroup);
      chipGroupViewDialog.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ChipGroup chipGroup, int selectedChipID) {
          // Ignore changes made while the dialog sets its initial selection
          if (isReady) { return; }
          // A chip being unchecked, or no chip being found for the id, changes nothing. Only a
          // newly checked chip updates the font chip's state.
          CompoundButton checkedChip = chipGroup.findViewById(selectedChipID);
          if(checkedChip == null){ return; }
          if (checkedChip.isChecked()) {
            if (listView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (tilesView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (photoTilesView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smartPhotoView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (photoContentView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smallTilesView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (bigTilesView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (fullView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (groupsView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (remindersView.isChecked()) {
              useSystemFont.setEnabled(true);
            }
          }
        }
      });

      // Raised only while the saved view is preselected, so the change listener skips the
      // selections made below. It must be cleared again before the dialog is shown, or user taps
      // would be ignored.
      isReady = true;

      // The photo views and BigTilesView set the font chip directly here, because the listener is
      // muted during this switch.
      switch (currentSettings.viewSetting) {
        case "ListView":
          listView.setChecked(true);
          break;
        case "TilesView":
          tilesView.setChecked(true);
          break;
        case "PhotoTilesView":
          photoTilesView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "SmartPhotoView":
          smartPhotoView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "PhotoContentView":
          photoContentView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "BigTilesView":
          bigTilesView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "SmallTilesView":
          smallTilesView.setChecked(true);
          break;
        case "FullView":
          fullView.setChecked(true);
          break;
        case "GroupsView":
          groupsView.setChecked(true);
          break;
        case "RemindersView":
          remindersView.setChecked(true);
          break;
      }
      isReady = false;

      dialog.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }

  /**
   * A null text throws at length().
   */
  public void speakNoteText(TextToSpeech myTTS, String text) {

    // Resetting to index 0 and an empty list means speakNextChunk does nothing after a short text.
    // Its check needs size > 1, and an empty list has size 0.
    lastPosition = 0;

    selectedNotes2 = new ArrayList();
    Bundle params = new Bundle();
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);

    if (text.length() <= MAX_UTTERANCE_LENGTH) {

      // Texts up to MAX_UTTERANCE_LENGTH go out as one utterance. QUEUE_FLUSH interrupts anything
      // already playing.
      myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, params, "TaskNotes");

    } else {

      // For example, a 9000-character text split into chunks of at most 3990 characters needs at
      // least three chunks. Only the first is spoken here, and the rest wait for speakNextChunk.
      selectedNotes2 = Utility.splitText(text, MAX_UTTERANCE_LENGTH);

      // If splitText returns null, the field stays null and speakNextChunk does nothing. An empty
      // list speaks nothing.
      if(selectedNotes2!=null) {
        if(selectedNotes2.size()>0) {
          // Every chunk uses the same utterance id, "TaskNotes", so callbacks cannot tell chunks
          // apart by id.
          myTTS.speak(
                  (CharSequence) selectedNotes2.get(lastPosition),
                  TextToSpeech.QUEUE_FLUSH,
                  params,
                  "TaskNotes"
          );
        }
      }
    }
  }

  /**
   * Moves on only while a later chunk exists. After the last chunk, lastPosition stays on it and
   * further calls do nothing.
   */
  public void speakNextChunk(TextToSpeech myTTS) {
    if (selectedNotes2 != null
            && selectedNotes2.size() > lastPosition + 1) {

      lastPosition++;

      Bundle params = new Bundle();
      params.putInt(
              TextToSpeech.Engine.KEY_PARAM_STREAM,
              AudioManager.STREAM_MUSIC
      );

      // Because QUEUE_FLUSH is used, calling this before the current chunk ends cuts that chunk
      // off.
      myTTS.speak(
              (CharSequence) selectedNotes2.get(lastPosition),
              TextToSpeech.QUEUE_FLUSH,
              params,
              "TaskNotes"
      );
    }
  }

      /**
       * For the five known actions, the action name is copied into an extra of the same name with
       * that same value. Other intents pass through unchanged.
       */
      @Override public void startActivity(Intent intent) {
        try {
          if (intent.getAction() != null && intent.getAction().equals("StartNewTextNote")) {
            intent.putExtra("StartNewTextNote", "StartNewTextNote");
          } else if (intent.getAction() != null && intent.getAction().equals("StartNewCheckedList")) {
            intent.putExtra("StartNewCheckedList", "StartNewCheckedList");
          } else if (intent.getAction() != null && intent.getAction().equals("StartNewVoiceTextNote")) {
            intent.putExtra("StartNewVoiceTextNote", "StartNewVoiceTextNote");
          } else if (intent.getAction() != null && intent.getAction().equals("StartNewVoiceCheckedList")) {
            intent.putExtra("StartNewVoiceCheckedList", "StartNewVoiceCheckedList");
          } else if (intent.getAction() != null && intent.getAction().equals("OpenFAB")) {
            intent.putExtra("OpenFAB", "OpenFAB");
          }
          // A failure while tagging or preparing the icon map is only logged. The intent is still
          // launched below.
          IconEntry.ensureIconMap();
        } catch (Exception ex) {
          Utility.handleException(ex);
        }
        // Launches go through the logged wrapper, which ends in superStartActivity.
        loggedActivityStartActivity(this, intent);
      }

    /**
     * Met à jour la barre de progression des pièces jointes (download / upload).
     *
     * @param total   le nombre total d’éléments (valeur max)
     * @param current le compteur courant
     */
    private void updateAttachmentProgress(int total, int current) {
        try {
            // The max is set only when the bar goes from GONE to VISIBLE. A bar that is already
            // visible keeps its earlier max, and a new total is ignored until the bar is hidden
            // again. For example, total 5 and current 2 shows 2 of 5.
            if (progressBar != null && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setMax(total);
            }
            progressBar.setProgress(current);
        }catch (Exception exception)
        {
            Utility.handleException(exception);
        }

    }

    /**
     * Traite un événement de log de synchronisation (SyncBroadcastLogItem)
     * et met à jour la carte de statut et la barre de progression.
     *
     * @param item le message de log
     */
    private void handleSyncLog(SyncBroadcastLogItem item)
            {
                try {
                    // Items with no type or message are dropped without touching the card, the bar
                    // or the status text.
                    if (item == null || item.getType() == null || item.getMessage() == null) {
                        return;
                    }

            SyncBroadcastLogType type = item.getType();
            String message = item.getMessage();

            // These types end the sync (or write the progress file when it ends), so the loading
            // state is cleared and the method returns before the status card is shown or its text
            // is replaced.
            if (type == SyncBroadcastLogType.SyncEnd_Success ||
                    type == SyncBroadcastLogType.Sync_WrittenSyncProgressFileOnSyncEnd ||
                    type == SyncBroadcastLogType.Sync_WrittenSyncProgressFileOnRestorePreviousProgress ||
                    type == SyncBroadcastLogType.SyncEnd_Error_LoginFailed ||
                    type == SyncBroadcastLogType.SyncEnd_Error_SyncAlreadyInProgress||
                    type == SyncBroadcastLogType.SyncEnd_Error_AlreadySyncedNoNewData||
                    type == SyncBroadcastLogType.SyncEnd_Error_SyncRepoDbVersionHigher||
                    type == SyncBroadcastLogType.SyncEnd_Error_StoppedByUser||
                    type == SyncBroadcastLogType.SyncEnd_Error_OtherError)
            {
                animateLoading();
                updateViewModeButtons();
                return;
            }

            // Every type that gets here counts as an ongoing sync, so the animator runs and the
            // status card is made visible before the text is set.
            if (progressAnimator != null) {
                progressAnimator.start();
            }
            if (infoCard.getVisibility()!=View.VISIBLE) {
                infoCard.setVisibility(View.VISIBLE);
            }
            // The status text comes from the type alone. It is built before the switch and applied
            // after it, so every case gets the same text update.
            String remainingFile = Utility.describeSyncType(getApplicationContext(),type);

            switch (type) {
                case Sync_AttachmentUploadInitiate_WithCount:
                    int count = item.getTotal();
                    // A new batch of attachments starts here. The total arrives in getTotal;
                    // getCount is not used.
                    showProgress(count);
                    break;
                case Sync_AttachmentUploaded:
                    int current = item.getCount();
                    int totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case FolderCreated:
                case FolderFound:
                case Sync_NotInProgress:
                case Sync_WrittenSyncProgressFile:
                case Sync_WrittenSyncProgressFileOnTimeout:
                case Sync_WrittenSyncProgressFileOnRestorePreviousProgress:
                case Sync_StartingFirstSync:
                case Sync_StartingNormalSync:
                    // These stages carry no per-attachment progress, so the bar is hidden. This
                    // also makes the next initiate event go through the GONE-to-VISIBLE path that
                    // resets the max.
                    progressBar.setVisibility(View.GONE);

                    break;
                case Sync_Error_AttachmentUploadFailed:
                    // A failed upload still advances the counter, so the bar reaches its total
                    // even when some attachments fail.
                    current = item.getCount();
                    totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case Sync_AllAttachmentUploadsAreProcessed:
                    progressBar.setVisibility(View.GONE);
                    break;
                case Sync_AttachmentDownloadInitiate_WithCount:
                    count = item.getTotal();
                    showProgress(count);
                    break;
                case Sync_AttachmentDownloaded:
                    current = item.getCount();
                    totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case Sync_Error_AttachmentDownloadFailed:
                    // A failed download is counted the same way as a successful one.
                    current = item.getCount();
                    totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case Sync_AllAttachmentDownloadsAreProcessed:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:break;
            }
            statusText.setText(remainingFile);

                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }


    /**
     * Rafraîchit la liste de notes selon le mode d’affichage
     * et les changements signalés par un NoteChangeType.
     */

    public void refreshNoteList(List list, LoadNotesHelper.NoteChangeType type, int... id) {
        try {
            // The selection is cleared first because the notes behind any selected rows may be
            // replaced below.
            this.clearSelection();
            this.addButton.setVisibility(View.GONE);

            if (Utility.hasActiveEntries()) {
                // The storage prompt only applies below API 33, and only when there are active
                // entries and WRITE_EXTERNAL_STORAGE is not granted.
                if (Build.VERSION.SDK_INT < 33) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        {
                            Utility.showConfirmDialog(this);
                        }
                    }
                }
            }
            // The FAB menu is expanded when there are notes, or when filterActive2 is set even
            // though the filtered list is empty. It is collapsed only when the list is empty or
            // null and no such filter is set. toggleFabMenu is only called when the current state
            // differs.
            if (noteData.taskList!=null && (noteData.taskList.size() != 0 || filterActive2 == true)) {
                if (fabMenuExpanded)
                    toggleFabMenu();
            } else {
                if (fabMenuExpanded==false)
                    toggleFabMenu();
            }
            try {
                // A null or empty list shows the empty-note view and sets the badge to 0.
                // Otherwise the badge shows the number of notes.
                if (noteData.taskList==null || noteData.taskList.size() == 0) {
                    try {
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        this.addButton.setBackgroundColor(0);
                        navigationBar.setBadgeCount(0,0);
                    }catch(Exception exception)
                    {
                        Utility.handleException(exception);
                    }
                } else {
                    try {
                        emptyLayout.setVisibility(View.GONE);
                        this.addButton.setBackgroundColor(getResources().getColor(R.color.roundselectedgreen));
                        navigationBar.setBadgeCount(0,noteData.taskList.size());
                    }catch (Exception exception)
                    {
                        Utility.handleException(exception);
                    }

                }
            }catch(Exception exception)
            {
                Utility.handleException(exception);
            }


            // Utility.ready is false only for the three view names listed here. Every other value,
            // including unknown ones, sets it to true.
            if(currentSettings.viewSetting.equals("SmallTilesView") || currentSettings.viewSetting.equals("TilesView") || currentSettings.viewSetting.equals("FullView") )
                Utility.ready = false;
            else
                Utility.ready = true;

            // Each case casts the RecyclerView adapter to the type that belongs to that view. If
            // the installed adapter is of another type, a ClassCastException reaches the outer
            // catch, the scroll step is skipped, and finishRefresh still runs.
            switch (currentSettings.viewSetting) {
                case "ListView":

                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter5 listAdapter = (NoteListAdapter5) this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.replaceNotes(noteData.taskList, list, type);
                        // postChanges is given the index table computed earlier for this list. The
                        // photo and tag views below pass notes and tags straight to their adapters
                        // and do not call it.
                        LoadNotesHelper.postChanges(this.recyclerView, listAdapter,type,noteData.indexTable,false);

                    }
                    break;

                case "TilesView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter11 bAdapter = (NoteListAdapter11) this.recyclerView.getAdapter();
                    if (bAdapter != null) {
                        bAdapter.updateNotes(noteData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, bAdapter,type,noteData.indexTable,false);

                    }
                    break;

                case "SmartPhotoView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter10 noteListAdapter9 = (NoteListAdapter10) this.recyclerView.getAdapter();
                    ArrayList tagList2 = noteData.tagList;
                    if (noteListAdapter9!=null)
                        noteListAdapter9.updateNotes(noteData.taskList, tagList2, list, type);

                    break;

                case "PhotoTilesView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter7 photoAdapter = (NoteListAdapter7) this.recyclerView.getAdapter();
                    ArrayList tagList = noteData.tagList;
                    if (photoAdapter != null) {
                        photoAdapter.updateNotes(noteData.taskList, tagList, list, type);
                    }
                    break;

                case "BigTilesView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter4 bigAdapter = (NoteListAdapter4) this.recyclerView.getAdapter();
                    ArrayList bigTags = noteData.tagList;
                    if (bigAdapter != null) {
                        bigAdapter.updateNotes(noteData.taskList, bigTags, list, type);
                    }
                    break;

                case "SmallTilesView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter9 commonAdapter = (NoteListAdapter9) this.recyclerView.getAdapter();
                    if (commonAdapter != null) {
                        commonAdapter.updateNotes(noteData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, commonAdapter,type,noteData.indexTable,false);

                    }
                    break;

                case "RemindersView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);
                    // Reminders are updated before the list is filtered and re-sorted.
                    ReminderHelper.refreshReminders(this);

                    // Retire les notes dont displayMode vaut 0
                    for (int t = noteData.taskList.size()-1;t>=0;t--)
                    {
                        if (((TaskNotesDatabase.Note) noteData.taskList.get(t)).displayMode.intValue()==0)
                            noteData.taskList.remove(t);
                    }

                    try {
                        // The empty state is checked again here because the filter above may have
                        // emptied a list that was non-empty before.
                        if (noteData.taskList==null || noteData.taskList.size() == 0) {
                            try {
                                emptyLayout.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.VISIBLE);
                                this.addButton.setBackgroundColor(0);
                                navigationBar.setBadgeCount(0,0);
                            }catch(Exception exception)
                            {
                                Utility.handleException(exception);
                            }
                        } else {
                            try {
                                emptyLayout.setVisibility(View.GONE);
                                this.addButton.setBackgroundColor(getResources().getColor(R.color.roundselectedgreen));
                                navigationBar.setBadgeCount(0,noteData.taskList.size());
                            }catch (Exception exception)
                            {
                                Utility.handleException(exception);
                            }

                        }
                    }catch(Exception exception)
                    {
                        Utility.handleException(exception);
                    }
                    // The list is sorted before computeChanges so that the changes and the new
                    // index table follow the order the reminders adapter shows. The old index
                    // table is cleared because it matched the unsorted list.
                    Collections.sort(noteData.taskList, new NoteComparator(this));
                    noteData.indexTable=null;

                    // computeChanges returns the noteData object used from here on, including for
                    // the delayed scroll.
                    noteData=LoadNotesHelper.computeChanges(type,noteData,list);

                    NoteListAdapter8 customAdapter = (NoteListAdapter8) this.recyclerView.getAdapter();
                    if (customAdapter != null) {
                        customAdapter.updateNotes(noteData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, customAdapter,type,noteData.indexTable,false);
                    }
                    break;

                case "PhotoContentView":
                    // This view is the only one that leaves actionCard as it was.
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter6 photo2Adapter = (NoteListAdapter6) this.recyclerView.getAdapter();
                    ArrayList tagList4 = noteData.tagList;
                    if (photo2Adapter != null) {
                        photo2Adapter.updateFromCache(noteData.taskList, tagList4, list, type);
                    }
                    break;

                case "FullView":
                    this.actionCard.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    FullViewAdapter fullViewAdapter = (FullViewAdapter) this.recyclerView.getAdapter();
                    if (fullViewAdapter != null) {
                        fullViewAdapter.updateNotes(noteData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, fullViewAdapter,type,noteData.indexTable,false);

                    }
                    break;

                case "GroupsView":
                    this.actionCard.setVisibility(View.VISIBLE);
                    this.recyclerView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.VISIBLE);

                    // A new expandable adapter is built on every refresh from the filter list and
                    // the two maps. The RecyclerView is hidden instead.
                    NoteExpandableAdapter expandableAdapter = new NoteExpandableAdapter(this, noteData.filterList, noteData.settingMap, noteData.valueMap);
                    this.expandableList.setAdapter(expandableAdapter);
                    break;


                default:
                    break;
            }


            // A multi-note update restores the stored scroll position. A negative value means no
            // scroll.
            if(type== LoadNotesHelper.NoteChangeType.Updated_Multiple)
            {
                try {
                    int scrollPosition = noteData.indexTable.firstChangedPosition;
                    if (scrollPosition >= 0) {
                        // The scroll is delayed by 500 ms so it runs after the adapter has applied
                        // the changes. For example, scrollPosition 12 scrolls to row 12 half a
                        // second later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    recyclerView.getLayoutManager().scrollToPosition(scrollPosition);

                                } catch (Exception e) {
                                    Utility.handleException(e);
                                }
                            }
                        }, 500);


                    }
                }catch (Exception exception)
                {
                    Utility.handleException(exception);
                }

            }
            else
            {
                try{
                    // Only the first id is used. The index is looked up when the delayed task
                    // runs, so it reflects the list as it is at that moment.
                    if(id!=null && id.length>0)
                    {
                        int noteId = id[0];
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{

                                    int index = Utility.indexOfItemById(noteData.taskList,noteId);
                                    recyclerView.getLayoutManager().scrollToPosition(index);

                                }catch(Exception exception){
                                    Utility.handleException(exception);
                                }
                            }
                        },500);
                    }
                }catch (Exception exception)
                {
                    Utility.handleException(exception);

                }

            }

        }
        catch(Exception exception)
        {
            exception.getMessage();

        }
        // This runs whether or not the refresh above threw, because the outer catch handles every
        // exception.
        registerSyncReceivers();
        try {
            RepoActions.readyQueryOpenAsync(new RepoActions.BooleanCallback() {
                @Override
                public void onResult(Boolean ready) {
                    try{
                    if (ready)
                        {
                            // The tracker is shut down only after the rating dialog has been shown
                            // for a ready result. A false result leaves it running.
                            showRatingDialog();
                            RepoActions.markerCompleteOpenAsync();
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Builds the main screen and then routes any launch intent. An "OpenNote" launch returns early
     * and skips all view setup. Any exception thrown here abandons the rest of setup, including
     * setupNotes at the end.
     */
    protected void setupMainUi() {
        try {
            // Runs before the OpenNote check, so it runs even when this method returns early.
            runBackgroundTask();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Both keys must be present, so a bare "id" extra is ignored. The keys are removed
                // before the editor opens, so reusing this intent later does not reopen the same
                // note.
                if (extras.containsKey("id") && extras.containsKey("OpenNote")) {
                    int id = extras.getInt("id");
                    getIntent().removeExtra("id");
                    getIntent().removeExtra("OpenNote");
                    openNoteEditor(id);
                    return;
                }
            }
            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.setVisibility(View.VISIBLE);

            // ===== Drawer Toggle =====
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close) {
                // On close, the menu is scrolled back to the top so the next open starts at the
                // first item. This assumes the NavigationView's first child is its RecyclerView; a
                // failing cast is passed to the shared handler.
                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    super.onDrawerClosed(drawerView);
                    try {
                        NavigationView nv = (NavigationView) drawerView;
                        RecyclerView rv = (RecyclerView) nv.getChildAt(0);
                        rv.scrollToPosition(0);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    try {
                        super.onDrawerOpened(drawerView);
                        // Opening the drawer while isLoggedIn is true leaves selection mode and
                        // reloads the list. Otherwise the list is left as it is.
                        if (isLoggedIn) {
                            setSelectionMode(false);
                            loadNotes();
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            };
            // Registers the toggle so the toolbar drawer icon follows the drawer's open and closed
            // state.
            drawerLayout.setDrawerListener(toggle);
            try {
                toggle.syncState();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // ===== Navigation Drawer Menu =====
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // A null tint list keeps each menu icon's own colours instead of one uniform tint.
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(this);
            View headerView = navigationView.getHeaderView(0);
            Menu menu = navigationView.getMenu();
            menuItemOne = menu.findItem(R.id.menu_reminders);
            this.menuItemFour = menu.findItem(R.id.nav_get_pro_barcode);
            this.menuItemNine = menu.findItem(R.id.trashcan);
            this.exportMenuItem = menu.findItem(R.id.menu_export);
            // At this point only the reminders, pro barcode, pro features and export items are
            // assigned. On the first call the import, about and backup fields are still null.
            updateMenuItemVisibility();
            setupNavigationBar();
            this.importMenuItem = menu.findItem(R.id.archive);
            this.aboutMenuItem = menu.findItem(R.id.lockedNotes);
            this.backupMenuItem = menu.findItem(R.id.menu_backup);
            TextView tvVersion = headerView.findViewById(R.id.nav_header_title);
            emptyIcon = headerView.findViewById(R.id.ivHeaderImage);
            headerText = headerView.findViewById(R.id.nav_detail);

            // Premium is checked before plus, so a user who matches both gets the premium header.
            // With neither plan, the icon and plan text are removed from the layout.
            if (Utility.isProUser()) {
                emptyIcon.setImageResource(R.drawable.ic_crown_premium);
                emptyIcon.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.plan_title_premium));
                headerText.setVisibility(View.VISIBLE);
            } else if (Utility.isProUser()) {
                emptyIcon.setImageResource(R.drawable.ic_triangle_counter);
                emptyIcon.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.plan_title_plus));
                headerText.setVisibility(View.VISIBLE);
            } else {
                emptyIcon.setVisibility(View.GONE);
                headerText.setVisibility(View.GONE);
            }

            tvVersion.setText(Utility.getVersionName(this));
            int count = this.noteDatabase.new Note().countAll();
            // The badge at bar position 2 shows the count from NoteDatabase.NoteCounter.
            navigationBar.setBadgeCount(2, count);

            this.addButton = findViewById(R.id.ivSearch);
            this.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFabMenu();
                }
            });

            // ===== Status Bar / Progress =====
            this.hintAnchor = this.findViewById(R.id.ivCross);
            this.progressBar = this.findViewById(R.id.progressBar);
            this.statusText = this.findViewById(R.id.tvWelcome);
            this.addNoteIcon = this.findViewById(R.id.ivAdd);
            this.infoCard = this.findViewById(R.id.cvOne);

            this.addNoteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateLoading();
                }
            });

            this.progressAnimator = new RotationAnimator(this, this.hintAnchor);
            this.progressAnimator.setImage(getDrawable(R.drawable.smile));
            this.progressAnimator.setSpeed(1.0F);

            // ===== FAB Menu Views =====
            this.bottomCard = findViewById(R.id.fabCardFourth);
            this.archivedCard = findViewById(R.id.fabCardFifth);
            this.fabCardThird = findViewById(R.id.fabCardThird);
            this.fabCardBottom = findViewById(R.id.fabCardBottom);
            this.chipOneText = findViewById(R.id.archive_node_detail);
            this.checklistNoteLabel = findViewById(R.id.archive_node);
            this.actionIcon = findViewById(R.id.ivReminder);
            this.chipTwoText = findViewById(R.id.checklist_node_detail);
            this.chipFourText = findViewById(R.id.reminder_node_detail);
            this.chipThreeIcon = findViewById(R.id.ivCheck);
            this.chipFourIcon = findViewById(R.id.ivNote);
            this.emptyStateIcon = findViewById(R.id.ivMic);
            this.addNoteButton = findViewById(R.id.fabBtn);
            // The add FAB starts hidden and is hidden again after each click.
            this.addNoteButton.hide();

            this.slideInAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slidein_text_left);
            this.slideOutAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out);
            this.fadeInAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in);
            this.fabShowAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fab_show);
            this.fabHideAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fab_hide);
            this.bounceAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.bounce);

            // Text-to-speech starts up asynchronously and reports back through this activity's
            // onInit. A null currentSettings or a rejected rate is caught below, so setup goes on.
            this.textToSpeech = new TextToSpeech(this, this);
            try {
                this.textToSpeech.setSpeechRate(this.currentSettings.ttsRate);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            this.actionCard = findViewById(R.id.cvInfo);
            this.actionCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearch();
                    confirmNoteAction(null);
                }
            });

            setupRecyclerView();

            this.mainLayout = findViewById(R.id.drawerLayout);
            setupExpandableListListeners();

            // ===== Bottom Filter Panel =====
            this.editPanel = findViewById(R.id.bottomPanel);
            this.bottomPanel = findViewById(R.id.emptyCard);
            // The height is measured before the panel is set to GONE, and it is passed to
            // TagFilterController below. Moving the measurement after the visibility change would
            // change the height it gets.
            this.sheetHeight = Utility.measureHeightDp(this.bottomPanel, this);
            this.bottomPanel.setVisibility(View.GONE);

            this.searchEditText = findViewById(R.id.tvTopNote);
            bindSearchTouchListener();
            this.clearSearchIcon = findViewById(R.id.ivArrow);
            this.micIcon= findViewById(R.id.ivLogo);

            this.filterToggleGroup = findViewById(R.id.filterToggleGroup);
            this.countText = findViewById(R.id.tvTopReminder);
            this.chipScroll = findViewById(R.id.chip_scroll);
            this.chipContainer = findViewById(R.id.chip_container);
            this.searchIcon = findViewById(R.id.ivImage);

            this.bottomFilterGroup = findViewById(R.id.bottomFilterGroup);
            this.bottomFilterLabel = findViewById(R.id.tvRecent);
            this.attachmentScroll = findViewById(R.id.attachment_scroll);
            this.attachmentContainer = findViewById(R.id.attachment_container);

            // Takes the edit panel, the hidden bottom panel and the measured height. It is created
            // only after sheetHeight has been measured.
            this.keyboardHelper = new TagFilterController(this, this.editPanel, this.bottomPanel, this.sheetHeight);

            this.filterToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                @Override
                public void onButtonChecked(@NonNull MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                    // While filterActive is true, button changes are ignored. Code can then set
                    // the buttons without running applyFilters again.
                    if (filterActive) {
                        return;
                    }
                    // Unchecking also fires this listener; only the newly checked button sets the
                    // sort direction. For example, checking Z-A sets isSortAscending to false.
                    if (isChecked) {
                        if (checkedId == R.id.btnAzFilter) {
                            isSortAscending = true;
                        } else if (checkedId == R.id.btnZaFilter) {
                            isSortAscending = false;
                        }
                        // Filters are reapplied only when there is at least one selected note.
                        if (selectedNotes != null && selectedNotes.size() > 0) {
                            applyFilters();
                        }
                    }
                }
            });

            this.micIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Failures when opening the tag filter are dropped with no message.
                        openTagFilter();
                    } catch (Exception ex) {
                    }
                }
            });

            this.countText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openTagFilter();
                    } catch (Exception ex) {
                    }
                }
            });

            // The images button sets adsEnabled to true and the files button sets it to false.
            // Filters rerun only when attachments is non-empty.
            this.bottomFilterGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                @Override
                public void onButtonChecked(@NonNull MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                    if (filterActive) {
                        return;
                    }
                    if (isChecked) {
                        if (checkedId == R.id.btnImagesFilter) {
                            adsEnabled = true;
                        } else if (checkedId == R.id.btnFilesFilter) {
                            adsEnabled = false;
                        }
                        if (attachments != null && attachments.size() > 0) {
                            applyFilters();
                        }
                    }
                }
            });

            this.searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showTagPicker();
                    } catch (Exception ex) {
                    }
                }
            });

            this.bottomFilterLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showTagPicker();
                    } catch (Exception ex) {
                    }
                }
            });

            this.clearSearchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After toggling, a panel that ends up collapsed also clears its filters.
                    // Expanding it keeps the current filters.
                    keyboardHelper.toggle();
                    if (!keyboardHelper.expanded) {
                        resetFilters(false);
                    }
                }
            });

            this.searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Debounce: each edit cancels the pending search and schedules it again. The
                    // search runs once, delayMillis after the last keystroke. For example, with
                    // 300 ms and three keys typed 100 ms apart, it runs 300 ms after the third
                    // key.
                    query = s.toString();
                    reloadHandler.removeCallbacks(reloadRunnable);
                    reloadHandler.postDelayed(reloadRunnable, reloadDelay);
                }
            });

            // ===== FAB Click Listeners =====
            this.addNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The FAB hides itself after handing off the click.
                    stopSpeaking();
                    addNoteButton.hide();
                }
            });

            // Each new-item action has both a card and a label target. Both call the same starter
            // with a null view.
            this.fabCardBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewNote(null);
                }
            });

            this.chipOneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewNote(null);
                }
            });

            this.archivedCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewShoppingList(null);
                }
            });

            this.checklistNoteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewShoppingList(null);
                }
            });

            this.fabCardThird.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewCheckedList(null);
                }
            });

            this.chipTwoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewCheckedList(null);
                }
            });

            this.bottomCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReminder(null);
                }
            });

            this.chipFourText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReminder(null);
                }
            });

            this.chipThreeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReminder(null);
                }
            });

            // Voice variants: this icon starts a voice note, actionIcon a voice shopping list and
            // emptyStateIcon a voice checked list.
            this.chipFourIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceNote(null);
                }
            });

            this.actionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceShoppingList(null);
                }
            });

            this.emptyStateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceCheckedList(null);
                }
            });

            this.floatingButton = findViewById(R.id.fabAdd);
            this.floatingButton.setVisibility(View.VISIBLE);
            this.floatingButton.show();
            this.floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-in user leaves selection mode and the list is reloaded before the
                    // FAB menu opens or closes.
                    if (isLoggedIn) {
                        setSelectionMode(false);
                        loadNotes();
                    }
                    toggleFabMenu();
                }
            });

            // ===== Preferences / First Launch =====
            PreferencesHelper preferencesHelper = new PreferencesHelper(this);
            // The first pass through here clears the first-launch flag and shows the welcome
            // screen with its first-run settings once; later launches skip both.
            if (preferencesHelper.isFirstTimeLaunch()) {
                preferencesHelper.setFirstTimeLaunch(false);
                startActivity(new Intent(this, WelcomeActivity.class).putExtra(Intent.EXTRA_TEXT, "DIRECT_RUN").putExtra("isFirstRun", true));
            }

            // Shortcut extras are checked in this order, and only the first key found is acted on.
            // These starts happen before loadNotes runs.
            if (extras != null && extras.containsKey("StartNewTextNote")) {
                startNewNote(null);
            } else if (extras != null && extras.containsKey("StartNewCheckedList")) {
                startNewCheckedList(null);
            } else if (extras != null && extras.containsKey("StartNewVoiceTextNote")) {
                startVoiceNote(null);
            } else if (extras != null && extras.containsKey("StartNewVoiceCheckedList")) {
                startVoiceCheckedList(null);
            }

            loadNotes();

            try {
                // The FAB menu for "OpenFAB" opens 1000 ms after setup, on the thread this handler
                // was created on. extras is captured as an effectively final local.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (extras != null) {
                                if (extras.containsKey("OpenFAB")) {
                                    toggleFabMenu();
                                }
                            }
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }
                }, 1000);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            RepoActions.saveOpenAsync();

            // ===== Handle Share Intents =====
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            Intent intent2;
            boolean handled = false;  // Track if we should attempt to start NoteEditor

            // A single share is acted on only when it declares a MIME type. The editor is given id
            // 0 in every import bundle.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                intent2 = new Intent(this , NoteEditor.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", 0);

                // Handle application/txt type
                if (type.equals("application/txt")) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText != null) {
                        // The limit is compared with the text's character count, from
                        // String.length. Text over the limit shows a toast and opens nothing.
                        if (sharedText.length() <= Utility.maxImageBytes) {
                            bundle.putString("importedText", sharedText);
                            bundle.putString("plainTextShared", "");
                            handled = true;  // Success: we can start NoteEditor
                        } else {
                            Toast.makeText(this, getString(R.string.maxImageSizeToast), Toast.LENGTH_SHORT).show();
                            // handled remains false: don't start NoteEditor
                        }
                    } else {
                        // No text extra: try to get file URI
                        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (fileUri != null) {
                            String fileName = BackupManager.getFileName(fileUri, this);
                            // The file opens the editor right away in its own intent. handled
                            // stays false, so intent2 is not started as well.
                            if (fileName != null) {
                                Bundle tempBundle = new Bundle();
                                tempBundle.putInt("id", 0);
                                tempBundle.putString("importedTextFileName", fileName);
                                tempBundle.putString("importedText", "");
                                tempBundle.putString("importedTextUri", fileUri.toString());
                                Intent noteIntent = new Intent(this, NoteEditor.class);
                                noteIntent.putExtras(tempBundle);
                                loggedStartActivityForResult(this, noteIntent, Utility.newNoteRequestCode);
                            }
                        }
                        // handled remains false: a shared file, if any, was opened above
                    }
                }
                // Handle text/* types
                else if (type.startsWith("text/")) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText != null) {
                        if (sharedText.length() <= Utility.maxImageBytes) {
                            bundle.putString("importedText", sharedText);
                            bundle.putString("plainTextShared", "");
                            handled = true;  // Success: we can start NoteEditor
                        } else {
                            Toast.makeText(this, getString(R.string.maxImageSizeToast), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Also check for an attached file in the text share
                    try {
                        // A text share can carry both text and one stream. Both go into the same
                        // bundle, so the editor can open with an image even when the text was too
                        // long.
                        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            // Non-plus users refresh the storage quota before pageSize2 is read.
                            // Reversing these two lines would check a stale quota.
                            if (!Utility.isProUser()) {
                                BackupRestoreDialog.refreshStorageQuota();
                            }
                            // Attachments are allowed for plus users, or when pageSize2 is above
                            // zero. For example, pageSize2 of 0 for a non-plus user brings up the
                            // upgrade prompt.
                            boolean allowImages = (Utility.isProUser() || Utility.remainingAttachmentSlots > 0);
                            if (allowImages) {
                                ArrayList<Uri> imageUris = new ArrayList<>();
                                imageUris.add(imageUri);
                                bundle.putParcelableArrayList("fileUris", imageUris);
                                handled = true;  // Success
                            } else {
                                Utility.showProUpgrade(this, Utility.pro_upgrade_type.attachments);
                                // Upgrade prompt shown; handled keeps its value
                            }
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
                // Handle all other types
                else {
                    try {
                        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            if (!Utility.isProUser()) {
                                BackupRestoreDialog.refreshStorageQuota();
                            }
                            boolean allowImages = (Utility.isProUser() || Utility.remainingAttachmentSlots > 0);
                            if (allowImages) {
                                ArrayList<Uri> imageUris = new ArrayList<>();
                                imageUris.add(imageUri);
                                bundle.putParcelableArrayList("fileUris", imageUris);
                                handled = true;  // Success
                            } else {
                                Utility.showProUpgrade(this, Utility.pro_upgrade_type.attachments);
                                // Upgrade prompt shown; handled remains false
                            }
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }

                // Start NoteEditor only if we have something to import
                if (handled) {
                    // A failure to start the editor is dropped with no message.
                    try {
                        intent2.putExtras(bundle);
                        loggedStartActivityForResult(this, intent2, Utility.newNoteRequestCode);
                    } catch (Exception e) {
                    }
                }
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                intent2 = new Intent(this , NoteEditor.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", 0);

                // Handle text/* types
                if (type != null && type.startsWith("text/")) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText != null) {
                        if (sharedText.length() <= Utility.maxImageBytes) {
                            bundle.putString("importedText", sharedText);
                            bundle.putString("plainTextShared", "");
                            handled = true;  // Success
                        } else {
                            Toast.makeText(this, getString(R.string.maxImageSizeToast), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Handle multiple attached files
                try {
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // A null or empty stream list adds nothing. All URIs go to the editor together
                    // when attachments are allowed.
                    if (imageUris != null && imageUris.size() > 0) {
                        if (!Utility.isProUser()) {
                            BackupRestoreDialog.refreshStorageQuota();
                        }
                        boolean allowImages = (Utility.isProUser() || Utility.remainingAttachmentSlots > 0);
                        if (allowImages) {
                            bundle.putParcelableArrayList("fileUris", imageUris);
                            handled = true;  // Success
                        } else {
                            // When attachments are refused, the editor can still open with any
                            // accepted text.
                            Utility.showProUpgrade(this, Utility.pro_upgrade_type.attachments);
                            // Upgrade prompt shown; handled keeps its value
                        }
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                // Start NoteEditor only if we have something to import
                if (handled) {
                    try {
                        intent2.putExtras(bundle);
                        loggedStartActivityForResult(this, intent2, Utility.newNoteRequestCode);
                    } catch (Exception e) {
                    }
                }
            }
            else if (Intent.ACTION_VIEW.equals(action) && type != null) {
                // The viewed URI is kept in the field. The editor opens only when both the URI and
                // a resolved file name are non-null.
                this.fileUri = intent.getData();
                String fileName = BackupManager.getFileName(this.fileUri, this);
                if (this.fileUri != null && fileName != null) {
                    intent2 = new Intent(this , NoteEditor.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", 0);
                    bundle.putString("importedTextFileName", fileName);
                    bundle.putString("importedText", "");
                    bundle.putString("importedTextUri", this.fileUri.toString());
                    intent2.putExtras(bundle);
                    loggedStartActivityForResult(this, intent2, Utility.newNoteRequestCode);
                }
            }
            // Runs after every share path, and after any editor launch above, so the list is set
            // up even when an import was started.
            this.setupNotes();
        } catch (Exception e) {
            // Any failure above skips the remaining steps of setup. That includes share handling
            // and setupNotes.
            Utility.handleException(e);
        }
    }

    /**
     * Every start method follows the same order: reset state, collapse the FAB menu, build the
     * extras, launch NoteEditor, then log an analytics event. Keep new variants in this order.
     */
    private void startNewCheckedList(TaskNotesDatabase.GroupRow groupRow) {
        try {
            clearSelection();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0); // 0 to indicate new note
            // When there is no group, the editor gets only the id of 0 and no group extras. When
            // there is a group, its id and uid always travel together.
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // The key alone marks the editor mode here; its value is left empty.
            args.putString("NewCheckedList", "");
            Intent newCheckedList = new Intent(TaskNotesActivity.this, NoteEditor.class);
            newCheckedList.putExtras(args);
            loggedStartActivityForResult(this, newCheckedList, Utility.newNoteRequestCode);

            // This is logged after the launch, so if the launch throws, the event is skipped.
            AnalyticsLogger.logEvent("new_checked_list");
        } catch (Exception e) {
            // Any failure goes to the shared handler instead of reaching the caller.
            Utility.handleException(e);
        }
    }

    private void startNewShoppingList(TaskNotesDatabase.GroupRow groupRow) {

        try {
            clearSelection();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0); // 0 to indicate new note
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            args.putString("NewShoppingList", "");
            Intent newShoppingList = new Intent(TaskNotesActivity.this, NoteEditor.class);
            newShoppingList.putExtras(args);
            loggedStartActivityForResult(this, newShoppingList, Utility.newNoteRequestCode);

            AnalyticsLogger.logEvent("new_shopping_list");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startNewNote(TaskNotesDatabase.GroupRow groupRow) {

        try {
            clearSelection();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            Intent newNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newNote.putExtras(args);
            loggedStartActivityForResult(this, newNote, Utility.newNoteRequestCode);
            // overridePendingTransition applies only to the activity start just before it, so it
            // must stay directly after the launch; only plain new notes get this transition.
            overridePendingTransition(2130771984, 2130771985);

            AnalyticsLogger.logEvent("new_note");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVoiceNote(TaskNotesDatabase.GroupRow groupRow) {

        try {
            clearSelection();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // The key selects dictation mode for the new note, and the value stays empty.
            args.putString("StartVoiceDictation", "");
            Intent newVoiceNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newVoiceNote.putExtras(args);
            loggedStartActivityForResult(this, newVoiceNote, Utility.newNoteRequestCode);

            AnalyticsLogger.logEvent("new_voice_note");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVoiceCheckedList(TaskNotesDatabase.GroupRow groupRow) {
        try {
            clearSelection();
            collapseFabMenu();

            //Start VoiceNote Tab with dictation
            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // This is the dictation variant for a checked list, keyed apart from plain dictation.
            args.putString("StartVoiceDictationCheckedList", "");
            Intent newVoiceNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newVoiceNote.putExtras(args);
            loggedStartActivityForResult(this, newVoiceNote, Utility.newNoteRequestCode);
            AnalyticsLogger.logEvent("new_voice_checked_list");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVoiceShoppingList(TaskNotesDatabase.GroupRow groupRow) {
        try {
            clearSelection();
            collapseFabMenu();

            //Start VoiceNote Tab with dictation
            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // This is the dictation variant for a shopping list, keyed apart from plain dictation.
            args.putString("StartVoiceDictationShoppingList", "");
            Intent newVoiceNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newVoiceNote.putExtras(args);
            loggedStartActivityForResult(this, newVoiceNote, Utility.newNoteRequestCode);
            AnalyticsLogger.logEvent("new_voice_shopping_list");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Every path returns true, including unknown ids, so the framework always treats the item as
     * handled and the result of super is ignored. Exceptions are passed to Utility.handleException
     * instead of propagating.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Speech is stopped and the add button hidden before any action. This step has its own
        // catch, so a failure here does not block the selected action.
        try{
            stopSpeaking();
            addNoteButton.hide();
        }catch(Exception e){
            Utility.handleException(e);
        }
        try{
            // In selection mode, collect the selected notes; the first one becomes the current note
            if (isLoggedIn){
                // attachmentList is rebuilt on every call from the positions in reminderList. For
                // example, reminderList [3, 0] gives attachmentList [taskList[3], taskList[0]],
                // and currentNote becomes taskList[3]: the first selected note, not the lowest
                // position. When isLoggedIn is false, both keep whatever earlier calls left in
                // them.
                noteData.attachmentList = new ArrayList();
                for (int i = 0; i < noteData.reminderList.size(); i++) {
                    // Each reminderList element is cast to int, so it must hold an Integer
                    // position inside taskList.
                    int index = (int) noteData.reminderList.get(i);
                    noteData.attachmentList.add((TaskNotesDatabase.Note)noteData.taskList.get(index));
                    if (i == 0) {
                        currentNote = (TaskNotesDatabase.Note)noteData.taskList.get(index);
                    }
                }
            }

            switch (item.getItemId()) {
                case 2131361847: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, ArchiveActivity.class);
                    int requestCode = Utility.statusDeleted;
                    loggedStartActivityForResult(this, intent, requestCode);
                    // The transition override must follow the start call to apply to it. Every
                    // forward navigation here uses the same animation pair.
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361850:
                    try{
                        clearSelection();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Both ids open the tag filter. A dirty search is closed first, and failures there
                // are ignored so the filter still opens. Search is shown only if it is not already
                // open, then the tag keyboard helper is toggled.
                case 2131361869:
                case 2131361870:
                    try{
                        if (Utility.dirty){
                            closeSearch(true);
                        }
                    }catch(Exception e){}
                    try{
                        if ( ! filterActive2)
                            openSearch();
                        keyboardHelper.toggle();
                        AnalyticsLogger.logEvent("filter_by_tags");
                        RepoActions.exportOpenAsync();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // The selected folder is cleared before the shopping summary opens. Failures in
                // this case are ignored without being reported.
                case 2131361871:
                    try{
                        Utility.selectedFolder = "";
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ShoppingSummaryActivity.class);
                        int requestCode = 29;
                        loggedStartActivityForResult(this, intent, requestCode);
                        overridePendingTransition(2130771984, 2130771985);
                        addNoteButton.hide();
                    }catch(Exception e){}
                    return true;
                case 2131361872:
                    try{
                        Context context = getApplicationContext();
                        loggedActivityStartActivity(this, new Intent(context, HelpUsTranslateActivity.class));
                        overridePendingTransition(2130771984, 2130771985);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361875:
                    try{
                        openImportPicker(null);
                        AnalyticsLogger.logEvent("import_note");
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361876: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, LockedActivity.class);
                    int requestCode = Utility.fontSizeCode;
                    loggedStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                // This only acts while the floating menu is collapsed. An open filter is closed
                // first. A non-empty query resets with true and clears the text; an empty one
                // resets with false. The keyboard is then hidden, and filterActive2 is cleared
                // before the menu is toggled.
                case 2131361886:
                    if (!fabMenuExpanded){
                        if (filterActive2) {
                            if (!searchEditText.getText().toString().equals("")) {
                                resetFilters(true);
                                searchEditText.setText("");
                            } else {
                                resetFilters(false);
                            }
                            keyboardHelper.dismiss();
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            filterActive2 = false;
                        }
                        toggleFabMenu();
                    }
                    return true;
                case 2131361895:
                    try{
                        DrawerLayout drawer_layout = (DrawerLayout)findViewById(2131362363);
                        if (drawer_layout != null)
                            drawer_layout.openDrawer(GravityCompat.START);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Settings are reloaded from the database on each use: the first row of loadAll is
                // taken and also published to Utility.currentSettings. The lock methods are
                // checked in a fixed order: fingerprint, then password, then PIN, then pattern.
                // Only the first one equal to 1 is used. If none is set, the security tab of
                // settings opens instead.
                case 2131361896: {
                    TaskNotesDatabase database = noteDatabase;
                    TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) database.new Settings2().loadAll().get(0);
                    currentSettings = settings;
                    Utility.currentSettings = settings;
                    if (settings.useFingerprintLock.intValue() == 1) {
                        // Before the fingerprint prompt, both list adapters are cleared and the
                        // floating button, action card and badges 0 and 2 are hidden or zeroed, so
                        // no notes stay on screen while authenticating.
                        closeSearch(false);
                        navigationBar.setSelectedItem(0);
                        biometricActive = true;
                        setupRecyclerView();
                        expandableList.setAdapter((ExpandableListAdapter) null);
                        recyclerView.setAdapter(null);
                        recyclerView.setVisibility(View.VISIBLE);
                        floatingButton.setVisibility(View.GONE);
                        actionCard.setVisibility(View.GONE);
                        navigationBar.setBadgeCount(0, 0);
                        navigationBar.setBadgeCount(2, 0);
                        // The prompt is built once and then reused. authCallback is read only at
                        // that moment, so assigning the field later does not reach an existing
                        // prompt. Callbacks run on the single-thread executor, not on the main
                        // thread.
                        if (biometricPrompt == null) {
                            Executor exec = executor;
                            BiometricPrompt.AuthenticationCallback callback = authCallback;
                            biometricPrompt = new BiometricPrompt(this, exec, callback);
                        }
                        BiometricPrompt.PromptInfo promptInfo = createBiometricPrompt();
                        biometricPrompt.authenticate(promptInfo);
                        return true;
                    }
                    // The password and PIN paths open the same login screen and differ only in the
                    // isPIN extra and in the request code.
                    if (currentSettings.usePassword.intValue() == 1) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, loginActivity.class);
                        intent.putExtra("isPIN", false);
                        int requestCode = Utility.typeVideo;
                        loggedStartActivityForResult(this, intent, requestCode);
                        return true;
                    }
                    if (currentSettings.usePin.intValue() == 1) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, loginActivity.class);
                        intent.putExtra("isPIN", true);
                        int requestCode = Utility.checkedListCode;
                        loggedStartActivityForResult(this, intent, requestCode);
                        return true;
                    }
                    if (currentSettings.usePatternLock.intValue() == 1) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, patternLockActivity.class);
                        int requestCode = Utility.itemsPerPage;
                        loggedStartActivityForResult(this, intent, requestCode);
                        return true;
                    }
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, settingsActivityNew.class);
                    intent.putExtra("select_tab", "security");
                    int requestCode = 8;
                    loggedStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    RepoActions.exportOpenAsync();
                    return true;
                }
                // Request code 56 is shared with the direct purchase case, so the result code
                // alone does not tell the two upgrade types apart.
                case 2131361902:
                    try{
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ProfessionalVersionFeaturesActivity.class);
                        intent.putExtra("RemoveAds", true);
                        intent.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.ad_removal);
                        int requestCode = 56;
                        loggedStartActivityForResult(this, intent, requestCode);
                        overridePendingTransition(2130771984, 2130771985);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // This case toggles search: it opens search together with the tag keyboard helper
                // when search is closed, and hides search when it is open.
                case 2131361912:
                    try{
                        if (Utility.dirty){
                            closeSearch(true);
                        }
                    }catch(Exception e){}
                    try{
                        if (!filterActive2) {
                            openSearch();
                            keyboardHelper.toggle();
                        } else {
                            hideSearch();
                        }
                        RepoActions.exportOpenAsync();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Request code 8 is shared by the security, speech and general settings screens.
                // The speech tab stops speaking first.
                case 2131361913: {
                    stopSpeaking();
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, settingsActivityNew.class);
                    intent.putExtra("select_tab", "speech");
                    int requestCode = 8;
                    loggedStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361914: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, settingsActivityNew.class);
                    int requestCode = 8;
                    loggedStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361919:
                case 2131361920:
                    showSortDialog(this);
                    AnalyticsLogger.logEvent("sort_settings");
                    RepoActions.exportOpenAsync();
                    return true;
                // When sync is unavailable, the sync screen opens instead of syncing.
                case 2131361922:
                    try{
                        if (!Utility.isProUser()) {
                            openSyncActivity();
                        }else{
                            syncAndContinue(true);
                        }
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361923:
                    openSyncActivity();
                    return true;
                case 2131361926: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, trashActivity.class);
                    int requestCode = Utility.modeSix;
                    loggedStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361931:
                case 2131361932:
                    try{
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ProfessionalVersionFeaturesActivity.class);
                        intent.putExtra("ProUpgrade", true);
                        intent.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.direct_purchase);
                        int requestCode = 56;
                        loggedStartActivityForResult(this, intent, requestCode);
                        overridePendingTransition(2130771984, 2130771985);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361933:
                case 2131361934:
                    showViewDialog(this);
                    AnalyticsLogger.logEvent("view_settings");
                    RepoActions.exportOpenAsync();
                    return true;
                // Single-note actions work on currentNote, which in selection mode is the first
                // selected note. Batch actions below use attachmentList.
                case 2131362241:
                    confirmDeleteNote();
                    return true;
                case 2131362242:
                    deleteNotes(noteData.attachmentList);
                    return true;
                case 2131362248:
                    copyNoteToClipboard(currentNote);
                    return true;
                case 2131362250:
                    confirmDuplicateNote(currentNote, true);
                    return true;
                case 2131362251:
                    Utility.createNoteShortcut(this, currentNote);
                    RepoActions.exportOpenAsync();
                    return true;
                // Pin (above) and unpin of the one selected note.
                case 2131362253:
                    confirmDeleteCurrentNote();
                    return true;
                case R.id.menu_unpin_selected:
                    deleteSelectedNotes();
                    return true;
                case R.id.menuSelectAll:
                    selectAllNotes();
                    return true;
                case 2131362254:
                    confirmDeleteSelectedNotes();
                    return true;
                // A non-blank title is trimmed and prepended to the body with a blank line. For
                // example, title " a " and text "b" give body "a\n\nb" and subject "a". Without a
                // title, only the text is shared.
                case 2131362261: {
                    String emailBody = currentNote.content;
                    String subject = currentNote.title;

                    if (subject != null && subject.trim().length() > 0) {
                        emailBody = currentNote.title.trim() + "\n\n" + emailBody;

                        Utility.emailNote(currentNote, emailBody, currentNote.title.trim(), this);
                    } else {
                        Utility.shareNote(currentNote, emailBody, this);
                    }

                    RepoActions.exportOpenAsync();
                    return true;
                }
                case 2131362262:
                    try{
                        Utility.shareNotes(noteData.attachmentList,this);
                        RepoActions.exportOpenAsync();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362263:
                    exportNotes();
                    RepoActions.exportOpenAsync();
                    return true;
                case 2131362265:
                    Utility.exportNoteAsImage(this, this, currentNote, noteDatabase);
                    RepoActions.exportOpenAsync();
                    return true;
                case 2131362266:
                    Utility.exportItems(this, this, noteData.attachmentList, noteDatabase);
                    RepoActions.exportOpenAsync();
                    return true;
                // The single note is wrapped in a one-element list so it goes through the same
                // folder picker as a batch move.
                case 2131362277:
                    try{
                        ArrayList list = new ArrayList();
                        list.add(currentNote);
                        showFolderPickerDialog(list);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362278:
                    try{
                        showFolderPickerDialog(noteData.attachmentList);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362280:
                    showNoteActionDialog(Collections.singletonList(currentNote));
                    RepoActions.exportOpenAsync();
                    return true;
                case 2131362281:
                    try{
                        showNoteActionDialog(noteData.attachmentList);
                        RepoActions.exportOpenAsync();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362284:
                    toggleViewMode();
                    return true;
                case 2131362285:
                    openTagFilter();
                    return true;
                // Text and styleData are combined into a styled string for the PDF. compact runs
                // even when the export throws, because it sits outside the try.
                case 2131362286:
                    try{
                        PdfExporter export = new PdfExporter();
                        SpannableString styledNote = Utility.parseStyledText(currentNote.content, currentNote.lastEditor);
                        export.exportToPdf(this, appContext, currentNote, styledNote);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    RepoActions.exportOpenAsync();
                    return true;
                case 2131362287:
                    speakNote(currentNote);
                    return true;
                // The reminder screen gets both the numeric id and the uid of the note, and it is
                // started with request code 5.
                case 2131362288: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", currentNote.id);
                    bundle.putString("note_uid", currentNote.groupUid);
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, reminderActivity.class);
                    intent.putExtras(bundle);
                    int requestCode = 5;
                    loggedStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    RepoActions.exportOpenAsync();
                    return true;
                }
                // Uses the same title prefix rule as the email path, but always goes through
                // shareNoteText whether or not a title exists.
                case 2131362293: {
                    String sharedText = currentNote.content;

                    if (currentNote.title != null && currentNote.title.trim().length() > 0) {
                        sharedText = currentNote.title.trim() + "\n\n" + sharedText;
                    }
                    Utility.shareNote(currentNote, sharedText, this);
                    RepoActions.exportOpenAsync();
                    return true;
                }
                case 2131362297:
                    confirmTrashSelected();
                    return true;
                case 2131362298:
                    showDeleteNoteDialog();
                    return true;

                // Unknown ids are still reported as handled.
                default:
                    return true;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        // Reached only after an exception has been handled above.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A set isBusy skips billing and lock setup for exactly one resume, then clears itself so
        // the next resume runs them.
        if (isBusy) {
            isBusy = false;
        } else {
            // Any exception from billing or lock setup goes to Utility.handleException, and resume
            // still logs the screen view.
            try {
                setupBilling();

                if (biometricActive && currentSettings.useFingerprintLock.intValue() == 1) {
                    biometricActive = true;
                    setupRecyclerView();
                    // The adapter is detached before the prompt shows, so no notes are listed
                    // until authentication is handled.
                    recyclerView.setAdapter(null);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (biometricPrompt == null) {
                        // The prompt is built once and reused on later resumes.
                        biometricPrompt = new BiometricPrompt(TaskNotesActivity.this, executor, authCallback);
                    }
                    BiometricPrompt.PromptInfo promptInfo = createBiometricPrompt();
                    biometricPrompt.authenticate(promptInfo);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        AnalyticsLogger.logScreenView("TaskNotes", "TaskNotes");

        // Sync receivers are registered only while no refresh is pending.
        if (!hasPendingRefresh) {
            registerSyncReceivers();
        }
    }

    // Logged wrapper around Activity.startActivity; ignores a null intent.
    public static void loggedActivityStartActivity(Activity activity, Intent intent) {
        // The activity must be a TaskNotesActivity; the cast below throws ClassCastException for
        // any other activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        ((TaskNotesActivity) activity).superStartActivity(intent);
    }

    // Logged wrapper around ComponentActivity.startActivityForResult; ignores a null intent.
    public static void loggedStartActivityForResult(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Logged wrapper around TaskNotesActivity.startActivity; ignores a null intent.
    public static void loggedTaskNotesStartActivity(TaskNotesActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/norvezo/tasknotes/TaskNotesActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    /**
     * Calls the superclass startActivity directly, bypassing any override in this class.
     */
    private void superStartActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Creates the interstitial ad that showInterstitialAd shows on returns from other screens. This
     * activity hears its events (onAdLoaded, onAdLoadFailed ...), and the first ad starts loading
     * at once.
     */
    private void initComponents() {
        try {
            interstitialAd = new MaxInterstitialAd(INTERSTITIAL_AD_UNIT_ID, this);
            interstitialAd.setListener(this);
            loadInterstitialAd();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Asks once the main screen is up for what reminders need: the notification permission from
     * Android 13 (request code 95, whose answer reloads the notes), then the overlay and
     * exact-alarm grants.
     */
    private void requestSystemPermissions() {
        try {
            if (!hasNotificationPermission()) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 95);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        checkSpecialPermissions();
    }

    /**
     * Sync runs as a foreground service, which may only post its notification with the permission
     * (Android 13 and later). Returns true when it is granted; otherwise the system prompt is shown
     * and false leaves the export for the next sync request.
     */
    private boolean attemptLogin() {
        if (hasNotificationPermission()) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 95);
        return false;
    }

    /**
     * Copies the text of every selected note as one clip, in selection order. Each note reads as
     * copyNoteToClipboard writes one (a non-blank title, a blank line, the content), and a blank
     * line separates the notes.
     */
    private void copyNotesToClipboard(ArrayList notes) {
        try {
            StringBuilder text = new StringBuilder();
            for (TaskNotesDatabase.Note note : (ArrayList<TaskNotesDatabase.Note>) notes) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                if (note.title != null && note.title.trim().length() > 0) {
                    text.append(note.title.trim()).append("\n\n");
                }
                if (note.content != null) {
                    text.append(note.content);
                }
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("TextNote", text.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), getString(R.string.copy_text), Toast.LENGTH_SHORT).show();

            RepoActions.exportOpenAsync();
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    /**
     * Selects every listed note. Each position goes into noteData.reminderList once, the count,
     * title and selection menu follow, and the rows on screen get their selection box checked as a
     * tap would. Boxes inside nested lists (checklist items) are left alone.
     */
    private void selectAllNotes() {
        try {
            if (noteData.taskList == null || noteData.taskList.size() == 0) {
                return;
            }
            noteData.reminderList = new ArrayList<>();
            for (int i = 0; i < noteData.taskList.size(); i++) {
                noteData.reminderList.add(Integer.valueOf(i));
            }
            selectedCount = noteData.taskList.size();
            setSelectionMode(true);
            setupMenu(optionsMenu, selectedCount == 1 ? R.menu.selection_single : R.menu.selection_multiple);

            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                // Breadth first, so the row's own box is found before anything nested deeper.
                ArrayList<View> pending = new ArrayList<>();
                pending.add(recyclerView.getChildAt(i));
                while (!pending.isEmpty()) {
                    View view = pending.remove(0);
                    if (view instanceof CheckBox) {
                        view.setVisibility(View.VISIBLE);
                        ((CheckBox) view).setChecked(true);
                        break;
                    }
                    if (view instanceof ViewGroup && !(view instanceof RecyclerView) && !(view instanceof AdapterView)) {
                        for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                            pending.add(((ViewGroup) view).getChildAt(j));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Locks every note filed in the folder behind a password, through the same dialog that locks a
     * selection.
     */
    private void lockFolder(TaskNotesDatabase.GroupRow group) {
        try {
            List<TaskNotesDatabase.Note> notes = new ArrayList<>();
            for (Integer id : noteDatabase.new Note().getIdsByGroupUid(group.uid)) {
                notes.add(noteDatabase.new Note().getById(id));
            }
            showNoteActionDialog(notes);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Locked notes leave the folder lists and are unlocked, each with its password, on the locked
     * notes screen; it opens under the drawer's request code, so its result reloads the list.
     */
    private void unlockFolder(TaskNotesDatabase.GroupRow group) {
        try {
            Intent intent = new Intent(getApplicationContext(), LockedActivity.class);
            loggedStartActivityForResult(this, intent, Utility.fontSizeCode);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Pins every note of the folder to the top, then reloads the list.
     */
    private void pinFolder(TaskNotesDatabase.GroupRow group) {
        try {
            for (Integer id : noteDatabase.new Note().getIdsByGroupUid(group.uid)) {
                noteDatabase.new Note().pinNote(id);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.pinned), Toast.LENGTH_SHORT).show();
            loadNotes();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Unpins every note of the folder, then reloads the list.
     */
    private void unpinFolder(TaskNotesDatabase.GroupRow group) {
        try {
            for (Integer id : noteDatabase.new Note().getIdsByGroupUid(group.uid)) {
                noteDatabase.new Note().unpinNote(id);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.ItemMovedToTop), Toast.LENGTH_SHORT).show();
            loadNotes();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Shows the folder's name with its per-state note counts, as the delete check words them.
     */
    private void showFolderInfo(TaskNotesDatabase.GroupRow group) {
        try {
            NoteCounts stats = this.noteDatabase.new Note().getCounts(group.uid);
            Utility.showAlertDialog(this, group.groupName, this.buildStatsText(stats, this.getApplicationContext()));
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Records a voice memo for currentNote from the microphone into the app's files; stopRecording
     * attaches it to the note. Without the microphone permission it is asked for first (request
     * code 74, as the attachment screens ask), and the item is chosen again once granted.
     */
    private void startRecording() {
        try {
            if (mediaRecorder != null) {
                return;
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 74);
                return;
            }
            File folder = new File(getFilesDir(), "recordings");
            folder.mkdirs();
            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".m4a";
            recordingFile = new File(folder, fileName);
            recordingNote = currentNote;
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordingStarted = System.currentTimeMillis();
            Toast.makeText(getApplicationContext(), getString(R.string.label_audio_recording), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            Utility.handleException(ex);
        }
    }

    /**
     * Ends the recording and files it as a recording attachment (type 4, with its duration) of the
     * note it was started on, then refreshes that note's row.
     */
    private void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;

            TaskNotesDatabase.AttachmentRecord attachment = noteDatabase.new AttachmentRecord();
            attachment.noteId = recordingNote.id;
            attachment.noteUid = recordingNote.groupUid;
            attachment.attachedOn = new Date();
            attachment.attachmentName = recordingFile.getName();
            attachment.attachmentSize = recordingFile.length();
            // Filed in the app's shared folder through MediaStore, as the editor files its attachments.
            attachment.attachmentUriFull = BackupFileUtils.copyToDownloads(this, recordingFile, "audio/mp4").toString();
            attachment.mimetype = "audio/mp4";
            attachment.duration = System.currentTimeMillis() - recordingStarted;
            attachment.remarks = "";
            attachment.attachmentType = 4;
            attachment.attachmentAvailable = 1;
            attachment.insertNew();

            reloadNotes(Utility.toIdList(recordingNote.id), LoadNotesHelper.NoteChangeType.Updated, recordingNote.id);
        } catch (Exception ex) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            Utility.handleException(ex);
        }
    }

    /**
     * Switches the list between the list view and the tiles view: the list view goes to tiles and
     * any other view mode to the list view. The choice is saved as the view dialog saves it.
     */
    private void toggleViewMode() {
        try {
            if (currentSettings.viewSetting.equals("ListView")) {
                currentSettings.viewSetting = "TilesView";
            } else {
                currentSettings.viewSetting = "ListView";
            }
            currentSettings.saveUpdated();
            Utility.currentSettings = currentSettings;
            loadNotes();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

}
