package com.norvezo.tasknotes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvezo.tasknotes.CustomViews.SmallChipView;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import dialog.TaskDialog;

/**
 * Lists tags in one of two modes. With selection or editing on, rows show action buttons and
 * toggle a check box. Otherwise, tapping a tag that has a task count opens the filter for that
 * tag.
 */
public class TagsAdapter extends RecyclerView.Adapter {
    boolean selectionEnabled = false;
    boolean editingEnabled = false;
    final TagsActivity activity;

    public ArrayList tags;

    private HashMap taskCounts;
    private RecyclerView recyclerView;

    TagChangeListener changeListener;

    public ArrayList selectedIds;

    private final String taskId;
    final TaskNotesDatabase db;


    public TagsAdapter(TagsActivity _activity, boolean _selectionEnabled, boolean _editingEnabled, ArrayList listItems, ArrayList _selectedIds, HashMap _taskCounts, String _taskId, TaskNotesDatabase _db, RecyclerView _recyclerView, TagChangeListener _changeListener) {
        // this is the constructor function
        activity = _activity;
        tags = new ArrayList(listItems);
        recyclerView = _recyclerView; // for item scrolling
        changeListener = _changeListener;
        selectionEnabled = _selectionEnabled;
        editingEnabled = _editingEnabled;
        // Kept by reference, so check box changes are visible in the caller's list whenever the
        // caller passed one.
        selectedIds = _selectedIds;
        taskCounts = _taskCounts;

        // A null list is replaced with a new empty one, so the check box listener can add and
        // remove without null checks; the caller then does not see those changes.
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        taskId = _taskId;

        db = _db;
    }


    // this is the predefined function for counting the size of the data
    @Override
    public int getItemCount() {
        if (tags == null) {
            return 0;
        }
        return tags.size();
    }

    // the position is used as the item id
    @Override
    public long getItemId(int position) {
        // Ids equal positions, so after a tag is removed the later rows take new ids.
        return position;
    }

    // every position gets its own view type
    @Override
    public int getItemViewType(int position) {
        // RecyclerView pools holders by view type, so a holder made for one position is only
        // reused for that same position.
        return position;
    }

    private void showEditDialog(final TaskNotesDatabase.TagRecord tag, final int position, final RecyclerView _list) {
        // log the event
        AnalyticsLogger.logEvent("edit_tag");

        // create a reference to the activity
        final TagsActivity _activity = activity;

        // create the dialog
        final TaskDialog dialog = new TaskDialog(_activity);
        // Keeps the keyboard up, because the name field takes focus before the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        try {
            // set the content layout for the dialog
            dialog.setContentView(R.layout.edit_color_dialog);
        }
        catch (Exception ex) {
        }

        try {
            // set the background color of the dialog to transparent for the rounded corners
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (Exception ex) {
        }

        // The dialog is passed in so the banner lives inside it.
        AdBannerHelper.initDialogAd(dialog,_activity);

        // get references to the views
        TextView captionText = (TextView)  dialog.findViewById(R.id.edit_caption_text);
        final EditText nameField = (EditText) dialog.findViewById(R.id.edit_name);
        final ImageView colorView = (ImageView) dialog.findViewById(R.id.color);
        final ImageView backColorView = (ImageView) dialog.findViewById(R.id.backColor);
        ImageView deleteView = (ImageView) dialog.findViewById(R.id.delete);

        // set the caption text
        captionText.setText(_activity.getString(R.string.edit_tag));

        // set view values
        nameField.setClipToOutline(true);
        nameField.setText(tag.name);
        // The view tag holds the colour currently chosen, and save reads it back with an Integer
        // cast. Every path that changes the preview must also set the tag to an int.
        colorView.setImageBitmap(Utility.createColorBitmap(30, 30, tag.color));
        colorView.setTag(tag.color);
        backColorView.setImageBitmap(Utility.createColorBitmap(30, 30, tag.backColor));
        backColorView.setTag(tag.backColor);
        nameField.setTextColor(tag.color);
        Utility.setBackgroundTint(nameField,tag.backColor);

        colorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // show the color picker for the fore color
                Utility.showColorPicker(_activity, (Integer) colorView.getTag(), new NoteActionListener() {
                    @Override
                    public void onSelectionStarted() {
                        // A new pick starts from black, so the stored colour, the preview and the
                        // text colour stay the same even before a colour arrives.
                        colorView.setImageBitmap(Utility.createColorBitmap(30, 30, Color.BLACK));
                        colorView.setTag(Color.BLACK);
                        nameField.setTextColor(Color.BLACK);
                    }

                    @Override
                    public void onItemSelected(int i) {
                        colorView.setImageBitmap(Utility.createColorBitmap(30, 30, i));
                        colorView.setTag(i);
                        nameField.setTextColor(i);
                    }

                    @Override
                    public void onSelectionEnded() {

                    }

                    // Moves update the colour live, the same way a selection does.
                    @Override
                    public void onItemMoved(int i, int i2) {
                        colorView.setImageBitmap(Utility.createColorBitmap(30, 30, i));
                        colorView.setTag(i);
                        nameField.setTextColor(i);
                    }
                });
            }});

        backColorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // show the color picker for the background color
                Utility.showColorPicker(_activity, (Integer) backColorView.getTag(), new NoteActionListener() {
                    @Override
                    public void onSelectionStarted() {
                        // The background starts from white for each pick, matching the black reset
                        // of the text colour.
                        backColorView.setImageBitmap(Utility.createColorBitmap(30,30,Color.WHITE));
                        backColorView.setTag(Color.WHITE);
                        Utility.setBackgroundTint(nameField,Color.WHITE);
                    }

                    @Override
                    public void onItemSelected(int i) {
                        backColorView.setImageBitmap(Utility.createColorBitmap(30,30,i));
                        backColorView.setTag(i);
                        Utility.setBackgroundTint(nameField,i);
                    }

                    @Override
                    public void onSelectionEnded() {

                    }

                    @Override
                    public void onItemMoved(int i, int i2) {
                        backColorView.setImageBitmap(Utility.createColorBitmap(30,30,i));
                        backColorView.setTag(i);
                        Utility.setBackgroundTint(nameField,i);
                    }
                });
            }});

        // set the values for the save button
        MaterialButton plusButton = (MaterialButton) dialog.findViewById(R.id.edit_button);
        plusButton.setText(_activity.getString(R.string.save));
        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check that the name field has some data
                if (nameField.getText().toString().trim().length() > 0) {
                    // get the tag being edited
                    TaskNotesDatabase.TagRecord tag = (TaskNotesDatabase.TagRecord) tags.get(position);
                    tag.name = nameField.getText().toString();
                    tag.color = (Integer) colorView.getTag();
                    tag.backColor = (Integer) backColorView.getTag();
                    // Persisted before the adapter and the listener are told, so both see the
                    // saved values.
                    tag.saveLocal();

                    tags.set(position,tag);

                    // notify the adapter about the changed item
                    notifyItemChanged(position);

                    // notify the listener about the change
                    if (changeListener != null) {
                        changeListener.onTagChanged();
                    }

                    // scroll the list to the edited item
                    _list.getLayoutManager().scrollToPosition(position);

                    // close the dialog
                    dialog.dismiss();
                }
                else {
                    // show a toast about the missing string value
                    Toast.makeText(_activity, _activity.getString(R.string.toast_name_missing), Toast.LENGTH_SHORT).show();
                }
            }});

        // The delete listener reuses the same captured position to find and remove the tag.
        deleteView.setOnClickListener(new DeleteTagClickListener(this, position, dialog));

        ImageView cancelView = (ImageView) dialog.findViewById(R.id.edit_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // close the dialog
                dialog.dismiss();
            }});

        // request focus on the name field
        nameField.requestFocus();

        // show the dialog
        dialog.show();
    }

    private void removeTagFromTask(String taskId, String tagId) {
        // The link row is marked deleted, not removed, so addTagToTask can bring it back later.
        db.new NoteTag().markDeletedByNoteAndTag(taskId, tagId).intValue();
    }
    private void addTagToTask(String taskId, String tagId) {
        // Existing links for this pair are revived instead of adding a new row, so a toggle does
        // not create duplicates.
        ArrayList<TaskNotesDatabase.NoteTag> items = db.new NoteTag().getByNoteAndTag(taskId, tagId);
        if (items == null || items.size() == 0) {
            TaskNotesDatabase.NoteTag newItem = db.new NoteTag();
            newItem.noteUid = taskId;
            newItem.tagUid = tagId;
            newItem.deleted = 0;
            // A link is inserted only when none exists, deleted or not.
            newItem.insertNew();
        }
        else {
            // mark all items as not deleted
            for (TaskNotesDatabase.NoteTag item : items) {
                item.deleted = 0;
                // Each revived row is flagged unsynced so the change is picked up again.
                item.markUnsynced();
            }
        }
    }

    // this is the predefined function binds the view to a given item in the list.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes TagViewHolder instances.
        bindTag((TagViewHolder) holder, position);
    }


    // this is the predefined function that instantiates a new viewholder if a new instance is needed
    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a view from the layout for an item in the list
        View taskRef = LayoutInflater.from(activity).inflate(R.layout.layout_recycler_view_quick_add, parent, false);

        // create a viewholder from the item view
        TagViewHolder myViewHolder = new TagViewHolder(activity, taskRef);

        // return the viewholder
        return myViewHolder;
    }

    // this is the view holder that is part of the adapter
    // the constructor find and saves all the references to the views that make up an item list view
    public class TagViewHolder extends RecyclerView.ViewHolder {
        private AppCompatActivity activity;
        LinearLayout itemLayout;
        SmallChipView tagChip;
        TextView countText;
        ImageView selectButton;
        ImageView editButton;
        LinearLayout actionsContainer;
        CustomCheckBox checkBox;

        public TagViewHolder(AppCompatActivity _activity, View listItem) {
            // get a reference to the activity
            super(listItem);
            activity = _activity;


            itemLayout = (LinearLayout) listItem.findViewById(R.id.recycler_layout);
            tagChip = (SmallChipView) listItem.findViewById(R.id.tag);
            countText = (TextView) listItem.findViewById(R.id.counter);
            selectButton = (ImageView) listItem.findViewById(R.id.select);
            editButton = (ImageView) listItem.findViewById(R.id.edit);
            actionsContainer = listItem.findViewById(R.id.actions_container);
            checkBox = listItem.findViewById(R.id.checkBox);
        }
    }


    /**
     * Reads the item through the holder's layout position. A null entry leaves the row as it was.
     */
    public void bindTag(final TagViewHolder holder, int pos) {
        try {
            // get a reference to the task
            final TaskNotesDatabase.TagRecord tag = (TaskNotesDatabase.TagRecord) tags.get(holder.getLayoutPosition());
            if (tag == null) {
                return;
            }

            // save the position of the item in the adapter (quick and dirty)
            holder.itemLayout.setTag(Integer.valueOf(holder.getLayoutPosition()));

            if (selectionEnabled || editingEnabled) {
                // show the buttons
                holder.actionsContainer.setVisibility(View.VISIBLE);
            }
            else {
                holder.actionsContainer.setVisibility(View.GONE);
            }

            // set the name of the tag and the color
            holder.tagChip.setText(tag.name);
            holder.tagChip.setTagColor(tag.color);
            holder.tagChip.setTagBackColor(tag.backColor);
            holder.tagChip.setClipToOutline(true);

            // The count shows only when the map has a non-null value for this uid. INVISIBLE keeps
            // its space, so chips stay aligned.
            if (taskCounts.containsKey(tag.uid) && taskCounts.get(tag.uid) != null) {
                holder.countText.setText(String.format("(%s)", taskCounts.get(tag.uid).toString()));
                holder.countText.setVisibility(View.VISIBLE);
            }
            else {
                holder.countText.setText("");
                holder.countText.setVisibility(View.INVISIBLE);
            }

            // unregister the event for the check box before seting it
            holder.checkBox.setOnCheckedChangeListener((CustomCheckBox.CheckedChangeListener) null);

            // if the tag is selected, make sure the holder check box is selected
            if (selectedIds != null && selectedIds.contains(tag.uid)) {
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }

            View.OnClickListener selectionClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // toggle the checked status of the check box on the view holder
                    if (holder.checkBox.isChecked() == false) {
                        // Toggles go through the check box, so its listener is the one place that
                        // updates the database and selectedIds.
                        holder.checkBox.setChecked(true, true);
                    }
                    else {
                        holder.checkBox.setChecked(false, true);
                    }

                }};
            View.OnClickListener filterClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pass control to the activity
                    activity.selectTagForFilter(tag.uid);
                }
            };

            // All three listeners are cleared, so a rebound row keeps none from an earlier mode or
            // tag.
            holder.countText.setOnClickListener(null);
            holder.selectButton.setOnClickListener(null);
            holder.tagChip.setOnClickListener(null);

            if (selectionEnabled || editingEnabled) {
                // set the event listeners for the select button
                holder.countText.setOnClickListener(selectionClickListener);
                holder.selectButton.setOnClickListener(selectionClickListener);
                holder.tagChip.setOnClickListener(selectionClickListener);
            }
            else {
                // In plain mode only tags that have a count can be tapped for filtering; the
                // others stay inert.
                if (taskCounts.containsKey(tag.uid) && taskCounts.get(tag.uid) != null) {
                    holder.countText.setOnClickListener(filterClickListener);
                    holder.selectButton.setOnClickListener(filterClickListener);
                    holder.tagChip.setOnClickListener(filterClickListener);
                 }
            }

            // register the event listener for the check box
            holder.checkBox.setOnCheckedChangeListener(new CustomCheckBox.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(CustomCheckBox view, boolean isChecked) {
                    if (isChecked == true) {
                        // add the tag to the task
                        if (selectionEnabled && taskId != null) {
                            addTagToTask(taskId, tag.uid);
                        }

                        // The check keeps each uid in the list at most once.
                        if (selectedIds.contains(tag.uid) == false) {
                            selectedIds.add(tag.uid);
                        }
                    }
                    else {
                        // remove the tag from the task
                        if (selectionEnabled && taskId != null) {
                            removeTagFromTask(taskId,tag.uid);
                        }

                        if (selectedIds.contains(tag.uid)) {
                            selectedIds.remove(tag.uid);
                        }
                    }
                }
            });

            // set the event listerner for the edit button
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // get a reference to the task
                    TaskNotesDatabase.TagRecord tag = (TaskNotesDatabase.TagRecord) tags.get(holder.getLayoutPosition());

                    // show a dialog to edit the tag
                    showEditDialog(tag, holder.getLayoutPosition(), recyclerView);
                }
            });
       }
        catch (Exception ex) {
            // Any failure while binding is reported, and the row stays partly bound.
            Utility.handleException(ex);
        }
    }
}
