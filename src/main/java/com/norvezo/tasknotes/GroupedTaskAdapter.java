/*
 * Adapter that supplies an ExpandableListView with group header rows and the note rows under each
 * group. The groups list fixes group order, and childrenByGroup maps each GroupRow object from
 * that list to its list of notes, so every lookup first takes groups.get(position) and then reads
 * the map. getGroupView draws a header with the group name, an entry counter and a colour icon,
 * and expands the list group when the row's isExpanded is 1. getChildView draws one note from its
 * fields, cached attachment data, stored reminders and the global settings in Utility. Both views
 * hide the whole row, while keeping its space, when Utility.includeSubGroups() is false.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

 public class GroupedTaskAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    /**
     * Keys are the GroupRow objects from groups, so lookups depend on GroupRow equality. Every
     * group must have a list here, or getChild, getChildrenCount and getGroupView throw a
     * NullPointerException.
     */
    private LinkedHashMap childrenByGroup;

     /**
      * When true, the group separator and the child rows' left and right indicators are set
      * INVISIBLE instead of VISIBLE.
      */
     boolean hideIndicators;

    /**
     * Index in this list is the group position the list view passes in.
     */
    private List groups;


    public GroupedTaskAdapter(Activity activity, List groups,
                              LinkedHashMap childrenByGroup, boolean hideIndicators) {
        this.activity = activity;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;

        this.hideIndicators = hideIndicators;




    }

    /**
     * Two-step lookup, for example groupPosition 1 and childPosition 0: groups.get(1) gives the
     * GroupRow, the map gives its note list, and element 0 is returned.
     */
    public TaskNotesDatabase.Note getChild(int groupPosition, int childPosition) {


        TaskNotesDatabase.GroupRow g = (TaskNotesDatabase.GroupRow) groups.get(groupPosition);

        TaskNotesDatabase.Note note = (TaskNotesDatabase.Note)
                ((List) childrenByGroup.get(g)).get(childPosition);
        return note;
    }

    /**
     * Ids are plain positions, so they change when rows move; hasStableIds reports false to match.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        TaskNotesDatabase.GroupRow g = (TaskNotesDatabase.GroupRow)groups.get(groupPosition);
        List list = (List)childrenByGroup.get(g);
        return list.size();
    }
    public TaskNotesDatabase.GroupRow getGroup(int groupPosition) {

        return (TaskNotesDatabase.GroupRow)groups.get(groupPosition);
    }


    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TaskNotesDatabase.GroupRow theItem = getGroup(groupPosition);
        // The parent is cast to FullHeightExpandableListView, so this adapter only works inside
        // that list.
        ExpandableListView mainExpandableList = (gardelor.FullHeightExpandableListView) parent;


            mainExpandableList.setGroupIndicator(null);
            // A row with isExpanded 1 forces its group open in the list; nothing here ever
            // collapses a group, so other rows keep whatever state the list already has.
            if (theItem.isExpanded == 1)    {
                if (!mainExpandableList.isGroupExpanded(groupPosition)) {
                    mainExpandableList.expandGroup(groupPosition);
                }
            }


        // A recycled row keeps every earlier setting, which is why each visibility below is set in
        // both branches.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.left_panel_row, null);
        }


        View separator = convertView.findViewById(R.id.group_indicator_line);


        TextView textView = (TextView)convertView.findViewById(R.id.title);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);


        TextView counter = (TextView)convertView.findViewById(R.id.counter);
        counter.setTypeface(counter.getTypeface(), Typeface.BOLD);

        View leftIndicator = convertView.findViewById(R.id.group_left_indicator);



        TaskNotesDatabase.GroupRow g = (TaskNotesDatabase.GroupRow) groups.get(groupPosition);

        List noteIds = (List)childrenByGroup.get(g);



        String title = theItem.groupName;
        // collapsed is true when isExpanded is 1, and it picks the icon variant passed to
        // ColorIcons.iconResource.
        boolean collapsed = theItem.isExpanded ==1;
        textView.setText(title);

        String counterText = "";

        // One note gives "[1 " plus the entry string plus "]", three notes give "[3 " plus the
        // entries string plus "]", and an empty list leaves the counter blank.
        if(noteIds.size() != 0) {
            if(noteIds.size() == 1)
                counterText = String.format("[%d %s]",noteIds.size(),activity.getString(R.string.entry));
            else if(noteIds.size()>1)
                counterText = String.format("[%d %s]",noteIds.size(),activity.getString(R.string.entries));

        }

        counter.setText(counterText);

        ImageView image = (ImageView) convertView.findViewById(R.id.group_indicator_icon);

        int iconResId = ColorIcons.iconResource(theItem.groupColor, collapsed);

        image.setImageDrawable(ContextCompat.getDrawable(activity, iconResId));




        // The left indicator shows only on an expanded group that has notes; INVISIBLE rather than
        // GONE keeps the row layout the same width.
        if(theItem.isExpanded == 1) {

            if(noteIds.size()>0)
                leftIndicator.setVisibility(View.VISIBLE);
            else
                leftIndicator.setVisibility(View.INVISIBLE);

        }
        else {
            leftIndicator.setVisibility(View.INVISIBLE);
        }

         if(hideIndicators)
            separator.setVisibility(View.INVISIBLE);
         else
            separator.setVisibility(View.VISIBLE);


        // With sub-groups excluded, the header keeps its space in the list but is not drawn.
        if(!Utility.includeSubGroups())
            convertView.setVisibility(View.INVISIBLE);
        else
            convertView.setVisibility(View.VISIBLE);


        return convertView;

    }


    public boolean hasStableIds() {
        return false;
    }


    /**
     * Builds a note row: background, icons, title text, font, colours, separator and indicators,
     * in that order.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        TaskNotesDatabase.Note note = getChild(groupPosition, childPosition);



        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.overview_panel_row, null);
        }

        View separator = convertView.findViewById(R.id.group_indicator_line);


        View leftIndicator = convertView.findViewById(R.id.left_indicator);
        View rightIndicator = convertView.findViewById(R.id.right_indicator);

        View mainView = (LinearLayout) convertView.findViewById(R.id.main_view);
        TextView textView = (TextView)convertView.findViewById(R.id.note_title);

        // Outside colour-strip mode the note colour in note.deleted tints a gradient background;
        // in strip mode the background is cleared and the same colour goes to the colour strip
        // further down.
        if(!Utility.colorStripMode) {
            mainView.setBackground(Utility.createGradientDrawable(note.deleted, Color.WHITE));
        }
        else {
            mainView.setBackground(null);
        }

        View viewColor = convertView.findViewById(R.id.color_space);

        ImageView alarmIcon = (ImageView)convertView.findViewById(R.id.alarm_icon);
        ImageView noteIcon = (ImageView)convertView.findViewById(R.id.note_icon);

        noteIcon.setImageResource(IconEntry.getDrawableRes(note.noteIcon));
        ImageView displayModeIcon = (ImageView)convertView.findViewById(R.id.display_mode_icon);

        ImageView attachedImage = (ImageView)convertView.findViewById(R.id.image_marker);

        // Attachment data is read from Utility.cache3 by note id. On a miss it is loaded with
        // Utility.loadNoteData and stored, if the cache exists. The marker shows only when
        // position is above zero. If an exception occurs, it is handed to Utility.handleException
        // and the marker keeps its recycled visibility.
        try {
            NoteAttachments ils = null;
            if(Utility.cache3 != null && Utility.cache3.containsKey(note.id)) {
                ils = (NoteAttachments) Utility.cache3.get(note.id);
            }
            else {
                ils = Utility.loadNoteData(note.id);
                if(Utility.cache3 != null)
                    Utility.cache3.put(note.id,ils);
            }
            if (ils != null && ils.position > 0 ) {
                attachedImage.setVisibility(View.VISIBLE);
            }
            else
                attachedImage.setVisibility(View.GONE);
        }catch(Exception ex) {
            Utility.handleException(ex);
        }

        // An alarmId of 1 shows the pushpin icon in place of the note icon; otherwise the note
        // icon follows the hideNoteIcon setting.
        if(note.alarmId == 1) {
            alarmIcon.setImageResource(Utility.getIconResource(Utility.currentSettings.pushpinType,false));
            alarmIcon.setVisibility(View.VISIBLE);
            noteIcon.setVisibility(View.GONE);
        }else {
            alarmIcon.setVisibility(View.GONE);

            if(Utility.currentSettings.hideNoteIcon == 0) {
                noteIcon.setVisibility(View.VISIBLE);
            }
            else
                noteIcon.setVisibility(View.GONE);
        }

        if(note.displayMode > 0)
        {
            displayModeIcon.setVisibility(View.VISIBLE);
            // Mode 2 shows the attachment icon; any other positive mode shows the reminder icon.
            displayModeIcon.setImageResource( note.displayMode == 2 ? R.mipmap.ic_attachment_black : R.mipmap.ic_reminder_black);
        }
        else {
            displayModeIcon.setVisibility(View.GONE);
        }

        ImageView image = (ImageView)convertView.findViewById(R.id.checkbox_icon);

        // checkedList wins over rating, so a note with both set shows only the check icon.
        if(note.checkedList == 1)
        {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.mipmap.ic_check_circle_black_24dp);
        }
        else
        if(note.rating == 1)
        {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.mipmap.ic_star);
        }
        else
            image.setVisibility(View.GONE);





        // Used below to hide the separator on the last child.
        int count = getChildrenCount(groupPosition);


        // A blank or whitespace-only title falls back to content. Newlines become ", " and, for
        // rating 1, "~" becomes two spaces, so "a~b\nc" turns into "a  b, c" before it is cut to
        // Utility.pageSize.
        if (note.title != null && note.title.trim().length()>0) {
            textView.setText(Utility.ellipsize( note.title, Utility.pageSize));
        } else  {
            String newTxt;
            if (note.rating == 1) {
               String temp = note.content.replace("~","  ");
                newTxt = temp.replace("\n",", ");

            }
            else {
                newTxt = note.content.replace("\n",", ");
            }


            textView.setText(Utility.ellipsize(newTxt, Utility.pageSize));
        }

        // This reads the note's reminders from the database on every bind.
        // ReminderHelper.findReminder chooses one of them, and ReminderHelper.toTextRecord turns
        // it into displayable text.
        if(note.displayMode != 0) {

            TextRecord itemReminder = null;

            TaskNotesDatabase.Reminder reminder = null;
            TaskNotesDatabase db = TaskNotesDatabase.getInstance();
            ArrayList<TaskNotesDatabase.Reminder> reminders = db.new Reminder().getByNoteId(note.id);
            if (reminders != null && reminders.size() > 0) {
                reminder = ReminderHelper.findReminder(activity,reminders);
                if(reminder!= null)
                    itemReminder = ReminderHelper.toTextRecord(reminder,activity);
            }
            String actionValue = null;

            // The base text is what the view already shows, the title or content set above.
            String content = textView.getText().toString().trim();
            if(content.length() > 0)
              actionValue = content;

            if(note.location != null) {
                // For example, text "Buy milk" with location "Store" becomes "Buy milk - Store",
                // and an empty text gives just "Store".
                actionValue = actionValue == null ?  note.location : actionValue + " - " + note.location;
            }


            // Only a direct reminder replaces the text: the base text, two line separators, then
            // the reminder content, or the reminder content alone when there is no base text.
            if (reminder!= null && reminder.directReminder == 1 && itemReminder != null) {

                String textFieldContent = (actionValue == null ? itemReminder.getContent() : actionValue
                      +  Utility.lineSeparator() +  Utility.lineSeparator() +itemReminder.getContent());


                textView.setText(textFieldContent);
            }
        }

        Typeface typeFace = Utility.getTypefaceByName(note.font);
        textView.setTypeface(typeFace);
        // The text size is taken from note.archived.
        textView.setTextSize(note.archived);

        if(Utility.colorStripMode) {
            viewColor.setBackgroundColor(note.deleted);
            viewColor.setVisibility(View.VISIBLE);
        }
        else
            viewColor.setVisibility(View.GONE);


        // In strip mode a note still using the default font colour is coloured by
        // Utility.setErrorTextColor; every other case uses the note's own fontColor.
        if(Utility.colorStripMode  && note.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
            Utility.setErrorTextColor(textView);
        }
        else
            textView.setTextColor(note.fontColor);


        // With count 3 the separator is hidden only on childPosition 2, the last row.
        if(childPosition == (count-1)) {
           separator.setVisibility(View.INVISIBLE);
        }
        else
           separator.setVisibility(View.VISIBLE);



        if(hideIndicators) {
            leftIndicator.setVisibility(View.INVISIBLE);
            rightIndicator.setVisibility(View.INVISIBLE);
        }
        else {
            leftIndicator.setVisibility(View.VISIBLE);
            rightIndicator.setVisibility(View.VISIBLE);
        }

        // While Utility.includeSubGroups() is false, the row keeps its space but is not drawn.
        if(!Utility.includeSubGroups())
            convertView.setVisibility(View.INVISIBLE);
        else
            convertView.setVisibility(View.VISIBLE);

        return convertView;




    }


    /**
     * Every note row can be clicked.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }}
