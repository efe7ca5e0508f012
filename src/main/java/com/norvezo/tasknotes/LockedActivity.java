/*
 * Shows the locked notes in one RecyclerView and lets the user unlock or delete them. refreshList
 * loads the locked notes, sorted as the saved settings say, into the shared items list, then picks
 * an adapter and column count from the saved view setting. Adapter clicks call back with a
 * position, which opens a popup menu. That menu leads to showUnlockDialog or confirmDelete, and
 * both look up the note by its position in items. Unlocking compares a hash of the typed password
 * with each note's stored lockPassword, decrypts the matching notes with FileCipher and clears
 * their lock fields. Both actions end in refreshList so that positions keep lining up with the
 * rebuilt list.
 */
package com.norvezo.tasknotes;

import android.content.DialogInterface;
import app.tasknotes.rx.RepoActions;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.jetradar.desertplaceholder.DesertPlaceholder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the adapter listener interfaces so every adapter built in refreshList can report taps
 * and checkbox changes with a row position into items.
 */
public class LockedActivity extends LocalizationAppCompatActivity implements ItemMenuListener, CheckBoxListener {

    /**
     * Holds the notes currently shown, and is replaced as a whole on each refreshList call. Every
     * position passed back from an adapter or context menu is an index into this list, so it must
     * match what the RecyclerView displays.
     */
    private ArrayList items;
    private RecyclerView recyclerView;
    /**
     * Holds the note picked most recently through onItemMenuSelected, looked up by its position in
     * items.
     */
    private TaskNotesDatabase.Note selectedItem;
    private DesertPlaceholder placeholder;
    /**
     * Set in onCreate from TaskNotesDatabase.getInstance() before the first refreshList call,
     * which needs it to load settings and notes.
     */
    TaskNotesDatabase database;
    /**
     * Kept so that onDestroy can destroy the banner created in onCreate.
     */
    private MaxAdView adView;

    /**
     * Asks for confirmation in a dialog that holds a checkbox. Only the Yes button changes data:
     * it picks the delete path from the checkbox, reschedules and disables the note's reminders,
     * and refreshes the list.
     */
    private void confirmDelete(TaskNotesDatabase.Note item){
        final TaskNotesDatabase.Note note = item;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_task_delete, null);
        final CheckBox chkTrash = dialogView.findViewById(R.id.chkDeleteTask);
        builder.setView(dialogView);

        builder.setTitle(String.format("%s?", getString(R.string.delete)))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.addShortcut(LockedActivity.this, note);
                        // When the box is checked, the note goes through Utility.deleteNote.
                        // Otherwise only markDeleted runs, on a fresh Note object built for
                        // note.id.
                        boolean restored = chkTrash.isChecked();


                        if(restored) {
                            Utility.deleteNote(database, LockedActivity.this, note);
                        }
                        else{
                            TaskNotesDatabase.Note _note =  database.new Note();
                            _note.markDeleted(note.id);

                        }

                        // A failure while rescheduling is reported but does not stop the rest of
                        // the deletion.
                        try {
                            Utility.rescheduleReminders(LockedActivity.this, note.id);
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }

                        RepoActions.activityOpenAsync();
                        // Each reminder of the note is flagged with disable = 1, marked unsynced
                        // and has its alarm cancelled. Any exception here is swallowed, so the
                        // toast and refresh below still run.
                        try {
                            TaskNotesDatabase.Reminder reminder = database.new Reminder();
                            ArrayList<TaskNotesDatabase.Reminder> reminders = reminder.getByNoteId(note.id);
                            if (reminders != null && reminders.size() > 0) {
                                for (TaskNotesDatabase.Reminder rem : reminders) {
                                    rem.disable = 1;
                                    rem.markUnsynced();
                                    ReminderHelper.cancelAlarm(LockedActivity.this, rem.id);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.task_deleted), Toast.LENGTH_SHORT).show();


                        // Reloads items so the deleted note leaves the list and the positions of
                        // the later rows shift back to match.
                        refreshList();
                    }

                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the R.menu.main popup anchored to the tapped view. The chosen item is passed to
     * onItemMenuSelected together with the row position captured when the menu was opened.
     */
    private void showItemMenu(View view, final int position){
        try {
            // The wrapper applies the popup theme to the menu instead of the activity theme.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.Theme_App_PopupMenu);
            PopupMenu popup = new PopupMenu(wrapper, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.main, popup.getMenu());


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onItemMenuSelected(item, position);
                    return true;
                }
            });

            // Icons have to be forced on before show(), because the popup reads its settings at
            // that moment.
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Takes either a one-note list from the item menu or the whole items list from Unlock all. A
     * single typed password is tried against every note in it, and each note gets its own success
     * or failure toast.
     */
    private void showUnlockDialog(final List items){
        try {
            final dialog.TaskDialog dialog = new dialog.TaskDialog(this);
            // Opens the keyboard with the dialog, to go along with requestFocus on the password
            // field below.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setContentView(R.layout.dialog_password);
            try {
                // Makes the window background transparent so only the layout's own background
                // shows. A failure only keeps the default background.
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ignored) {
            }

            final TextInputEditText txtPassword = dialog.findViewById(R.id.txtPassword);
            app.analytics.AdBannerHelper.initDialogAd(dialog, this);
            txtPassword.requestFocus();

            ImageView btnCancel = dialog.findViewById(R.id.btnClose);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            });


            MaterialButton btnOk = dialog.findViewById(R.id.btnUnlk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();

                        // Notes are changed in place. The list may be the items field itself,
                        // which stays the same object for this whole loop, since refreshList only
                        // replaces the field after the loop ends.
                        for (Object obj : items) {
                            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) obj;
                            // A folderId of 0 is treated as an already unlocked note and skipped.
                            // The unlock below sets it to 0 for the same reason.
                            if (note.folderId == 0) {
                                continue;
                            }


                            // The trimmed input is joined to the note's attachmentUid before
                            // hashing, so the same password gives a different hash for each note.
                            // A match with lockPassword is the only check made.
                            String hash = Utility.md5Hex(txtPassword.getText().toString().trim() + note.attachmentUid);
                            if (hash.equals(note.lockPassword)) {
                                // The cipher is keyed with the matching hash, so only a correct
                                // password produces the key used for decrypting.
                                FileCipher dbOps = new FileCipher(LockedActivity.this, hash);
                                // A fontSize of 1 marks a note whose title was also encrypted. In
                                // both branches it is reset to 0 because the note is stored as
                                // plain text from now on.
                                if (note.fontSize == 1) {
                                    note.title = dbOps.decrypt(note.title);
                                    note.fontSize = 0;
                                } else {
                                    note.fontSize = 0;
                                }

                                note.content = dbOps.decrypt(note.content);
                                // A lastEditor that fails to decrypt is reported on its own, so
                                // the unlock still goes ahead.
                                try {
                                    note.lastEditor = dbOps.decrypt(note.lastEditor);
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }
                                // Clearing these fields removes the lock, and folderId 0 makes
                                // later passes skip this note.
                                note.folderId = 0;
                                note.favorite = 0;
                                note.lockPassword = "";
                                note.attachmentUid = "";

                                // The sanitized copy is the one whose synced timestamp is updated
                                // and whose id is used to reschedule reminders.
                                TaskNotesDatabase.Note _note = Utility.sanitizeNote(note);
                                _note.updateSyncedTimestamp();

                                try {
                                    Utility.rescheduleReminders(LockedActivity.this, _note.id);
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }

                                Toast.makeText(getApplicationContext(), getString(R.string.task_restored), Toast.LENGTH_SHORT).show();
                            } else {
                                // The failure toast joins two string resources. The second one is
                                // lower-cased to read as a single phrase.
                                Toast.makeText(getApplicationContext(), String.format("%s %s", getString(R.string.password_invalid), getString(R.string.archived).toLowerCase()), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Reloads the list so unlocked notes drop out of it. The dialog was
                        // already dismissed at the start of the click, so the second dismiss has
                        // no visible effect.
                        refreshList();
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });

            dialog.show();
        }
        catch (Exception ignored){

        }
    }


    /**
     * Rebuilds items and the adapter from the saved settings. Each view setting picks an adapter
     * class and a column count for MyGridLayoutManager.
     */
    public void refreshList() {
        TaskNotesDatabase.Settings2 setting = database.new Settings2();
        ArrayList settings = setting.loadAll();
        // Expects the settings table to hold at least one row. Only the first row is used, for
        // sorting and for choosing the view.
        TaskNotesDatabase.Settings2 sett = (TaskNotesDatabase.Settings2) settings.get(0);

        TaskNotesDatabase.Note note = database.new Note();
        // Sorts descending only when sortDesc is exactly 1.
        items = note.loadLockedNotes(sett.sortSetting, sett.sortDesc == 1);

        try {
            // Shows the empty-state placeholder when no locked notes were loaded, and hides it
            // otherwise. A failure on either side is only reported.
            if (items.size() == 0) {
                try {
                    placeholder.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            } else {
                try {
                    placeholder.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // Each case sets a new adapter over the same items object, so positions reported by the
        // adapter index straight into items.
        switch (sett.viewSetting) {
            case "ListView":

                recyclerView.setVisibility(View.VISIBLE);

                ArrayList items_ = items;
                // ListView uses NoteListAdapter5 and one column, and passes this activity as both
                // listeners.
                NoteListAdapter5 lAdapter = new NoteListAdapter5(this, items_, this, this);
                MyGridLayoutManager mLayoutMnagerList = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(mLayoutMnagerList);
                recyclerView.setAdapter(lAdapter);

                break;

            case "FullView":
                recyclerView.setVisibility(View.VISIBLE);
                ArrayList items_8 = items;
                TaskNotesDatabase db2_8 = database;
                RequestManager glideMgr2_8 = Glide.with(this);
                FullViewAdapter adapter_8 = new FullViewAdapter(this, items_8, this, db2_8, this, glideMgr2_8);
                MyGridLayoutManager mLayoutMnager_8 = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(mLayoutMnager_8);
                recyclerView.setAdapter(adapter_8);
                break;

            case "SmallTilesView":
                recyclerView.setVisibility(View.VISIBLE);
                ArrayList items_6 = items;
                TaskNotesDatabase db_6 = database;
                RequestManager glideMgr_6 = Glide.with(this);
                NoteListAdapter9 adapter_6 = new NoteListAdapter9(this, items_6, this, db_6, this, glideMgr_6);
                // SmallTilesView is the only layout built with 3 as the second MyGridLayoutManager
                // argument. The list layouts use 1 and the tile layouts use 2.
                MyGridLayoutManager mLayoutMnager_6 = new MyGridLayoutManager(this, 3, 1, false);
                recyclerView.setLayoutManager(mLayoutMnager_6);
                recyclerView.setAdapter(adapter_6);
                break;

            // Four view settings share one setup: NoteListAdapter11 with Glide and 2 as the column
            // argument.
            case "SmartPhotoView":
            case "PhotoContentView":
            case "TilesView":
            case "PhotoTilesView":
                recyclerView.setVisibility(View.VISIBLE);
                ArrayList items_5 = items;
                RequestManager glideMgr_5 = Glide.with(this);
                NoteListAdapter11 adapter_5 = new NoteListAdapter11(this, items_5, this, this, glideMgr_5);
                MyGridLayoutManager mLayoutMnager_5 = new MyGridLayoutManager(this, 2, 1, false);
                recyclerView.setLayoutManager(mLayoutMnager_5);
                recyclerView.setAdapter(adapter_5);
                break;

            case "RemindersView":


                recyclerView.setVisibility(View.VISIBLE);
                // RemindersView first refreshes the reminders, then keeps only notes whose
                // displayMode is not 0.
                ReminderHelper.refreshReminders(this);
                // Walks backwards so that a removal never shifts an index not yet visited. With
                // displayMode values [0, 1, 0], index 2 is removed, index 1 is kept and index 0 is
                // removed, which leaves just the middle note.
                for (int i_ = items.size() - 1; i_ >= 0; i_--) {
                    TaskNotesDatabase.Note currNote = (TaskNotesDatabase.Note) items.get(i_);
                    if (currNote.displayMode == 0) {
                        items.remove(i_);
                    }
                }
                // Sorts the filtered list in place with NoteComparator before it is handed to the
                // adapter.
                Collections.sort(items, new NoteComparator(this));
                ArrayList items_7 = items;
                TaskNotesDatabase db_7 = database;
                NoteListAdapter8 adapter_7 = new NoteListAdapter8(this, items_7, db_7, this, this, true);
                MyGridLayoutManager mLayoutMnager_7 = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(mLayoutMnager_7);
                recyclerView.setAdapter(adapter_7);

                break;


            case "GroupsView":
                recyclerView.setVisibility(View.VISIBLE);
                ArrayList items_2 = items;
                RequestManager glideMgr_2 = Glide.with(this);
                NoteListAdapter11 adapter_2 = new NoteListAdapter11(this, items_2, this, this, glideMgr_2);
                MyGridLayoutManager mLayoutMnager_2 = new MyGridLayoutManager(this, 2, 1, false);
                recyclerView.setLayoutManager(mLayoutMnager_2);
                recyclerView.setAdapter(adapter_2);
                break;


            case "BigTilesView":
                recyclerView.setVisibility(View.VISIBLE);
                ArrayList items_list_ = items;
                TaskNotesDatabase db2_list = database;
                RequestManager glideMgr2_ = Glide.with(this);
                TaskListAdapter adapter_list = new TaskListAdapter(this, items_list_, this, db2_list, this, glideMgr2_);
                MyGridLayoutManager mLayoutMnager_list = new MyGridLayoutManager(this, 1, 1, false);
                recyclerView.setLayoutManager(mLayoutMnager_list);
                recyclerView.setAdapter(adapter_list);
                break;

            // For any other view setting, the RecyclerView keeps whatever adapter it already had,
            // even though items has just been reloaded.
            default:
                break;
        }
    }

    /**
     * Tapping a row opens the item popup menu instead of opening the note.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        showItemMenu(itemView, position);
    }

    /**
     * Changing a row's checkbox also opens the popup menu, anchored to the checkbox.
     */
    @Override
    public void onCheckChanged(CheckBox view, int position) {
        showItemMenu(view, position);
    }



    /**
     * Checkbox clicks are ignored here. Checkbox changes are handled in onCheckChanged.
     */
    @Override
    public void onCheckClicked(CheckBox view, int position) {

    }

    /**
     * Handles the popup menu choices. Exceptions, such as a position no longer present in items,
     * are reported and the method still returns true.
     */
    public boolean onItemMenuSelected(MenuItem item, int position){

        try {
            // Stores the note at this position in selectedItem, taken from the current items list.
            selectedItem = (TaskNotesDatabase.Note) items.get(position);

            switch (item.getItemId()) {
                case R.id.full:
                    ArrayList list_ = new ArrayList();
                    list_.add(selectedItem);
                    // The dialog shows without blocking, so this refreshList runs before any
                    // password is typed. The OK handler refreshes again after decrypting.
                    showUnlockDialog(list_);
                    refreshList();
                    return true;

                case R.id.delete:
                    confirmDelete(selectedItem);
                    return true;

                default:
                    // Any other item goes to the default context-item handling.
                    return super.onContextItemSelected(item);
            }
        }
        catch (Exception ex){
            Utility.handleException(ex);
        }


        return true;
    }

    /**
     * Always reports RESULT_OK to the caller with an empty intent, then finishes with a scale-out
     * animation.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();

        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.sd_activity_no_movement, R.anim.sd_activity_scale);
    }

    /**
     * Handles the same unlock and delete items as onItemMenuSelected, for menus opened through
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Requires that the menu came from an AdapterView, because its AdapterContextMenuInfo
        // supplies the position used in items.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) items.get(info.position);

        switch (item.getItemId()) {
            case R.id.full:
                ArrayList list_ = new ArrayList();
                list_.add(note);
                showUnlockDialog(list_);
                refreshList();

                return true;

            case R.id.delete:


                confirmDelete(note);



                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Sets up the themed toolbar, the database, the banner ad, and the RecyclerView with its
     * spacing, then fills the list once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout picks it up.
        ThemeHelper.applyTheme(this, true);

        setContentView(R.layout.activity_locked);

        setTitle(getString(R.string.archive));
        Toolbar toolbar = findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // Resizes the toolbar title to 18sp through its first child, which is expected to be a
        // TextView. If it is not, the failure is only reported.
        try {
            ((TextView) toolbar.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(this, toolbar);

        // Must be assigned before refreshList at the end of this method, which reads settings and
        // notes through it.
        database = TaskNotesDatabase.getInstance();

        // The returned view is kept in adView so that onDestroy can release it.
        adView = app.analytics.AdBannerHelper.initBannerAd(this);

        RepoActions.activityOpenAsync();



        recyclerView = findViewById(R.id.recyclerView);

        try {
            // Adds the spacing decoration only when none is present, so the item margins are never
            // applied twice.
            if (recyclerView.getItemDecorationCount() == 0) {
                // Create a dimension value in pixels from device-specific density-independent pixels
                int itemOffsetInPixels = (int)  getResources().getDimension(R.dimen.sd_list_item_margin_sides);
                ItemSpacingDecoration itemSpacingDecoration = new ItemSpacingDecoration(itemOffsetInPixels);
                recyclerView.addItemDecoration(itemSpacingDecoration);
            }
        } catch (Exception ignored) {
        }

        placeholder = findViewById(R.id.placeholder);
        // Starts hidden. refreshList then shows it if no locked notes are loaded.
        placeholder.setVisibility(View.GONE);
        refreshList();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Inflates the activity_locked menu and tints its icons with a color that
     * Utility.resolveThemeColor looks up from the theme.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu men) {
        Bundle bundle = getIntent().getExtras();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_locked, men);

        if (men != null) {
            MenuIconTinter.tintMenuIcons(this, men, Utility.resolveThemeColor(this, 2130968892));
        }
        return true;
    }

    /**
     * Releases the banner ad view after the activity is torn down. Any error while destroying it
     * is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Handles Unlock all and the toolbar home button. All other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.unlockAll) {
            // With no locked notes, Unlock all does nothing and shows no dialog.
            if(items.size() == 0) return true;

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

            // The title carries the note count, for example the unlock_tasks text followed by "
            // 3?" when three notes are listed.
            builder.setTitle(String.format("%s %d?", getString(R.string.unlock_tasks), items.size()))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the items field itself, so the password dialog tries every
                            // note currently listed.
                            showUnlockDialog(items);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        // The toolbar up arrow follows the same path as Back, including RESULT_OK and the exit
        // animation.
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs a screen view named "Locked" each time the screen comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        app.analytics.AnalyticsLogger.logScreenView("Locked", "Locked");
    }
}
