/*
 * Feeds note cards to a RecyclerView and keeps a parallel array of per-row selection flags.
 * bindNote styles each card from the note's fields and reads attachment data through the shared
 * Utility.cache3 map. The first time a note whose color is -1 is bound, bindNote also works out
 * its body preview and span encoding, writes them back to the note and saves the row, so later
 * binds take the cheaper branches. Parsed span text is also kept in spannedCache, which TaskRunner
 * fills in the background at construction and after each updateNotes. Listeners set in
 * onCreateViewHolder send clicks to the two listener interfaces, and checkbox changes flip the
 * selection array and rebind the row.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import app.tasknotes.rx.TaskRunner;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NoteListAdapter9  extends RecyclerView.Adapter{
    ArrayList notes;
    ItemMenuListener actionListener;
    CheckBoxListener itemListener ;
    TaskNotesDatabase  noteRepository;
    /**
     * One flag per note position; its length is fixed when the list is set, so it is replaced
     * whenever the list is, as updateNotes does.
     */
    boolean[] selected;
    private final AppCompatActivity activity;
    /**
     * Maps note id to a parsed SpannableString; stays null until the background load returns, and
     * bindNote parses directly meanwhile.
     */
    private HashMap spannedCache=null;
    private com.bumptech.glide.RequestManager glideManager;

    /**
     * Shared by all instances and read by each NoteViewHolder constructor; the adapter constructor
     * recomputes it before holders are created, and 180 px remains if that fails.
     */
    static int itemHeight=180;
    public NoteListAdapter9(AppCompatActivity activity,ArrayList input,
                           ItemMenuListener ac, TaskNotesDatabase  review, CheckBoxListener itemListener
           , com.bumptech.glide.RequestManager glideManager  )
    {
        this.activity=activity;
        this.glideManager=glideManager;
        notes=input;
        noteRepository=review;
        this.selected=new boolean[notes.size()];
        Arrays.fill(this.selected, false);
        // The callback only swaps the field, so any bind that runs before it arrives falls back to
        // parsing spans itself.
        TaskRunner.loadNotesMapAsync(notes, new TaskRunner.MapCallback() {
            @Override
            public void onResult(HashMap cache) {
                spannedCache = cache;
            }
        });

        actionListener=ac;
        try{
            // 🔹 Get absolute pixel dimensions
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int screenWidthPx = displayMetrics.widthPixels;
            int screenHeightPx = displayMetrics.heightPixels;
            int shortestSide = Math.min(screenWidthPx, screenHeightPx);

            // Three rows fit into the shortest screen side less a fifteenth of it: for 1080 px,
            // 1080 - 72 = 1008, and 1008 / 3 gives 336 px per row.
            itemHeight=(shortestSide - (shortestSide/15)) / 3;

        }catch(Exception e){
            Utility.handleException(e);
        }
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return  notes != null ? notes.size() : 0;
    }

    /**
     * Only rows whose flag was set are notified, so clearing a two-row selection rebinds just
     * those two rows.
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

    public void setSelected(int position, boolean isSelected) {
        // Ignored when the position is past the array end or the flag already matches, which
        // avoids a needless rebind.
        if (selected != null && position < selected.length && selected[position] != isSelected) {
            selected[position] = isSelected;
            notifyItemChanged(position);
        }
    }

    public void bindNote( NoteViewHolder holder, int position) {
        try{
            TaskNotesDatabase.Note note= (TaskNotesDatabase.Note)notes.get(position);

            // A selected card uses the theme card color; otherwise note.deleted is used as a color
            // int for a gradient, or the theme row color replaces it.
            boolean isSelected = this.selected[position];
            if(isSelected){
                GradientDrawable shape = Utility.createGradientDrawable(Utility.resolveThemeColor(this.activity,R.attr.cardBackground),Utility.resolveThemeColor(this.activity,R.attr.cardBackground));
                holder.itemLayout.setBackground( shape);
            }else {
                if (!Utility.useThemeBackground) {
                    GradientDrawable shape = Utility.createGradientDrawable(note.deleted, Color.WHITE);
                    holder.itemLayout.setBackground(shape);
                } else {
                    // theme background
                    int themeColorInt = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                    // Clearing the drawable first drops any gradient left from an earlier binding
                    // of this recycled holder.
                    holder.itemLayout.setBackground(null);
                    holder.itemLayout.setBackgroundColor(themeColorInt);
                }
            }

          try {
              NoteAttachments data;
              // Attachment data is memoised per note id in Utility.cache3; a loaded result is
              // stored even when null, so later binds of the same note skip loadNoteData.
              if (Utility.cache3!=null && Utility.cache3.containsKey(note.id)) {
                  data=(NoteAttachments) Utility.cache3.get(note.id);
              } else {
                  data=Utility.loadNoteData(note.id);
                  if (Utility.cache3!=null)
                      Utility.cache3.put(note.id,data);
              }

              // A positive data.position shows a horizontal sub-list when useSystemFont is set and
              // the folder is not 1; in every other case it shows only the extra icon.
              if(data!=null&&data.position>0) {
                  if(Utility.useSystemFont&&note.folderId!=1) {
                      holder.subList.setVisibility(View.VISIBLE);
                      bindSubNotes(holder.selectBox, holder.subList, data, position, note );
                      holder.extraIcon.setVisibility(View.GONE);
                  }else{
                      holder.subList.setVisibility(View.GONE);
                      holder.extraIcon.setVisibility(View.VISIBLE);
                  }
              }
              else{
                  holder.extraIcon.setVisibility(View.GONE);
                  holder.subList.setVisibility(View.GONE);
              }
          }catch(Exception e){
              try {
                  Utility.handleException(e);
              }catch (Exception e2){
                  Utility.handleException(e2);
              }
          }


            // Set up flag icon
            if (note.checkedList == 1 ) {
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.flagIcon.setImageResource(R.drawable.ic_check_blue);
            }else if (note.rating == 1 ) {
                // Reached only when checkedList is not 1, so a note with both flags set shows the
                // check icon, never this one.
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.flagIcon.setImageResource(R.drawable.ic_attach_money_24px);
            }  else
                holder.flagIcon.setVisibility(View.GONE);

            if(Utility.useThemeBackground) {
                holder.colorView.setBackgroundColor(note.deleted);
                holder.colorView.setVisibility(View.VISIBLE);
            }
            else
                holder.colorView.setVisibility(View.GONE);

            // With a theme background, notes still on the default font color take their text color
            // from Utility.setErrorTextColor; any other note uses its own fontColor on all three
            // texts.
            if(Utility.useThemeBackground&& note.fontColor.equals(Utility.currentSettings.defaultFontColor) ) {
                Utility.setErrorTextColor(holder.titleText);
                Utility.setErrorTextColor(holder.bodyText);
                Utility.setErrorTextColor(holder.dateText);
            } else {
                holder.titleText.setTextColor(note.fontColor);
                holder.bodyText.setTextColor(note.fontColor);
                holder.dateText.setTextColor(note.fontColor);
            }

            if(isSelected){
                holder.stripLayout.setBackgroundColor(Utility.resolveThemeColor(this.activity,R.attr.cardBackground));
            }else if(!Utility.useThemeBackground )
                holder.stripLayout.setBackgroundColor(note.deleted);
            else {
                int themeColorInt = Utility.resolveThemeColor(this.activity, R.attr.noteRowBackground);
                holder.stripLayout.setBackgroundColor(themeColorInt);
            }
            // An alarmId of 1 shows the icon picked by the pushpinType setting and hides the note
            // icon; otherwise the note icon shows unless hideNoteIcon is non-zero.
            if(note.alarmId==1){
                int iconId = Utility.getIconResource(Utility.currentSettings.pushpinType,false);
                holder.priorityIcon.setImageResource(iconId);
                holder.priorityIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setVisibility(View.GONE);
            } else {
                holder.priorityIcon.setVisibility(View.GONE);
                if( Utility.currentSettings.hideNoteIcon ==0)
                    holder.reminderIcon.setVisibility(View.VISIBLE);
                else
                    holder.reminderIcon.setVisibility(View.GONE);
            }
            // The title text is set only when fontSize is not 1. With 1, the lock icon is shown
            // and the title is cleared.
            if(note.fontSize==1){
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.titleText.setText("");
            }else{
                holder.lockIcon.setVisibility(View.GONE);
                holder.titleText.setText(Utility.ellipsize(note.title,Utility.pageSize));
            }

            Typeface typeface = Utility.getTypefaceByName(note.font);

            holder.bodyText.setTypeface(typeface);
            holder.titleText.setTypeface(typeface, Typeface.BOLD);
            // note.archived is passed as the body text size in sp.
            holder.bodyText.setTextSize(note.archived);

            if(note.color== -1) {  // spans not processed yet: compute and store them
                // Span data in lastEditor means styled text. It is parsed, cut to thumbnailSize
                // and encoded. The encoded spans, the state and the plain preview are then stored
                // in imagePath, color and location.
                if(Utility.hasSpanData(note.lastEditor)){
                    SpannableString sp = Utility.parseStyledText(note.content,note.lastEditor);
                    Spannable spannable;
                    // For rating 1 each '~' becomes two spaces after truncation, the same
                    // replacement the plain-text branch makes.
                    if(note.rating == 1) {
                        String replacement = "  ";
                        Spannable truncated=Utility.truncateSpannable(sp,Utility.thumbnailSize);
                        spannable = Utility.replaceAllInSpannable(truncated, "~", replacement);
                    }else {
                        spannable= Utility.truncateSpannable(sp,Utility.thumbnailSize);
                    }
                    // encode the spannable
                    SelectionState data=Utility.encodeSpans(spannable, Utility.thumbnailSize);
                    note.imagePath=data.title;
                    note.color=data.getState();
                    note.hasFormatSpans=1;
                    note.location=spannable.toString();
                    // The note is the same object held in notes, so its fields are already changed
                    // even if saving the row fails; the failure is only logged.
                    try{
                        note.updateRow();
                        notes.set(position,note);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    // Rebuilt from the just-stored location and imagePath, so this first bind
                    // shows the same text that later binds with color 1 produce.
                    if(note.color== 1){
                        SpannableString result = Utility.parseStyledText(note.location,note.imagePath);
                        holder.bodyText.setText(result);
                    }else{
                        holder.bodyText.setText(note.location);
                    }
                }else{
                    // Without span data the ellipsised plain text becomes the stored preview, and
                    // color 0 sends later binds straight to the final else branch.
                    String content;
                    if(note.rating == 1) {
                        String replacement = "  ";
                        content= Utility.ellipsize(note.content != null ? note.content.replace("~", replacement) : null, Utility.thumbnailSize);
                        holder.bodyText.setText(content);
                    }else {
                        content = Utility.ellipsize(note.content, Utility.thumbnailSize);
                        holder.bodyText.setText(content);
                    }
                    note.hasFormatSpans=0;
                    note.lastEditor="";
                    note.color=0;
                    note.location=content;
                    try{
                        note.updateRow();
                        notes.set(position,note);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                }

            } else if(note.color== 1 ) {
                // check cache
                if(spannedCache!=null && spannedCache.containsKey(note.id)){
                    // Uses the SpannableString that TaskRunner prepared for this note id.
                    SpannableString result = (SpannableString)spannedCache.get(note.id);
                    holder.bodyText.setText(result);
                }else{
                    // Not cached yet, so the stored preview is parsed with its encoded spans
                    // during the bind.
                    SpannableString result = Utility.parseStyledText(note.location,note.imagePath);
                    holder.bodyText.setText(result);
                }
            }else {
                // Any color other than -1 or 1 shows the stored preview as plain text.
                holder.bodyText.setText(note.location);
            }
            TaskNotesDatabase.Reminder reminder =null;
            TextRecord reminderDetails= null;
            // Any non-zero displayMode, negative included, loads the note's reminders during
            // binding. findReminder picks one of them, and toTextRecord turns it into content,
            // label and key.
            if(note.displayMode!=0){
                ArrayList<TaskNotesDatabase.Reminder> reminders =TaskNotesDatabase.getInstance().new Reminder().getByNoteId(note.id);
                if(reminders!=null && reminders.size()>0){
                    reminder=ReminderHelper.findReminder(activity,reminders);
                    if(reminder!=null){
                        reminderDetails= ReminderHelper.toTextRecord(
                                reminder,activity);
                    }
                }
                String message=note.location!=null ? note.location:null;
                // A direct reminder rebuilds the body. It is the preview, two line separators, the
                // reminder content, a newline and the label, then the link label and key on one
                // more line when the key is non-empty. With no preview the content alone starts
                // the message.
                if(reminder!=null&&reminder.directReminder==1&&reminderDetails!=null){
                    message= message==null?reminderDetails.getContent():message +  Utility.lineSeparator()+Utility.lineSeparator()+ reminderDetails.getContent();
                    message+="\n"+reminderDetails.getLabel();
                    if(reminderDetails.getKey()!=null && reminderDetails.getKey().length()>0){
                        message = String.format("%s\n%s %s",message, activity.getString(R.string.daily_motivation_note_link_label), reminderDetails.getKey());
                    }
                    holder.bodyText.setText(message);

                }
            }
            // The modified date is the default; a positive displayMode other than 2 replaces it
            // with the reminder content when a reminder was found.
            holder.dateText.setText(Utility.formatNoteDate(note.modifiedOn,activity));
            if(note.displayMode>0){
                holder.statusIcon.setVisibility(View.VISIBLE);
                // displayMode 2 shows the check icon; other positive values show the alarm icon.
                if(note.displayMode==2){
                    holder.statusIcon.setImageResource(R.drawable.ic_check_on);
                }
                else {
                    if(reminderDetails!=null){
                        holder.dateText.setText(reminderDetails.getContent());
                    }
                    holder.statusIcon.setImageResource(R.drawable.ic_next_alarm);
                }
            }else {
                holder.statusIcon.setVisibility(View.GONE);
            }
            // Folder 1 notes hide the body and show only the attachment icon, matching the earlier
            // check that keeps sub-lists off for folder 1.
            if(note.folderId==1) {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.GONE);
            } else {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.attachmentIcon.setVisibility(View.GONE);
            }
            holder.reminderIcon.setImageResource(IconEntry.getDrawableRes(note.noteIcon));
            // The checkbox follows the selected array. ignoreCheckChange is raised around
            // setChecked so the listener from onCreateViewHolder does not write back and notify
            // again for a change made by binding.
            if(isSelected) {
                if(holder.selectBox.getVisibility()==View.GONE)
                    holder.selectBox.setVisibility(View.VISIBLE);
                if(!holder.selectBox.isChecked()) {
                    holder.ignoreCheckChange = true;
                    holder.selectBox.setChecked(true);
                    holder.ignoreCheckChange = false;
                }
            } else {
                if(holder.selectBox.getVisibility()==View.VISIBLE)
                    holder.selectBox.setVisibility(View.GONE);
                if(holder.selectBox.isChecked()) {
                    holder.ignoreCheckChange = true;
                    holder.selectBox.setChecked(false);
                    holder.ignoreCheckChange = false;
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not per bind, so each reads the current position
        // at event time through getBindingAdapterPosition.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_card, parent, false);
        NoteViewHolder holder = new NoteViewHolder(view);

        // Handle item click and set the selection
        View.OnClickListener normalClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps hand the row's checkbox and position to onCheckClicked; the listener
                // decides what a tap does.
                if(itemListener!=null)
                {
                    int pos = holder.getBindingAdapterPosition();
                    itemListener.onCheckClicked(holder.selectBox,pos);
                }

            }
        };
        holder.titleText.setOnClickListener(normalClick);
        holder.bodyText.setOnClickListener(normalClick);
        holder.colorView.setOnClickListener(normalClick);
        holder.priorityIcon.setOnClickListener(normalClick);
        holder.reminderIcon.setOnClickListener(normalClick);
        holder.dateText.setOnClickListener(normalClick);
        holder.stripLayout.setOnClickListener(normalClick);
        holder.subList.setOnClickListener(normalClick);
        holder.statusIcon.setOnClickListener(normalClick);
        holder.flagIcon.setOnClickListener(normalClick);
        // Long click
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(itemListener!=null)
                {
                    int pos = holder.getBindingAdapterPosition();
                    itemListener.onCheckChanged(holder.selectBox,pos);
                }
                return true; // event has been handled
            }
        };
        holder.titleText.setOnLongClickListener(longClick);
        holder.bodyText.setOnLongClickListener(longClick);
        holder.colorView.setOnLongClickListener(longClick);
        holder.priorityIcon.setOnLongClickListener(longClick);
        holder.reminderIcon.setOnLongClickListener(longClick);
        holder.dateText.setOnLongClickListener(longClick);
        holder.stripLayout.setOnLongClickListener(longClick);
        holder.statusIcon.setOnLongClickListener(longClick);
        holder.flagIcon.setOnLongClickListener(longClick);
        // Vertical Options-  click
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    int pos = holder.getBindingAdapterPosition();
                    // The options button passes the tapped view and position to actionListener;
                    // exceptions are logged through Utility.handleException.
                    actionListener.onItemClick(v,pos);

                }catch( Exception e){
                    Utility.handleException(e);
                }
            }
        });

        holder.selectBox.setOnCheckedChangeListener ((buttonView, isChecked) -> {
            if(holder.ignoreCheckChange) return;
            int pos = holder.getBindingAdapterPosition();
            // Events for a holder with no adapter position are ignored.
            if(pos == RecyclerView.NO_POSITION) return;
            // Only a real change updates the flag and rebinds the row, and that bind sets the
            // checkbox with the guard raised.
            if(this.selected[pos]!=isChecked) {
                this.selected[pos] = isChecked;
                notifyItemChanged(pos);
            }
        }
        );
        return holder;

    }

    public void updateNotes(ArrayList notes, List noteChanges, LoadNotesHelper.NoteChangeType noteChangeType) {
        // The adapter keeps its own shallow copy, so later edits to the caller's list do not reach
        // it, though the note objects are shared.
        this.notes = new ArrayList();
        this.notes.addAll((ArrayList) notes.clone());
        // Utility.cache3 is adjusted for the reported changes so attachment data lines up with the
        // new notes.
        Utility.cache3 = LoadNotesHelper.updateCache(Utility.cache3, noteChanges, noteChangeType);
        // Selection is reset because positions in the old array no longer match the new list.
        selected = new boolean[this.notes.size()];
        Arrays.fill(selected, false);

        // The span cache is recomputed in the background from the current map and the changes;
        // until the callback, binds use the old map, whose entries are keyed by note id.
        TaskRunner.applyNoteChangeAsync(this.notes , spannedCache , noteChanges, noteChangeType, new TaskRunner.MapCallback() {
            @Override
            public void onResult(HashMap cache) {
                spannedCache = cache;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNote((NoteViewHolder) holder, position);
    }

    /**
     * Looks up the card's views once and sizes the card to itemHeight; ignoreCheckChange is the
     * guard that bindNote raises while it sets the checkbox.
     */
    static class NoteViewHolder  extends RecyclerView.ViewHolder {
        public   RelativeLayout  headerLayout;
        public    LinearLayout expandLayout;
        public LinearLayout itemLayout;
        public LinearLayout stripLayout;
        public TextView titleText;
        public TextView bodyText;
        public TextView dateText;
        public ImageView priorityIcon;
        public ImageView lockIcon;
        public View colorView;
        public ImageView attachmentIcon, reminderIcon,statusIcon,flagIcon,extraIcon;
        public ImageView menuButton;
        public RecyclerView subList;
        public CheckBox selectBox;
        public boolean ignoreCheckChange = false;

        public NoteViewHolder(View itemView) {
            super(itemView);
            itemLayout=itemView.findViewById(R.id.lnlContentNote);
            stripLayout=itemView.findViewById(R.id.top_strip);
            colorView=itemView.findViewById(R.id.colorview);
            // Initializing TextViews and ImageViews
            titleText = itemView.findViewById(R.id.titleTextView);
            bodyText = itemView.findViewById(R.id.bodyTextView);
            dateText = itemView.findViewById(R.id.dateTextView);
            priorityIcon = itemView.findViewById(R.id.img_priority);
            lockIcon = itemView.findViewById(R.id.img_lock);
            attachmentIcon = itemView.findViewById(R.id.img_attachment);
            reminderIcon= itemView.findViewById(R.id.img_reminder);
            statusIcon= itemView.findViewById(R.id.img_check);
            flagIcon=itemView.findViewById(R.id.imgStatus);
            extraIcon=itemView.findViewById(R.id.setting_extras);
            subList=itemView.findViewById(R.id.sub_list);
            // The nested horizontal list gets RecyclerTapListener for its touches, a fixed size,
            // an item view cache of Utility.retryCount and no change animations, so rebinding a
            // row does not cross-fade its items.
            subList.setOnTouchListener(new RecyclerTapListener(subList));
            subList.setHasFixedSize(true);
            subList.setItemViewCacheSize(Utility.retryCount);
            subList.setDrawingCacheEnabled(true);
            subList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            RecyclerView.ItemAnimator animator = subList.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            // expand
            headerLayout= itemView.findViewById(R.id.headerLayout);
            expandLayout = itemView.findViewById(R.id.expandableLayout);

            // vertical options icon
            menuButton = itemView.findViewById(R.id.img_settings);
            selectBox=itemView.findViewById(R.id.mchk);
            // item height follows the screen size
            try{
                // Card height comes from the static itemHeight; when inflation left no
                // LayoutParams, new full-width ones are created with that height.
                ViewGroup.LayoutParams lp = itemLayout.getLayoutParams();
                // 🔹 Check if existing layout params
                if (lp != null) {
                    lp.height =itemHeight;
                    itemLayout.setLayoutParams(lp);
                } else {
                    // 🔹 If LayoutParams are null, create new ones
                    AbsListView.LayoutParams newLp = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
                    itemLayout.setLayoutParams(newLp);
                }
            }catch(Exception e){
                Utility.handleException(e);
            }
        }

    }
    /**
     * Shows the sub-list only when the attachment data has items. It then installs a new
     * NoteListAdapter with a horizontal layout manager on every bind, passing the row's checkbox,
     * position and Glide manager.
     */
    private void bindSubNotes(CheckBox selectBox, RecyclerView subList, NoteAttachments noteData
            , int position,TaskNotesDatabase.Note note ) {
        try {
            if (noteData.items == null || noteData.items.size() == 0) {
                subList.setVisibility(View.GONE);
            } else {
                subList.setVisibility(View.VISIBLE);
            }
            NoteListAdapter adapter = new NoteListAdapter(selectBox, activity, noteData, note, position, false, glideManager );
            subList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            subList.setAdapter(adapter);
        }catch(Exception e){
            Utility.handleException(e);
        }
    }
}
