package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.norvezo.tasknotes.AnalyticsTracker;
import app.billing.BillingManager;
import dialogs.EditDialog;
import com.norvezo.tasknotes.FolderSyncManager;
import com.norvezo.tasknotes.MediaInfoReader;
import upload.media.UploadCache;
import com.norvezo.tasknotes.ChildSection;
import com.norvezo.tasknotes.ItemSelection;
import R.AttachmentPickerDialog;
import R.SelectionListener;
import stats.NoteCounts;
import com.norvezo.tasknotes.DialogStyler;
import app.sync.SyncOperations;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for navigation, list clicks, check boxes, text-to-speech init, results,
 * note changes and MAX ad events, so all those callbacks arrive on this instance.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RecyclerClickListener, CheckBoxListener, TextToSpeech.OnInitListener, ResultCallback, OnNoteChangeListener, MaxAdListener {
    public int selectedCount = 0;
    FolderSyncManager alarmScheduler;
    BillingManager dataHelper;
    private MaxInterstitialAd interstitialAd;

    private ActivityResultLauncher activityLauncher;

    private MenuItem menuCopyAction;
    private MenuItem menuItemFour;
    private MenuItem backupMenuItem;
    private MenuItem exportMenuItem;
    private MenuItem importMenuItem;
    private MenuItem aboutMenuItem;
    private MenuItem menuItem;
    private MenuItem menuItemOne;

    private MenuItem menuItemSix;
    private MenuItem menuItemNine;

    private boolean hasPendingRefresh;

    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver infoReceiver;
    private BroadcastReceiver successReceiver;
    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver syncLogReceiver;

    public boolean isLoggedIn = false;

    private MaterialButtonToggleGroup filterToggleGroup;
    private MaterialButtonToggleGroup bottomFilterGroup;

    public FloatingActionButton addNoteButton;
    TaskNotesDatabase noteDatabase;
    private int pendingAction;

    private Animation slideInAnimation;
    private Animation bounceAnim;

    TextView headerText;

    Handler uiHandler;

    private Drawable defaultBackground = null;

    private int scrollPosition = 0;
    boolean isSearching = false;
    private LinearLayout chipContainer;
    private LinearLayout attachmentContainer;
    List attachments;
    boolean adsEnabled = true;

    private ImportedData noteData = null;

    MaterialCardView bottomCard;

    String searchQuery;
    ArrayList selectedNotes2;
    int lastPosition;
    public MaterialToolbar toolbar;
    boolean isSortAscending = true;
    ImageView emptyIcon;
    ImageView emptyStateIcon;

    ImageView addNoteIcon;
    ImageView chipThreeIcon;

    boolean isReady = false;

    private boolean isBusy = false;

    ArrayList selectedNotes;
    private ImageView searchIcon;
    private MaxAdView bannerAd;
    int clickCount = 0;

    private SleekNavigationBar navigationBar;
    boolean filterActive = false;

    private TextToSpeech textToSpeech;

    CardView infoCard;
    ExpandableListView notesListView;
    private TaskNotesDatabase.Note currentNote;

    TaskNotesDatabase.Settings2 currentSettings;

    private void confirmTrashSelected() {
        // Any value other than 1 pins every selected note right away, with no dialog.
        if (!(currentSettings.confirmPinToTop == 1)) {
            for (int i = 0; i < noteData.attachmentList.size(); i++) {
                TaskNotesDatabase.Note getData = (TaskNotesDatabase.Note) noteData.attachmentList.get(i);
                noteDatabase.new Note().pinNote(getData.id);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
            reloadNotes(Utility.notesToChangeList(noteData.attachmentList), LoadNotesHelper.NoteChangeType.Updated_Multiple);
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
                TaskNotesActivity.this.reloadNotes(Utility.notesToChangeList(TaskNotesActivity.this.noteData.attachmentList), LoadNotesHelper.NoteChangeType.Updated_Multiple);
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
            speakText(textToSpeech, str);
            Toast.makeText(getApplicationContext(), String.format("%s-%s", getString(R.string.speaking_text), currentSettings.speechRecognitionLanguageDisplay), Toast.LENGTH_SHORT).show();

            AnalyticsTracker.compact();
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

        filterToggleGroup.check(R.id.filter_all);
        bottomFilterGroup.check(R.id.filter_date_added);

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

            AnalyticsTracker.compact();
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
                    TaskNotesActivity.this.reloadNotes(Utility.idToChangeList(ids[0]), LoadNotesHelper.NoteChangeType.Inserted, ids);
                }
            }).setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            dialogBuilder.create().show();

            AnalyticsTracker.compact();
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
            EditDialog renameDialog = new EditDialog(TaskNotesActivity.this);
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

            DialogStyler.styleDialog(renameDialog, this);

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
                            Utility.showAlert(TaskNotesActivity.this, getString(R.string.warning_text), getString(R.string.empty_folder));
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
                                Utility.showAlert(TaskNotesActivity.this, getString(R.string.warning_text), getString(R.string.already_exists_text) + "\n" + mapGroup.groupName);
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
                        Utility.launchProUpgrade(TaskNotesActivity.this, Utility.pro_upgrade_type.direct_purchase);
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
            startActivityForResultSafely(this, intent, 91);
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
            if (!Utility.isHelperAvailable()) {
                if (bannerAd == null) { bannerAd = findViewById(R.id.ad_banner);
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
            if (menuItemOne != null) { if (Utility.isEnabled() == false) { menuItemOne.setVisible(false);} }
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
        try {
            if (menuItem != null) { if (Utility.isEnabled() == false) { menuItem.setVisible(false);} }
        } catch (Exception exception) {
            Utility.handleException(exception);
        }
    }

    public void exportNotes(boolean exportAll) {
        Toast.makeText(getApplicationContext(), getString(R.string.export_loading_message), Toast.LENGTH_SHORT).show();

        SyncOperations.initSyncCache(getApplicationContext(), exportAll).e(J1.a_2.a()).c(u1.b_2.c()).a(new v1.c_2() {
            public void a(w1.b_2 disposable) { }
            public void onComplete() {
                // onExportFinished runs from here only when no uploads finished. With uploads,
                // write access is requested on API 30 and above; below 30 nothing further happens
                // in this callback.
                if (UploadCache.finishedUploads.size() > 0) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        MediaInfoReader.requestWriteAccess(getApplicationContext(), UploadCache.finishedUploads, activityLauncher);
                    }
                } else {
                    onExportFinished();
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
        if (counts.detailsCount > 0) {
            stringBuilder.append(context.getString(R.string.details_text)).append(": ")
                    .append(counts.detailsCount).append("\n");
        }
        if (counts.starredCount > 0) {
            stringBuilder.append(context.getString(R.string.starred_text)).append(": ")
                    .append(counts.starredCount).append("\n");
        }
        if (counts.backupCount > 0) {
            stringBuilder.append(context.getString(R.string.backup_text)).append(": ")
                    .append(counts.backupCount).append("\n");
        }

        return stringBuilder.toString().trim();
    }

    public void showNoteContextMenu(View view, final int position, boolean isChild, boolean isGroup, ItemSelection parent, int child, int groupPosition, int childPosition) {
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
                        ChildSection sections = (ChildSection) noteData.settingMap.get(rootCategory);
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
            final ItemSelection parentHeader = parent;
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
}
