/*
 * Binds notes to fixed-height RecyclerView rows, each showing either a text preview or an
 * attachment thumbnail, along with the note's colours, pin, reminder and selection state. The
 * constructor and updateFromCache set items and call initSelectionState. That method sizes the
 * per-position arrays checkedStates, hasSpanFlags and spanInfos, and has refreshNotes derive
 * thumbnail fields from attachment data before the list goes to the AsyncListDiffer. bindItem
 * reads the differ's current list by position alongside those arrays, builds preview text lazily
 * and saves it on the Note with updateRow. It shares state with other code through Utility.cache,
 * Utility.cache3, Utility.exportEnabled and the static itemHeight.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import app.tasknotes.rx.TaskRunner;
import diff.NoteDiffCallback;
import upload.media.UploadItem;
import app.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.norvezo.tasknotes.CustomViews.ImageViewCenterBottom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoteListAdapter6 extends RecyclerView.Adapter {
    /**
     * A single StyleSpan instance, reused for the bold tag prefix of every image row's body text.
     */
    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    private final AppCompatActivity activity;
    private List items = null;
    /**
     * Row height in pixels. It is static, so every NoteViewHolder built after a constructor ran
     * reads the value that constructor computed; 180 stands only until then.
     */
    static int itemHeight = 180; 
    /**
     * Per-position flag, parallel to the id list, set by refreshNotes when a note has a
     * displayable image attachment; spanInfos holds that attachment at the same index.
     */
    private boolean[] hasSpanFlags = null;
    private AsyncListDiffer differ = new AsyncListDiffer(this, NoteDiffCallback.INSTANCE);
    ItemMenuListener moreClickListener;
    CheckBoxListener itemClickListener;
    /**
     * Selection per position, sized to the id list and recreated all false by each
     * initSelectionState call.
     */
    boolean[] checkedStates;
    private com.bumptech.glide.RequestManager glideManager;

    private UploadItem[] spanInfos = null;
    // 构造函数：接收Activity引用
    public NoteListAdapter6(AppCompatActivity activity, ArrayList items, ArrayList checkedItems,
                       ItemMenuListener moreClickListener,
                       CheckBoxListener itemClickListener,
                       com.bumptech.glide.RequestManager glideManager) {
        this.activity = activity;
        this.glideManager = glideManager;
        this.items = items;
        initSelectionState(checkedItems, null);
        this.moreClickListener = moreClickListener;
        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int minEdge = Math.min(dm.widthPixels, dm.heightPixels);
            // Half of the shorter screen edge after removing a sixteenth of it: for a 1080-pixel
            // edge, 1080/16 = 67, and (1080 - 67)/2 = 506.
            itemHeight = (minEdge - minEdge/16)/2;     
        }
        catch (Exception exc) {
            Utility.handleException(exc);
        }
        this.itemClickListener = itemClickListener;
    }

    // 加载图片到 ImageView
    private void loadImage(String column1, long stamp, ImageView pic, int noteId) {
        try {
            Uri path = Uri.parse(column1);
            // The memory cache is skipped and the stamp becomes the cache signature, so a changed
            // lastModified value forces a fresh load instead of a stale disk copy.
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontAnimate()
                    .dontTransform()
                    .priority(Priority.IMMEDIATE)
                    .signature(new ObjectKey(String.valueOf(stamp)));
            // The options are applied as defaults on the given request manager; if the load fails,
            // broken_image is shown instead.
            glideManager.applyDefaultRequestOptions(options)
                    .load(path).error(
                            com.bumptech.glide.Glide.with(activity)
                                    .load(R.drawable.broken_image))
                    .into(pic);
        }
        catch (Exception exc) {
            Utility.handleException(exc);
        }

    }

    /**
     * Rebuilds each note's thumbnail fields from its NoteAttachments. items holds the Integer ids
     * parallel to this.items. With ids null, every qualifying entry is handled. Otherwise only
     * entries whose id is in ids are handled, and their flags are cleared first so a note that
     * lost its image stops showing one.
     */
    private void refreshNotes(List items, List ids) {
        // Set once any note is rewritten, so the list is resubmitted only when something changed.
        boolean modified = false;
        try {
            for (int i = 0; i < items.size(); i++) {
                Integer item = (Integer)items.get(i);
                if (ids != null) {
                    if (!ids.contains(item)) {
                        continue;
                    }
                    // Clearing first means a note whose image attachment is gone ends with no flag
                    // or span info, because the loop below sets them only on a match.
                    hasSpanFlags[i] = false;
                    spanInfos[i] = null;
                }
                // An attachmentCount of -1 marks a note whose attachment fields were not derived
                // yet; while exportEnabled is set, every entry that reaches this test is derived
                // again.
                if (Utility.exportEnabled || ((TaskNotesDatabase.Note)this.items.get(i)).attachmentCount == -1) {
                    NoteAttachments state = null;
                    // With export and preview both on, cache3 is bypassed and overwritten with a
                    // fresh load; otherwise a cache3 hit is reused, and a miss is loaded and
                    // stored when the cache exists.
                    if (Utility.exportEnabled && Utility.showNotePreview) {
                        state = Utility.loadNoteData(item.intValue());
                        Utility.cache3.put(item, state); // 保存到缓存
                    }
                    else if (Utility.cache3 != null && Utility.cache3.containsKey(item)) {
                        state = (NoteAttachments)Utility.cache3.get(item);
                    }
                    else {
                        state = Utility.loadNoteData(item.intValue());
                        if (Utility.cache3 != null) Utility.cache3.put(item, state); // 保存到缓存
                    }
                    TaskNotesDatabase.Note note = (TaskNotesDatabase.Note)this.items.get(i);
                    // Fields are reset to their no-image defaults before filling, so a note with
                    // no qualifying attachment ends with revision 0 and no attachment name.
                    note.attachmentCount = Integer.valueOf(0);
                    note.revision = Integer.valueOf(0);
                    note.attachmentName = null;
                    note.reminderTime = -1L;
                    note.categoryId = -1;
                    if (state != null && state.position > 0) {
                        note.attachmentCount = Integer.valueOf(state.position);
                        ArrayList<UploadItem> attachments = state.items;
                        if (attachments != null && attachments.size() > 0) {
                            // The first attachment of type 1, 2, 6, 7 or 8 that exists and has a
                            // non-empty url wins. Revision 1 marks the note as having a thumbnail,
                            // and the url, lastModified and status are copied onto the note for
                            // bindItem.
                            for (UploadItem att :attachments) {
                                if ((att.type == 1 || att.type == 2 || att.type == 6 || att.type == 7 || att.type == 8)
                                        && att.exists) {
                                    if (att.url!=null && att.url.length()>0){
                                        hasSpanFlags[i] = true;
                                        spanInfos[i] = att;
                                        try {
                                            note.revision = Integer.valueOf(1);
                                            note.attachmentName = att.url;
                                            note.reminderTime = att.lastModified;
                                            note.categoryId = att.status;
                                        }
                                        catch (Exception exc) {
                                            Utility.handleException(exc);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The rewritten note is saved and stored back at the same index of this.items,
                    // the list the differ later receives.
                    note.updateRow();
                    this.items.set(i, note);
                    modified = true;
                }
            }
            // The export flag is one-shot: any pass that gets here clears it, even one that
            // changed nothing.
            Utility.exportEnabled = false;
            if (modified) {
                submitItems();
            }
        }
        catch (Exception exc) {
            Utility.handleException(exc);
        }
    }

    @Override
    public int getItemCount() {
        // The count and the items come from the list the differ last applied, not from this.items,
        // so they change only once a submitted list has been applied.
        return differ.getCurrentList().size();
    }

    @Override
    public long getItemId(int position) {
        TaskNotesDatabase.Note item = getItem(position);
        return item.id.intValue();
    }

    public TaskNotesDatabase.Note getItem(int position) {
        return (TaskNotesDatabase.Note) differ.getCurrentList().get(position);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_note, parent, false);
        NoteViewHolder holder = new NoteViewHolder(view);
        // Each listener looks up the position at click time, since the holder can move. It passes
        // getItemViewType(position), which returns the position itself.
        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    int position = holder.getBindingAdapterPosition();
                    itemClickListener.onCheckClicked(holder.checkBox, getItemViewType(position));
                }
            }
        };
        holder.summaryView.setOnClickListener(itemClick);
        holder.bodyView.setOnClickListener(itemClick);
        holder.titleView.setOnClickListener(itemClick);
        holder.divider.setOnClickListener(itemClick);
        holder.flagIcon.setOnClickListener(itemClick);
        holder.typeIcon.setOnClickListener(itemClick);
        holder.dateView.setOnClickListener(itemClick);
        holder.contentLayout.setOnClickListener(itemClick);
        holder.statusIcon.setOnClickListener(itemClick);
        holder.thumbnail.setOnClickListener(itemClick);
        holder.alarmIcon.setOnClickListener(itemClick);
        // A long press on the same views calls onCheckChanged instead, and returns true to consume
        // the event; menuIcon and checkBox are not included.
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    int position = holder.getBindingAdapterPosition();
                    itemClickListener.onCheckChanged(holder.checkBox, getItemViewType(position));
                }
                return true;
            }
        };
        holder.summaryView.setOnLongClickListener(longClick);
        holder.bodyView.setOnLongClickListener(longClick);
        holder.titleView.setOnLongClickListener(longClick);
        holder.divider.setOnLongClickListener(longClick);
        holder.flagIcon.setOnLongClickListener(longClick);
        holder.typeIcon.setOnLongClickListener(longClick);
        holder.dateView.setOnLongClickListener(longClick);
        holder.contentLayout.setOnLongClickListener(longClick);
        holder.statusIcon.setOnLongClickListener(longClick);
        holder.alarmIcon.setOnLongClickListener(longClick);
        holder.thumbnail.setOnLongClickListener(longClick);

        // The menu button passes the clicked view and the current position to moreClickListener;
        // exceptions are handled here instead of escaping the click.
        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int position = holder.getBindingAdapterPosition();
                    moreClickListener.onItemClick(v, position);
                }
                catch (Exception exc) {
                    Utility.handleException(exc);
                }
            }

        });


        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ignore changes made while binding
                if (holder.ignoreCheckChange) {
                    return;
                }
                int position = holder.getBindingAdapterPosition();
                // Positions that are unbound or past the end of the selection array are dropped.
                // The stored state changes only when it differs, and the row is then rebound so
                // its background and checkbox follow.
                if (position == RecyclerView.NO_POSITION || position >= checkedStates.length) {
                    return;
                }
                if (checkedStates[position] != isChecked) {
                    checkedStates[position] = isChecked;
                    notifyItemChanged(position);
                }
            }
        });


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoteViewHolder noteHolder = (NoteViewHolder) holder;
        bindItem(noteHolder, position);
    }

    public void submitItems() {
        // Hands this.items to the differ, which computes the changes with NoteDiffCallback off the
        // main thread before applying the list.
        differ.submitList(items);
    }

    public void updateFromCache(List items, ArrayList checkedItems, List idsToRemove, LoadNotesHelper.NoteChangeType changeType) {
        // Order matters. this.items and cache3 are updated before initSelectionState so
        // refreshNotes reads the new notes and states. The list is submitted to the differ again
        // after loadMergedMap reports back and Utility.cache is replaced, so bindItem's span
        // lookups see the merged map.
        this.items = items;
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, idsToRemove, changeType);
        initSelectionState(checkedItems, idsToRemove);
        // The callback submits the items passed to this call, even if a later call has replaced
        // this.items in the meantime.
        TaskRunner.loadMergedMapAsync(items, idsToRemove, new TaskRunner.MapCallback() {
            @Override
            public void onResult(HashMap map) {
                Utility.cache = map;
                differ.submitList(items);
            }
        });
    }

    public void clearSelection() {
        // Notifies only the rows that were checked, so unselected rows are not rebound; it does
        // nothing before the array exists.
        if (this.checkedStates != null) {
            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i]) {
                    checkedStates[i] = false;
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void setItemChecked(int position, boolean isChecked) {
        // Ignored when the array is missing, the position is at or past its end, or the state
        // already matches, so no redundant rebind happens.
        if(checkedStates!=null && position< checkedStates.length && checkedStates[position] != isChecked) {
            checkedStates[position] = isChecked;
            notifyItemChanged(position);
        }
    }

    /**
     * Renders one note: background, icons, text colours, preview text, and either a thumbnail or a
     * summary. Derived text is built on the first bind and saved on the Note, so later binds reuse
     * it. Everything runs inside one try, so an exception skips the rest of that row's binding.
     */
    public void bindItem(NoteViewHolder holder, int position) {
        try {

            TaskNotesDatabase.Note note = getItem(position);
            Typeface fontTypeface = Utility.getTypefaceByName(note.font);

            // tags holds the title shortened to Utility.pageSize; it is built and saved only while
            // it is still null.
            if (note.tags == null) {
                try {
                    note.tags = Utility.ellipsize(note.title, Utility.pageSize);
                    note.updateRow();
                    items.set(position, note);
                } catch (Exception exc) {
                    Utility.handleException(exc);
                }
            }
            holder.titleView.setTypeface(fontTypeface, Typeface.BOLD);
            holder.titleView.setText(note.tags);
            boolean checked = checkedStates[position];

            // Background, in order of precedence: the selection colour (solid, or a gradient from
            // that colour to itself), the theme row colour in colour-strip mode, or else the
            // note's own colour held in note.deleted.
            if (checked) {
                if (Utility.currentSettings.useGradientBackground.intValue() == 0) {
                    Utility.resetBackground(holder.container);
                    holder.container.setBackgroundColor(Utility.resolveThemeColor(activity, R.attr.item_selected_bg));
                }
                else {
                    GradientDrawable backgroundDrawable = Utility.createGradientDrawable(Utility.resolveThemeColor(activity, R.attr.item_selected_bg), Utility.resolveThemeColor(activity, R.attr.item_selected_bg));
                    holder.container.setBackground(backgroundDrawable);
                }
            }
            else if (Utility.colorStripMode) {
                Utility.resetBackground(holder.container);
                int background = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                holder.container.setBackgroundColor(background);
            }
            else if (Utility.currentSettings.useGradientBackground.intValue() == 0) {
                Utility.resetBackground(holder.container);
                holder.container.setBackgroundColor(note.deleted);
            }
            else {
                // The second gradient colour, -1, is opaque white as an ARGB int.
                GradientDrawable pic = Utility.createGradientDrawable(note.deleted, -1);
                holder.container.setBackground(pic);
            }

            if (note.checkedList.intValue() == 1) {
                holder.alarmIcon.setVisibility(View.VISIBLE);
                holder.alarmIcon.setImageResource(R.drawable.ic_action_todo);
            }
            else if (note.rating.intValue() == 1) {
                holder.alarmIcon.setVisibility(View.VISIBLE);
                holder.alarmIcon.setImageResource(R.drawable.ic_action_bookmark);
            }
            else {
                holder.alarmIcon.setVisibility(View.GONE);
            }

            // In colour-strip mode, the note colour appears only on the divider strip.
            if (Utility.colorStripMode) {
                holder.divider.setBackgroundColor(note.deleted);
                holder.divider.setVisibility(View.VISIBLE);
            }
            else {
                holder.divider.setVisibility(View.GONE);
            }

            // A row shows an image when the note has derived image fields (attachmentCount not -1
            // and revision 1) or refreshNotes flagged it. The same test returns below for the
            // content background and for the layout.
            if ((note.attachmentCount.intValue()!=-1 && note.revision.intValue() == 1) || this.hasSpanFlags[position]) {
                holder.titleView.setTextColor(Color.WHITE);
                if (Utility.colorStripMode && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                    Utility.setErrorTextColor(holder.bodyView);
                    Utility.setErrorTextColor(holder.dateView);
                }
                else {
                    holder.bodyView.setTextColor(note.fontColor.intValue());
                    holder.dateView.setTextColor(note.fontColor.intValue());
                }
            }
            else if (Utility.colorStripMode && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleView);
                Utility.setErrorTextColor(holder.summaryView);
                Utility.setErrorTextColor(holder.bodyView);
                Utility.setErrorTextColor(holder.dateView);
                holder.divider.setBackgroundColor(note.deleted);
            }
            else {
                holder.titleView.setTextColor(note.fontColor.intValue());
                holder.summaryView.setTextColor(note.fontColor.intValue());
                holder.bodyView.setTextColor(note.fontColor.intValue());
                holder.dateView.setTextColor(note.fontColor.intValue());
            }

            if ((note.attachmentCount.intValue()!=-1 && note.revision.intValue() == 1) || this.hasSpanFlags[position]) {
                // Colour 0 is fully transparent, leaving the content area of image rows without a
                // fill.
                holder.contentLayout.setBackgroundColor(0);
            }
            else if (checked) {
                holder.contentLayout.setBackgroundColor(Utility.resolveThemeColor(activity, R.attr.item_selected_bg));
            }
            else if (Utility.colorStripMode) {
                int background = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                holder.contentLayout.setBackgroundColor(background);
            }
            else {
                holder.contentLayout.setBackgroundColor(note.deleted);
            }

            // alarmId 1 marks a pinned note, and the pin drawable follows the pushpinType setting.
            if (note.alarmId.intValue() == 1) {
                int resource = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.flagIcon.setImageResource(resource);
                holder.flagIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.flagIcon.setVisibility(View.GONE);
            }


            // The repeat icon shows when a note has attachments but no thumbnail. For a note still
            // at -1 the count comes from cache3; otherwise it comes from attachmentCount, and
            // revision 1 hides the icon.
            try {
                if (note.attachmentCount.intValue()==-1) {
                    NoteAttachments state = (Utility.cache3 != null && Utility.cache3.containsKey(note.id)) 
                                            ? (NoteAttachments)Utility.cache3.get(note.id) : null;
                    if (state != null && state.position > 0) {
                        if (hasSpanFlags[position]) {
                            holder.repeatIcon.setVisibility(View.GONE);
                        }
                        else {
                            holder.repeatIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        holder.repeatIcon.setVisibility(View.GONE);
                    }
                }
                else if (note.attachmentCount.intValue() > 0) {
                    if (note.revision.intValue() == 1) {
                        holder.repeatIcon.setVisibility(View.GONE);
                    }
                    else {
                        holder.repeatIcon.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    holder.repeatIcon.setVisibility(View.GONE);
                }
            }
            catch (Exception exc) {
                Utility.handleException(exc);
            }

            // note.color holds the preview state: -1 means not built yet, 1 means the text in
            // location has span data in imagePath, and any other value means plain text in
            // location.
            SpannableString contentSpan;
            if (note.color.intValue() == -1) {
                // Styled content is parsed, cut to thumbnailSize, encoded into imagePath and
                // color, and saved; for a note with rating 1, each "~" is first replaced by two
                // spaces.
                if (Utility.hasSpanData(note.lastEditor)) {

                    SpannableString temp = Utility.parseStyledText(note.content, note.lastEditor );
                    Spannable fullSpan;
                    if(note.rating.intValue()==1){
                        fullSpan = Utility.replaceAllInSpannable(Utility.truncateSpannable(temp, Utility.thumbnailSize), "~", "  ");
                    }
                    else
                        fullSpan = Utility.truncateSpannable(temp, Utility.thumbnailSize);
                    SelectionState temp2 = Utility.encodeSpans(fullSpan, Utility.thumbnailSize);
                    note.imagePath = temp2.title;
                    note.color = temp2.getState();
                    note.hasFormatSpans = 1;
                    note.location = fullSpan.toString();
                    try {
                        note.updateRow();
                    }
                    catch (Exception exc) {
                        Utility.handleException(exc);
                    }
                    // The encoded state decides whether the saved text is parsed again with spans
                    // or shown plain.
                    if (note.color.intValue() == 1) {
                        contentSpan = Utility.parseStyledText(note.location, note.imagePath);
                    }
                    else {
                        contentSpan = new SpannableString(note.location);
                    }
                }
                else {
                    // Without span data the preview is plain ellipsized text, and setting color to
                    // 0 sends later binds straight to the plain-text branch.
                    String keyText="";
                    if(note.rating==1){
                        keyText = Utility.ellipsize(note.content != null ? note.content.replace("~", "  ") : null, Utility.thumbnailSize);
                        contentSpan = new SpannableString(keyText);
                    }
                    else{
                        keyText = Utility.ellipsize(note.content, Utility.thumbnailSize);
                        contentSpan = new SpannableString(keyText);
                    }
                    note.hasFormatSpans = 0;
                    note.lastEditor = "";
                    note.color = 0;
                    note.location = keyText;
                    try {
                        note.updateRow();
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            else if (note.color.intValue() == 1) {
                // Spans that loadMergedMapAsync placed in Utility.cache are used when present;
                // otherwise they are parsed from location and imagePath on every bind.
                if (Utility.cache != null && Utility.cache.containsKey(note.id)) {
                    contentSpan = (SpannableString)Utility.cache.get(note.id);
                }
                else {
                    contentSpan = Utility.parseStyledText(note.location, note.imagePath);
                }
            }
            else {
                contentSpan = new SpannableString(note.location);
            }
            String reminderText = null;
            TextRecord reminderRecord = null;
            // Any nonzero displayMode loads the note's reminders from the database during binding,
            // and ReminderHelper picks the one to show.
            if (note.displayMode.intValue() != 0) {
                TaskNotesDatabase db = TaskNotesDatabase.getInstance();
                ArrayList reminders = db.new Reminder().getByNoteId(note.id);
                TaskNotesDatabase.Reminder activeReminder = null;
                if (reminders != null && reminders.size() > 0) {
                    activeReminder = ReminderHelper.findReminder(activity, reminders);
                    if (activeReminder != null) {
                        reminderRecord = ReminderHelper.toTextRecord((TaskNotesDatabase.Reminder)activeReminder, activity);
                    }
                }
                reminderText = note.location;
                if (reminderText == null) {
                    reminderText = null;
                }
                if (activeReminder != null) {
                    // Only a direct reminder replaces the preview. For location "Buy milk",
                    // content "Mon 9:00", label "Weekly" and key "K1", the text is "Buy milk", two
                    // line separators, "Mon 9:00", then a line "Weekly", then the keycode title
                    // followed by " K1".
                    if (activeReminder.directReminder.intValue() == 1 && reminderRecord != null) {
                        String resolvedText = (reminderText == null) 
                                ? reminderRecord.getContent()
                                : reminderText + Utility.lineSeparator() + Utility.lineSeparator() + reminderRecord.getContent();
                        reminderText = resolvedText + "\n" + reminderRecord.getLabel();
                        if (reminderRecord.getKey() != null && reminderRecord.getKey().length() > 0) {
                            reminderText = String.format("%s\n%s %s", (new Object[]{reminderText, 
                                    activity.getString(R.string.title_keycode), reminderRecord.getKey()}));
                        }
                        contentSpan = new SpannableString(reminderText);
                    }
                }
            }

            boolean useReminderDate = false;
            // Only positive modes replace the date: 2 clears it and shows the alarm icon, while
            // other positive values show the reminder content with the notification icon. Zero or
            // negative modes show the modified date.
            if (note.displayMode.intValue() > 0) {
                if (note.displayMode.intValue() == 2) {
                    holder.dateView.setText("");
                    holder.statusIcon.setImageResource(R.drawable.ic_action_clock_alarm_on);
                }
                else {
                    holder.dateView.setText(reminderRecord != null ? reminderRecord.getContent() : "");
                    holder.statusIcon.setImageResource(R.drawable.ic_action_notification);
                }
                holder.statusIcon.setVisibility(View.VISIBLE);
                useReminderDate = true;
            }
            else {
                holder.statusIcon.setVisibility(View.GONE);
            }

            holder.summaryView.setVisibility(View.VISIBLE);
            if (!useReminderDate) {
                holder.dateView.setText(Utility.formatNoteDate(note.modifiedOn, activity));
            }

            // The checkbox shows only on selected rows. ignoreCheckChange is raised around
            // setChecked so the listener set in onCreateViewHolder does not write the change back
            // into checkedStates.
            if (checked) {
                if (holder.checkBox.getVisibility() == View.GONE) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                if (!holder.checkBox.isChecked()) {
                    holder.ignoreCheckChange = true;
                    holder.checkBox.setChecked(true);
                    holder.ignoreCheckChange = false;
                }
            }
            else {
                if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if (holder.checkBox.isChecked()) {
                    holder.ignoreCheckChange = true;
                    holder.checkBox.setChecked(false);
                    holder.ignoreCheckChange = false;
                }
            }


            if ((note.attachmentCount.intValue()!=-1 && note.revision.intValue() == 1) || this.hasSpanFlags[position]) {

                holder.summaryView.setVisibility(View.GONE);
                holder.typeIcon.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                // With no preview text, only the title shows. Otherwise the title becomes
                // INVISIBLE, keeping its space, and the body shows the tag line in bold followed
                // by the preview.
                if (contentSpan.toString().length() == 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.bodyView.setVisibility(View.GONE);
                    holder.dateView.setTextColor(Color.WHITE);
                }
                else {
                    holder.bodyView.setTypeface(fontTypeface);
                    // note.archived is used as the text size, in scaled pixels.
                    holder.bodyView.setTextSize(note.archived.intValue());
                    holder.titleView.setVisibility(View.INVISIBLE);
                    try {
                        int tagLength = note.tags.length();
                        if (tagLength > 0) {
                            String tagText = note.tags;
                            SpannableStringBuilder builder = new SpannableStringBuilder(tagText);
                            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the bold stays on the tag
                            // and does not spread to the appended text.
                            builder.setSpan(this.boldSpan, 0, tagLength, 33);
                            SpannableStringBuilder combinedSpannable = builder.append("\n").append(contentSpan);
                            holder.bodyView.setText(combinedSpannable);
                        }
                        else {
                            holder.bodyView.setText(contentSpan);
                        }
                    }
                    catch (Exception exc) {
                        Utility.handleException(exc);
                    }

                    holder.bodyView.setVisibility(View.VISIBLE);
                }
                // The image comes from the fields stored on the note when revision is 1, and
                // otherwise from the attachment refreshNotes kept in spanInfos.
                if (note.attachmentCount.intValue()!=-1 && note.revision.intValue() == 1) {
                    this.loadImage(note.attachmentName, note.reminderTime, holder.thumbnail, note.id);
                }
                else {
                    UploadItem span = this.spanInfos[position];
                    this.loadImage(span.url, span.lastModified, holder.thumbnail, note.id);
                }
            }
            else {

                // Text layout: the preview goes in the summary view with the note's font and size,
                // and the type icon follows the hideNoteIcon setting.
                holder.summaryView.setTypeface(fontTypeface);
                holder.summaryView.setTextSize(note.archived.intValue());
                holder.summaryView.setText(contentSpan);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.summaryView.setVisibility(View.VISIBLE);

                if (Utility.currentSettings.hideNoteIcon.intValue() == 0) {
                    int iconResource2 = IconEntry.getDrawableRes(note.noteIcon);
                    holder.typeIcon.setImageResource(iconResource2);
                    holder.typeIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.typeIcon.setVisibility(View.GONE);
                }
                holder.thumbnail.setVisibility(View.GONE);
                holder.bodyView.setVisibility(View.GONE);
            }
        }
        catch (Exception exc) {
            Utility.handleException(exc);
        }


    }

    private void initSelectionState(List ids, List removed) {
        try {
            // checkedStates is rebuilt on every call, so every update clears the selection.
            checkedStates = new boolean[ids.size()];
            // A partial refresh keeps the existing thumbnail flags and recomputes only the listed
            // ids; it is used only when the arrays still match the new size. Otherwise new arrays
            // are made and every entry is refreshed. On the first call removed is null, so the
            // null hasSpanFlags is not read.
            if (removed != null && hasSpanFlags.length == ids.size()) {
                refreshNotes(ids, removed);
            }
            else {
                hasSpanFlags = new boolean[ids.size()];
                spanInfos = new UploadItem[ids.size()];
                refreshNotes(ids, null);
            }
        }
        catch (Exception exc) {
            Utility.handleException(exc);
        }


    }

    // 实现 getItemViewType 返回位置
    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are not shared between positions, and the
        // click listeners rely on this value being the position.
        return position;
    }

    // ViewHolder 定义
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one row, each looked up once in the constructor.
         */
        public ConstraintLayout container;
        public TextView titleView;
        public TextView summaryView;
        public TextView bodyView;
        public ImageView typeIcon;
        public ImageView statusIcon;
        public ImageView alarmIcon;
        public ImageView flagIcon;
        public ImageView repeatIcon;
        public ImageViewCenterBottom thumbnail;
        public TextView dateView;
        public LinearLayout contentLayout;
        public View divider;
        public ImageView menuIcon;
        public CheckBox checkBox;
        /**
         * Raised by bindItem while it sets the checkbox, so the change listener ignores that
         * change.
         */
        public boolean ignoreCheckChange = false;
        public NoteViewHolder(View itemView) {
            super(itemView);
            // findViewById
            thumbnail = itemView.findViewById(R.id.img_groupe);
            bodyView = itemView.findViewById(R.id.tvContent);
            container = itemView.findViewById(R.id.item_container);
            contentLayout = itemView.findViewById(R.id.linear2);
            divider = itemView.findViewById(R.id.divider);
            titleView = itemView.findViewById(R.id.tvTitle);
            summaryView = itemView.findViewById(R.id.tvContentGroup);
            dateView = itemView.findViewById(R.id.tvDate);
            flagIcon = itemView.findViewById(R.id.imgFlag);
            typeIcon = itemView.findViewById(R.id.img_type);
            statusIcon = itemView.findViewById(R.id.img_status);
            alarmIcon = itemView.findViewById(R.id.img_alarm);
            repeatIcon = itemView.findViewById(R.id.img_repeat);
            menuIcon = itemView.findViewById(R.id.menu_popup);
            checkBox = itemView.findViewById(R.id.id_checkbox);
            try {
                // Forces the container to the shared itemHeight; when it has no layout params, new
                // ones with MATCH_PARENT width are created.
                ViewGroup.LayoutParams params = container.getLayoutParams();
                if (params != null) {
                    params.height = NoteListAdapter6.itemHeight;
                    container.setLayoutParams(params);
                }
                else {
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, NoteListAdapter6.itemHeight);
                    container.setLayoutParams(layoutParams);
                }
            }
            catch (Exception exc) {
                Utility.handleException(exc);
            }

        }


    }

}
