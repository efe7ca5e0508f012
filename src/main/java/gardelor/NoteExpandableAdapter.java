/*
 * Drives a two-level expandable list of folders: each group is a top-level folder row, and its
 * children are its subfolders followed by its notes, looked up in a map of FolderContents keyed by
 * that row. A subfolder child is drawn as its own nested FullHeightExpandableListView backed by a
 * GroupedTaskAdapter. That nested list gets listeners that save expand and collapse state to the
 * folder row, send long clicks to the activity's menus and open NoteEditor on a child click. Note
 * children are inflated or reused row views filled from the note's fields and the settings in
 * Utility. Group headers also expand themselves when the stored folder flag says expanded.
 */
package gardelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.norvezo.tasknotes.ReminderHelper;
import com.norvezo.tasknotes.ColorIcons;
import com.norvezo.tasknotes.GroupedTaskAdapter;
import com.norvezo.tasknotes.IconEntry;
import com.norvezo.tasknotes.NoteAttachments;
import com.norvezo.tasknotes.NoteEditor;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.TaskNotesActivity;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TextRecord;
import com.norvezo.tasknotes.Utility;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NoteExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Maps each subfolder row to the list of its notes; read only when a subfolder child is turned
     * into a nested list.
     */
    private final LinkedHashMap itemsByFolder;
    private TaskNotesActivity activity;
    /**
     * Top-level folder rows in display order; every group position passed in by the list view is
     * an index into this list.
     */
    private List groups;
    /**
     * Maps each group row to its FolderContents; every row in groups needs an entry here, because
     * getChild and getGroupView read it directly.
     */
    private LinkedHashMap contentsByGroup;

    /**
     * Keeps references to the given list and maps rather than copies, so later changes to them
     * appear on the next refresh.
     */
    public NoteExpandableAdapter(TaskNotesActivity Gardelor, List groupsList, LinkedHashMap mapData, LinkedHashMap itemMap) {
        this.activity = Gardelor;
        this.groups = groupsList;
        this.contentsByGroup = mapData;
        this.itemsByFolder = itemMap;
    }

    /**
     * Called on a freshly built nested list right after setAdapter: it expands position 0 only
     * when the adapter has at least one group, that group is a GroupRow, and its stored isExpanded
     * is 1. Any exception goes to Utility.handleException so row building carries on.
     */
    private void expandFirstGroup(FullHeightExpandableListView listView) {
        try {
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            if (adapter == null || adapter.getGroupCount() <= 0) {
                return;
            }
            Object obj = adapter.getGroup(0);
            if (obj instanceof TaskNotesDatabase.GroupRow) {
                TaskNotesDatabase.GroupRow folder2 = (TaskNotesDatabase.GroupRow) obj;
                if (folder2.isExpanded == 1) {
                    listView.expandGroup(0);
                }
            }
        }catch (Exception e){
            Utility.handleException(e);
        }
    }

    /**
     * Wires one nested subfolder list. Long clicks reach the activity with a LongClickTarget for
     * this folder and its notes. Expand and collapse write isExpanded back to the folder row, and
     * a child click opens the editor for that note. The listeners capture folder2 and items, so
     * each nested list needs its own call.
     */
    private void bindGroupListeners(final FullHeightExpandableListView listView, final TaskNotesDatabase.GroupRow folder2, final List items){
        final LongClickTarget target = new LongClickTarget(folder2, items);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                int groupPosition;
                int childPosition;
                // The id handed to a long click on an ExpandableListView is a packed position; its
                // type tells child rows from group rows, and childPosition stays -1 for a group
                // row.
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    childPosition = ExpandableListView.getPackedPositionChild(id);
                } else {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    childPosition = -1;
                }
                // A view with no id (-1) is skipped; only the two fixed ids below open a menu,
                // each with the packed type and positions.
                if(view.getId()!=-1) {
                    if (view.getId() == 2131362740) {
                        activity.showItemPopupMenu(view, position, true, target, type, groupPosition, childPosition);
                    } else if (view.getId() == 2131362761) {
                        activity.showNoteContextMenu(view, position, true, true, target, type, groupPosition, childPosition);
                    }
                }
                // Returns true for every long click, including ones that open no menu, so the
                // event counts as handled.
                return true;
            }
        });
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
            @Override
            public void onGroupExpand(int i) {
                // Saves only when the stored flag differs from 1 (null counts as different), so an
                // expand made by expandFirstGroup on a folder already stored as 1 causes no
                // updateRow call.
                if(folder2.isExpanded==null || folder2.isExpanded!=1 ){
                    folder2.isExpanded = 1;
                    folder2.updateRow();
                }
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
            @Override
            public void onGroupCollapse(int i) {
                // Same as the expand case: a null or non-zero flag becomes 0 and is saved with
                // updateRow.
                if(folder2.isExpanded==null || folder2.isExpanded!=0 ) {
                    folder2.isExpanded = 0;
                    folder2.updateRow();
                }
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                //childPosition is the position of item within expanded item
                TaskNotesDatabase.Note item = (TaskNotesDatabase.Note) items.get(childPosition);

                // The note id travels under the key "id"; NoteEditor is started for a result with
                // request code Utility.modeDouble, then a custom transition is applied.
                Bundle bundle = new Bundle();
                bundle.putInt("id", item.id);
                Intent intent = new Intent(activity.getApplicationContext(), NoteEditor.class);
                intent.putExtras(bundle);
                startActivityForResultLogged(activity, intent, Utility.modeDouble);
                activity.overridePendingTransition(2130771984, 2130771985);
                // Returning false tells the list view that this listener did not consume the
                // click.
                return false;
            }
        });
    }

    // Logs the call and starts the activity only when an intent is given
    private static void startActivityForResultLogged(ComponentActivity componentActivity, Intent intent, int requestCode) {
        // The log line is written before the null check, so a null intent is still logged and then
        // nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        componentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public TaskNotesDatabase.GroupRow getGroup(int groupPosition) {
        // Casts the raw element, so groups must hold only GroupRow objects or this throws
        // ClassCastException.
        return (TaskNotesDatabase.GroupRow) this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children form one flat range: subfolders take positions 0 to folders.size()-1 and notes
        // follow. With 2 subfolders and 3 notes, position 1 returns the second subfolder and
        // position 4 returns notes.get(4 - 2), the third note.
        TaskNotesDatabase.GroupRow group = (TaskNotesDatabase.GroupRow) this.groups.get(groupPosition);
        FolderContents contents = (FolderContents) this.contentsByGroup.get(group);
        List<TaskNotesDatabase.GroupRow> folders = contents.getSubFolders();
        List<TaskNotesDatabase.Note> items = contents.getNotes();

        if (childPosition < folders.size()) {
            return folders.get(childPosition);
        }
        else {
            return items.get( childPosition - folders.size() );
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Matches getChild's range, subfolders plus notes, e.g. 2 + 3 = 5. A missing map entry or
        // any other failure is passed to Utility.handleException and the count falls to 0, so the
        // group shows no children.
        try {
            TaskNotesDatabase.GroupRow group = (TaskNotesDatabase.GroupRow) this.groups.get(groupPosition);
            FolderContents contents = (FolderContents) this.contentsByGroup.get(group);
            List<TaskNotesDatabase.GroupRow> folders = contents.getSubFolders();
            List<TaskNotesDatabase.Note> items = contents.getNotes();
            return folders.size() + items.size();
        }catch(Exception e){
            Utility.handleException(e);
        }
        return 0;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds the header for a top-level folder: a bold title, a bracketed count of subfolders and
     * notes, a color icon chosen by color and saved state, and an arrow. Drawing the header also
     * opens the group in the parent list when its stored flag is 1, which restores the saved
     * state.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TaskNotesDatabase.GroupRow group = getGroup(groupPosition);
        ExpandableListView lv = (ExpandableListView) parent;
        // Removes the default group indicator, since this row draws its own icon and arrow.
        lv.setGroupIndicator(null);
        if(group.isExpanded!=null && group.isExpanded==1) {
            // Checks isGroupExpanded first so that redrawing an open group does not call
            // expandGroup again.
            if(!lv.isGroupExpanded(groupPosition)) {
                lv.expandGroup(groupPosition);
            }
        }
        View view;
        if (convertView == null) {
            // inflate item layout
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(2131558534, null);
        }
        else{
            view = convertView;
        }
        // get elements
        TextView title = view.findViewById(2131362804);
        // Bold is applied on every bind, so reused views get it too.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        TextView count = view.findViewById(R.id.count);
        count.setTypeface(count.getTypeface(), Typeface.BOLD);

        View arrow = view.findViewById(R.id.arrow);
        // The same row as group, fetched again to look up its FolderContents.
        TaskNotesDatabase.GroupRow folder = (TaskNotesDatabase.GroupRow) this.groups.get(groupPosition);
        FolderContents contents = (FolderContents) this.contentsByGroup.get(folder);
        int countItems = contents.getNotes().size();
        int countFolders = contents.getSubFolders().size();
        String groupName = group.groupName;
        boolean isUpExpanded = group.isExpanded != null && group.isExpanded == 1;
        // set group title
        title.setText(groupName);
        // count of items and folders
        String countItemsText = "";
        String countFoldersText="";
        String counts = "";
        // Each part is the count followed by a resource string picked for exactly 1 or for more
        // than 1. Folders come before notes, and a part with count 0 is left out. So 2 subfolders
        // and 1 note give "[2 <many-folders string>, 1 <one-note string>]", notes alone give "[3
        // <many-notes string>]", and an empty folder leaves counts as "".
        if(countFolders!=0 || countItems!=0) {
            if (countItems == 1) {
                countItemsText = String.format("%d %s", countItems, activity.getString(2131952270));
            } else if (countItems > 1) {
                countItemsText = String.format("%d %s", countItems, activity.getString(2131952276));
            }
            if (countFolders == 1) {
                countFoldersText = String.format("%d %s", countFolders, activity.getString(2131951989));
            } else if (countFolders > 1) {
                countFoldersText = String.format("%d %s", countFolders, activity.getString(2131951992));
            }
            if (countFolders > 0 && countItems > 0) {
                counts = String.format("[%s, %s]", countFoldersText, countItemsText);
            } else if (countFolders > 0) {
                counts = String.format("[%s]", countFoldersText);
            } else if (countItems > 0) {
                counts = String.format("[%s]", countItemsText);
            }
        }
        count.setText(counts);
        ImageView folderColor = view.findViewById(R.id.folderColor);
        // The icon resource depends on both the folder color and whether the stored flag says
        // expanded, not on the list's live state.
        int imgColor= ColorIcons.iconResource(group.groupColor,isUpExpanded);
        folderColor.setImageDrawable(ContextCompat.getDrawable(activity,imgColor));
        //arrow
        if(isUpExpanded) {
            if (countItems > 0) {
                arrow.setVisibility(ImageView.VISIBLE);
            } else {
                arrow.setVisibility(ImageView.INVISIBLE);
            }
        }
        else{
            arrow.setVisibility(ImageView.INVISIBLE);
        }
        return view;
    }
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

    /**
     * Produces one of two child views. A subfolder gets a new nested list on every call, while a
     * note reuses convertView only when it is tagged "Note". Anything that is neither type returns
     * convertView unchanged.
     */
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Object obj = getChild(groupPosition, childPosition);
        TaskNotesDatabase.GroupRow subFolder = null;
        TaskNotesDatabase.Note item = null;
        if(obj instanceof TaskNotesDatabase.GroupRow) {
            subFolder = (TaskNotesDatabase.GroupRow) obj;
        } else if(obj instanceof TaskNotesDatabase.Note) {
            item = (TaskNotesDatabase.Note) obj;
        }

        if (subFolder != null) {
            // Works out whether this subfolder is the group's last child for the nested adapter;
            // with 5 children only position 4 gives true.
            isLastChild = childPosition == getChildrenCount(groupPosition) - 1;
            // The nested adapter gets a one-folder list and a one-entry map, so its group 0 is
            // this subfolder, which is the group expandFirstGroup checks.
            List<TaskNotesDatabase.GroupRow> folders = new ArrayList();
            folders.add(subFolder);
            LinkedHashMap itemsByFolder = new LinkedHashMap();
            List itemForFolder =  (List) this.itemsByFolder.get(subFolder);
            itemsByFolder.put(subFolder, itemForFolder);
            FullHeightExpandableListView lv = new FullHeightExpandableListView(activity);
            lv.setDivider(null);
            lv.setGroupIndicator(null);
            // Listeners are bound before setAdapter and expandFirstGroup, so the expand made there
            // already reaches the expand listener.
            bindGroupListeners(lv, subFolder, itemForFolder);
            // The "Folder" tag keeps this view from being taken for reuse by the note branch,
            // which only accepts views tagged "Note".
            lv.setTag("Folder");
            lv.setAdapter(new GroupedTaskAdapter(activity, folders, itemsByFolder, isLastChild));
            expandFirstGroup(lv);
            return lv;
        }
        else if (item != null) {
            View view;
            if (convertView != null && convertView.getTag()!=null && convertView.getTag().toString().equals("Note")) {
                view = convertView;
            } else {
                //inflate item layout
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(2131558536, null);
                // The tag lets later calls recognize this inflated row as reusable for a note.
                view.setTag("Note");
            }
            View divider = view.findViewById(R.id.divider);
            LinearLayout _layout = view.findViewById(2131362745);
            TextView _title = view.findViewById(2131362412);
            // When Utility.ready is false, the row gets a gradient built from item.deleted;
            // otherwise the background is cleared, which also resets one left on a reused view.
            try{
                if(!Utility.ready) {
                    _layout.setBackground(Utility.createGradientDrawable(item.deleted, -1));
                }
                else{
                    _layout.setBackground(null);
                }
            }catch (Exception e){
                Utility.handleException(e);
            }
            View _color = view.findViewById(R.id.colorTab);
            ImageView _lttl = view.findViewById(R.id.itemMaterialDrawableBuilder);
            ImageView _image = view.findViewById(R.id.imageView);
            _image.setImageResource(IconEntry.getDrawableRes(item.noteIcon));
            ImageView _encrypted =  view.findViewById(R.id.encrypted);
            ImageView reminderIcon = view.findViewById(R.id.reminderIcon);
            // Attachment state comes from Utility.cache3 when it already holds the note id;
            // otherwise it is loaded and stored there, so later binds of the same note skip the
            // load. The reminder icon shows only when the state exists and its position is above
            // 0.
            try {
                NoteAttachments state = null;
                if(Utility.cache3!=null && Utility.cache3.containsKey(item.id)){
                    state = (NoteAttachments) Utility.cache3.get(item.id);
                }
                else {
                     state =  Utility.loadNoteData(item.id);
                     if(Utility.cache3!=null) Utility.cache3.put(item.id, state);
                }

                if (state == null) {
                    reminderIcon.setVisibility(View.GONE);
                }
                else{
                    if(state.position>0) reminderIcon.setVisibility(View.VISIBLE);
                    else reminderIcon.setVisibility(View.GONE);
                }
            }catch (Exception e){
                Utility.handleException(e);
            }
            // An alarmId of 1 replaces the note icon with a pushpin icon of the configured
            // pushpinType. In every other case the note icon shows only while hideNoteIcon is 0.
            if(item.alarmId==1){
                _lttl.setImageResource(Utility.getIconResource(Utility.currentSettings.pushpinType,false));
                _lttl.setVisibility(View.VISIBLE);
                _image.setVisibility(View.GONE);
            }
            else{
                _lttl.setVisibility(View.GONE);
                if(Utility.currentSettings.hideNoteIcon==0)
                    _image.setVisibility(View.VISIBLE);
                else
                    _image.setVisibility(View.GONE);
            }
            // Any positive displayMode shows the indicator; value 2 chooses one image and any
            // other positive value the other.
            if(item.displayMode>0){
                _encrypted.setVisibility(View.VISIBLE);
                _encrypted.setImageResource(item.displayMode==2?2131231258:2131231261);
            }
            else{
                _encrypted.setVisibility(View.GONE);
            }
            ImageView checkedList =  view.findViewById(R.id.checkedList);
            // When checkedList and rating are both 1, the checked-list image wins, because only
            // one indicator slot exists.
            if(item.checkedList==1) {
                checkedList.setVisibility(View.VISIBLE);
                checkedList.setImageResource(2131231275);
            }
            else if(item.rating==1){
                checkedList.setVisibility(View.VISIBLE);
                checkedList.setImageResource(2131231664);
            }
            else{
                checkedList.setVisibility(View.GONE);
            }
            int count = getChildrenCount(groupPosition);
            //set item title
            if(item.title==null || item.title.trim().length()<=0) {
                if (item.rating == 1) {
                    _title.setText(Utility.ellipsize(item.content.replace("~", "  ").replace("\n", ", "), Utility.pageSize));
                } else {
                    _title.setText(Utility.ellipsize(item.content.replace("\n", ", "), Utility.pageSize));
                }
            }
            else{
                _title.setText(Utility.ellipsize(item.title, Utility.pageSize));
            }
            // Starts from the title already shown, trimmed, with empty treated as null. The
            // location is added after " - ", or stands alone. Title "Trip" and location "Station"
            // give "Trip - Station". The text is set on the title when the next reminder is direct
            // and has a text record. That text follows two line separators.
            if(item.displayMode!=0) {
                // Reminder is an inner class, so it is created through the shared database
                // instance before its lookup by note id.
                TaskNotesDatabase repository = TaskNotesDatabase.getInstance();
                TaskNotesDatabase.Reminder alarm = repository.new Reminder();
                //retrieve alarms for item
                ArrayList<TaskNotesDatabase.Reminder> alarms = alarm.getByNoteId(item.id);
                TaskNotesDatabase.Reminder nextAlarm = null;
                TextRecord textRecord = null;
                if (alarms != null && alarms.size() > 0) {
                    //retrieve next alarm for item
                    nextAlarm = ReminderHelper.findReminder(activity, alarms);
                    if (nextAlarm != null) {
                        textRecord = ReminderHelper.toTextRecord(nextAlarm, activity);
                    }
                }
                String text = _title.getText().toString().trim();
                if (text.length() <= 0) text = null;
                if (item.location != null) {
                    if (text == null) text = item.location;
                    else text += " - " + item.location;
                }
                if (nextAlarm != null && nextAlarm.directReminder == 1 && textRecord != null) {
                    if (text == null) text = textRecord.getContent();
                    else text += Utility.lineSeparator() + Utility.lineSeparator() + textRecord.getContent();
                    _title.setText(text);
                }
            }
            _title.setTypeface(Utility.getTypefaceByName(item.font));
            _title.setTextSize(item.archived);
            //set item color
            if(Utility.ready) {
                _color.setBackgroundColor(item.deleted);
                _color.setVisibility(View.VISIBLE);
            }
            else{
                _color.setVisibility(View.GONE);
            }
            //set font color
            if(Utility.ready && item.fontColor.equals(Utility.currentSettings.defaultFontColor)){
                Utility.setErrorTextColor(_title);
            }
            else{
                _title.setTextColor(item.fontColor);
            }

            // The divider is hidden only under the group's last child, e.g. position 4 of 5;
            // INVISIBLE keeps the row height the same.
            if(childPosition == count-1)
                divider.setVisibility(View.INVISIBLE);
            else
                divider.setVisibility(View.VISIBLE);
            return view;
        }
        // Reached only when the child is neither a GroupRow nor a Note.
        return convertView;
    }
}
