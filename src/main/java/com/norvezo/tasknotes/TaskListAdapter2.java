/*
 * Adapts a shared list of TaskItem objects to RecyclerView rows and changes that list in place for
 * edits, deletes, check toggles, sorting and drag-and-drop moves, calling callback.onProgress with
 * the item count after each change. bindItem fills a TaskViewHolder and gives it an
 * ItemActionListener that carries out the row actions. When Utility.currentNote.revision is 0,
 * toggled items and items dropped across checked states are placed at the border between unchecked
 * and checked items using findUncheckedBoundary and findCheckedBoundary. sortItems only works when
 * the revision is 1, and then drops can go anywhere. Dragging starts in DragStartListener, which
 * puts the source index in the clip text; each row's ItemDragListener then highlights rows,
 * scrolls and performs the move on drop.
 */
package com.norvezo.tasknotes;

import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;

import app.analytics.AdBannerHelper;
import dialog.TaskDialog;

public class TaskListAdapter2 extends RecyclerView.Adapter {
    /**
     * Index where the last drop placed an item, so that ACTION_DRAG_ENDED handling can animate
     * that row; -1 means there is none.
     */
    public int draggedPosition = -1;
    /**
     * The caller's list, changed in place; every element is cast to TaskItem.
     */
    public ArrayList items;
    private TaskNotesDatabase.Note settings;
    private final AppCompatActivity activity;
    GradientDrawable cardBackground;
    public Typeface typeface;
    TaskCallback callback;
    AutoScroller scrollCallback;
    Drawable dragUpHighlight;
    Drawable dragDownHighlight;
    /**
     * True while code sets checkbox states itself, so that onCheckChanged ignores those changes
     * instead of moving items.
     */
    private boolean ignoreCheckEvents;
    RecyclerViewDragScrollHelper dragScroller = new RecyclerViewDragScrollHelper();

    private final RecyclerView recyclerView;


    /**
     * settings supplies the font, text colour and size used by bindItem. The two drawables are the
     * row backgrounds shown while a drag hovers, chosen by whether the dragged row is above or
     * below the hovered row.
     */
    public TaskListAdapter2(AppCompatActivity activity, ArrayList items, TaskNotesDatabase.Note settings, TaskCallback callback, RecyclerView recyclerView, AutoScroller scrollCallback) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.settings = settings;
        this.typeface = Utility.getTypefaceByName(settings.font);
        this.items = items;
        this.callback = callback;
        this.scrollCallback = scrollCallback;
        this.cardBackground = Utility.createGradientDrawable(settings.deleted, Color.WHITE);
        dragUpHighlight = activity.getResources().getDrawable(R.drawable.background_drag_up);
        dragDownHighlight = activity.getResources().getDrawable(R.drawable.background_drag_down);
    }

    /**
     * Opens a dialog filled with the given text. On confirm, the trimmed entry with newlines
     * removed replaces the text of the item at position, which is the index at the time the dialog
     * opened. The item's note is left as it is, so a row that shows a note keeps showing it after
     * the edit.
     */
    private void showEditDialog(final SpannableStringBuilder text, final int position, final RecyclerView list, Typeface typeface, int textSize) {
        final TaskDialog dialog = new TaskDialog(this.activity);
        dialog.getWindow().setSoftInputMode(4);
        try {
            dialog.setContentView(R.layout.item_edit_dialog);
        } catch (Exception unused) {
        }
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception unused2) {
        }
        AdBannerHelper.initDialogAd(dialog, activity);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(activity.getString(R.string.tvItemNote));
        final EditText editText = (EditText) dialog.findViewById(R.id.etEntry);
        editText.setTextSize((float) textSize);
        editText.setTypeface(typeface);

        editText.setText(text.toString());
        editText.setSelection(editText.getText().length());
        ((MaterialButton) dialog.findViewById(R.id.btnValidate)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Trimming first means input made only of whitespace counts as empty, and the
                // dialog stays open with a toast.
                if (editText.getText().toString().trim().length() > 0) {
                    TaskItem item = (TaskItem) items.get(position);
                    String rawData = Utility.removeNewlines(editText.getText().toString().trim());

                    item.setText(new SpannableStringBuilder(rawData));
                    items.set(position, item);

                    notifyItemChanged(position);
                    callback.onProgress(items.size());
                    list.getLayoutManager().scrollToPosition(position);
                    dialog.dismiss();
                    return;
                }
                Toast.makeText(activity, activity.getString(R.string.txt_empty), Toast.LENGTH_LONG).show();
            }
        });
        ((ImageView) dialog.findViewById(R.id.iconClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        editText.requestFocus();
        dialog.show();
    }

    // Index of the first checked item, or the given position when moving it to unchecked
    public static int findCheckedBoundary(ArrayList list, int position, boolean checked) {
        // Starts at 0, so a list with no checked item and no match returns 0. Example: after the
        // item at 3 in [U,C,C,U] is unchecked, position 3 with checked false stops at index 1, the
        // first checked item.
        int result = 0;
        int index = 0;
        for (TaskItem item : (ArrayList<TaskItem>) list) {
            if ((index == position && !checked) || item.isChecked()) {
                result = index;
                break;
            }
            index++;
        }
        return result;
    }

    // Index of the last unchecked item, or the given position when moving it to checked
    public static int findUncheckedBoundary(ArrayList list, int position, boolean checked) {
        // Keeps overwriting without a break, so the last match wins; 0 is returned if nothing
        // matches, including for an empty list. Example: after the item at 0 in [C,U,C,C] is
        // checked, position 0 with checked true matches index 0 and then index 1, giving 1.
        int result = 0;
        int index = 0;
        for (TaskItem item : (ArrayList<TaskItem>) list) {
            if ((index == position && checked) || !item.isChecked()) {
                result = index;
            }
            index++;
        }
        return result;
    }


    /**
     * Each call inflates a new task_item_row.
     */
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.task_item_row, parent, false);
        return new TaskViewHolder(view);
    }


    /**
     * Stores settings without rebinding rows; refreshSettings also calls notifyDataSetChanged.
     */
    public void setSettings(TaskNotesDatabase.Note settings) {
        this.settings = settings;
        cardBackground = Utility.createGradientDrawable(settings.deleted, Color.WHITE);
        this.typeface = Utility.getTypefaceByName(settings.font);

    }


    public int getItemCount() {
        ArrayList arrayList = this.items;
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }

    /**
     * Sets source as the note of one item, and bindItem shows the note in place of the item's
     * text. clearItemTexts runs first; because this code is on the UI thread, its runOnUiThread
     * call executes at once, so every other note is null before this one is set and at most one
     * row shows a note.
     */
    public void updateItemText(final SpannableStringBuilder source, final int position, final RecyclerView list) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        clearItemTexts();
                        TaskItem item = (TaskItem) items.get(position);
                        item.setNote(source);
                        items.set(position, item);
                        notifyDataSetChanged();
                        callback.onProgress(items.size());

                        list.getLayoutManager().scrollToPosition(position);
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }


                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }

    }

    /**
     * Nulls every note so that, on the full rebind, rows go back to showing their text.
     */
    public void clearItemTexts() {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            ((TaskItem) items.get(i)).setNote(null);
                        }

                        notifyDataSetChanged();
                        callback.onProgress(items.size());


                    } catch (Exception e) {
                        Utility.handleException(e);
                    }


                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Marks every item checked without moving any, even when the revision is 0, then rebinds all
     * rows. The flag is false again before notifyDataSetChanged, so bindItem's own guard covers
     * the checkbox updates.
     */
    public void checkAll() {
        try {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        ignoreCheckEvents = true;

                        for (int i = 0; i < items.size(); i++) {
                            ((TaskItem) items.get(i)).setChecked(true);
                        }
                        ignoreCheckEvents = false;

                        notifyDataSetChanged();
                        callback.onProgress(items.size());
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Does nothing unless Utility.currentNote.revision is 1. The order comes from
     * TaskItem.compareTo, which compares uppercased text, and reverse flips it.
     */
    public void sortItems(boolean reverse) {
        if (Utility.currentNote.revision == 1) {
            if (reverse) {
                Collections.sort(items, Collections.reverseOrder());
            } else {
                Collections.sort(items);
            }
            notifyDataSetChanged();
            callback.onProgress(items.size());
            // Each sort turns the next one the other way.
            Utility.reverseNextSort = !Utility.reverseNextSort;
        }
    }

    /**
     * Works like checkAll, but unchecks every item.
     */
    public void uncheckAll() {
        try {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ignoreCheckEvents = true;
                        for (int i = 0; i < items.size(); i++) {
                            ((TaskItem) items.get(i)).setChecked(false);
                        }
                        ignoreCheckEvents = false;
                        notifyDataSetChanged();
                        callback.onProgress(items.size());

                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    public void refreshSettings(TaskNotesDatabase.Note settings) {
        try {
            this.settings = settings;
            this.typeface = Utility.getTypefaceByName(settings.font);
            this.notifyDataSetChanged();

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }


    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TaskViewHolder) holder, position);
    }

    /**
     * Ids are the current index, so an item's id changes when the item moves.
     */
    public long getItemId(int position) {

        return position;
    }


    /**
     * Returning the position makes each index its own view type, so RecyclerView reuses a holder
     * only for the same index.
     */
    public int getItemViewType(int position) {
        return position;
    }

    public TaskItem getItem(int position) {

        TaskItem item = (TaskItem) this.items.get(position);
        return item;


    }

    /**
     * An empty list gives true. An exception, such as an element that is not a TaskItem, gives
     * false.
     */
    public boolean allChecked() {
        boolean result = true;
        try {
            for (int i = 0; i < items.size(); i++) {

                if (!((TaskItem) items.get(i)).isChecked()) {
                    result = false;
                    break;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    /**
     * Fills the row at position and gives the holder a new ItemActionListener. The listener
     * methods use the position the holder passes at event time, not the position captured here.
     */
    public void bindItem(final TaskViewHolder holder, final int position) {
        try {

            final TaskItem item = (TaskItem) this.items.get(position);

            if (item != null) {


                final View container = holder.container;
                // Tags hold the bind-time index; the drag code reads current source and target
                // positions from the row holders.
                container.setTag(position);
                holder.dragHandle.setTag(position);
                // New listeners are created on each bind, so each row's ItemDragListener has its
                // own fromPosition and toPosition.
                holder.dragHandle.setOnTouchListener(new DragStartListener());
                container.setOnDragListener(new ItemDragListener());

                holder.titleView.setTypeface(this.typeface);
                if (!Utility.keepDefaultTextColor) {
                    holder.titleView.setTextColor(settings.fontColor);
                }
                // Text size comes from settings.archived, the same value that onEdit passes to
                // showEditDialog.
                holder.titleView.setTextSize(settings.archived);
                holder.checkBox.setTag(position);


                // The flag is set around setChecked, so a checkbox listener fired by this bind
                // returns early in onCheckChanged instead of moving the item.
                ignoreCheckEvents = true;
                holder.checkBox.setChecked(((TaskItem) items.get(position)).isChecked());
                ignoreCheckEvents = false;

                if (item.isChecked()) {
                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else if (!item.isChecked()) {
                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
                // A non-empty note takes priority over the text. If both are empty, the title
                // keeps whatever it showed before.
                if (item.getNote() != null && item.getNote().toString().length() > 0) {
                    holder.titleView.setText(item.getNote());
                } else if (item.getText() != null && item.getText().toString().length() > 0) {
                    holder.titleView.setText(item.getText());
                }


                holder.setListener(new ItemActionListener() {

                    public void onEdit(View view, int position) {
                        TaskItem item = (TaskItem) items.get(position);
                        // The dialog is filled from the item's text, not from the note the row may
                        // be showing.
                        showEditDialog(item.getText(), position, recyclerView, typeface, settings.archived);
                    }


                    public void onDelete(View v, int position) {
                        // The item is removed at once; the holder waits for its 300 ms slide-out
                        // to finish before calling this.
                        items.remove(position);
                        notifyItemRemoved(position);
                        TaskListAdapter2.this.callback.onProgress(items.size());
                    }


                    public void onDragStart(View view, int position) {

                    }


                    public void onDragEnd(View view, int position) {
                    }


                    // Returns at once while ignoreCheckEvents is true. Otherwise it updates the
                    // strike-through, stores the new state and, when the revision is 0, moves the
                    // item to the border between unchecked and checked items. With any other
                    // revision, only the row is rebound.
                    public void onCheckChanged(View view, int position) {
                        try {

                            if (ignoreCheckEvents) {
                                return;
                            }

                            boolean changeFlag = false;
                            CustomCheckBox checkBox = (CustomCheckBox) view;
                            TaskItem item = (TaskItem) items.get(position);

                            try {
                                if (checkBox.isChecked()) {
                                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                } else if (!checkBox.isChecked()) {
                                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                }
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            if (checkBox.isChecked()) {
                                changeFlag = true;
                                item.setChecked(true);
                            } else if (!checkBox.isChecked()) {

                                item.setChecked(false);
                                // Because the item at position was just unchecked, allChecked is
                                // false here, so onStart2 runs whenever callback is set.
                                if (!allChecked() && callback != null) {
                                    callback.onStart2();
                                }

                            }
                            if (Utility.currentNote.revision == 0) {
                                // Both borders are computed after the item's new state is stored.
                                // Example of checking: in [U,U,C,C], checking the item at 0 gives
                                // a border of 1; removing the item leaves [U,C,C], and inserting
                                // it at 1 gives [U,C*,C,C], right after the last unchecked item.
                                int firstUncheckedOccurrence = findUncheckedBoundary(items, position, changeFlag);
                                int lastCheckedOccurrence = findCheckedBoundary(items, position, changeFlag);

                                if (changeFlag) {

                                    items.remove(position);
                                    notifyItemRemoved(position);
                                    items.add(firstUncheckedOccurrence, item);
                                    notifyItemInserted(firstUncheckedOccurrence);

                                } else {

                                    // Example of unchecking: in [U,C,C,C], unchecking the item at
                                    // 3 gives a first checked index of 1; the item is removed and
                                    // inserted at 1, giving [U,U*,C,C].
                                    items.remove(position);
                                    notifyItemRemoved(position);
                                    items.add(lastCheckedOccurrence, item);
                                    notifyItemInserted(lastCheckedOccurrence);

                                }
                            } else {
                                notifyItemChanged(position);
                            }
                            if (callback != null) {
                                callback.onProgress(items.size());
                            }
                        } catch (Exception e) {
                            Utility.handleException(e);

                        }
                    }
                });


            }
        } catch (Exception e) {
            Utility.handleException(e);

        }
        try {
            // Runs even when binding above failed, and errors from dragScroller are ignored.
            dragScroller.dispatchDragEventLater(holder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Attached to every row container. Because onDrag always returns true, every row receives the
     * drag's events, including ACTION_DRAG_ENDED. fromPosition and toPosition hold the move made
     * during ACTION_DROP and are reset to -1 before that case ends.
     */
    class ItemDragListener implements View.OnDragListener {
        public int fromPosition = -1;
        public int toPosition = -1;


        private void animateSlideIn(View v) {
            try {
                Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
                animation.setDuration(500);
                v.clearAnimation();
                v.startAnimation(animation);
            } catch (Exception ex) {
                Utility.handleException(ex);

            }


        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            try {
                // The local state is the parent of the touched drag handle, set in
                // DragStartListener; its holder gives the source index.
                final View view = (View) event.getLocalState();
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        v.setScaleX(1);
                        v.setScaleY(1);


                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:


                        try {
                            // Both indices come from holders at event time. When the dragged row
                            // has a larger index than this row, this row gets the up highlight;
                            // otherwise, including when it is the same row, it gets the down
                            // highlight.
                            int fromPos = recyclerView.findContainingViewHolder(view).getAdapterPosition();
                            int toPos = recyclerView.findContainingViewHolder(v).getAdapterPosition();

                            if (fromPos > toPos) {
                                v.setBackground(dragUpHighlight);
                            } else {
                                v.setBackground(dragDownHighlight);
                            }
                            v.invalidate();

                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }


                        // The row's top edge, measured in its parent's coordinates, drives the
                        // auto-scroll in scrollCallback.
                        scrollCallback.startScroll(v.getTop());
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        v.setScaleX(1);
                        v.setScaleY(1);
                        v.setBackground(null);
                        // onFinish runs once for each row that receives ACTION_DRAG_ENDED, in
                        // addition to the call made after a drop.
                        callback.onFinish();
                        if (event.getResult()) {
                            v.invalidate();
                        }
                        // Only the first row to handle ACTION_DRAG_ENDED sees draggedPosition set;
                        // it animates the dropped row and then resets the value. The child index
                        // is the adapter index minus the first visible index, because getChildAt
                        // counts only attached children.
                        if (draggedPosition > -1) {
                            try {
                                animateSlideIn(recyclerView.getChildAt(draggedPosition - Utility.getFirstVisiblePosition(recyclerView)));
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            draggedPosition = -1;
                        }

                        scrollCallback.stopScroll();


                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        v.setScaleX(1);
                        v.setScaleY(1);
                        v.setBackground(null);
                        v.invalidate();
                        scrollCallback.stopScroll();

                        break;
                    case DragEvent.ACTION_DROP:

                        // The source index comes from the clip text written in DragStartListener;
                        // the target index comes from this row's holder.
                        int fromPos = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
                        TaskItem fromPlaylistItem = getItem(fromPos);

                        int toPos = recyclerView.findContainingViewHolder(v).getAdapterPosition();

                        TaskItem toPlaylistItem = getItem(toPos);

                        int index = toPos;
                        // With revision 1, or for a drop onto a row with the same checked state,
                        // the item is removed by object and added at the target index. Example:
                        // moving from 1 to 3 in five items, removal leaves four items and the item
                        // lands at index 3.
                        if ((Utility.currentNote.revision == 1) || (fromPlaylistItem.isChecked() == toPlaylistItem.isChecked())) {
                            fromPosition = fromPos;
                            toPosition = index;
                            TaskItem draggedRowPlaylistItem = fromPlaylistItem;

                            items.remove(draggedRowPlaylistItem);
                            items.add(index, draggedRowPlaylistItem);


                        } else if (fromPlaylistItem.isChecked()) {

                            // A checked item dropped on an unchecked row goes just after the last
                            // unchecked item. Passing false turns off the position match, so the
                            // border is measured on the full list before removal. Example:
                            // [U,U,C,C*] dropped on 0 gives a border of 1; removal leaves [U,U,C],
                            // and inserting at 2 gives [U,U,C*,C].
                            int firstUncheckedOccurrence = findUncheckedBoundary(items, fromPos, !fromPlaylistItem.isChecked());
                            fromPosition = fromPos;
                            TaskItem draggedRowPlaylistItem = fromPlaylistItem;

                            items.remove(draggedRowPlaylistItem);
                            // Clamping keeps the insert index no larger than the list size.
                            if (firstUncheckedOccurrence >= items.size()) {
                                firstUncheckedOccurrence = items.size() - 1;
                            }
                            toPosition = firstUncheckedOccurrence + 1;
                            items.add(firstUncheckedOccurrence + 1, draggedRowPlaylistItem);

                        } else {
                            // An unchecked item dropped on a checked row goes just before the
                            // first checked item. The border is found before removal; since the
                            // item sat above it, removal shifts the border down by one. Example:
                            // [U*,U,C,C] dropped on 3 gives a border of 2; removal leaves [U,C,C],
                            // and inserting at 1 gives [U,U*,C,C].
                            int lastCheckedOccurrence = findCheckedBoundary(items, fromPos, !fromPlaylistItem.isChecked());
                            fromPosition = fromPos;
                            TaskItem draggedRowPlaylistItem = fromPlaylistItem;
                            items.remove(draggedRowPlaylistItem);
                            // A border of 0 or less becomes 1, so the insert index is at least 0.
                            if (lastCheckedOccurrence <= 0) {
                                lastCheckedOccurrence = 1;
                            }
                            toPosition = lastCheckedOccurrence - 1;
                            items.add(lastCheckedOccurrence - 1, draggedRowPlaylistItem);


                        }


                        v.setScaleX(1);
                        v.setScaleY(1);


                        v.setBackground(null);

                        v.invalidate();

                        // draggedPosition records the new index for the slide-in when
                        // ACTION_DRAG_ENDED arrives.
                        if (toPosition > -1) {
                            draggedPosition = toPosition;
                        }
                        // Each branch above sets both indices, so notifyItemMoved is used and
                        // notifyDataSetChanged is only the fallback. A row moved to index 0 is
                        // scrolled into view.
                        if ((fromPosition >= 0) && (toPosition >= 0)) {
                            notifyItemMoved(fromPosition, toPosition);
                            if (toPosition == 0) {
                                recyclerView.scrollToPosition(toPosition);
                            }
                        } else {
                            notifyDataSetChanged();
                        }
                        fromPosition = -1;
                        toPosition = -1;


                        callback.onProgress(items.size());
                        callback.onFinish();


                        break;

                    default:
                        break;

                }
            } catch (Exception ignored) {
            }

            // For auto scrolling
            try {
                // Every event also goes to dragScroller, including events whose handling above
                // threw.
                dragScroller.onDrag(v, event);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            // Returning true, notably for ACTION_DRAG_STARTED, keeps this view receiving the rest
            // of the drag's events.
            return true;
        }
    }

    /**
     * Starts a drag as soon as a handle is touched down, without needing a long press.
     */
    private final class DragStartListener implements View.OnTouchListener {


        public boolean onTouch(final View view, MotionEvent motionEvent) {
            try {
                // The index is read from the row's holder at touch time. A view outside a row ends
                // in the catch, and the touch is not consumed.
                int itemPosition = recyclerView.findContainingViewHolder(view).getAdapterPosition();

                View v = (View) view.getParent();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The clip text carries the source index that ACTION_DROP parses. The handle's
                    // parent serves both as the drag shadow and as the local state that
                    // ACTION_DRAG_LOCATION reads.
                    ClipData data = ClipData.newPlainText("DraggedItemIndex", Integer.toString(itemPosition));

                    NoteDragShadowBuilder shadowBuilder = new NoteDragShadowBuilder(v);

                    try {
                        // startDragAndDrop exists from API 24 (N); older versions use startDrag
                        // with the same arguments.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            view.startDragAndDrop(data, shadowBuilder, v, 0);
                        } else {
                            view.startDrag(data, shadowBuilder, v, 0);
                        }

                    } catch (Exception e) {
                    }
                    // ACTION_DOWN is consumed even when starting the drag throws; every other
                    // action returns false.
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
    }


    /**
     * Finds the row views once and turns taps into ItemActionListener calls with the holder's
     * layout position at tap time. listener stays null until bindItem sets it, and events that
     * arrive before then are dropped.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleView;
        CustomCheckBox checkBox;
        LinearLayout rowView;
        ImageView deleteButton;
        ImageView dragHandle;
        ItemActionListener listener;

        public void setListener(ItemActionListener listener2) {
            this.listener = listener2;
        }

        public TaskViewHolder(View view) {
            super(view);
            this.container = (LinearLayout) view.findViewById(R.id.task_row);
            this.titleView = (TextView) view.findViewById(R.id.tvItem);
            this.checkBox = (CustomCheckBox) view.findViewById(R.id.checkBox);
            this.rowView = (LinearLayout) view.findViewById(R.id.mainView);
            this.deleteButton = (ImageView) view.findViewById(R.id.btnDelete);
            this.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            // A tap on rowView flips the checkbox state.
            this.rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    TaskViewHolder.this.checkBox.setChecked(!TaskViewHolder.this.checkBox.isChecked(), true);
                }
            });
            this.checkBox.setOnCheckedChangeListener(new CustomCheckBox.CheckedChangeListener() {


                public void onCheckedChanged(CustomCheckBox checkBox, boolean isChecked) {


                    if (TaskViewHolder.this.listener != null) {
                        TaskViewHolder.this.listener.onCheckChanged(checkBox, TaskViewHolder.this.getLayoutPosition());
                    }
                }
            });


            this.deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // The whole row slides out over 300 ms, and onDelete follows after the same
                    // 300 ms, using the layout position at that moment. The Handler uses the
                    // looper of the thread that runs the click, which is the UI thread.
                    slideOut(view);
                    try {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                try {
                                    if (TaskViewHolder.this.listener != null) {
                                        TaskViewHolder.this.listener.onDelete(v, TaskViewHolder.this.getLayoutPosition());
                                    }
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }

                            }
                        }, 300);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                }
            });


            // Tapping the title goes through onEdit to the edit dialog.
            this.titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (TaskViewHolder.this.listener != null) {
                        TaskViewHolder.this.listener.onEdit(v, TaskViewHolder.this.getLayoutPosition());
                    }
                }
            });

        }


    }


    /**
     * Plays slide_out_right for 300 ms on the view; only a missing animation resource is caught.
     */
    private void slideOut(View deleteView) {
        try {
            Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
            animation.setDuration(300);
            deleteView.startAnimation(animation);
        } catch (Resources.NotFoundException e) {
            Utility.handleException(e);
        }
    }
}
