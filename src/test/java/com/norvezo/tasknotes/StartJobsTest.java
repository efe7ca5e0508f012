/*
 * Robolectric tests that drive the app's start-up paths: the launcher and first-run tutorial, the
 * chosen language, themes, the pro-theme lock and the PIN, password and pattern locks shown after
 * a restart. Each test gets a fresh database in setUp, and Utility.currentSettings is pointed at
 * its single settings row. tearDown restores the default locale and closes the database. Tests
 * change settings through save, so the stored row and the static copy agree before the next screen
 * reads them. The started helper then opens whichever screen the previous one asked for, with the
 * intent it used.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The test application; screens it starts are read from its shadow's queue.
     */
    private Application app;
    private TaskNotesDatabase db;
    /**
     * Captured before any test runs so tearDown can put it back, and a test that changes the
     * default locale does not carry it into later tests.
     */
    private Locale startLocale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh database for this test's files (the helper is a static that outlives a test).
        db = TaskNotesDatabase.createInstance();
        // Screens read settings from this static copy, so it must come from this test's database
        // and not from an earlier test's.
        Utility.currentSettings = settings();
        startLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(startLocale);
        db.close();
    }

    private TaskNotesDatabase.Settings2 settings() {
        // Reloads the row on every call, so an assertion after a click sees what the screen saved
        // rather than a stale object; a fresh install seeds exactly one settings row, hence
        // get(0).
        return db.new Settings2().loadAll().get(0);
    }

    private void save(TaskNotesDatabase.Settings2 settings) {
        // The row is written first and the static copy is then replaced, so screens that reload
        // the row and screens that use Utility.currentSettings see the same values.
        settings.saveUpdated();
        Utility.currentSettings = settings;
    }

    // The screen the given one asked for, started with the intent it used.
    private <T extends Activity> T started(Class<T> screen) {
        // Intents without a component (implicit ones) are skipped; if the queue runs out, the null
        // return makes the loop fail rather than end.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the original intent, so its extras reach the
        // screen just as they would on a device.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // The app restarts: its main screen comes up and asks for the lock.
    private <T extends Activity> T restartAskingFor(Class<T> lockScreen) {
        // The built main screen is not kept; only the lock-screen request it queues matters.
        Robolectric.buildActivity(TaskNotesActivity.class).setup();
        return started(lockScreen);
    }

    private CharSequence latestDialogMessage() {
        // android.R.id.message is the message view of a platform AlertDialog; this reads the most
        // recent dialog shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    @Test
    public void appStartsOnTheNotesList() {
        assertTrue(app instanceof TaskNotesApplication);
        // The application object must also be the one stored in the static appContext that app
        // code reads.
        assertSame(app, TaskNotesApplication.appContext);
        // The launcher intent opens WelcomeActivity, which here finishes at once and starts the
        // notes list.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertTrue(welcome.isFinishing());
        started(TaskNotesActivity.class);
    }

    @Test
    public void welcomeTutorialShowsOnceAndSavesFirstRunSettings() {
        // On the first start the main screen opens the welcome tutorial, which stays open.
        Robolectric.buildActivity(TaskNotesActivity.class).setup();
        WelcomeActivity welcome = started(WelcomeActivity.class);
        assertFalse(welcome.isFinishing());
        // A second start must not queue the tutorial again: every queued intent is drained and
        // none may name WelcomeActivity, so the first showing is recorded before the tutorial is
        // closed.
        Robolectric.buildActivity(TaskNotesActivity.class).setup();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(new android.content.ComponentName(app, WelcomeActivity.class), next.getComponent());
        }

        SwitchMaterial lines = welcome.findViewById(R.id.switchShowLines);
        boolean wasOn = lines.isChecked();
        lines.performClick();
        // The expected value is derived from the switch's state before the click: if it was on,
        // the click saves 0, and if off, 1. Both the stored row and the static copy are checked.
        assertEquals(wasOn ? 0 : 1, (int) settings().showLinesOnNotepad);
        assertEquals(wasOn ? 0 : 1, (int) Utility.currentSettings.showLinesOnNotepad);

        welcome.findViewById(R.id.btn_next).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void chosenLanguageIsUsedByTheNextScreen() {
        // What the speech settings' language list does before it restarts the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LANG_NAME", "German-Deutsch").commit();
        // Sets the app language to "de" after storing the language name, in that order.
        TaskNotesApplication.localeManager.setLanguage(app, "de");

        // The reminder screen opens by note id, so a real row is needed; create() returns a long
        // row id that is cast to the int field.
        TaskNotesDatabase.Note note = db.new Note();
        note.title = "Arzt";
        note.createdOn = note.modifiedOn = new java.util.Date();
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = 0;
        note.id = (int) note.create();
        Intent intent = new Intent(app, reminderActivity.class).putExtra("id", note.id);
        reminderActivity screen = Robolectric.buildActivity(reminderActivity.class, intent).setup().get();
        // The screen's own resources must already use German, not only the process default.
        assertEquals("de", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Calendar march = Calendar.getInstance();
        // Next year, 3 March at 09:00:00, so the date lies in the future; the summary must then
        // spell the month in German.
        march.set(march.get(Calendar.YEAR) + 1, Calendar.MARCH, 3, 9, 0, 0);
        screen.dateTimePicker.setDateTime(march);
        // The summary text is passed as the assertion message, so a failure shows what was
        // actually written.
        assertTrue(screen.summary.getText().toString(), screen.summary.getText().toString().contains("März"));
    }

    @Test
    public void pickedThemeIsAppliedAfterRestart() {
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        int before = themes.getWindow().getStatusBarColor();
        // The second preview saves theme 2 and finishes the screen so that it restarts with the
        // new theme.
        themes.findViewById(R.id.theme_preview2).performClick();
        assertEquals(2, (int) settings().themeId);
        assertTrue(themes.isFinishing());

        // The restarted screen's status bar colour must differ from before and equal the theme's
        // statusBarColor attribute.
        ThemesActivity restarted = started(ThemesActivity.class);
        assertNotEquals(before, restarted.getWindow().getStatusBarColor());
        assertEquals(Utility.resolveThemeColor(restarted, R.attr.statusBarColor), restarted.getWindow().getStatusBarColor());
    }

    @Test
    public void proThemeStaysLockedForAFreeUser() {
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // Nothing here unlocks pro, so the user is free; the theme id before the click is kept to
        // show that it does not change.
        int theme = settings().themeId;
        // Preview 20 is a pro theme: the click must leave the setting as it was and open the pro
        // features screen instead.
        themes.findViewById(R.id.theme_preview20).performClick();
        assertEquals(theme, (int) settings().themeId);
        started(ProfessionalVersionFeaturesActivity.class);
    }

    @Test
    public void pinLockAsksAfterRestart() {
        TaskNotesDatabase.Settings2 settings = settings();
        // The PIN is stored as the md5 hex of the digits followed by a random salt, so the login
        // screen must hash "4321" plus the same salt to match.
        settings.usePin = 1;
        settings.pinSalt = Utility.randomUuid();
        settings.pin = Utility.md5Hex("4321" + settings.pinSalt);
        save(settings);

        loginActivity login = restartAskingFor(loginActivity.class);
        EditText input = login.findViewById(R.id.txtPassword);
        assertTrue(input.isShown());
        // A wrong PIN keeps the screen open and shows the incorrect-PIN dialog.
        input.setText("1111");
        login.findViewById(R.id.btnLogin).performClick();
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.message_pin_incorrect), latestDialogMessage().toString());

        // The correct PIN finishes the lock screen with RESULT_OK, which is how it lets the app
        // through.
        input.setText("4321");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheSecurityQuestion() {
        TaskNotesDatabase.Settings2 settings = settings();
        settings.usePassword = 1;
        settings.passwordSalt = Utility.randomUuid();
        // Same scheme as the PIN: md5 hex of the text plus its salt; the reset question and answer
        // are stored as plain text.
        settings.password = Utility.md5Hex("old secret" + settings.passwordSalt);
        settings.resetQuestion = "First pet?";
        settings.resetAnswer = "Rex";
        save(settings);

        loginActivity login = restartAskingFor(loginActivity.class);
        login.findViewById(R.id.forgot_pin_link).performClick();
        assertEquals("First pet?", ((TextView) login.findViewById(R.id.txtSecurityQuestion)).getText().toString());
        EditText answer = login.findViewById(R.id.txtAnswerQuestion);
        assertTrue(answer.isShown());
        // A wrong answer hides section1 and shows the no-match dialog.
        answer.setText("Tom");
        login.findViewById(R.id.btnRecover).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.section1).getVisibility());
        assertEquals(app.getString(R.string.question_no_match), latestDialogMessage().toString());

        // The lower-case "rex" is accepted against the stored "Rex", so the answer check ignores
        // case at least for this pair.
        answer.setText("rex");
        login.findViewById(R.id.btnRecover).performClick();
        // Only a correct answer shows the new-password field; the new password is typed twice, and
        // the screen must keep password use on.
        assertTrue(login.findViewById(R.id.txtNewPassword).isShown());
        ((EditText) login.findViewById(R.id.txtNewPassword)).setText("new secret");
        ((EditText) login.findViewById(R.id.txtConfirmPassword)).setText("new secret");
        login.findViewById(R.id.btnChange).performClick();
        assertEquals(1, (int) settings().usePassword);

        ((EditText) login.findViewById(R.id.txtPassword)).setText("new secret");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    // A finger drawn across the 3x3 dots in the given order (row * 3 + column).
    private static void draw(PatternLockView view, int... dots) {
        // All events share one timestamp; the view reads only their positions and order.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The centre of the dot's cell: column = index % 3, row = index / 3 (integer
            // division). For example dot 5 gives column 2 and row 1, so x = 2.5 × width / 3 and y
            // = 1.5 × height / 3.
            float x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3f;
            // The first dot is touched down and the rest are moved through, as a single continuous
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
        // The lift ends the gesture; its position is irrelevant, and the pattern is checked once
        // the finger is up.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void patternLockAsksAfterRestart() {
        TaskNotesDatabase.Settings2 settings = settings();
        settings.usePatternLock = 1;
        settings.lockPatternSalt = Utility.randomUuid();
        // The stored pattern is the dot indices as a string, "0125", which is the top row left to
        // right and then the middle-right dot, hashed with its salt.
        settings.lockPattern = Utility.md5Hex("0125" + settings.lockPatternSalt);
        save(settings);

        patternLockActivity lock = restartAskingFor(patternLockActivity.class);
        PatternLockView view = lock.findViewById(R.id.pattern_lock_view);
        // 0, 3, 6 is the left column, which does not match, so the screen stays open with the
        // wrong-passcode dialog.
        draw(view, 0, 3, 6);
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.wrong_passcode), latestDialogMessage().toString());

        // 0, 1, 2, 5 matches "0125", so the lock finishes with RESULT_OK.
        draw(view, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
