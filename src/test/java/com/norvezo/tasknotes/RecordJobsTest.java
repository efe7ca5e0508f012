/*
 * Robolectric tests that save rows through TaskNotesDatabase's row classes and read them back
 * through fresh instances, so each assertion checks what was stored and not the object in hand.
 * setUp gives each test a new database with one note, "Trip", whose id and groupUid the tests link
 * other rows to, and tearDown closes the database. A row class is an inner instance (db.new X()),
 * and a new empty instance is often made only to run a query.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvezo.tasknotes.sync.enums.DataChangeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    private TaskNotesDatabase db;
    private TaskNotesDatabase.Note note;

    @Before
    public void setUp() {
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        db = TaskNotesDatabase.createInstance();
        note = db.new Note();
        note.title = "Trip";
        note.deleted2 = note.folderId = note.archived2 = 0;
        // create() returns the new row's id as a long; it is kept as int because later reads
        // compare it with int ids.
        note.id = (int) note.create();
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void tagsAndNoteTagLinks() {
        TaskNotesDatabase.TagRecord tag = db.new TagRecord();
        tag.name = "travel";
        tag.createLocal();
        // Read back from the table; with a single tag, index 0 is that one.
        tag = (TaskNotesDatabase.TagRecord) db.new TagRecord().getAll().get(0);
        TaskNotesDatabase.NoteTag link = db.new NoteTag();
        // The note's groupUid is what link rows store as noteUid.
        link.noteUid = note.groupUid;
        link.tagUid = tag.uid;
        link.deleted = 0;
        link.insertNew();

        assertEquals(Arrays.asList(tag.uid), db.new NoteTag().getTagUidsByNote(note.groupUid));
        assertEquals(Arrays.asList(note.id), db.new NoteTag().getNoteIdsWithAllTags(new ArrayList<>(Arrays.asList(tag.uid))));
        // countNotesPerTag maps a tag uid to how many notes carry it: 1 here.
        assertEquals(1, db.new NoteTag().countNotesPerTag().get(tag.uid));

        db.new NoteTag().markDeletedByNoteAndTag(note.groupUid, tag.uid);
        // After the link is marked deleted, the tag has no entry at all, not an entry of 0.
        assertTrue(db.new NoteTag().countNotesPerTag().isEmpty());
        db.new TagRecord().delete3(tag.id);
        assertTrue(db.new TagRecord().getAll().isEmpty());
    }

    @Test
    public void foldersWithTheirHierarchy() {
        TaskNotesDatabase.GroupRow work = db.new GroupRow();
        work.groupName = "Work";
        work.groupLevel = 0;
        work.parentGroupUid = "";
        work.insertNew();
        TaskNotesDatabase.GroupRow child = db.new GroupRow();
        child.groupName = "Meetings";
        child.groupLevel = 1;
        child.parentGroupUid = work.uid;
        child.insertNew();

        List<String> names = new ArrayList<>();
        for (Object row : db.new GroupRow().getHierarchy()) names.add(((TaskNotesDatabase.GroupRow) row).groupName);
        // The hierarchy starts with an "All" entry the test never inserted, and it lists the
        // parent before its child.
        assertEquals(Arrays.asList("All", "Work", "Meetings"), names);
        assertEquals(1, db.new GroupRow().getChildGroups(work.uid, true).size());

        // Moves the note into the Work folder by uid, so a lookup by that uid returns the note's
        // id.
        note.setGroupAndSave(2, work.uid, new Date(), DataChangeType.RowUpdated_Local);
        assertEquals(Arrays.asList(note.id), db.new Note().getIdsByGroupUid(work.uid));
    }

    @Test
    public void remindersForANote() {
        TaskNotesDatabase.Reminder reminder = db.new Reminder();
        reminder.noteId = note.id;
        reminder.noteUid = note.groupUid;
        reminder.dateTime = new Date(System.currentTimeMillis() + 60000);
        reminder.disable = 0;
        reminder.insertNew();
        db.new Note().setReminderState(note.id, 1);

        TaskNotesDatabase.Reminder read = db.new Reminder().getByNoteId(note.id).get(0);
        // The stored date comes back equal to the Date that was saved.
        assertEquals(reminder.dateTime, read.dateTime);
        assertEquals(1, db.new Reminder().getActive().size());
        assertEquals(1, (int) db.new Note().getById(note.id).displayMode);

        read.disable = 1;
        // markUnsynced writes the changed row, and a disabled reminder no longer counts as active.
        read.markUnsynced();
        assertTrue(db.new Reminder().getActive().isEmpty());
        db.new Reminder().deleteById(read.id);
        assertTrue(db.new Reminder().getByNoteId(note.id).isEmpty());
    }

    @Test
    public void attachmentsForANote() {
        TaskNotesDatabase.AttachmentRecord photo = db.new AttachmentRecord();
        photo.noteId = note.id;
        photo.attachmentType = 1;
        photo.mimetype = "image/png";
        photo.attachedOn = new Date();
        photo.insertNew();

        TaskNotesDatabase.AttachmentRecord read = (TaskNotesDatabase.AttachmentRecord) db.new AttachmentRecord().listByNote(note.id).get(0);
        assertEquals("image/png", read.mimetype);
        read.remarks = "beach";
        read.touch();
        read = db.new AttachmentRecord().findById(read.attachmentId);
        assertEquals("beach", read.remarks);
        // Saving remarks through touch() leaves the other columns as they were.
        assertEquals("image/png", read.mimetype);
        assertEquals(1, db.new AttachmentRecord().countForNote(note.id));

        db.new AttachmentRecord().deleteById(read.attachmentId);
        assertEquals(0, db.new AttachmentRecord().countForNote(note.id));
    }

    @Test
    public void widgetRecords() {
        TaskNotesDatabase.WidgetRecord widget = db.new WidgetRecord();
        widget.noteId = note.id;
        widget.widgetId = 42;
        // createLocal returns the new row id; it is kept so delete4 can remove this row later.
        widget.id = (int) widget.createLocal();

        TaskNotesDatabase.WidgetRecord read = db.new WidgetRecord().getByWidgetId(42);
        assertEquals(note.id, read.noteId);
        read.noteId = 7;
        read.saveLocalUnsynced();
        assertEquals(7, (int) db.new WidgetRecord().getByWidgetId(42).noteId);

        db.new WidgetRecord().delete4(read.id);
        // getByWidgetId gives null, not an exception, when no row has that widget id.
        assertNull(db.new WidgetRecord().getByWidgetId(42));
    }

    @Test
    public void settingsRowReadAndSaved() {
        // A fresh database already holds one settings row.
        TaskNotesDatabase.Settings2 settings = db.new Settings2().loadAll().get(0);
        settings.sortSetting = "title";
        settings.themeMode = 2;
        settings.saveUpdated();

        TaskNotesDatabase.Settings2 read = db.new Settings2().loadAll().get(0);
        assertEquals("title", read.sortSetting);
        assertEquals(2, (int) read.themeMode);
        // saveUpdated stores synced as 0.
        assertEquals(0, (int) read.synced);
        // Checks identity, not equality: after saving, Utility.currentSettings is the very object
        // that was saved.
        assertTrue(Utility.currentSettings == settings);
    }

    @Test
    public void speechTemplates() {
        TaskNotesDatabase.SpeechTemplateRecord template = db.new SpeechTemplateRecord();
        template.detectSpeech = "smiley";
        template.replaceWith = ":)";
        template.detectAtEnd = 1;
        template.detectAnywhere = 0;
        template.enabled = 0;
        template.appDefault = 0;
        template.createLocal();

        // 13 rows, 12 of them enabled, while ours is disabled: so a fresh database holds 12
        // templates, all enabled.
        assertEquals(13, db.new SpeechTemplateRecord().getAll().size());
        assertEquals(12, db.new SpeechTemplateRecord().getEnabled().size());
        // Index 12 is the last row, and the one just added.
        TaskNotesDatabase.SpeechTemplateRecord read = (TaskNotesDatabase.SpeechTemplateRecord) db.new SpeechTemplateRecord().getAll().get(12);
        assertEquals(":)", read.replaceWith);
        db.new SpeechTemplateRecord().delete2(read.id);
        assertEquals(12, db.new SpeechTemplateRecord().getAll().size());
    }

    @Test
    public void appReviewRecord() {
        // A fresh database holds one review record, opened once.
        TaskNotesDatabase.AppReviewRecord review = (TaskNotesDatabase.AppReviewRecord) db.new AppReviewRecord().loadReviews().get(0);
        assertEquals(1, (int) review.openCount);
        review.openCount = 5;
        review.touch();
        assertEquals(5, (int) ((TaskNotesDatabase.AppReviewRecord) db.new AppReviewRecord().loadReviews().get(0)).openCount);

        db.new AppReviewRecord().create();
        // After a second record is created, deleteExtraReviews keeps only the one whose reviewId
        // it is given.
        db.new AppReviewRecord().deleteExtraReviews(review.reviewId);
        assertEquals(review.reviewId, ((TaskNotesDatabase.AppReviewRecord) db.new AppReviewRecord().loadReviews().get(0)).reviewId);
    }

    @Test
    public void deletedRowMarkersForSync() {
        TaskNotesDatabase.GroupRow folder = db.new GroupRow();
        folder.groupName = "Tmp";
        folder.id = (int) folder.insertNew();
        // Deleting a folder leaves a marker for tblGroups with its uid. markDeleted adds one for
        // tblTag, so getAllRows(false) sees two markers.
        db.new GroupRow().deleteById(folder.id);
        db.new AttachmentDeleter().markDeleted("tblTag", "tag-uid");

        assertEquals(Arrays.asList(folder.uid), db.new AttachmentDeleter().getUidsForTable("tblGroups"));
        assertEquals(2, db.new AttachmentDeleter().getAllRows(false).size());

        // A peer's tombstone removes the row by uid.
        assertEquals(1, (int) db.new Note().deleteByUids(Arrays.asList(note.groupUid)));
        assertNull(db.new Note().getById(note.id));
    }
}
