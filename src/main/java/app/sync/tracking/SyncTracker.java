/*
 * Marks tracked attachment items as synced as batches of attachment events arrive, and pushes a
 * note's data when all its items are synced. track groups items into one ItemTracker per row id.
 * processBatch walks a SyncRecord's children, and each event marks the group named by its
 * attachmentUriUid under the tracker for its noteId. After each event the tracker is checked, and
 * when it is complete the note and its attachments are reloaded and passed to
 * RxWrappers.applyNoteData. Events for notes with no tracker are ignored.
 */
package app.sync.tracking;

import android.os.Build;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;

import app.sync.model.SyncRecord;
import app.tasknotes.rx.RxWrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SyncTracker {
    private final Map<Integer, ItemTracker> trackers = new HashMap<>();
    private final TaskNotesDatabase database;

    public SyncTracker(TaskNotesDatabase database) {
        this.database = database;
    }

    /**
     * The tracker is created on first use of rowId; applyRow looks trackers up by the event's
     * noteId, so rowId has to equal that note id for events to reach these items.
     */
    public void track(int rowId, int key, String name, String group) {
        try {
            ((ItemTracker) trackers.computeIfAbsent(
                    Integer.valueOf(rowId),
                    ItemTracker::new
            )).register(new ItemRecord(rowId, key, name, group));
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void applyEvent(TaskNotesDatabase.AttachmentRecord event) {
        applyRow(event.noteId, event.attachmentUriUid);
    }

    private void applyRow(int noteId, String group) {
        try {
            ItemTracker tracker = (ItemTracker) trackers.get(noteId);
            if (tracker != null) {
                tracker.markGroupSynced(group);
                checkAndSend(noteId);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Sends an update each time an event leaves the tracker complete; the complete flag is set
     * here but not read by this method.
     */
    private void checkAndSend(int noteId) {
        try {
            ItemTracker tracker = (ItemTracker) trackers.get(noteId);
            if (tracker != null && tracker.isComplete()) {
                tracker.complete = true;
                sendUpdate(noteId);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Reloads the note and its attachments from the database; if no note has that id, nothing is
     * sent.
     */
    private void sendUpdate(int noteId) {
        try {
            TaskNotesDatabase.Note note = database.new Note().getById(noteId);
            if (note != null) {
                ArrayList<TaskNotesDatabase.AttachmentRecord> attachments =
                        database.new AttachmentRecord().listByNote(note.id);
                RxWrappers.applyNoteData(attachments, note, false);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    public void processBatch(SyncRecord record) {
        try {
            // API 24 and up iterate with EventConsumer, which reaches applyEvent through handle;
            // older levels loop by hand. A child that is not an AttachmentRecord throws on the
            // cast, and the catch below then ends the rest of the batch.
            if (Build.VERSION.SDK_INT >= 24) {
                record.children.forEach(new EventConsumer(this));
            } else {
                Iterator it = record.children.iterator();
                while (it.hasNext()) {
                    applyEvent((TaskNotesDatabase.AttachmentRecord) it.next());
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Static entry point EventConsumer uses to reach the private applyEvent.
     */
    public static void handle(SyncTracker tracker, TaskNotesDatabase.AttachmentRecord event) {
        tracker.applyEvent(event);
    }
}
