/*
 * Binds a list of notes to RecyclerView rows and tracks which rows are selected. selectedFlags
 * runs parallel to noteList by index and is rebuilt whenever the list is replaced. Note
 * attachments are looked up by note id in the shared Utility.cache3 and loaded on a miss. Rows are
 * refreshed through notifyItemChanged, mostly posted on handler so the refresh runs after the
 * current callback. Listeners set once per holder in onCreateViewHolder resolve the row position
 * when the event fires, while bindNote reapplies every view's state from the note and the global
 * Utility settings.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FullViewAdapter extends RecyclerView.Adapter {
    private final AppCompatActivity activity;
    private RequestManager requestManager;
    /**
     * Holds TaskNotesDatabase.Note objects; bindNote casts each element, so any other type ends
     * that row's bind in its catch.
     */
    ArrayList noteList;
    ItemMenuListener itemClickListener;
    CheckBoxListener actionListener;
    TaskNotesDatabase noteStore = null;
    /**
     * One flag per noteList index; it must be as long as noteList, because bindNote and the
     * checkbox listener index it directly by adapter position.
     */
    boolean[] selectedFlags;
    /**
     * Built with the no-argument Handler constructor, so posted work runs on the looper of the
     * thread that created the adapter.
     */
    Handler handler;

    public FullViewAdapter(AppCompatActivity activity, ArrayList items, ItemMenuListener clickListener, TaskNotesDatabase noteStore, CheckBoxListener listener, RequestManager requestManager) {
        this.activity = activity;
        this.requestManager = requestManager;
        this.handler = new Handler();
        this.noteList = items;
        this.noteStore = noteStore;
        // items must not be null here, since its size sets the selection array, even though
        // getItemCount tolerates a null noteList.
        this.selectedFlags = new boolean[items.size()];
        Arrays.fill(selectedFlags, false);
        this.itemClickListener = clickListener;
        this.actionListener = listener;
    }

    @Override
    public int getItemCount() {
        return noteList != null ? noteList.size() : 0;
    }

    /**
     * Notifies only the rows whose flag was set, and calls notifyItemChanged directly rather than
     * through handler as setItemSelected does.
     */
    public void clearSelection() {
        if (selectedFlags != null) {
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i]) {
                    selectedFlags[i] = false;
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void setItemSelected(int position, boolean selected) {
        // A missing array or a position past its end is ignored.
        if (selectedFlags == null || position >= selectedFlags.length) return;
        // A refresh is posted only on an actual change; the rebind then shows or hides the row's
        // checkbox from the new flag.
        if (selectedFlags[position] != selected) {
            selectedFlags[position] = selected;
            // Posting defers notifyItemChanged past the current callback, since RecyclerView
            // throws if notified while it is computing a layout or scrolling.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemChanged(position);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoteViewHolder noteHolder = (NoteViewHolder) holder;
        bindNote(noteHolder, position);
    }

    /**
     * Replaces noteList with a copy of list, so adding to or removing from the caller's list no
     * longer changes the adapter's. It merges cacheItems into Utility.cache3 according to type and
     * resets every selection flag to false at the new length. It sends no change notification
     * itself.
     */
    public void updateNotes(ArrayList list, List cacheItems, LoadNotesHelper.NoteChangeType type) {
        this.noteList = new ArrayList();
        this.noteList.addAll((ArrayList) list.clone());
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, cacheItems, type);
        selectedFlags = new boolean[noteList.size()];
        Arrays.fill(selectedFlags, false);
    }

    /**
     * Applies every visual property in a fixed order, and some later steps overwrite earlier ones;
     * for example, reminder text replaces the detail text set from the content. Because holders
     * are recycled, each branch sets both the shown and the hidden state of its views.
     */
    public void bindNote(NoteViewHolder holder, int position) {
        // Any exception skips the remaining steps and goes to Utility.handleException, leaving
        // those views as the recycled holder last showed them.
        try {
            TaskNotesDatabase.Note item = (TaskNotesDatabase.Note) noteList.get(position);
            // Only 1 means collapsed; any other value shows the expand area.
            if (item.collapsed == 1) {
                holder.expandButton.setImageResource(R.drawable.expand_more);
                holder.expandArea.setVisibility(View.GONE);
            } else {
                holder.expandButton.setImageResource(R.drawable.expand_less);
                holder.expandArea.setVisibility(View.VISIBLE);
            }
            // A fresh listener per bind captures this position and holder, so a toggle refreshes
            // whichever position the row had when it was last bound.
            holder.expandButton.setOnClickListener(new CheckToggleListener(this, item, position, holder));
            boolean selected = selectedFlags[position];
            // Selected rows use colorSurface for both gradient arguments. Unselected rows use
            // item.deleted as the color with white unless Utility.useSystemFont is set; in that
            // case the theme's noteRowBackground is applied as a plain color.
            if (selected) {
                int backgroundColor = Utility.resolveThemeColor(activity, R.attr.colorSurface);
                GradientDrawable dr = Utility.createGradientDrawable(backgroundColor, Utility.resolveThemeColor(activity, R.attr.colorSurface));
                holder.backgroundLayout.setBackground(dr);
            } else {
                if (!Utility.useSystemFont) {
                    GradientDrawable dr = Utility.createGradientDrawable(item.deleted, Color.WHITE);
                    holder.backgroundLayout.setBackground(dr);
                } else {
                    int color = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    holder.backgroundLayout.setBackground(null);
                    holder.backgroundLayout.setBackgroundColor(color);
                }
            }

            try {
                NoteAttachments state = null;
                // Attachments come from the cache by note id; on a miss they are loaded with
                // Utility.loadNoteData and stored, so later binds of the same note skip the load.
                if (Utility.cache3 != null && Utility.cache3.containsKey(item.id)) {
                    state = (NoteAttachments) Utility.cache3.get(item.id);
                } else {
                    state = Utility.loadNoteData(item.id);
                    if (Utility.cache3 != null) Utility.cache3.put(item.id, state);
                }
                // No attachments, or a position of zero or less, hides both the alarm icon and the
                // sub-list. Otherwise the sub-list preview shows only when previews are on and
                // folderId is not 1, and in the other case the alarm icon shows instead.
                if (state == null || state.position <= 0) {
                    holder.alarmIcon.setVisibility(View.GONE);
                    holder.subList.setVisibility(View.GONE);
                } else {
                    if (!Utility.showNotePreview || item.folderId == 1) {
                        holder.subList.setVisibility(View.GONE);
                        holder.alarmIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subList.setVisibility(View.VISIBLE);
                        bindSubList(holder.checkBox, holder.subList, state, position, item);
                        holder.alarmIcon.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // displayMode 2 shows the flag drawable, 1 or any other positive value shows the
            // reminder drawable, and 0 or below hides the icon.
            if (item.displayMode > 0) {
                holder.reminderIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setImageResource(item.displayMode == 2 ? R.drawable.flag : R.drawable.reminder);
            } else {
                holder.reminderIcon.setVisibility(View.GONE);
            }
            // checkedList takes precedence, so a note with both checkedList and rating equal to 1
            // shows the checked drawable, not the star.
            if (item.checkedList == 1) {
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.flagIcon.setImageResource(R.drawable.checked);
            } else if (item.rating == 1) {
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.flagIcon.setImageResource(R.drawable.star_fill);
            } else {
                holder.flagIcon.setVisibility(View.GONE);
            }

            // Dividers appear only under Utility.useSystemFont and take item.deleted as their
            // color.
            if (Utility.useSystemFont) {
                holder.dividerTop.setBackgroundColor(item.deleted);
                holder.dividerTop.setVisibility(View.VISIBLE);
                holder.dividerBottom.setBackgroundColor(item.deleted);
                holder.dividerBottom.setVisibility(View.VISIBLE);
            } else {
                holder.dividerTop.setVisibility(View.GONE);
                holder.dividerBottom.setVisibility(View.GONE);
            }
            // A note still using the settings' default font color gets Utility.setErrorTextColor
            // under useSystemFont; any other color, or useSystemFont off, applies item.fontColor
            // to all three texts.
            if (Utility.useSystemFont && item.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleText);
                Utility.setErrorTextColor(holder.detailText);
                Utility.setErrorTextColor(holder.infoText);
            } else {
                holder.titleText.setTextColor(item.fontColor);
                holder.detailText.setTextColor(item.fontColor);
                holder.infoText.setTextColor(item.fontColor);
            }
            Typeface cached = Utility.getTypefaceByName(item.font);
            // One typeface serves both texts, with the title set bold.
            holder.titleText.setTypeface(cached, Typeface.BOLD);
            holder.detailText.setTypeface(cached);
            // Uses the same selection and useSystemFont rules as the background layout above,
            // applied to the container as flat colors.
            if (selected) {
                int bgColor = Utility.resolveThemeColor(activity, R.attr.colorSurface);
                holder.container.setBackgroundColor(bgColor);
            } else {
                if (!Utility.useSystemFont) {
                    holder.container.setBackgroundColor(item.deleted);
                } else {
                    int color = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    holder.container.setBackgroundColor(color);
                }
            }
            // TextView.setTextSize(float) reads the value as scaled pixels, so an item.archived of
            // 14 gives 14sp text.
            holder.titleText.setTextSize(item.archived);
            holder.detailText.setTextSize(item.archived);
            holder.categoryIcon.setImageResource(IconEntry.getDrawableRes(item.noteIcon));
            // When fontSize is 1 the lock icon shows and the title text is cleared.
            if (item.fontSize == 1) {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.titleText.setText("");
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.titleText.setText(item.title);
            }
            // rating 1 is checked before checkedList, and only it replaces each '~' with two
            // spaces, so "a~b" shows as "a  b". In every branch a non-empty lastEditor is passed
            // with the content to Utility.parseStyledText; otherwise the content is shown
            // unchanged.
            if (item.rating == 1) {
                if (item.lastEditor == null || item.lastEditor.equals("")) {
                    holder.detailText.setText(item.content != null ? item.content.replace("~", "  ") : null);
                } else {
                    holder.detailText.setText(Utility.replaceAllInSpannable(Utility.parseStyledText(item.content, item.lastEditor), "~", "  "));
                }
            } else if (item.checkedList == 1) {
                if (item.lastEditor == null || item.lastEditor.equals("")) {
                    holder.detailText.setText(item.content);
                } else {
                    CharSequence charSequence = Utility.parseStyledText(item.content, item.lastEditor);
                    holder.detailText.setText(charSequence);
                }
            } else {
                if (item.lastEditor == null || item.lastEditor.equals("")) {
                    holder.detailText.setText(item.content);
                } else {
                    CharSequence charSequence = Utility.parseStyledText(item.content, item.lastEditor);
                    holder.detailText.setText(charSequence);
                }
            }

            // Reminders are queried from the database on each bind of a note with non-zero
            // displayMode. Only a chosen reminder with directReminder 1 and a text record rewrites
            // the detail text; otherwise the text set above stays.
            if (item.displayMode != 0) {
                TaskNotesDatabase db = TaskNotesDatabase.getInstance();
                ArrayList listReminders = db.new Reminder().getByNoteId(item.id);
                TaskNotesDatabase.Reminder latest = null;
                TextRecord record = null;
                if (listReminders != null && listReminders.size() > 0) {
                    latest = ReminderHelper.findReminder(activity, listReminders);
                    if (latest != null) {
                        record = ReminderHelper.toTextRecord(latest, activity);
                    }
                }
                // Null content stays null, so a note without content starts from the record's
                // content alone.
                String descript = item.content != null ? item.content : null;
                if (latest != null && latest.directReminder == 1 && record != null) {
                    // The layout is content, a blank line and the record content, then the label
                    // on its own line. When the key is non-empty, the account-key label and key
                    // follow. The result is a plain String, so any styling set earlier is
                    // replaced.
                    descript = descript == null ? (record.getContent()) : (descript + Utility.lineSeparator() + Utility.lineSeparator() + record.getContent());
                    descript += "\n" + record.getLabel();
                    if (record.getKey() != null && record.getKey().length() > 0) {
                        descript += String.format("\n%s %s", activity.getString(R.string.account_key), record.getKey());
                    }
                    holder.detailText.setText(descript);
                }
            }

            // alarmId 1 shows the thumbnail with the pushpin drawable chosen by
            // Utility.currentSettings.pushpinType.
            if (item.alarmId == 1) {
                int type = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.thumbnail.setImageResource(type);
                holder.thumbnail.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnail.setVisibility(View.GONE);
            }
            // hideNoteIcon 0 shows the category icon; any other value hides it.
            if (Utility.currentSettings.hideNoteIcon == 0) {
                holder.categoryIcon.setVisibility(View.VISIBLE);
            } else {
                holder.categoryIcon.setVisibility(View.GONE);
            }

            // folderId 1 swaps the detail text for the repeat icon; the same value also suppressed
            // the sub-list preview above.
            if (item.folderId == 1) {
                holder.repeatIcon.setVisibility(View.VISIBLE);
                holder.detailText.setVisibility(View.GONE);
            } else {
                holder.detailText.setVisibility(View.VISIBLE);
                holder.repeatIcon.setVisibility(View.GONE);
            }

            // Builds five label and value pairs separated by commas; the last pair puts the
            // lowercased note label before item.noteLength, and the ten placeholders match the ten
            // arguments.
            holder.infoText.setText(String.format("%s %s, %s %s, %s %s, %s %s, %s %s"
                    , activity.getString(R.string.created)
                    , Utility.formatNoteDate(item.createdOn, activity)
                    , activity.getString(R.string.modified)
                    , Utility.formatNoteDate(item.modifiedOn, activity)
                    , activity.getString(R.string.locked)
                    , item.locked
                    , activity.getString(R.string.group)
                    , (item.groupId), activity.getString(R.string.note).toLowerCase()
                    , item.noteLength));

            // The checkbox mirrors selectedFlags: it is visible and checked when selected, hidden
            // and unchecked otherwise. suppressListener is raised around setChecked so the
            // holder's change listener returns at once, instead of writing the flag back and
            // posting another refresh for this same row.
            if (selected) {
                if (holder.checkBox.getVisibility() == View.GONE) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                if (!holder.checkBox.isChecked()) {
                    holder.suppressListener = true;
                    holder.checkBox.setChecked(true);
                    holder.suppressListener = false;
                }
            } else {
                if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if (holder.checkBox.isChecked()) {
                    holder.suppressListener = true;
                    holder.checkBox.setChecked(false);
                    holder.suppressListener = false;
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fullview_item, parent, false);
        final NoteViewHolder holder = new NoteViewHolder(v);
        // Taps on the row's views pass the checkbox and position to onCheckClicked. The position
        // can be RecyclerView.NO_POSITION while the row is pending removal, and it is passed on as
        // is.
        View.OnClickListener checkClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    actionListener.onCheckClicked(holder.checkBox, pos);
                }
            }
        };
        holder.detailText.setOnClickListener(checkClick);
        holder.titleText.setOnClickListener(checkClick);
        holder.dividerTop.setOnClickListener(checkClick);
        holder.thumbnail.setOnClickListener(checkClick);
        holder.categoryIcon.setOnClickListener(checkClick);
        holder.container.setOnClickListener(checkClick);
        holder.subList.setOnClickListener(checkClick);
        holder.reminderIcon.setOnClickListener(checkClick);
        holder.flagIcon.setOnClickListener(checkClick);
        holder.infoText.setOnClickListener(checkClick);

        // Long presses go to onCheckChanged and return true, consuming the event even when no
        // listener is set, so no click follows the long press.
        View.OnLongClickListener checkLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    actionListener.onCheckChanged(holder.checkBox, pos);
                }
                return true;
            }
        };
        holder.detailText.setOnLongClickListener(checkLongClick);
        holder.titleText.setOnLongClickListener(checkLongClick);
        holder.dividerTop.setOnLongClickListener(checkLongClick);
        holder.thumbnail.setOnLongClickListener(checkLongClick);
        holder.categoryIcon.setOnLongClickListener(checkLongClick);
        holder.container.setOnLongClickListener(checkLongClick);
        holder.reminderIcon.setOnLongClickListener(checkLongClick);
        holder.flagIcon.setOnLongClickListener(checkLongClick);
        holder.infoText.setOnLongClickListener(checkLongClick);

        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, including one from a null itemClickListener, is discarded without
                // being reported.
                try {
                    int pos = holder.getBindingAdapterPosition();
                    itemClickListener.onItemClick(v, pos);
                } catch (Exception ex) {
                }
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes made by bindNote under suppressListener and events for rows that
                // are no longer bound.
                if (holder.suppressListener) return;
                int bindingAdapterPosition = holder.getBindingAdapterPosition();
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return;
                // The flag is written only on a real change; the posted refresh rebinds the row so
                // the checkbox visibility follows the flag.
                if (selectedFlags[bindingAdapterPosition] != isChecked) {
                    selectedFlags[bindingAdapterPosition] = isChecked;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyItemChanged(bindingAdapterPosition);
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }
                    });
                }
            }
        });

        return holder;
    }

    /**
     * Builds a new NoteListAdapter and horizontal LinearLayoutManager on every bind. Empty or null
     * state.items hides the sub-list, even though bindNote made it visible just before this call.
     */
    private void bindSubList(CheckBox checkBox, RecyclerView subList, NoteAttachments state, int position, TaskNotesDatabase.Note item) {
        try {
            if (state.items != null && state.items.size() != 0) {
                subList.setVisibility(View.VISIBLE);
            } else {
                subList.setVisibility(View.GONE);
            }
            NoteListAdapter subAdapter = new NoteListAdapter(checkBox, activity, state, item, position, true, requestManager);
            subList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            subList.setAdapter(subAdapter);
        } catch (Exception err) {
            Utility.handleException(err);
        }
    }

    /**
     * Looks up each child view once per inflated row; bindNote and the listeners set in
     * onCreateViewHolder reach the views through these fields.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        public View dividerTop;
        public View dividerBottom;
        public ImageView thumbnail;
        public LinearLayout container;
        public LinearLayout backgroundLayout;
        public LinearLayout expandArea;
        public ImageView expandButton;
        public TextView titleText;
        public TextView detailText;
        public TextView infoText;
        public ImageView reminderIcon;
        public ImageView flagIcon;
        public ImageView categoryIcon;
        public ImageView lockIcon;
        public ImageView repeatIcon;
        public ImageView moreIcon;
        public CheckBox checkBox;
        public ImageView alarmIcon;
        public RecyclerView subList;
        /**
         * Raised by bindNote while it calls setChecked, so the checkbox listener ignores that
         * programmatic change.
         */
        public boolean suppressListener = false;

        public NoteViewHolder(View v) {
            super(v);
            dividerTop = v.findViewById(R.id.dividerTop);
            dividerBottom = v.findViewById(R.id.dividerBottom);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            container = (LinearLayout) v.findViewById(R.id.container);
            backgroundLayout = (LinearLayout) v.findViewById(R.id.backgroundLayout);
            expandArea = (LinearLayout) v.findViewById(R.id.expandArea);
            expandButton = (ImageView) v.findViewById(R.id.expandButton);
            titleText = (TextView) v.findViewById(R.id.title);
            detailText = (TextView) v.findViewById(R.id.detail);
            infoText = (TextView) v.findViewById(R.id.info);
            reminderIcon = (ImageView) v.findViewById(R.id.pin);
            flagIcon = (ImageView) v.findViewById(R.id.checked);
            categoryIcon = (ImageView) v.findViewById(R.id.categoryIcon);
            lockIcon = (ImageView) v.findViewById(R.id.lock);
            repeatIcon = (ImageView) v.findViewById(R.id.repeat);
            moreIcon = (ImageView) v.findViewById(R.id.more);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            alarmIcon = (ImageView) v.findViewById(R.id.pinAlarm);
            subList = (RecyclerView) v.findViewById(R.id.subList);
            subList.setOnTouchListener(new RecyclerTapListener(subList));
            subList.setHasFixedSize(true);
            subList.setItemViewCacheSize(20); // Set the number of items to cache outside of the screen
            subList.setDrawingCacheEnabled(true);
            subList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            RecyclerView.ItemAnimator animator = subList.getItemAnimator();
            // Turning off change animations stops the sub-list from cross-fading its items when
            // they are notified as changed.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
        }
    }
}
