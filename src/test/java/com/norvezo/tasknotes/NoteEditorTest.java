/*
 * Robolectric tests drive the NoteEditor activity end to end against a fresh TaskNotesDatabase.
 * Each test opens the editor with an Intent whose extras pick the note id and mode, then acts on
 * its views, dialogs or menu, and reads the stored note back through db. In these tests, leaving
 * with onBackPressed stores the note, and the result Intent's note_id extra names the row to look
 * up. Several tests reopen that id in a second editor to check that text, spans and item state
 * survive the round trip.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.text.style.StyleSpan;
import android.view.DragEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {
    /**
     * Created in setUp and closed in tearDown, so every test starts with its own database; lookups
     * go through db.new Note(), an inner-class instance bound to it.
     */
    private TaskNotesDatabase db;

    @Before
    public void setUp() {
        // The static context is assigned before createInstance runs, and currentSettings is
        // cleared so that no test sees settings left behind by an earlier one.
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        db = TaskNotesDatabase.createInstance();
        Utility.currentSettings = null;
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * The component is set on the caller's Intent, so its extras reach the activity unchanged;
     * setup() takes the activity through create, start, resume and visible before the controller
     * is returned.
     */
    private ActivityController<NoteEditor> open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), NoteEditor.class);
        return Robolectric.buildActivity(NoteEditor.class, intent).setup();
    }

    @Test
    public void textNoteIsSavedAndReopened() {
        ActivityController<NoteEditor> controller = open(new Intent().putExtra("id", 0));
        NoteEditor editor = controller.get();
        editor.titleEdit.setText("Plan");
        editor.contentEdit.setText("buy milk today");
        // Selects offsets 4 to 8, the word milk, so the bold click should add one span starting at
        // 4, which the reopened editor must restore.
        editor.contentEdit.setSelection(4, 8);
        editor.findViewById(R.id.btnBold).performClick();
        editor.onBackPressed();
        // Runs whatever the back press posted to the main looper, so the result code and the
        // stored row are read only after that work.
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        int id = shadowOf(editor).getResultIntent().getIntExtra("note_id", 0);
        TaskNotesDatabase.Note saved = db.new Note().getById(id);
        assertEquals("Plan", saved.title);
        assertEquals("buy milk today", saved.content);

        NoteEditor reopened = open(new Intent().putExtra("id", id)).get();
        // 14 is the full length of the saved text, so the query covers every span in it.
        StyleSpan[] spans = reopened.contentEdit.getText().getSpans(0, 14, StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(4, reopened.contentEdit.getText().getSpanStart(spans[0]));
        assertTrue(reopened.titleEdit.getText().toString().equals("Plan"));

        // Editing a note that is already stored and leaving again must update the same id instead
        // of adding a row.
        reopened.contentEdit.getText().append(" and bread");
        reopened.onBackPressed();
        assertEquals("buy milk today and bread", db.new Note().getById(id).content);
    }

    private void addItem(NoteEditor editor, String text) {
        editor.newItemEdit.setText(text);
        editor.findViewById(R.id.btnAddItem).performClick();
    }

    private View row(NoteEditor editor, int position) {
        // Without an exact measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        editor.itemsRecycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        editor.itemsRecycler.layout(0, 0, 480, 800);
        return editor.itemsRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void checklistItemsAreCheckedMovedDeletedAndSaved() {
        // An id of 0 with the NewCheckedList extra opens an empty checklist; the extra's value is
        // never used.
        NoteEditor editor = open(new Intent().putExtra("id", 0).putExtra("NewCheckedList", "")).get();
        addItem(editor, "Eggs");
        addItem(editor, "Flour");
        addItem(editor, "Sugar");
        assertEquals(3, editor.items.size());

        // check Flour by tapping its row
        row(editor, 1).findViewById(R.id.mainView).performClick();
        assertTrue(((TaskItem) editor.items.get(1)).isChecked());
        // Progress is shown as checked items over all items: one of three here.
        assertEquals("1/3", editor.progressText.getText().toString());

        // drag Sugar onto Eggs
        View target = row(editor, 0).findViewById(R.id.task_row);
        View dragged = row(editor, 2).findViewById(R.id.task_row);
        // The clip text carries the source index, 2 for Sugar, and the DRAG_STARTED event goes
        // ahead of the drop, in the same order as a real drag.
        ClipData clip = ClipData.newPlainText("DraggedItemIndex", "2");
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, dragged,
                clip.getDescription(), null, null, null, false));
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, dragged,
                clip.getDescription(), clip, null, null, true));
        assertEquals("Sugar", ((TaskItem) editor.items.get(0)).getText().toString());

        // delete Eggs, now the second row
        row(editor, 1).findViewById(R.id.btnDelete).performClick();
        // The paused main looper is advanced by 400 ms so that tasks posted with a delay by the
        // delete click run before the size is checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(2, editor.items.size());

        editor.titleEdit.setText("Baking");
        editor.onBackPressed();
        int id = shadowOf(editor).getResultIntent().getIntExtra("note_id", 0);
        TaskNotesDatabase.Note saved = db.new Note().getById(id);
        assertEquals(1, (int) saved.checkedList);
        // Traced order: Eggs, Flour, Sugar becomes Sugar, Eggs, Flour after the drag, then Sugar,
        // Flour after the delete. Each item takes one line, and a checked item begins with a check
        // mark.
        assertEquals("Sugar\n\u2713Flour", saved.content);

        NoteEditor reopened = open(new Intent().putExtra("id", id)).get();
        assertEquals(2, reopened.items.size());
        assertTrue(((TaskItem) reopened.items.get(1)).isChecked());
        assertEquals("Flour", ((TaskItem) reopened.items.get(1)).getText().toString());
    }

    @Test
    public void shoppingListKeepsNotesAndAmounts() {
        NoteEditor editor = open(new Intent().putExtra("id", 0).putExtra("NewShoppingList", "")).get();
        // The note and amount are typed before the item is added, so they attach to Milk.
        editor.newItemNoteEdit.setText("2 l");
        editor.newItemAmountEdit.setText("3.50");
        addItem(editor, "Milk");
        editor.newItemAmountEdit.setText("1.20");
        addItem(editor, "Bread");
        // The toggle area of row 1 checks Bread, which shows up as the check mark on the second
        // stored line.
        row(editor, 1).findViewById(R.id.toggleArea).performClick();
        editor.onBackPressed();

        int id = shadowOf(editor).getResultIntent().getIntExtra("note_id", 0);
        TaskNotesDatabase.Note saved = db.new Note().getById(id);
        assertEquals(1, (int) saved.rating);
        // Each line holds the text, the note and the amount, split by tildes; Bread was added
        // without a note, so its middle field is empty.
        assertEquals("Milk~2 l~3.50\n\u2713Bread~~1.20", saved.content);

        NoteEditor reopened = open(new Intent().putExtra("id", id)).get();
        CheckableItem milk = (CheckableItem) reopened.items.get(0);
        assertEquals("2 l", milk.getSecondaryText().toString());
        assertEquals("3.50", milk.getTertiaryText().toString());
        assertTrue(((CheckableItem) reopened.items.get(1)).isChecked());
    }

    @Test
    public void emptyNewNoteIsDiscarded() {
        NoteEditor editor = open(new Intent().putExtra("id", 0)).get();
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // Nothing was typed, so the editor returns RESULT_CANCELED and no row is written.
        assertEquals(0, db.new Note().countAll());
    }

    @Test
    public void importedTextFileBecomesANewNote() throws Exception {
        java.io.File text = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "list.txt");
        // The file is written to the cache directory and passed as a file URI string, so the
        // editor reads real content through that URI.
        java.nio.file.Files.write(text.toPath(), "first line\nsecond line".getBytes("UTF-8"));
        NoteEditor editor = open(new Intent().putExtra("id", 0).putExtra("importedText", "")
                .putExtra("importedTextUri", android.net.Uri.fromFile(text).toString())).get();
        editor.onBackPressed();
        int id = shadowOf(editor).getResultIntent().getIntExtra("note_id", 0);
        assertEquals("first line\nsecond line", db.new Note().getById(id).content);
    }

    @Test
    public void dateAndTimeAreInsertedAtTheCursor() {
        NoteEditor editor = open(new Intent().putExtra("id", 0)).get();
        editor.contentEdit.setText("Due: ");
        editor.contentEdit.setSelection(5);
        editor.findViewById(R.id.btnInsertDateTime).performClick();
        // Confirming the date dialog leads to a time dialog, so each step idles the looper before
        // it takes the latest dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The expected text comes from the same Utility helpers with the same arguments, so the
        // check holds whatever month indexing or locale format they use.
        String expected = Utility.formatDateTime(Utility.createDateTime(2024, 2, 5, 14, 30), editor);
        assertEquals("Due: " + expected, editor.contentEdit.getText().toString());
    }

    @Test
    public void dictationGoesThroughTheSpeechRecogniser() {
        NoteEditor editor = open(new Intent().putExtra("id", 0).putExtra("StartVoiceDictationCheckedList", "")).get();
        // The dictation extra makes the editor launch the recogniser for a result as soon as it
        // opens; the test feeds back one transcript for that same request.
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

        ArrayList<String> heard = new ArrayList<>();
        heard.add("call the plumber");
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals(1, editor.items.size());
        assertEquals("call the plumber", ((TaskItem) editor.items.get(0)).getText().toString());
        // After one transcript is received, the item is added and dictationDisabled is set.
        assertTrue(editor.dictationDisabled);
    }

    @Test
    public void tagsAreChosenForTheStoredNote() {
        NoteEditor editor = open(new Intent().putExtra("id", 0)).get();
        editor.titleEdit.setText("Trip");
        // Choosing tags stores the note first, because TagsActivity gets the new row id through
        // select_tags_for_note.
        shadowOf(editor).clickMenuItem(R.id.action_tags);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(TagsActivity.class.getName(), started.getComponent().getClassName());
        int id = started.getIntExtra("select_tags_for_note", 0);
        assertEquals("Trip", db.new Note().getById(id).title);
    }

    @Test
    public void reminderOpensTheReminderScreenForTheNote() {
        NoteEditor editor = open(new Intent().putExtra("id", 0)).get();
        editor.contentEdit.setText("dentist");
        shadowOf(editor).clickMenuItem(R.id.action_reminder);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(reminderActivity.class.getName(), started.getComponent().getClassName());
        TaskNotesDatabase.Note stored = db.new Note().getById(started.getIntExtra("id", 0));
        assertEquals("dentist", stored.content);
        // The reminder screen gets both the row id and the stored groupUid as note_uid.
        assertEquals(stored.groupUid, started.getStringExtra("note_uid"));
    }

    /**
     * Idling first lets the chooser dialog appear; the second idle runs what the list click
     * posted.
     */
    private void chooseItem(int position) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fontAndSizeAreKeptWithTheNote() {
        NoteEditor editor = open(new Intent().putExtra("id", 0)).get();
        editor.contentEdit.setText("styled");
        shadowOf(editor).clickMenuItem(R.id.action_font);
        chooseItem(0);
        shadowOf(editor).clickMenuItem(R.id.action_font_size);
        // Position 14 of the size list is chosen, and the test expects it to be stored as 24 in
        // archived.
        chooseItem(14);
        editor.onBackPressed();

        TaskNotesDatabase.Note saved = db.new Note().getById(shadowOf(editor).getResultIntent().getIntExtra("note_id", 0));
        // The expected font is the first value the getFonts map iterates, matching the first entry
        // chosen from the font list.
        String firstFont = FontOption.getFonts().values().iterator().next().fontName;
        assertEquals(firstFont, saved.font);
        assertEquals(24, (int) saved.archived);
    }
}
