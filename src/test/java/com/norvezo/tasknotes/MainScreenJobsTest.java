/*
 * Drives the app's main notes screen end to end under Robolectric, one test per job a user does:
 * start it, tap, then read what it shows or what it started. Each test seeds rows through the
 * shared database helpers (newNote, settings), then starts the activity with startScreen, which
 * runs the lifecycle and settles. It acts through clicks, menu items, dialogs and popups, then
 * checks the list count, the card texts, the intents the screen started, or the stored rows. setUp
 * swaps the RxJava IO scheduler for a trampoline, clears static Utility state and points the
 * update check at a local server. tearDown undoes all of this after every test.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

// The main screen's jobs, each run the way a user does: start the screen, tap, read what shows.
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Made fresh by createInstance in every setUp and closed in tearDown. Tests seed rows through
     * it before starting a screen and read rows back afterwards to check what the screen stored.
     */
    private TaskNotesDatabase db;
    /**
     * Overwritten by every startScreen call, so it always holds the most recent screen. Earlier
     * screens of the same test are not torn down through it.
     */
    private ActivityController<TaskNotesActivity> controller;
    // The update check of every start asks this local server (it has no update file unless a test
    // writes one).
    private localserver.VersionFileServer updates;
    /**
     * Temporary folder that the update server serves from. Only the rating test writes version.txt
     * into it, and tearDown deletes that file before the folder, because a folder is only removed
     * once it is empty.
     */
    private java.io.File updateFolder;

    @Before
    public void setUp() {
        // Set before the database is created or any screen starts, so code that reads this static
        // context gets the Robolectric application.
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        // The background work runs at once, so none of it outlives its test; its results still
        // arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Created after the scheduler swap, so any IO work started while opening the database also
        // runs at once.
        db = TaskNotesDatabase.createInstance();
        // These statics outlive a single test, so each is cleared to keep one test's cached list,
        // filters, cache or dirty flag from shaping the next test's screen.
        Utility.cachedItems = null;
        Utility.selectedFilters = null;
        Utility.excludedFilters = null;
        Utility.cache = null;
        Utility.dirty = false;
        // Marks the first launch as done, so every start in these tests takes the path of a
        // returning user.
        new PreferencesHelper(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        try {
            // An IOException is wrapped in an AssertionError, so setUp needs no checked exception
            // and the test fails at once when the folder or server cannot be made.
            updateFolder = java.nio.file.Files.createTempDirectory("updates").toFile();
            updates = localserver.VersionFileServer.start(updateFolder);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Written with commit, which saves before it returns, so the URL is in place before any
        // screen starts and runs its update check.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("update_check_url", updates.address() + "version.txt").commit();
    }

    @After
    public void tearDown() {
        // Stops the server first, then removes the file and the folder it served. The folder
        // delete only succeeds once version.txt is gone.
        updates.stop();
        new java.io.File(updateFolder, "version.txt").delete();
        updateFolder.delete();
        // Closing the database and resetting the RxJava hooks keeps the trampoline scheduler and
        // the open database from leaking into later tests.
        db.close();
        RxJavaPlugins.reset();
    }

    // A note as the editor leaves it.
    private TaskNotesDatabase.Note newNote(String title, String content) {
        // Note is an inner class of the database helper, so each row object is created through
        // this test's db instance.
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = content;
        note.lastEditor = "";
        note.font = "";
        // Both dates share one Date object. The calendar test later gives createdOn a new Date of
        // its own and writes the row again.
        note.createdOn = note.modifiedOn = new Date();
        note.deleted = 0xFFFFFFFF;
        note.fontColor = 0xFF000000;
        note.archived = 18;
        note.color = -1;
        // Everything the list and the menus test for is set to a fixed value. alarmId is 0 here,
        // which is why the reminders view later lists none of these notes.
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = note.checkedList = note.rating = note.groupId2 = 0;
        // create returns the new row id as a long. It is stored as int, and tests compare it with
        // the int id extras of started intents.
        note.id = (int) note.create();
        return note;
    }

    private TaskNotesDatabase.Settings2 settings() {
        // Reads every settings row and takes the first; with no rows, get(0) throws. Tests change
        // the returned object and call saveUpdated before startScreen, so the new screen reads the
        // change.
        return (TaskNotesDatabase.Settings2) db.new Settings2().loadAll().get(0);
    }

    // Lets the screen's background loads finish and their results reach the main thread.
    private static void settle() {
        // Thirty rounds of running the main looper's due tasks and then sleeping 15 ms, about 450
        // ms at most. The sleeps let work on other threads post to the main looper before the next
        // round. An interrupt ends the wait early.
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
        // setup runs create, start, resume and makes the activity visible, so the screen is as a
        // user first sees it before settle lets its loads land.
        controller = Robolectric.buildActivity(TaskNotesActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private TaskNotesActivity startScreen() {
        // A plain start: an intent aimed at the screen with no extras, as from the launcher.
        return startScreen(new Intent(RuntimeEnvironment.getApplication(), TaskNotesActivity.class));
    }

    private static int shownNotes(TaskNotesActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Counts adapter items only while the list is visible. A hidden list, such as in the
        // groups view, or one with no adapter yet counts as 0, so the empty state also reads as
        // zero notes.
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    // The next screen started for a result, passing over the system's permission requests.
    private static ShadowActivity.IntentForResult nextScreen(Activity activity) {
        // Robolectric records a permission request as a started-for-result intent with the
        // REQUEST_PERMISSIONS action and no component. The loop drops those and returns the first
        // real screen, or null once the queue is empty.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started != null && started.intent.getComponent() == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    private static Intent nextStarted(Activity activity) {
        // Each call takes one intent off the shadow's queue, so calling again walks on to the next
        // one started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheNotesOrTheEmptyState() {
        // With no notes, the empty-state view shows. The screen is then driven through pause, stop
        // and destroy before notes are added for the second start.
        TaskNotesActivity empty = startScreen();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_note_items).getVisibility());
        controller.pause().stop().destroy();

        newNote("Shopping", "milk");
        newNote("Work", "report");
        TaskNotesActivity screen = startScreen();
        // Two seeded notes give two adapter items, and the empty-state view is hidden.
        assertEquals(2, shownNotes(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_note_items).getVisibility());
    }

    @Test
    public void startGoesThroughThePasswordLock() {
        newNote("Secret", "text");
        TaskNotesDatabase.Settings2 settings = settings();
        // The password flag is saved before the start, so the screen's first started-for-result
        // intent is the login screen, and no notes are listed until it answers.
        settings.usePassword = 1;
        settings.saveUpdated();
        TaskNotesActivity screen = startScreen();
        ShadowActivity.IntentForResult lock = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(loginActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(0, shownNotes(screen));

        // A RESULT_OK from the login screen, followed by settle, lets the list load its one note.
        shadowOf(screen).receiveResult(lock.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, shownNotes(screen));

        TaskNotesActivity again = startScreen();
        ShadowActivity.IntentForResult lock2 = shadowOf(again).getNextStartedActivityForResult();
        // A cancelled login makes the screen start ExitActivity instead of showing the notes.
        shadowOf(again).receiveResult(lock2.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ExitActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void fabMenuStartsEachKindOfNote() {
        TaskNotesActivity screen = startScreen();
        // One tap on the add button shows all four cards of the add menu.
        screen.findViewById(R.id.fabAdd).performClick();
        for (int id : new int[]{R.id.fabCardFourth, R.id.fabCardFifth, R.id.fabCardThird, R.id.fabCardBottom}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        screen.findViewById(R.id.fabCardBottom).performClick();
        ShadowActivity.IntentForResult note = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NoteEditor.class.getName(), note.intent.getComponent().getClassName());
        // A default of -1 tells a missing id apart from the 0 that marks a new note, and the
        // request code shows the result will come back as a new note.
        assertEquals(0, note.intent.getIntExtra("id", -1));
        assertEquals(Utility.newNoteRequestCode, note.requestCode);

        screen.findViewById(R.id.fabAdd).performClick();
        screen.findViewById(R.id.fabCardThird).performClick();
        // The checked-list, shopping-list and dictation cards are told apart only by whether their
        // extra is present; the extra values are not checked.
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
        // getById finds a row for the id handed to the reminder screen, so the empty note was
        // stored before that screen started.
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

        // The editor is built from the very intent the main screen started, so it sees the same id
        // 0 and request extras as it would on a device.
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, started.intent).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.edtTitle)).setText("Second");
        ((android.widget.EditText) editor.findViewById(R.id.edtContent)).setText("bread");
        // Back in the editor saves the note and sets its result. settle lets the save finish, then
        // the code and data are passed to the main screen as the system would pass them.
        editor.onBackPressed();
        settle();
        shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertEquals(2, shownNotes(screen));

        // The save leaves the calendar tab working.
        screen.findViewById(R.id.home_calendar_lay).performClick();
        settle();
        assertTrue(screen.findViewById(R.id.calendarRoot).isShown());
    }

    @Test
    public void drawerOpensTheOtherScreens() {
        TaskNotesActivity screen = startScreen();
        // The drawer slides open over time. Each round advances the main looper clock by 20 ms and
        // draws the whole window onto an offscreen 480 by 800 bitmap, because the drawer's settle
        // step runs during drawing. At most 30 rounds are tried.
        shadowOf(screen).clickMenuItem(R.id.action_open_drawer);
        androidx.drawerlayout.widget.DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30 && !drawer.isDrawerOpen(androidx.core.view.GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        com.google.android.material.navigation.NavigationView nav = screen.findViewById(R.id.nav_view);
        // Two parallel arrays: items[i] is the drawer entry and screens[i] the activity it must
        // start. Each items entry has one element, and only [0] is read.
        int[][] items = {{R.id.trashcan}, {R.id.archive}, {R.id.lockedNotes}, {R.id.labels}, {R.id.settings}, {R.id.changeTheme}, {R.id.about}, {R.id.askQuestion}, {R.id.translate}};
        Class[] screens = {trashActivity.class, ArchiveActivity.class, LockedActivity.class, TagsActivity.class, settingsActivityNew.class, ThemesActivity.class, AboutActivity.class, EmailActivity.class, HelpUsTranslateActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each entry's action starts one activity. nextStarted takes exactly that one off the
            // queue, so every assertion sees the intent of its own entry.
            nav.getMenu().performIdentifierAction(items[i][0], 0);
            Intent started = nextStarted(screen);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    private static android.app.Dialog latestDialog() {
        // The dialog Robolectric saw shown last in the process, whatever screen showed it.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static String shownTitles(TaskNotesActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        StringBuilder titles = new StringBuilder();
        // Measuring and laying out the list at 480 by 4000 px makes the RecyclerView create
        // holders for the cards that fit. The text of each child card is then joined, and cards
        // are split by '|'. For example, two cards showing "Alpha" and "a", then "Beta" and "b",
        // give "Alpha a |Beta b |".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            collectTexts(list.getChildAt(i), titles);
            titles.append('|');
        }
        return titles.toString();
    }

    private static View withText(View view, String text) {
        // Matches only a TextView whose whole text equals the given string; contentEquals compares
        // character by character, so spanned text also matches. The search is depth first and
        // returns the first hit, or null.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Only visible TextViews add their text, each followed by a space. A hidden ViewGroup is
        // still walked, so visible TextViews inside it are still collected.
        if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((android.widget.TextView) view).getText()).append(' ');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void searchNarrowsTheListAndNoMatchShowsTheEmptyState() {
        newNote("Shopping", "milk");
        newNote("Work", "report");
        TaskNotesActivity screen = startScreen();
        // The search action shows the bottom panel, and tvTopNote is the field the query is typed
        // into.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomPanel).getVisibility());
        android.widget.EditText search = screen.findViewById(R.id.tvTopNote);
        search.setText("milk");
        // Moves the main looper clock 500 ms ahead, so tasks posted with a delay of up to that
        // long run. settle then lets the filtered load reach the list.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
        assertEquals(1, shownNotes(screen));
        assertTrue(shownTitles(screen).contains("Shopping"));

        search.setText("nothing like it");
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
        // A query that matches no note leaves no items and brings back the empty-state view.
        assertEquals(0, shownNotes(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_note_items).getVisibility());
    }

    @Test
    public void tagFilterShowsOnlyTaggedNotes() {
        TaskNotesDatabase.Note tagged = newNote("Tagged", "a");
        newNote("Plain", "b");
        // The tag is stored, then read back from the database for its uid. The link uses the
        // note's groupUid as stored, because newNote never sets it on the object in memory.
        TaskNotesDatabase.TagRecord tag = db.new TagRecord();
        tag.name = "home";
        tag.createLocal();
        TaskNotesDatabase.NoteTag link = db.new NoteTag();
        link.noteUid = db.new Note().getById(tagged.id).groupUid;
        link.tagUid = ((TaskNotesDatabase.TagRecord) db.new TagRecord().getAll().get(0)).uid;
        link.deleted = 0;
        link.insertNew();
        TaskNotesActivity screen = startScreen();
        assertEquals(2, shownNotes(screen));

        shadowOf(screen).clickMenuItem(R.id.menu_tag_filter);
        ShadowActivity.IntentForResult tags = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TagsActivity.class.getName(), tags.intent.getComponent().getClassName());
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        picked.add(link.tagUid);
        // The tag screen's answer is faked with the one picked uid under the key the main screen
        // reads. Only the tagged note then stays, and one filter chip appears.
        shadowOf(screen).receiveResult(tags.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_tag_uids_for_filter", picked));
        settle();
        assertEquals(1, shownNotes(screen));
        assertTrue(shownTitles(screen).contains("Tagged"));
        android.widget.LinearLayout chips = screen.findViewById(R.id.chip_container);
        assertEquals(1, chips.getChildCount());
    }

    @Test
    public void sortDialogReordersTheList() {
        newNote("Beta", "b");
        newNote("Alpha", "a");
        TaskNotesActivity screen = startScreen();
        shadowOf(screen).clickMenuItem(R.id.action_sort_menu);
        // Title sort, ascending, confirmed through the dialog. It must be saved as "title", and
        // put Alpha above Beta even though Beta was made first.
        android.app.Dialog sort = latestDialog();
        ((com.google.android.material.chip.Chip) sort.findViewById(R.id.chipTitle)).setChecked(true);
        ((android.widget.CheckBox) sort.findViewById(R.id.chkSortDesc)).setChecked(false);
        sort.findViewById(R.id.isConfirm).performClick();
        settle();
        assertEquals("title", settings().sortSetting);
        String titles = shownTitles(screen);
        assertTrue(titles, titles.indexOf("Alpha") < titles.indexOf("Beta"));
    }

    @Test
    public void viewDialogSwitchesTheViewMode() {
        newNote("One", "a");
        TaskNotesActivity screen = startScreen();
        // Each pair holds the chip's id name, turned into its int by getIdentifier, and the
        // viewSetting value that choosing it must store.
        String[][] modes = {{"listView", "ListView"}, {"tilesView", "TilesView"}, {"photoTilesView", "PhotoTilesView"},
                {"smallTilesView", "SmallTilesView"}, {"bigTilesView", "BigTilesView"}, {"photoContentView", "PhotoContentView"},
                {"fullView", "FullView"}, {"smartPhotoView", "SmartPhotoView"}};
        for (String[] mode : modes) {
            shadowOf(screen).clickMenuItem(R.id.action_view_options_menu);
            android.app.Dialog view = latestDialog();
            int chip = screen.getResources().getIdentifier(mode[0], "id", screen.getPackageName());
            ((com.google.android.material.chip.Chip) view.findViewById(chip)).setChecked(true);
            view.findViewById(R.id.isConfirm).performClick();
            settle();
            assertEquals(mode[1], settings().viewSetting);
            // The mode name is the failure message, so a failing mode names itself. Each of these
            // views must still list the one note.
            assertEquals(mode[1], 1, shownNotes(screen));
        }
        // The reminders view lists only notes with a reminder.
        shadowOf(screen).clickMenuItem(R.id.action_view_options_menu);
        ((com.google.android.material.chip.Chip) latestDialog().findViewById(R.id.remindersView)).setChecked(true);
        latestDialog().findViewById(R.id.isConfirm).performClick();
        settle();
        assertEquals(0, shownNotes(screen));
        shadowOf(screen).clickMenuItem(R.id.action_view_options_menu);
        android.app.Dialog view = latestDialog();
        ((com.google.android.material.chip.Chip) view.findViewById(R.id.groupsView)).setChecked(true);
        view.findViewById(R.id.isConfirm).performClick();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_view_expandable_items).getVisibility());
    }

    @Test
    public void calendarTabShowsTheNotesOfThePickedDay() {
        newNote("Today", "a");
        TaskNotesDatabase.Note old = newNote("Last year", "b");
        // 400 days in milliseconds is 400 × 24 × 3600 × 1000 = 34,560,000,000, past the int range,
        // so the long literal 400L keeps the product from overflowing. updateRow stores the older
        // date.
        old.createdOn = new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000);
        old.updateRow();
        TaskNotesActivity screen = startScreen();
        assertEquals(2, shownNotes(screen));
        ((android.view.ViewGroup) screen.findViewById(R.id.home_calendar_lay)).performClick();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.calendarRoot).getVisibility());
        assertEquals(1, shownNotes(screen));
        assertTrue(shownTitles(screen).contains("Today"));
    }

    // The card of the note at this list position, laid out so it can be tapped.
    private static View card(TaskNotesActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Same layout pass as shownTitles, then the title view of the card at that adapter
        // position. A position that was not laid out has no holder, and the call throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtTitle);
    }

    // The list position of the card that shows this title.
    private static int positionOf(TaskNotesActivity screen, String title) {
        // split takes a regular expression, so the bar is escaped. The card index counts as the
        // list position, the match is by substring, and -1 means no card holds the title.
        String[] cards = shownTitles(screen).split("\\|");
        for (int i = 0; i < cards.length; i++) {
            if (cards[i].contains(title)) return i;
        }
        return -1;
    }

    private static void confirmLatestDialog() {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void tappingANoteOpensItInTheEditor() {
        TaskNotesDatabase.Note note = newNote("Shopping", "milk");
        TaskNotesActivity screen = startScreen();
        // Tapping a card's title opens that note in the editor, with its id and the modeDouble
        // request code.
        card(screen, 0).performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NoteEditor.class.getName(), open.intent.getComponent().getClassName());
        assertEquals((int) note.id, open.intent.getIntExtra("id", 0));
        assertEquals(Utility.modeDouble, open.requestCode);
    }

    @Test
    public void deletingASelectionMovesExactlyThoseNotesToTrash() {
        newNote("Keep", "a");
        newNote("Drop one", "b");
        newNote("Drop two", "c");
        TaskNotesActivity screen = startScreen();
        // Two long presses select two cards, and card lays the list out again before each one. The
        // confirmed delete then leaves only "Keep" listed.
        card(screen, positionOf(screen, "Drop one")).performLongClick();
        card(screen, positionOf(screen, "Drop two")).performLongClick();
        assertEquals(2, screen.selectedCount);
        shadowOf(screen).clickMenuItem(R.id.menu_delete_selected);
        confirmLatestDialog();
        assertEquals(1, shownNotes(screen));
        // The trash must hold exactly the two dropped notes. Their order is not checked, so the
        // titles are joined and searched.
        java.util.List trashed = db.new Note().loadDeletedNotes("title", false).taskList;
        assertEquals(2, trashed.size());
        String titles = ((TaskNotesDatabase.Note) trashed.get(0)).title + ((TaskNotesDatabase.Note) trashed.get(1)).title;
        assertTrue(titles.contains("Drop one") && titles.contains("Drop two"));
    }

    @Test
    public void closedSelectionIsForgottenAndSelectAllTakesEveryNote() {
        TaskNotesDatabase.Note vet = newNote("Vet visit", "a");
        TaskNotesDatabase.Note dentist = newNote("Dentist", "b");
        TaskNotesActivity screen = startScreen();
        card(screen, positionOf(screen, "Vet visit")).performLongClick();
        // Back closes the selection. The reminder action afterwards carries Dentist's id alone,
        // which shows the earlier Vet visit pick was forgotten.
        screen.onBackPressed();
        settle();
        card(screen, positionOf(screen, "Dentist")).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_set_reminder);
        assertEquals((int) dentist.id, nextScreen(screen).intent.getIntExtra("id", 0));
        // Closing the selection through its menu item also forgets it, so the next pick, Vet
        // visit, is the one handed on.
        shadowOf(screen).clickMenuItem(R.id.action_close_selection);
        settle();
        card(screen, positionOf(screen, "Vet visit")).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_set_reminder);
        assertEquals((int) vet.id, nextScreen(screen).intent.getIntExtra("id", 0));

        // While a note is selected, the options menu has Select all. It takes both notes, and
        // deleting them empties the list.
        assertNotNull(screen.optionsMenu.findItem(R.id.menuSelectAll));
        shadowOf(screen).clickMenuItem(R.id.menuSelectAll);
        assertEquals(2, screen.selectedCount);
        shadowOf(screen).clickMenuItem(R.id.menu_delete_selected);
        confirmLatestDialog();
        assertEquals(0, shownNotes(screen));
    }

    @Test
    public void pinAndUnpinMoveTheNoteToTheTopAndBack() {
        newNote("Alpha", "a");
        newNote("Beta", "b");
        TaskNotesDatabase.Settings2 settings = settings();
        // Title order, ascending, is saved before the start, so Alpha is first and Beta is at
        // position 1 before any pin.
        settings.sortSetting = "title";
        settings.sortDesc = 0;
        settings.saveUpdated();
        TaskNotesActivity screen = startScreen();
        assertEquals(0, positionOf(screen, "Alpha"));
        card(screen, 1).performLongClick();
        // Pinning Beta, once confirmed, moves it to position 0 ahead of Alpha. The list texts are
        // the failure message.
        shadowOf(screen).clickMenuItem(R.id.menu_pin_note);
        confirmLatestDialog();
        assertEquals(shownTitles(screen), 0, positionOf(screen, "Beta"));

        card(screen, 0).performLongClick();
        // The item with id menu_delete_note_confirm, once confirmed on the pinned Beta, puts Alpha
        // back at position 0.
        shadowOf(screen).clickMenuItem(R.id.menu_delete_note_confirm);
        confirmLatestDialog();
        assertEquals(shownTitles(screen), 0, positionOf(screen, "Alpha"));
    }

    @Test
    public void archiveHasAnUndo() {
        newNote("Alpha", "a");
        newNote("Beta", "b");
        // No start-up backup offer: its snackbar would take the undo snackbar's place.
        TaskNotesDatabase.Settings2 settings = settings();
        settings.autoBackupDoNotAskAgain = 1;
        settings.saveUpdated();
        TaskNotesActivity screen = startScreen();
        // Archiving the first card leaves one note listed and one archived row in the database.
        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_archive_selected);
        settle();
        assertEquals(1, shownNotes(screen));
        assertEquals(1, db.new Note().countArchived());
        View undo = null;
        // The undo snackbar appears after a delay. Each of up to 100 rounds moves the looper clock
        // 100 ms, about ten seconds in all, and looks for a view whose text is exactly the UNDO
        // string.
        for (int i = 0; i < 100 && undo == null; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            undo = withText(screen.getWindow().getDecorView(), screen.getString(R.string.UNDO));
        }
        // Undo brings the archived note back to the list and leaves no archived row.
        undo.performClick();
        settle();
        assertEquals(2, shownNotes(screen));
        assertEquals(0, db.new Note().countArchived());
    }

    @Test
    public void duplicateAndCopy() {
        newNote("Shopping", "milk");
        TaskNotesActivity screen = startScreen();
        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_copy_note);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) screen.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy action puts the note on the clipboard, and the first clip item's text includes
        // its content.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("milk"));

        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_duplicate_note);
        // A confirmed duplicate adds a second note to the list.
        confirmLatestDialog();
        assertEquals(2, shownNotes(screen));
    }

    // The intent handed to the app chooser last.
    private static Intent chosen(Activity activity) {
        // Takes started intents off the queue until a chooser appears, dropping any before it. It
        // returns the intent the chooser wraps in EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = nextStarted(activity);
        }
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAndMailTheNote() {
        newNote("Shopping", "milk");
        TaskNotesActivity screen = startScreen();
        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_share_text);
        Intent share = chosen(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared text is the title, a blank line, then the content.
        assertEquals("Shopping\n\nmilk", share.getStringExtra(Intent.EXTRA_TEXT));

        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_email_note);
        Intent mail = chosen(screen);
        // Mail uses SENDTO, with the note title as the subject.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Shopping", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void exportAsTextImageCsvAndPdf() throws Exception {
        newNote("Shopping", "milk\nbread");
        newNote("Work", "report");
        // FileProvider keeps the folders of the first app it served in a static map; tests each
        // get another data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private to FileProvider, so it is reached by reflection and cleared before
        // this test's screen shares any file.
        roots.setAccessible(true);
        ((java.util.Map) roots.get(null)).clear();
        // The start clears the cache folder (where exports go) from a background thread: wait for it.
        java.io.File marker = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "marker");
        marker.createNewFile();
        TaskNotesActivity screen = startScreen();
        for (int i = 0; i < 100 && marker.exists(); i++) {
            Thread.sleep(50);
        }
        // Taken once and used for the text and image exports that follow.
        int shopping = positionOf(screen, "Shopping");

        card(screen, shopping).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_export_notes);
        ShadowActivity.IntentForResult save = shadowOf(screen).getNextStartedActivityForResult();
        // Text export asks the system to create a document named after the title. The faked answer
        // points at a temporary file.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("Shopping.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        java.io.File text = java.io.File.createTempFile("picked", ".txt");
        shadowOf(screen).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(text)));
        // Read right after receiveResult with no settle, so the file is written during the result
        // handling. Lines end in CRLF, and the content's own newlines become CRLF too.
        assertEquals("Shopping\r\n\r\nmilk\r\nbread", new String(java.nio.file.Files.readAllBytes(text.toPath()), "UTF-8"));

        card(screen, shopping).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_export_note);
        // Image export goes through a chooser as PNG, and the picture is written to
        // export/Shopping.png in the cache folder.
        Intent image = chosen(screen);
        assertEquals("image/png", image.getType());
        assertTrue(new java.io.File(new java.io.File(screen.getCacheDir(), "export"), "Shopping.png").length() > 0);

        // With both cards selected, the CSV export writes "Task Notes.csv" in the same folder.
        // Fields are quoted, and the newline inside the content stays inside its quotes.
        card(screen, 0).performLongClick();
        card(screen, 1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_export_selected_items);
        assertEquals("text/csv", chosen(screen).getType());
        String csv = new String(java.nio.file.Files.readAllBytes(new java.io.File(new java.io.File(screen.getCacheDir(), "export"), "Task Notes.csv").toPath()), "UTF-8");
        assertTrue(csv, csv.contains("\"Shopping\"") && csv.contains("\"Work\"") && csv.contains("\"milk\nbread\""));

        app.print.PdfExporter pdf = new app.print.PdfExporter();
        // The PDF exporter is called directly. The HTML it loads into its WebView must hold the
        // note text.
        pdf.exportToPdf(screen, screen, db.new Note().getById(1), android.text.Html.fromHtml("milk", 0));
        assertTrue(shadowOf(pdf.webView).getLastLoadDataWithBaseURL().data.contains("milk"));
    }

    @Test
    public void importATextFileAndReceiveAShare() throws Exception {
        TaskNotesActivity screen = startScreen();
        // Import asks to open a document. The faked answer is a cache file holding "eggs", and the
        // editor is started with that URI as a string, not with the text.
        shadowOf(screen).clickMenuItem(R.id.action_import_note);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        java.io.File file = new java.io.File(screen.getCacheDir(), "list.txt");
        java.nio.file.Files.write(file.toPath(), "eggs".getBytes("UTF-8"));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        Intent editor = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NoteEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(android.net.Uri.fromFile(file).toString(), editor.getStringExtra("importedTextUri"));

        // A plain-text share aimed at the screen opens the editor with the shared text in
        // importedText.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk");
        share.setClass(RuntimeEnvironment.getApplication(), TaskNotesActivity.class);
        TaskNotesActivity shared = startScreen(share);
        Intent fromShare = nextScreen(shared).intent;
        assertEquals(NoteEditor.class.getName(), fromShare.getComponent().getClassName());
        assertEquals("Buy milk", fromShare.getStringExtra("importedText"));
    }

    @Test
    public void widgetAndShortcutLaunches() {
        TaskNotesDatabase.Note note = newNote("Shopping", "milk");
        // Only the extra's presence matters here; its value is empty. A widget start with it opens
        // the editor on a new checked list.
        Intent widget = new Intent(RuntimeEnvironment.getApplication(), TaskNotesActivity.class).putExtra("StartNewCheckedList", "");
        TaskNotesActivity screen = startScreen(widget);
        Intent started = nextScreen(screen).intent;
        assertEquals(NoteEditor.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("NewCheckedList"));

        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_note_shortcut);
        // Exactly one pinned shortcut exists after the menu action. Starting the screen with its
        // intent opens the editor on that note's id.
        java.util.List<android.content.pm.ShortcutInfo> pinned = screen.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent open = pinned.get(0).getIntent();
        TaskNotesActivity fromShortcut = startScreen(open);
        ShadowActivity.IntentForResult editor = nextScreen(fromShortcut);
        assertEquals(NoteEditor.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals((int) note.id, editor.intent.getIntExtra("id", 0));
    }

    // Taps the item with this id in the popup menu shown last.
    private static void clickPopupItem(int id) {
        // The popup's ListView is found depth first in its content view, and its items are
        // MenuItems. The match is clicked with no row view, using the index as both position and
        // id, and a missing id fails the test.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no such popup item");
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void notePopupAndReminderFromTheList() {
        TaskNotesDatabase.Note note = newNote("Dentist", "call");
        TaskNotesActivity screen = startScreen();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Called only to lay the list out, so position 0 has a holder whose options icon can be
        // clicked.
        card(screen, 0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgOption).performClick();
        clickPopupItem(R.id.menuAddReminder);
        ShadowActivity.IntentForResult reminder = nextScreen(screen);
        assertEquals(reminderActivity.class.getName(), reminder.intent.getComponent().getClassName());
        assertEquals((int) note.id, reminder.intent.getIntExtra("id", 0));
        // The reminder screen is started from the popup with request code 5, which is the code its
        // result returns under.
        assertEquals(5, reminder.requestCode);

        // The reminder screen reports a change: the list is read again.
        note.title = "Dentist at 9";
        note.updateRow();
        shadowOf(screen).receiveResult(reminder.intent, Activity.RESULT_OK, new Intent().putExtra("reminderChanged", true));
        settle();
        assertTrue(shownTitles(screen).contains("Dentist at 9"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AttachmentJobsTest.Microphone.class)
    public void voiceMemoFromTheNotePopup() {
        // RECORD_AUDIO is granted up front, so starting a recording raises no permission prompt.
        SharedStorageHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        newNote("Lecture", "chapter 3");
        TaskNotesActivity screen = startScreen();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        card(screen, 0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgOption).performClick();
        // Record and then stop, each through the card's popup. The list is laid out again before
        // each tap on the options icon.
        clickPopupItem(R.id.menuRecord);
        card(screen, 0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgOption).performClick();
        clickPopupItem(R.id.menuStopRecord);

        // The note opened again shows the recording among its attachments, filed where they are read.
        card(screen, 0).performClick();
        // The editor is built from the intent the tap started. It must list exactly one
        // attachment, of type 4, whose stored metadata gives size 64.
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(1, editor.attachments.size());
        TaskNotesDatabase.AttachmentRecord memo = (TaskNotesDatabase.AttachmentRecord) editor.attachments.get(0);
        assertEquals(4, (int) memo.attachmentType);
        assertEquals(64, upload.media.MediaUploadHelper.readMetadataFor(editor, memo).size);
    }

    @Test
    public void readAloud() {
        newNote("Shopping", "milk");
        TaskNotesActivity screen = startScreen();
        card(screen, 0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_speak_note);
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Read-aloud speaks the title and content joined by one newline, unlike the blank line of
        // a share.
        assertEquals("Shopping\nmilk", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void lockBehindAPassword() {
        TaskNotesDatabase.Note note = newNote("Secret", "pin 1234");
        newNote("Open", "text");
        TaskNotesActivity screen = startScreen();
        card(screen, positionOf(screen, "Secret")).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_lock_note);
        android.app.Dialog lock = latestDialog();
        ((com.google.android.material.chip.Chip) lock.findViewById(R.id.passwordFolderChip)).setChecked(true);
        ((android.widget.EditText) lock.findViewById(R.id.folderEditBox1)).setText("pass1");
        ((android.widget.EditText) lock.findViewById(R.id.folderEditBox2)).setText("pass1");
        lock.findViewById(R.id.save_action).performClick();
        settle();
        assertEquals(1, shownNotes(screen));
        TaskNotesDatabase.Note locked = db.new Note().getById(note.id);
        assertEquals(1, (int) locked.folderId);
        assertTrue(!"pin 1234".equals(locked.content));
    }

    private static void longPressFolder(android.widget.ExpandableListView folders, int folderId) {
        // row stays -1 when no folder has the id; when several match, the last match wins.
        int row = -1;
        for (int i = 0; i < folders.getExpandableListAdapter().getGroupCount(); i++) {
            if (((TaskNotesDatabase.GroupRow) folders.getExpandableListAdapter().getGroup(i)).id == folderId) row = i;
        }
        // Layout creates the row views. The folder's packed and flat positions locate its view
        // among the visible children, and the long-click listener is called as the list itself
        // would call it.
        folders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 480, 4000);
        long packed = android.widget.ExpandableListView.getPackedPositionForGroup(row);
        int flat = folders.getFlatListPosition(packed);
        folders.getOnItemLongClickListener().onItemLongClick(folders, folders.getChildAt(flat - folders.getFirstVisiblePosition()), flat, packed);
    }

    @Test
    public void foldersNewRenameDeleteAndMoveInto() {
        TaskNotesDatabase.Note note = newNote("Report", "draft");
        TaskNotesDatabase.Settings2 settings = settings();
        // Saved before the start, so the screen opens in the groups view with its folder list.
        settings.viewSetting = "GroupsView";
        settings.saveUpdated();
        TaskNotesActivity screen = startScreen();
        android.widget.ExpandableListView folders = screen.findViewById(R.id.list_view_expandable_items);
        int before = folders.getExpandableListAdapter().getGroupCount();

        // The info card opens the new-folder dialog, and saving "Work" adds one group to the
        // folder list.
        screen.findViewById(R.id.cvInfo).performClick();
        android.app.Dialog create = latestDialog();
        ((android.widget.EditText) create.findViewById(R.id.group_input)).setText("Work");
        create.findViewById(R.id.save_button).performClick();
        settle();
        assertEquals(before + 1, folders.getExpandableListAdapter().getGroupCount());
        TaskNotesDatabase.GroupRow work = null;
        // The new folder is found by name among the root groups to learn its id.
        for (Object row : db.new GroupRow().getRootGroups(true)) {
            if ("Work".equals(((TaskNotesDatabase.GroupRow) row).groupName)) work = (TaskNotesDatabase.GroupRow) row;
        }
        assertNotNull(work);

        // The folder's popup: rename.
        longPressFolder(folders, work.id);
        clickPopupItem(R.id.menuRenameFolder);
        android.app.Dialog rename = latestDialog();
        ((android.widget.EditText) rename.findViewById(R.id.group_input)).setText("Office");
        rename.findViewById(R.id.save_button).performClick();
        settle();
        assertEquals("Office", db.new GroupRow().getById(work.id).groupName);

        // The folder's popup: a new note made right in it.
        longPressFolder(folders, work.id);
        clickPopupItem(R.id.menuFolderNewNote);
        Intent inFolder = nextScreen(screen).intent;
        assertEquals(NoteEditor.class.getName(), inFolder.getComponent().getClassName());
        assertEquals((int) work.id, inFolder.getIntExtra("group_id", 0));

        // The folder's popup: delete (it is empty).
        longPressFolder(folders, work.id);
        clickPopupItem(R.id.menuDeleteGroup);
        confirmLatestDialog();
        assertEquals(before, folders.getExpandableListAdapter().getGroupCount());
        // Deleting through the popup removed the folder, so a folder named Work is stored again
        // directly to move the note into.
        work = db.new GroupRow();
        work.groupName = "Work";
        work.groupLevel = 0;
        work.id = (int) work.insertNew();

        // Move the note into it from the one-note selection menu of a list view.
        settings = settings();
        settings.viewSetting = "SmartPhotoView";
        settings.saveUpdated();
        TaskNotesActivity list = startScreen();
        card(list, 0).performLongClick();
        shadowOf(list).clickMenuItem(R.id.menu_move_note);
        android.app.Dialog move = latestDialog();
        android.widget.Spinner spinner = move.findViewById(R.id.editor_save_folder_list_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // GroupRow ids are compared with equals, since comparing two boxed values with ==
            // would compare references, not numbers.
            if (((TaskNotesDatabase.GroupRow) spinner.getItemAtPosition(i)).id.equals(work.id)) spinner.setSelection(i);
        }
        move.findViewById(R.id.save_button).performClick();
        settle();
        // The move stores the folder's id in the note's groupId2.
        assertEquals(work.id, db.new Note().getById(note.id).groupId2);
    }

    @Test
    public void menuCountersAndDeleteForever() {
        newNote("Active", "a");
        TaskNotesDatabase.Note archived = newNote("Old", "b");
        // Archived straight in the database, so the drawer's archive counter has one note to
        // count.
        db.new Note().archive(archived.id);
        TaskNotesDatabase.Note gone = newNote("Gone", "c");
        TaskNotesActivity screen = startScreen();
        card(screen, positionOf(screen, "Gone")).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.menu_delete_note);
        // A confirmed plain delete takes the note off the list, but its row still exists, now in
        // the trash.
        confirmLatestDialog();
        assertEquals(1, shownNotes(screen));
        assertNotNull(db.new Note().getById(gone.id));

        TaskNotesActivity again = startScreen();
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) again.findViewById(R.id.nav_view)).getMenu();
        // The second screen's drawer titles show the archive and trash counts in brackets, and no
        // count for locked notes.
        assertEquals("Archive (1)", drawer.findItem(R.id.archive).getTitle().toString());
        assertEquals("Trash (1)", drawer.findItem(R.id.trashcan).getTitle().toString());
        assertEquals("Locked notes", drawer.findItem(R.id.lockedNotes).getTitle().toString());

        // Deleted for good: the dialog's box checked.
        card(again, 0).performLongClick();
        shadowOf(again).clickMenuItem(R.id.menu_delete_note);
        android.app.Dialog dialog = latestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.delete_trashed_checkbox)).setChecked(true);
        confirmLatestDialog();
        assertEquals(0, shownNotes(again));
        assertEquals(1, db.new Note().loadDeletedNotes("title", false).taskList.size());
    }

    @Test
    public void permissionPrompts() {
        // The alarm shadow reports exact alarms as allowed before the start.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TaskNotesActivity screen = startScreen();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The start's last permission request uses request code 95 and asks first for
        // notifications.
        assertEquals(95, request.requestCode);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Drawing over other apps: asked with a dialog that opens the system page.
        confirmLatestDialog();
        ShadowActivity.IntentForResult overlay = nextScreen(screen);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
    }

    @Test
    public void themeChangeRestartsTheScreen() {
        TaskNotesActivity screen = startScreen();
        ((com.google.android.material.navigation.NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.changeTheme, 0);
        ShadowActivity.IntentForResult themes = nextScreen(screen);
        assertEquals(ThemesActivity.class.getName(), themes.intent.getComponent().getClassName());
        TaskNotesDatabase.Settings2 settings = settings();
        // The stored theme id is made to differ from Utility.lastSelectedId, and the same settings
        // object is put in Utility.currentSettings, so the theme screen's OK result finds a
        // changed theme. The screen then finishes and starts itself again.
        settings.themeId = Utility.lastSelectedId + 1;
        settings.saveUpdated();
        Utility.currentSettings = settings;
        shadowOf(screen).receiveResult(themes.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(TaskNotesActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void backClosesWhatIsOpenThenAsksToExit() {
        newNote("One", "a");
        TaskNotesActivity screen = startScreen();
        // Back closes the open add menu first. A long press sets isLoggedIn and the next back
        // clears it. The back after that asks to exit, and confirming finishes the screen.
        screen.findViewById(R.id.fabAdd).performClick();
        screen.onBackPressed();
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.fabCardBottom).getVisibility());
        card(screen, 0).performLongClick();
        assertTrue(screen.isLoggedIn);
        screen.onBackPressed();
        assertTrue(!screen.isLoggedIn);
        screen.onBackPressed();
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void syncAndBackupEntryPoints() {
        TaskNotesActivity screen = startScreen();
        com.google.android.material.navigation.NavigationView nav = screen.findViewById(R.id.nav_view);
        // The drawer's sync entry and the bottom bar's Sync tab both open SyncActivity, while the
        // Archive tab opens ArchiveActivity.
        nav.getMenu().performIdentifierAction(R.id.openSync, 0);
        assertEquals(SyncActivity.class.getName(), nextScreen(screen).intent.getComponent().getClassName());
        // The bottom bar's Sync and Archive tabs.
        screen.findViewById(R.id.home_settings_lay).performClick();
        assertEquals(SyncActivity.class.getName(), nextScreen(screen).intent.getComponent().getClassName());
        screen.findViewById(R.id.home_label_lay).performClick();
        assertEquals(ArchiveActivity.class.getName(), nextScreen(screen).intent.getComponent().getClassName());
        // Backup first asks for the Task Notes folder it keeps its files in.
        nav.getMenu().performIdentifierAction(R.id.menu_backup, 0);
        settle();
        confirmLatestDialog();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextScreen(screen).intent.getAction());
    }

    @Test
    public void ratingPromptAndUpdateCheck() throws Exception {
        TaskNotesActivity screen = startScreen();
        ((com.google.android.material.navigation.NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.rate_app, 0);
        android.app.Dialog rating = latestDialog();
        ((com.norvezo.tasknotes.CustomViews.NumericScale) rating.findViewById(R.id.ratingBar)).setRate(5);
        rating.findViewById(R.id.ok).performClick();
        Intent store = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains(screen.getPackageName()));

        // Written before the next start, so the update check on that start finds a version file at
        // the configured URL.
        java.nio.file.Files.write(new java.io.File(updateFolder, "version.txt").toPath(), "99.0,false\n".getBytes("UTF-8"));
        {
            TaskNotesDatabase.Settings2 settings = settings();
            settings.appUpdateCheckOnStart = 1;
            settings.saveUpdated();
            TaskNotesActivity checked = startScreen();
            androidx.appcompat.app.AlertDialog update = null;
            // Other dialogs may be open too, so each of up to 40 settle rounds checks every shown
            // dialog. The update dialog is the showing AlertDialog whose neutral button reads the
            // "never" string.
            for (int i = 0; i < 40 && update == null; i++) {
                settle();
                for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                    if (shown instanceof androidx.appcompat.app.AlertDialog && shown.isShowing()
                            && ((androidx.appcompat.app.AlertDialog) shown).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).getText().toString().equals(checked.getString(R.string.never))) {
                        update = (androidx.appcompat.app.AlertDialog) shown;
                    }
                }
            }
            assertNotNull(update);
            update.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            boolean toStore = false;
            for (Activity activity : new Activity[]{screen, checked}) {
                for (Intent started = nextStarted(activity); started != null; started = nextStarted(activity)) {
                    toStore |= started.getData() != null && started.getData().toString().startsWith("market://");
                }
            }
            assertTrue(toStore);
        }
    }

    // Pro state as billing would grant it; only tests set it this way.
    private static void setPro(boolean pro) throws Exception {
        // The field is private and static, so reflection sets it on a null target. The test that
        // calls this sets it back to false in a finally block, so later tests run without pro.
        java.lang.reflect.Field field = Utility.class.getDeclaredField("proUnlocked");
        field.setAccessible(true);
        field.setBoolean(null, pro);
    }

    @Test
    public void attachmentTypeFilterIsForProUsers() throws Exception {
        TaskNotesDatabase.Note photo = newNote("Holiday", "beach");
        newNote("Plain", "text");
        // An attachment row of type 2 is tied to the Holiday note by id and by the groupUid read
        // back from the database.
        TaskNotesDatabase.AttachmentRecord image = db.new AttachmentRecord();
        image.noteId = photo.id;
        image.noteUid = db.new Note().getById(photo.id).groupUid;
        image.attachmentType = 2;
        image.attachmentName = "beach.jpg";
        image.insertNew();
        TaskNotesActivity screen = startScreen();
        shadowOf(screen).clickMenuItem(R.id.action_search);

        // Without pro, asking for the gallery filter starts the upgrade screen somewhere in the
        // started intents and leaves both notes listed.
        screen.findViewById(R.id.ivImage).performClick();
        android.app.Dialog picker = latestDialog();
        ((android.widget.CheckBox) picker.findViewById(R.id.chkGallery)).setChecked(true);
        picker.findViewById(R.id.done_button_attachpicker).performClick();
        boolean upgrade = false;
        for (Intent started = nextStarted(screen); started != null; started = nextStarted(screen)) {
            upgrade |= started.getComponent() != null && ProfessionalVersionFeaturesActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(upgrade);
        assertEquals(2, shownNotes(screen));

        // With pro set, the same filter keeps only the note that has the attachment.
        setPro(true);
        try {
            screen.findViewById(R.id.ivImage).performClick();
            picker = latestDialog();
            ((android.widget.CheckBox) picker.findViewById(R.id.chkGallery)).setChecked(true);
            picker.findViewById(R.id.done_button_attachpicker).performClick();
            settle();
            assertEquals(1, shownNotes(screen));
            assertTrue(shownTitles(screen).contains("Holiday"));
        } finally {
            setPro(false);
        }
    }
}
