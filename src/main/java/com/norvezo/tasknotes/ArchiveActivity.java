/*
 * Shows archived notes in a RecyclerView whose adapter and layout are picked from the viewSetting
 * of the first Settings2 row, and lets the user restore or unarchive one note or a selected set. A
 * full load (loadNotes) runs RxWrappers.loadViewNotesSorted on Schedulers.getScheduler(), stores
 * the result in noteData and builds a fresh adapter in setupAdapter. A partial refresh
 * (refreshNotes) sends the changed ids to RxWrappers.reloadViewNotes and then to updateNoteList,
 * which patches the adapter already in place. Row taps and check box events arrive through the
 * ItemMenuListener and CheckBoxListener callbacks and lead to popup menus, the editor or reminder
 * screen, or a selection toggle. Selection state lives in selectionMode, selectedCount,
 * selectedPositions and selectedNotes, and the toolbar menu and title are rebuilt each time it
 * changes.
 */
package com.norvezo.tasknotes;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jetradar.desertplaceholder.DesertPlaceholder;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import app.tasknotes.rx.RepoActions;
import app.tasknotes.rx.RxWrappers;
import app.tasknotes.rx.TaskRunner;
import app.rx.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArchiveActivity extends LocalizationAppCompatActivity implements ItemMenuListener, CheckBoxListener {
    /**
     * Toolbar navigation icon saved the first time selection mode starts, so it can be put back
     * when selection mode ends. Once set it is never cleared.
     */
    private Drawable navigationIcon = null;
    private RecyclerView recyclerView;
    /**
     * First Settings2 row. Its viewSetting chooses the adapter built in setupAdapter and the
     * branch taken in updateNoteList, and both Rx loaders receive it.
     */
    TaskNotesDatabase.Settings2 viewSettings;
    TaskNotesDatabase database;
    /**
     * Adapter positions (boxed Integers) of checked rows, in the order they were checked.
     * toggleSelection keeps it current, clearSelection resets it, and handleItemMenuAction and
     * onOptionsItemSelected turn it into notes when an action runs.
     */
    private ArrayList selectedPositions;
    /**
     * Notes looked up from selectedPositions in noteData.taskList just before a bulk action. A
     * position left over from an older list would pick a different note, which is why
     * updateNoteList and setupAdapter clear the selection first.
     */
    private ArrayList selectedNotes;
    /**
     * Note that the last single-note menu action targets. The restore and unarchive dialogs read
     * it when their Yes button is pressed, not when they are built.
     */
    private TaskNotesDatabase.Note selectedNote;
    /**
     * Options menu received in onCreateOptionsMenu. inflateMenu fills this object, so it must be
     * set before any selection change reaches inflateMenu.
     */
    Menu menu = null;
    Toolbar toolbar;
    private DesertPlaceholder placeholder;
    /**
     * Last loaded result. Its taskList is the list that every adapter position is an index into,
     * so positions coming back from the adapters are resolved here.
     */
    private ImportedData noteData = null;
    /**
     * True while rows are being checked for a bulk action. It changes how taps, Back and the
     * toolbar menu behave.
     */
    boolean selectionMode = false;
    CompositeDisposable disposables;
    private MaxAdView adView;
    /**
     * Layout manager state saved by the reminder result handler. loadNotes applies it once, after
     * the new adapter is in place, and then sets it back to null.
     */
    private Parcelable pendingListState = null;

    /**
     * Count of checked rows, kept separately from selectedPositions.size().
     * setSelectionMode(false) resets it to zero.
     */
    int selectedCount = 0;

    /**
     * ActivityResultLauncher to handle the reminder screen result. If a reminder was deleted or
     * changed there, the notes are loaded again and the list keeps its scroll state.
     */
    ActivityResultLauncher reminderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult result) {
                    handleReminderResult(result);
                }
                // Only the presence of the two extras matters; their values are never read.
                // Example: the reminder screen returns RESULT_OK with "reminderChanged" set, so
                // the scroll state is saved, a full reload runs, and the saved state is restored
                // on the rebuilt list.
                public void handleReminderResult(ActivityResult result) {
                    try {
                        // Nothing to do unless the result is OK
                        if (Activity.RESULT_OK != result.getResultCode()) {
                            return;
                        }
                        Intent data = result.getData();

                        // If user has modified any reminders, then refresh notes to update UI
                        if ((data != null && data.hasExtra("directReminderDeleted"))
                                || (data != null && data.hasExtra("reminderChanged"))) {
                            // The layout manager's state is captured before loadNotes and handed
                            // back once the loaded notes have been placed in the new adapter.
                            pendingListState =
                                    recyclerView.getLayoutManager().onSaveInstanceState();
                            loadNotes();
                        }
                    } catch (Exception ex) {
                        // Any failure here, such as a missing layout manager, ends the handler
                        // without a reload.
                        String error = ex.getMessage();

                    }
                }
            }
    );

    /**
     * ActivityResultLauncher to handle note editor activity result. After the note editor activity
     * is shown, the handleEditorResult method gets activity result. If all OK, then the changed
     * note is refreshed, or all notes are loaded again, and updated UI is shown.
     */
    ActivityResultLauncher editorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult result) {
                    handleEditorResult(result);
                }
                public void handleEditorResult(ActivityResult result) {
                    try {
                        // Nothing to do unless the result is OK
                        if (Activity.RESULT_OK != result.getResultCode()) {
                            return;
                        }
                        Intent data = result.getData();
                        TaskNotesDatabase db =
                                database;
                        // The settings are read again, and published to Utility.currentSettings, before
                        // refreshing, so the refresh uses the current view setting. With no
                        // settings rows, get(0) throws, and the outer catch skips the refresh.
                        viewSettings =
                                (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
                        Utility.currentSettings = viewSettings;

                        // -1 means no single note was reported. It stays -1 when there is no data,
                        // no "note_id" extra, or reading the extra throws, and that case leads to
                        // a full reload.
                        int note_id = -1;
                        if (data != null) {
                            try {
                                note_id = (data.hasExtra("note_id"))
                                        ? data.getIntExtra("note_id", 0) : -1;
                            } catch (Exception e) {
                                Utility.handleException(e);
                                note_id = -1;
                            }
                        }

                        // Example: data carries note_id 7 with note_deleted true, so
                        // refreshNotes([7], Removed) runs. Without note_deleted, refreshNotes([7],
                        // Updated, 7) runs, and updateNoteList later scrolls to note 7.
                        if (note_id == -1) {
                            // Reload notes
                            loadNotes();
                        } else {
                            try {
                                // data is non-null on this branch, because note_id only leaves -1
                                // when data was present. A missing "note_deleted" extra is treated
                                // as false.
                                boolean noteDeleted = (data != null) && data.hasExtra(
                                        "note_deleted") ? data.getBooleanExtra("note_deleted",
                                        false) : false;
                                if (noteDeleted) {
                                    refreshNotes(Utility.toIdList(note_id),
                                            LoadNotesHelper.NoteChangeType.Removed);
                                } else {
                                    // Passing note_id as the trailing vararg is what makes
                                    // updateNoteList scroll to this note after the refresh.
                                    refreshNotes(Utility.toIdList(note_id),
                                            LoadNotesHelper.NoteChangeType.Updated, note_id);
                                }
                            } catch (Exception e) {
                                Utility.handleException(e);
                            }
                        }
                    } catch (Exception ex) {
                        String error = ex.getMessage();

                    }
                }
            }
    );

    // Leaves selection mode and resets the selected items.
    private void clearSelection() {
        // Called before each adapter rebuild or patch, because the positions held in
        // selectedPositions refer to the list being replaced.
        setSelectionMode(false);
        selectedPositions = new ArrayList();
        selectedNotes = new ArrayList();
    }
    /**
     * After confirmation, handles one note. Utility.addShortcut runs first. With the dialog's
     * check box ticked, Utility.deleteNote handles the note; otherwise Note.markDeleted is called
     * on its id. Reminders are then rescheduled, each reminder of the note is disabled and its
     * alarm cancelled, and the list reloads.
     */
    private void confirmRestoreNote(TaskNotesDatabase.Note note) {
        // Ask for confirmation before restoring the note.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        // Inflate the dialog with custom view
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated with no parent because the dialog supplies the container. The check box read
        // later in onClick belongs to this view.
        View mylayout = factory.inflate(R.layout.dialog_checkbox_ui, null);
        // Get the check box from the view
        CheckBox checkBox = mylayout.findViewById(R.id.checkbox);
        alertDialogBuilder.setView(mylayout);
        // Set message
        alertDialogBuilder.setTitle(String.format("%s?", getString(R.string.delete)));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Utility.addShortcut(ArchiveActivity.this, note);
                        // The check box is read only when Yes is pressed, so its state at that
                        // moment decides which path runs.
                        if (checkBox.isChecked()) {
                            Utility.deleteNote(database,ArchiveActivity.this, note);
                        } else {
                            TaskNotesDatabase db = database;
                            db.new Note().markDeleted(note.id);
                        }
                        try {
                            // A rescheduling failure is passed to Utility.handleException and does
                            // not stop the steps that follow.
                            Utility.rescheduleReminders(ArchiveActivity.this, note.id);
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                        RepoActions.markerOpenAsync();
                        try {
                            // Disable any reminders of the note too.
                            ArrayList<TaskNotesDatabase.Reminder> reminders = database.new Reminder().getByNoteId(
                                    note.id);
                            // Each reminder gets disable = 1 and is flagged unsynced on the
                            // in-memory object, and its alarm is cancelled by reminder id. Any
                            // exception in this block is dropped, so the toast and the reload
                            // still happen.
                            if (reminders != null && reminders.size() > 0) {
                                for (TaskNotesDatabase.Reminder rem : reminders) {
                                    // mark this reminder as disabled and as not synced
                                    rem.disable = 1;
                                    rem.markUnsynced();
                                    ReminderHelper.cancelAlarm(ArchiveActivity.this, rem.id);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.restore_message),
                                Toast.LENGTH_SHORT).show();
                        // reloadNotesAsync posts loadNotes to the main thread, so the reload runs
                        // only after this click handler has returned.
                        reloadNotesAsync();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Create the Alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }

    /**
     * For every entry of selectedNotes, runs the same steps as confirmRestoreNote, then shows one
     * toast and does one reload. selectedNotes must already be filled; handleItemMenuAction and
     * onOptionsItemSelected both rebuild it before calling here.
     */
    private void confirmRestoreSelected() {
        // Ask for confirmation before restoring the selected notes.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        // Inflate the dialog with custom view
        LayoutInflater factory = LayoutInflater.from(this);
        View mylayout = factory.inflate(R.layout.dialog_checkbox_ui, null);
        // Get the check box from the view
        CheckBox checkBox = mylayout.findViewById(R.id.checkbox);
        alertDialogBuilder.setView(mylayout);
        // Set message
        alertDialogBuilder.setTitle(String.format("%s?", getString(R.string.delete)));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // With an empty selectedNotes, no note is changed, but the toast and the
                        // reload still run.
                        for (int i = 0; i < selectedNotes.size(); i++) {
                            TaskNotesDatabase.Note note =
                                    (TaskNotesDatabase.Note) selectedNotes.get(i);
                            Utility.addShortcut(ArchiveActivity.this, note);
                            if (checkBox.isChecked()) {
                                Utility.deleteNote(database,ArchiveActivity.this, note);
                            } else {
                                TaskNotesDatabase db = database;
                                db.new Note().markDeleted(note.id);
                            }
                            try {
                                Utility.rescheduleReminders(ArchiveActivity.this, note.id);
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            // RepoActions.markerOpenAsync runs once for each note in this loop.
                            RepoActions.markerOpenAsync();
                            try {
                                // Disable any reminders of the note too.
                                ArrayList<TaskNotesDatabase.Reminder> reminders =
                                        database.new Reminder().getByNoteId(note.id);
                                if (reminders != null && reminders.size() > 0) {
                                    for (TaskNotesDatabase.Reminder rem : reminders) {
                                        // mark this reminder as disabled and as not synced
                                        rem.disable = 1;
                                        rem.markUnsynced();
                                        ReminderHelper.cancelAlarm(ArchiveActivity.this, rem.id);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.restore_message),
                                Toast.LENGTH_SHORT).show();
                        reloadNotesAsync();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Create the Alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }

    // Shows a popup menu for the item that was pressed.
    private void showNotePopupMenu(View view, int position) {
        // Builds a popup from R.menu.recyclerviewitem anchored to the pressed view. Any menu
        // choice goes to handleItemMenuAction with this row's position, and failures are logged
        // rather than thrown.
        try {
            // The wrapper applies PopupMenuStyle to this popup only; the activity theme is
            // unchanged.
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
            PopupMenu popup = new PopupMenu(ctw, view);
            popup.getMenuInflater().inflate(R.menu.recyclerviewitem, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    // The position is captured when the popup is built, so the chosen action
                    // always targets the row that opened the menu.
                    handleItemMenuAction(item, position);
                    return true;
                }
            });
            // Show icons in popup menu
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    // Shows a popup menu for the item that was pressed.
    private void showNotePopupMenuCompact(View view, int position) {
        // Builds the same menu resource and sends choices to handleItemMenuAction in the same way
        // as showNotePopupMenu. onItemClick and onCheckChanged decide which of the two to call.
        try {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
            PopupMenu popup = new PopupMenu(ctw, view);
            popup.getMenuInflater().inflate(R.menu.recyclerviewitem, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    handleItemMenuAction(item, position);
                    return true;
                }
            });
            // Show icons in popup menu
            Utility.forceShowMenuIcons(popup);

            popup.show();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * The check box's current state sets the direction: an unchecked box becomes checked and is
     * counted, a checked box becomes unchecked, hidden and uncounted. Selection mode ends when the
     * count reaches zero.
     */
    private void toggleSelection(View view, int position) {
        try {
            int index = 0;
            // The adapters pass their row check box itself, whatever its id in the row layout.
            CheckBox cbSelected = view instanceof CheckBox ? (CheckBox) view : view.findViewById(R.id.checkBox);
            if (!cbSelected.isChecked()) {
                cbSelected.setVisibility(View.VISIBLE);
                cbSelected.setChecked(true);
                selectedCount++;
                // The position is added only when it is absent, so selectedPositions has no
                // duplicates, while selectedCount still rises on every check.
                index = selectedPositions.indexOf(Integer.valueOf(position));
                if (index == -1) {
                    selectedPositions.add(position);
                }
                try {
                    // Example: with count 3, the title is the app_name text, then "-3", a space
                    // and the selected_items text.
                    setTitle(String.format("%s-%d %s", getString(R.string.app_name), selectedCount,
                            getString(R.string.selected_items)));
                    // With one or more rows checked, the toolbar shows the item menu. At zero it
                    // is not re-inflated here; setSelectionMode(false) puts the main menu back
                    // further down.
                    if (selectedCount == 1) {
                        inflateMenu(menu, R.menu.recyclerviewitem);
                    } else if (selectedCount > 1) {
                        inflateMenu(menu, R.menu.recyclerviewitem);
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else {
                cbSelected.setChecked(false);
                cbSelected.setVisibility(View.GONE);
                selectedCount--;
                // indexOf(position) autoboxes, so it searches by value. index is an int, so
                // remove(index) drops that slot rather than searching for an equal Integer.
                index = selectedPositions.indexOf(position);
                if (index >= 0) {
                    selectedPositions.remove(index);
                }
                try {
                    setTitle(String.format("%s-%d %s", getString(R.string.app_name), selectedCount,
                            getString(R.string.selected_items)));
                    if (selectedCount == 1) {
                        inflateMenu(menu, R.menu.recyclerviewitem);
                    } else if (selectedCount > 1) {
                        inflateMenu(menu, R.menu.recyclerviewitem);
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
                // At zero or below, selection mode ends. That resets the count to 0 and restores
                // the main menu, the navigation icon and the plain title.
                if (selectedCount <= 0) {
                    setSelectionMode(false);
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Clears the toolbar's menu, then inflates menuId into the given menu, normally the one stored
     * by onCreateOptionsMenu. Each step has its own try, so a failure while clearing still lets
     * the inflate run. If menu is still null, the inflate fails and is only logged.
     */
    private void inflateMenu(Menu menu, int menuId) {
        try {
            toolbar.getMenu().clear();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            getMenuInflater().inflate(menuId, menu);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    // Runs a reload of the notes on the UI thread, started from a separate thread.
    private void reloadNotesAsync() {
        // The worker thread does no work of its own; it only posts loadNotes to the main thread.
        // Callers therefore never run loadNotes inline inside their own callback, and any
        // exception from loadNotes is dropped.
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {    try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            loadNotes();
                        } catch (Exception ex) {
                        }
                    }
                });
            } catch (Exception ex) {
            }

            }
        });
        thread.start();
    }

    /**
     * Switches the toolbar between normal mode and selection mode. Turning it off resets the
     * count, menu, navigation icon, up indicator and title. Turning it on swaps in the item menu
     * if rows are already counted, saves and hides the navigation icon, and shows the count in the
     * title.
     */
    private void setSelectionMode(boolean isOn) {
        selectionMode = isOn;
        if (!isOn) {
            // toggleSelection relies on this reset when it leaves selection mode after the last
            // row is unchecked.
            selectedCount = 0;
            // Inflate the custom menu layout
            inflateMenu(menu, R.menu.main_menu);
            //restore navigation icon
            try {
                if (navigationIcon != null) {
                    toolbar.setNavigationIcon(navigationIcon);
                }
            } catch (Exception ex) {
            }
            // The up indicator and toolbar styling are applied again so the toolbar matches the
            // setup done in onCreate.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_24);
            Utility.styleToolbar(ArchiveActivity.this, toolbar);
            try {
                setTitle(getString(R.string.app_name));
            } catch (Exception e) {
                Utility.handleException(e);
            }
        } else {
            // When selection mode starts before any row is toggled, selectedCount is 0 and the
            // menu stays as it is; toggleSelection inflates the item menu on the first check.
            if (selectedCount == 1) {
                inflateMenu(menu, R.menu.recyclerviewitem);
            } else if (selectedCount > 1) {
                inflateMenu(menu, R.menu.recyclerviewitem);
            }
            //remember the current navigation icon
            try {
                // The icon is captured only while the field is null. A later entry into selection
                // mode, when the toolbar icon has already been removed, cannot overwrite the saved
                // icon with null.
                if (navigationIcon == null) {
                    navigationIcon = toolbar.getNavigationIcon();
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            //remove navigation icon
            try {
                if (navigationIcon != null) {
                    toolbar.setNavigationIcon(null);
                }
            } catch (Exception ex) {
            }
            try {
                setTitle(String.format("%s-%d %s", getString(R.string.app_name), selectedCount,
                        getString(R.string.selected_items)));
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    /**
     * Full load: fetches the sorted notes for viewSettings off the main thread, receives them on
     * the main thread, stores them in noteData, starts TaskRunner.saveNotesAsync on the task list,
     * rebuilds the adapter through setupAdapter, and then applies any pending scroll state.
     */
    public void loadNotes(int... note_id) {
        try {
            RxWrappers.loadViewNotesSorted(viewSettings).subscribeOn(Schedulers.getScheduler()).observeOn(
                    AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver<ImportedData>() {
                @Override public void onSubscribe(Disposable disposable) {
                    // Storing the disposable lets onDestroy dispose the load, so a result arriving
                    // after the activity is gone is not delivered.
                    disposables.add(disposable);
                }
                @Override public void onSuccess(ImportedData importedData) {
                    handleNoteData(importedData);
                }
                public void handleNoteData(ImportedData importedData) {
                    noteData = importedData;
                    TaskRunner.saveNotesAsync(noteData.taskList);
                    setupAdapter();
                    // The state is restored after setupAdapter because setupAdapter installs a new
                    // layout manager; restoring earlier would apply it to the one being replaced.
                    if (pendingListState != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(pendingListState);
                        pendingListState = null;
                    }
                }
                // On a failed load, noteData and the adapter stay as they were.
                @Override public void onError(Throwable e) {
                    String error = e.getMessage();

                }
            });
        } catch (Exception ex) {
        }
    }

    // After an item has been clicked, this method is issued from the parent.
    @Override public void onItemClick(View view, int position) {
        // Example: with selectedPositions [1, 4], tapping row 4 shows the compact popup and
        // tapping row 2 shows the full one. With fewer than two rows selected, every tap shows the
        // full popup.
        if (selectionMode && selectedPositions.size() > 1) {
            int index = selectedPositions.indexOf(Integer.valueOf(position));
            if (index >= 0) {
                showNotePopupMenuCompact(view, position);
            } else {
                showNotePopupMenu(view, position);
            }
        } else {
            showNotePopupMenu(view, position);
        }
    }

    // After an item's check box has been clicked, this method is issued from the parent.
    @Override public void onCheckChanged(CheckBox cbSelected, int position) {
        // A checked box opens a popup: the full one when exactly one row is counted in selection
        // mode, the compact one otherwise. An unchecked box turns selection mode on and then
        // toggles the row, which checks it and counts it.
        if (cbSelected.isChecked()) {
            if (selectionMode && selectedCount == 1) {
                showNotePopupMenu(cbSelected, position);
            } else {
                showNotePopupMenuCompact(cbSelected, position);
            }
        } else {
            setSelectionMode(true);
            toggleSelection(cbSelected, position);
        }
    }

    /**
     * Partial refresh: the current noteData, the changed ids and the change type go to
     * RxWrappers.reloadViewNotes. The result replaces noteData and is applied to the existing
     * adapter by updateNoteList. note_id is forwarded so updateNoteList can scroll to that note.
     */
    public void refreshNotes(List changeImpactedList,
                             LoadNotesHelper.NoteChangeType changeType, int... note_id) {
        try {
            RxWrappers.reloadViewNotes(viewSettings, noteData, changeImpactedList, changeType).subscribeOn(
                    Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver<ImportedData>() {
                @Override public void onSubscribe(Disposable disposable) {
                    disposables.add(disposable);
                }
                @Override public void onSuccess(ImportedData importedData) {
                    handleNoteData(importedData);
                }
                public void handleNoteData(ImportedData importedData) {
                    noteData = importedData;
                    // Unlike loadNotes, no new adapter is built here and pendingListState is not
                    // applied.
                    updateNoteList(changeImpactedList, changeType, note_id);
                }
                @Override public void onError(Throwable e) {
                    String error = e.getMessage();

                }
            });
        } catch (Exception ex) {
        }
    }

    // Opens the clicked note, or its reminder screen for a direct reminder; in selection mode
    // the item is toggled instead.
    @Override public void onCheckClicked(CheckBox cbSelected, int position) {
        // Outside selection mode, position must be a valid index into noteData.taskList as last
        // loaded, because it selects the note that is opened.
        if (!selectionMode) {
            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) noteData.taskList.get(position);
            Bundle bundle = new Bundle();
            bundle.putInt("id", note.id);
            Intent intent = new Intent(getApplicationContext(), NoteEditor.class);
            intent.putExtras(bundle);
            boolean directReminder = false;
            try {
                // Only the first reminder of the note is checked. A directReminder value of 1
                // there sends the tap to the reminder screen. If the lookup throws, directReminder
                // stays false and the editor opens instead.
                ArrayList reminders = database.new Reminder().getByNoteId(note.id);
                if (reminders.size() > 0
                        && ((TaskNotesDatabase.Reminder) reminders.get(0)).directReminder.intValue() == 1) {
                    directReminder = true;
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            if (directReminder) {
                Bundle reminderBundle = new Bundle();
                reminderBundle.putInt("id", note.id);
                reminderBundle.putString("note_uid", note.groupUid);
                reminderBundle.putInt("direct_reminder", 1);
                Intent reminderIntent = new Intent(getApplicationContext(), reminderActivity.class);
                reminderIntent.putExtras(reminderBundle);
                // The reminder screen gets the note id, its groupUid and direct_reminder = 1. Its
                // result comes back through reminderLauncher, which may trigger a full reload.
                reminderLauncher.launch(reminderIntent);
                overridePendingTransition(2130771984, 2130771985);
            } else {
                // The editor gets only the note id. Its result comes back through editorLauncher,
                // which refreshes that single note or reloads everything.
                editorLauncher.launch(intent);
            }
            overridePendingTransition(2130771984, 2130771985);
        } else {
            toggleSelection(cbSelected, position);
        }
    }

    /**
     * Resolves the target notes for a popup choice and runs it. Restore goes to
     * confirmRestoreSelected or confirmRestoreNote. Unarchive shows a confirmation dialog and
     * unarchives by id. Any other id goes to the superclass's context item handling. Failures are
     * logged and still report the item as handled.
     */
    public boolean handleItemMenuAction(MenuItem item, int position) {
        try {
            selectedNote = (TaskNotesDatabase.Note) noteData.taskList.get(position);
            // Example: in selection mode with selectedPositions [0, 3], an action chosen on row 3
            // rebuilds selectedNotes from rows 0 and 3 and acts on both. An action on row 2
            // affects only row 2, through selectedNote.
            boolean actOnSelection = selectionMode && selectedPositions.indexOf(position) >= 0;
            if (actOnSelection) {
                selectedNotes = new ArrayList();
                for (int i = 0; i < selectedPositions.size(); i++) {
                    int index = (Integer) selectedPositions.get(i);
                    selectedNotes.add(noteData.taskList.get(index));
                }
            }
            int itemId = item.getItemId();
            if (itemId != R.id.menu_restore) {
                if (itemId != R.id.menu_unarchive) {
                    // This calls the superclass implementation directly, not this class's
                    // onContextItemSelected override.
                    return super.onContextItemSelected(item);
                }
                if (actOnSelection) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    // The count goes in the title. With two notes selected, it reads as the
                    // unarchive_note text followed by " 2?".
                    builder.setTitle(String.format("%s %d?", getString(R.string.unarchive_note),
                            selectedNotes.size())).setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Each selected note is unarchived by id. The reload that
                                    // follows drops those notes from this archive list.
                                    for (int i = 0; i < selectedNotes.size(); i++) {
                                        TaskNotesDatabase.Note note =
                                                (TaskNotesDatabase.Note) selectedNotes.get(i);
                                        TaskNotesDatabase db = database;
                                        db.new Note().unarchiveNote(note.id);
                                    }
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.un_archived_note), Toast.LENGTH_SHORT).show();
                                    reloadNotesAsync();
                                }
                            }).setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(String.format("%s?", getString(R.string.unarchive_note)))
                            .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    TaskNotesDatabase db = database;
                                    db.new Note().unarchiveNote(selectedNote.id);
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.un_archived_note), Toast.LENGTH_SHORT).show();
                                    reloadNotesAsync();
                                }
                            }).setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                return true;
            }
            // The restore action covers the whole selection only when the pressed row is part of
            // it; otherwise it covers just this row.
            if (actOnSelection) {
                confirmRestoreSelected();
            } else {
                confirmRestoreNote(selectedNote);
            }
            return true;
        } catch (Exception ex) {
            Utility.handleException(ex);
            return true;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            boolean addingNew = Utility.analyticsEnabled;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * In selection mode, Back only leaves selection mode and reloads; the new adapter from that
     * reload shows every row unchecked. Otherwise Back returns RESULT_OK with an empty intent to
     * the caller and closes the screen with a slide transition.
     */
    @Override public void onBackPressed() {

        if (selectionMode) {
            setSelectionMode(false);
            reloadNotesAsync();
        } else {
            Intent intent = new Intent();
            // Set the result code and data
            setResult(RESULT_OK, intent);
            // Finish the activity
            finish();
            // Call the super class's onBackPressed() to perform the default back behavior
            super.onBackPressed();
            // Override pending transition
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }
    }

    /**
     * Handles the floating context menu, whose menu info must be an AdapterContextMenuInfo;
     * info.position indexes noteData.taskList. Both actions here always target that single note,
     * whatever the selection state.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) noteData.taskList.get(
                info.position);
        switch (item.getItemId()) {
            case R.id.menu_restore: {
                confirmRestoreNote(note);
                return true;
            }
            case R.id.menu_unarchive: {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(String.format("%s?", getString(R.string.unarchive_note))).setPositiveButton(
                        getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                TaskNotesDatabase db = database;
                                db.new Note().unarchiveNote(note.id);
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.un_archived_note),
                                        Toast.LENGTH_SHORT).show();
                                //reload notes to flush out the unarchived note from this list.
                                reloadNotesAsync();
                            }
                        }).setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = builder.create();
                // Show the Alert Dialog box
                alertDialog.show();
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the theme, toolbar and action bar, loads the first Settings2 row, creates the banner
     * view, spacing decoration, placeholder, empty noteData and the disposable container, and then
     * queues the first load. The order matters: loadNotes needs disposables and viewSettings to
     * exist before it runs.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The theme is applied before setContentView so the inflated views pick it up.
            ThemeHelper.applyTheme(this, true);
            setContentView(R.layout.note_list_activity);
            setTitle(getString(R.string.app_name));
            toolbar = findViewById(R.id.toolbar);
            try {
                setSupportActionBar(toolbar);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            // Customize the font size of the toolbar title
            try {
                TextView title;
                // Takes the toolbar's first child to be the title TextView. If it is not, the cast
                // fails, is logged, and the title keeps its default size.
                title = (TextView) toolbar.getChildAt(0);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            ActionBar ab = getSupportActionBar();
            ab.setHomeAsUpIndicator(R.drawable.ic_back_24);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDefaultDisplayHomeAsUpEnabled(true);
            Utility.styleToolbar(ArchiveActivity.this, toolbar);
            database = TaskNotesDatabase.getInstance();
            TaskNotesDatabase db = database;
            // If no Settings2 row exists, get(0) throws, and the outer catch skips everything
            // after this point in onCreate.
            viewSettings = (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
            // The banner view kept here is destroyed in onDestroy.
            adView = AdBannerHelper.initBannerAd(this);
            RepoActions.activityOpenAsync();
            recyclerView = findViewById(R.id.recyclerView);
            try {
                // The decoration is added only when none is present, so spacing is never applied
                // twice. getDimension returns a pixel value, truncated to int here.
                if (recyclerView.getItemDecorationCount() == 0) {
                    int spaceInDp = (int) getResources().getDimension(R.dimen.item_spacing);
                    recyclerView.addItemDecoration(new ItemSpacingDecoration(spaceInDp));
                }
            } catch (Exception ex) {
            }
            placeholder = findViewById(R.id.placeholder);
            // Hidden until a load shows whether the list is empty.
            placeholder.setVisibility(View.GONE);
            // An empty ImportedData is in place until the first load replaces it, so code that
            // reads noteData before then does not see null.
            noteData = new ImportedData();
            // Created before reloadNotesAsync, because onSubscribe in loadNotes adds to this
            // container.
            disposables = new CompositeDisposable();
            // The first load is posted to the main thread, so it runs after onCreate returns.
            reloadNotesAsync();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * The floating context menu uses the same item menu as the row popups, and its choices arrive
     * in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recyclerviewitem, menu);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the custom menu layout
        this.menu = menu;
        inflateMenu(menu, R.menu.main_menu);

        if (this.menu != null) {
            // Menu icons are tinted with the theme's colorOnPrimary so they match the toolbar.
            MenuIconTinter.tintMenuIcons(this, this.menu,
                    Utility.resolveThemeColor(this, R.attr.colorOnPrimary));
        }
        return true;
    }

    @Override public void onDestroy() {
        // Releases the banner view and the Rx subscriptions; each step has its own try, so a
        // failure in one does not skip the other.
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ex) {
        }
        try {
            // clear disposes the current loads. After dispose, any disposable added later is
            // disposed at once, so a load started after this point cannot deliver a result.
            if (disposables != null) {
                disposables.clear();
                disposables.dispose();
            }
        } catch (Exception ex) {
        }
    }

    // On selecting action bar icons
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; the switch below decides what is returned.
        super.onOptionsItemSelected(item);
        // In selection mode, selectedNotes is rebuilt from selectedPositions before any action,
        // and selectedNote becomes the first row checked. Example: positions [4, 1] give
        // selectedNotes [note 4, note 1] and selectedNote note 4.
        if (selectionMode) {
            int index = 0;
            selectedNotes = new ArrayList();
            for (int i = 0; i < selectedPositions.size(); i++) {
                index = (int) selectedPositions.get(i);
                selectedNotes.add(noteData.taskList.get(index));
                if (i == 0) {
                    selectedNote = (TaskNotesDatabase.Note) noteData.taskList.get(index);
                }
            }
        }
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Handle the up arrow button (back button)
                onBackPressed();
                return true; // Return true to indicate that the event has been consumed
            }
            case R.id.unarchive_all: {
                // With an empty list there is nothing to unarchive, so no dialog is shown.
                if (noteData.taskList.size() == 0) {
                    return true;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(String.format("%s %d?", getString(R.string.unarchive_note),
                        noteData.taskList.size())).setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Every note in the current list is unarchived through its own
                                // object, and the list is then reloaded, which drops those notes
                                // from this screen.
                                Iterator<TaskNotesDatabase.Note> it = noteData.taskList.iterator();
                                while (it.hasNext()) {
                                    TaskNotesDatabase.Note note =
                                            (TaskNotesDatabase.Note) it.next();
                                    note.unarchiveNote(note.id);
                                }
                                reloadNotesAsync();
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.un_archived_note), Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = builder.create();
                // Show the Alert Dialog box
                alertDialog.show();
                return true;
            }
            case R.id.menu_restore: {
                if (selectionMode) {
                    confirmRestoreSelected();
                } else {
                    // Outside selection mode, selectedNote is whatever handleItemMenuAction or
                    // this method stored last.
                    confirmRestoreNote(selectedNote);
                }
                return true;
            }
            case R.id.menu_unarchive: {
                if (selectionMode) {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                    // Set message
                    alertDialogBuilder.setTitle(String.format("%s %d?", getString(R.string.unarchive_note),
                            selectedNotes.size()));
                    alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    for (int i = 0; i < selectedNotes.size(); i++) {
                                        TaskNotesDatabase.Note note =
                                                (TaskNotesDatabase.Note) selectedNotes.get(i);
                                        TaskNotesDatabase db = database;
                                        db.new Note().unarchiveNote(note.id);
                                    }
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.un_archived_note), Toast.LENGTH_SHORT).show();
                                    //reload notes to flush out the unarchived notes from this list.
                                    reloadNotesAsync();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Create the Alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Show the Alert Dialog box
                    alertDialog.show();
                } else {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                    // Set message
                    alertDialogBuilder.setTitle(getString(R.string.unarchive_note));
                    alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    TaskNotesDatabase db = database;
                                    db.new Note().unarchiveNote(selectedNote.id);
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.un_archived_note), Toast.LENGTH_SHORT).show();
                                    reloadNotesAsync();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Create the Alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Show the Alert Dialog box
                    alertDialog.show();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs a screen view each time this screen comes to the foreground.
     */
    @Override public void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("Archive", "Archive");

    }

    /**
     * Applies a partial reload to the adapter already in place. It clears the selection, may show
     * the storage-permission dialog, sets the placeholder and Utility.ready, and patches the
     * adapter for the current viewSetting. It then schedules a scroll to the changed note.
     */
    public void updateNoteList(List changeImpactedList,
                               LoadNotesHelper.NoteChangeType changeType, int... note_id) {
        try {
            clearSelection();
        // This check runs on every refresh. Utility.showConfirmDialog is shown when
        // Utility.hasActiveEntries is true and the write-storage permission has not been granted.
        if (Utility.hasActiveEntries() && PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Utility.showConfirmDialog(this);
        }
        try {
            if (noteData.taskList == null || (noteData.taskList.size() == 0)) {
                try {
                    placeholder.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            } else {
                try {
                    placeholder.setVisibility(View.GONE);
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Utility.ready is false for SmallTilesView, TilesView and FullView and true for every
        // other view, and it is set before the adapter is touched.
        if (viewSettings.viewSetting.equals("SmallTilesView") || viewSettings.viewSetting.equals(
                "TilesView") || viewSettings.viewSetting.equals("FullView")) {
            Utility.ready = false;
        } else {
            Utility.ready = true;
        }
        // Each cast must match the adapter that setupAdapter built for the same viewSetting; a
        // mismatch throws, and the outer catch ends the update. CompactView, DetailsView,
        // CheckedListView and unknown values reach default, which leaves the adapter as it is.
        switch (viewSettings.viewSetting) {
            case "ListView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter5 adapter = (NoteListAdapter5) recyclerView.getAdapter();
                if (adapter != null) {
                    // The ListView adapter is updated with replaceNotes. Tile and full views call
                    // updateNotes and then postChanges with the loader's indexTable.
                    adapter.replaceNotes(noteData.taskList, changeImpactedList, changeType);

                    // Indicate which note was changed
                    LoadNotesHelper.postChanges(recyclerView, adapter,
                            changeType, noteData.indexTable,
                            false);
                }
                break;
            }
            case "TilesView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter11 adapter = (NoteListAdapter11) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, changeImpactedList, changeType);
                    // Indicate which note was changed
                    LoadNotesHelper.postChanges(recyclerView, adapter,
                            changeType, noteData.indexTable,
                            false);
                }
                break;
            }
            case "GroupsView":
            case "PhotoTilesView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter7 adapter = (NoteListAdapter7) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, noteData.tagList,
                            changeImpactedList, changeType);
                }
                break;
            }
            case "SmartPhotoView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter10 adapter = (NoteListAdapter10) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, noteData.tagList, changeImpactedList,
                            changeType);
                }
                break;
            }
            case "PhotoContentView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter6 adapter = (NoteListAdapter6) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateFromCache(noteData.taskList, noteData.tagList,
                            changeImpactedList, changeType);
                }
                break;
            }
            case "SmallTilesView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter9 adapter = (NoteListAdapter9) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, changeImpactedList, changeType);
                    // Indicate which note was changed
                    LoadNotesHelper.postChanges(recyclerView, adapter,
                            changeType, noteData.indexTable,
                            false);
                }
                break;
            }
            case "BigTilesView": {
                recyclerView.setVisibility(View.VISIBLE);
                NoteListAdapter4 adapter = (NoteListAdapter4) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, noteData.tagList, changeImpactedList,
                            changeType);
                }
                break;
            }
            case "FullView": {
                recyclerView.setVisibility(View.VISIBLE);
                FullViewAdapter adapter = (FullViewAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, changeImpactedList, changeType);
                    // Indicate which note was changed
                    LoadNotesHelper.postChanges(recyclerView, adapter,
                            changeType, noteData.indexTable,
                            false);
                }
                break;
            }
            case "RemindersView": {
                recyclerView.setVisibility(View.VISIBLE);
                ReminderHelper.refreshReminders(this);
                //remove the notes without reminders
                for (int idx = noteData.taskList.size() - 1; idx >= 0; idx--) {
                    if (((TaskNotesDatabase.Note) noteData.taskList.get(idx)).displayMode.intValue() == 0) {
                        ((ArrayList) noteData.taskList).remove(idx);
                    }
                }
                // The placeholder is checked again because the filtering above may have emptied
                // the list.
                try {
                    if (noteData.taskList == null ||
                            (noteData.taskList.size() == 0)) {
                        try {
                            placeholder.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    } else {
                        try {
                            placeholder.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                Collections.sort((ArrayList) noteData.taskList,
                        new NoteComparator(this));
                // indexTable is cleared and computeChanges is run on the filtered, sorted list.
                // The ImportedData it returns replaces noteData before the adapter is updated.
                noteData.indexTable = null;
                noteData = LoadNotesHelper.computeChanges(changeType, noteData,
                      changeImpactedList);
                NoteListAdapter8 adapter = (NoteListAdapter8) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updateNotes(noteData.taskList, changeImpactedList, changeType);
                    // Indicate which note was changed
                    LoadNotesHelper.postChanges(recyclerView, adapter,
                            changeType, noteData.indexTable,
                            false);
                }
                break;
            }
            default:
                break;
        }
        //Reposition screen to the changed note
        if (changeType == LoadNotesHelper.NoteChangeType.Updated_Multiple) {
            try {
                // A negative firstChangedPosition means no scroll. Otherwise the scroll is posted
                // 500 ms later on the main thread.
                int position = noteData.indexTable.firstChangedPosition;
                if (position >= 0) {
                    // Use a Handler to add a small delay before scrolling
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            try {
                                // Scroll to the desired position in the RecyclerView
                                RecyclerView.LayoutManager layoutManager =
                                        recyclerView.getLayoutManager();
                                layoutManager.scrollToPosition(position);
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }
                    }, 500); // Delay in milliseconds
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } else {
            try {
                if (note_id != null && note_id.length > 0) {
                    // note_id carries a note id rather than an adapter position; the local named
                    // position holds that id. The index is looked up inside the delayed runnable,
                    // so it uses noteData as it is at that time. Example: refreshNotes([42],
                    // Updated, 42) leads, 500 ms later, to indexOfItemById finding note 42 at some
                    // index j and scrolling to j.
                    int position = note_id[0];
                    // Use a Handler to add a small delay before scrolling
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            try {
                                int j =
                                        Utility.indexOfItemById(noteData.taskList, position);
                                // Scroll to the desired position in the RecyclerView
                                RecyclerView.LayoutManager layoutManager =
                                        recyclerView.getLayoutManager();
                                layoutManager.scrollToPosition(j);
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }
                    }, 500); // Delay in milliseconds
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
        } catch (Exception ex) {
            // Any failure in the update ends it at that step; the selection was already cleared at
            // the top.
            String error = ex.getMessage();
        }
    }

    /**
     * Builds a fresh adapter and layout manager for the current viewSetting from noteData, after
     * clearing the selection and re-reading the settings. Called from loadNotes once new data
     * arrives.
     */
    public void setupAdapter() {
        try {
            clearSelection();

            TaskNotesDatabase db =
                    database;
            // The settings are read again here, so a view setting changed on another screen takes
            // effect on the next full load.
            viewSettings = (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
            try {
                if (noteData.taskList == null || (noteData.taskList.size() == 0)) {
                    try {
                        placeholder.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                } else {
                    try {
                        placeholder.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // Maps the viewSetting string to a number; any unknown string gives -1.
            int viewType = 0;
            switch (viewSettings.viewSetting) {
                case "CompactView": {
                    viewType = 0;
                    break;
                }
                case "ListView": {
                    viewType = 1;
                    break;
                }
                case "DetailsView": {
                    viewType = 2;
                    break;
                }
                case "GroupsView": {
                    viewType = 3;
                    break;
                }
                case "PhotoTilesView": {
                    viewType = 4;
                    break;
                }
                case "SmartPhotoView": {
                    viewType = 5;
                    break;
                }
                case "PhotoContentView": {
                    viewType = 6;
                    break;
                }
                case "TilesView": {
                    viewType = 7;
                    break;
                }
                case "SmallTilesView": {
                    viewType = 8;
                    break;
                }
                case "BigTilesView": {
                    viewType = 9;
                    break;
                }
                case "FullView": {
                    viewType = 10;
                    break;
                }
                case "CheckedListView": {
                    viewType = 11;
                    break;
                }
                case "RemindersView": {
                    viewType = 12;
                    break;
                }
                default: {
                    viewType = -1;
                    break;
                }
            }

            // Values 0, 2, 11 and -1 have no case, so the RecyclerView keeps whatever adapter and
            // layout manager it had before.
            switch (viewType) {
                case 1: {
                    recyclerView.setVisibility(View.VISIBLE);
                    NoteListAdapter5 adapter =
                            new NoteListAdapter5(this, noteData.taskList, this, this);
                    // One column for the list view.
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    break;
                }
                case 3:
                case 4: {
                    recyclerView.setVisibility(View.VISIBLE);
                    NoteListAdapter7 adapter =
                            new NoteListAdapter7(this, noteData.taskList, noteData.tagList, this, this,
                                    Glide.with(this));
                    // GroupsView and PhotoTilesView share NoteListAdapter7 in two columns. Its
                    // items are handed over with submit() after the adapter is attached.
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    adapter.submit();
                    break;
                }
                case 6: {
                    recyclerView.setVisibility(View.VISIBLE);
                    // Set up the RecyclerView with the adapter
                    NoteListAdapter6 adapter =
                            new NoteListAdapter6(this, noteData.taskList, noteData.tagList, this, this,
                                    Glide.with(this));
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    adapter.submitItems();
                    break;
                }
                case 5: {
                    recyclerView.setVisibility(View.VISIBLE);
                    NoteListAdapter10 adapter =
                            new NoteListAdapter10(this, noteData.taskList, noteData.tagList,
                                    this, this, Glide.with(this));
                    // SmartPhotoView uses a two-column staggered grid and hands over its items
                    // with submitItems() after attaching.
                    MyStaggeredGridLayoutManager layoutManager =
                            new MyStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    adapter.submitItems();
                    break;
                }
                case 7: {
                    recyclerView.setVisibility(View.VISIBLE);
                    NoteListAdapter11 adapter =
                            new NoteListAdapter11(this, noteData.taskList, this, this, Glide.with(this));
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    break;
                }
                case 8: {
                    recyclerView.setVisibility(View.VISIBLE);
                    NoteListAdapter9 adapter =
                            new NoteListAdapter9(this, noteData.taskList, this, database, this,
                                    Glide.with(this));
                    // SmallTilesView uses three columns.
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    break;
                }
                case 9: {
                    recyclerView.setVisibility(View.VISIBLE);
                    NoteListAdapter4 adapter =
                            new NoteListAdapter4(this, noteData.taskList, noteData.tagList,
                                    this, database, this, Glide.with(this));
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    // BigTilesView shows one tile per row, and its items are handed over with
                    // commitItems() after attaching.
                    adapter.commitItems();
                    break;
                }
                case 10: {
                    recyclerView.setVisibility(View.VISIBLE);
                    FullViewAdapter adapter =
                            new FullViewAdapter(this, noteData.taskList, this, database, this,
                                    Glide.with(this));
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    break;
                }
                case 12: {
                    recyclerView.setVisibility(View.VISIBLE);
                    ReminderHelper.refreshReminders(this);
                    //remove the notes without reminders
                    for (int idx = noteData.taskList.size() - 1; idx >= 0; idx--) {
                        if (((TaskNotesDatabase.Note) noteData.taskList.get(idx)).displayMode.intValue() == 0) {
                            ((ArrayList) noteData.taskList).remove(idx);
                        }
                    }
                    Collections.sort((ArrayList) noteData.taskList, new NoteComparator(this));
                    NoteListAdapter8 adapter =
                            new NoteListAdapter8(this, noteData.taskList, database, this, this,
                                    true);
                    MyGridLayoutManager layoutManager =
                            new MyGridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
