package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.backup.BackupRestoreDialog;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import filter.TagFilterController;
import java.util.ArrayList;
import java.util.List;
import progress.ProgressAnimator;
import app.tasknotes.rx.RepoActions;
import screen.ScreenState;
import storage.NoteStorage;

/**
 * Activity that hosts the notes list, the navigation drawer, the add-note FAB menu, the bottom
 * filter panel and the search box. It also turns incoming share and view intents into NoteEditor
 * launches. It is its own listener for drawer items, text-to-speech init and ads.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {
    ConstraintLayout mainLayout;
    private ScreenState screenState;
    private LinearLayout editPanel;
    ImageView addButton;
    private LinearLayout bottomPanel;
    ImageView hintAnchor;
    private SleekNavigationBar navigationBar;
    ProgressBar progressBar;
    TextView statusText;
    private TagFilterController keyboardHelper;
    ImageView addNoteIcon;
    private EditText searchEditText;
    CardView infoCard;
    private ImageView clearSearchIcon;
    MaterialCardView bottomCard;
    private ImageView micIcon;
    MaterialCardView archivedCard;
    private MaterialButtonToggleGroup filterToggleGroup;
    MaterialCardView fabCardThird;
    private TextView countText;
    MaterialCardView fabCardBottom;
    private HorizontalScrollView chipScroll;
    AppCompatTextView chipOneText;
    private LinearLayout chipContainer;
    AppCompatTextView chipTwoText;
    AppCompatTextView checklistNoteLabel;
    ImageView actionIcon;
    ArrayList selectedNotes;
    AppCompatTextView chipFourText;
    private ImageView searchIcon;
    ImageView chipThreeIcon;
    private MaterialButtonToggleGroup bottomFilterGroup;
    ImageView chipFourIcon;
    private TextView bottomFilterLabel;
    ImageView emptyStateIcon;
    private HorizontalScrollView attachmentScroll;
    public FloatingActionButton addNoteButton;
    private LinearLayout attachmentContainer;
    NoteDatabase.AppSettings currentSettings;
    public MaterialToolbar toolbar;
    List attachments;
    private MaxInterstitialAd interstitialAd;
    private String query;
    NoteStorage noteStorage;
    ArrayList noteItems;
    NoteDatabase noteDatabase;
    private TextToSpeech textToSpeech;
    private ActivityResultLauncher resultLauncher;
    private CardView actionCard;
    private FloatingActionButton floatingButton;
    private MenuItem menuItemOne;
    private MenuItem menuItemFour;
    private MenuItem menuItemNine;
    private Animation slideInAnimation;
    private Animation slideOutAnim;
    private Animation fadeInAnimation;
    private MenuItem exportMenuItem;
    private Animation fabShowAnimation;
    private MenuItem importMenuItem;
    private Animation fabHideAnimation;
    private MenuItem aboutMenuItem;
    private Animation bounceAnim;
    private MenuItem backupMenuItem;
    ImageView emptyIcon;
    private Uri fileUri;
    TextView headerText;
    private boolean initialized = false;
    int refreshCount = 0;
    boolean searchOpen = false;
    public boolean isLoggedIn = false;
    public int selectionCount = 0;
    private Drawable savedDrawable = null;
    BiometricPrompt biometricPrompt = null;
    private int sheetHeight = 76;
    boolean filterActive = false;
    boolean isSortAscending = true;
    boolean adsEnabled = true;
    ProgressAnimator progressAnimator;
    private BroadcastReceiver broadcastReceiver;
    long delayMillis;
    Handler uiHandler;
    private Runnable pendingRunnable;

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
            this.menuItemNine = menu.findItem(R.id.menu_pro_features);
            this.exportMenuItem = menu.findItem(R.id.menu_export);
            // At this point only the reminders, pro barcode, pro features and export items are
            // assigned. On the first call the import, about and backup fields are still null.
            updateMenuItemVisibility();
            setupNavigationBar();
            this.importMenuItem = menu.findItem(R.id.menu_import);
            this.aboutMenuItem = menu.findItem(R.id.nav_about_us);
            this.backupMenuItem = menu.findItem(R.id.menu_backup);
            TextView tvVersion = headerView.findViewById(R.id.nav_header_title);
            emptyIcon = headerView.findViewById(R.id.ivHeaderImage);
            headerText = headerView.findViewById(R.id.nav_detail);

            // Premium is checked before plus, so a user who matches both gets the premium header.
            // With neither plan, the icon and plan text are removed from the layout.
            if (Utility.isPremium()) {
                emptyIcon.setImageResource(R.drawable.ic_crown_premium);
                emptyIcon.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.plan_title_premium));
                headerText.setVisibility(View.VISIBLE);
            } else if (Utility.isPlusUser()) {
                emptyIcon.setImageResource(R.drawable.ic_triangle_counter);
                emptyIcon.setVisibility(View.VISIBLE);
                headerText.setText(getString(R.string.plan_title_plus));
                headerText.setVisibility(View.VISIBLE);
            } else {
                emptyIcon.setVisibility(View.GONE);
                headerText.setVisibility(View.GONE);
            }

            tvVersion.setText(Utility.getVersionName(this));
            int count = this.noteDatabase.new NoteCounter().count();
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
                    hideLoading();
                }
            });

            this.progressAnimator = new ProgressAnimator(this, this.hintAnchor);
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
                    uiHandler.removeCallbacks(pendingRunnable);
                    uiHandler.postDelayed(pendingRunnable, delayMillis);
                }
            });

            // ===== FAB Click Listeners =====
            this.addNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The FAB hides itself after handing off the click.
                    onFabClicked();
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
            // The first-launch flag is cleared on the first pass through here. After that it stays
            // false.
            if (preferencesHelper.isFirstTimeLaunch()) {
                preferencesHelper.setFirstTimeLaunch(false);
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

            RepoActions.backup();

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
                            String fileName = Utility.getFileName(fileUri, this);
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
                                safedkStartActivityForResult(this, noteIntent, Utility.defaultPriority);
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
                            if (!Utility.isPlusUser()) {
                                BackupRestoreDialog.refreshStorageQuota();
                            }
                            // Attachments are allowed for plus users, or when pageSize2 is above
                            // zero. For example, pageSize2 of 0 for a non-plus user brings up the
                            // upgrade prompt.
                            boolean allowImages = (Utility.isPlusUser() || Utility.pageSize2 > 0);
                            if (allowImages) {
                                ArrayList<Uri> imageUris = new ArrayList<>();
                                imageUris.add(imageUri);
                                bundle.putParcelableArrayList("fileUris", imageUris);
                                handled = true;  // Success
                            } else {
                                Utility.showUpgradePrompt(this, Utility.pro_upgrade_type.attachments);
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
                            if (!Utility.isPlusUser()) {
                                BackupRestoreDialog.refreshStorageQuota();
                            }
                            boolean allowImages = (Utility.isPlusUser() || Utility.pageSize2 > 0);
                            if (allowImages) {
                                ArrayList<Uri> imageUris = new ArrayList<>();
                                imageUris.add(imageUri);
                                bundle.putParcelableArrayList("fileUris", imageUris);
                                handled = true;  // Success
                            } else {
                                Utility.showUpgradePrompt(this, Utility.pro_upgrade_type.attachments);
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
                        safedkStartActivityForResult(this, intent2, Utility.defaultPriority);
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
                        if (!Utility.isPlusUser()) {
                            BackupRestoreDialog.refreshStorageQuota();
                        }
                        boolean allowImages = (Utility.isPlusUser() || Utility.pageSize2 > 0);
                        if (allowImages) {
                            bundle.putParcelableArrayList("fileUris", imageUris);
                            handled = true;  // Success
                        } else {
                            // When attachments are refused, the editor can still open with any
                            // accepted text.
                            Utility.showUpgradePrompt(this, Utility.pro_upgrade_type.attachments);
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
                        safedkStartActivityForResult(this, intent2, Utility.defaultPriority);
                    } catch (Exception e) {
                    }
                }
            }
            else if (Intent.ACTION_VIEW.equals(action) && type != null) {
                // The viewed URI is kept in the field. The editor opens only when both the URI and
                // a resolved file name are non-null.
                this.fileUri = intent.getData();
                String fileName = Utility.getFileName(this.fileUri, this);
                if (this.fileUri != null && fileName != null) {
                    intent2 = new Intent(this , NoteEditor.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", 0);
                    bundle.putString("importedTextFileName", fileName);
                    bundle.putString("importedText", "");
                    bundle.putString("importedTextUri", this.fileUri.toString());
                    intent2.putExtras(bundle);
                    safedkStartActivityForResult(this, intent2, Utility.defaultPriority);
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

}
