/*
 * Exercises settingsActivityNew under Robolectric by clicking real widgets on its pages, then
 * reads the stored Settings2 row back from the database. Many tests also reopen the screen to
 * check that it shows the stored values. setUp creates a fresh database and loads
 * Utility.currentSettings from it before any screen opens. Every screen opened is kept in one list
 * so tearDown can close them all. tearDown also resets the unlock state and the spinner property,
 * so each test starts as a free user with default spinner behaviour.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

// The settings screen as TaskNotesActivity opens it: settingsActivityNew with its four tabs.
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    // The key app.billing.BillingManager grants a purchase with; only tests set paid.
    private static final String PURCHASE_KEY = "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157";

    /**
     * Holds every controller that open builds, including those opened again to check persistence,
     * so that tearDown can run each one's pause, stop and destroy in lifecycle order.
     */
    private final ArrayList<ActivityController<settingsActivityNew>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // As on a device, a spinner reports a selection once it is laid out, not at setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The static context is assigned before the database instance is created, and
        // currentSettings is then loaded from that same new instance, so the screens and row()
        // start from the same first row.
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        TaskNotesDatabase.createInstance();
        Utility.currentSettings = row();
    }

    @After
    public void tearDown() {
        // Each screen is closed before the unlock state is reset, so the next test starts unpaid.
        // The property is cleared even if a test already cleared it; clearing an absent property
        // does nothing.
        for (ActivityController<settingsActivityNew> screen : opened) screen.pause().stop().destroy();
        Utility.setUnlockedByKey(false, PURCHASE_KEY);
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Returns a resumed screen. With a null tab no select_tab extra is sent, and the screen opens
     * on page 0. Idling the main looper runs work posted during setup, so that page() can find the
     * fragments' views.
     */
    private settingsActivityNew open(String tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), settingsActivityNew.class);
        if (tab != null) intent.putExtra("select_tab", tab);
        ActivityController<settingsActivityNew> screen = Robolectric.buildActivity(settingsActivityNew.class, intent).setup();
        opened.add(screen);
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /**
     * Searches the fragments attached to the activity and returns the view of the first one of the
     * given type. If none is attached, it fails with an AssertionError naming the class rather
     * than a null view further on.
     */
    private static View page(settingsActivityNew activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Reloads every Settings2 row on each call and takes the first one, so an assertion sees what
     * was actually saved rather than an object held in memory. If no rows exist, get(0) throws.
     */
    private static TaskNotesDatabase.Settings2 row() {
        return TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0);
    }

    /**
     * Looks a dialog up by a view it contains instead of by order, because getLatestDialog may
     * return another dialog. Dialogs shown earlier but since dismissed are skipped.
     */
    private static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        throw new AssertionError("no dialog shows view " + viewId);
    }

    /**
     * Expects the latest dialog to be an AlertDialog whose custom panel holds the EditText as its
     * first child. After the positive button is pressed, the looper is idled so the save handler's
     * posted work runs.
     */
    private static void typeName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectTabOpensTheNamedPage() {
        // Maps each select_tab value to a page index: null gives 0, "security" 1, "speech" 2 and
        // "reminder" 3. The later tests rely on these positions.
        assertEquals(0, ((ViewPager) open(null).findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(1, ((ViewPager) open("security").findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(2, ((ViewPager) open("speech").findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(3, ((ViewPager) open("reminder").findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void generalSwitchColourFontIconAndNameAreSavedAndShownAgain() {
        settingsActivityNew activity = open(null);
        View general = page(activity, SettingsGeneralFragment.class);

        ((SwitchMaterial) general.findViewById(R.id.word_count_switch)).performClick();
        // One click turns the switch off, and the row stores this as 0 right away, with no
        // separate save step.
        assertEquals(0, (int) row().showWordCount);

        general.findViewById(R.id.note_color_preview).performClick();
        ShadowLooper.idleMainLooper();
        // The colour picker is a DialogFragment found by its tag. The loop clicks the preset panel
        // whose colour equals MATERIAL_COLORS[0], and the positive button then stores that colour
        // as an int.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("color_picker");
        GridView presets = picker.getDialog().findViewById(R.id.gridView);
        int red = ColorPickerDialog.MATERIAL_COLORS[0];
        for (int i = 0; i < presets.getChildCount(); i++) {
            ColorPanelView panel = presets.getChildAt(i).findViewById(R.id.cpv_color_panel_view);
            if (panel.getColor() == red) panel.performClick();
        }
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(red, (int) row().defaultNoteColor);

        Spinner fonts = general.findViewById(R.id.fontOptionSpinner);
        // Because useRealSpinnerSelection is set, the selection is only reported once the looper
        // idles, so idling is required before the row is read. Position 0 stores the font name
        // "Abel".
        fonts.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Abel", row().defaultFont);

        general.findViewById(R.id.iconPickerView).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment icons = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("icon_picker");
        GridView grid = icons.getDialog().findViewById(R.id.gridview);
        // Clicking grid position 5 stores 5 as defaultNoteIcon: the position itself is stored, not
        // a resource id.
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        ShadowLooper.idleMainLooper();
        assertEquals(5, (int) row().defaultNoteIcon);

        general.findViewById(R.id.display_name_text).performClick();
        // The surrounding spaces in "  My notes " are stripped by the app before saving, so "My
        // notes" is stored.
        typeName("  My notes ");
        assertEquals("My notes", row().displayName);

        // A second screen is built from the database alone, which shows that the switch, the font
        // and the name are read back from storage.
        View again = page(open(null), SettingsGeneralFragment.class);
        assertFalse(((SwitchMaterial) again.findViewById(R.id.word_count_switch)).isChecked());
        assertEquals("Abel", ((FontOption) ((Spinner) again.findViewById(R.id.fontOptionSpinner)).getSelectedItem()).fontName);
        assertEquals("My notes", ((TextView) again.findViewById(R.id.display_name_text)).getText().toString());
    }

    @Test
    public void reminderNumberAndSoundAreSavedAndShownAgain() {
        settingsActivityNew activity = open("reminder");
        View reminders = page(activity, SettingsReminderFragment.class);
        NumberPicker snooze = reminders.findViewById(R.id.number_picker3);
        // One down press followed by its release moves the wheel a single step. Drawing the page
        // then lets the picker settle, after which 6 minutes is stored.
        snooze.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        snooze.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // The picker's wheel moves on drawing frames, which the host only makes when asked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        reminders.draw(new Canvas(Bitmap.createBitmap(reminders.getWidth(), reminders.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(6, (int) row().alarmSnoozeMinutes);

        reminders.findViewById(R.id.buttonSelectAlarmSound).performClick();
        // The sound button starts the system ringtone picker for a result. receiveResult delivers
        // the chosen URI straight to the activity, and its string form is stored as alarmSound.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), row().alarmSound);

        View again = page(open("reminder"), SettingsReminderFragment.class);
        assertEquals(6, ((NumberPicker) again.findViewById(R.id.number_picker3)).getValue());
    }

    @Test
    public void aChangeOnOnePageSurvivesASaveOnAnother() {
        settingsActivityNew activity = open(null);
        // The name is saved on the general page before a switch is saved on the reminder page (tab
        // 3). The final check shows that the reminder save did not write back an older copy of the
        // row over "Home".
        page(activity, SettingsGeneralFragment.class).findViewById(R.id.display_name_text).performClick();
        typeName("Home");
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.selectTab(tabs.getTabAt(3));
        ShadowLooper.idleMainLooper();
        ((SwitchMaterial) page(activity, SettingsReminderFragment.class).findViewById(R.id.switch2)).performClick();
        assertEquals(0, (int) row().alarmTtsEnabled);
        assertEquals("Home", row().displayName);
    }

    @Test
    public void loginPasswordNeedsTheSecurityQuestionThenIsStoredHashed() {
        settingsActivityNew activity = open("security");
        View security = page(activity, SettingsSecurityFragment.class);
        SwitchMaterial password = security.findViewById(R.id.login_password_switch);
        assertTrue(password.isShown());
        // With no security question set yet, the click leaves the switch off and opens the
        // question dialog instead. The question and answer fields reuse the filename and
        // file_extension ids.
        password.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(password.isChecked());
        Dialog question = shownDialogWith(R.id.save_question);
        ((EditText) question.findViewById(R.id.filename)).setText("First pet?");
        ((EditText) question.findViewById(R.id.file_extension)).setText("Rex");
        question.findViewById(R.id.save_question).performClick();
        assertEquals("Rex", row().resetAnswer);

        password.performClick();
        ShadowLooper.idleMainLooper();
        Dialog entry = shownDialogWith(R.id.confirm_password);
        ((EditText) entry.findViewById(R.id.password)).setText("abcd1");
        ((EditText) entry.findViewById(R.id.confirm_password)).setText("abcd2");
        // A confirmation that differs from the password is refused, and usePassword stays 0. With
        // matching entries the password is stored as md5Hex of the password plus its salt, for
        // example "abcd1" followed by the stored passwordSalt.
        entry.findViewById(R.id.save).performClick();
        assertEquals(0, (int) row().usePassword);
        ((EditText) entry.findViewById(R.id.confirm_password)).setText("abcd1");
        entry.findViewById(R.id.save).performClick();
        TaskNotesDatabase.Settings2 stored = row();
        assertEquals(1, (int) stored.usePassword);
        assertEquals(Utility.md5Hex("abcd1" + stored.passwordSalt), stored.password);

        // The reopened page shows the switch on. Turning it off stores 0 and switches
        // no_lock_switch on in its place.
        View again = page(open("security"), SettingsSecurityFragment.class);
        assertTrue(((SwitchMaterial) again.findViewById(R.id.login_password_switch)).isChecked());
        ((SwitchMaterial) again.findViewById(R.id.login_password_switch)).performClick();
        assertEquals(0, (int) row().usePassword);
        assertTrue(((SwitchMaterial) again.findViewById(R.id.no_lock_switch)).isChecked());
    }

    @Test
    public void patternIsDrawnTwiceThenSaved() {
        // A question and answer are stored beforehand, so the pattern switch goes straight to
        // drawing without asking for them first.
        TaskNotesDatabase.Settings2 settings = row();
        settings.resetQuestion = "First pet?";
        settings.resetAnswer = "Rex";
        settings.saveUpdated();
        settingsActivityNew activity = open("security");
        page(activity, SettingsSecurityFragment.class).findViewById(R.id.pattern_switch).performClick();
        // The pattern is drawn twice: patternLockGenerateActivity is started with
        // pattern_lock_count 1 and then 2, and each launch is answered with "0367". Only after
        // that is it stored, hashed with lockPatternSalt.
        for (int step = 1; step <= 2; step++) {
            ShadowActivity.IntentForResult draw = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(patternLockGenerateActivity.class.getName(), draw.intent.getComponent().getClassName());
            assertEquals(step, draw.intent.getIntExtra("pattern_lock_count", 0));
            shadowOf(activity).receiveResult(draw.intent, Activity.RESULT_OK, new Intent().putExtra("LockPattern", "0367"));
        }
        TaskNotesDatabase.Settings2 stored = row();
        assertEquals(1, (int) stored.usePatternLock);
        assertEquals(Utility.md5Hex("0367" + stored.lockPatternSalt), stored.lockPattern);
    }

    @Test
    public void openingSettingsChoosesNoAppLanguage() {
        // Robolectric's own spinners also report a setSelection at once: a set-up that selects
        // while listening is counted twice, and a second count restarts the app.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        settingsActivityNew activity = open(null);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        // Each speech fragment that is attached must have counted exactly one selection when it
        // was set up.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsSpeechFragment) assertEquals(1, ((SettingsSpeechFragment) fragment).selectionCount);
        }
    }

    @Test
    public void speechTemplatesAreAddedEditedAndDeletedAndAnEmptyOneIsRefused() {
        // Templates are a paid feature (the last test shows a free user sent to the upgrade
        // screen), so the user is unlocked first. seeded is the number of existing templates, and
        // a new template is appended at that index.
        Utility.setUnlockedByKey(true, PURCHASE_KEY);
        View speech = page(open("speech"), SettingsSpeechFragment.class);
        TaskNotesDatabase.SpeechTemplateRecord templates = TaskNotesDatabase.getInstance().new SpeechTemplateRecord();
        int seeded = templates.getAll().size();

        speech.findViewById(R.id.add_template_button_image).performClick();
        Dialog add = shownDialogWith(R.id.saveSpeechTemplatePopupButton);
        // With the name empty, saving shows a toast and adds nothing.
        add.findViewById(R.id.saveSpeechTemplatePopupButton).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        assertEquals(seeded, templates.getAll().size());
        ((EditText) add.findViewById(R.id.detectSpeechText)).setText("smiley");
        ((EditText) add.findViewById(R.id.replaceWithText)).setText(":-)");
        add.findViewById(R.id.saveSpeechTemplatePopupButton).performClick();
        // A new template is stored enabled, with detectAtEnd set to 1, and its row reads "At the
        // end of the speech".
        TaskNotesDatabase.SpeechTemplateRecord added = (TaskNotesDatabase.SpeechTemplateRecord) templates.getAll().get(seeded);
        assertEquals("smiley", added.detectSpeech);
        assertEquals(1, (int) added.enabled);
        assertEquals(1, (int) added.detectAtEnd);

        RecyclerView list = speech.findViewById(R.id.auto_replace_list);
        // The list is measured and laid out by hand so that view holders exist. Without a layout,
        // findViewHolderForAdapterPosition finds nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        View row = list.findViewHolderForAdapterPosition(seeded).itemView;
        assertEquals("At the end of the speech", ((TextView) row.findViewById(R.id.delegationReason)).getText().toString());
        row.findViewById(R.id.delegatedByUser).performClick();
        Dialog edit = shownDialogWith(R.id.submitNoteButton);
        assertTrue(((SwitchMaterial) edit.findViewById(R.id.onOffSwitch)).isChecked());
        ((EditText) edit.findViewById(R.id.apiParameter)).setText(":-D");
        ((Spinner) edit.findViewById(R.id.spinner)).setSelection(1);
        edit.findViewById(R.id.submitNoteButton).performClick();
        TaskNotesDatabase.SpeechTemplateRecord edited = templates.getById(added.id);
        assertEquals(":-D", edited.replaceWith);
        assertEquals(1, (int) edited.enabled);
        assertEquals(1, (int) edited.detectAnywhere);

        // The edit changed the adapter, so the list is laid out again before the row is looked up
        // for a fresh holder.
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(seeded).itemView.findViewById(R.id.delegatedByUser).performClick();
        // Deleting needs the delete icon and then the confirmation's positive button. Afterwards
        // both the database and the adapter are back to the seeded count.
        shownDialogWith(R.id.delete_icon).findViewById(R.id.delete_icon).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(seeded, templates.getAll().size());
        assertEquals(seeded, list.getAdapter().getItemCount());
    }

    @Test
    public void proOnlyOptionsShowTheUpgradeForAFreeUser() {
        settingsActivityNew activity = open(null);
        int pin = row().pushpinType;
        // For a free user this swatch opens ProfessionalVersionFeaturesActivity with
        // unlock_pushpins as its extra, and the stored pushpinType stays unchanged.
        page(activity, SettingsGeneralFragment.class).findViewById(R.id.colorSwatch3).performClick();
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfessionalVersionFeaturesActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(Utility.pro_upgrade_type.unlock_pushpins, upgrade.getSerializableExtra("pro_upgrade_type"));
        assertEquals(pin, (int) row().pushpinType);

        View speech = page(activity, SettingsSpeechFragment.class);
        // Adding a template also starts another screen instead of opening the add dialog, and text
        // replacement stays off.
        speech.findViewById(R.id.add_template_button_image).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(((SwitchMaterial) speech.findViewById(R.id.textReplacementSwitch)).isChecked());
    }
}
