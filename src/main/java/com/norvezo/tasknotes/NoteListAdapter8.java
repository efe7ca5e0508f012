/*
 * Binds a list of notes to RecyclerView rows, showing each note's effective reminder with an
 * on/off switch, status and type icons, colours, fonts and a trimmed title and body. Row views are
 * looked up once in NoteViewHolder. onCreateViewHolder wires handlers that do not depend on row
 * data and forward the holder's current position to the two listener interfaces, while bindNote
 * wires handlers that capture the bound note and reminder. A boolean array, selected, runs
 * parallel to notes and must keep the same length; the constructor, updateNotes and the deferred
 * removal in bindNote each rebuild or shift it together with the list. Toggling the switch goes
 * through updateNoteStatus, which either stores the reminder's enabled state and redraws the row
 * or opens the reminder editor.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import app.tasknotes.rx.RepoActions;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Declared with the raw RecyclerView.Adapter type, so onBindViewHolder receives a plain ViewHolder
 * and casts it, while onCreateViewHolder returns the narrower NoteViewHolder.
 */
public class NoteListAdapter8 extends RecyclerView.Adapter
{

    @Override
    public int getItemCount() {
        // A null list reports zero rows, although the constructor reads notes.size() and so needs
        // a non-null list to get this far.
        return notes!=null?notes.size():0;
    }

    /**
     * Receives taps on the menu icon, with the tapped view and the row position.
     */
    ItemMenuListener rowClickListener;

    /**
     * Receives taps and long presses from most row views: taps go to onCheckClicked and long
     * presses to onCheckChanged, both with the row's selection checkbox and its position.
     */
    CheckBoxListener actionListener;

    /**
     * Raw list whose elements bindNote casts to TaskNotesDatabase.Note; index i here corresponds
     * to selected[i].
     */
    ArrayList notes;
    private final Activity activity;
    private static int defaultTextColor;
    /**
     * When true, bindNote wires no editor-opening click handlers and disables the reminder switch.
     */
    private boolean readOnly;

    /**
     * Raised around bindNote's own setChecked call so that updateNoteStatus returns early instead
     * of treating the rebind as a user toggle. One flag serves all rows because binding runs on
     * the main thread and CompoundButton fires its change listener synchronously inside
     * setChecked.
     */
    boolean ignoreCheckChanges=false;

    /**
     * Clears each set flag and redraws only those rows, so unselected rows are not rebound; a null
     * array is a no-op. Example: with selected = {false, true, true}, only rows 1 and 2 get
     * notifyItemChanged.
     */
    public void clearSelection()
    {
         if (selected==null) return;
        for(int i=0;i<selected.length;i++)
        {
            if(selected[i])
            {
                selected[i] = false;
                notifyItemChanged(i);
            }
        }
    }


    /**
     * Used by bindNote to load each note's reminders and by updateNoteStatus to store the alarm
     * change.
     */
    TaskNotesDatabase database;
    /**
     * Creates the notification channels through ReminderHelper before any row binds, and sizes
     * selected to the initial list so that every row starts unselected; the caller's list is kept
     * by reference, not copied.
     */
    public NoteListAdapter8(Activity activity, ArrayList notes, TaskNotesDatabase database, ItemMenuListener rowClickListener, CheckBoxListener actionListener,  boolean readOnly)
    {
        this.activity = activity;
        this.database = database;
        this.readOnly = readOnly;

        ReminderHelper.initChannels(activity);

        this.notes = notes;
        selected = new boolean[notes.size()];
        Arrays.fill(selected, false);

        this.rowClickListener = rowClickListener;
        this.actionListener = actionListener;
    }


    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_entry_note, parent, false);
        final NoteViewHolder holder = new NoteViewHolder(view);

        // With a null actionListener, the views given this handler ignore taps.
        View.OnClickListener safeCheckClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    actionListener.onCheckClicked(holder.selectBox, pos);
                }
            }
        };
        // titleView is not in this list; it gets an equivalent handler further down, which
        // bindNote replaces with the editor handler in editable mode.
        holder.noteText.setOnClickListener(safeCheckClick);
        holder.bodyText.setOnClickListener(safeCheckClick);
        holder.divider.setOnClickListener(safeCheckClick);
        holder.typeIcon.setOnClickListener(safeCheckClick);
        holder.priorityIcon.setOnClickListener(safeCheckClick);
        holder.itemLayout.setOnClickListener(safeCheckClick);
        holder.reminderIcon.setOnClickListener(safeCheckClick);



        // Returns true in every case, consuming the long press so that no ordinary click follows
        // it.
        View.OnLongClickListener safeCheckLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener!= null) {
                    int pos = holder.getBindingAdapterPosition();
                    actionListener.onCheckChanged(holder.selectBox, pos);
                }
                return true;
            }
        };

        holder.titleView.setOnLongClickListener(safeCheckLongClick);
        holder.noteText.setOnLongClickListener(safeCheckLongClick);
        holder.bodyText.setOnLongClickListener(safeCheckLongClick);
        holder.divider.setOnLongClickListener(safeCheckLongClick);
        holder.typeIcon.setOnLongClickListener(safeCheckLongClick);
        holder.priorityIcon.setOnLongClickListener(safeCheckLongClick);
        holder.itemLayout.setOnLongClickListener(safeCheckLongClick);
        holder.statusIcon.setOnLongClickListener(safeCheckLongClick);
        holder.reminderIcon.setOnLongClickListener(safeCheckLongClick);


        // The menu icon is the only view routed to rowClickListener; a null listener or any other
        // exception goes to Utility.handleException instead of propagating.
        holder.menuIcon.setOnClickListener((View v)->{
            try {
                int pos = holder.getBindingAdapterPosition();
                rowClickListener.onItemClick(v, pos);
            } catch (Exception e) {
                Utility.handleException(e);
            }
        });

        holder.titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (actionListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    actionListener.onCheckClicked(holder.selectBox, pos);
                }
            }
        });

        // Keeps selected in step when the user ticks the checkbox. suppressCheck filters out
        // bindNote's own setChecked calls, and a holder at NO_POSITION (removed, or not yet laid
        // out) is ignored so that selected is never indexed with -1.
        holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ignore changes made while binding
                if (holder.suppressCheck) return;
                int position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // Only a real change redraws the row, so a rebind that reports the same value back
                // does nothing.
                if (selected[position] != isChecked) {
                    selected[position] = isChecked;
                    notifyItemChanged(position);
                }
            }
        });

        return holder;
    }

    /**
     * One flag per row, parallel to notes; bindNote reads selected[position], so the array's
     * length has to match notes.size().
     */
    boolean selected[];

    /**
     * A null array and positions at or past the end are ignored, and only a changed value redraws
     * the row.
     */
    public void setSelected(int position, boolean value)
    {
        if (selected ==null)return;
        if (position >= selected.length) return;
        if(selected[position] != value)
        {
            selected[position] = value;
            notifyItemChanged(position);
        }
    }

    /**
     * Replaces the list with a fresh copy of newNotes, so removals made later in bindNote leave
     * the caller's list untouched. It also updates the shared attachment cache Utility.cache3 for
     * the changed notes according to updateMode, and clears every selection because the old
     * indexes no longer match.
     */
    public void updateNotes(ArrayList newNotes, List changedNotesList, LoadNotesHelper.NoteChangeType updateMode)
    {
        notes = new ArrayList();
        notes.addAll(newNotes);
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, changedNotesList, updateMode);
        selected = new boolean[notes.size()];//rebuild
        Arrays.fill(selected, false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast relies on onCreateViewHolder being the only source of holders for this adapter.
        NoteViewHolder h = (NoteViewHolder) holder;

        bindNote(h, position);
    }

    /**
     * Fills one row from notes[position]. It finds the note's effective reminder; if there is
     * none, it schedules the row's removal and stops. Otherwise it wires per-note handlers,
     * applies colours, icons, text and fonts, and finally syncs the selection checkbox. Any
     * exception goes to Utility.handleException and can leave the row partly bound.
     */
    public void bindNote(NoteViewHolder holder, int position)
    {
        try {

            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) notes.get(position);

            // Reminders are read from the database on every bind, and ReminderHelper.findReminder
            // chooses among them; a null or empty list counts as having no reminder.
            ArrayList reminders = database.new Reminder().getByNoteId(note.id);

            TaskNotesDatabase.Reminder effectiveReminder = null;

            if (reminders != null && reminders.size() > 0) {
                effectiveReminder = ReminderHelper.findReminder(activity, reminders);
            }

            // A note with no effective reminder gets displayMode 0 and is dropped from this list.
            // The removal is posted to the row view so that it runs after the current bind,
            // because RecyclerView rejects structural notifications made while it is computing a
            // layout.
            if (effectiveReminder == null) {
                note.displayMode = 0;
                note.updateSyncedTimestamp();
                holder.itemView.post(() -> {
                    // The note is looked up again with indexOf because its index may have changed
                    // before the posted task runs; if the note is already gone, nothing happens.
                    int index = notes.indexOf(note);
                    if (index < 0) return;
                    notes.remove(index);
                    // selected is shortened in step with the list by copying the flags before and
                    // after index. Example: {a, b, c, d} with index 1 becomes {a, c, d}.
                    if (selected != null && index < selected.length) {
                        boolean[] shifted = new boolean[selected.length - 1];
                        System.arraycopy(selected, 0, shifted, 0, index);
                        System.arraycopy(selected, index + 1, shifted, index, selected.length - index - 1);
                        selected = shifted;
                    }
                    notifyItemRemoved(index);
                });
                return;
            }

            // Anonymous listeners can capture only effectively final locals, and effectiveReminder
            // is assigned twice above, so copies are taken here.
            TaskNotesDatabase.Reminder finalEffectiveReminder = effectiveReminder;

            // Opens reminderActivity for this note, passing its id and groupUid, with request code
            // 5 so that the result returns to the host activity. It then plays the slide
            // transition and calls RepoActions.exportOpenAsync.
            View.OnClickListener editBtnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", note.id);
                        bundle.putString("note_uid", note.groupUid);

                        Intent intent = new Intent(activity, reminderActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(activity, intent, 5);
                        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        RepoActions.exportOpenAsync();
                    }catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            };

            // In read-only mode none of these views opens the editor, and titleView keeps the
            // handler it was given in onCreateViewHolder.
            if (!readOnly) {
                holder.titleView.setOnClickListener(editBtnClick);
                holder.statusIcon.setOnClickListener(editBtnClick);
                holder.detailView.setOnClickListener(editBtnClick);
                holder.detailRow.setOnClickListener(editBtnClick);
                holder.subtitleView.setOnClickListener(editBtnClick);
                holder.thumbnail.setOnClickListener(editBtnClick);

                holder.leftPane.setOnClickListener(editBtnClick);
                holder.rightPane.setOnClickListener(editBtnClick);
                holder.middleRow.setOnClickListener(editBtnClick);
                holder.headerRow.setOnClickListener(editBtnClick);
                holder.footerRow.setOnClickListener(editBtnClick);
                holder.bottomRow.setOnClickListener(editBtnClick);
            }

            TaskNotesDatabase.Reminder localReminder = finalEffectiveReminder;
            // Replaced on every bind so that it captures this row's note and reminder; the
            // ignoreCheckChanges check happens inside updateNoteStatus, not here.
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        int pos = holder.getBindingAdapterPosition();
                        updateNoteStatus(isChecked, holder, localReminder, note, pos);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });

            // Selection decides the backgrounds of itemLayout, stripeLayout and noteText, and the
            // checkbox state at the end of this method. For unselected rows with Utility.flagQ2
            // off, note.deleted is used as a colour int; with flagQ2 on, the theme's
            // noteRowBackground attribute is used.
            boolean isRowSelected = selected[position];
            if(isRowSelected)
            {
                holder.itemLayout.setBackgroundColor(Utility.resolveThemeColor(activity, R.attr.selectedListForegroundPlain));
            }
            else
            {
                if (!Utility.flagQ2) {
                    holder.itemLayout.setBackgroundColor(note.deleted);
                } else {
                    int selectColor = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    holder.itemLayout.setBackgroundColor(selectColor);
                }
            }

            if(isRowSelected)
            {
                GradientDrawable borderDrawable = Utility.createGradientDrawable(Utility.resolveThemeColor(activity,R.attr.selectedListForegroundPlain),Utility.resolveThemeColor(activity,R.attr.selectedListForegroundPlain));
                holder.stripeLayout.setBackground(borderDrawable);
            }
            else {
                if(!Utility.flagQ2) {
                    GradientDrawable borderDrawable = Utility.createGradientDrawable(note.deleted, Color.WHITE);
                    holder.stripeLayout.setBackground(borderDrawable);
                }
                else
                {
                    int selectColor = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    holder.stripeLayout.setBackground(null);
                    holder.stripeLayout.setBackgroundColor(selectColor);
                }
            }

            // Attachment data is read through the shared Utility.cache3 map, keyed by note id. On
            // a miss it loads from Utility.loadNoteData and stores whatever comes back, provided
            // the cache exists. A failure here skips only the badge update, and the rest of the
            // row is still bound.
            try {
                NoteAttachments itemdata = null;
                if (Utility.cache3 != null && Utility.cache3.containsKey(note.id)) {
                    itemdata = (NoteAttachments) Utility.cache3.get(note.id);
                } else {
                    itemdata = Utility.loadNoteData(note.id);
                    if (Utility.cache3 != null) Utility.cache3.put(note.id, itemdata);
                }

                // The badge shows only when the entry's position is above zero.
                if (itemdata != null && itemdata.position > 0) {
                    holder.badgeIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeIcon.setVisibility(View.GONE);
                }
            }
            catch(Exception ex)
            {
                Utility.handleException(ex);
            }
            // A disable value of 1 shows the red status button; any other value shows the green
            // one.
            holder.statusIcon.setImageResource(effectiveReminder.disable.intValue() == 1 ? R.drawable.red_button : R.drawable.green_button);

            // checkedList takes precedence over rating, so a note with both above zero shows the
            // list icon.
            if(note.checkedList.intValue() > 0)
            {
                holder.reminderIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setImageResource(R.drawable.active_list);
            }
            else if(note.rating.intValue() > 0)
            {
                holder.reminderIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setImageResource(R.drawable.active_rating);
            }
            else
            {
                holder.reminderIcon.setVisibility(View.GONE);
            }

            if(isRowSelected)
            {
                holder.noteText.setBackgroundColor(Utility.resolveThemeColor(activity,R.attr.selectedListForegroundPlain));
            }
            else
            {
                if(!Utility.flagQ2) {
                    holder.noteText.setBackgroundColor(note.deleted);
                }
                else
                {
                    holder.noteText.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // The divider appears only when flagQ2 is on, coloured with note.deleted.
            if(Utility.flagQ2)
            {
                holder.divider.setBackgroundColor(note.deleted);
                holder.divider.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.divider.setVisibility(View.GONE);
            }

            // Under flagQ2, a note whose fontColor equals the settings default has its five text
            // views coloured by Utility.setErrorTextColor; in every other case, fontColor is
            // applied directly as a colour int.
            if (Utility.flagQ2 && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.noteText);
                Utility.setErrorTextColor(holder.titleView);
                Utility.setErrorTextColor(holder.bodyText);
                Utility.setErrorTextColor(holder.subtitleView);
                Utility.setErrorTextColor(holder.detailView);
            } else {
                holder.noteText.setTextColor(note.fontColor.intValue());
                holder.titleView.setTextColor(note.fontColor.intValue());
                holder.bodyText.setTextColor(note.fontColor.intValue());
                holder.subtitleView.setTextColor(note.fontColor.intValue());
                holder.detailView.setTextColor(note.fontColor.intValue());
            }

            // The switch shows on when disable is 0 and off for any other value.
            boolean checkbox = effectiveReminder.disable.intValue() == 0 ? true : false;
            effectiveReminder.playAlarm.intValue();
            effectiveReminder.showNotification.intValue();

            ignoreCheckChanges = true; // suppress listener
            holder.toggle.setChecked(checkbox);
            // Lowered immediately so that later user toggles reach updateNoteStatus.
            ignoreCheckChanges = false;

            // No re-enable branch is needed, because readOnly is assigned only in the constructor.
            if (readOnly)
                holder.toggle.setEnabled(false);

            // The formatted reminder fills three views: content goes to the title, label to the
            // subtitle, and a non-empty key to the detail row, which is hidden when the key is
            // null or empty.
            TextRecord record = ReminderHelper.toTextRecord(effectiveReminder, activity);

            holder.titleView.setText(record.getContent());
            holder.subtitleView.setText(record.getLabel());
            if (record.getKey() != null && record.getKey().length() > 0) {
                holder.detailRow.setVisibility(View.VISIBLE);
                holder.detailView.setText(record.getKey());
            } else {
                holder.detailRow.setVisibility(View.GONE);
            }

            holder.priorityIcon.setImageResource(IconEntry.getDrawableRes(note.noteIcon));

            // An alarmId of 1 shows the icon chosen by the pushpinType setting; any other value
            // hides the type icon.
            if (note.alarmId.intValue() == 1) {
                int iconId = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.typeIcon.setImageResource(iconId);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }

            // The priority icon image is set for every note, but the global hideNoteIcon setting
            // decides visibility: 0 shows it.
            if (Utility.currentSettings.hideNoteIcon.intValue() == 0)
                holder.priorityIcon.setVisibility(View.VISIBLE);
            else
                holder.priorityIcon.setVisibility(View.GONE);

            if (note.folderId.intValue() == 1) {
                holder.flagIcon.setVisibility(View.VISIBLE);
            } else {
                holder.flagIcon.setVisibility(View.GONE);
            }

            // The title line is filled only when fontSize is 0 and the title has non-blank text,
            // shortened by Utility.ellipsize to Utility.pageSize. Otherwise it is emptied, so a
            // recycled row does not keep an earlier title.
            if (note.fontSize.intValue() == 0 && note.title != null && note.title.trim().length() != 0) {
                String title = Utility.ellipsize(note.title, Utility.pageSize);
                holder.noteText.setText(title);
            } else {
                holder.noteText.setText("");
            }


            String body = null;

            // A body is built only for folderId 0. Newlines become ", " so that the body reads as
            // one line, and for rating 1 each ~ first becomes two spaces. Example: "milk\neggs"
            // gives "milk, eggs".
            if (note.folderId.intValue() == 0) {
                if (note.rating.intValue() == 1)
                    body = Utility.ellipsize(note.content.replace("~", "  ").replace("\n", ", "), Utility.pageSize).trim();
                else
                    body = Utility.ellipsize(note.content.replace("\n", ", "), Utility.pageSize).trim();
            }
            // An empty or missing body hides both bodyText and footerRow, leaving no blank row.
            if (body != null && body.length() > 0) {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.footerRow.setVisibility(View.VISIBLE);
                holder.bodyText.setText(body);
            } else {
                holder.bodyText.setText("");
                holder.bodyText.setVisibility(View.GONE);
                holder.footerRow.setVisibility(View.GONE);
            }

            // All five text views share the note's typeface and use note.archived as their size in
            // sp, the unit of setTextSize(float); the note text and title are bold.
            Typeface typeface = Utility.getTypefaceByName(note.font);
            holder.noteText.setTypeface(typeface, Typeface.BOLD);
            holder.noteText.setTextSize(note.archived.intValue());
            holder.bodyText.setTypeface(typeface);
            holder.bodyText.setTextSize(note.archived.intValue());

            holder.detailView.setTypeface(typeface);
            holder.detailView.setTextSize(note.archived.intValue());
            holder.subtitleView.setTypeface(typeface);
            holder.subtitleView.setTextSize(note.archived.intValue());
            holder.titleView.setTypeface(typeface, Typeface.BOLD);
            holder.titleView.setTextSize(note.archived.intValue());

            // The checkbox is visible only on selected rows. Its state is changed under
            // suppressCheck so that the holder's change listener neither writes back into selected
            // nor triggers another redraw.
            if(isRowSelected)
            {
                if (holder.selectBox.getVisibility() == View.GONE)
                    holder.selectBox.setVisibility(View.VISIBLE);

                if (!holder.selectBox.isChecked()) {
                    holder.suppressCheck = true;
                    holder.selectBox.setChecked(true);
                    holder.suppressCheck = false;
                }
            }
            else
            {
                if (holder.selectBox.getVisibility() == View.VISIBLE)
                    holder.selectBox.setVisibility(View.GONE);
                if (holder.selectBox.isChecked()) {
                    holder.suppressCheck = true;
                    holder.selectBox.setChecked(false);
                    holder.suppressCheck = false;
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Handles a user toggle of the reminder switch. Turning on a reminder whose time is still
     * ahead sets displayMode 1 and clears disable, marks the reminder unsynced, reschedules its
     * alarm through ReminderHelper.updateAlarm and redraws the row. Turning on one whose time has
     * passed opens reminderActivity instead and leaves the data unchanged. Turning off sets
     * displayMode 2 and disable 1, then updates the alarm the same way.
     */
    private void updateNoteStatus(boolean isEnabled,NoteViewHolder holder, TaskNotesDatabase.Reminder effectiveReminder,TaskNotesDatabase.Note note,int position) {
        try {

            // Returns during bindNote's own setChecked call, so binding never stores anything.
            if (ignoreCheckChanges) return;

            if (isEnabled) {
                // enabling a reminder in the past opens the editor instead
                if (effectiveReminder.dateTime.getTime() > new Date().getTime()) {
                    note.displayMode = 1;
                    note.updateSyncedTimestamp();
                    // Stores the same object back at its index, since the note was already changed
                    // in place.
                    notes.set(position, note);
                    effectiveReminder.disable = 0;
                    effectiveReminder.markUnsynced();
                    ReminderHelper.updateAlarm(database, effectiveReminder, note.id, activity);
                    notifyItemChanged(position);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", note.id);
                    bundle.putString("note_uid", note.groupUid);

                    Intent intent = new Intent(activity, reminderActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(activity, intent, 5);
                    activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    RepoActions.exportOpenAsync();
                }
            } else {
                note.displayMode = 2;
                note.updateSyncedTimestamp();
                notes.set(position, note);
                effectiveReminder.disable = 1;
                effectiveReminder.markUnsynced();
                ReminderHelper.updateAlarm(database, effectiveReminder, note.id, activity);
                notifyItemChanged(position);
            }

        }catch (Exception e) {
            Utility.handleException(e);
        }
    }

    // Logged wrapper around Activity.startActivityForResult
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        // Logs a fixed trace line first, then returns without starting anything when intent is
        // null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Looks up each row view once by id so that binding avoids repeated findViewById calls.
     * suppressCheck is raised by bindNote around its own selectBox.setChecked calls and read by
     * the checkbox listener set in onCreateViewHolder.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout itemLayout;
        public LinearLayout stripeLayout;
        public View divider;
        public ImageView typeIcon;
        public ImageView statusIcon;
        public ImageView thumbnail;
        public ImageView flagIcon;
        public ImageView priorityIcon;
        public TextView noteText;
        public TextView bodyText;
        public LinearLayout middleRow;
        public LinearLayout footerRow;
        public LinearLayout detailRow;
        public LinearLayout headerRow;
        public LinearLayout bottomRow;
        public ImageView menuIcon;
        public ImageView badgeIcon;
        public ImageView reminderIcon;
        public TextView titleView;
        public TextView subtitleView;
        public TextView detailView;
        public SwitchMaterial toggle;
        public CheckBox selectBox;
        public LinearLayout leftPane;
        public LinearLayout rightPane;
        public boolean suppressCheck = false;

        public NoteViewHolder(View view) {
            super(view);

            this.itemLayout = (LinearLayout) view.findViewById(R.id.itemlayout);
            this.stripeLayout = (LinearLayout) view.findViewById(R.id.stripelayout);
            this.divider = (View) view.findViewById(R.id.divider);
            this.typeIcon = (ImageView) view.findViewById(R.id.typeIcon);
            this.flagIcon = (ImageView) view.findViewById(R.id.flagIcon);
            this.priorityIcon = (ImageView) view.findViewById(R.id.priorityIcon);
            this.titleView = (TextView) view.findViewById(R.id.titleView);
            this.subtitleView = (TextView) view.findViewById(R.id.subtitleView);
            this.detailView = (TextView) view.findViewById(R.id.detailView);
            this.detailRow = (LinearLayout) view.findViewById(R.id.detailRow);
            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnailImage);
            this.statusIcon = (ImageView) view.findViewById(R.id.statusIcon);
            this.toggle = (SwitchMaterial) view.findViewById(R.id.toggleBtn);
            this.reminderIcon = (ImageView) view.findViewById(R.id.reminderIcon);
            this.noteText = (TextView) view.findViewById(R.id.noteText);
            this.bodyText = (TextView) view.findViewById(R.id.bodyText);
            this.menuIcon = (ImageView) view.findViewById(R.id.menuIcon);
            this.selectBox = (CheckBox) view.findViewById(R.id.selectBox);
            this.badgeIcon = (ImageView) view.findViewById(R.id.badgeIcon);
            this.leftPane = (LinearLayout) view.findViewById(R.id.leftpane);
            this.rightPane = (LinearLayout) view.findViewById(R.id.rightpane);
            this.middleRow = (LinearLayout) view.findViewById(R.id.middleRow);
            this.footerRow = (LinearLayout) view.findViewById(R.id.footerRow);
            this.headerRow = (LinearLayout) view.findViewById(R.id.headerRow);
            this.bottomRow = (LinearLayout) view.findViewById(R.id.bottomRow);

            // Writes the switch's default text colour into the adapter-wide static field, and each
            // new holder overwrites it.
            defaultTextColor = toggle.getTextColors().getDefaultColor();
        }
    }
}
