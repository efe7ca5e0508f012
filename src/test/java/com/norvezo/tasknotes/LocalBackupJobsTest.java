/*
 * Drives the backup screen under Robolectric as a user would: creating, encrypting, renaming,
 * deleting, sharing, importing and restoring local backups, plus the pro gate on the Drive tab and
 * moving older backups into the new storage folder. setUp installs SharedStorageHost and points
 * the app's statics at a fresh database. Tests that need shared storage call pickTaskNotesFolder
 * before opening the screen. Background work runs on real threads, so waitFor polls while idling
 * the main looper. The dialog and popup helpers reach the latest shown window through Robolectric
 * shadows.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Local backup and restore, run through the backup screen as a user would.
@RunWith(RobolectricTestRunner.class)
public class LocalBackupJobsTest {
    /**
     * Public Downloads under Robolectric; tests check the files in it directly rather than asking
     * the app.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Published backups are expected here, as Download/Task Notes/Backup.
     */
    private final File backupFolder = new File(downloads, "Task Notes/Backup");
    /**
     * Reassigned in the zip test after a restore, so later reads use the instance current at that
     * point.
     */
    private TaskNotesDatabase db;
    private BackupRestoreNewActivity activity;
    /**
     * The screen's summary line; its text beginning with the backup count, such as "1 ", tells a
     * test that a backup has been listed.
     */
    private TextView summary;

    @Before
    public void setUp() {
        // Installed at the start of every test, since later steps build tree and document URIs
        // through it.
        SharedStorageHost.install();
        // The app's statics outlive one test: start each on this test's database.
        db = TaskNotesDatabase.createInstance();
        // Settings come from the first row of this fresh database, so one test's changed settings
        // do not reach the next.
        Utility.currentSettings = db.new Settings2().loadAll().get(0);
        // The migration test waits for this flag to turn true, so a true value left by another
        // test would let that wait pass early.
        Utility.isPreviewMode = false;
    }

    // The storage folder as the app sets it up: Download/Task Notes picked, with its Backup folder.
    private void pickTaskNotesFolder() {
        // mkdirs also creates Task Notes, the parent folder the tree URI names.
        backupFolder.mkdirs();
        Uri tree = SharedStorageHost.treeUri("Download/Task Notes");
        // Access is granted before the URI is saved as the app's folder, the same state a user
        // reaches by picking it in the system folder picker.
        Utility.grantUriAccess(RuntimeEnvironment.getApplication(), tree);
        PermissionHelper.saveTaskNotesFolderUri(RuntimeEnvironment.getApplication(), tree.toString());
    }

    private static void idle() {
        // idleFor also moves the looper clock on by 20 ms, so delayed messages due within that
        // time run, not just those due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    // Background work (AsyncTask, Rx io) runs on real threads; results land on the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus idling, roughly ten seconds; the final assert
        // turns a timeout into a failure rather than a hang.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void openBackupScreen() {
        activity = Robolectric.buildActivity(BackupRestoreNewActivity.class).setup().get();
        idle();
        summary = activity.findViewById(R.id.summaryText);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles afterwards so the work the click posts runs before the caller checks anything.
        idle();
    }

    private ListView backupList() {
        return activity.findViewById(R.id.registerList);
    }

    // Opens the menu of the backup in the row and picks the item.
    private void pickFromMenu(int row, int itemId) {
        // getChildAt counts child views, so a row index only holds while every row has a view; the
        // button shows the row's popup menu.
        backupList().getChildAt(row).findViewById(R.id.menuViewBtn).performClick();
        idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content view is taken to be the menu's ListView itself. Items are matched by
        // id rather than by title.
        ListView items = (ListView) window.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // performItemClick needs a row view, so one is built from the adapter for the
                // matched position.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        idle();
    }

    // A plain database backup (.bak) named as typed in the backup dialog.
    private void backUp(String name) throws InterruptedException {
        // Only the name is filled in; every other option keeps its default, which the encryption
        // check in the protected-backup test relies on.
        activity.findViewById(R.id.backup_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backupFilenameText)).setText(name);
        dialog.findViewById(R.id.btnCreateAttachmentsBackup).performClick();
        // Done once the list shows a row, which assumes the list was empty before.
        waitFor(() -> backupList().getChildCount() > 0);
    }

    private TaskNotesDatabase.Note newNote(String title) {
        TaskNotesDatabase.Note note = db.new Note();
        note.title = title;
        note.content = "text";
        note.createdOn = note.modifiedOn = new Date();
        // All four flags are set to 0 before create.
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = 0;
        // create returns the new row id, and the note is read back so values the database fills
        // in, such as groupUid, are present.
        return db.new Note().getById((int) note.create());
    }

    private static Uri mediaFile(String folder, String name, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // The file goes into MediaStore Downloads under the given relative folder, so an
        // attachment points at a content URI rather than a file path.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    private static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Kotlin's readBytes extension, called from Java through its file class, reads the
            // whole stream.
            return kotlin.io.ByteStreamsKt.readBytes(in);
        }
    }

    @Test
    public void zipBackupBringsDeletedNotesBackWithTagsAndAttachment() throws Exception {
        pickTaskNotesFolder();
        TaskNotesDatabase.Note note = newNote("Beach trip");
        TaskNotesDatabase.TagRecord tag = db.new TagRecord();
        tag.name = "travel";
        tag.createLocal();
        // The tag is read back to get its uid; index 0 is right because it is the only tag
        // created.
        tag = (TaskNotesDatabase.TagRecord) db.new TagRecord().getAll().get(0);
        TaskNotesDatabase.NoteTag link = db.new NoteTag();
        link.noteUid = note.groupUid;
        link.tagUid = tag.uid;
        link.deleted = 0;
        link.insertNew();
        byte[] picture = "a picture of the beach".getBytes();
        TaskNotesDatabase.AttachmentRecord photo = db.new AttachmentRecord();
        photo.noteId = note.id;
        photo.attachmentType = 1;
        photo.attachmentName = "beach.png";
        photo.attachmentUriFull = mediaFile("Download", "beach.png", picture).toString();
        photo.attachedOn = new Date();
        photo.insertNew();
        // The same picture attached to a second note is kept once in the backup and restored once.
        TaskNotesDatabase.Note other = newNote("Photos");
        // The same record object gets a new noteId and is inserted again, giving a second row with
        // the same attachmentUriFull.
        photo.noteId = other.id;
        photo.insertNew();

        openBackupScreen();
        activity.findViewById(R.id.backup_button).performClick();
        Dialog backup = ShadowDialog.getLatestDialog();
        ((CheckBox) backup.findViewById(R.id.checkUseEncryption)).setChecked(true);
        // Ticking encryption brings up an alert that must be confirmed before the dialog goes on.
        answer(Dialog.BUTTON_POSITIVE);
        ((CheckBox) backup.findViewById(R.id.checkBoxA)).setChecked(true);
        TextView selected = backup.findViewById(R.id.backup_meta);
        // The backup_meta text is filled in on a worker thread, hence the wait; "(2 " matches the
        // two attachment rows made above.
        waitFor(() -> selected.getText().toString().startsWith("(2 "));
        ((EditText) backup.findViewById(R.id.backupFilenameText)).setText("trip");
        backup.findViewById(R.id.btnCreateAttachmentsBackup).performClick();
        waitFor(() -> summary.getText().toString().startsWith("1 "));
        // With attachments included, the backup is written as a .zip in the Backup folder.
        assertTrue(new File(backupFolder, "trip.zip").exists());

        // Deletes the note, marks its tag link deleted and removes its own attachment row, leaving
        // the second note's copy. The restore must bring all three back.
        db.new Note().deleteNote(note.id);
        db.new NoteTag().markDeletedByNoteUid(note.groupUid);
        db.new AttachmentRecord().deleteById(((TaskNotesDatabase.AttachmentRecord) db.new AttachmentRecord().listByNote(note.id).get(0)).attachmentId);
        assertNull(db.new Note().getById(note.id));

        pickFromMenu(0, R.id.action_apply_conf);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((CheckBox) sheet.findViewById(R.id.checkShowAttachments)).setChecked(true);
        sheet.findViewById(R.id.btnRestorePartialBackup).performClick();
        // A finished restore finishes the screen and then starts the app's launch activity, so
        // isFinishing marks the end of the work.
        waitFor(activity::isFinishing);
        // The app starts again on the restored notes.
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // The instance is fetched again instead of reusing the one from setUp, since the restore
        // and restart happen in between.
        db = TaskNotesDatabase.getInstance();
        assertEquals("Beach trip", db.new Note().getById(note.id).title);
        assertEquals(tag.uid, db.new NoteTag().getTagUidsByNote(note.groupUid).get(0));
        TaskNotesDatabase.AttachmentRecord restored = (TaskNotesDatabase.AttachmentRecord) db.new AttachmentRecord().listByNote(note.id).get(0);
        // The restored record points at a new copy whose bytes must equal the original picture.
        assertArrayEquals(picture, read(Uri.parse(restored.attachmentUriFull)));
        assertTrue(new File(downloads, "Task Notes/Restored/trip/beach.png").exists());
        // The note's own attachmentName must also be rewritten to the new URI.
        assertEquals(restored.attachmentUriFull, db.new Note().getById(note.id).attachmentName);
        // Both notes end on one URI, and the Restored/trip folder holds a single file, so the
        // shared picture was restored once.
        assertEquals(restored.attachmentUriFull, ((TaskNotesDatabase.AttachmentRecord) db.new AttachmentRecord().listByNote(other.id).get(0)).attachmentUriFull);
        assertEquals(1, new File(downloads, "Task Notes/Restored/trip").list().length);
    }

    @Test
    public void protectedBackupRestoresOnlyWithTheAppsPassword() throws Exception {
        pickTaskNotesFolder();
        TaskNotesDatabase.Note note = newNote("Secret plan");
        openBackupScreen();
        backUp("secure");
        // Backups are encrypted (the setting's default): the file is no readable database.
        File secure = new File(backupFolder, "secure.bak");
        // Not a SQLite file means the backup was written encrypted rather than as a raw copy of
        // the database.
        assertFalse(FileCipher.isSqliteFile(secure.getPath()));

        // The same database protected with another password, as from another app.
        byte[] plain = Files.readAllBytes(activity.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName()).toPath());
        // A key derived by PBKDF2 from a different password encrypts the raw database with
        // AES-CBC. The file is then encrypted, but not under the app's password.
        SecretKeySpec key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("another password".toCharArray(), new byte[8], 2, 256)).getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        try (FileOutputStream out = new FileOutputStream(new File(backupFolder, "foreign.bak"))) {
            out.write(cipher.doFinal(plain));
        }
        db.new Note().deleteNote(note.id);
        // Opened again so the list picks up foreign.bak, which was written straight into the
        // folder.
        openBackupScreen();
        waitFor(() -> backupList().getChildCount() == 2);

        TextView firstRow = backupList().getChildAt(0).findViewById(R.id.nameView);
        // Row order is not fixed, so the foreign row is found by name and the app's own backup is
        // then at 1 - foreignRow.
        int foreignRow = firstRow.getText().toString().startsWith("foreign") ? 0 : 1;
        pickFromMenu(foreignRow, R.id.action_apply_conf);
        answer(Dialog.BUTTON_POSITIVE);
        // The foreign file is refused with the invalid-SQLite message, and the deleted note stays
        // gone.
        assertEquals(activity.getString(R.string.restore_failed) + " - " + activity.getString(R.string.message_backup_invalid_sqlite_file),
                ShadowToast.getTextOfLatestToast());
        assertNull(db.new Note().getById(note.id));

        pickFromMenu(1 - foreignRow, R.id.action_apply_conf);
        answer(Dialog.BUTTON_POSITIVE);
        // Restoring the app's own backup finishes the screen, and the deleted note comes back,
        // read through a freshly fetched instance.
        assertTrue(activity.isFinishing());
        assertEquals("Secret plan", TaskNotesDatabase.getInstance().new Note().getById(note.id).title);
    }

    @Test
    public void aPickedFileThatIsNoBackupIsRefused() throws Exception {
        pickTaskNotesFolder();
        TaskNotesDatabase.Note note = newNote("Keep me");
        File notABackup = new File(downloads, "notes.bak");
        // Right extension, wrong content: a .bak file holding plain text.
        Files.write(notABackup.toPath(), "shopping: milk, bread".getBytes());
        openBackupScreen();

        activity.findViewById(R.id.import_button).performClick();
        // The import button starts a chooser; the intent it wraps is ACTION_OPEN_DOCUMENT, and the
        // result is delivered back to the chooser intent.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The document id names the text file written above, in the primary: form.
        Uri picked = android.provider.DocumentsContract.buildDocumentUri(SharedStorageHost.DOCUMENTS_AUTHORITY, "primary:Download/notes.bak");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> backupList().getChildCount() == 1);
        // Importing copies the picked file into the Backup folder; its content is only checked at
        // restore time.
        assertTrue(new File(backupFolder, "notes.bak").exists());

        pickFromMenu(0, R.id.action_apply_conf);
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.restore_failed) + " - " + activity.getString(R.string.message_backup_invalid_sqlite_file),
                ShadowToast.getTextOfLatestToast());
        // A refused restore keeps the screen open and leaves the current data as it was.
        assertFalse(activity.isFinishing());
        assertEquals("Keep me", db.new Note().getById(note.id).title);
    }

    @Test
    public void renameThenDeleteABackup() throws Exception {
        pickTaskNotesFolder();
        openBackupScreen();
        backUp("monday");

        // Tapping the name opens the rename dialog, prefilled with the name without .bak.
        backupList().getChildAt(0).findViewById(R.id.nameView).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("monday", ((EditText) rename.findViewById(R.id.editTxtNote)).getText().toString());
        ((EditText) rename.findViewById(R.id.editTxtNote)).setText("tuesday");
        rename.findViewById(R.id.materialButton).performClick();
        idle();
        assertTrue(new File(backupFolder, "tuesday.bak").exists());
        assertFalse(new File(backupFolder, "monday.bak").exists());
        // The row text starts with the full file name, extension included.
        assertTrue(((TextView) backupList().getChildAt(0).findViewById(R.id.nameView)).getText().toString().startsWith("tuesday.bak"));

        pickFromMenu(0, R.id.action_delete);
        answer(Dialog.BUTTON_POSITIVE);
        // Deletion runs in the background, so the test waits for the list to empty before checking
        // the file and toast.
        waitFor(() -> backupList().getChildCount() == 0);
        assertFalse(new File(backupFolder, "tuesday.bak").exists());
        assertEquals(activity.getString(R.string.backup_deleted), ShadowToast.getTextOfLatestToast());
    }

    // A backup the shared Backup folder cannot take stays in the app's own folder, not lost.
    @Test
    public void aBackupThatCannotBePublishedIsKept() throws Exception {
        pickTaskNotesFolder();
        // Backup becomes a plain file instead of a folder, so no backup can be written into it.
        backupFolder.delete();
        assertTrue(backupFolder.createNewFile());
        openBackupScreen();
        activity.findViewById(R.id.backup_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backupFilenameText)).setText("monday");
        dialog.findViewById(R.id.btnCreateAttachmentsBackup).performClick();
        // The backup first lands in the app's own backup directory.
        File kept = new File(Utility.getBackupDirectory(activity), "monday.bak");
        waitFor(kept::exists);
        // Fifty more idle rounds give the attempt to publish time to run; the file must still be
        // there afterwards.
        for (int i = 0; i < 50; i++) idle();
        assertTrue(kept.exists());
    }

    @Test
    public void shareABackup() throws Exception {
        pickTaskNotesFolder();
        openBackupScreen();
        backUp("to send");

        pickFromMenu(0, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent that carries the backup.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI comes from the app's FileProvider, and its bytes must match the file in
        // the Backup folder exactly.
        assertEquals("com.norvezo.tasknotes.fileprovider", shared.getAuthority());
        assertArrayEquals(Files.readAllBytes(new File(backupFolder, "to send.bak").toPath()), read(shared));
    }

    @Test
    public void driveTabIsProAndDeepLinkLeadsThere() {
        // Nothing in this test marks the user paid, so this deep link reaches the screen as a free
        // user.
        Intent deepLink = new Intent(RuntimeEnvironment.getApplication(), BackupRestoreNewActivity.class).putExtra("select_tab", "google_drive");
        activity = Robolectric.buildActivity(BackupRestoreNewActivity.class, deepLink).setup().get();
        idle();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // A free user is sent back to the local tab and offered the upgrade.
        assertEquals(0, tabs.getSelectedTabPosition());
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfessionalVersionFeaturesActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(Utility.pro_upgrade_type.google_drive_backup, upgrade.getSerializableExtra("pro_upgrade_type"));
    }

    @Test
    public void storageFolderIsSetUpAndOldBackupsMoveIntoIt() throws Exception {
        // An old-style backup folder holding one backup.
        File oldFolder = new File(downloads, "TaskNotes Backup");
        oldFolder.mkdirs();
        Files.write(new File(oldFolder, "2019.bak").toPath(), "old".getBytes());
        // At start-up the app looks for backups of older versions.
        backup.BackupChecker.checkForBackup(RuntimeEnvironment.getApplication());
        // BackupChecker works on another thread; the test waits for it to turn isPreviewMode true.
        waitFor(() -> Utility.isPreviewMode);

        // The storage folder is set up first, as the main screen does with its own migrator.
        Activity main = Robolectric.buildActivity(BackupRestoreNewActivity.class).setup().get();
        boolean[] done = {false};
        ((BackupRestoreNewActivity) main).permissionHelper.startTaskNotesMigration(com.norvezo.tasknotes.sync.enums.FolderType.BackupAndRestore, false, () -> done[0] = true);
        answer(Dialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SharedStorageHost.treeUri("Download/Task Notes")));
        assertTrue(done[0]);
        for (String folder : new String[]{"Sync", "Backup", "Restored"}) {
            assertTrue(new File(downloads, "Task Notes/" + folder).isDirectory());
        }

        openBackupScreen();
        activity.findViewById(R.id.button_local_backup).performClick();
        // Access to the old folder is asked for, then the folder is picked.
        answer(Dialog.BUTTON_POSITIVE);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SharedStorageHost.treeUri("Download/TaskNotes Backup")));
        waitFor(() -> backupList().getChildCount() == 1);
        // The old backup is moved into the new Backup folder, and a read-me file is left in the
        // old one.
        assertTrue(new File(backupFolder, "2019.bak").exists());
        assertTrue(new File(oldFolder, "Backup Files Moved - Read Me.txt").exists());
        assertTrue(PermissionHelper.isBackupMigrated(activity));
    }
}
