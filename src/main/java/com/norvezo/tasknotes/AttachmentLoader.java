/*
 * Loads the note's attachment list from the database into the editor, shows or hides the
 * attachment area, moves it between two parent containers, and installs an adapter and layout
 * manager chosen by the editor's sizeIndex. It writes editor fields such as attachments and
 * attachmentCount directly, so each run replaces them. The callbacks and scroll tasks it creates
 * hold this loader to reach the editor and mode. Reminders are rescheduled last, even when loading
 * fails.
 */
package com.norvezo.tasknotes;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Objects;

class AttachmentLoader implements Runnable {

    final NoteEditor noteEditor;
    final int mode;
    final long noteId;
    /**
     * Only the first element is read. A null or empty array, or a false first element, lets run()
     * reset the editor height.
     */
    final boolean[] keepPosition;
    /**
     * When true, run() posts a delayed scroll to the item whose id matches noteId, if a match is
     * found.
     */
    final boolean scrollToSaved;

    AttachmentLoader(NoteEditor noteEditor0, int mode0, long noteId0, boolean[] keepPosition0, boolean scrollToSaved0) {
        noteEditor = noteEditor0;
        mode = mode0;
        noteId = noteId0;
        keepPosition = keepPosition0;
        scrollToSaved = scrollToSaved0;
    }

    @Override
    public void run() {
        noteEditor.updateMenuIcons();

        try {
            // requireNonNull turns a missing database into an exception. The catch below hands it
            // to handleException and skips all layout work and the save.
            noteEditor.attachments = Objects.requireNonNull(noteEditor.noteDatabase).new AttachmentRecord().listByNote(mode);

            // This is computed before the null check below. Each scroll branch treats a negative
            // result as no match and skips scrolling.
            int position = Utility.indexOfId(noteEditor.attachments, noteId);
            // For example, 2 attachments give 3 columns and 5 give 4. An empty list keeps 4.
            int spanCount = 4;

            if (noteEditor.attachments == null || noteEditor.attachments.size() == 0) {
                noteEditor.attachmentCount = 0;

                noteEditor.rootLayout.animate().alpha(0);
                noteEditor.rootLayout.setVisibility(View.GONE);
                noteEditor.formatLayout.animate().alpha(0);
                noteEditor.formatLayout.setVisibility(View.GONE);
                noteEditor.setEditorHeight(0);
            } else {
                noteEditor.attachmentCount = noteEditor.attachments.size();
                // Fewer columns when there are only a few attachments
                if (noteEditor.attachmentCount <= 3)
                    spanCount = 3;

                noteEditor.rootLayout.setVisibility(View.VISIBLE);
                noteEditor.rootLayout.animate().alpha(1);
                noteEditor.formatLayout.setVisibility(View.VISIBLE);
                noteEditor.formatLayout.animate().alpha(1);

                // The height is reset unless index 0 holds true: null or {false} resets it, {true}
                // keeps it. A colorIndex2 of 1 picks expandedHeight, and any other value picks
                // formatBarHeightNarrow.
                if ((keepPosition == null || keepPosition.length <= 0) || !keepPosition[0])
                    noteEditor.setEditorHeight(noteEditor.colorIndex2 == 1 ? noteEditor.expandedHeight : noteEditor.formatBarHeightNarrow);
            }

            // A View can have only one parent, so rootLayout is removed from the other container
            // before addView, which would throw while it is still attached. A fontIndex of 1
            // places it in colorLayout and any other value in bottomContainer. Nothing moves if it
            // is already in place.
            if (noteEditor.fontIndex == 1) {
                if (noteEditor.rootLayout.getParent() != noteEditor.colorLayout) {
                    if (noteEditor.rootLayout.getParent() == noteEditor.bottomContainer)
                        noteEditor.bottomContainer.removeView(noteEditor.rootLayout);
                    noteEditor.colorLayout.addView(noteEditor.rootLayout);
                }

                noteEditor.cardTwoIcon.setImageResource(R.drawable.bottom_up_2);
            } else {
                if (noteEditor.rootLayout.getParent() != noteEditor.bottomContainer) {
                    if (noteEditor.rootLayout.getParent() == noteEditor.colorLayout)
                        noteEditor.colorLayout.removeView(noteEditor.rootLayout);
                    noteEditor.bottomContainer.addView(noteEditor.rootLayout);
                }

                noteEditor.cardTwoIcon.setImageResource(R.drawable.bottom_up);
            }

            if (noteEditor.colorIndex2 == 1)
                noteEditor.backgroundImage.setImageResource(R.drawable.bottom_up_arrow1);

            if (noteEditor.sizeIndex == 1)
                noteEditor.cardOneIcon.setImageResource(R.drawable.arrow);

            // sizeIndex 0 gives a vertical grid, 1 a horizontal list and 2 a staggered grid with a
            // different adapter. Any other value leaves the previous adapter and layout manager in
            // place.
            if (noteEditor.sizeIndex == 0) {
                noteEditor.attachmentAdapter = new AttachmentGridRecyclerViewDataAdapter(
                        mode, AttachmentGridRecyclerViewDataAdapter.AttachmentLayoutType.GRID,
                        noteEditor.collapsedHeight, noteEditor,
                        noteEditor.attachments, noteEditor.noteDatabase,
                        noteEditor.imageLoader, new GridAttachmentCallback(this));
                MyGridLayoutManager manager = new MyGridLayoutManager(noteEditor, spanCount, RecyclerView.VERTICAL, false);
                noteEditor.recyclerView.setLayoutManager(manager);
                noteEditor.recyclerView.setAdapter(noteEditor.attachmentAdapter);

                if (scrollToSaved) {
                    if (position >= 0) {
                        // The scroll runs 500 ms later on a Handler bound to the calling thread's
                        // Looper, so run() must execute on a thread that has one.
                        new Handler().postDelayed(new GridScrollTask(this, manager, position), 500);
                    }
                }
            } else if (noteEditor.sizeIndex == 1) {
                noteEditor.attachmentAdapter = new AttachmentGridRecyclerViewDataAdapter(
                        mode, AttachmentGridRecyclerViewDataAdapter.AttachmentLayoutType.LINEAR,
                        noteEditor.collapsedHeight, noteEditor,
                        noteEditor.attachments, noteEditor.noteDatabase,
                        noteEditor.imageLoader, new LinearAttachmentCallback(this));
                LinearLayoutManager manager = new LinearLayoutManager(noteEditor, LinearLayoutManager.HORIZONTAL, false);
                noteEditor.recyclerView.setLayoutManager(manager);
                noteEditor.recyclerView.setAdapter(noteEditor.attachmentAdapter);

                if (scrollToSaved) {
                    if (position >= 0) {
                        new Handler().postDelayed(new LinearScrollTask(this, manager, position), 500);
                    }
                }
            } else if (noteEditor.sizeIndex == 2) {
                AttachmentAdapter adapter = new AttachmentAdapter(noteEditor, noteEditor.attachments, noteEditor.noteDatabase, noteEditor.imageLoader);
                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL);
                noteEditor.recyclerView.setLayoutManager(manager);
                noteEditor.recyclerView.setAdapter(adapter);

                if (scrollToSaved) {
                    if (position > 0) {
                        new Handler().postDelayed(new StaggeredScrollTask(this, manager, position), 500);
                    }
                }
            }

            noteEditor.saveItems(noteEditor.attachments, false);
        } catch (Exception e) {
            Utility.handleException(e);
        }

        // This has its own try, so reminders are rescheduled even after a load failure. Its errors
        // are dropped.
        try {
            Utility.rescheduleReminders(noteEditor, mode);
        } catch (Exception ignored) {

        }
    }
}
