package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

// The main screen's jobs, each run the way a user does: start the screen, tap, read what shows.
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private TaskNotesDatabase db;
    private ActivityController<TaskNotesActivity> controller;

    @Before
    public void setUp() {
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        db = TaskNotesDatabase.createInstance();
        Utility.cachedItems = null;
        Utility.selectedFilters = null;
        Utility.excludedFilters = null;
        Utility.cache = null;
        Utility.dirty = false;
        new PreferencesHelper(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
    }

    @After
    public void tearDown() {
        db.close();
    }

    // A note as the editor leaves it.
    private TaskNotesDatabase.Note newNote(String title, String content) {
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = content;
        note.lastEditor = "";
        note.font = "";
        note.createdOn = note.modifiedOn = new Date();
        note.deleted = 0xFFFFFFFF;
        note.fontColor = 0xFF000000;
        note.archived = 18;
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = note.checkedList = note.rating = note.groupId2 = 0;
        note.id = (int) note.create();
        return note;
    }

    private TaskNotesDatabase.Settings2 settings() {
        return (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
    }

    // Lets the screen's background loads finish and their results reach the main thread.
    private static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private TaskNotesActivity startScreen(Intent intent) {
        controller = Robolectric.buildActivity(TaskNotesActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private TaskNotesActivity startScreen() {
        return startScreen(new Intent(RuntimeEnvironment.getApplication(), TaskNotesActivity.class));
    }

    private static int shownNotes(TaskNotesActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheNotesOrTheEmptyState() {
        TaskNotesActivity empty = startScreen();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_note_items).getVisibility());
        controller.pause().stop().destroy();

        newNote("Shopping", "milk");
        newNote("Work", "report");
        TaskNotesActivity screen = startScreen();
        assertEquals(2, shownNotes(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_note_items).getVisibility());
    }

    @Test
    public void startGoesThroughThePasswordLock() {
        newNote("Secret", "text");
        TaskNotesDatabase.Settings2 settings = settings();
        settings.usePassword = 1;
        settings.saveUpdated();
        TaskNotesActivity screen = startScreen();
        ShadowActivity.IntentForResult lock = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(loginActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(0, shownNotes(screen));

        shadowOf(screen).receiveResult(lock.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, shownNotes(screen));

        TaskNotesActivity again = startScreen();
        ShadowActivity.IntentForResult lock2 = shadowOf(again).getNextStartedActivityForResult();
        shadowOf(again).receiveResult(lock2.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ExitActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void fabMenuStartsEachKindOfNote() {
        TaskNotesActivity screen = startScreen();
        screen.findViewById(R.id.fabAdd).performClick();
        for (int id : new int[]{R.id.fabCardFourth, R.id.fabCardFifth, R.id.fabCardThird, R.id.fabCardBottom}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        screen.findViewById(R.id.fabCardBottom).performClick();
        ShadowActivity.IntentForResult note = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NoteEditor.class.getName(), note.intent.getComponent().getClassName());
        assertEquals(0, note.intent.getIntExtra("id", -1));
        assertEquals(Utility.newNoteRequestCode, note.requestCode);

        screen.findViewById(R.id.fabAdd).performClick();
        screen.findViewById(R.id.fabCardThird).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivityForResult().intent.hasExtra("NewCheckedList"));
        screen.findViewById(R.id.fabAdd).performClick();
        screen.findViewById(R.id.fabCardFifth).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivityForResult().intent.hasExtra("NewShoppingList"));
        screen.findViewById(R.id.fabAdd).performClick();
        screen.findViewById(R.id.ivNote).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivityForResult().intent.hasExtra("StartVoiceDictation"));

        // A reminder of its own: an empty note is made and the reminder screen opens on it.
        screen.findViewById(R.id.fabAdd).performClick();
        screen.findViewById(R.id.fabCardFourth).performClick();
        ShadowActivity.IntentForResult reminder = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(reminderActivity.class.getName(), reminder.intent.getComponent().getClassName());
        assertNotNull(db.new Note().getById(reminder.intent.getIntExtra("id", 0)));
    }

    @Test
    public void noteMadeInTheEditorShowsInTheList() {
        newNote("First", "a");
        TaskNotesActivity screen = startScreen();
        assertEquals(1, shownNotes(screen));
        screen.findViewById(R.id.fabAdd).performClick();
        screen.findViewById(R.id.fabCardBottom).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();

        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, started.intent).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.edtTitle)).setText("Second");
        ((android.widget.EditText) editor.findViewById(R.id.edtContent)).setText("bread");
        editor.onBackPressed();
        settle();
        shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertEquals(2, shownNotes(screen));
    }

    @Test
    public void drawerOpensTheOtherScreens() {
        TaskNotesActivity screen = startScreen();
        shadowOf(screen).clickMenuItem(R.id.action_open_drawer);
        androidx.drawerlayout.widget.DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        com.google.android.material.navigation.NavigationView nav = screen.findViewById(R.id.nav_view);
        int[][] items = {{R.id.trashcan}, {R.id.archive}, {R.id.lockedNotes}, {R.id.labels}, {R.id.settings}, {R.id.changeTheme}, {R.id.about}, {R.id.askQuestion}, {R.id.translate}};
        Class[] screens = {trashActivity.class, ArchiveActivity.class, LockedActivity.class, TagsActivity.class, settingsActivityNew.class, ThemesActivity.class, AboutActivity.class, EmailActivity.class, HelpUsTranslateActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i][0], 0);
            Intent started = nextStarted(screen);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
