/*
 * Shows notes as RecyclerView rows and tracks which rows are selected in a boolean array kept
 * index-for-index with the item list. onCreateViewHolder wires listeners once per holder, and they
 * read the row's position only when an event fires. Taps and long presses on most row parts go to
 * the CheckBoxListener, and the more icon goes to the ItemMenuListener. Checkbox toggles update
 * the selection and rebind the row. bindNote draws each row from the note's fields, global Utility
 * settings and a shared attachment cache in Utility.cache3. replaceNotes swaps the list and resets
 * selection but sends no notification, so its caller must refresh the view.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoteListAdapter5 extends RecyclerView.Adapter {

    /**
     * Used to resolve theme colours and reminder labels during binding.
     */
    private final Activity activity;
    ItemMenuListener itemClickListener;
    CheckBoxListener itemActionListener;
    /**
     * Raw list whose elements bindNote casts to TaskNotesDatabase.Note.
     */
    ArrayList items;
    /**
     * One flag per item index; sized from items in the constructor and rebuilt by replaceNotes, so
     * items must be non-null when the adapter is built.
     */
    boolean[] selected;

    public NoteListAdapter5(Activity activity, ArrayList items, ItemMenuListener itemClickListener, CheckBoxListener itemActionListener) {
        this.activity = activity;
        this.items = items;

        selected = new boolean[items.size()];
        Arrays.fill(selected, false);

        this.itemClickListener = itemClickListener;
        this.itemActionListener = itemActionListener;
    }

    /**
     * Looks up the row's child views once so that each bind can reuse them.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public LinearLayout container;
        public View accentBar;
        public ImageView statusIcon;
        public ImageView countBadge;
        public ImageView categoryIcon;
        public ImageView flagIcon;
        public ImageView alarmIcon;
        public ImageView starIcon;
        public ImageView moreIcon;
        public CheckBox checkBox;
        // Set while the checkbox is changed from code so its listener ignores the change
        public boolean suppressCheckEvent = false;

        public NoteViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.rowContainer);
            titleView = itemView.findViewById(R.id.titleView);
            accentBar = itemView.findViewById(R.id.accentBar);
            statusIcon = itemView.findViewById(R.id.statusIcon);
            categoryIcon = itemView.findViewById(R.id.categoryIcon);
            flagIcon = itemView.findViewById(R.id.flagIcon);
            alarmIcon = itemView.findViewById(R.id.alarmIcon);
            starIcon = itemView.findViewById(R.id.starIcon);
            moreIcon = itemView.findViewById(R.id.moreIcon);
            checkBox = itemView.findViewById(R.id.checkBox);
            countBadge = itemView.findViewById(R.id.countBadge);
        }
    }

    /**
     * Only rows that were selected are notified, so unselected rows are not rebound.
     */
    public void clearSelection() {
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    selected[i] = false;
                    notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * A rebind is triggered only when the flag actually changes; positions at or past the array's
     * end are ignored.
     */
    public void setSelected(int position, boolean isSelected) {
        if (selected != null && position < selected.length) {
            if (selected[position] != isSelected) {
                selected[position] = isSelected;
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_list_row, parent, false);

        NoteViewHolder holder = new NoteViewHolder(itemView);

        // One listener instance serves every row part, and the position is read at click time
        // because the holder is reused for other rows.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemActionListener != null) {
                    int currentPosition = holder.getBindingAdapterPosition();
                    itemActionListener.onCheckClicked(holder.checkBox, currentPosition);
                }
            }
        };

        // The more icon, flag icon, badge and checkbox are not given this listener.
        holder.titleView.setOnClickListener(clickListener);
        holder.accentBar.setOnClickListener(clickListener);
        holder.statusIcon.setOnClickListener(clickListener);
        holder.categoryIcon.setOnClickListener(clickListener);
        holder.container.setOnClickListener(clickListener);
        holder.alarmIcon.setOnClickListener(clickListener);
        holder.starIcon.setOnClickListener(clickListener);

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemActionListener != null) {
                    int currentPosition = holder.getBindingAdapterPosition();
                    itemActionListener.onCheckChanged(holder.checkBox, currentPosition);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        };

        holder.titleView.setOnLongClickListener(longClickListener);
        holder.accentBar.setOnLongClickListener(longClickListener);
        holder.statusIcon.setOnLongClickListener(longClickListener);
        holder.categoryIcon.setOnLongClickListener(longClickListener);
        holder.container.setOnLongClickListener(longClickListener);
        holder.alarmIcon.setOnLongClickListener(longClickListener);
        holder.starIcon.setOnLongClickListener(longClickListener);

        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception raised while dispatching the menu tap is caught and dropped.
                try {
                    int currentPosition = holder.getBindingAdapterPosition();
                    itemClickListener.onItemClick(v, currentPosition);
                }catch (Exception e)
                {}
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (holder.suppressCheckEvent) return;

                int pos = holder.getBindingAdapterPosition();
                // The position is -1 when the holder is unbound, and it can exceed the array if
                // replaceNotes shrank it before a rebind.
                if (pos < 0 || pos >= selected.length) return;

                // notifyItemChanged rebinds the row, so its background and checkbox visibility
                // follow the new flag.
                if (selected[pos] != isChecked) {
                    selected[pos] = isChecked;
                    notifyItemChanged(pos);
                }
            }
        });

        return holder;
    }

    /**
     * The clone is a shallow copy, so later adds or removes on the caller's list do not change
     * items, while the note objects stay shared. The shared cache is updated from the change list,
     * and every row starts unselected.
     */
    public void replaceNotes(ArrayList notes, List changes, LoadNotesHelper.NoteChangeType changeType) {
        items = new ArrayList<>();
        items.addAll((ArrayList) notes.clone());
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, changes, changeType);
        selected = new boolean[items.size()];
        Arrays.fill(selected, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only NoteViewHolder instances.
        bindNote((NoteViewHolder) holder, position);
    }

    public void bindNote(NoteViewHolder holder, int position) {

        // Any failure in the bind is reported through handleException, and the row then keeps
        // whatever a previous bind left on its reused views.
        try {
            TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) items.get(position);
            // If selected is shorter than items, this throws and the outer catch handles it.
            boolean isSelected = selected[position];

            // Selected rows use the selectedCardColor theme colour for both gradient arguments.
            if (isSelected) {
                GradientDrawable gradientDrawable = Utility.createGradientDrawable(Utility.resolveThemeColor(activity, R.attr.selectedCardColor), Utility.resolveThemeColor(activity, R.attr.selectedCardColor));
                holder.container.setBackground(gradientDrawable);
            } else {
                // With flagQ2 off, the row background is a gradient built from note.deleted; with
                // it on, the row gets a plain theme colour and note.deleted colours the accent bar
                // instead.
                if (!Utility.flagQ2) {
                    GradientDrawable gradientDrawable = Utility.createGradientDrawable(note.deleted, -1);
                    holder.container.setBackground(gradientDrawable);
                } else {
                    int rowColor = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    holder.container.setBackground(null);
                    holder.container.setBackgroundColor(rowColor);
                }
            }

            try {
                NoteAttachments data = null;

                // The attachment data is looked up by note id, and on a miss it is loaded and
                // stored when the cache exists, so later binds of the same note skip the load.
                if (Utility.cache3 != null && Utility.cache3.containsKey(note.id)) {
                    data = (NoteAttachments) Utility.cache3.get(note.id);
                } else {
                    data = Utility.loadNoteData(note.id);
                    if (Utility.cache3 != null) {
                        Utility.cache3.put(note.id, data);
                    }
                }

                // The badge shows only when position is above zero; null data or zero hides it.
                if (data != null && data.position > 0) {
                    holder.countBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.countBadge.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }

            if (Utility.flagQ2) {
                holder.accentBar.setBackgroundColor(note.deleted);
                holder.accentBar.setVisibility(View.VISIBLE);
            } else {
                holder.accentBar.setVisibility(View.GONE);
            }

            // With flagQ2 on, titles in the default font colour get setErrorTextColor instead of
            // the note's own colour.
            if (Utility.flagQ2 && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleView);
            } else {
                holder.titleView.setTextColor(note.fontColor);
            }

            // The title size is taken from note.archived.
            holder.titleView.setTextSize(note.archived);

            Typeface typeface = Utility.getTypefaceByName(note.font);
            holder.titleView.setTypeface(typeface);

            holder.categoryIcon.setImageResource(IconEntry.getDrawableRes(note.noteIcon));

            // displayMode 2 shows the event-busy icon and any other positive value shows the alarm
            // icon; zero or negative values hide it.
            if (note.displayMode > 0) {
                holder.alarmIcon.setVisibility(View.VISIBLE);
                holder.alarmIcon.setImageResource(note.displayMode == 2 ? R.drawable.ic_event_busy : R.drawable.ic_alarm);
            } else {
                holder.alarmIcon.setVisibility(View.GONE);
            }

            // checkedList 1 takes priority over rating 1 because both use the same icon slot.
            if (note.checkedList == 1) {
                holder.starIcon.setVisibility(View.VISIBLE);
                holder.starIcon.setImageResource(R.drawable.ic_add_task);
            } else if (note.rating == 1) {
                holder.starIcon.setVisibility(View.VISIBLE);
                holder.starIcon.setImageResource(R.drawable.ic_star);
            } else {
                holder.starIcon.setVisibility(View.GONE);
            }

            // alarmId 1 shows the pushpin and always hides the category icon, whatever
            // hideNoteIcon is set to.
            if (note.alarmId == 1) {
                int resIconId = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.statusIcon.setImageResource(resIconId);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.categoryIcon.setVisibility(View.GONE);
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                if (Utility.currentSettings.hideNoteIcon == 0) {
                    holder.categoryIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.categoryIcon.setVisibility(View.GONE);
                }
            }

            if(note.folderId == 1)
            {
                holder.flagIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.flagIcon.setVisibility(View.GONE);
            }

            // The title source is chosen in order. A non-blank title is used when fontSize is 0;
            // otherwise content is used when folderId is 0; otherwise the text is empty. For
            // example, content "a\nb" becomes "a, b" before it is ellipsized to Utility.pageSize.
            if (note.fontSize == 0 && note.title != null && note.title.trim().length() > 0) {
                String result = Utility.ellipsize(note.title, Utility.pageSize);
                holder.titleView.setText(result);
            }
            else if(note.folderId == 0)
            {
                if(note.rating == 1)
                {
                    // When rating is 1, each "~" is also replaced by two spaces.
                    String shortContent = note.content.replace("~", "  ");
                    shortContent = shortContent.replace("\n", ", ");
                    String result = Utility.ellipsize(shortContent, Utility.pageSize);
                    holder.titleView.setText(result);
                }
                else {
                    String shortContent = note.content.replace("\n", ", ");
                    String result = Utility.ellipsize(shortContent, Utility.pageSize);
                    holder.titleView.setText(result);
                }
            }
            else
            {
                holder.titleView.setText("");
            }

            // For any non-zero displayMode, each bind queries the note's reminders from the
            // database.
            if(note.displayMode != 0) {
                TaskNotesDatabase instance = TaskNotesDatabase.getInstance();
                // A missing database instance throws here, and the outer catch handles it.
                Objects.requireNonNull(instance);
                ArrayList<TaskNotesDatabase.Reminder> reminders = instance.new Reminder().getByNoteId(note.id);

                TaskNotesDatabase.Reminder tag = null;
                if(reminders != null && reminders.size() > 0) {
                    tag = ReminderHelper.findReminder(activity, reminders);
                }

                // Only a reminder with directReminder 1 changes the title. A label L and text T
                // become "L - T", and blank text leaves just L.
                if (tag != null && tag.directReminder == 1) {
                    String prefix = ReminderHelper.toTextRecord(tag, activity).getLabel();
                    // This reads the text chosen above, so it must run after the title is set.
                    String content = holder.titleView.getText().toString().trim();
                    if (content.length() > 0) {
                        prefix += " - " + content;
                    }
                    holder.titleView.setText(prefix);
                }
            }

            // The checkbox is shown and checked only for selected rows. setChecked runs only when
            // the state differs, and suppressCheckEvent wraps it so the listener does not write
            // back to selected or trigger another rebind during the bind.
            if (isSelected) {
                if (holder.checkBox.getVisibility() == View.GONE) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }

                if (!holder.checkBox.isChecked()) {
                    holder.suppressCheckEvent = true;
                    holder.checkBox.setChecked(true);
                    holder.suppressCheckEvent = false;
                }
            } else {
                if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    holder.checkBox.setVisibility(View.GONE);
                }

                if (holder.checkBox.isChecked()) {
                    holder.suppressCheckEvent = true;
                    holder.checkBox.setChecked(false);
                    holder.suppressCheckEvent = false;
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
