/*
 * Drives the archive, trash, locked, tags, shopping summary, compare and main screens under
 * Robolectric, against notes written straight into the database. Each test checks both what the
 * list adapter shows and what the rows hold afterwards. setUp routes RxJava's io scheduler onto
 * the trampoline, and tearDown resets the plugins so the override does not reach other tests.
 * Screens start through start, which idles the main looper so posted results land before the
 * checks. list lays the RecyclerView out so its rows can be clicked, confirm presses the newest
 * dialog's positive button, and awaitMain polls where a result arrives later.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

// The list screens run as a user drives them, on notes made in the database.
@RunWith(RobolectricTestRunner.class)
public class NoteListScreensTest {
    private TaskNotesDatabase db;

    @Before
    public void setUp() {
        // The background work runs at once; its results still arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        db = TaskNotesDatabase.createInstance();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    // A note as the editor saves it.
    private TaskNotesDatabase.Note newNote(String title, String content) {
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = content;
        note.createdOn = note.modifiedOn = new Date();
        // Sets the display columns as well as the state flags, so no column a row layout binds is
        // left unset.
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = note.fontSize = 0;
        note.displayMode = note.checkedList = note.rating = 0;
        note.color = note.attachmentCount = -1;
        note.archived = 18;
        note.fontColor = 0xFF000000;
        note.deleted = 0xFFFFFFFF;
        note.font = "";
        note.id = (int) note.create();
        return note;
    }

    private void setView(String view) {
        // Edits the first settings row, from which the screens take view and sort; title order
        // with sortDesc 0 makes row positions follow titles, such as First, Second, Third or A to
        // F.
        TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
        settings.viewSetting = view;
        settings.sortSetting = "title";
        settings.sortDesc = 0;
        settings.saveUpdated();
    }

    private <T extends Activity> T start(Class<T> screen) {
        return start(screen, null);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible; the idle after it lets
        // anything the screen posted to the main looper run before the test looks.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView recycler(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Falls back to R.id.notes when a screen has no view with the id recyclerView.
        return list != null ? list : screen.findViewById(R.id.notes);
    }

    private static RecyclerView.Adapter list(Activity screen) {
        RecyclerView list = recycler(screen);
        // A RecyclerView makes no child views until measured and laid out; the fixed 1080 by 1920
        // size gives room for the rows these tests click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getAdapter();
    }

    // Waits for work a screen hands to another thread before it posts back to the main looper.
    private static void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with 20 ms sleeps, about two seconds, idling the looper each
        // round; on timeout it just returns, so the assert that follows reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static View row(Activity screen, int position) {
        list(screen);
        // getChildAt counts laid-out children, which match adapter positions while the list is not
        // scrolled.
        return recycler(screen).getChildAt(position);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean isArchived(TaskNotesDatabase.Note note) {
        return db.new Note().getById(note.id).archived2 == 1;
    }

    @Test
    public void archiveListsUnarchivesTrashesAndOpens() throws InterruptedException {
        TaskNotesDatabase.Note first = newNote("First", "one"), second = newNote("Second", "two"), third = newNote("Third", "three");
        newNote("Active", "stays out");
        db.new Note().archive(first.id);
        db.new Note().archive(second.id);
        db.new Note().archive(third.id);

        // Every view layout must show exactly the three archived notes and never the active one.
        String[] views = {"ListView", "TilesView", "PhotoTilesView", "SmartPhotoView", "SmallTilesView", "BigTilesView", "PhotoContentView", "FullView", "GroupsView"};
        for (String view : views) {
            setView(view);
            ArchiveActivity screen = start(ArchiveActivity.class);
            // Waits until the screen has set an adapter, since its load may post back after
            // start's idle.
            awaitMain(() -> list(screen) != null);
            assertEquals(view, 3, list(screen).getItemCount());
        }

        setView("ListView");
        ArchiveActivity archive = start(ArchiveActivity.class);
        // Tapping a row opens it in the editor.
        RecyclerView rows = archive.findViewById(R.id.recyclerView);
        list(archive);
        // Title order makes row 0 First; clicking its title must start NoteEditor with First's id
        // in the "id" extra.
        rows.getChildAt(0).findViewById(R.id.titleView).performClick();
        Intent opened = shadowOf(archive).getNextStartedActivity();
        assertEquals(NoteEditor.class.getName(), opened.getComponent().getClassName());
        assertEquals(first.id.intValue(), opened.getIntExtra("id", 0));

        // The row's menu: unarchive the first note, move the second to the trash.
        archive.handleItemMenuAction(new RoboMenuItem(R.id.menu_unarchive), 0);
        confirm();
        awaitMain(() -> list(archive).getItemCount() == 2);
        assertEquals(false, isArchived(first));
        assertEquals(2, list(archive).getItemCount());
        // With First unarchived, Second is now at position 0; menu_restore from the archive sends
        // it to the trash, which deleted2 1 confirms.
        archive.handleItemMenuAction(new RoboMenuItem(R.id.menu_restore), 0);
        confirm();
        awaitMain(() -> list(archive).getItemCount() == 1);
        assertEquals(1, (int) db.new Note().getById(second.id).deleted2);
        assertEquals(1, list(archive).getItemCount());

        // Long-press starts a selection, a tap adds to it; the toolbar menu unarchives it.
        TaskNotesDatabase.Note fourth = newNote("Fourth", "four");
        db.new Note().archive(fourth.id);
        // loadNotes reruns the query so Fourth, archived outside the screen, joins Third; rows are
        // then Fourth at 0 and Third at 1, and selecting both and unarchiving empties the list.
        archive.loadNotes();
        idle();
        row(archive, 0).findViewById(R.id.titleView).performLongClick();
        row(archive, 1).findViewById(R.id.titleView).performClick();
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.menu_unarchive));
        confirm();
        awaitMain(() -> list(archive).getItemCount() == 0);
        assertEquals(false, isArchived(fourth));
        assertEquals(0, list(archive).getItemCount());
        // Third is archived again so unarchive all has one note to act on.
        db.new Note().archive(third.id);
        archive.loadNotes();
        idle();

        // Unarchive all from the toolbar menu.
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.unarchive_all));
        confirm();
        awaitMain(() -> list(archive).getItemCount() == 0);
        assertEquals(false, isArchived(third));
        assertEquals(0, list(archive).getItemCount());
        // With no notes left, the placeholder is shown.
        assertEquals(View.VISIBLE, archive.findViewById(R.id.placeholder).getVisibility());
    }

    @Test
    public void trashRestoresAndDeletesForever() throws InterruptedException {
        TaskNotesDatabase.Note[] notes = {newNote("A", "a"), newNote("B", "b"), newNote("C", "c"), newNote("D", "d"), newNote("E", "e"), newNote("F", "f")};
        for (TaskNotesDatabase.Note note : notes) db.new Note().markDeleted(note.id);
        setView("ListView");
        trashActivity trash = start(trashActivity.class);
        assertEquals(6, list(trash).getItemCount());

        // Restore the selection: long-press A, tap B, then the toolbar's restore.
        row(trash, 0).findViewById(R.id.titleView).performLongClick();
        row(trash, 1).findViewById(R.id.titleView).performClick();
        trash.onOptionsItemSelected(new RoboMenuItem(R.id.moveto_notes));
        confirm();
        awaitMain(() -> list(trash).getItemCount() == 3);
        assertEquals(0, (int) db.new Note().getById(notes[0].id).deleted2);
        assertEquals(0, (int) db.new Note().getById(notes[1].id).deleted2);

        // In selection mode, the menu of a row that is not selected acts on that row alone.
        row(trash, 0).findViewById(R.id.titleView).performLongClick();
        // Rows are now C, D, E and F, so position 3 is F; it alone is deleted forever while the
        // selected C stays in the trash.
        trash.handleItemAction(new RoboMenuItem(R.id.delete_notes), 3);
        confirm();
        awaitMain(() -> list(trash).getItemCount() == 3);
        assertEquals(null, db.new Note().getById(notes[5].id));
        assertEquals(1, (int) db.new Note().getById(notes[2].id).deleted2);
        // Back is pressed to leave the selection mode started above before the row menus are used.
        trash.onBackPressed();
        awaitMain(() -> list(trash).getItemCount() == 3);

        // A row's menu: restore C, delete D forever.
        trash.handleItemAction(new RoboMenuItem(R.id.moveto_notes), 0);
        confirm();
        awaitMain(() -> list(trash).getItemCount() == 2);
        assertEquals(0, (int) db.new Note().getById(notes[2].id).deleted2);
        trash.handleItemAction(new RoboMenuItem(R.id.delete_notes), 0);
        confirm();
        awaitMain(() -> list(trash).getItemCount() == 1);
        assertEquals(null, db.new Note().getById(notes[3].id));

        // Empty the trash.
        trash.onOptionsItemSelected(new RoboMenuItem(R.id.deleteall_notes));
        confirm();
        awaitMain(() -> list(trash).getItemCount() == 0);
        assertEquals(null, db.new Note().getById(notes[4].id));
        assertEquals(3, db.new Note().getActiveNotes("title", false).taskList.size());
    }

    // Locks a note the way the main screen does: title and content encrypted under md5(password + salt).
    private TaskNotesDatabase.Note lockedNote(String title, String content, String password) {
        TaskNotesDatabase.Note note = newNote(title, content);
        String salt = Utility.randomUuid(), key = Utility.md5Hex(password + salt);
        // The cipher is built with the derived key before the static encrypt calls, so title and
        // content are encrypted under that key.
        new FileCipher(RuntimeEnvironment.getApplication(), key);
        note.title = FileCipher.encrypt(title);
        note.content = FileCipher.encrypt(content);
        note.fontSize = 1;
        note.folderId = 1;
        // The derived key goes into lockPassword and the salt into attachmentUid, with fontSize
        // and folderId set to 1 as in the locked-note job test.
        note.lockPassword = key;
        note.attachmentUid = salt;
        note.updateRow();
        return note;
    }

    private static void unlockWith(String password) {
        // Types into the newest dialog's password field and presses its unlock button.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnUnlk).performClick();
        idle();
    }

    @Test
    public void lockedNotesUnlockWithThePasswordOnlyAndDelete() {
        // Two notes share the password "secret" and Bank uses another, so unlocking all with
        // "secret" opens two and leaves one.
        TaskNotesDatabase.Note groceries = lockedNote("Groceries", "milk", "secret"), diary = lockedNote("Diary", "dear", "secret");
        TaskNotesDatabase.Note bank = lockedNote("Bank", "pin", "other");
        setView("ListView");
        LockedActivity locked = start(LockedActivity.class);
        assertEquals(3, list(locked).getItemCount());

        // Unlock all: a wrong password unlocks nothing.
        locked.onOptionsItemSelected(new RoboMenuItem(R.id.unlockAll));
        confirm();
        unlockWith("wrong");
        // A wrong password leaves folderId at 1 and all three rows in place.
        assertEquals(1, (int) db.new Note().getById(groceries.id).folderId);
        assertEquals(3, list(locked).getItemCount());

        locked.onOptionsItemSelected(new RoboMenuItem(R.id.unlockAll));
        confirm();
        unlockWith("secret");
        TaskNotesDatabase.Note open = db.new Note().getById(groceries.id);
        // An unlocked note has folderId back at 0 and its title and content stored decrypted.
        assertEquals(0, (int) open.folderId);
        assertEquals("Groceries", open.title);
        assertEquals("milk", open.content);
        assertEquals("dear", db.new Note().getById(diary.id).content);
        assertEquals(1, list(locked).getItemCount());

        // The row's menu deletes the last one to the trash.
        locked.onItemMenuSelected(new RoboMenuItem(R.id.delete), 0);
        confirm();
        assertEquals(1, (int) db.new Note().getById(bank.id).deleted2);
        assertEquals(0, list(locked).getItemCount());
    }

    private static View tagRow(TagsActivity screen, int position) {
        // Same layout step as list, for the tags screen's own recycler id.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private java.util.ArrayList<TaskNotesDatabase.TagRecord> tags() {
        return db.new TagRecord().getAll();
    }

    @Test
    public void tagsAddWithinTheFreeLimitRenameRecolourAndDelete() {
        TagsActivity screen = start(TagsActivity.class);
        // The add button opens a name dialog whose OK stores the tag.
        screen.findViewById(R.id.add_button).performClick();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) add.findViewById(R.id.tag_name)).setText("Work");
        add.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Work", tags().get(0).name);

        // The free tier keeps one tag: a second add opens no dialog.
        screen.findViewById(R.id.add_button).performClick();
        assertEquals(add, ShadowDialog.getLatestDialog());
        assertEquals(1, tags().size());

        tagRow(screen, 0).findViewById(R.id.edit).performClick();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) edit.findViewById(R.id.edit_name)).setText("Office");
        // backColor opens the colour picker as a fragment tagged color_picker; onColorChanged sets
        // the colour, and the picker's positive button hands it to the edit dialog.
        edit.findViewById(R.id.backColor).performClick();
        idle();
        com.jaredrummler.android.colorpicker.ColorPickerDialog picker = (com.jaredrummler.android.colorpicker.ColorPickerDialog)
                screen.getSupportFragmentManager().findFragmentByTag("color_picker");
        picker.onColorChanged(0xFF2196F3);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only edit_button writes the new name and colour to the tag row.
        edit.findViewById(R.id.edit_button).performClick();
        assertEquals("Office", tags().get(0).name);
        assertEquals(0xFF2196F3, (int) tags().get(0).backColor);

        tagRow(screen, 0).findViewById(R.id.edit).performClick();
        // The edit dialog's delete asks for confirmation; once confirmed the tag is gone from both
        // the table and the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        confirm();
        assertEquals(0, tags().size());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void tagsPickedForANoteAndForTheFilter() {
        TaskNotesDatabase.TagRecord work = db.new TagRecord();
        work.name = "Work";
        work.color = 0xFF000000;
        work.backColor = 0xFFFFFFFF;
        // createLocal gives the tag the uid that the picks below are checked against.
        work.createLocal();
        TaskNotesDatabase.Note note = newNote("Plan", "text");

        // With select_tags_for_note, selecting a row links the tag to the note at once, keyed by
        // the note's groupUid.
        TagsActivity forNote = start(TagsActivity.class, new Intent().putExtra("select_tags_for_note", note.id));
        tagRow(forNote, 0).findViewById(R.id.select).performClick();
        assertEquals(java.util.Arrays.asList(work.uid), db.new NoteTag().getTagUidsByNote(note.groupUid));

        // With select_tags_for_filter nothing is stored; the picked uids come back in the result
        // intent under selected_tag_uids_for_filter, even when the cancel button closes the
        // screen.
        TagsActivity forFilter = start(TagsActivity.class, new Intent().putExtra("select_tags_for_filter", new java.util.ArrayList<String>()));
        tagRow(forFilter, 0).findViewById(R.id.select).performClick();
        forFilter.findViewById(R.id.cancel_button).performClick();
        Intent result = shadowOf(forFilter).getResultIntent();
        assertEquals(java.util.Arrays.asList(work.uid), result.getStringArrayListExtra("selected_tag_uids_for_filter"));
    }

    private TaskNotesDatabase.Note shoppingList(String title, String items, Date created) {
        TaskNotesDatabase.Note note = newNote(title, items);
        // Only these notes get rating 1; "Not a list" keeps rating 0, and its Coffee price stays
        // out of the total below.
        note.rating = 1;
        note.createdOn = note.modifiedOn = created;
        note.updateRow();
        return note;
    }

    @Test
    public void shoppingSummaryTotalsTheRangeExportsCsvAndHandsBackText() throws Exception {
        // Each line reads name~quantity~price, split on ~: Milk has all three, Bread no quantity,
        // and Salt neither quantity nor price.
        shoppingList("Market", "\u2713Milk~2 l~3.50\nBread~~2\nSalt", new Date());
        shoppingList("Old", "Tea~~9", new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        shoppingList("Older", "Jam~~4", new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        newNote("Not a list", "Coffee~~5");
        ShoppingSummaryActivity summary = start(ShoppingSummaryActivity.class);
        ((android.widget.CompoundButton) summary.findViewById(R.id.SwitchStartDate)).setChecked(true);

        // The range starts twenty days ago: the ten-day-old list comes in, the thirty-day-old one stays out.
        summary.findViewById(R.id.TextFromDate).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.add(java.util.Calendar.DAY_OF_MONTH, -20);
        // The picker is set to the date twenty days back and confirmed.
        picker.updateDate(start.get(java.util.Calendar.YEAR), start.get(java.util.Calendar.MONTH), start.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // CSV export to the document the user picks.
        summary.findViewById(R.id.ButtonCsv).performClick();
        Intent pick = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        java.io.File csv = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "summary.csv");
        // receiveResult hands back the file's Uri as if the document picker had returned it, and
        // the CSV is written before the file is read.
        shadowOf(summary).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(csv)));
        String written = new String(java.nio.file.Files.readAllBytes(csv.toPath()), "UTF-8");
        assertEquals(true, written.contains("Milk,2 l,3.50,"));
        assertEquals(true, written.contains("Tea,,9,No"));
        assertEquals(false, written.contains("Jam"));
        // Four items are Milk, Bread, Salt and Tea; the total is 3.50 + 2 + 9 = 14.5, with Jam's 4
        // and Coffee's 5 left out.
        assertEquals(true, written.contains("ShoppingSummary\r\n4 items,Total,14.5\r\n"));

        // The summary text goes back to the caller.
        summary.findViewById(R.id.ButtonReturn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        assertEquals(true, summary.isFinishing());
        // The summary text reaches the caller through Utility.selectedFolder.
        assertEquals(true, Utility.selectedFolder.contains("Total 4 items, $ 14.5"));
    }

    @Test
    public void compareShowsTheDifferenceOfTwoNotes() {
        // The screen reads its two texts from static fields on CompareNotesData.Holder, so they
        // are set before it starts.
        CompareNotesData.Holder.first = new android.text.SpannableString("Buy milk and bread");
        CompareNotesData.Holder.second = new android.text.SpannableString("Buy milk and butter");
        CompareNotesActivity compare = start(CompareNotesActivity.class);

        android.text.Spanned left = ((android.widget.EditText) compare.findViewById(R.id.left_text)).getText();
        android.text.style.BackgroundColorSpan[] marks = left.getSpans(0, left.length(), android.text.style.BackgroundColorSpan.class);
        // The left pane marks its changed runs with exactly two background spans.
        assertEquals(2, marks.length);
        StringBuilder changed = new StringBuilder();
        for (android.text.style.BackgroundColorSpan mark : marks) {
            changed.append(left.subSequence(left.getSpanStart(mark), left.getSpanEnd(mark))).append('|');
        }
        assertEquals("read|utter|", changed.toString());
        // From "bread" to "butter", the shared b stays, utte is inserted, the shared r stays and
        // ead is removed, shown inline as [+...] and [-...].
        assertEquals("Buy milk and b[+utte]r[-ead]", ((android.widget.EditText) compare.findViewById(R.id.right_text)).getText().toString());
    }

    private TaskNotesDatabase.GroupRow folder(String name, String parentUid) {
        TaskNotesDatabase.GroupRow folder = db.new GroupRow();
        folder.groupName = name;
        // A folder with no parent uid is level 0, one with a parent is level 1.
        folder.groupLevel = parentUid.isEmpty() ? 0 : 1;
        folder.parentGroupUid = parentUid;
        folder.isExpanded = 1;
        folder.groupColor = -69749;
        folder.insertNew();
        return folder;
    }

    private static android.widget.ExpandableListView folders(View view) {
        // Walks the view tree depth first and returns the first visible ExpandableListView,
        // skipping hidden ones; null when there is none.
        if (view instanceof android.widget.ExpandableListView && view.getVisibility() == View.VISIBLE) return (android.widget.ExpandableListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ExpandableListView found = folders(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void groupsViewShowsFoldersTheirSubFoldersAndNotes() {
        TaskNotesDatabase.GroupRow work = folder("Work", ""), meetings = folder("Meetings", work.uid);
        TaskNotesDatabase.Note report = newNote("Report", "r"), minutes = newNote("Minutes", "m");
        report.groupUid2 = work.uid;
        report.updateRow();
        minutes.groupUid2 = meetings.uid;
        minutes.updateRow();
        newNote("Loose", "l");
        setView("GroupsView");
        // The first-launch flag is turned off before the main screen starts.
        new PreferencesHelper(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);

        android.widget.ExpandableListView tree = folders(start(TaskNotesActivity.class).getWindow().getDecorView());
        android.widget.ExpandableListAdapter groups = tree.getExpandableListAdapter();
        // Group 0 is the all-notes group holding Loose, the note with no folder; group 1 is Work,
        // whose children list the sub-folder Meetings before the note Report.
        assertEquals(2, groups.getGroupCount());
        assertEquals(Utility.getAllLabel(), ((TaskNotesDatabase.GroupRow) groups.getGroup(0)).groupName);
        assertEquals("Loose", ((TaskNotesDatabase.Note) groups.getChild(0, 0)).title);
        assertEquals("Work", ((TaskNotesDatabase.GroupRow) groups.getGroup(1)).groupName);
        assertEquals("Meetings", ((TaskNotesDatabase.GroupRow) groups.getChild(1, 0)).groupName);
        assertEquals("Report", ((TaskNotesDatabase.Note) groups.getChild(1, 1)).title);
        // The sub-folder's row is a nested list holding its own notes.
        android.widget.ExpandableListView nested = (android.widget.ExpandableListView) groups.getChildView(1, 0, false, null, tree);
        assertEquals("Minutes", ((TaskNotesDatabase.Note) nested.getExpandableListAdapter().getChild(0, 0)).title);
    }
}
