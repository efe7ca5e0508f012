/*
 * Binds a list of checkable items to rows that each have a title, subtitle, detail text, checkbox,
 * delete button and drag handle, and keeps the list and the view in step as the user checks,
 * deletes, edits and drags rows. When Utility.currentNote.revision is 0, checking or unchecking
 * moves an item to the boundary between unchecked and checked items, and drops across the two
 * groups are sent to that boundary. With revision 1, items move freely and can be sorted. Changes
 * to items are followed by a RecyclerView notify call and listener.onProgress with the new size.
 * The shared isBinding flag makes checkbox callbacks ignore changes made by code.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AdBannerHelper;
import dialog.TaskDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;

/**
 * items is a raw ArrayList: each element is cast to CheckableItem when it is read, and sortItems
 * sorts the list by the elements' natural ordering.
 */
@SuppressWarnings("unchecked")
public class TaskListAdapter3 extends RecyclerView.Adapter {
    public Typeface typeface;
    /**
     * Adapter position where the last drop landed. ACTION_DROP sets it, and ACTION_DRAG_ENDED
     * reads it to animate that row and then resets it. -1 means no animation is pending.
     */
    public int dragTargetPosition = -1;
    RecyclerViewDragScrollHelper dragScrollHelper = new RecyclerViewDragScrollHelper();
    private final AppCompatActivity activity;
    AutoScroller scrollController;
    /**
     * Built from settings.deleted and white in the constructor and in setSettings. applySettings
     * leaves it as it was.
     */
    GradientDrawable ready;
    /**
     * Row backgrounds shown while a row is hovered during a drag. Which one is used depends on
     * whether the dragged row is below or above the hovered row.
     */
    Drawable dropAboveDrawable;
    Drawable dropBelowDrawable;
    TaskCallback listener;
    private final RecyclerView recyclerView;
    public ArrayList items;
    /**
     * Supplies the font, fontColor and the text size held in archived to every bound row and to
     * the edit dialog.
     */
    private TaskNotesDatabase.Note settings;
    /**
     * True while checkbox or item states are being set by code. onCheckChanged returns at once
     * while it is set, so a rebind does not move items or send notifications.
     */
    private boolean isBinding;

    /**
     * Keeps the caller's list itself as items rather than a copy, so a change made through either
     * reference is seen through both.
     */
    public TaskListAdapter3(AppCompatActivity activity1, ArrayList notes, TaskNotesDatabase.Note settings, TaskCallback listener, RecyclerView recyclerView, AutoScroller controller) {
        activity = activity1;
        this.recyclerView = recyclerView;
        this.settings = settings;
        typeface = Utility.getTypefaceByName(settings.font);
        items = notes;
        this.listener = listener;
        this.scrollController = controller;
        ready = Utility.createGradientDrawable(settings.deleted, Color.WHITE);
        dropAboveDrawable = activity1.getResources().getDrawable(R.drawable.drag_counter_clockwise);
        dropBelowDrawable = activity1.getResources().getDrawable(R.drawable.drag_clockwise);

    }

    /**
     * Opens a dialog prefilled with the item's three texts, with the cursor at the end of each
     * field. highlightNote focuses the subtitle; otherwise highlightDetail focuses the detail;
     * otherwise the title gets focus. highlightNote wins when both are true.
     */
    private void showEditDialog(CheckableItem checkItem, int position, RecyclerView recyclerView, boolean highlightNote, boolean highlightDetail, Typeface typeface, int dialogFontSize) {
        TaskDialog dialog = new TaskDialog(activity);
        // Asks for the soft keyboard to show with the dialog so the focused field can be typed
        // into at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        try {
            dialog.setContentView(R.layout.dialog_edit_item);
        } catch (Exception ex) {
        }
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ignored) {
        }
        AdBannerHelper.initDialogAd(dialog, activity);
        TextView lblTitle = dialog.findViewById(R.id.lblTitle);
        lblTitle.setText(activity.getString(R.string.edit_task_item));
        final EditText edTitle = dialog.findViewById(R.id.edTitle);
        final EditText edSubtitle = dialog.findViewById(R.id.edSubtitle);
        final EditText edDetail = dialog.findViewById(R.id.edDetail);
        TextView lblSortOrder = dialog.findViewById(R.id.lblSortOrder);
        edTitle.setTextSize(dialogFontSize);
        edSubtitle.setTextSize(dialogFontSize);
        edDetail.setTextSize(dialogFontSize);
        edTitle.setTypeface(typeface);
        edSubtitle.setTypeface(typeface);
        edDetail.setTypeface(typeface);
        if (Utility.currentNote.customSortOrder != null)
            lblSortOrder.setText(String.format("%s (%s)", activity.getString(R.string.sort_order), Utility.currentNote.customSortOrder));
        // Only the detail field gets the limit of two digits after a decimal point.
        edDetail.addTextChangedListener(new DecimalLengthWatcher(edDetail, activity));

        edTitle.setText(checkItem.getPrimaryText().toString());
        edSubtitle.setText(checkItem.getSecondaryText().toString());
        edDetail.setText(checkItem.getTertiaryText().toString());
        edDetail.setSelection(edDetail.getText().toString().length());
        edSubtitle.setSelection(edSubtitle.getText().toString().length());
        edTitle.setSelection(edTitle.getText().toString().length());
        final MaterialButton btnApply = dialog.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title that is blank after trimming is refused with a toast, and the dialog
                // stays open.
                if (edTitle.getText().toString().trim().length() > 0) {
                    // Reads the item again at the position captured when the dialog opened.
                    // Newlines are stripped from the title only; the subtitle and detail are
                    // stored as typed.
                    CheckableItem checkItem = (CheckableItem) items.get(position);
                    String noteText = Utility.removeNewlines(edTitle.getText().toString().trim());
                    checkItem.setPrimaryText(new SpannableStringBuilder(noteText));
                    checkItem.setSecondaryText(new SpannableStringBuilder(edSubtitle.getText().toString()));
                    checkItem.setTertiaryText(new SpannableStringBuilder(edDetail.getText().toString()));
                    items.set(position, checkItem);
                    notifyDataSetChanged();
                    listener.onProgress(items.size());
                    // Scrolls so the edited row stays in view after the full rebind.
                    recyclerView.getLayoutManager().scrollToPosition(position);
                    dialog.dismiss();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.cannot_be_blank), Toast.LENGTH_LONG).show();
                }
            }
        });
        final ImageView btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (highlightNote == true) {
            edSubtitle.requestFocus();
        } else if (highlightDetail == true) {
            edDetail.requestFocus();
        } else {
            edTitle.requestFocus();
        }
        dialog.show();
    }

    /**
     * Plays the platform slide-out-right animation over 300 ms. It only moves the view; the delete
     * button removes the item after the same delay.
     */
    private void slideOutView(View itemView) {
        try {
            // slide the view out to the right
            Animation a = null;
            a = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
            a.setDuration(300);
            itemView.startAnimation(a);
        } catch (Resources.NotFoundException ilex) {
            Utility.handleException(ilex);
        }
    }

    /**
     * Returns the first index where the item is checked or, when shouldCheckOut is false, where
     * the index equals targetIndex, and 0 if nothing matches. Example: for states [U,U,C,U] with
     * targetIndex 3 and shouldCheckOut false, index 2 is the first checked item, so the result is
     * 2.
     */
    public static int findTopInsertIndex(ArrayList list, int targetIndex,
                                         boolean shouldCheckOut) {
        int firstUnchecked = 0;
        int i = 0;
        for (Object item : list) {
            CheckableItem item1 = (CheckableItem) item;
            if ((i == targetIndex && (!shouldCheckOut)) || item1.isChecked()) {
                firstUnchecked = i;
                break;
            }
            i++;
        }
        return firstUnchecked;
    }

    /**
     * Returns the last index where the item is unchecked or, when shouldCheckOut is true, where
     * the index equals targetIndex, and 0 if nothing matches. Example: for states [C,U,C,C] with
     * targetIndex 0 and shouldCheckOut true, index 0 matches as the target and index 1 as
     * unchecked, so the result is 1.
     */
    public static int findBottomInsertIndex(ArrayList list, int targetIndex,
                                            boolean shouldCheckOut) {
        int lastChecked = 0;
        int i = 0;
        for (Object item : list) {
            CheckableItem data = (CheckableItem) item;
            if ((i == targetIndex && (shouldCheckOut)) || (!data.isChecked())) {
                lastChecked = i;
            }
            i++;
        }
        return lastChecked;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(activity).
                inflate(R.layout.item_note_task_3, parent, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * Replaces the settings and rebuilds ready and typeface but does not notify the view, so rows
     * keep their old look until their next bind.
     */
    public void setSettings(TaskNotesDatabase.Note currentSettings1) {
        settings = currentSettings1;
        ready = Utility.createGradientDrawable(settings.deleted, Color.WHITE);
        this.typeface = Utility.getTypefaceByName(settings.font);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Sets the note of one item, which is shown in place of its title. runOnUiThread runs at once
     * when already on the UI thread, so the nested clearItemTexts call wipes every note before
     * this one is set. At most one item is left with a note.
     */
    public void setItemText(final SpannableStringBuilder itemText1, final int position, final RecyclerView recyclerView1) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        clearItemTexts();
                        CheckableItem checkItem = (CheckableItem) items.get(position);
                        checkItem.setNote(itemText1);
                        items.set(position, checkItem);
                        notifyDataSetChanged();
                        listener.onProgress(items.size());
                        recyclerView1.getLayoutManager().scrollToPosition(position);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Sets every item's note to null, so each row falls back to its primary text on the next bind.
     */
    public void clearItemTexts() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            CheckableItem checkItem = (CheckableItem) items.get(i);
                            checkItem.setNote(null);
                        }
                        notifyDataSetChanged();
                        listener.onProgress(items.size());
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Marks every item checked in the model only. The checkbox and strike-through follow from the
     * rebind that notifyDataSetChanged triggers, and no item moves between groups.
     */
    public void checkAll() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isBinding = true;
                        for (int i = 0; i < items.size(); i++) {
                            CheckableItem checkItem = (CheckableItem) items.get(i);
                            checkItem.setChecked(true);
                        }
                        isBinding = false;
                        notifyDataSetChanged();
                        listener.onProgress(items.size());
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Sorts only when revision is 1, by the items' natural ordering, reversed when hold is true.
     * Each sort flips Utility.reverseNextSort; with any other revision nothing happens.
     */
    public void sortItems(boolean hold) {
        if (Utility.currentNote.revision == 1) {
            if (hold) {
                Collections.sort(items, Collections.reverseOrder());
            } else Collections.sort(items);
            notifyDataSetChanged();
            listener.onProgress(items.size());
            Utility.reverseNextSort = !Utility.reverseNextSort;
        }
    }

    /**
     * Mirror of checkAll that clears the checked state of every item.
     */
    public void uncheckAll() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isBinding = true;
                        for (int i = 0; i < items.size(); i++) {
                            CheckableItem checkItem = (CheckableItem) items.get(i);
                            checkItem.setChecked(false);
                        }
                        isBinding = false;
                        notifyDataSetChanged();
                        listener.onProgress(items.size());
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike setSettings, this rebinds all rows but leaves ready unchanged.
     */
    public void applySettings(TaskNotesDatabase.Note newSettings) {
        try {
            settings = newSettings;
            typeface = Utility.getTypefaceByName(settings.font);
            notifyDataSetChanged();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Ids are just positions, so an item's id changes when it moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public CheckableItem getItem(int position) {
        return (CheckableItem) items.get(position);
    }

    /**
     * Returns true for an empty list, false at the first unchecked item, and false if reading the
     * list throws.
     */
    public boolean allChecked() {
        boolean allChecked = false;
        try {
            for (int i = 0; i < items.size(); i++) {
                CheckableItem item = (CheckableItem) items.get(i);
                if (!item.isChecked()) {
                    return false;
                }
            }
            allChecked = true;
        } catch (Exception ex) {
        }
        return allChecked;
    }

    /**
     * Fills a row from the item at position. On every bind it installs new touch, drag and action
     * listeners, replacing the ones from the previous bind.
     */
    public void bindItem(final ItemViewHolder holder, int position) {
        try {
            CheckableItem item = (CheckableItem) items.get(position);
            if (item != null) {

                LinearLayout v = holder.rowLayout;
                // The row and the handle carry their bound position. The drag listeners read
                // current positions from the row holders.
                v.setTag(position);
                holder.dragHandle.setTag(position);
                // Each bind attaches a new touch listener that starts the drag from the handle and
                // a new drop listener to the row.
                holder.dragHandle.setOnTouchListener(new DragTouchListener());
                v.setOnDragListener(new ItemDragListener());
                holder.checkBox.setTag(position);
                // Raised around setChecked so the checkbox's change callback, which reaches
                // onCheckChanged, returns before moving the item.
                isBinding = true;
                holder.checkBox.setChecked(item.isChecked());
                isBinding = false;

                holder.subtitleView.setText(item.getSecondaryText());
                holder.detailView.setText(item.getTertiaryText());
                holder.titleView.setTypeface(typeface);
                // When Utility.flagQ2 is set, the three text views keep whatever colour they
                // already have.
                if (!Utility.flagQ2) {
                    holder.titleView.setTextColor(settings.fontColor);
                    holder.subtitleView.setTextColor(settings.fontColor);
                    holder.detailView.setTextColor(settings.fontColor);
                }
                // settings.archived serves as the row text size here and as the dialog font size.
                holder.titleView.setTextSize(settings.archived);
                holder.subtitleView.setTypeface(typeface);
                holder.subtitleView.setTextSize(settings.archived);
                holder.detailView.setTypeface(typeface);
                holder.detailView.setTextSize(settings.archived);
                if (item.isChecked()) {
                    // Strike-through follows the checked state. The flags are taken from the
                    // checkbox's paint flags with the strike bit added or removed.
                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else if (!item.isChecked()) {
                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

                // A non-empty note takes precedence over the primary text. If both are null or
                // empty, the title keeps its current text.
                if (item.getNote() != null && item.getNote().toString().length() > 0) {
                    holder.titleView.setText(item.getNote());
                } else if (item.getPrimaryText() != null && item.getPrimaryText().toString().length() > 0) {
                    holder.titleView.setText(item.getPrimaryText());
                }
                // The positions these callbacks receive come from getLayoutPosition at click time,
                // not from the bound position, so they stay correct after moves.
                holder.setListener(new ItemActionListener() {
                    @Override
                    public void onEdit(View v, int position) {
                        CheckableItem checkItem = (CheckableItem) items.get(position);
                        showEditDialog(checkItem, position, recyclerView, false, false, typeface, settings.archived);
                    }

                    @Override
                    public void onDelete(View v, int position) {
                        items.remove(position);
                        notifyItemRemoved(position);
                        listener.onProgress(items.size());
                    }

                    // A click on the detail view arrives here and opens the dialog with the detail
                    // field focused.
                    @Override
                    public void onDragStart(View v, int position) {
                        CheckableItem checkItem = (CheckableItem) items.get(position);
                        showEditDialog(checkItem, position, recyclerView, false, true, typeface, settings.archived);
                    }

                    // A click on the subtitle view arrives here and opens the dialog with the
                    // subtitle focused.
                    @Override
                    public void onDragEnd(View v, int position) {
                        CheckableItem checkItem = (CheckableItem) items.get(position);
                        showEditDialog(checkItem, position, recyclerView, true, false, typeface, settings.archived);
                    }

                    @Override
                    public void onCheckChanged(View v, int position) {
                        try {
                            // Ignores changes made during bindItem, checkAll or uncheckAll.
                            if (isBinding) return;
                            CustomCheckBox chk = (CustomCheckBox) v;
                            CheckableItem checkItem = (CheckableItem) items.get(position);
                            try {
                                if (chk.isChecked()) {
                                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                } else if (!chk.isChecked()) {
                                    holder.titleView.setPaintFlags(holder.checkBox.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                                }
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            boolean shouldCheckOut;

                            if (chk.isChecked()) {
                                shouldCheckOut = true;
                                checkItem.setChecked(true);

                            } else if (!chk.isChecked()) {
                                shouldCheckOut = false;
                                checkItem.setChecked(false);
                                // onStart2 is called only when an item is unchecked, and only when
                                // allChecked() reports false.
                                if (!allChecked()) {
                                    if (listener != null) listener.onStart2();
                                }
                            } else
                                shouldCheckOut = false;

                            // Revision 0 moves the item to the group boundary. Example: checking A
                            // in [A,B,C,D] with C and D checked gives bottomIndex 1, so A goes
                            // from 0 to 1, giving [B,A,C,D]. Unchecking D when only C remains
                            // checked gives topIndex 2, giving [A,B,D,C]. With any other revision
                            // the item stays put and only its row is redrawn.
                            if (Utility.currentNote.revision == 0) {
                                int topIndex = findTopInsertIndex(items, position, shouldCheckOut);
                                int bottomIndex = findBottomInsertIndex(items, position, shouldCheckOut);
                                if (shouldCheckOut) {
                                    items.remove(position);
                                    notifyItemRemoved(position);
                                    items.add(bottomIndex, checkItem);
                                    notifyItemInserted(bottomIndex);
                                } else {
                                    items.remove(position);
                                    notifyItemRemoved(position);
                                    items.add(topIndex, checkItem);
                                    notifyItemInserted(topIndex);
                                }
                            }
                            else notifyItemChanged(position);
                            if (listener != null) listener.onProgress(items.size());
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Runs after every bind, even one that threw, and hands the holder to the drag-scroll
            // helper.
            dragScrollHelper.dispatchDragEventLater(holder);
        } catch (Exception ignore) {
        }

    }

    /**
     * Holds one row's views and forwards clicks to the ItemActionListener that bindItem installs.
     * Each callback reads getLayoutPosition at the moment it fires.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
        TextView titleView;
        TextView subtitleView;
        TextView detailView;
        CustomCheckBox checkBox;
        ImageView deleteButton;
        ImageView dragHandle;
        /**
         * Replaced on every bind. It is null before the first bind, and clicks are ignored then.
         */
        ItemActionListener listener;
        LinearLayout toggleArea;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.rowLayout);
            titleView = itemView.findViewById(R.id.captionText);
            subtitleView = itemView.findViewById(R.id.edSubtitle);
            detailView = itemView.findViewById(R.id.edDetail);
            checkBox = itemView.findViewById(R.id.checkBox);
            toggleArea = itemView.findViewById(R.id.toggleArea);
            deleteButton = itemView.findViewById(R.id.imgDelete);
            dragHandle = itemView.findViewById(R.id.dragHandle);
            // Tapping the toggle area flips the checkbox, which in turn fires the change listener
            // below.
            toggleArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked(), true);

                }
            });
            checkBox.setOnCheckedChangeListener(new CustomCheckBox.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(CustomCheckBox buttonView, boolean isChecked) {
                    if (listener != null) {
                        listener.onCheckChanged(buttonView, getLayoutPosition());

                    }
                }
            });
            // Starts the 300 ms slide-out at once and posts the removal 300 ms later. The layout
            // position is read only when the removal runs.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slideOutView(itemView);
                    try {
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (listener != null) {
                                        listener.onDelete(view, getLayoutPosition());
                                    }
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }
                            }
                        };
                        handler.postDelayed(r, 300);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onEdit(view, getLayoutPosition());
                    }
                }
            });
            // The subtitle opens the editor through onDragEnd and the detail through onDragStart.
            // Both reach showEditDialog, each with a different field focused.
            subtitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDragEnd(view, getLayoutPosition());
                    }
                }
            });
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDragStart(view, getLayoutPosition());
                    }
                }
            });
        }

        public void setListener(ItemActionListener listener) {
            this.listener = listener;
        }

    }

    /**
     * Starts a system drag from the handle. The ClipData text carries the adapter position as a
     * decimal string, which ACTION_DROP parses back. API 24 and above use startDragAndDrop; older
     * versions use startDrag.
     */
    private final class DragTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                int position  = recyclerView.findContainingViewHolder(view).getAdapterPosition();
                View itemView = (View) view.getParent();
                // Only ACTION_DOWN starts a drag, and it consumes the touch. The row view (the
                // handle's parent) is passed as local state so the drop side can find its holder.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ClipData data = ClipData.newPlainText("DraggedItemIndex", Integer.toString(position));
                    NoteDragShadowBuilder shadowBuilder = new NoteDragShadowBuilder(itemView);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            view.startDragAndDrop(data, shadowBuilder, itemView, 0);
                        } else {
                            view.startDrag(data, shadowBuilder, itemView, 0);
                        }
                    } catch (Exception ignored) {
                    }
                    // Returning true on ACTION_DOWN keeps receiving the touch events that follow.
                    // Any exception, such as the view having no holder, yields false.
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
     * Attached to each row as a drop target. fromPosition and toPosition are set during
     * ACTION_DROP, used for notifyItemMoved, then reset to -1 before that case ends.
     */
    class ItemDragListener implements View.OnDragListener {
        public int fromPosition = -1;
        public int toPosition = -1;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            try {
                // The local state is the dragged row view that DragTouchListener passed when the
                // drag started.
                View dragInfo = (View) event.getLocalState();
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        v.setScaleX(1);
                        v.setScaleY(1);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        try {
                            // A source row below the target shows dropAboveDrawable, otherwise
                            // dropBelowDrawable. The comparison uses the holders of the dragged row
                            // and the hovered row.
                            if (recyclerView.findContainingViewHolder(dragInfo).getAdapterPosition() > recyclerView.findContainingViewHolder(v).getAdapterPosition()) {
                                v.setBackground(dropAboveDrawable);
                            } else {
                                v.setBackground(dropBelowDrawable);
                            }
                            v.invalidate();
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                        // Hands the hovered row's top coordinate to the auto-scroller on each
                        // location update. ACTION_DRAG_EXITED and ACTION_DRAG_ENDED stop it.
                        scrollController.startScroll(v.getTop());
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        v.setScaleX(1);
                        v.setScaleY(1);
                        v.setBackground(null);
                        v.invalidate();
                        scrollController.stopScroll();

                        break;
                    // The dragged index comes from the ClipData text set in DragTouchListener. The
                    // target index comes from this row's holder.
                    case DragEvent.ACTION_DROP:
                        int fromPosition = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
                        CheckableItem fromItem = getItem(fromPosition);
                        int toPosition = recyclerView.findContainingViewHolder(v).getAdapterPosition();
                        CheckableItem toItem = getItem(toPosition);
                        // items of the same checked state are moved freely, otherwise kept within their group
                        if (Utility.currentNote.revision == 1 || fromItem.isChecked() == toItem.isChecked()) {
                            this.fromPosition = fromPosition;
                            this.toPosition = toPosition;
                            // Removes the item by object, then inserts it at the target index of
                            // the shortened list. Dragging row 1 onto row 3 in [A,B,C,D] gives
                            // [A,C,D,B]; dragging row 3 onto row 1 gives [A,D,B,C].
                            items.remove(fromItem);
                            items.add(toPosition, fromItem);
                        } else {
                            // A drop across groups is sent to the group boundary. Example: checked
                            // C3 dropped on U0 in [U0,U1,C2,C3] finds the last unchecked index 1,
                            // so C3 is removed and inserted at 2, giving [U0,U1,C3,C2].
                            boolean shouldCheckOut = !fromItem.isChecked();
                            if (fromItem.isChecked()) {
                                int trueInsertIndex = findBottomInsertIndex(items, fromPosition, shouldCheckOut);
                                this.fromPosition = fromPosition;
                                items.remove(fromItem);
                                // Clamped to the last index of the shortened list, so inserting at
                                // newInsertIndex + 1 never goes past its size.
                                int newInsertIndex = trueInsertIndex >= items.size()
                                        ? items.size() - 1
                                        : trueInsertIndex;
                                this.toPosition = newInsertIndex + 1;
                                items.add(newInsertIndex + 1, fromItem);
                            } else {
                                // An unchecked item goes just above the first checked one.
                                // Example: U0 dropped on C3 in [U0,U1,C2,C3] finds the first
                                // checked index 2, so U0 is removed and inserted at 1, giving
                                // [U1,U0,C2,C3]. A result of 0 is raised to 1, so the insert index
                                // is never negative.
                                int trueInsertIndex = findTopInsertIndex(items, fromPosition, shouldCheckOut);
                                this.fromPosition = fromPosition;
                                items.remove(fromItem);
                                int newInsertIndex = trueInsertIndex > 0
                                        ? trueInsertIndex
                                        : 1;
                                this.toPosition = newInsertIndex - 1;
                                items.add(newInsertIndex - 1, fromItem);
                            }
                        }
                        v.setScaleX(1);
                        v.setScaleY(1);
                        v.setBackground(null);
                        v.invalidate();
                        // Saved for ACTION_DRAG_ENDED, which animates the row that received the
                        // item.
                        if (this.toPosition > -1) dragTargetPosition = this.toPosition;
                        if (this.fromPosition >= 0
                                && this.toPosition >= 0) {
                            notifyItemMoved(this.fromPosition, this.toPosition);
                            // When the item lands at index 0, the list scrolls so the first row is
                            // in view.
                            if (this.toPosition == 0)
                                recyclerView.scrollToPosition(this.toPosition);
                        } else
                            notifyDataSetChanged();
                        this.fromPosition = -1;
                        this.toPosition = -1;
                        // onFinish is called here and again in ACTION_DRAG_ENDED.
                        listener.onProgress(items.size());
                        listener.onFinish();
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        v.setScaleX(1);
                        v.setScaleY(1);
                        listener.onFinish();
                        if (event.getResult()) {
                            v.invalidate();
                        }
                        if (dragTargetPosition > -1) {
                            try {
                                // Turns the adapter position into a child index by subtracting the
                                // first visible position. With dragTargetPosition 7 and first
                                // visible position 5, child 2 is animated.
                                animateDropIn(recyclerView.getChildAt(dragTargetPosition - Utility.getFirstVisiblePosition(recyclerView)));
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            dragTargetPosition = -1;
                        }
                        scrollController.stopScroll();
                    default:
                        break;
                }
            } catch (Exception ignore) {
            }
            try {
                // Every drag event also goes to the drag-scroll helper, after the switch and even
                // if the switch threw.
                dragScrollHelper.onDrag(v, event);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            // Returning true for every event, including ACTION_DRAG_STARTED, keeps this row
            // receiving the rest of the drag.
            return true;
        }

        /**
         * Slides the landed row in from the left over 500 ms, clearing any running animation
         * first.
         */
        private void animateDropIn(View itemView) {
            try {
                Animation a = null;
                a = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
                a.setDuration(500);
                itemView.clearAnimation();
                itemView.startAnimation(a);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }


    }
}
