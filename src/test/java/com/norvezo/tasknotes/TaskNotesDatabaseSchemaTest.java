/*
 * Checks the schema TaskNotesDatabase creates on a fresh install and after an upgrade from version
 * 1, including the rows it seeds and the duplicate-folder queries sync relies on. setUp sets the
 * static app context that the helper reads, and every helper a test opens is kept in a list that
 * tearDown closes. The schema helper reads each tbl table's column names into sorted collections,
 * so two databases compare equal regardless of creation order.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TaskNotesDatabaseSchemaTest {
    private Context context;
    private final List<TaskNotesDatabase> opened = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The database helper uses this static context, so it must be set before any
        // createInstance call.
        TaskNotesApplication.appContext = context;
    }

    @After
    public void tearDown() {
        for (TaskNotesDatabase db : opened) db.close();
    }

    @Test
    public void freshInstallSeedsItsRows() {
        TaskNotesDatabase db = TaskNotesDatabase.createInstance();
        opened.add(db);
        TaskNotesDatabase.Settings2 settings = db.new Settings2().loadAll().get(0);
        assertEquals(1, db.new Settings2().loadAll().size());
        // A fresh install seeds one settings row at version 74 with uidsAdded -1, an "All" folder
        // first, one review row and 12 speech templates.
        assertEquals(74, (int) settings.dbVersion);
        assertEquals(-1, (int) settings.uidsAdded);
        TaskNotesDatabase.GroupRow all = (TaskNotesDatabase.GroupRow) db.new GroupRow().getAllGroups(true).get(0);
        assertEquals("All", all.groupName);
        assertEquals(1, db.new AppReviewRecord().loadReviews().size());
        assertEquals(12, db.new SpeechTemplateRecord().getAll().size());
    }

    // Sync merges each pair it is given, so a pair must share the name, ignoring case, and the parent.
    @Test
    public void duplicateFoldersPairByNameIgnoringCaseAndByParent() {
        TaskNotesDatabase db = TaskNotesDatabase.createInstance();
        opened.add(db);
        // Root folders "Work" and "work" match when case is ignored, while "home" stands alone,
        // giving 1 duplicate root pair.
        String work = folder(db, "Work", 0, null), home = folder(db, "home", 0, null);
        folder(db, "work", 0, null);
        // "Plans" is added twice under the first "Work" and twice under "home". Same name under
        // the same parent gives 2 child pairs; the second "work" root has no children.
        for (String parent : new String[] {work, work, home, home}) folder(db, "Plans", 1, parent);
        assertEquals(1, db.new GroupRow().getDuplicateRootGroups().size());
        assertEquals(2, db.new GroupRow().getDuplicateChildGroups().size());
    }

    private static String folder(TaskNotesDatabase db, String name, int level, String parentUid) {
        TaskNotesDatabase.GroupRow folder = db.new GroupRow();
        folder.groupName = name;
        folder.groupLevel = level;
        folder.parentGroupUid = parentUid;
        // insertNew assigns the uid that child folders then use as their parent.
        folder.insertNew();
        return folder.uid;
    }

    @Test
    public void upgradeFromVersionOneEndsWithTheFreshSchema() {
        // The app's start may already have made a fresh database; the old one replaces it.
        context.deleteDatabase(TaskNotesDatabase.getLocalDatabaseName());
        File file = context.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName());
        // The databases directory may not exist yet in a new test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version-1 tables for notes, settings, groups and reminders, with one settings row and
        // one note, "kept", to survive the upgrade.
        old.execSQL("create table tblNotes (id integer primary key AUTOINCREMENT, title text, note text, createdOn integer, updatedOn integer, note_color int, word_count integer, font text, font_size integer, font_color int, note_length integer, note_icon integer, line_count integer, group_id integer, checked_list integer, deleted integer)");
        old.execSQL("create table tblSettings (id integer primary key AUTOINCREMENT, sort_setting text, sort_desc integer, view_setting text, theme_color text, use_password int, password text, reset_question text, reset_answer text, use_pattern_lock int, lock_pattern text, default_note_color integer, default_font text, default_font_size integer, default_font_color integer, default_note_icon integer)");
        old.execSQL("create table tblGroups (id integer primary key AUTOINCREMENT, group_name text, is_expanded integer, is_visible integer, group_order integer)");
        old.execSQL("create table tblReminders (id integer primary key AUTOINCREMENT, note_id integer, date_time integer, repeat_on text, every_interval integer, every_unit text, weekdays text, reminder_type text, reminder_other text, disable integer)");
        old.execSQL("insert into tblSettings (sort_setting, sort_desc, view_setting) values ('updatedOn', 1, 'ListView')");
        old.execSQL("insert into tblNotes (title, note, deleted) values ('kept', 'text', 0)");
        // Version 1 makes opening the helper run every upgrade step from 1 to the current version.
        old.setVersion(1);
        old.close();

        opened.add(TaskNotesDatabase.createInstance());
        // The sync database is newly created, so its tables serve as the fresh schema to compare
        // against.
        opened.add(TaskNotesDatabase.createSyncInstance());
        SQLiteDatabase upgraded = opened.get(0).getWritableDatabase();
        SQLiteDatabase fresh = opened.get(1).getWritableDatabase();

        assertEquals(schema(fresh), schema(upgraded));
        // The upgraded file must reach version 74 and still hold the note written before the
        // upgrade.
        assertEquals(74, upgraded.getVersion());
        ArrayList notes = TaskNotesDatabase.getInstance().new Note().getNotes(true);
        assertEquals("kept", ((TaskNotesDatabase.Note) notes.get(0)).title);
    }

    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        // Only tables whose names start with tbl are compared, which leaves out SQLite's and
        // Android's own tables.
        Cursor t = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'tbl%'", null);
        while (t.moveToNext()) {
            TreeSet<String> columns = new TreeSet<>();
            Cursor c = db.rawQuery("pragma table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            c.close();
            tables.put(t.getString(0), columns);
        }
        t.close();
        return tables;
    }
}
