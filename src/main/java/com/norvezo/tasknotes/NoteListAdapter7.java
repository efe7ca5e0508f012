/*
 * Shows notes as rows in a RecyclerView, with either styled preview text or a thumbnail of the
 * note's first previewable attachment. The constructor and updateNotes both go through
 * prepareItems, which sizes the per-position selection and attachment arrays from imageList.
 * prepareItems then calls loadAttachments, which writes the attachment fields into noteList and,
 * if any row changed, submits noteList to the AsyncListDiffer. Binding reads rows from the
 * differ's current list, but it also writes cached preview and tag values back into noteList at
 * the same index. Because of this, noteList, imageList, selected and attachmentFlags must stay
 * index-aligned with the displayed list.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import app.tasknotes.rx.TaskRunner;
import upload.media.UploadItem;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;


import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import diff.NoteDiffCallback;

import app.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NoteListAdapter7 extends RecyclerView.Adapter {
    private final AppCompatActivity activity;

    /**
     * Working copy of the rows, cast to TaskNotesDatabase.Note wherever it is used;
     * loadAttachments and bindNote replace entries in place by index, and submit hands this list
     * to the differ.
     */
    private List noteList = null;
    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    ItemMenuListener clickListener;
    CheckBoxListener checkListener;
    private com.bumptech.glide.RequestManager requestManager;
    /**
     * Per-position selection flags, recreated empty by every prepareItems call, so any list update
     * also drops the current selection.
     */
    boolean[] selected;
    /**
     * True at index i when loadAttachments found a previewable attachment for row i; bindNote then
     * shows the thumbnail instead of text.
     */
    private boolean[] attachmentFlags = null;

    /**
     * The attachment chosen for each flagged row, read by bindNote when the note's own attachment
     * fields were not filled.
     */
    private UploadItem[] attachments = null;

    /**
     * Holds the list actually displayed; getItemCount and getNote read from it, and the list diff
     * runs off the main thread.
     */
    private AsyncListDiffer differ = new AsyncListDiffer<>(this, NoteDiffCallback.INSTANCE);
    /**
     * Row height in pixels used by every holder created afterwards; it is static, so the last
     * constructed adapter's screen-based value applies to all instances.
     */
    static int thumbnailSize = 180;

    /**
     * Caches the row's child views and forces the container to the shared thumbnailSize height
     * when the holder is created.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView thumbnail;
        public ConstraintLayout container;
        public LinearLayout row;
        public View divider;
        public TextView titleText;
        public TextView contentText;
        public TextView dateText;
        public ImageView attachmentIcon;
        public ImageView noteIcon;
        public ImageView arrowIcon;
        public ImageView priorityIcon;
        public ImageView badge;
        public ImageView menuButton;
        public CheckBox checkBox;

        // Set while the checkbox is changed from code so the listener ignores it
        public boolean suppressCheck = false;

        public NoteViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.thumbnail);
            container = itemView.findViewById(R.id.container);
            row = itemView.findViewById(R.id.row);
            divider = itemView.findViewById(R.id.divider);
            titleText = itemView.findViewById(R.id.titleText);
            contentText = itemView.findViewById(R.id.contentText);
            dateText = itemView.findViewById(R.id.dateText);
            attachmentIcon = itemView.findViewById(R.id.attachmentIcon);
            noteIcon = itemView.findViewById(R.id.noteIcon);
            arrowIcon = itemView.findViewById(R.id.arrowIcon);
            priorityIcon = itemView.findViewById(R.id.priorityIcon);
            badge = itemView.findViewById(R.id.badge);
            menuButton = itemView.findViewById(R.id.moreButton);
            checkBox = itemView.findViewById(R.id.checkbox);

            // The height is read when the holder is built, so a later change to thumbnailSize only
            // affects newly created holders.
            try {
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                if (layoutParams  != null) {
                    layoutParams.height = thumbnailSize;
                    container.setLayoutParams(layoutParams);
                } else {
                    // An inflated view can lack layout params, so full-width params with the fixed
                    // height are supplied instead.
                    AbsListView.LayoutParams absParams = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            thumbnailSize
                    );
                    container.setLayoutParams(absParams);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
    }

    public NoteListAdapter7(AppCompatActivity activity, ArrayList noteList, ArrayList imageList, ItemMenuListener clickListener, CheckBoxListener checkListener, com.bumptech.glide.RequestManager requestManager) {
        this.activity = activity;
        this.requestManager = requestManager;
        this.noteList = noteList;

        // The per-position arrays must exist before any bind; this call also submits noteList to
        // the differ when at least one row gets attachment data.
        prepareItems(imageList, null);

        this.clickListener = clickListener;

        try {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int minScreenSize = Math.min(screenWidth, screenHeight);

            // Half the shorter screen side minus a sixteenth of it, using integer division; for
            // 1080x1920 this gives 1080/16 = 67, then (1080 - 67) / 2 = 506.
            thumbnailSize = (minScreenSize - minScreenSize / 16) / 2;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        this.checkListener = checkListener;
    }

    /**
     * Loads the image from the given URI into the view, falling back to the placeholder drawable
     * on a load error.
     */
    private void loadImage(String imageUrl, long lastModified, ImageView imageView) {
        try {
            Uri uri = Uri.parse(imageUrl);
            // The signature is built from lastModified, so a changed file gets a new cache key
            // while the disk cache keeps the decoded resource; the memory cache is skipped.
            RequestOptions options = ((RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) (new RequestOptions()).skipMemoryCache(true)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).dontAnimate()).dontTransform()).priority(Priority.IMMEDIATE)).signature(new ObjectKey(String.valueOf(lastModified))));
            this.requestManager.applyDefaultRequestOptions(options).load(uri).error(Glide.with(this.activity).load(R.drawable.placeholder)).into(imageView);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * imageList holds the note ids, and index i in it matches index i in noteList and in the
     * attachment arrays. With a refreshList, only the ids it contains are reset and reloaded; with
     * null, every row is considered.
     */
    private void loadAttachments(List imageList, List refreshList) {
        try {
            boolean assignComplete = false;

            for (int i = 0; i < imageList.size(); ++i) {
                Integer noteId = (Integer) imageList.get(i);
                // Rows being refreshed lose their old thumbnail first, so a note whose attachment
                // was removed falls back to text.
                if (refreshList != null) {
                    if (!refreshList.contains(noteId)) {
                        continue;
                    }

                    this.attachmentFlags[i] = false;
                    this.attachments[i] = null;
                }

                // An attachmentCount of -1 marks a note whose attachment data has not been
                // computed yet; once it is processed the count becomes zero or more, and the row
                // is skipped next time unless exportEnabled forces a pass.
                if (Utility.exportEnabled || ((TaskNotesDatabase.Note) this.noteList.get(i)).attachmentCount == -1) {
                    NoteAttachments data = null;
                    // With both flags set, the data is always reloaded and overwrites the cache
                    // entry, instead of being read from cache3.
                    if (Utility.exportEnabled && Utility.showNotePreview) {
                        data = Utility.loadNoteData(noteId);
                        Utility.cache3.put(noteId, data);
                    } else if (Utility.cache3 != null && Utility.cache3.containsKey(noteId)) {
                        data = (NoteAttachments) Utility.cache3.get(noteId);
                    } else {
                        data = Utility.loadNoteData(noteId);
                        if (Utility.cache3 != null) {
                            Utility.cache3.put(noteId, data);
                        }
                    }

                    // The note's attachment fields are cleared first, so a note without a matching
                    // attachment ends with a count of 0, revision 0 and no thumbnail source.
                    TaskNotesDatabase.Note listItem = (TaskNotesDatabase.Note) this.noteList.get(i);
                    listItem.attachmentCount = 0;
                    listItem.revision = 0;
                    listItem.attachmentName = null;
                    listItem.reminderTime = -1L;
                    listItem.categoryId = -1;

                    // data.position carries the attachment count. For example, if position is 3
                    // and the items have types 3 and then 2, the type-2 item is picked when it
                    // exists and has a non-empty url, and revision is set to 1.
                    if (data != null && data.position > 0) {
                        listItem.attachmentCount = data.position;
                        if (data.items != null && data.items.size() > 0) {
                            Iterator itemIterator = data.items.iterator();

                            while (itemIterator.hasNext()) {
                                UploadItem item = (UploadItem) itemIterator.next();
                                // Only the first existing attachment of a previewable type is shown
                                if ((item.type == 1 || item.type == 2 || item.type == 6 || item.type == 7 || item.type == 8) && item.exists && item.url != null && item.url.length() > 0) {
                                    this.attachmentFlags[i] = true;
                                    this.attachments[i] = item;

                                    try {
                                        listItem.revision = 1;
                                        listItem.attachmentName = item.url;
                                        listItem.reminderTime = item.lastModified;
                                        listItem.categoryId = item.status;
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // The updated note is written back at the same index, so bindNote finds the
                    // computed fields on later binds.
                    listItem.updateRow();
                    this.noteList.set(i, listItem);
                    assignComplete = true;
                }
            }

            // The export flag only forces one pass; it is cleared even when no row was reassigned.
            Utility.exportEnabled = false;
            // Only submits when some row was recomputed, which avoids a diff when every note
            // already had its attachment data.
            if (assignComplete) {
                this.submit();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the differ's list, not noteList, so it reflects the last completed
        // submit.
        return this.differ.getCurrentList().size();
    }

    @Override
    public long getItemId(int position) {
        // The note's Integer id is widened to the long item id.
        return getNote(position).id.intValue();
    }

    /**
     * Only rows that were actually selected are unselected and redrawn.
     */
    public void clearSelection() {
        if (this.selected != null) {
            for (int i = 0; i < this.selected.length; ++i) {
                if (this.selected[i]) {
                    this.selected[i] = false;
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void setItemSelected(int index, boolean selected) {
        // An index beyond the array or an unchanged value does nothing, so no redundant rebind is
        // triggered.
        if (this.selected != null && index < this.selected.length && this.selected[index] != selected) {
            this.selected[index] = selected;
            notifyItemChanged(index);
        }

    }

    public TaskNotesDatabase.Note getNote(int position) {
        // Reads from the displayed list, so the position must come from the current adapter state.
        return (TaskNotesDatabase.Note) this.differ.getCurrentList().get(position);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notes, parent, false);
        final NoteViewHolder holder = new NoteViewHolder(itemView);

        // One listener is shared by all the row's child views, so a tap anywhere in the row
        // reports the same event.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    // getItemViewType returns its argument, so this passes the row position; while
                    // the holder is unbound, getBindingAdapterPosition yields NO_POSITION and -1
                    // is passed on.
                    checkListener.onCheckClicked(holder.checkBox, getItemViewType(pos));
                }
            }
        };

        holder.contentText.setOnClickListener(onClickListener);
        holder.titleText.setOnClickListener(onClickListener);
        holder.divider.setOnClickListener(onClickListener);
        holder.attachmentIcon.setOnClickListener(onClickListener);
        holder.noteIcon.setOnClickListener(onClickListener);
        holder.dateText.setOnClickListener(onClickListener);
        holder.row.setOnClickListener(onClickListener);
        holder.arrowIcon.setOnClickListener(onClickListener);
        holder.thumbnail.setOnClickListener(onClickListener);
        holder.priorityIcon.setOnClickListener(onClickListener);

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (checkListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    checkListener.onCheckChanged(holder.checkBox, getItemViewType(pos));
                }
                // Returning true consumes the long press, so the shared click listener does not
                // also fire for it.
                return true;
            }
        };

        holder.contentText.setOnLongClickListener(onLongClickListener);
        holder.titleText.setOnLongClickListener(onLongClickListener);
        holder.divider.setOnLongClickListener(onLongClickListener);
        holder.attachmentIcon.setOnLongClickListener(onLongClickListener);
        holder.noteIcon.setOnLongClickListener(onLongClickListener);
        holder.dateText.setOnLongClickListener(onLongClickListener);
        holder.row.setOnLongClickListener(onLongClickListener);
        holder.arrowIcon.setOnLongClickListener(onLongClickListener);
        holder.priorityIcon.setOnLongClickListener(onLongClickListener);
        holder.thumbnail.setOnLongClickListener(onLongClickListener);
        // The menu button reports the view itself and the row position to the item menu listener;
        // it has no long-press handler.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = holder.getBindingAdapterPosition();
                    clickListener.onItemClick(v, pos);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // bindNote sets suppressCheck around its own setChecked calls, so syncing the box
                // to selected does not re-enter this logic or call notifyItemChanged during a
                // bind.
                if (!holder.suppressCheck) {
                    int pos = holder.getBindingAdapterPosition();
                    // selected is indexed by adapter position and sized from imageList, which may
                    // be shorter than the shown list until the differ catches up.
                    if (pos != RecyclerView.NO_POSITION && pos < selected.length && selected[pos] != isChecked) {
                        selected[pos] = isChecked;
                        notifyItemChanged(pos);
                    }

                }
            }
        });

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView keeps a separate holder pool per row
        // and the click listeners can recover the position from the type.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindNote((NoteViewHolder)holder, position);
    }

    /**
     * Publishes the working list as the new displayed list through the differ.
     */
    public void submit() {
        this.differ.submitList(this.noteList);
    }

    public void updateNotes(List newNoteList, ArrayList imageList, List refreshList, LoadNotesHelper.NoteChangeType mutationType) {
        // The attachment cache is adjusted for the changed ids and the change type before
        // prepareItems reads it.
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, refreshList, mutationType);

        this.noteList = newNoteList;
        // Recreates the selection and, when the size is unchanged and a refreshList is given,
        // reloads only those ids; otherwise every row is rebuilt.
        prepareItems(imageList, refreshList);

        // The merged map is built off the main thread; the callback then replaces Utility.cache,
        // which bindNote reads for notes whose preview state is 1.
        TaskRunner.loadMergedMapAsync(newNoteList, refreshList, new TaskRunner.MapCallback() {
            @Override
            public void onResult(HashMap result) {
                Utility.cache = result;
                // The new list is also submitted after Utility.cache is replaced, so bindNote's
                // styled-text lookups see the merged map.
                differ.submitList(newNoteList);
            }
        });
    }

    /**
     * Fills one row in a fixed order: title, backgrounds, icons, text colors, badge, preview text,
     * reminder text, checkbox and finally thumbnail or text. On the first bind of a note, derived
     * values such as the ellipsized title and preview text are stored back into the note so later
     * binds can reuse them.
     */
    public void bindNote(NoteViewHolder holder, int position) {
        try {
            TaskNotesDatabase.Note listItem = this.getNote(position);
            Typeface typeface = Utility.getTypefaceByName(listItem.font);

            // The ellipsized title is computed once, stored in tags and written back, so later
            // binds reuse it.
            if (listItem.tags == null) {
                try {
                    listItem.tags = Utility.ellipsize(listItem.title, Utility.pageSize);
                    listItem.updateRow();
                    this.noteList.set(position, listItem);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }

            holder.titleText.setTypeface(typeface, Typeface.BOLD);
            holder.titleText.setText(listItem.tags);

            // Indexes selected by position, so the array must be at least as long as the displayed
            // list.
            boolean isSelected = this.selected[position];
            // A selected row uses the theme's colorOnSecondary, either flat or as a gradient with
            // the same color at both ends, depending on the gradient setting.
            if (isSelected) {
                if (Utility.currentSettings.useGradientBackground == 0) {
                    Utility.resetBackground(holder.container);
                    holder.container.setBackgroundColor(Utility.resolveThemeColor(this.activity, com.google.android.material.R.attr.colorOnSecondary));
                } else {
                    GradientDrawable thumbnailBackground = Utility.createGradientDrawable(Utility.resolveThemeColor(this.activity, com.google.android.material.R.attr.colorOnSecondary), Utility.resolveThemeColor(this.activity, com.google.android.material.R.attr.colorOnSecondary));
                    holder.container.setBackground(thumbnailBackground);
                }
            } else if (Utility.highlightMode) {
                Utility.resetBackground(holder.container);
                int highlightColor = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                holder.container.setBackgroundColor(highlightColor);
            } else if (Utility.currentSettings.useGradientBackground == 0) {
                Utility.resetBackground(holder.container);
                // The note's deleted value is used directly as its background color int.
                holder.container.setBackgroundColor(listItem.deleted);
            } else {
                // The gradient runs from the note's color to white.
                GradientDrawable thumbnailBackground = Utility.createGradientDrawable(listItem.deleted, Color.WHITE);
                holder.container.setBackground(thumbnailBackground);
            }

            // A checked-list note shows the check icon, which takes precedence over the importance
            // icon shown for rating 1.
            if (listItem.checkedList == 1) {
                holder.priorityIcon.setVisibility(View.VISIBLE);
                holder.priorityIcon.setImageResource(R.drawable.check_square1);
            } else if (listItem.rating == 1) {
                holder.priorityIcon.setVisibility(View.VISIBLE);
                holder.priorityIcon.setImageResource(R.drawable.importance_check_red);
            } else {
                holder.priorityIcon.setVisibility(View.GONE);
            }

            // The divider is shown only in highlight mode, tinted with the note's color.
            if (Utility.highlightMode) {
                holder.divider.setBackgroundColor(listItem.deleted);
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            // Rows showing a thumbnail get white (-1 is 0xFFFFFFFF) title and date text; the
            // content text is hidden in that case, so its color is left unchanged.
            if ((listItem.attachmentCount != -1 && listItem.revision == 1) || this.attachmentFlags[position]) {
                holder.titleText.setTextColor(-1);
                holder.dateText.setTextColor(-1);
            } else if (Utility.highlightMode && listItem.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleText);
                Utility.setErrorTextColor(holder.contentText);
                Utility.setErrorTextColor(holder.dateText);
            } else {
                holder.titleText.setTextColor(listItem.fontColor.intValue());
                holder.contentText.setTextColor(listItem.fontColor.intValue());
                holder.dateText.setTextColor(listItem.fontColor.intValue());
            }

            // Thumbnail rows get a transparent row background (0), so the image is not covered by
            // a color.
            if ((listItem.attachmentCount != -1 && listItem.revision == 1) || this.attachmentFlags[position]) {
                holder.row.setBackgroundColor(0);
            } else if (isSelected) {
                holder.row.setBackgroundColor(Utility.resolveThemeColor(this.activity, com.google.android.material.R.attr.colorOnSecondary));
            } else if (Utility.highlightMode) {
                int highlightColor = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                holder.row.setBackgroundColor(highlightColor);
            } else {
                holder.row.setBackgroundColor(listItem.deleted);
            }

            // An alarmId of 1 shows the pin icon, chosen by the current pushpin setting.
            if (listItem.alarmId == 1) {
                int attachmentIcon = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.attachmentIcon.setImageResource(attachmentIcon);
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentIcon.setVisibility(View.GONE);
            }

            try {
                // With a known count, the badge marks notes that have attachments but none shown
                // as a thumbnail (revision other than 1).
                if (listItem.attachmentCount != -1) {
                    if (listItem.attachmentCount > 0) {
                        if (listItem.revision == 1) {
                            holder.badge.setVisibility(View.GONE);
                        } else {
                            holder.badge.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.badge.setVisibility(View.GONE);
                    }
                } else {
                    // With the count still -1, the cached attachment data decides instead; no
                    // cache entry means no badge.
                    NoteAttachments data = null;
                    if (Utility.cache3 != null && Utility.cache3.containsKey(listItem.id)) {
                        data = (NoteAttachments) Utility.cache3.get(listItem.id);
                    }

                    if (data != null && data.position > 0) {
                        if (this.attachmentFlags[position]) {
                            holder.badge.setVisibility(View.GONE);
                        } else {
                            holder.badge.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.badge.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            holder.titleText.setTypeface(typeface, Typeface.BOLD);

            SpannableString styledText;
            // A span state of -1 means the preview text has not been built yet
            if (listItem.color == -1) {
                // Notes with span data get their content parsed, truncated and re-encoded once,
                // and the result is stored in the note's location, imagePath and color fields.
                if (Utility.hasSpanData(listItem.lastEditor)) {
                    SpannableString parsedText = Utility.parseStyledText(listItem.content, listItem.lastEditor);

                    Spannable trimmedText;
                    if (listItem.rating == 1) {
                        // For rating-1 notes, each "~" in the truncated text becomes two spaces.
                        trimmedText = Utility.replaceAllInSpannable(Utility.truncateSpannable(parsedText, Utility.thumbnailSize), "~", "  ");
                    } else {
                        trimmedText = Utility.truncateSpannable(parsedText, Utility.thumbnailSize);
                    }

                    // color ends up as the encoder's state, so a later bind takes the cached
                    // branch for 1 and the plain-text branch for any other value.
                    SelectionState segments = Utility.encodeSpans(trimmedText, Utility.thumbnailSize);
                    listItem.imagePath = segments.title;
                    listItem.color = segments.getState();
                    listItem.hasFormatSpans = 1;
                    listItem.location = trimmedText.toString();

                    try {
                        listItem.updateRow();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    // A state of 1 means spans survived truncation and must be re-applied from
                    // imagePath; otherwise the plain truncated text is enough.
                    if (listItem.color == 1) {
                        styledText = Utility.parseStyledText(listItem.location, listItem.imagePath);
                    } else {
                        styledText = new SpannableString(listItem.location);
                    }
                } else {
                    // Without span data, the content is only ellipsized, with the same "~"
                    // replacement for rating-1 notes.
                    if (listItem.rating == 1) {
                        String sampleText = listItem.content != null ? listItem.content.replace("~", "  ") : null;
                        sampleText = Utility.ellipsize(sampleText, Utility.thumbnailSize);
                        styledText = new SpannableString(sampleText);
                    } else {
                        String sampleText = Utility.ellipsize(listItem.content, Utility.thumbnailSize);
                        styledText = new SpannableString(sampleText);
                    }

                    // Marks the note as plain with color 0, so later binds use the stored location
                    // text directly.
                    listItem.hasFormatSpans = 0;
                    listItem.lastEditor = "";
                    listItem.color = 0;
                    listItem.location = (String) styledText.toString();
                    try {
                        listItem.updateRow();
                    } catch (Exception ex) {
                    }
                }
            } else if (listItem.color == 1) {
                // The styled text from updateNotes' merged map is preferred; without an entry it
                // is rebuilt from location and imagePath.
                if (Utility.cache != null && Utility.cache.containsKey(listItem.id)) {
                    styledText = (SpannableString) Utility.cache.get(listItem.id);
                } else {
                    styledText = Utility.parseStyledText(listItem.location, listItem.imagePath);
                }
            } else {
                styledText = new SpannableString(listItem.location);
            }

            TextRecord subNote = null;
            // For notes with a display mode, one reminder is picked from all of the note's
            // reminders and converted to text for the date line and the preview.
            if (listItem.displayMode != 0) {
                TaskNotesDatabase.Reminder reminderManager = TaskNotesDatabase.getInstance().new Reminder();
                ArrayList allReminders = reminderManager.getByNoteId(listItem.id);
                TaskNotesDatabase.Reminder selected = null;

                if (allReminders != null && allReminders.size() > 0) {
                    selected = ReminderHelper.findReminder(this.activity, allReminders);
                    if (selected != null) {
                        subNote = ReminderHelper.toTextRecord(selected, this.activity);
                    }
                }

                String baseText = listItem.location;
                if (baseText == null) {
                    baseText = null;
                }

                // For a direct reminder, the preview becomes the note text, a blank line, the
                // reminder content, its label and an optional localized key line. For example,
                // with location "Buy milk" the result starts "Buy milk", a blank line, then the
                // content.
                if (selected != null && selected.directReminder == 1 && subNote != null) {
                    if (baseText == null) {
                        baseText = subNote.getContent();
                    } else {
                        baseText = baseText + Utility.lineSeparator() + Utility.lineSeparator() + subNote.getContent();
                    }

                    baseText = baseText + "\n" + subNote.getLabel();
                    if (subNote.getKey() != null && subNote.getKey().length() > 0) {
                        baseText = String.format("%s\n%s %s", baseText, this.activity.getString(R.string.key), subNote.getKey());
                    }

                    // The combined text is plain, so any spans from the preview above are not
                    // shown for such rows.
                    styledText = new SpannableString(baseText);
                }
            }

            boolean alternateMode = false;
            // Mode 2 shows the renew icon with an empty date; any other positive mode shows the
            // alarm icon and the reminder content. Either way alternateMode stops the date from
            // being overwritten later.
            if (listItem.displayMode > 0) {
                if (listItem.displayMode == 2) {
                    holder.dateText.setText("");
                    holder.arrowIcon.setImageResource(R.drawable.ic_autorenew);
                } else {
                    holder.dateText.setText(subNote != null ? subNote.getContent() : "");

                    holder.arrowIcon.setImageResource(R.drawable.baseline_alarm);
                }

                holder.arrowIcon.setVisibility(View.VISIBLE);
                alternateMode = true;
            } else {
                holder.arrowIcon.setVisibility(View.GONE);
            }

            // The checkbox is visible and checked only for selected rows; each state change is
            // made only when needed, with the suppress flag set around it.
            if (isSelected) {
                if (holder.checkBox.getVisibility() == View.GONE) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }

                if (!holder.checkBox.isChecked()) {
                    holder.suppressCheck = true;
                    holder.checkBox.setChecked(true);
                    holder.suppressCheck = false;
                }
            } else {
                if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    holder.checkBox.setVisibility(View.GONE);
                }

                if (holder.checkBox.isChecked()) {
                    holder.suppressCheck = true;
                    holder.checkBox.setChecked(false);
                    holder.suppressCheck = false;
                }
            }

            // The thumbnail path uses the note's own attachment fields once they are computed, and
            // otherwise falls back to the attachment stored for this position.
            if ((listItem.attachmentCount != -1 && listItem.revision == 1) || this.attachmentFlags[position]) {
                holder.contentText.setVisibility(View.GONE);
                holder.noteIcon.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                if (listItem.attachmentCount != -1 && listItem.revision == 1) {
                    this.loadImage(listItem.attachmentName, listItem.reminderTime, holder.thumbnail);
                } else {
                    UploadItem item = this.attachments[position];
                    this.loadImage(item.url, item.lastModified, holder.thumbnail);
                }
            } else {
                if (!alternateMode) {
                    holder.dateText.setText(Utility.formatNoteDate(listItem.modifiedOn, this.activity));
                }

                holder.contentText.setTypeface(typeface);
                // The note's archived value is used as the content text size.
                holder.contentText.setTextSize(listItem.archived.intValue());
                holder.contentText.setText(styledText);
                holder.contentText.setVisibility(View.VISIBLE);
                if (Utility.currentSettings.hideNoteIcon == 0) {
                    int noteIconRes = IconEntry.getDrawableRes(listItem.noteIcon);
                    holder.noteIcon.setImageResource(noteIconRes);
                    holder.noteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.noteIcon.setVisibility(View.GONE);
                }

                holder.thumbnail.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Resets the selection and rebuilds or partially refreshes the attachment arrays, all sized
     * from imageList.
     */
    private void prepareItems(List imageList, List refreshList) {
        try {
            // The selection array is always replaced, so selection never survives a list update.
            this.selected = new boolean[imageList.size()];

            // Refresh only the changed entries while the list size stays the same
            if (refreshList != null && this.attachmentFlags.length == imageList.size()) {
                this.loadAttachments(imageList, refreshList);
            } else {
                // This branch also covers the constructor's first call: refreshList is null there,
                // so the condition stops before reading the still-null attachmentFlags, and fresh
                // arrays are created.
                this.attachmentFlags = new boolean[imageList.size()];
                this.attachments = new UploadItem[imageList.size()];
                this.loadAttachments(imageList, null);
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
