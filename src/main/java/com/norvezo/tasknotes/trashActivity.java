/*
 * Shows the notes for the trash screen and lets the user restore them or delete them, one at a
 * time, as a multi-selection, or all at once. onCreate sets up the toolbar, the note store and the
 * view setting, then calls reloadInBackground, which posts loadNotes to the UI thread. loadNotes
 * runs an Rx load on a background scheduler, takes the result on the main thread, replaces data,
 * and calls bindAdapter, which chooses an adapter and layout manager from the viewSetting string.
 * The selection state (selectionMode, selectedCount, selectedPositions) is shared by
 * toggleSelection, setSelectionMode, handleItemAction and onOptionsItemSelected; its positions
 * index data.taskList, and bindAdapter clears them on every reload. After each confirmed restore
 * or delete the list is reloaded, and inflateMenu swaps the toolbar between normalmenu and
 * normalitemmenu, using the menu that onCreateOptionsMenu stored.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jetradar.desertplaceholder.DesertPlaceholder;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.SingleObserver;
import app.rx.schedulers.Schedulers;
import app.tasknotes.rx.RepoActions;
import app.tasknotes.rx.RxWrappers;
import app.tasknotes.rx.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Each adapter built in bindAdapter receives this activity as its ItemMenuListener and
 * CheckBoxListener, so row taps and check box events come back through onItemClick, onCheckChanged
 * and onCheckClicked with the row's adapter position.
 */
public class trashActivity extends LocalizationAppCompatActivity implements ItemMenuListener, CheckBoxListener {

    /**
     * Made visible by bindAdapter when the loaded list is empty and hidden otherwise; onCreate
     * hides it until the first load finishes.
     */
    private DesertPlaceholder placeholder;
    /**
     * onCreate sets this to an empty ImportedData, and each successful load replaces it as a
     * whole. Its taskList holds Note objects that are cast on every read, and every position in
     * the selection lists is an index into this list.
     */
    private ImportedData data = null;
    private RecyclerView recyclerView;
    /**
     * Holds the subscription from each loadNotes call so onDestroy can dispose any load that is
     * still pending.
     */
    CompositeDisposable disposables;
    Toolbar toolbar;
    /**
     * True while rows are being multi-selected; in that mode the toolbar shows the item menu and
     * the title shows the count.
     */
    boolean selectionMode = false;
    /**
     * Incremented and decremented by toggleSelection and reset to 0 whenever selection mode is
     * turned off.
     */
    int selectedCount = 0;
    /**
     * Raw list of boxed Integer positions. indexOf(position) autoboxes, so lookups compare values,
     * not references.
     */
    private ArrayList selectedPositions;
    /**
     * Rebuilt from selectedPositions right before an action runs, so it matches the positions at
     * that moment.
     */
    private ArrayList<TaskNotesDatabase.Note> selectedNotes;
    /**
     * The single note that a non-selection restore or delete works on. Dialog callbacks read the
     * field when OK is pressed, not when the dialog opens.
     */
    private TaskNotesDatabase.Note selectedNote;
    /**
     * First Settings2 row. Its viewSetting string picks the layout in bindAdapter, and the whole
     * object is passed to the loader.
     */
    TaskNotesDatabase.Settings2 viewSetting;
    TaskNotesDatabase noteStore;
    /**
     * Saved toolbar navigation icon, so it can be put back when selection mode ends.
     */
    private Drawable navigationIcon = null;
    private MaxAdView adView;
    /**
     * Options menu stored by onCreateOptionsMenu; null until the framework calls that method.
     */
    Menu menu = null;
    /**
     * Runs at the start of every bindAdapter, so positions from a previous list never point into a
     * newly loaded one.
     */
    private void clearSelection() {
        setSelectionMode(false);
        selectedPositions = new ArrayList();
        selectedNotes = new ArrayList();

    }
    /**
     * Wraps the activity in the popup style theme, inflates the item menu, and sends the chosen
     * item with this row's position to handleItemAction. Any failure is passed to
     * Utility.handleException instead of crashing.
     */
    private void showItemMenu(View view, int position) {

        try {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);

            PopupMenu popup = new PopupMenu(contextThemeWrapper, view);
            popup.getMenuInflater().inflate(R.menu.normalitemmenu, popup.getMenu());

            // Set item click listener

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleItemAction(item, position);
                    return true;
                }
            });
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Uses the same menu and the same handler as showItemMenu. Whether an action covers one note
     * or the whole selection is decided later in handleItemAction from actOnSelection, not here.
     */
    private void showSelectedItemMenu(View view, int position) {

        try {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);

            PopupMenu popup = new PopupMenu(contextThemeWrapper, view);
            popup.getMenuInflater().inflate(R.menu.normalitemmenu, popup.getMenu());

            // Set item click listener

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleItemAction(item, position);
                    return true;
                }
            });
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }
    /**
     * Flips one row between selected and unselected and keeps the count, the position list, the
     * title and the toolbar menu in step. Example: selecting rows 2 and then 5 gives selectedCount
     * 2 and positions [2, 5], and the title becomes the trash string, a hyphen, 2, a space and the
     * selected string.
     */
    private void toggleSelection(View v, int position) {

        try {
            // The adapters pass their row check box itself, whatever its id in the row layout.
            final CheckBox checkBox = v instanceof CheckBox ? (CheckBox) v : v.findViewById(R.id.note_checkbox);

            // An unchecked box is about to become selected, so it is shown and checked before the
            // bookkeeping below.
            if (!checkBox.isChecked()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(true);
                selectedCount++;

                // The guard keeps each position in the list once, even though selectedCount is
                // incremented every time.
                if (selectedPositions.indexOf(position) == -1) {

                    selectedPositions.add(position);

                }
                try {
                    setTitle(String.format("%s-%d %s", getString(R.string.trash), selectedCount, getString(R.string.selected)));

                    // For any count of one or more, the item menu replaces the toolbar menu; at
                    // zero the menu is left as it is.
                    if (selectedCount == 1) {

                        inflateMenu(menu, R.menu.normalitemmenu);

                    } else if (selectedCount > 1) {

                        inflateMenu(menu, R.menu.normalitemmenu);

                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

            } else {
                // Deselecting hides the box again and removes its position from the list.
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
                selectedCount--;

                int indexOfPos = selectedPositions.indexOf(position);
                if (indexOfPos >= 0) {
                    // remove is given the index found by indexOf, so it uses the remove(int index)
                    // overload; passing position directly would remove whatever element sits at
                    // that index.
                    selectedPositions.remove(indexOfPos);
                }
                try {
                    setTitle(String.format("%s-%d %s", getString(R.string.trash), selectedCount, getString(R.string.selected)));
                    if (selectedCount == 1) {

                        inflateMenu(menu, R.menu.normalitemmenu);

                    } else if (selectedCount > 1) {

                        inflateMenu(menu, R.menu.normalitemmenu);

                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                // When the last row is deselected, selection mode ends, which resets the count to
                // 0 and restores the normal menu and title.
                if (selectedCount <= 0) {
                    setSelectionMode(false);
                }
            }


        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Clears the toolbar menu and then inflates menuresid into the given menu, so repeated calls
     * don't stack items. Each step has its own try, so a failed clear still lets the inflate run.
     */
    private void inflateMenu(Menu menu, int menuresid) {

        try {
            toolbar.getMenu().clear();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            getMenuInflater().inflate(menuresid, menu);

        } catch (Exception ex) {
            Utility.handleException(ex);
        }


    }

    /**
     * The new thread's only job is to post loadNotes back onto the UI thread. The load therefore
     * starts after the current callback (a dialog click, onCreate or back press) has returned.
     * loadNotes moves the real work off the main thread itself, and any exception here is dropped.
     */
    private void reloadInBackground() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadNotes();
                            } catch (Exception ignored) {
                            }

                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }).start();

    }
    /**
     * Sets the mode flag and updates the toolbar to match. Leaving resets the count, the menu, the
     * icon and the title; entering switches the menu only if rows are already counted, and hides
     * the navigation icon.
     */
    private void setSelectionMode(boolean value) {

        selectionMode = value;

        // Leaving selection mode: the count goes back to 0 before the normal menu is inflated, and
        // the saved icon is restored only if one was captured.
        if (!selectionMode) {
            selectedCount = 0;

            inflateMenu(menu, R.menu.normalmenu);
            try {
                if (navigationIcon != null) {
                    toolbar.setNavigationIcon(navigationIcon);
                }
            } catch (Exception ignored) {
            }

            // The close indicator and toolbar styling are applied again after the icon change, so
            // the toolbar looks as it did after onCreate.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_24);
            Utility.styleToolbar(this, toolbar);

            try {
                setTitle(getString(R.string.trash));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } else {
            // onCheckChanged calls this with selectedCount still 0, so no menu change happens
            // here. toggleSelection inflates the item menu once the count becomes 1.
            if (selectedCount == 1) {

                inflateMenu(menu, R.menu.normalitemmenu);

            } else if (selectedCount > 1) {

                inflateMenu(menu, R.menu.normalitemmenu);

            }

            // The icon is captured only while the field is null. After entering, the toolbar icon
            // is set to null, so a second capture would overwrite the saved icon with nothing.
            try {
                if (navigationIcon == null) {
                    navigationIcon = toolbar.getNavigationIcon();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            try {
                if (navigationIcon != null) {
                    toolbar.setNavigationIcon(null);
                }
            } catch (Exception ignored) {
            }
            try {
                setTitle(String.format("%s-%d %s", getString(R.string.trash), selectedCount, getString(R.string.selected)));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

        }
    }

    /**
     * Needs data to be set and at least one Settings2 row. get(0) runs outside any try, so an
     * empty settings list throws from here. A viewSetting string that matches no case leaves the
     * previous adapter in the RecyclerView.
     */
    public void bindAdapter() {

        clearSelection();
        // viewSetting is read again on every bind, so a layout change saved elsewhere is picked up
        // on the next reload.
        viewSetting = (TaskNotesDatabase.Settings2) noteStore.new Settings2().loadAll().get(0);

        try {
            // The placeholder is decided from the list before any filtering below. A RemindersView
            // list that ends up empty after filtering still hides it.
            if (data.taskList.size() == 0) {
                try {
                    placeholder.setVisibility(View.VISIBLE);
                } catch(Exception ex) {
                    Utility.handleException(ex);
                }
            } else {
                try {
                    placeholder.setVisibility(View.GONE);
                } catch(Exception ex) {
                    Utility.handleException(ex);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Each case makes the RecyclerView visible and attaches a new adapter built from
        // data.taskList. GroupsView and PhotoTilesView use the same adapter class and arguments.
        switch (viewSetting.viewSetting) {

            case "GroupsView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter7 adapter2 = new NoteListAdapter7(trashActivity.this, data.taskList, data.tagList, this, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, 2, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter2);
                // This adapter receives its items through submit() after it is attached; FullView,
                // TilesView, SmallTilesView, ListView and RemindersView rely on the constructor
                // alone.
                adapter2.submit();

                break;
            }

            case "FullView": {

                recyclerView.setVisibility(View.VISIBLE);

                FullViewAdapter adapter3 = new FullViewAdapter(trashActivity.this, data.taskList, this, noteStore, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager3 = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager3);
                recyclerView.setAdapter(adapter3);

                break;
            }

            case "TilesView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter11 adapter11 = new NoteListAdapter11(trashActivity.this, data.taskList, this, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, 2, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter11);

                break;
            }

            case "SmartPhotoView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter10 adapter10 = new NoteListAdapter10(trashActivity.this, data.taskList, data.tagList, this, this, Glide.with(this));
                MyStaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
                recyclerView.setAdapter(adapter10);
                // The staggered layout's adapter is filled through submitItems() once attached.
                adapter10.submitItems();
                break;
            }

            case "SmallTilesView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter9 adapter9 = new NoteListAdapter9(trashActivity.this, data.taskList, this, noteStore, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, 3, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter9);
                break;
            }

            case "BigTilesView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter4 adapter4 = new NoteListAdapter4(trashActivity.this, data.taskList, data.tagList, this, noteStore, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager4 = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager4);
                recyclerView.setAdapter(adapter4);
                // BigTilesView's adapter takes its items through commitItems() after being
                // attached.
                adapter4.commitItems();
                break;
            }

            case "ListView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter5 adapter5 = new NoteListAdapter5(trashActivity.this, data.taskList, this, this);
                MyGridLayoutManager gridLayoutManager5 = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager5);
                recyclerView.setAdapter(adapter5);
                break;
            }

            case "PhotoContentView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter6 adapter6 = new NoteListAdapter6(trashActivity.this, data.taskList, data.tagList, this, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager6 = new MyGridLayoutManager(this, 2, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager6);
                recyclerView.setAdapter(adapter6);
                adapter6.submitItems();
                break;
            }

            case "PhotoTilesView": {

                recyclerView.setVisibility(View.VISIBLE);

                NoteListAdapter7 adapter7 = new NoteListAdapter7(trashActivity.this, data.taskList, data.tagList, this, this, Glide.with(this));
                MyGridLayoutManager gridLayoutManager7 = new MyGridLayoutManager(this, 2, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager7);
                recyclerView.setAdapter(adapter7);
                adapter7.submit();
                break;
            }

            // RemindersView filters and sorts data.taskList in place before building the adapter.
            // Later position lookups in handleItemAction and onOptionsItemSelected therefore index
            // the same filtered list the adapter shows.
            case "RemindersView": {

                recyclerView.setVisibility(View.VISIBLE);

                ReminderHelper.refreshReminders(this);
                // The loop runs backward so that removing index i doesn't shift entries not yet
                // visited. Example: displayMode values [0, 1, 0] remove index 2, then index 0,
                // leaving the single note with mode 1.
                for (int i = data.taskList.size() - 1; i >= 0; i--) {

                    if (((TaskNotesDatabase.Note) data.taskList.get(i)).displayMode.intValue() == 0) {
                        data.taskList.remove(i);
                    }

                }

                // NoteComparator receives the activity as context and sets the final row order,
                // which the adapter's positions follow.
                Collections.sort(data.taskList, new NoteComparator(this));

                NoteListAdapter8 adapter8 = new NoteListAdapter8(trashActivity.this, data.taskList, noteStore, this, this, true);
                MyGridLayoutManager gridLayoutManager8 = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(gridLayoutManager8);
                recyclerView.setAdapter(adapter8);
                break;
            }
        }

    }

    /**
     * Subscribes on Schedulers.getScheduler() and observes on the Android main thread, so
     * onSuccess and bindAdapter run on the UI thread. onError does nothing, so a failed load
     * leaves the current data and adapter on screen.
     */
    public void loadNotes(int... limit) {


        try {

            RxWrappers.loadViewNotes(viewSetting).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver() {

                @Override
                public void onSubscribe(Disposable d) {

                    // Adding the Disposable lets onDestroy dispose the load; once disposed, the
                    // result callbacks no longer run.
                    disposables.add(d);
                }

                // data is replaced before bindAdapter because every adapter is built straight from
                // data.taskList and data.tagList.
                public void onLoaded(ImportedData result) {

                    data = result;
                    TaskRunner.saveNotesAsync(data.taskList);
                    bindAdapter();
                }

                // The observer is raw, so the result arrives as Object and is cast to ImportedData
                // before use.
                @Override
                public void onSuccess(Object result) {
                    onLoaded((ImportedData) result);
                }

                @Override
                public void onError(Throwable e) {

                }
            });

        } catch (Exception ignored) {
        }
    }


    /**
     * Shows the single-item popup unless selection mode is on, more than one row is selected, and
     * the tapped row is one of them. Either popup leads to handleItemAction, which decides whether
     * the whole selection is affected.
     */
    @Override
    public void onItemClick(View view, int position) {

        if (!(selectionMode && selectedPositions.size() > 1 && selectedPositions.indexOf(position) >= 0)) {

            showItemMenu(view, position);

        } else {

            showSelectedItemMenu(view, position);
        }

    }

    /**
     * When the box is already checked, a popup is shown and the selection is unchanged. When it is
     * unchecked, selection mode starts and the row is toggled on. Example: tapping row 4's
     * unchecked box sets selectionMode, then toggleSelection checks it, giving count 1 and
     * positions [4].
     */
    @Override
    public void onCheckChanged(CheckBox checkBox, int position) {

        if (checkBox.isChecked()) {

            if (selectionMode && selectedCount == 1) {

                showItemMenu(checkBox, position);

            } else {

                showSelectedItemMenu(checkBox, position);

            }

        } else {

            setSelectionMode(true);
            toggleSelection(checkBox, position);

        }

    }

    /**
     * Resolves the tapped note and whether to act on the whole selection, then opens a confirm
     * dialog. On OK, the dialog restores (and reschedules reminders for) or deletes the notes,
     * shows a toast, and reloads. The reload's bindAdapter clears the selection.
     */
    public boolean handleItemAction(MenuItem menuItem, int menupos) {

        try {

            // A position outside data.taskList throws here; the outer catch handles it and the
            // method returns true.
            selectedNote = (TaskNotesDatabase.Note) data.taskList.get(menupos);
            // True only when selection mode is on and the tapped row is selected; tapping an
            // unselected row acts on that row alone even while others are selected.
            boolean actOnSelection = selectionMode && selectedPositions.indexOf(menupos) >= 0;

            if (actOnSelection) {

                selectedNotes = new ArrayList();

                for (int i = 0; i < selectedPositions.size(); i++) {
                    // The raw list returns Object, and the cast to int unboxes the stored Integer.
                    int pos = (int) selectedPositions.get(i);
                    selectedNotes.add((TaskNotesDatabase.Note) data.taskList.get(pos));
                }

            }

            switch (menuItem.getItemId()) {
                case R.id.moveto_notes:
                    if (actOnSelection) {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                        builder
                                .setTitle(String.format("%s %d?", getString(R.string.restore), selectedNotes.size()))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        for (int i = 0; i < selectedNotes.size(); i++) {
                                            TaskNotesDatabase.Note note = selectedNotes.get(i);
                                            // Each note restores itself by its own id, and
                                            // reminders are rescheduled per note. The try inside
                                            // the loop means one failed reschedule does not stop
                                            // the remaining notes.
                                            note.restoreNote(note.id);


                                            try {
                                                Utility.rescheduleReminders(trashActivity.this, note.id);
                                            } catch (Exception ex) {
                                                Utility.handleException(ex);
                                            }

                                        }
                                        Toast.makeText(getApplicationContext(), getString(R.string.restored), Toast.LENGTH_LONG).show();

                                        // The reload runs after every note in the loop has been
                                        // handled, so the list is rebuilt once.
                                        reloadInBackground();

                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog deleteDialog = builder.create();
                        deleteDialog.show();
                    } else {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                        builder
                                .setTitle(String.format("%s?", getString(R.string.restore)))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        selectedNote.restoreNote(selectedNote.id);

                                        try {
                                            Utility.rescheduleReminders(trashActivity.this, selectedNote.id);
                                        } catch (Exception ex) {
                                            Utility.handleException(ex);
                                        }
                                        Toast.makeText(getApplicationContext(), getString(R.string.restored), Toast.LENGTH_LONG).show();

                                        reloadInBackground();

                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog deleteDialog = builder.create();
                        deleteDialog.show();
                    }

                    return true;


                case R.id.delete_notes:
                    if (actOnSelection) {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder( this);
                        builder
                                .setMessage(String.format("%s %d?", getString(R.string.delete_message), selectedNotes.size()))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        for (int i = 0; i < selectedNotes.size(); i++) {
                                            TaskNotesDatabase.Note note = selectedNotes.get(i);
                                            // Each selected note is removed through
                                            // Utility.deleteNote with the shared note store.
                                            Utility.deleteNote(noteStore, trashActivity.this, note);


                                        }
                                        Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();

                                        reloadInBackground();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog deleteDialog = builder.create();
                        deleteDialog.setTitle(getString(R.string.delete));
                        deleteDialog.show();
                    } else {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                        builder
                                .setTitle(String.format("%s?", getString(R.string.delete)))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // selectedNote is read when OK is pressed, so it is the
                                        // note from the last handleItemAction call.
                                        Utility.deleteNote(noteStore, trashActivity.this, selectedNote);
                                        Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();

                                        reloadInBackground();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog deleteDialog = builder.create();
                        deleteDialog.show();
                    }

                    return true;


                // Ids other than restore and delete go to the activity's base context-item
                // handling.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return true;
    }

    /**
     * Outside selection mode a check box click does nothing here; onCheckChanged is what starts
     * the mode.
     */
    @Override
    public void onCheckClicked(CheckBox check, int position) {
        if (selectionMode) {

            toggleSelection(check, position);

        }
    }

    /**
     * In selection mode, back ends the mode and reloads, which rebuilds the adapter from data.
     * Otherwise it returns RESULT_OK with an empty intent, finishes, and applies the slide
     * transition.
     */
    @Override
    public void onBackPressed() {

        if (selectionMode) {
            setSelectionMode(false);
            reloadInBackground();


        } else {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        }


    }

    /**
     * Handles items from the menu built in onCreateContextMenu. The menu info is cast to
     * AdapterContextMenuInfo, and its position indexes data.taskList.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        final TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) data.taskList.get(info.position);

        switch (menuItem.getItemId()) {

            case R.id.moveto_notes:
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                builder
                        .setTitle(String.format("%s?", getString(R.string.restore)))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The restore goes through a new Note from noteStore given the
                                // captured note's id, rather than through the list's own object.
                                noteStore.new Note().restoreNote(note.id);
                                try {
                                    Utility.rescheduleReminders(trashActivity.this, note.id);
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }
                                Toast.makeText(getApplicationContext(), getString(R.string.restored), Toast.LENGTH_LONG).show();

                                reloadInBackground();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog deleteDialog = builder.create();
                deleteDialog.show();
                return true;


            case R.id.delete_notes:
                MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(this);

                builder2
                        .setMessage(String.format("%s?", getString(R.string.delete_message)))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Utility.deleteNote(noteStore, trashActivity.this, note);
                                Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();

                                reloadInBackground();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog deleteDialog2 = builder2.create();
                deleteDialog2.setTitle(getString(R.string.delete));
                deleteDialog2.show();
                return true;


            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The order matters: the theme goes before setContentView, setSupportActionBar before
     * getSupportActionBar, and noteStore before viewSetting. data and disposables must exist
     * before reloadInBackground, because loadNotes adds to disposables and bindAdapter reads data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.activity_trash);
        setTitle(getString(R.string.trash));

        toolbar = findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            // The toolbar's first child is treated as its title TextView; if it is another view
            // type, the cast fails and the exception is handled.
            TextView tv = (TextView) toolbar.getChildAt(0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        ActionBar bar = getSupportActionBar();
        bar.setHomeAsUpIndicator(R.drawable.baseline_close_24);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(this, toolbar);

        noteStore = TaskNotesDatabase.getInstance();

        // loadNotes passes viewSetting to the loader, so it must be read before the first reload.
        viewSetting = (TaskNotesDatabase.Settings2) noteStore.new Settings2().loadAll().get(0);

        adView = AdBannerHelper.initBannerAd(this);

        RepoActions.activityOpenAsync();

        recyclerView = findViewById(R.id.notes);

        try {
            // Checking the decoration count keeps the spacing from being added a second time.
            if (recyclerView.getItemDecorationCount() == 0) {
                int spacing = (int) getResources().getDimension(R.dimen.main_item_spacing);
                recyclerView.addItemDecoration(new ItemSpacingDecoration(spacing));
            }
        } catch (Exception ignored) {

        }

        placeholder = findViewById(R.id.placeholder);
        placeholder.setVisibility(View.GONE);

        data = new ImportedData();
        disposables = new CompositeDisposable();
        // Starts the first load; the list and placeholder stay empty until it returns.
        reloadInBackground();
    }

    /**
     * Context menus use the same item menu resource as the popups, and their choices are handled
     * in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.normalitemmenu, menu);
    }

    /**
     * Stores the menu so later inflateMenu calls can reach it, fills it with the normal menu, and
     * tints its icons with the theme colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu mymenu) {

        menu = mymenu;

        inflateMenu(menu, R.menu.normalmenu);
        if (menu != null) {
            int baseColor = Utility.resolveThemeColor(this, R.attr.myDrawableColor);
            MenuIconTinter.tintMenuIcons(this, menu, baseColor);
        }

        // return true so that the menu pop up is opened
        return true;
    }

    /**
     * Releases the banner ad view, then clears and disposes the composite, so a pending load
     * cannot call bindAdapter on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(null != adView) {
                adView.destroy();
            }
        } catch(Exception ignored) {
        }
        try {
            if(null != disposables) {
                disposables.clear();
                disposables.dispose();
            }
        } catch(Exception ignored) {
        }
    }

    /**
     * In selection mode, selectedNotes is rebuilt from the positions and selectedNote becomes the
     * first selected note. Outside it, selectedNote keeps whatever handleItemAction last set, or
     * null if it has not run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        super.onOptionsItemSelected(menuItem);

        if (selectionMode) {

            selectedNotes = new ArrayList();

            for (int i = 0; i < selectedPositions.size(); i++) {
                int pos = (int) selectedPositions.get(i);
                selectedNotes.add((TaskNotesDatabase.Note) data.taskList.get(pos));
                if (i == 0) {
                    selectedNote = (TaskNotesDatabase.Note) data.taskList.get(pos);
                }
            }

        }

        // Handle presses on the action bar menu items
        switch (menuItem.getItemId()) {
            // The home arrow follows the same path as the back button, so in selection mode it
            // only leaves the mode.
            case android.R.id.home:
                onBackPressed();
                return true;

            // When the list is empty, nothing happens. Otherwise the title shows the note count,
            // for example "restore 3?" with the localized word.
            case R.id.restore_all:

                if (data.taskList.size() == 0) {

                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder
                            .setTitle(String.format("%s %d?", getString(R.string.restore), data.taskList.size()))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The loop reads data.taskList as it is when OK is pressed,
                                    // not when the dialog was opened.
                                    for (TaskNotesDatabase.Note temp : (ArrayList<TaskNotesDatabase.Note>) data.taskList) {

                                        temp.restoreNote(temp.id);

                                        try {
                                            Utility.rescheduleReminders(trashActivity.this, temp.id);
                                        } catch (Exception ex) {
                                            Utility.handleException(ex);
                                        }
                                    }

                                    reloadInBackground();
                                    Toast.makeText(getApplicationContext(), getString(R.string.restored), Toast.LENGTH_LONG).show();


                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.show();
                }

                return true;

            // Deletes every loaded note after one confirmation. With an empty list, no dialog is
            // shown.
            case R.id.deleteall_notes:

                if (data.taskList.size() == 0) {

                } else {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                    builder
                            .setMessage(String.format("%s %d?", getString(R.string.delete_message), data.taskList.size()))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    for(TaskNotesDatabase.Note temp : (ArrayList<TaskNotesDatabase.Note>) data.taskList) {
                                        Utility.deleteNote(noteStore, trashActivity.this, temp);
                                    }

                                    reloadInBackground();
                                    Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();


                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.setTitle(getString(R.string.delete));
                    deleteDialog.show();
                }

                return true;


            // The toolbar delete acts on all selected notes in selection mode, and on selectedNote
            // otherwise.
            case R.id.delete_notes:
                if (selectionMode) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                    builder
                            .setMessage(String.format("%s %d?", getString(R.string.delete_message), selectedNotes.size()))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    for (int i = 0; i < selectedNotes.size(); i++) {
                                        TaskNotesDatabase.Note note = selectedNotes.get(i);
                                        Utility.deleteNote(noteStore, trashActivity.this, note);


                                    }
                                    Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();

                                    reloadInBackground();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.setTitle(getString(R.string.delete));
                    deleteDialog.show();
                } else {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                    builder
                            .setTitle(String.format("%s?", getString(R.string.delete)))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    Utility.deleteNote(noteStore, trashActivity.this, selectedNote);
                                    Toast.makeText(getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_LONG).show();

                                    reloadInBackground();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.show();
                }

                return true;
            // The toolbar restore uses the same scope rule as delete: the whole selection in
            // selection mode, else the single selectedNote.
            case R.id.moveto_notes:
                if (selectionMode) {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                    builder
                            .setTitle(String.format("%s %d?", getString(R.string.restore), selectedNotes.size()))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    for (int i = 0; i < selectedNotes.size(); i++) {
                                        TaskNotesDatabase.Note note = selectedNotes.get(i);
                                        note.restoreNote(note.id);

                                        try {
                                            Utility.rescheduleReminders(trashActivity.this, note.id);
                                        } catch (Exception ex) {
                                            Utility.handleException(ex);
                                        }

                                    }
                                    Toast.makeText(getApplicationContext(), getString(R.string.restored), Toast.LENGTH_LONG).show();

                                    reloadInBackground();

                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.show();
                } else {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

                    builder
                            .setTitle(String.format("%s?", getString(R.string.restore)))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    selectedNote.restoreNote(selectedNote.id);
                                    try {
                                        Utility.rescheduleReminders(trashActivity.this, selectedNote.id);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    Toast.makeText(getApplicationContext(), getString(R.string.restored), Toast.LENGTH_LONG).show();

                                    reloadInBackground();

                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Logs a screen view each time the screen returns to the foreground, not only when it is
     * created.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("Trash", "Trash");
    }
}
