/*
 * Exercises the note table's jobs straight through the database layer under Robolectric, with no
 * screen involved. Each test makes notes with newNote, moves them between the active, trash,
 * archive, pinned and locked states, and checks where they land by reading ids back through the
 * list queries. setUp points the application context at the Robolectric application before the
 * database is created. It also clears Utility's static caches. tearDown closes the database after
 * every test.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvezo.tasknotes.sync.enums.DataChangeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {
    private TaskNotesDatabase db;

    @Before
    public void setUp() {
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        db = TaskNotesDatabase.createInstance();
        // Static fields outlive a single test, so these are cleared to keep a list or filter set
        // by an earlier test from still being in place.
        Utility.cachedItems = null;
        Utility.selectedFilters = null;
        Utility.excludedFilters = null;
    }

    // A note as the editor leaves it: visible, not locked, not archived.
    private TaskNotesDatabase.Note newNote(String title, String content) {
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = content;
        // Both dates hold the same Date object, and the chained assignment below zeroes all four
        // flags in one statement.
        note.createdOn = note.modifiedOn = new Date();
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = 0;
        // create returns the new row id as a long; it is narrowed to int because the note's id
        // field and the list queries use Integer ids.
        note.id = (int) note.create();
        return note;
    }

    private List<Integer> activeIds() {
        // tagList carries the ids of the active list in the order the query returns them, which
        // the pin test reads from its first entry.
        return db.new Note().getActiveNotes("title", false).tagList;
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void createReadUpdate() {
        TaskNotesDatabase.Note note = newNote("Shopping", "milk");
        TaskNotesDatabase.Note read = db.new Note().getById(note.id);
        assertEquals("milk", read.content);
        // A freshly created note already has a groupUid and starts with synced 0.
        assertNotNull(read.groupUid);
        assertEquals(0, (int) read.synced);

        read.content = "milk, bread";
        read.groupUid2 = "folder-uid";
        // Saving as a local update keeps groupUid, stores the new groupUid2 and sets synced to 1,
        // as the asserts below check.
        read.save(DataChangeType.RowUpdated_Local);
        TaskNotesDatabase.Note again = db.new Note().getById(note.id);
        assertEquals("milk, bread", again.content);
        assertEquals("folder-uid", again.groupUid2);
        assertEquals(note.groupUid, again.groupUid);
        assertEquals(1, (int) again.synced);
    }

    @Test
    public void trashRestoreAndDeleteForever() {
        TaskNotesDatabase.Note note = newNote("Old", "text");
        db.new Note().markDeleted(note.id);
        assertFalse(activeIds().contains(note.id));
        // It is the only deleted note, so it is the first id in the trash list.
        assertEquals(note.id, db.new Note().loadDeletedNotes("title", false).tagList.get(0));

        db.new Note().restoreNote(note.id);
        assertTrue(activeIds().contains(note.id));

        // deleteNote returns the number of rows removed, 1 here, and the note's groupUid then
        // shows up in the attachment deleter's list for tblNotes.
        assertEquals(1, (int) db.new Note().deleteNote(note.id));
        assertNull(db.new Note().getById(note.id));
        assertEquals(note.groupUid, db.new AttachmentDeleter().getUidsForTable("tblNotes").get(0));
    }

    @Test
    public void archiveAndUnarchive() {
        TaskNotesDatabase.Note note = newNote("Done", "text");
        db.new Note().archive(note.id);
        assertFalse(activeIds().contains(note.id));
        assertEquals(1, db.new Note().countArchived());
        assertEquals(note.id, db.new Note().getArchivedNotes("title", false).tagList.get(0));

        db.new Note().unarchiveNote(note.id);
        assertTrue(activeIds().contains(note.id));
        assertEquals(0, db.new Note().countArchived());
    }

    @Test
    public void pinnedNotesComeFirstUntilUnpinned() {
        TaskNotesDatabase.Note first = newNote("A", "text");
        TaskNotesDatabase.Note second = newNote("B", "text");
        // By title B sorts after A, yet once pinned it comes first, and the pin is stored as
        // alarmId 1.
        assertNotNull(db.new Note().pinNote(second.id));
        assertEquals(second.id, activeIds().get(0));
        assertEquals(1, (int) db.new Note().getById(second.id).alarmId);

        db.new Note().unpinNote(second.id);
        // Unpinned, plain title order puts A first again.
        assertEquals(first.id, activeIds().get(0));
    }

    @Test
    public void lockedNoteKeepsItsFlagsAndLeavesTheList() {
        TaskNotesDatabase.Note note = newNote("Secret", "text");
        // These fields are written to the row by updateSyncedTimestamp; the reads below check that
        // each one survived and that the note left the active list for the locked list and count.
        note.folderId = 1;
        note.favorite = 0;
        note.fontSize = 1;
        note.lockPassword = "hash";
        note.attachmentUid = "salt";
        note.updateSyncedTimestamp();

        TaskNotesDatabase.Note read = db.new Note().getById(note.id);
        assertEquals(1, (int) read.folderId);
        assertEquals(1, (int) read.fontSize);
        assertEquals("hash", read.lockPassword);
        assertEquals("salt", read.attachmentUid);
        assertFalse(activeIds().contains(note.id));
        assertEquals(1, db.new Note().loadLockedNotes("title", false).size());
        assertEquals(1, db.new Note().getCounts(null).lockedCount);
    }

    @Test
    public void searchMatchesPercentAndUnderscoreLiterally() {
        TaskNotesDatabase.Note sale = newNote("Sale", "shoes 50% off today");
        newNote("Stock", "500 items");
        TaskNotesDatabase.Note code = newNote("Code", "call a_b()");
        newNote("Other", "ab");

        // If % acted as a wildcard, "50%" would also match "500 items"; a single hit shows it is
        // matched as text.
        assertEquals(sale.id, db.new Note().searchNotes("title", false, "50%").tagList.get(0));
        assertEquals(1, db.new Note().searchNotes("title", false, "50%").tagList.size());
        assertEquals(code.id, db.new Note().searchNotes("title", false, "a_b").tagList.get(0));
        assertEquals(1, db.new Note().searchNotes("title", false, "a_b").tagList.size());
        // Lowercase "stock" still finds the note titled "Stock", since no note's content contains
        // that word.
        assertEquals(1, db.new Note().searchNotes("title", false, "stock").tagList.size());
    }
}
