package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.AttachmentPickerUtility.AttachmentType;
import com.norvezo.tasknotes.CustomViews.NumericScale;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.norvezo.tasknotes.CustomViews.SmallChipView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import anim.ProgressAnimator;
import R.AttachmentPickerDialog;
import app.billing.BillingManager;
import app.billing.PurchaseListener;
import calendar.DateSelectionListener;
import calendar.NoteListController;
import dialog.EditDialog;
import dialog.ProgressListener;
import disposable.DisposableBag;
import j$.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import com.norvezo.tasknotes.AnalyticsTracker;
import com.norvezo.tasknotes.MapLoaderCallbacks;
import prefs.SyncPreferences;
import search.TagFilterController;
import app.lanvivia.SliderController;
import app.sync.RowUidMigrator;
import com.norvezo.tasknotes.Analytics;
import com.norvezo.tasknotes.DialogStyler;

/**
 * Main notes screen. It hosts the note list, search, the attachment filter chips, billing, ads,
 * and text-to-speech. Most steps catch their own exceptions, so one failing part does not stop the
 * screen from opening.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {
    private RecyclerView recyclerView;
    ConstraintLayout mainLayout;
    private NoteListController noteAdapter;
    private LinearLayout editPanel;
    ImageView emptyStateIcon;
    private SleekNavigationBar navigationBar;
    ProgressBar progressBar;
    TextView statusText;
    private TagFilterController keyboardHelper;
    private EditText searchEditText;
    CardView infoCard;
    MaterialCardView archivedCard;
    private HorizontalScrollView chipScroll;
    AppCompatTextView chipOneText;
    private LinearLayout chipContainer;
    AppCompatTextView chipTwoText;
    ImageView emptyIcon;
    ArrayList selectedNotes;
    AppCompatTextView chipThreeText;
    private ImageView searchIcon;
    ImageView hintAnchor;
    ImageView statusIcon;
    ImageView badgeIcon;
    private HorizontalScrollView attachmentScroll;
    public FloatingActionButton addNoteButton;
    private LinearLayout attachmentContainer;
    TaskNotesDatabase.Settings settings2;
    public MaterialToolbar toolbar;
    List attachments;
    private MaxInterstitialAd interstitialAd;
    String searchQuery;
    private int pendingAction;
    BillingManager dataHelper;
    ArrayList items;
    DisposableBag compositeDisposable;
    TaskNotesDatabase noteDatabase;
    private TaskNotesDatabase.Note note;
    private TextToSpeech textToSpeech;
    private ActivityResultLauncher activityLauncher;
    private AppCompatTextView emptyText;
    private FloatingActionButton floatingButton;
    private MenuItem menuItem;
    private MaxAdView bannerAd;
    private MenuItem backupMenuItem;
    private MenuItem exportMenuItem;
    private MenuItem menuItemFour;
    private MenuItem importMenuItem;
    ImageView actionIcon;
    private boolean isBusy = false;
    int clickCount = 0;
    boolean isSearching = false;
    boolean isReady = false;
    public boolean isLoggedIn = false;
    private int scrollPosition = 0;
    private boolean filterActive2 = false;
    ProgressAnimator groupRepository;
    TaskNotesDatabase.GroupRow importGroup;
    private BroadcastReceiver broadcastReceiver;
    int lastPosition;

    private void setupNotes() {
        try {
            // If the upgrade check throws, the outer catch skips both the permission request and
            // the pending-action snackbar.
            checkVersionUpgrade(this);
            try {
                // The flag is set to 1 and saved, and then the shared Utility.settings is
                // replaced. Code that reads Utility.settings sees the same instance that was
                // saved.
                if (settings2 != null) {
                    settings2.multilingualShown = 1;
                    settings2.saveUpdated();
                    Utility.settings = settings2;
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
                ((SimpleItemAnimator) animator).R(false);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        // Up to 40 off-screen item views are kept cached, so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(40);
        try {
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).R(false);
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
            MapLoaderCallbacks.setAutoSync(false);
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
                ReminderHelper.initialize();
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                MapLoaderCallbacks.syncTasks(this);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                MapLoaderCallbacks.syncNotes(this);
            } catch (Exception e) {
                Utility.handleException(e);
            }

            try {
                MapLoaderCallbacks.clearNotes(this);
            } catch (Exception e) {
            }

            try {
                noteDatabase.new Maintenance().purge();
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
        navigationBar.setOnNavigationItemSelectedListener(new SleekNavigationBar.OnNavigationItemSelectedListener() {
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
                        safeStartActivityForResult(TaskNotesActivity.this, i, Utility.statusDeleted);
                        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left);
                        break;
                }
            }
        });
    }

    private void displayInfo() {
    }

    private void showInterstitialAd() {
        // This returns before interstitialAd is touched when the ad SDK has not started.
        if (!Utility.adsInitialized) {
            return;
        }
        if (Utility.isHelperEnabled()) {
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
            if (!PermissionHelper.ensurePermission(this, 3)) {
                return;
            }
            try {
                // The suggested name is built from the current note plus ".txt". The user can
                // still change the name and choose the location in the system picker.
                String filename = Utility.makeSafeFileName(note) + ".txt";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, filename);
                safeStartActivityForResult(this, intent, 3);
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
                            reloadNotes(Utility.toNoteList(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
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
            final EditDialog dialog;
            dialog = new EditDialog(this);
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
                                safeStartActivity(TaskNotesActivity.this, i);
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        AnalyticsTracker.onRatingHandled();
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
            refreshNotes();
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
            safeStartActivityForResult(this, intent, 5);
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_left);

            Analytics.logEvent("new_direct_reminder");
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
            if (groupRepository != null) {
                groupRepository.stop();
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
                importGroup = groupRow;
            } else {
                importGroup = null;
            }
            // Request code 7 is shared by the permission request and the picker result.
            if (PermissionHelper.ensurePermission(this, 7)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    String[] mimeTypes = Utility.supportedMimeTypes;
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    safeStartActivityForResult(this, intent, 7);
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
        Analytics.logEvent("import_note");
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
            bannerAd = DialogStyler.createBanner(this);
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
                                onAttachmentsChanged();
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

    private boolean checkStartup() {
        return new StartupCheck(this).isSatisfied();
    }

    private void deleteNotes(ArrayList notes) {
        int i = 0;
        try {
            // The loop stops at the first failure. Notes before it stay archived, while the reload
            // and the undo snackbar are both skipped.
            for (; i < notes.size(); i++) {
                TaskNotesDatabase.Note removedNote = (TaskNotesDatabase.Note) notes.get(i);
                Utility.prepareNoteRemoval(this, removedNote);
                // Notes are archived, not erased, which is what lets the undo action restore them.
                noteDatabase.new Note().archiveNote(removedNote.id);
            }
            AnalyticsTracker.onNotesDeleted();
            // The list is refreshed before the snackbar appears, so the snackbar sits over the
            // updated list.
            reloadNotes(Utility.toNoteList(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
            showUndoSnackbar(notes);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void loadNotes(AppCompatActivity activity, TaskNotesDatabase noteDatabase) {
        try {
            // A new controller is created on every load.
            noteAdapter = new NoteListController();
            noteAdapter.load(activity, noteDatabase, new DateSelectionListener() {
                @Override
                public void onDateSelected(List notes, LocalDate date) {
                    // A picked date caches its notes and the date in Utility before refreshing,
                    // and the refresh reads that cache.
                    Utility.cachedItems = notes;
                    Utility.cachedDate = date;
                    refreshNotes();
                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
