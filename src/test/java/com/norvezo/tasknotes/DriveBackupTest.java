package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import localserver.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

// The Google Drive tab of the backup screen against the stand-in Drive server.
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DriveServer server;
    private BackupRestoreNewActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Static state starts as in a new process: this test's database, the Drive tab not yet
        // checked in.
        TaskNotesDatabase.createInstance();
        Utility.debugMode = false;
        Utility.currentSettings = TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0);
        server = DriveServer.start(temp.newFolder("drive"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("drive_root_url", server.address()).commit();
        // Drive backup is pro: test code alone marks the user paid.
        Utility.setUnlockedByKey(true, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");
    }

    @After
    public void tearDown() {
        server.stop();
        // The purchase state is process-wide: later tests start unpaid again.
        Utility.setUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Drive calls and the sync run on worker threads and report on the main looper.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Opens the Drive tab. Signed out, it asks for an account and the chooser answers with one.
    private void openDriveTab() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupRestoreNewActivity.class)
                .putExtra("select_tab", "google_drive");
        activity = Robolectric.buildActivity(BackupRestoreNewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (chooser != null)
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        list = activity.findViewById(R.id.backupListView);
        idleUntil(() -> list.getAdapter() != null);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(((DriveFileInfo) list.getAdapter().getItem(i)).name);
        return rows;
    }

    // "Backup Now": the app's backup dialog makes a local backup, which goes up to Drive.
    private void backupNow(String name) throws InterruptedException {
        activity.findViewById(R.id.backupNow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backupFilenameText)).setText(name);
        dialog.findViewById(R.id.btnCreateAttachmentsBackup).performClick();
        idleUntil(() -> rows().contains(name + ".bak"));
    }

    // The row's menu button, then an item of the menu that pops up.
    private void chooseFromRowMenu(int row, String item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.action_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle())))
                menu.performItemClick(menu, i, i);
    }

    @Test
    public void uploadLocalBackupAndListIt() throws Exception {
        openDriveTab();
        assertEquals("me@example.com", ((TextView) activity.findViewById(R.id.accountEmail)).getText().toString());
        backupNow("weekly");

        assertEquals(List.of("weekly.bak"), rows());
        assertTrue(((TextView) activity.findViewById(R.id.backupSummary)).getText().toString().startsWith("1 "));
        // The uploaded copy replaces the local one, and the storage quota shows.
        assertFalse(new File(Utility.getBackupDirectory(activity), "weekly.bak").exists());
        idleUntil(() -> activity.findViewById(R.id.storageLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void renameBackup() throws Exception {
        openDriveTab();
        backupNow("weekly");

        chooseFromRowMenu(0, "Rename");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTxtNote)).setText("monthly");
        dialog.findViewById(R.id.materialButton).performClick();
        idleUntil(() -> rows().equals(List.of("monthly.bak")));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadAndRestoreBackup() throws Exception {
        TaskNotesDatabase.Note note = TaskNotesDatabase.getInstance().new Note();
        note.title = "Groceries";
        note.content = "milk";
        note.createdOn = note.modifiedOn = new Date();
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = 0;
        int id = (int) note.create();
        openDriveTab();
        backupNow("weekly");
        TaskNotesDatabase.getInstance().new Note().deleteNote(id);
        assertNull(TaskNotesDatabase.getInstance().new Note().getById(id));

        chooseFromRowMenu(0, "Restore");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("milk", TaskNotesDatabase.getInstance().new Note().getById(id).content);
    }

    @Test
    public void saveBackupToThisDevice() throws Exception {
        openDriveTab();
        backupNow("weekly");

        chooseFromRowMenu(0, "Save to this device");
        // Once the download is handed to the device's backup folder, the screen turns to the
        // local tab.
        ViewPager pager = activity.findViewById(R.id.pager);
        idleUntil(() -> pager.getCurrentItem() == 0);
        assertEquals(activity.getString(R.string.operation_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteBackup() throws Exception {
        openDriveTab();
        backupNow("weekly");

        chooseFromRowMenu(0, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows().isEmpty());
        // The file is gone from Drive too: at the next start of the app the list stays empty.
        Utility.debugMode = false;
        openDriveTab();
        assertTrue(rows().isEmpty());
    }
}
