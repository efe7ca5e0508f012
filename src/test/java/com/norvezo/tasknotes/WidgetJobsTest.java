/*
 * Tests, run under Robolectric, that the app's widgets are configured, redrawn when their note
 * changes, and cleaned up. Every test starts from a new database and creates widgets through the
 * shadow AppWidgetManager. It then drives the real screens: SelectNoteActivity, NoteEditor and
 * TaskNotesActivity. After each step it calls settle so that main-looper and background work can
 * finish. Each test then checks one of two things: the WidgetRecord rows in the database, or the
 * first row that the widget's list service renders. That row is reached by reading, through
 * reflection, the RemoteViews that the shadow last stored for the widget.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Native graphics mode makes the rendered row bitmaps hold real drawn pixels, and both ink and the
 * height comparison depend on those pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    private Application app;
    private TaskNotesDatabase db;
    /**
     * The shadow keeps each widget created here and the RemoteViews last pushed to it, and
     * widgetViews reads those RemoteViews back.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh database for each test.
        TaskNotesApplication.appContext = app;
        // This runs after appContext is set on the line above, so keep that order; every record
        // the tests check is read back through this same instance.
        db = TaskNotesDatabase.createInstance();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    // A note as the editor saves it.
    private TaskNotesDatabase.Note newNote(String title, String content) {
        // Note is an inner class, so each note is bound to the database instance it is created
        // from.
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = content;
        note.lastEditor = "";
        note.deleted = 0xFFFFF59D;
        // The tests look for this exact font colour: ink counts only pixels equal to 0xFF212121.
        note.fontColor = 0xFF212121;
        note.archived = 16;
        note.color = note.attachmentCount = -1;
        note.createdOn = note.modifiedOn = new Date();
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = note.rating = note.checkedList = note.displayMode = 0;
        // create returns the new row id, and that id is kept on the note so that later lookups by
        // note.id find this row.
        note.id = (int) note.create();
        return note;
    }

    /**
     * The looper is idled ten times with a 30 ms sleep each time, which gives threads started by
     * the app about 300 ms to post their results back before the next idle runs them.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
        }
    }

    // The widget's row as the home screen draws it, from the list service the widget names.
    private RemoteViews widgetViews(int widgetId) {
        // widgetInfos is a private map in the shadow, keyed by widget id, and lastRemoteViews is
        // the last RemoteViews that the provider sent for that widget.
        Object info = ((Map) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widgetId);
        return ReflectionHelpers.getField(info, "lastRemoteViews");
    }

    private ImageView widgetRowImage(int widgetId) {
        // mActions is the private list of steps that RemoteViews records; the step that sets the
        // remote adapter intent carries the intent of the list service.
        for (Object action : (List) ReflectionHelpers.getField(widgetViews(widgetId), "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                Intent rows = ReflectionHelpers.getField(action, "mIntent");
                // The list service is built and asked for row 0, as a launcher would ask, so only
                // the first row of the list is ever checked.
                RemoteViews row = Robolectric.setupService(WidgetTextNoteListViewAdapterService.class).onGetViewFactory(rows).getViewAt(0);
                // apply inflates the RemoteViews into real views inside a throwaway parent, so the
                // image view and its drawable can be inspected.
                return row.apply(app, new FrameLayout(app)).findViewById(R.id.widgetNoteImage);
            }
        }
        // null is returned when the widget's RemoteViews set no adapter intent.
        return null;
    }

    // Pixels of the note's font colour.
    private static int ink(Bitmap bitmap) {
        // Only exact matches are counted, so anti-aliased edge pixels are missed; that is why
        // callers only test that the count is above zero.
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == 0xFF212121) count++;
        return count;
    }

    private int configureWidgetFor(TaskNotesDatabase.Note note) {
        // The note argument is not passed on: configure picks whichever note is listed first, so
        // the caller has to make sure that the wanted note is the one at the top.
        return configure(widgets.createWidget(WidgetTextNote.class, R.layout.note_widget), true);
    }

    // The configure screen for a widget: pick the listed note (or keep the one restored), confirm.
    private int configure(int widgetId, boolean pickNote) {
        // The widget id extra tells the configure screen which widget it is setting up.
        Intent configure = new Intent(app, SelectNoteActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SelectNoteActivity screen = Robolectric.buildActivity(SelectNoteActivity.class, configure).setup().get();
        // The screen is allowed to settle so that its note list is filled before row 0 is read.
        settle();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        if (pickNote) list.getChildAt(0).findViewById(R.id.txtTitle).performClick();
        screen.findViewById(R.id.confirm_button).performClick();
        settle();
        // A widget configure screen has to finish with RESULT_OK and the same widget id, because
        // otherwise the launcher discards the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return widgetId;
    }

    @Test
    public void configuredWidgetShowsTheNoteAndFollowsItsEdits() {
        TaskNotesDatabase.Note note = newNote("Groceries", "milk and bread");
        int widgetId = configureWidgetFor(note);
        // The configure step must leave a record that links this widget id to the note it picked.
        assertEquals(note.id, db.new WidgetRecord().getByWidgetId(widgetId).noteId);
        Bitmap shown = ((BitmapDrawable) widgetRowImage(widgetId).getDrawable()).getBitmap();
        // At least one pixel in the font colour shows that the note's text was drawn into the row.
        assertTrue(ink(shown) > 0);

        // The note is edited and saved in the editor: the widget is drawn again.
        RemoteViews drawn = widgetViews(widgetId);
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, new Intent(app, NoteEditor.class).putExtra("id", note.id)).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.edtContent)).setText("milk and bread\neggs\nbutter");
        // Pressing back is the save path here; no save button is used.
        editor.onBackPressed();
        settle();
        // A different RemoteViews object shows that the provider pushed a new update after the
        // save.
        assertNotSame(drawn, widgetViews(widgetId));
        Bitmap edited = ((BitmapDrawable) widgetRowImage(widgetId).getDrawable()).getBitmap();
        // The content grows from one line to three, so the rendered row must be taller than the
        // first one.
        assertTrue(edited.getHeight() > shown.getHeight());
    }

    @Test
    public void configureScreenAsksForTheAppPasswordBeforeListingNotes() {
        newNote("Diary", "secret");
        // Settings2 is read as a raw list, so its first row is cast, changed and written back
        // before the screen opens.
        TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
        settings.usePassword = 1;
        settings.saveUpdated();
        Intent configure = new Intent(app, SelectNoteActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        SelectNoteActivity screen = Robolectric.buildActivity(SelectNoteActivity.class, configure).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // While the password is pending the list has no adapter, so no note is shown.
        assertNull(list.getAdapter());
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(loginActivity.class.getName(), login.getComponent().getClassName());
        // This simulates a successful login returning to the configure screen.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);
        settle();
        // After login the single note saved above is listed.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void reopenedConfigureScreenKeepsTheWidgetsNote() {
        TaskNotesDatabase.Note note = newNote("Groceries", "milk");
        int widgetId = configureWidgetFor(note);
        newNote("Tasks", "call");
        // A second note now exists, so keeping the original note without picking shows that the
        // screen restored the widget's own note instead of defaulting to the first in the list.
        configure(widgetId, false);
        assertEquals(note.id, db.new WidgetRecord().getByWidgetId(widgetId).noteId);
    }

    @Test
    public void widgetOfADeletedNoteShowsTheDeletedNoteImage() {
        TaskNotesDatabase.Note note = newNote("Groceries", "milk");
        int widgetId = configureWidgetFor(note);
        // Deleted in the editor: gone for good.
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, new Intent(app, NoteEditor.class).putExtra("id", note.id)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // getCreatedFromResId tells which drawable resource the row image was loaded from.
        assertEquals(R.drawable.note_deleted_permanently, shadowOf(widgetRowImage(widgetId).getDrawable()).getCreatedFromResId());

        // Deleted from the main screen's selection: in the trash.
        widgetId = configureWidgetFor(newNote("Tasks", "call"));
        new PreferencesHelper(app).setFirstTimeLaunch(false);
        TaskNotesActivity main = Robolectric.buildActivity(TaskNotesActivity.class).setup().get();
        settle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Robolectric does not lay out the list on its own; without this measure and layout,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // A long press on the title starts selection, and the delete menu item then acts on that
        // selection.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtTitle).performLongClick();
        shadowOf(main).clickMenuItem(R.id.menu_delete_selected);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A note sent to the trash shows a different image (gone2) from one deleted for good.
        assertEquals(R.drawable.gone2, shadowOf(widgetRowImage(widgetId).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletingTheWidgetRemovesItsRecord() {
        int widgetId = configureWidgetFor(newNote("Groceries", "milk"));
        // The broadcast is aimed at the provider in the way the system reports that a widget was
        // removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WidgetTextNote.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        settle();
        assertNull(db.new WidgetRecord().getByWidgetId(widgetId));
    }

    @Test
    public void pinningFromTheMainMenuOpensTheNotePickerForTheNewWidget() {
        // Without pin support, the main menu's pin action would take another path and the picker
        // would not open.
        widgets.setRequestPinAppWidgetSupported(true);
        TaskNotesActivity main = Robolectric.buildActivity(TaskNotesActivity.class).setup().get();
        settle();
        // Activities started while the main screen was built are cleared, so the next started
        // activity is the one the pin action opened.
        shadowOf(app).clearNextStartedActivities();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.pinAsNoteWidget));
        settle();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectNoteActivity.class.getName(), picker.getComponent().getClassName());
        // A positive id shows that a widget id was allocated for the pinned widget.
        assertTrue(picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) > 0);

        // Pinned from a note's menu, the new widget is linked to that note.
        TaskNotesDatabase.Note note = newNote("Groceries", "milk");
        Utility.showWidgetTitle(main, note.id);
        settle();
        List<TaskNotesDatabase.WidgetRecord> records = db.new WidgetRecord().getByNoteId(note.id);
        assertEquals(1, records.size());
        // The shadow hands out increasing widget ids, so a larger id shows that a new widget was
        // made for this note rather than the picker's widget being reused.
        assertTrue(records.get(0).widgetId > picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    // The main screen opened by a tap on a widget's button.
    private Intent mainOpenedBy(Class<? extends AppWidgetProvider> provider, int layout, int button) {
        // getViewFor returns the inflated widget view, and clicking the button fires its pending
        // intent, which starts the main screen.
        int widgetId = widgets.createWidget(provider, layout);
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    // The editor that the main screen opens for that tap.
    private Intent editorOpenedBy(Intent main) {
        Robolectric.buildActivity(TaskNotesActivity.class, main).setup();
        settle();
        Intent editor;
        // The main screen may start other activities first, so entries are skipped until the
        // editor intent is found.
        do {
            editor = shadowOf(app).getNextStartedActivity();
        } while (editor.getComponent() == null || !editor.getComponent().getClassName().equals(NoteEditor.class.getName()));
        // An id of 0 asks the editor for a new note instead of an existing one.
        assertEquals(0, editor.getIntExtra("id", -1));
        return editor;
    }

    @Test
    public void quickCreateButtonsOpenANewNoteOfTheirKind() {
        Intent text = mainOpenedBy(WidgetAllInOneActivity.class, R.layout.widget_all_in_one_activity, R.id.new_text_note);
        Intent list = mainOpenedBy(WidgetAllInOneActivity.class, R.layout.widget_all_in_one_activity, R.id.new_checked_list);
        Intent voiceText = mainOpenedBy(WidgetAllInOneActivity.class, R.layout.widget_all_in_one_activity, R.id.new_voice_text_note);
        Intent voiceList = mainOpenedBy(WidgetAllInOneActivity.class, R.layout.widget_all_in_one_activity, R.id.new_voice_checked_list);
        // The one-button widgets open the main screen the same way.
        assertTrue(text.filterEquals(mainOpenedBy(WidgetNewTextNoteActivity.class, R.layout.widget_new_text_note, R.id.widget_layout)));
        assertTrue(list.filterEquals(mainOpenedBy(WidgetNewCheckedListActivity.class, R.layout.widget_new_checked_list, R.id.widget_layout)));
        assertTrue(voiceText.filterEquals(mainOpenedBy(WidgetNewVoiceTextNoteActivity.class, R.layout.widget_new_voice_text_note, R.id.widget_layout)));
        assertTrue(voiceList.filterEquals(mainOpenedBy(WidgetNewVoiceCheckedListActivity.class, R.layout.widget_new_voice_checked_list, R.id.widget_layout)));

        Intent editor = editorOpenedBy(text);
        // A plain text note carries neither the checked-list flag nor the dictation flag.
        assertTrue(!editor.hasExtra("NewCheckedList") && !editor.hasExtra("StartVoiceDictation"));
        assertTrue(editorOpenedBy(list).hasExtra("NewCheckedList"));
        assertTrue(editorOpenedBy(voiceText).hasExtra("StartVoiceDictation"));
        assertTrue(editorOpenedBy(voiceList).hasExtra("StartVoiceDictationCheckedList"));
    }
}
