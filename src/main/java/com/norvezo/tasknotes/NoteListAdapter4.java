/*
 * Drives a RecyclerView list of notes: a note list is handed to an AsyncListDiffer, and each row
 * is bound from the differ's current list with title, preview text, colors, status icons, a
 * selection checkbox and an optional image thumbnail. On construction and in updateNotes,
 * reloadData resizes the per-position selection array and runs updateItems. updateItems finds each
 * note's first image-like attachment, either from the shared Utility.cache3 map or from a fresh
 * load, records it in parallel arrays and in fields of the note, and then submits the list.
 * bindNote writes derived preview text back into the note and saves it with updateRow. The arrays
 * selected, attachmentFlags and attachments are indexed by list position and must match the length
 * of the ids list.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import app.tasknotes.rx.TaskRunner;
import upload.media.UploadItem;
import app.glide.signature.ObjectKey;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import diff.NoteDiffCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is a raw RecyclerView.Adapter, so onBindViewHolder receives a plain ViewHolder and casts it
 * to NoteViewHolder.
 */
public class NoteListAdapter4 extends
        RecyclerView.Adapter {
    /**
     * This is the working list that updateItems and bindNote change by position; the differ sees
     * it only when commitItems or updateNotes submits it.
     */
    private List<TaskNotesDatabase.Note> noteList = null;
    /**
     * The differ owns the list that is actually displayed. getItemCount, getItem and getItemId all
     * read its current list, which can lag behind noteList while a diff is still being computed.
     */
    private AsyncListDiffer<TaskNotesDatabase.Note> differ = null;
    /**
     * Row height in pixels. Because the field is static, every instance shares it; each
     * constructor overwrites it from the screen size, and NoteViewHolder applies it when a holder
     * is created.
     */
    static int thumbnailSize = 180;
    /**
     * Selection flag per position. Every reloadData call recreates it with all entries false, so
     * any selection is lost when the data reloads.
     */
    boolean[] selected;
    TaskNotesDatabase repository = null;
    ItemMenuListener actionListener;
    /**
     * Set to true at a position when updateItems found a displayable attachment for that note;
     * attachments holds that item at the same index.
     */
    private boolean[] attachmentFlags = null;
    private UploadItem[] attachments = null;
    CheckBoxListener clickListener;
    private final AppCompatActivity activity ;
    private RequestManager glideManager;

    /**
     * Looks up the row's child views once per holder, so bindNote does not search the view tree on
     * every bind.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView thumbnail;
        public LinearLayout rootLayout;
        public View divider;
        public TextView titleText;
        public TextView bodyText;
        public TextView dateText;
        public ImageView flagIcon;
        public ImageView lockIcon;
        public ImageView repeatIcon;
        public ImageView alarmIcon;
        public ImageView syncIcon;
        public ImageView starIcon;
        public ImageView attachIcon;

        public RelativeLayout swipeContainer;
        public LinearLayout footer;
        public ImageView menuButton;
        public CheckBox selectBox;
        /**
         * bindNote sets this around its own setChecked calls so the checkbox listener does not
         * treat a rebind as a user toggle.
         */
        public boolean suppressCheckListener = false;
        public NoteViewHolder(View view) {

            super(view);
            container = view.findViewById(R.id.swipe_container);
            thumbnail = view.findViewById(R.id.thumbnail);
            rootLayout = view.findViewById(R.id.root_layout);
            divider = view.findViewById(R.id.dividerLine);
            titleText = view.findViewById(R.id.title);
            bodyText = view.findViewById(R.id.meaning);
            dateText = view.findViewById(R.id.modifyDate);
            flagIcon = view.findViewById(R.id.flag_icon);
            lockIcon = view.findViewById(R.id.lock_icon);
            repeatIcon = view.findViewById(R.id.repeat_icon);
            alarmIcon = view.findViewById(R.id.pin_icon);
            syncIcon = view.findViewById(R.id.sync_icon);
            starIcon = view.findViewById(R.id.imageView3);
            attachIcon = view.findViewById(R.id.imageView1);
            swipeContainer = view.findViewById(R.id.swipeRippleDel);
            footer = view.findViewById(R.id.bottom_hint);
            menuButton = view.findViewById(R.id.list_overflow);
            selectBox = view.findViewById(R.id.cbSelect);
            // Forces the swipe container's height to thumbnailSize. When the container has no
            // layout params yet, new ones that fill the parent's width are created.
            try {
                ViewGroup.LayoutParams layout = container.getLayoutParams();
                if (layout != null) {
                    layout.height = thumbnailSize;
                    container.setLayoutParams(layout);
                }
                else {
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbnailSize);
                    container.setLayoutParams(params);
                }
            }
            catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
    }
    /**
     * ids must list the note ids in the same order as notes, because updateItems pairs ids.get(i)
     * with noteList.get(i) and sizes the position arrays from ids.
     */
    public NoteListAdapter4(AppCompatActivity context, ArrayList<TaskNotesDatabase.Note> notes, ArrayList<Integer> ids, ItemMenuListener listener, TaskNotesDatabase repository, CheckBoxListener clickListener, RequestManager glideApp) {
        this.activity=context;
        this.differ = new AsyncListDiffer(this, NoteDiffCallback.INSTANCE);
        this.glideManager = glideApp;
        this.noteList = notes;
        this.repository = repository;
        // Called with null changedIds, so the attachment arrays are allocated fresh and every note
        // is checked.
        reloadData(ids, null);
        this.actionListener = listener;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int linesOnScreen = Math.min(metrics.widthPixels, metrics.heightPixels);
            // Half of the shorter screen side minus one sixteenth of it: a 1080 x 2400 screen
            // gives (1080 - 67) / 2 = 506 pixels. If this throws, the previous value, initially
            // 180, stays in place.
            thumbnailSize = (linesOnScreen - linesOnScreen / 16) / 2;
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
        this.clickListener = clickListener;
    }
    /**
     * The ObjectKey signature built from lastModified makes Glide treat a file with a new
     * modification time as a different image, so a changed attachment at the same url is loaded
     * again. The memory cache is skipped, and the app icon is shown when loading fails.
     * applyDefaultRequestOptions changes the defaults of the shared RequestManager, so these
     * options also apply to its later requests.
     */
    private void loadThumbnail(String url, long lastModified, ImageView thumbnail) {
        try {
            Uri pictureUri = Uri.parse(url);
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontAnimate()
                    .dontTransform()
                    .priority(Priority.IMMEDIATE)
                    .signature(new ObjectKey(String.valueOf(lastModified)));

            // Load the image using Glide.
            glideManager
                    .applyDefaultRequestOptions(options)
                    .load(pictureUri)
                    .error(R.mipmap.icon)
                    .into(thumbnail);

        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
    /**
     * When changedIds is null, every position is processed. Otherwise only positions whose id is
     * in changedIds are processed, and their old attachment entries are cleared first. Positions
     * are matched by index across ids, noteList and the two attachment arrays.
     */
    private void updateItems(List<Integer> ids, List<Integer> changedIds) {
        boolean itemsUpdated = false;
        try {
            for (int i = 0; i < ids.size(); i++) {
                Integer noteId = ids.get(i);
                if (changedIds != null && !changedIds.contains(noteId)) {
                    continue;
                }
                if(changedIds != null) {
                    attachmentFlags[i] = false;
                    attachments[i] = null;      // Clear old full object
                }
                NoteAttachments cn = null;
                // Without a pending export, notes whose attachmentCount is already set (anything
                // other than -1) keep their stored attachment fields and are skipped. bindNote
                // also treats -1 as not yet resolved.
                if(!Utility.exportEnabled && noteList.get(i).attachmentCount != -1) {
                    continue;
                }
                // During an export with previews enabled, the data is always reloaded and the
                // cache entry replaced. Otherwise cache3, when it exists, is checked first and
                // filled on a miss.
                if(Utility.exportEnabled && Utility.showNotePreview) {
                    cn = Utility.loadNoteData(noteId);
                    Utility.cache3.put(noteId, cn);
                }
                else {
                    if(Utility.cache3!=null && Utility.cache3.containsKey(noteId)) {
                        cn = (NoteAttachments) Utility.cache3.get(noteId);
                    }
                    else {
                        cn = Utility.loadNoteData(noteId);
                        if(Utility.cache3!=null) Utility.cache3.put(noteId, cn);
                    }
                }
                // The fields revision, attachmentName, reminderTime and categoryId carry the
                // chosen attachment's thumbnail flag, url, modification time and status, which
                // bindNote reads back. They are reset first, so a note with no qualifying
                // attachment ends with revision 0 and reminderTime -1.
                TaskNotesDatabase.Note note = noteList.get(i);
                note.attachmentCount = 0;
                note.revision = 0;
                note.attachmentName = null;
                note.reminderTime = -1L;
                note.categoryId = -1;
                if(cn!=null && cn.position > 0) {
                    note.attachmentCount = cn.position;
                    ArrayList<UploadItem> tmpAttachments = cn.items;
                    if(tmpAttachments!=null && tmpAttachments.size() > 0) {
                        for(UploadItem attachment : tmpAttachments) {
                            // Only the first attachment of type 1, 2, 6, 7 or 8 that exists and
                            // has a non-empty url is used; the break ends the scan there.
                            if((attachment.type == 1 || attachment.type == 2 || attachment.type == 6 || attachment.type == 7 || attachment.type == 8) && attachment.exists) {
                                if(attachment.url !=null && attachment.url.length() > 0) {
                                    attachmentFlags[i] = true;
                                    attachments[i] = attachment;
                                    try {
                                        note.revision = 1;
                                        note.attachmentName = attachment.url;
                                        note.reminderTime = attachment.lastModified;
                                        note.categoryId = attachment.status;
                                    }
                                    catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
                // Each processed note is saved and written back to its position, which marks that
                // the list has to be submitted.
                note.updateRow();
                noteList.set(i, note);
                itemsUpdated = true;
            }
            // The export flag is cleared after a single pass, so the forced reload above applies
            // to one call only.
            Utility.exportEnabled = false;
            // When no position was processed, nothing is submitted here.
            if(itemsUpdated) {
                commitItems();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }
    @Override
    public long getItemId(int index) {
        TaskNotesDatabase.Note note = getItem(index);
        return note.id;
    }
    /**
     * Clears the current selection in the list.
     * Iterates through all items and sets the 'selected' status to false.
     */
    public void clearSelection() {
        if (selected != null) {
            for (int i =0; i< selected.length; i++) {
                if(selected[i]) {
                    selected[i] = false;
                    notifyItemChanged(i);
                }
            }
        }
    }
    /**
     * Positions at or beyond the array length are ignored, and so are values equal to the current
     * one, which avoids a redundant rebind.
     */
    public void setSelected(int position, boolean value) {
        if(selected!=null && position < selected.length) {
            if(selected[position] != value) {
                selected[position] = value;
                notifyItemChanged(position);
            }
        }
    }
    /**
     * Reads the displayed list rather than noteList, so an index is only meaningful against what
     * the differ has applied.
     */
    public TaskNotesDatabase.Note getItem(int index) {
        return differ.getCurrentList().get(index);
    }
    /**
     * Reads the note from the differ but writes derived values back through noteList.set(i, ...),
     * which relies on both lists having the same order. Any exception is handled, which leaves the
     * row partly bound.
     */
    public void bindNote(final NoteViewHolder holder, final int i) {
        try {
            TaskNotesDatabase.Note n = getItem(i);
            final Typeface tf = Utility.getTypefaceByName(n.font);
            // fontSize 1 shows the lock icon and clears the title text. Otherwise the
            // ellipsized title is computed once, cached in tags and written back to noteList.
            if (n.fontSize == 1) {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.titleText.setText("");
            } else {
                if (n.tags == null) {
                    try {
                        n.tags = Utility.ellipsize(n.title, Utility.pageSize);
                        n.updateRow();
                        noteList.set(i, n);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
                holder.lockIcon.setVisibility(View.GONE);
                holder.titleText.setTypeface(tf, Typeface.BOLD);
                holder.titleText.setText(n.tags);
            }
            // selected must already cover position i. reloadData sizes it from the ids list, so
            // ids and the submitted list must have the same length.
            final boolean isSelected = selected[i];
            if (isSelected) {
                // A selected row takes the theme's colorPrimaryVariant, either as a flat color or
                // as a gradient from that color to itself, depending on the gradient setting.
                if(Utility.currentSettings.useGradientBackground == 0) {
                    Utility.resetBackground(holder.container);
                    holder.container.setBackgroundColor(Utility.resolveThemeColor(this.activity, R.attr.colorPrimaryVariant));
                }
                else {
                    GradientDrawable gradientDrawable = Utility.createGradientDrawable(Utility.resolveThemeColor(this.activity, R.attr.colorPrimaryVariant), Utility.resolveThemeColor(this.activity, R.attr.colorPrimaryVariant));
                    holder.container.setBackground(gradientDrawable);
                }
            } else {
                if (Utility.useThemeColors) {
                    Utility.resetBackground(holder.container);
                    int bgColor = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                    holder.container.setBackgroundColor(bgColor);
                }
                else {
                    // n.deleted serves as the note's row color here and for the divider and
                    // rootLayout below. With gradients on, it fades into white.
                    if(Utility.currentSettings.useGradientBackground == 0) {
                        Utility.resetBackground(holder.container);
                        holder.container.setBackgroundColor(n.deleted);
                    }
                    else {
                        GradientDrawable gradientDrawable = Utility.createGradientDrawable(n.deleted, Color.WHITE);
                        holder.container.setBackground(gradientDrawable);
                    }
                }
            }
            if (n.checkedList == 1) {
                holder.starIcon.setVisibility(View.VISIBLE);
                holder.starIcon.setImageResource(R.drawable.check_square);
            } else if (n.rating == 1) {
                holder.starIcon.setVisibility(View.VISIBLE);
                holder.starIcon.setImageResource(R.drawable.star);
            } else {
                holder.starIcon.setVisibility(View.GONE);
            }
            if(Utility.useThemeColors) {
                holder.divider.setBackgroundColor(n.deleted);
                holder.divider.setVisibility(View.VISIBLE);
            }
            else {
                holder.divider.setVisibility(View.GONE);
            }
            // When theme colors are on and the note uses the default font color, the three text
            // views take their color from Utility.setErrorTextColor instead of the note's own
            // color.
            if(Utility.useThemeColors && n.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
                Utility.setErrorTextColor(holder.titleText);
                Utility.setErrorTextColor(holder.bodyText);
                Utility.setErrorTextColor(holder.dateText);
            }
            else {
                holder.titleText.setTextColor(n.fontColor);
                holder.bodyText.setTextColor(n.fontColor);
                holder.dateText.setTextColor(n.fontColor);
            }
            if (isSelected) {
                holder.rootLayout.setBackgroundColor( Utility.resolveThemeColor(this.activity, R.attr.colorPrimaryVariant));
            } else if (!Utility.useThemeColors) {
                holder.rootLayout.setBackgroundColor(n.deleted);
            } else {
                int bgColor = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                holder.rootLayout.setBackgroundColor(bgColor);
            }
            // show the pin icon for pinned notes, otherwise the category icon unless hidden
            if (n.alarmId==1) {
                int resId = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
                holder.flagIcon.setImageResource(resId);
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.alarmIcon.setVisibility(View.GONE);
            } else {
                holder.flagIcon.setVisibility(View.GONE);
                if (Utility.currentSettings.hideNoteIcon == 0) {
                    holder.alarmIcon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.alarmIcon.setVisibility(View.GONE);
                }
            }
            TextRecord recordLast = null;
            try {
                // When attachmentCount is resolved, the attach icon appears only if the note has
                // attachments but no thumbnail is drawn. A thumbnail (revision 1) replaces the
                // icon, except when folderId is 1, which hides thumbnails.
                if(n.attachmentCount!=-1) {
                    if (n.attachmentCount > 0) {
                        if (n.revision == 1 && n.folderId!=1) {
                            holder.attachIcon.setVisibility(View.GONE);
                        } else {
                            holder.attachIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.attachIcon.setVisibility(View.GONE);
                    }
                }
                else {
                    // A note still at -1 takes its count from its cache3 entry and its thumbnail
                    // state from attachmentFlags, and then follows the same icon rule.
                    NoteAttachments cn = null;
                    if (Utility.cache3 != null && Utility.cache3.containsKey(n.id)) {
                        cn = (NoteAttachments) Utility.cache3.get(n.id);
                    }
                    if (cn != null && cn.position > 0) {
                        if (attachmentFlags[i] && n.folderId!=1) {
                            holder.attachIcon.setVisibility(View.GONE);
                        } else {
                            holder.attachIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        holder.attachIcon.setVisibility(View.GONE);
                    }
                }
            }
            catch(Exception ex) {
                Utility.handleException(ex);
            }
            holder.bodyText.setTypeface(tf);
            // n.archived serves as the body text size.
            holder.bodyText.setTextSize(n.archived);
            // color -1 means the preview has not been derived yet. The result is stored in
            // imagePath, color, hasFormatSpans and location and then saved, so later binds take
            // the cheaper else branch.
            if(n.color == -1) {
                // The styled content is truncated to Utility.thumbnailSize, with "~" replaced by
                // two spaces when rating is 1, and its spans are re-encoded. color takes the state
                // from encodeSpans, and a value of 1 means the spans are reparsed whenever the row
                // is shown.
                if(Utility.hasSpanData(n.lastEditor)) {
                    final SpannableString updatedSpan = Utility.parseStyledText(n.content, n.lastEditor);
                    Spannable holderSpan;
                    if(n.rating == 1)
                        holderSpan = Utility.replaceAllInSpannable(Utility.truncateSpannable(updatedSpan, Utility.thumbnailSize), "~", "  ");
                    else
                        holderSpan = Utility.truncateSpannable(updatedSpan, Utility.thumbnailSize);
                    SelectionState updatedSelection = Utility.encodeSpans(holderSpan, Utility.thumbnailSize);
                    n.imagePath = updatedSelection.title;
                    n.color = updatedSelection.getState();
                    n.hasFormatSpans = 1;
                    n.location = holderSpan.toString();
                    try {
                        n.updateRow();
                    } catch(Exception ex) {
                        Utility.handleException(ex);
                    }
                    if(n.color == 1) {
                        holder.bodyText.setText(Utility.parseStyledText( n.location, n.imagePath));
                    }
                    else
                        holder.bodyText.setText(n.location);
                }
                else {
                    // Plain notes are ellipsized instead and marked with color 0 and an empty
                    // lastEditor, so this derivation runs only once.
                    String holderText;
                    if(n.rating == 1)
                        holderText = Utility.ellipsize(n.content != null ? n.content.replace("~", "  ") : null, Utility.thumbnailSize);
                    else
                        holderText = Utility.ellipsize(n.content, Utility.thumbnailSize);
                    holder.bodyText.setText(holderText);
                    n.hasFormatSpans = 0;
                    n.lastEditor = "";
                    n.color = 0;
                    n.location = holderText;
                    try {
                        n.updateRow();
                    } catch(Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            }
            else {
                if(n.color == 1) {
                    Spannable updatedSpan = null;
                    // Prefers the span that loadNotesMapAsync already parsed into Utility.cache;
                    // otherwise location and imagePath are parsed again on this bind.
                    if(Utility.cache !=null && Utility.cache.containsKey(n.id)) {
                        updatedSpan = (SpannableString) Utility.cache.get(n.id);
                        holder.bodyText.setText(updatedSpan);
                    }
                    else {
                        holder.bodyText.setText(Utility.parseStyledText(n.location, n.imagePath));
                    }
                }
                else {
                    holder.bodyText.setText(n.location);
                }
            }
            // For any displayMode other than 0, the reminder chosen by ReminderHelper is looked up
            // on every bind. Only a direct reminder appends its content, its label and an optional
            // category line to the body, replacing the preview text set above.
            if (n.displayMode != 0) {
                TaskNotesDatabase.Reminder reminder = null;
                TaskNotesDatabase repository = TaskNotesDatabase.getInstance();
                ArrayList<TaskNotesDatabase.Reminder> reminders  = repository.new Reminder().getByNoteId(n.id);
                if(reminders!=null && reminders.size() > 0) {
                    reminder = ReminderHelper.findReminder(this.activity, reminders);
                    if (reminder != null) {
                        recordLast = ReminderHelper.toTextRecord(reminder, this.activity);
                    }
                }
                String qHolder = n.location;
                if(reminder!=null && reminder.directReminder == 1) {
                    if (recordLast != null) {
                        if (qHolder != null) {
                            qHolder += Utility.lineSeparator() + Utility.lineSeparator() + recordLast.getContent();
                        } else {
                            qHolder = recordLast.getContent();
                        }
                        qHolder = qHolder + "\n" + recordLast.getLabel();
                        if (recordLast.getKey() != null && recordLast.getKey().length() > 0) {
                            String tmpText = qHolder;
                            qHolder = String.format("%s\n%s %s", tmpText, this.activity.getString(R.string.category_prefix), recordLast.getKey());
                        }
                        holder.bodyText.setText(qHolder);
                    }
                }
            }
            holder.dateText.setText(Utility.formatNoteDate( n.modifiedOn, this.activity));
            // displayMode 2 shows the error icon. Any other positive value shows done and, when a
            // reminder record was built above, replaces the date text with its content. A negative
            // value hides the icon but still triggers the reminder lookup above.
            if (n.displayMode > 0) {
                holder.syncIcon.setVisibility(View.VISIBLE);
                if (n.displayMode == 2) {
                    holder.syncIcon.setImageResource(R.drawable.error);
                } else {
                    if(recordLast!=null) {
                        holder.dateText.setText(recordLast.getContent());
                    }
                    holder.syncIcon.setImageResource(R.drawable.done);
                }
            } else {
                holder.syncIcon.setVisibility(View.GONE);
            }
            // folderId 1 hides the body text and shows repeatIcon; the same value also hides the
            // thumbnail below.
            if(n.folderId == 1) {
                holder.repeatIcon.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
            }
            else {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.repeatIcon.setVisibility(View.GONE);
            }
            // Set after the visibility choice above, so the icon image is updated even while the
            // icon is hidden.
            holder.alarmIcon.setImageResource(IconEntry.getDrawableRes(n.noteIcon));
            // Visibility and checked state change only when they differ from the wanted ones.
            // suppressCheckListener keeps the change from reaching the checkbox listener, which
            // would otherwise notify this same row again.
            if(isSelected) {
                if(holder.selectBox.getVisibility() == View.GONE) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                }
                if(!holder.selectBox.isChecked()) {
                    holder.suppressCheckListener = true;
                    holder.selectBox.setChecked(true);
                    holder.suppressCheckListener = false;
                }
            }
            else {
                if(holder.selectBox.getVisibility() == View.VISIBLE) {
                    holder.selectBox.setVisibility(View.GONE);
                }
                if(holder.selectBox.isChecked()) {
                    holder.suppressCheckListener = true;
                    holder.selectBox.setChecked(false);
                    holder.suppressCheckListener = false;
                }
            }

            // A thumbnail shows when the note's own fields hold a resolved attachment (revision 1)
            // or when attachmentFlags is set at this position. The note's fields take precedence
            // over the attachments array.
            if(((n.attachmentCount!=-1 && n.revision == 1) || attachmentFlags[i]) && n.folderId!=1) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                if (n.attachmentCount != -1 && n.revision == 1) {
                    loadThumbnail(n.attachmentName, n.reminderTime, holder.thumbnail);
                }
                else {
                    final UploadItem attachment = attachments[i];
                    loadThumbnail(attachment.url, attachment.lastModified, holder.thumbnail);
                }
            }
            else {
                holder.thumbnail.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            Utility.handleException(ex);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                              int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.item_note_list, viewGroup, false);

        // The listeners are created per holder and read the position at event time through
        // getBindingAdapterPosition, so they follow the item after it moves.
        final NoteViewHolder holder = new NoteViewHolder(itemView);
        View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null) {
                    int position = holder.getBindingAdapterPosition();
                    // getItemViewType returns the position itself, so the listener receives the
                    // row's adapter position. For an unbound holder that position is
                    // RecyclerView.NO_POSITION, -1, and it is passed on as is.
                    clickListener.onCheckClicked(holder.selectBox, getItemViewType(position));
                }
            }
        };
        holder.bodyText.setOnClickListener(clickHandler);
        holder.titleText.setOnClickListener(clickHandler);
        holder.divider.setOnClickListener(clickHandler);
        holder.flagIcon.setOnClickListener(clickHandler);
        holder.alarmIcon.setOnClickListener(clickHandler);
        holder.dateText.setOnClickListener(clickHandler);
        holder.rootLayout.setOnClickListener(clickHandler);
        holder.thumbnail.setOnClickListener(clickHandler);
        holder.syncIcon.setOnClickListener(clickHandler);
        holder.starIcon.setOnClickListener(clickHandler);
        // Long presses on the same views go to onCheckChanged instead and are always reported as
        // consumed by returning true.
        View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(clickListener!=null) {
                    int position = holder.getBindingAdapterPosition();
                    clickListener.onCheckChanged(holder.selectBox, getItemViewType(position));
                }
                return true;
            }
        };
        holder.bodyText.setOnLongClickListener(longClickHandler);
        holder.titleText.setOnLongClickListener(longClickHandler);
        holder.divider.setOnLongClickListener(longClickHandler);
        holder.flagIcon.setOnLongClickListener(longClickHandler);
        holder.alarmIcon.setOnLongClickListener(longClickHandler);
        holder.dateText.setOnLongClickListener(longClickHandler);
        holder.rootLayout.setOnLongClickListener(longClickHandler);
        holder.syncIcon.setOnLongClickListener(longClickHandler);
        holder.starIcon.setOnLongClickListener(longClickHandler);
        holder.thumbnail.setOnLongClickListener(longClickHandler);

        holder.menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    int i = holder.getBindingAdapterPosition();
                    // Unlike the other handlers, the overflow button has no null check; any
                    // failure here goes to Utility.handleException.
                    actionListener.onItemClick(view, i);
                }
                catch(Exception ex) {
                    Utility.handleException(ex);
                }
            }
        });
        holder.selectBox.setOnCheckedChangeListener((view, isChecked) -> {
            int pos = holder.getBindingAdapterPosition();
            // Ignores changes that bindNote makes, events on unbound holders, and positions beyond
            // the selection array.
            if(holder.suppressCheckListener || pos == RecyclerView.NO_POSITION || pos >= selected.length) return;

            if(selected[pos] != isChecked) {
                selected[pos] = isChecked;
                // The notification rebinds the row, so its background follows the new selection.
                notifyItemChanged(pos);
            }
        });

        return holder;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        NoteViewHolder nHolder = (NoteViewHolder) holder;
        bindNote(nHolder, i);
    }
    public void commitItems() {
        // The differ compares the submitted list with the displayed one in the background and then
        // dispatches the row changes.
        differ.submitList(noteList);
    }
    /**
     * cache3 is updated before reloadData so updateItems reads current entries for changed ids.
     * Changed notes may be submitted by reloadData; otherwise the new list is submitted after
     * loadNotesMap delivers the span map, so its binds find their spans in Utility.cache.
     */
    public void updateNotes(List<TaskNotesDatabase.Note> notes, ArrayList<Integer> ids, List<Integer> changedIds, LoadNotesHelper.NoteChangeType changeType) {
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, changedIds, changeType);
        // noteList has to be replaced before reloadData, because updateItems indexes it with the
        // new ids.
        this.noteList = notes;
        reloadData(ids, changedIds);
        TaskRunner.loadNotesMapAsync(notes, new TaskRunner.MapCallback() {
            @Override
            public void onResult(HashMap result) {
                Utility.cache = result;
                differ.submitList(notes);
            }
        });

    }
    /**
     * selected is always recreated. Changed ids are applied in place only when the attachment
     * arrays already match the new size; a size change or a null changedIds reallocates both
     * arrays and processes every position. On the constructor's call changedIds is null, so the
     * still-null attachmentFlags is never read.
     */
    private void reloadData(List<Integer> ids, List<Integer> changedIds) {
        // Use the helper to load ONLY what changed
        try {
            selected = new boolean[ids.size()];
            if(changedIds!=null && attachmentFlags.length == ids.size()) {
                updateItems(ids, changedIds);
            }
            else {
                attachmentFlags = new boolean[ids.size()];
                attachments = new UploadItem[ids.size()];
                updateItems(ids, null);
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Every position is its own view type, so RecyclerView reuses a holder only for the position
     * it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
