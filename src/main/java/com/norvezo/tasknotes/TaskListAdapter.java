/*
 * Binds TaskNotesDatabase.Note rows into a RecyclerView. For each row it picks the background,
 * icons, title, a subtitle preview, a date line, a selection checkbox and an optional Glide-loaded
 * image. The constructor sizes the per-position selection and thumbnail arrays from the list as
 * given and scans the notes' attachments for a previewable item. It also starts an asynchronous
 * build of styled subtitles and derives the row height from the screen. bindItem reads those
 * arrays plus Utility's static cache3 and settings, and it may rewrite a note's stored preview
 * fields and save the note. Clicks, long clicks and the action button report the holder's current
 * position to the two listener interfaces, while checkbox changes write into the selected array.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.glide.signature.ObjectKey;
import app.tasknotes.rx.TaskRunner;
import upload.media.UploadItem;

import com.bumptech.glide.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// Adapter that binds the note rows of a RecyclerView
public class TaskListAdapter extends RecyclerView.Adapter {

    /**
     * Sized once in the constructor to the list's length at that moment. bindItem indexes it by
     * position. The checkbox listener flips entries and requests a rebind of the row.
     */
    boolean[] selected; // Keeps track of which rows of the list are selected by the user
    /**
     * Elements are cast to TaskNotesDatabase.Note. bindItem may replace an element in place after
     * saving a migrated note.
     */
    ArrayList items; // The actual List data (used by the adapter)
    TaskNotesDatabase repository;

    private final AppCompatActivity activity;
    /**
     * Request manager passed in by the caller. loadThumbnail changes its default request options
     * on each call.
     */
    private com.bumptech.glide.RequestManager glide;
    /**
     * May be null; the click and long-click handlers check it before use.
     */
    CheckBoxListener clickListener;
    ItemMenuListener listener;
    // values contain the actual data that the list consists of

    private HashMap spannableCache = null;

    /**
     * Row height in pixels. The value 180 remains only if reading the display metrics fails.
     * TaskViewHolder reads it when a holder is created.
     */
    int thumbSize = 180;
    /**
     * Per-position flag and attachment, filled by loadThumbs. Together they decide whether a row
     * shows an image preview.
     */
    private boolean[] hasThumb = null;
    private UploadItem[] thumbItems = null;

    public TaskListAdapter(AppCompatActivity context, ArrayList values, ItemMenuListener listr, TaskNotesDatabase repo,
                           CheckBoxListener clickLstr, com.bumptech.glide.RequestManager glideObj) {
        activity = context;
        glide = glideObj;
        items = values;
        repository = repo;
        // One entry per note in the list as it stands now; every row starts unselected.
        selected= new boolean[values.size()];
        Arrays.fill(selected, false);
        // spannableCache stays null until this callback stores its map. Until then, bindItem
        // parses the stored span data itself for each styled row.
        TaskRunner.loadNotesMapAsync(items, new TaskRunner.MapCallback() {
            @Override public void onResult(HashMap result) {
                spannableCache = result;
            }
        });

        // Runs on the constructor's thread. It may load attachment data for notes not yet present
        // in Utility.cache3.
        loadThumbs();
        listener = listr;

        try { // Calculate the row height from the screen size
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Example: a 1080 x 2340 screen gives a minimum of 1080. Subtracting 1080/16 = 67
            // leaves 1013, and integer division by 2 gives 506.
            thumbSize = Math.min(screenWidth, screenHeight);
            thumbSize -= thumbSize / 16; // Make it slightly smaller
            thumbSize /= 2;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        clickListener = clickLstr;
    }

    /**
     * Loads record.url into the view with Glide. A failed load shows the thumbnail_loading
     * drawable. An exception while building the request goes to Utility.handleException.
     */
    private void loadThumbnail(UploadItem record, ImageView thumbnailView) {
        try {
            Uri assetURI = Uri.parse(record.url);
            // The memory cache is skipped and the signature includes lastModified. A file changed
            // on disk therefore gets a new cache key instead of a stale cached image.
            long modified = record.lastModified;
            // Load the image into the view, keyed by its modification time.
            RequestOptions reqOpt = (new RequestOptions())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .dontTransform()
                    .priority(Priority.IMMEDIATE)
                    .signature(new ObjectKey(String.valueOf(modified)))
            ;

            // applyDefaultRequestOptions sets these options as defaults on the request manager
            // itself. They also apply to later requests that manager makes.
            glide
                    .applyDefaultRequestOptions(reqOpt)
                    .load(assetURI)
                    .error(R.drawable.thumbnail_loading)
                    .into(thumbnailView)
            ;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the note's database id. The element at position must be a Note, or the cast throws.
     */
    @Override public long getItemId(int position) {
        TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) items.get(position);
        return note.id;
    }

    /**
     * Binds the note at position into holder. Row state is set on every call because a recycled
     * holder still shows its previous note. Any exception stops the bind and goes to
     * Utility.handleException, leaving the rest of the row as it was.
     */
    public void bindItem(final TaskViewHolder holder, final int position) {
        try {
            // The position is read from the holder at click time, not captured at bind time. It
            // stays correct if rows move after binding.
            View.OnClickListener onCheckboxClick = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        int positionLoc = holder.getBindingAdapterPosition();
                        clickListener.onCheckClicked(holder.checkBox, positionLoc);
                    }
                }
            };

            holder.subtitleText.setOnClickListener(onCheckboxClick);
            holder.titleText.setOnClickListener(onCheckboxClick);
            holder.divider.setOnClickListener(onCheckboxClick);
            holder.iconView.setOnClickListener(onCheckboxClick);
            holder.statusIcon.setOnClickListener(onCheckboxClick);
            holder.dateText.setOnClickListener(onCheckboxClick);
            holder.infoLayout.setOnClickListener(onCheckboxClick);
            holder.thumbnail.setOnClickListener(onCheckboxClick);
            holder.priorityIcon.setOnClickListener(onCheckboxClick);
            holder.flagIcon.setOnClickListener(onCheckboxClick);
            // A long click on the same views reports onCheckChanged instead. Returning true
            // consumes the event, so no ordinary click follows on release.
            View.OnLongClickListener onCheckboxLongClick = new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        int positionLoc = holder.getBindingAdapterPosition();
                        clickListener.onCheckChanged(holder.checkBox, positionLoc);
                    }
                    return true;
                }
            };
            holder.subtitleText.setOnLongClickListener(onCheckboxLongClick);
            holder.titleText.setOnLongClickListener(onCheckboxLongClick);
            holder.divider.setOnLongClickListener(onCheckboxLongClick);
            holder.iconView.setOnLongClickListener(onCheckboxLongClick);
            holder.statusIcon.setOnLongClickListener(onCheckboxLongClick);
            holder.dateText.setOnLongClickListener(onCheckboxLongClick);
            holder.infoLayout.setOnLongClickListener(onCheckboxLongClick);
            holder.priorityIcon.setOnLongClickListener(onCheckboxLongClick);
            holder.flagIcon.setOnLongClickListener(onCheckboxLongClick);
            holder.thumbnail.setOnLongClickListener(onCheckboxLongClick);

            // Only the action button goes to the ItemMenuListener, with the clicked view and the
            // holder's current position.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        int position = holder.getBindingAdapterPosition();
                        listener.onItemClick(view, position);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });

            // Keeps selected in step with user taps on the checkbox. The row is rebound only when
            // the value actually changes, which also redraws its background.
            holder.checkBox.setOnCheckedChangeListener(
               new CompoundButton.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if( holder.suppressCheck ) // Prevent circular updates
                            return;

                        int positionLoc = holder.getBindingAdapterPosition();
                        // NO_POSITION means the holder is no longer bound to a row, for example
                        // during removal. Indexing selected with it would throw.
                        if (positionLoc == RecyclerView.NO_POSITION)
                            return;
                        if (selected[positionLoc] != isChecked) {
                            selected[positionLoc] = isChecked;
                            notifyItemChanged(positionLoc);
                        }
                    }
                });

            // The fields below are read from this Note object, and in the migration branch they
            // are also written back to it.
            TaskNotesDatabase.Note entry = (TaskNotesDatabase.Note) items.get(position);

            Typeface typeface;

            TextRecord activeRecord = null;
            TaskNotesDatabase.Reminder reminder = null;

            // Selected rows get a gradient whose two colors both come from the editText theme
            // attribute. Otherwise Utility.flagQ2 chooses between a gradient from entry.deleted to
            // white and a flat noteRowBackground theme color.
            if (selected[position]) {
                GradientDrawable gd = Utility.createGradientDrawable(
                                 Utility.resolveThemeColor(activity, R.attr.editText),
                                 Utility.resolveThemeColor(activity, R.attr.editText));
                holder.root.setBackground(gd);
            } else {
                if ( ! Utility.flagQ2) {
                    GradientDrawable gd = Utility.createGradientDrawable(entry.deleted, Color.WHITE);
                    holder.root.setBackground(gd);
                } else {
                    int color = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    // Clears any gradient left over from an earlier bind before the flat color is
                    // applied.
                    holder.root.setBackground(null);
                    holder.root.setBackgroundColor(color);

                }
            }

            // Indicator for notes with attachments but no visible preview
            NoteAttachments result = null;
            // This only reads Utility.cache3; loadThumbs is what fills it. The icon shows when the
            // cached record has a positive position and the row shows no preview. That happens
            // when loadThumbs found no qualifying image, or when folderId is 1.
            try {
                if ((Utility.cache3 == null) || (!Utility.cache3.containsKey(entry.id))) {
                    result = null;
                } else {
                    result = (NoteAttachments) Utility.cache3.get(entry.id);
                }
                if (result != null) {
                    if (result.position > 0) {
                        if (!hasThumb[position] || entry.folderId == 1) {
                            holder.warnIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.warnIcon.setVisibility(View.GONE);
                        }
                    } else {
                        holder.warnIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.warnIcon.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // Star
            if (entry.checkedList == 1) {
                // checkedList takes precedence over rating, so a row with both set to 1 shows only
                // the star.
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.flagIcon.setImageResource(R.drawable.element_star);
            } else if (entry.rating == 1) { // Flag
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.flagIcon.setImageResource(R.drawable.flag_red2);
            } else {
                holder.flagIcon.setVisibility(View.GONE);
            }

            // When Utility.flagQ2 is set and fontColor equals the default, both texts use the
            // error text color and the divider is shown, tinted with entry.deleted. Otherwise the
            // note's own fontColor applies and the divider is hidden.
            if (Utility.flagQ2 && entry.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleText);
                Utility.setErrorTextColor(holder.subtitleText);
                holder.divider.setBackgroundColor(entry.deleted);
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setTextColor(entry.fontColor);
                holder.subtitleText.setTextColor(entry.fontColor);
                holder.divider.setVisibility(View.GONE);
            }

            // Same three-way choice as the root background, applied to infoLayout.
            if (selected[position]) {
                holder.infoLayout.setBackgroundColor(Utility.resolveThemeColor(activity, R.attr.editText));
            } else {
                if (! Utility.flagQ2) {
                    holder.infoLayout.setBackgroundColor(entry.deleted);
                } else {
                    int color = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
                    holder.infoLayout.setBackgroundColor(color);
                }
            }
            // A pushpin (alarmId 1) replaces the status icon. Otherwise the status icon shows
            // unless the hideNoteIcon setting is nonzero.
            if (entry.alarmId == 1) { // Pushpin
                int iconId = Utility.getIconResource( Utility.currentSettings.pushpinType,false );
                holder.iconView.setImageResource(iconId);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);
            } else {
                holder.iconView.setVisibility(View.GONE);
                if (Utility.currentSettings.hideNoteIcon == 0) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.statusIcon.setVisibility(View.GONE);
                }
            }
            // fontSize 1 blanks the title and shows the badge. Any other value shows the title cut
            // to Utility.pageSize.
            if (entry.fontSize == 1) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.titleText.setText("");
            } else {
                holder.badge.setVisibility(View.GONE);
                holder.titleText.setText(
                        Utility.ellipsize(entry.title, Utility.pageSize));
            }
            typeface = Utility.getTypefaceByName(entry.font);
            holder.subtitleText.setTypeface(typeface);
            holder.titleText.setTypeface(typeface, Typeface.BOLD);
            // entry.archived is passed as the subtitle size, in the TextView default unit of
            // scaled pixels.
            holder.subtitleText.setTextSize(entry.archived);

            // color -1 marks a note whose preview fields are not built yet. This block builds them
            // once, saves the row with updateRow and puts the note back into items.
            if (entry.color == -1) { // Migrate format
                if (Utility.hasSpanData(entry.lastEditor)) {
                    // Span path: parse content with the span data and truncate it to
                    // Utility.thumbnailSize. For rating 1, also replace each tilde with two
                    // spaces.
                    SpannableString spannable = Utility.parseStyledText(entry.content, entry.lastEditor);
                    Spannable truncated;
                    if (entry.rating == 1) {
                        truncated = Utility.replaceAllInSpannable(
                                Utility.truncateSpannable(spannable, Utility.thumbnailSize), "~", "  "
                        );
                    } else {
                        truncated = Utility.truncateSpannable(spannable, Utility.thumbnailSize);
                    }
                    // encodeSpans yields the span data kept in imagePath and the state kept in
                    // color. location keeps the plain truncated text.
                    SelectionState coded = Utility.encodeSpans(truncated, Utility.thumbnailSize);
                    entry.imagePath = coded.title;
                    entry.color = coded.getState();
                    entry.hasFormatSpans = 1;
                    entry.location = truncated.toString();
                    try {
                        entry.updateRow();
                        items.set(position, entry);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    // Only a state of 1 renders styled text; any other state shows the plain
                    // location.
                    if (entry.color == 1) {
                        holder.subtitleText.setText(
                                Utility.parseStyledText(entry.location, entry.imagePath));
                    } else {
                        holder.subtitleText.setText(entry.location);
                    }
                } else {
                    // Plain path: with no span data, the preview is the ellipsized content. color
                    // becomes 0, which sends later binds to the final plain branch below.
                    String modtext;
                    if (entry.rating == 1) {
                        // Null content is passed to ellipsize as null.
                        modtext = Utility.ellipsize(entry.content != null ? entry.content.replace("~", "  ") : null,
                                Utility.thumbnailSize);
                    } else {
                        modtext = Utility.ellipsize(entry.content, Utility.thumbnailSize);
                    }
                    holder.subtitleText.setText(modtext);
                    entry.hasFormatSpans = 0;
                    entry.lastEditor = "";
                    entry.color = 0;
                    entry.location = modtext;
                    // Save update - lazy migration
                    try {
                        // The subtitle is already set above, so a failed save is reported while
                        // the row still shows the new preview.
                        entry.updateRow();
                        items.set(position, entry);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            } else if (entry.color == 1) {
                // Uses the prebuilt spannable when the async map has arrived and holds this id.
                // Otherwise it reparses location with imagePath on every bind.
                if ((spannableCache != null) && spannableCache.containsKey(entry.id)) {
                    SpannableString spannable = (SpannableString) spannableCache.get(entry.id);
                    holder.subtitleText.setText(spannable);
                } else {
                    holder.subtitleText.setText(
                            Utility.parseStyledText(entry.location, entry.imagePath));
                }
            } else {
                String value = entry.location;
                holder.subtitleText.setText(value);
            }

            // Any nonzero displayMode triggers a reminder lookup from the database during binding.
            // Negative values also trigger it, although the icon below shows only for positive
            // ones.
            if (entry.displayMode != 0) { // Reminder
                TaskNotesDatabase db = TaskNotesDatabase.getInstance();
                ArrayList reminderArr = db.new Reminder().getByNoteId(entry.id);
                if (reminderArr != null && reminderArr.size() > 0) {
                    reminder = ReminderHelper.findReminder(activity, reminderArr);
                    if (reminder != null) {
                        activeRecord = ReminderHelper.toTextRecord(reminder, activity);
                    }
                }
                String value = entry.location;
                // Only a direct reminder replaces the subtitle. Example: location A, content B,
                // label C and key D give A, two line separators, B, a newline, C, then a newline,
                // the recall_name string, a space and D. A null location starts the text at B, and
                // an empty key drops the last line.
                if ((reminder != null) && (reminder.directReminder == 1)
                        && (activeRecord != null)) {
                    String modtext;
                    if (value != null) {
                        modtext = value + Utility.lineSeparator() + Utility.lineSeparator()
                                + activeRecord.getContent();
                    } else {
                        modtext = activeRecord.getContent();
                    }
                    modtext = modtext + "\n" + activeRecord.getLabel();
                    if ((activeRecord.getKey() != null) && (activeRecord.getKey().length() > 0)) {
                        modtext = String.format("%s\n%s %s", modtext,
                                activity.getString(R.string.recall_name), activeRecord.getKey());
                    }
                    holder.subtitleText.setText(modtext);
                }
            }

            // Get update date string.
            String modifiedOn = Utility.formatNoteDate(entry.modifiedOn, activity);
            holder.dateText.setText(modifiedOn);

            // displayMode 2 shows list_bold. Any other positive value shows image_fill and, if a
            // reminder record was found, replaces the modified date with that record's content.
            if (entry.displayMode > 0) {
                holder.priorityIcon.setVisibility(View.VISIBLE);
                if (entry.displayMode == 2) {
                    holder.priorityIcon.setImageResource(R.drawable.list_bold);
                } else {
                    if (activeRecord != null) {
                        holder.dateText.setText(activeRecord.getContent());
                    }
                    holder.priorityIcon.setImageResource(R.drawable.image_fill);
                }
            } else {
                holder.priorityIcon.setVisibility(View.GONE);
            }

            // If list folder...
            if (entry.folderId == 1) {
                // Rows with folderId 1 show the list icon in place of the subtitle; the image
                // preview further down is also hidden for them.
                holder.listIcon.setVisibility(View.VISIBLE);
                holder.subtitleText.setVisibility(View.GONE);
            } else {
                holder.subtitleText.setVisibility(View.VISIBLE);
                holder.listIcon.setVisibility(View.GONE);
            }

            // Set whether or not statusIcon is currently visible.
            int resID = IconEntry.getDrawableRes(entry.noteIcon);
            holder.statusIcon.setImageResource(resID);

            // Matches the checkbox to selected: shown and checked for selected rows, hidden and
            // unchecked for the rest.
            if (selected[position]) {
                if (holder.checkBox.getVisibility() == View.GONE) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                if( ! holder.checkBox.isChecked() ) {
                    // With suppressCheck set, the change listener returns early. This programmatic
                    // change therefore neither writes selected nor calls notifyItemChanged from
                    // inside a bind.
                    holder.suppressCheck = true;
                    holder.checkBox.setChecked(true);
                    holder.suppressCheck = false;
                }
            } else {
                if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if( holder.checkBox.isChecked() ) {
                    holder.suppressCheck = true;
                    holder.checkBox.setChecked(false);
                    holder.suppressCheck = false;
                }
            }

            // Uses the attachment loadThumbs picked during construction. Attachments added later
            // show only once a new adapter is built.
            if (hasThumb[position] && (entry.folderId != 1)) {
                // Then show image preview
                holder.thumbnail.setVisibility(View.VISIBLE);
                loadThumbnail(thumbItems[position], holder.thumbnail);
            } else {
                holder.thumbnail.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself. The parent is still
        // passed so the layout's params are resolved against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nlist_layout, parent, false);
        return new TaskViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds.
        TaskViewHolder holder1 = (TaskViewHolder) holder;
        bindItem(holder1, position);
    }

    /**
     * Fills hasThumb and thumbItems by position, loading attachment records into Utility.cache3
     * when they are missing. If cache3 is null, records are loaded but not stored. An exception
     * stops the scan, so the remaining positions show no preview.
     */
    private void loadThumbs() {
        try {
            hasThumb = new boolean[items.size()];
            thumbItems = new UploadItem[items.size()];
            Arrays.fill(hasThumb, false);
            Arrays.fill(thumbItems, null);

            NoteAttachments result;
            TaskNotesDatabase.Note entry;

            for (int i = 0; i < items.size(); i++) {
                entry = (TaskNotesDatabase.Note) items.get(i);
                if ((Utility.cache3 == null) || (!Utility.cache3.containsKey(entry.id))) {
                    result = Utility.loadNoteData(entry.id);
                    if (Utility.cache3 != null) {
                        Utility.cache3.put(entry.id, result);
                    }
                } else {
                    result = (NoteAttachments) Utility.cache3.get(entry.id);
                }
                if (result != null) {
                    // Within a record with a positive position, the first item that matches wins:
                    // its type is one of the listed codes, exists is set and url is non-empty.
                    // Later matches are ignored.
                    if (result.position > 0) {
                        ArrayList sublist = result.items;
                        if ((sublist != null) && (sublist.size() > 0)) {
                            for (Object list2 : sublist) {
                                UploadItem obj2 = (UploadItem) list2;
                                boolean imageExists = obj2.exists;
                                if ((obj2.type == 1 || obj2.type == 2 || obj2.type == 6 || obj2.type == 7 || obj2.type == 8) && (imageExists)) {
                                    String path = obj2.url;
                                    if ((path != null) && (path.length() > 0)) {
                                        hasThumb[i] = true;
                                        thumbItems[i] = obj2;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * A non-static inner class, so its constructor can read the adapter's thumbSize. suppressCheck
     * is the guard the checkbox listener tests.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        public boolean suppressCheck = false;
        public RelativeLayout root; // Used to color background of main view
        public ImageView thumbnail;
        public LinearLayout infoLayout;
        public View divider;
        public TextView titleText;
        public TextView subtitleText;
        public TextView dateText;
        public ImageView iconView;
        public ImageView badge;
        public ImageView listIcon;
        public ImageView statusIcon;
        public ImageView priorityIcon;
        public ImageView flagIcon;
        public ImageView warnIcon;
        public RelativeLayout extraContainer;
        public LinearLayout extraLayout;
        public ImageView actionButton;
        public CheckBox checkBox;

        public TaskViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.base_layout);
            thumbnail = itemView.findViewById(R.id.image_view);
            infoLayout = itemView.findViewById(R.id.info_layout);
            divider = itemView.findViewById(R.id.divider);
            titleText = itemView.findViewById(R.id.textView1);
            subtitleText = itemView.findViewById(R.id.textView2);
            dateText = itemView.findViewById(R.id.textView2a);
            iconView = itemView.findViewById(R.id.buttonView2);
            badge = itemView.findViewById(R.id.imageView7);
            listIcon = itemView.findViewById(R.id.imageView8);
            statusIcon = itemView.findViewById(R.id.imageView1);
            priorityIcon = itemView.findViewById(R.id.imageView4);
            flagIcon = itemView.findViewById(R.id.imageView0a);
            warnIcon = itemView.findViewById(R.id.imageView2);
            extraContainer = itemView.findViewById(R.id.relativeLayout1);
            extraLayout = itemView.findViewById(R.id.linearLayout2);
            actionButton = itemView.findViewById(R.id.action_button);
            checkBox = itemView.findViewById((R.id.checkBox));

            // Fixes the row height to thumbSize. If the root has no layout params yet, new
            // full-width params are created.
            try {// Resize the row for the device screen.
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                if (lp != null) {
                    lp.height = thumbSize;
                    root.setLayoutParams(lp);
                } else {
                    AbsListView.LayoutParams lp2 =
                            new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize);
                    root.setLayoutParams(lp2);
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

        }

    }
}
