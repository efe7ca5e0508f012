/*
 * Binds a list of task notes to RecyclerView rows, showing each row either as a text card (title,
 * preview text and icon) or as a thumbnail card when the note has an attachment that qualifies for
 * a preview. The constructor and updateNotes both go through resetState, which sizes the
 * per-position arrays and calls computeItemStates. That pass reads attachment data from
 * Utility.cache3, copies the chosen attachment's url, lastModified and status onto the note, and
 * submits the list to the AsyncListDiffer. bindItem then reads that note state, the parallel
 * hasAttachment/attachments arrays and the imageSizes map, and calls loadThumbnail, whose Glide
 * callbacks store the measured aspect ratio for later binds.
 */
package com.norvezo.tasknotes;

import android.graphics.Typeface;
import app.tasknotes.rx.TaskRunner;
import upload.media.UploadItem;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import diff.NoteDiffCallback;
import app.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows come from the differ's current list, while computeItemStates and bindItem write into
 * the items list; the two hold the same list only after a submit.
 */
public class NoteListAdapter10 extends RecyclerView.Adapter {
    private final AppCompatActivity activity;
    /**
     * Selection flag per adapter position; resetState allocates it again, all false, on every
     * reset, so any update clears the selection.
     */
    boolean[] checked;
    ItemMenuListener clickListener;
    /**
     * Diffs each submitted list off the main thread with NoteDiffCallback and dispatches the row
     * changes to this adapter.
     */
    private AsyncListDiffer differ = new AsyncListDiffer(this, NoteDiffCallback.INSTANCE);
    private List items = null;
    int previewWidth = 180;
    int previewHeight = 350;
    /**
     * One span instance is reused as the bold title prefix on every thumbnail row's text.
     */
    StyleSpan boldSpan = new StyleSpan(1);
    /**
     * Indexed by position like items and noteIds; true when computeItemStates found a qualifying
     * attachment for that note in this pass.
     */
    private boolean[] hasAttachment = null;
    /**
     * The attachment found for each position, or null; bindItem uses it when the note has no
     * stored attachment fields.
     */
    private UploadItem[] attachments = null;
    /**
     * Keyed by note id. A null value means the stored ratio is stale, and bindItem skips it until
     * the next Glide callback stores a fresh one.
     */
    private HashMap imageSizes = new HashMap();
    private com.bumptech.glide.RequestManager requestManager = null;
    /**
     * May be null; the click and long-click handlers then do nothing, and a long click is still
     * consumed.
     */
    CheckBoxListener selectionListener = null;

    /**
     * Caches the row's views once so that binding never searches the view tree again.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set around programmatic setChecked calls in bindItem so the check listener ignores them
         * and does not write back or notify again.
         */
        public boolean ignoreCheckChange;
        public ImageView thumbnail;
        public TextView contentText;
        public CheckBox checkBox;
        public ConstraintLayout container;
        public LinearLayout contentLayout;
        public View divider;
        public TextView titleText;
        public ImageView pinIcon;
        public ImageView statusIcon;
        public TextView subtitleText;
        public TextView dateText;
        public ImageView alarmIcon;
        public ImageView repeatIcon;
        public ImageView lockIcon;
        public ImageView moreIcon;

        public NoteViewHolder(View view) {
            super(view);
            this.ignoreCheckChange = false;
            this.thumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
            this.contentText = (TextView) view.findViewById(R.id.txtContent);
            this.container = (ConstraintLayout) view.findViewById(R.id.mainLayout);
            this.contentLayout = (LinearLayout) view.findViewById(R.id.layoutContent);
            this.divider = view.findViewById(R.id.vwItemBand);
            this.titleText = (TextView) view.findViewById(R.id.txtTitle);
            this.subtitleText = (TextView) view.findViewById(R.id.txtSubtitle);
            this.dateText = (TextView) view.findViewById(R.id.txtDate);
            this.pinIcon = (ImageView) view.findViewById(R.id.imgPin);
            this.statusIcon = (ImageView) view.findViewById(R.id.imgStatusIcon);
            this.alarmIcon = (ImageView) view.findViewById(R.id.imgAlarmIcon);
            this.repeatIcon = (ImageView) view.findViewById(R.id.imgRepeatIcon);
            this.lockIcon = (ImageView) view.findViewById(R.id.imgLockIcon);
            this.moreIcon = (ImageView) view.findViewById(R.id.imgOption);
            this.checkBox = (CheckBox) view.findViewById(R.id.chkSelected);
        }
    }

    /**
     * Loads the image at path into the thumbnail with Glide and records its aspect ratio in
     * imageSizes under the key passed as position, which bindItem supplies as the note id.
     */
    private void loadThumbnail(String path, long signatureKey, final ImageView thumbnail, final int position) {
        try {
            Uri uri = Uri.parse(path);
            RequestOptions defaultOptions = new RequestOptions();
            // The memory cache is skipped but the disk cache is kept, and the signature comes from
            // signatureKey (the attachment's lastModified), so a changed file gets a new disk
            // cache key instead of the old cached bitmap.
            final RequestOptions options = (RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) ((RequestOptions) defaultOptions.skipMemoryCache(true)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).dontAnimate()).dontTransform()).error(R.drawable.missing_icon)).priority(Priority.IMMEDIATE)).signature(new ObjectKey(String.valueOf(signatureKey)));
            final int fallbackHeight = 320;
            final int fallbackWidth = 416;
            // Both callbacks return false, so Glide still puts the loaded drawable, or the error
            // drawable, into the target after the ratio has been set.
            this.requestManager.load(uri).apply(options).listener(new RequestListener() {
                @Override // RequestListener
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    return applyDrawableSize((Drawable) resource, model, target, dataSource, isFirstResource);
                }

                @Override // RequestListener
                public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                    // On failure the row gets a fixed 416 by 320 box: scale is 320 / 416 ≈ 0.769
                    // and the ratio string becomes "H,320:416".
                    float f = (float) fallbackHeight / fallbackWidth;
                    try {
                        ImageSize imageSize = new ImageSize();
                        imageSize.width = fallbackWidth;
                        imageSize.height = fallbackHeight;
                        imageSize.scale = f;
                        // The entry is written before the layout change, so a later bind of the
                        // same note can apply this ratio before the image arrives.
                        NoteListAdapter10.this.imageSizes.put(position, imageSize);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) thumbnail.getLayoutParams();
                        // In a ConstraintLayout ratio, the "H," prefix makes the view's height the
                        // side derived from its width at the given ratio.
                        layoutParams.dimensionRatio = "H," + imageSize.height + ":" + imageSize.width;
                        thumbnail.setLayoutParams(layoutParams);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    return false;
                }

                // Reads the decoded drawable's intrinsic size and stores it, with the
                // width-to-height quotient as scale, then applies it as the view's dimension
                // ratio.
                public boolean applyDrawableSize(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        int intrinsicWidth = drawable.getIntrinsicWidth();
                        int intrinsicHeight = drawable.getIntrinsicHeight();
                        float f = (float) intrinsicWidth / intrinsicHeight;
                        ImageSize imageSize = new ImageSize();
                        imageSize.width = intrinsicHeight;
                        imageSize.height = intrinsicWidth;
                        imageSize.scale = f;
                        // Replaces any null or stale entry for this key, so the next bindItem can
                        // size the view before Glide finishes.
                        NoteListAdapter10.this.imageSizes.put(position, imageSize);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) thumbnail.getLayoutParams();
                        layoutParams.dimensionRatio = "H," + imageSize.height + ":" + imageSize.width;
                        thumbnail.setLayoutParams(layoutParams);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    return false;
                }
            }).into(thumbnail);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Keeps a reference to the notes list as the working items. Every list index used later
     * (checked, hasAttachment, attachments) is assumed to line up with noteIds.
     */
    public NoteListAdapter10(AppCompatActivity appCompatActivity, ArrayList<TaskNotesDatabase.Note> notes, ArrayList<Integer> noteIds, ItemMenuListener recyclerClickListener, CheckBoxListener checkBoxListener, com.bumptech.glide.RequestManager requestManager) {
        this.activity = appCompatActivity;
        this.requestManager = requestManager;
        this.items = notes;
        // Passing null for the changed ids forces a full rebuild of all per-position state.
        // resetState must run before the listeners are used, because bindItem reads the arrays it
        // creates.
        resetState(noteIds, null);
        this.clickListener = recyclerClickListener;
        this.selectionListener = checkBoxListener;
    }

    // Finds the first image attachment of each (changed) note and stores it for the thumbnail.
    private void computeItemStates(List<Integer> noteIds, List<Integer> changedIds) {
        try {
            boolean changed = false;
            // Walks noteIds by index and treats index i as the same note in items, hasAttachment
            // and attachments, so the two lists must have the same length and order.
            for (int i = 0; i < noteIds.size(); i++) {
                Integer noteId = noteIds.get(i);
                // In an incremental pass, ids that did not change are skipped entirely and keep
                // their previous attachment state.
                if (changedIds != null) {
                    if (!changedIds.contains(noteId)) {
                        continue;
                    }
                    // Clears this slot and marks any stored ratio as stale before the note is
                    // checked again, so a removed attachment leaves no old thumbnail state behind.
                    this.hasAttachment[i] = false;
                    this.attachments[i] = null;
                    if (this.imageSizes.containsKey(noteId)) {
                        this.imageSizes.put(noteId, null);
                    }
                }
                // A note is recomputed when Utility.exportEnabled is set or when its
                // attachmentCount is -1, the value this pass never leaves behind (it always writes
                // 0 or the cached count).
                if (Utility.exportEnabled || ((TaskNotesDatabase.Note) this.items.get(i)).attachmentCount.intValue() == -1) {
                    NoteAttachments itemListState;
                    // With export and preview both on, the attachment data is always loaded fresh
                    // and overwrites the cache. Otherwise a cached entry is used when one exists.
                    if (Utility.exportEnabled && Utility.showNotePreview) {
                        itemListState = Utility.loadNoteData(noteId);
                        Utility.cache3.put(noteId, itemListState);
                    } else {
                        // Uses the cached attachment data when present; otherwise it loads the
                        // data and stores it only if the cache map exists.
                        HashMap map = Utility.cache3;
                        if (map != null && map.containsKey(noteId)) {
                            itemListState = (NoteAttachments) Utility.cache3.get(noteId);
                        } else {
                            itemListState = Utility.loadNoteData(noteId);
                            if (Utility.cache3 != null) Utility.cache3.put(noteId, itemListState);
                        }
                    }
                    // Resets the derived fields first, so a note with no qualifying attachment
                    // ends with count 0, revision 0, no name, reminderTime -1 and categoryId -1.
                    TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) this.items.get(i);
                    note.attachmentCount = 0;
                    note.revision = 0;
                    note.attachmentName = null;
                    note.reminderTime = -1L;
                    note.categoryId = -1;
                    // The cached object's position field is taken as the attachment count; a count
                    // of 0 or less leaves the reset values in place.
                    if (itemListState != null && itemListState.position > 0) {
                        note.attachmentCount = Integer.valueOf(itemListState.position);
                        ArrayList attachmentList = itemListState.items;
                        if (attachmentList != null && attachmentList.size() > 0) {
                            for (UploadItem attachment : (ArrayList<UploadItem>) attachmentList) {
                                int type = attachment.type;
                                // Only attachments with type 1, 2, 6, 7 or 8 that are flagged as
                                // existing are considered; every other attachment is passed over.
                                if ((type != 1 && type != 2 && type != 6 && type != 7 && type != 8) || !attachment.exists) {
                                    continue;
                                }
                                // The first considered attachment with a non-empty url wins, and
                                // the break stops the search, so later attachments are never used.
                                if (attachment.url != null && attachment.url.length() > 0) {
                                    this.hasAttachment[i] = true;
                                    this.attachments[i] = attachment;
                                    if (this.imageSizes.containsKey(noteId)) {
                                        this.imageSizes.put(noteId, null);
                                    }
                                    try {
                                        // revision 1 marks that the note now carries its own copy
                                        // of the preview attachment. attachmentName holds the url
                                        // and reminderTime holds lastModified, which loadThumbnail
                                        // later uses as the Glide signature.
                                        note.revision = 1;
                                        note.attachmentName = attachment.url;
                                        note.reminderTime = attachment.lastModified;
                                        note.categoryId = attachment.status;
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Persists the derived fields, so later passes see a count other than -1 and
                    // skip this note unless it changes or an export forces a reload.
                    note.updateRow();
                    this.items.set(i, note);
                    changed = true;
                } else if (((TaskNotesDatabase.Note) this.items.get(i)).revision.intValue() == 1 && this.imageSizes.containsKey(noteId)) {
                    this.imageSizes.put(noteId, null);
                }
            }
            // The flag is cleared after one pass, so a forced reload of every note happens only
            // once per setting of the flag.
            Utility.exportEnabled = false;
            // The list is submitted only when at least one note was rewritten; otherwise the
            // differ keeps its current list until a later submit.
            if (changed) {
                submitItems();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Counts the differ's current list, which can lag behind items until a submitted diff
        // completes.
        return this.differ.getCurrentList().size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        // Each position is its own view type, so a recycled holder only returns to the same
        // position. The click handlers also use this method to turn the holder's position back
        // into a plain index.
        return i;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int i) {
        // The row's note id serves as its item id.
        return getItem(i).id.intValue();
    }

    /**
     * Clears each set flag and refreshes only the rows that were selected, leaving the others
     * untouched.
     */
    public void clearCheckedItems() {
        if (this.checked != null) {
            int i = 0;
            while (true) {
                boolean[] checkedStates = this.checked;
                if (i < checkedStates.length) {
                    if (checkedStates[i]) {
                        checkedStates[i] = false;
                        notifyItemChanged(i);
                    }
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    public void setItemChecked(int i, boolean isChecked) {
        boolean[] checkedStates = this.checked;
        // An index past the array is ignored, and setting the value a row already has does not
        // trigger a rebind.
        if (checkedStates != null && i < checkedStates.length && checkedStates[i] != isChecked) {
            checkedStates[i] = isChecked;
            notifyItemChanged(i);
        }
    }

    public TaskNotesDatabase.Note getItem(int i) {
        // Reads from the differ's list rather than items, so it matches what the RecyclerView is
        // currently showing.
        return (TaskNotesDatabase.Note) this.differ.getCurrentList().get(i);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((NoteViewHolder) viewHolder, i);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row views are inflated against the parent but not attached; RecyclerView attaches
        // them itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_note, viewGroup, false);
        final NoteViewHolder noteViewHolder = new NoteViewHolder(view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // A tap on any content view reports the checkbox and the holder's current position
                // to the selection listener. If the holder is no longer bound, that position is
                // RecyclerView.NO_POSITION.
                if (NoteListAdapter10.this.selectionListener != null) {
                    int bindingAdapterPosition = noteViewHolder.getBindingAdapterPosition();
                    NoteListAdapter10 noteListAdapter10 = NoteListAdapter10.this;
                    noteListAdapter10.selectionListener.onCheckClicked(noteViewHolder.checkBox, noteListAdapter10.getItemViewType(bindingAdapterPosition));
                }
            }
        };
        noteViewHolder.subtitleText.setOnClickListener(onClickListener);
        noteViewHolder.contentText.setOnClickListener(onClickListener);
        noteViewHolder.titleText.setOnClickListener(onClickListener);
        noteViewHolder.divider.setOnClickListener(onClickListener);
        noteViewHolder.pinIcon.setOnClickListener(onClickListener);
        noteViewHolder.statusIcon.setOnClickListener(onClickListener);
        noteViewHolder.dateText.setOnClickListener(onClickListener);
        noteViewHolder.contentLayout.setOnClickListener(onClickListener);
        noteViewHolder.alarmIcon.setOnClickListener(onClickListener);
        noteViewHolder.thumbnail.setOnClickListener(onClickListener);
        noteViewHolder.repeatIcon.setOnClickListener(onClickListener);
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override // android.view.View.OnLongClickListener
            public boolean onLongClick(View view) {
                // Returning true consumes the long click in both branches, so no normal click
                // follows it.
                if (NoteListAdapter10.this.selectionListener == null) {
                    return true;
                }
                int bindingAdapterPosition = noteViewHolder.getBindingAdapterPosition();
                NoteListAdapter10 noteListAdapter10 = NoteListAdapter10.this;
                noteListAdapter10.selectionListener.onCheckChanged(noteViewHolder.checkBox, noteListAdapter10.getItemViewType(bindingAdapterPosition));
                return true;
            }
        };
        noteViewHolder.subtitleText.setOnLongClickListener(onLongClickListener);
        noteViewHolder.contentText.setOnLongClickListener(onLongClickListener);
        noteViewHolder.titleText.setOnLongClickListener(onLongClickListener);
        noteViewHolder.divider.setOnLongClickListener(onLongClickListener);
        noteViewHolder.pinIcon.setOnLongClickListener(onLongClickListener);
        noteViewHolder.statusIcon.setOnLongClickListener(onLongClickListener);
        noteViewHolder.dateText.setOnLongClickListener(onLongClickListener);
        noteViewHolder.contentLayout.setOnLongClickListener(onLongClickListener);
        noteViewHolder.alarmIcon.setOnLongClickListener(onLongClickListener);
        noteViewHolder.repeatIcon.setOnLongClickListener(onLongClickListener);
        noteViewHolder.thumbnail.setOnLongClickListener(onLongClickListener);
        noteViewHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                try {
                    // The overflow icon reports to clickListener instead; any exception, including
                    // a missing listener, goes to Utility.handleException.
                    NoteListAdapter10.this.clickListener.onItemClick(view, noteViewHolder.getBindingAdapterPosition());
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
        });
        noteViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ignores changes that bindItem makes while syncing the box to checked, so binding
                // does not loop back into notifyItemChanged.
                if (noteViewHolder.ignoreCheckChange) {
                    return;
                }
                int bindingAdapterPosition = noteViewHolder.getBindingAdapterPosition();
                // Drops events from unbound holders and from positions beyond the current checked
                // array, which resetState may have shortened.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION || bindingAdapterPosition >= NoteListAdapter10.this.checked.length) {
                    return;
                }
                // Only a real change is stored and rebound, which keeps a re-bind from cascading.
                if (NoteListAdapter10.this.checked[bindingAdapterPosition] != isChecked) {
                    NoteListAdapter10.this.checked[bindingAdapterPosition] = isChecked;
                    NoteListAdapter10.this.notifyItemChanged(bindingAdapterPosition);
                }
            }
        });
        return noteViewHolder;
    }

    public void submitItems() {
        // Submits the same items list object the adapter mutates. The differ compares it with its
        // current list and dispatches only the differences.
        this.differ.submitList(this.items);
    }

    public void updateNotes(final List notes, ArrayList noteIds, final List<Integer> changedIds, LoadNotesHelper.NoteChangeType changeType) {
        // The attachment cache is updated before resetState, because computeItemStates reads
        // Utility.cache3 for the changed ids.
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, changedIds, changeType);
        this.items = notes;
        // May submit the list synchronously if any note's attachment state was recomputed; the
        // asynchronous submit below follows later.
        resetState(noteIds, changedIds);
        // Builds the styled-text map for the notes off the main path. The callback installs it as
        // Utility.cache, which bindItem reads for notes whose color is 1, and then submits the
        // list again so rows rebind with it.
        TaskRunner.loadMergedMapAsync(notes, changedIds, new TaskRunner.MapCallback() {
            @Override // TaskRunner.MapCallback
            public void onResult(HashMap map) {
                Utility.cache = map;
                NoteListAdapter10.this.differ.submitList(notes);
            }
        });
    }

    /**
     * Fills one row from the note at position. The row becomes a thumbnail card when the note has
     * a stored attachment (attachmentCount not -1 and revision 1) or this pass found one in
     * hasAttachment, and a text card otherwise. Any exception is logged and the row is left as far
     * as it got.
     */
    public void bindItem(NoteViewHolder holder, int position) {
        try {
            TaskNotesDatabase.Note note = getItem(position);
            Typeface typeface = Utility.getTypefaceByName(note.font);
            // The display title is built lazily, ellipsizing the title to Utility.pageSize, then
            // saved and put back into items.
            if (note.tags == null) {
                try {
                    note.tags = Utility.ellipsize(note.title, Utility.pageSize);
                    note.updateRow();
                    this.items.set(position, note);
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
            // Text cards show the title in bold in the note's typeface. Thumbnail cards show it
            // instead as a bold prefix inside contentText, further down.
            if ((note.attachmentCount.intValue() == -1 || note.revision.intValue() != 1) && !this.hasAttachment[position]) {
                holder.titleText.setTypeface(typeface, Typeface.BOLD);
                holder.titleText.setText(note.tags);
            }
            // The selection flag drives the row background here, the content background and the
            // checkbox later.
            boolean isChecked = this.checked[position];
            if (isChecked) {
                // A selected row gets one theme color. In gradient mode the gradient is built from
                // that same color twice.
                if (Utility.currentSettings.useGradientBackground.intValue() == 0) {
                    Utility.resetBackground(holder.container);
                    holder.container.setBackgroundColor(Utility.resolveThemeColor(this.activity, 2130968878));
                } else {
                    GradientDrawable drawable = Utility.createGradientDrawable(Utility.resolveThemeColor(this.activity, 2130968878), Utility.resolveThemeColor(this.activity, 2130968878));
                    holder.container.setBackground(drawable);
                }
            } else if (Utility.showColorBand) {
                Utility.resetBackground(holder.container);
                int backgroundColor = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                holder.container.setBackgroundColor(backgroundColor);
            } else if (Utility.currentSettings.useGradientBackground.intValue() == 0) {
                Utility.resetBackground(holder.container);
                holder.container.setBackgroundColor(note.deleted);
            } else {
                GradientDrawable drawable = Utility.createGradientDrawable(note.deleted, -1);
                holder.container.setBackground(drawable);
            }
            // checkedList wins over rating when both are 1; only one icon is shown.
            if (note.checkedList.intValue() == 1) {
                holder.repeatIcon.setVisibility(View.VISIBLE);
                holder.repeatIcon.setImageResource(2131231275);
            } else if (note.rating.intValue() == 1) {
                holder.repeatIcon.setVisibility(View.VISIBLE);
                holder.repeatIcon.setImageResource(2131231664);
            } else {
                holder.repeatIcon.setVisibility(View.GONE);
            }
            if (Utility.showColorBand) {
                holder.divider.setBackgroundColor(note.deleted);
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
            // Thumbnail cards hide the title, so only content and date take the note's font color
            // there. The color band with the default font color switches to
            // Utility.setErrorTextColor instead.
            if (note.attachmentCount.intValue() != -1 && note.revision.intValue() == 1 || this.hasAttachment[position]) {
                holder.titleText.setTextColor(-1);
                if (Utility.showColorBand && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                    Utility.setErrorTextColor(holder.contentText);
                    Utility.setErrorTextColor(holder.dateText);
                } else {
                    holder.contentText.setTextColor(note.fontColor.intValue());
                    holder.dateText.setTextColor(note.fontColor.intValue());
                }
            } else if (Utility.showColorBand && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleText);
                Utility.setErrorTextColor(holder.subtitleText);
                Utility.setErrorTextColor(holder.contentText);
                Utility.setErrorTextColor(holder.dateText);
            } else {
                holder.titleText.setTextColor(note.fontColor.intValue());
                holder.subtitleText.setTextColor(note.fontColor.intValue());
                holder.contentText.setTextColor(note.fontColor.intValue());
                holder.dateText.setTextColor(note.fontColor.intValue());
            }
            // Thumbnail cards get a transparent content area. Text cards follow the same order as
            // the row background: selected, then color band, then the note's color.
            if (note.attachmentCount.intValue() != -1 && note.revision.intValue() == 1 || this.hasAttachment[position]) {
                holder.contentLayout.setBackgroundColor(0);
            } else if (isChecked) {
                holder.contentLayout.setBackgroundColor(Utility.resolveThemeColor(this.activity, 2130968878));
            } else if (Utility.showColorBand) {
                int backgroundColor = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                holder.contentLayout.setBackgroundColor(backgroundColor);
            } else {
                holder.contentLayout.setBackgroundColor(note.deleted);
            }
            // alarmId equal to 1 shows the pin icon in the style chosen by the pushpinType
            // setting.
            if (note.alarmId.intValue() == 1) {
                int iconResource = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.pinIcon.setImageResource(iconResource);
                holder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pinIcon.setVisibility(View.GONE);
            }
            try {
                // The lock icon marks a note that has attachments but no previewed one. When the
                // count is positive it shows only if revision is not 1.
                if (note.attachmentCount.intValue() != -1) {
                    if (note.attachmentCount.intValue() > 0) {
                        if (note.revision.intValue() == 1) {
                            holder.lockIcon.setVisibility(View.GONE);
                        } else {
                            holder.lockIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.lockIcon.setVisibility(View.GONE);
                    }
                } else {
                    // For a note not yet counted (-1), the count comes from Utility.cache3
                    // instead, and the icon is hidden when this pass found a preview attachment.
                    HashMap stateCache = Utility.cache3;
                    NoteAttachments itemListState;
                    if (stateCache != null && stateCache.containsKey(note.id)) {
                        itemListState = (NoteAttachments) Utility.cache3.get(note.id);
                    } else {
                        itemListState = null;
                    }
                    if (itemListState != null && itemListState.position > 0) {
                        if (this.hasAttachment[position]) {
                            holder.lockIcon.setVisibility(View.GONE);
                        } else {
                            holder.lockIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.lockIcon.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            SpannableString content;
            // A color of -1 means the preview text has not been derived yet. It is built here once
            // and saved, so later binds take the cheaper branches below.
            if (note.color.intValue() == -1) {
                // Styled notes are parsed, truncated to Utility.thumbnailSize, and have each "~"
                // replaced by two spaces when rating is 1. The plain text goes to location and the
                // encoded spans to imagePath.
                if (Utility.hasSpanData(note.lastEditor)) {
                    SpannableString styledContent = Utility.parseStyledText(note.content, note.lastEditor);
                    Spannable spannable;
                    if (note.rating.intValue() == 1) {
                        spannable = Utility.replaceAllInSpannable(Utility.truncateSpannable(styledContent, Utility.thumbnailSize), "~", "  ");
                    } else {
                        spannable = Utility.truncateSpannable(styledContent, Utility.thumbnailSize);
                    }
                    // The encoder's state becomes the new color, so 1 means spans must be
                    // re-parsed on bind and any other value means the plain location text is
                    // enough.
                    SelectionState spanInfo = Utility.encodeSpans(spannable, Utility.thumbnailSize);
                    note.imagePath = spanInfo.title;
                    note.color = spanInfo.getState();
                    note.hasFormatSpans = 1;
                    note.location = spannable.toString();
                    try {
                        note.updateRow();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    if (note.color.intValue() == 1) {
                        content = Utility.parseStyledText(note.location, note.imagePath);
                    } else {
                        String text = note.location;
                        content = new SpannableString(text);
                    }
                } else {
                    // Unstyled notes are ellipsized to Utility.thumbnailSize and stored as plain
                    // text with color 0. A failed save is ignored, so the same work is simply
                    // repeated on the next bind.
                    String text;
                    if (note.rating.intValue() == 1) {
                        text = Utility.ellipsize(note.content != null ? note.content.replace("~", "  ") : null, Utility.thumbnailSize);
                        content = new SpannableString(text);
                    } else {
                        text = Utility.ellipsize(note.content, Utility.thumbnailSize);
                        content = new SpannableString(text);
                    }
                    note.hasFormatSpans = 0;
                    note.lastEditor = "";
                    note.color = 0;
                    note.location = text;
                    try {
                        note.updateRow();
                    } catch (Exception e) {
                    }
                }
            } else if (note.color.intValue() == 1) {
                // Prefers the span map built by TaskRunner.loadMergedMapAsync and parses location
                // with imagePath only when the note is missing from it.
                HashMap spanCache = Utility.cache;
                if (spanCache != null && spanCache.containsKey(note.id)) {
                    content = (SpannableString) Utility.cache.get(note.id);
                } else {
                    content = Utility.parseStyledText(note.location, note.imagePath);
                }
            } else {
                String text = note.location;
                content = new SpannableString(text);
            }
            TextRecord reminderText;
            // A non-zero displayMode looks up the note's reminders in the database on each bind,
            // and ReminderHelper.findReminder picks one of them to describe.
            if (note.displayMode.intValue() != 0) {
                TaskNotesDatabase database = TaskNotesDatabase.getInstance();
                ArrayList reminders = database.new Reminder().getByNoteId(note.id);
                TaskNotesDatabase.Reminder reminder;
                if (reminders != null && reminders.size() > 0) {
                    reminder = ReminderHelper.findReminder(this.activity, reminders);
                    if (reminder != null) {
                        reminderText = ReminderHelper.toTextRecord(reminder, this.activity);
                    } else {
                        reminderText = null;
                    }
                } else {
                    reminder = null;
                    reminderText = null;
                }
                String text = note.location;
                if (text == null) {
                    text = null;
                }
                // Only a reminder with directReminder 1 replaces the preview. For text "Buy milk"
                // the result is "Buy milk", a blank line, the reminder content, then a line with
                // the label, and a line with the key when the key is non-empty.
                if (reminder != null && reminder.directReminder.intValue() == 1 && reminderText != null) {
                    String body = (text == null ? reminderText.getContent() : text + Utility.lineSeparator() + Utility.lineSeparator() + reminderText.getContent()) + "\n" + reminderText.getLabel();
                    String fullText = reminderText.getKey() != null && reminderText.getKey().length() > 0
                            ? String.format("%s\n%s %s", body, this.activity.getString(2131952354), reminderText.getKey()) : body;
                    content = new SpannableString(fullText);
                }
            } else {
                reminderText = null;
            }
            // Positive modes use the alarm icon instead of the modified date; zero shows the
            // formatted modifiedOn date with no icon.
            if (note.displayMode.intValue() > 0) {
                if (note.displayMode.intValue() == 2) {
                    // reminderType 2 leaves the date empty. Other positive types show the reminder
                    // summary, and without one the date is left empty.
                    holder.dateText.setText("");
                    holder.alarmIcon.setImageResource(2131231258);
                } else {
                    holder.dateText.setText(reminderText != null ? reminderText.getContent() : "");
                    holder.alarmIcon.setImageResource(2131231261);
                }
                holder.alarmIcon.setVisibility(View.VISIBLE);
            } else {
                holder.alarmIcon.setVisibility(View.GONE);
                holder.dateText.setText(Utility.formatDate(note.modifiedOn, this.activity));
            }
            // The checkbox is visible only on selected rows, and its state is synced inside the
            // guard so onCheckedChanged does not fire back.
            if (isChecked) {
                if (holder.checkBox.getVisibility() == 8) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                if (!holder.checkBox.isChecked()) {
                    holder.ignoreCheckChange = true;
                    holder.checkBox.setChecked(true);
                    holder.ignoreCheckChange = false;
                }
            } else {
                if (holder.checkBox.getVisibility() == 0) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if (holder.checkBox.isChecked()) {
                    holder.ignoreCheckChange = true;
                    holder.checkBox.setChecked(false);
                    holder.ignoreCheckChange = false;
                }
            }
            // Thumbnail layout: the title is made INVISIBLE rather than GONE, so it keeps its
            // place in the layout, and the subtitle and status icon are removed.
            if (note.attachmentCount.intValue() != -1 && note.revision.intValue() == 1 || this.hasAttachment[position]) {
                holder.titleText.setVisibility(View.INVISIBLE);
                holder.subtitleText.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                // When both the preview text and the title are empty, the content view is hidden
                // rather than left blank.
                if (content.toString().length() == 0 && note.tags.length() == 0) {
                    holder.contentText.setVisibility(View.GONE);
                } else {
                    holder.contentText.setTypeface(typeface);
                    holder.contentText.setTextSize(note.archived.intValue());
                    try {
                        int length = note.tags.length();
                        if (length > 0) {
                            String title = note.tags;
                            // Title "Trip" and content "Pack bags" give "Trip\nPack bags", with
                            // the bold span covering characters 0 to 4.
                            SpannableStringBuilder builder = new SpannableStringBuilder(title);
                            builder.setSpan(this.boldSpan, 0, length, 33);
                            SpannableStringBuilder combined = builder.append("\n").append(content);
                            holder.contentText.setText(combined);
                        } else {
                            holder.contentText.setText(content);
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    holder.contentText.setVisibility(View.VISIBLE);
                }
                try {
                    // Applies the last measured ratio before loading, so the row already has its
                    // final height. A null entry or a scale of -1 leaves the current layout params
                    // alone.
                    if (this.imageSizes.containsKey(note.id)) {
                        ImageSize imageSize = (ImageSize) this.imageSizes.get(note.id);
                        if (imageSize != null && imageSize.scale != -1.0F) {
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                            layoutParams.dimensionRatio = "H," + imageSize.height + ":" + imageSize.width;
                            holder.thumbnail.setLayoutParams(layoutParams);
                        }
                    }
                } catch (Exception e) {
                    Utility.handleException(e);
                }
                // A stored attachment uses the note's own url and lastModified. Otherwise the one
                // found in this pass is used, so hasAttachment and attachments must agree for this
                // position.
                if (note.attachmentCount.intValue() != -1 && note.revision.intValue() == 1) {
                    loadThumbnail(note.attachmentName, note.reminderTime, holder.thumbnail, note.id);
                } else {
                    UploadItem attachment = this.attachments[position];
                    loadThumbnail(attachment.url, attachment.lastModified, holder.thumbnail, note.id);
                }
            } else {
                // Text layout: the preview goes into the subtitle in the note's typeface, with
                // archived used as the text size.
                try {
                    holder.subtitleText.setTypeface(typeface);
                    holder.subtitleText.setTextSize(note.archived.intValue());
                    holder.subtitleText.setText(content);
                } catch (Exception e) {
                    Utility.handleException(e);
                }
                holder.titleText.setVisibility(View.VISIBLE);
                holder.subtitleText.setVisibility(View.VISIBLE);
                // The status icon comes from the note's noteIcon unless the hideNoteIcon setting
                // is non-zero.
                if (Utility.currentSettings.hideNoteIcon.intValue() == 0) {
                    holder.statusIcon.setImageResource(IconEntry.getDrawableRes(note.noteIcon));
                    holder.statusIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.statusIcon.setVisibility(View.GONE);
                }
                holder.thumbnail.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.GONE);
            }
            if (note.attachmentCount.intValue() == -1 || note.revision.intValue() != 1) {
                boolean hasImage = this.hasAttachment[position];
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Rebuilds the per-position state for a new list. The selection is always cleared, and
     * attachment state is rebuilt fully or only for the changed ids.
     */
    private void resetState(List<Integer> noteIds, List<Integer> changedIds) {
        try {
            this.checked = new boolean[noteIds.size()];
            // A full rebuild happens when there are no changed ids or the list size changed. The
            // null check comes first, so the constructor call never reads the length of the
            // still-null hasAttachment.
            if (changedIds == null || this.hasAttachment.length != noteIds.size()) {
                this.hasAttachment = new boolean[noteIds.size()];
                this.attachments = new UploadItem[noteIds.size()];
                this.imageSizes = new HashMap();
                // Fresh arrays and an empty size map mean every note is examined; in an
                // incremental pass, unchanged positions keep their old values, which is only valid
                // while the size is unchanged.
                computeItemStates(noteIds, null);
            } else {
                computeItemStates(noteIds, changedIds);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
