/*
 * End-to-end sync tests that run SyncForegroundService against a Drive server kept in a temporary
 * folder. setUp gives each test a fresh database, points the drive_root_url preference at the
 * server, unlocks pro, signs an account in, and registers a local receiver that collects
 * sync_complete and sync_login_failed broadcasts. runSync and syncFromTheSyncScreen start the
 * service and poll with idleUntil until a completion broadcast arrives. switchTo saves the current
 * device's database and preferences and restores another's, so one process plays two devices in
 * turn. tearDown stops the server and locks pro again.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.norvezo.tasknotes.sync.services.SyncForegroundService;

import localserver.DriveServer;

import sync.TaskSyncState;

import upload.media.UploadCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Sync runs as the app starts it: SyncForegroundService against the stand-in Drive server. Two
// devices of one account are two app data sets (database and preferences) swapped in turn.
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Holds the server's drive folder, each device's saved database and the attachment files; it
     * is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DriveServer server;
    private Context context;
    /**
     * Filled on the main looper by the receiver registered in setUp; cleared before each sync so
     * its last entry belongs to that run.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Maps a device name to the snapshot of its preferences taken when switchTo moved away from
     * it.
     */
    private final Map<String, Map<String, ?>> devicePrefs = new HashMap<>();
    /**
     * Name of the device whose data is currently in place; switchTo saves under this name before
     * changing it.
     */
    private String device = "A";

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton: open this test's own.
        TaskNotesDatabase.createInstance();
        // Screens and sync read settings through this static copy, so it is reloaded from the new
        // database.
        Utility.currentSettings = TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0);
        server = DriveServer.start(temp.newFolder("drive"));
        // Sync builds its Drive requests from this preference, so they go to the local server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("drive_root_url", server.address()).commit();
        // Sync is pro: test code alone marks the user paid.
        Utility.setUnlockedByKey(true, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");
        // The account chooser's answer, as the sign-in screen receives it.
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        IntentFilter filter = new IntentFilter("com.norvezo.tasknotes.sync_complete");
        filter.addAction("com.norvezo.tasknotes.sync_login_failed");
        // A local broadcast receiver, so it only sees broadcasts sent within this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Runs even when a test has already stopped the server itself.
        server.stop();
        // The purchase state is process-wide: later tests start unpaid again.
        Utility.setUnlockedByKey(false, "HRWTPLTYUS93684%#@*!@KJHTYPOTRRTSbvclkzampyfqlmAZ09157");
    }

    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Drive calls and the sync run on worker threads and report on the main looper.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test on timeout instead of letting it continue with a false condition.
        assertTrue(condition.getAsBoolean());
    }

    // Starts the sync service as the sync screen does and waits for its sync_complete broadcast.
    private Intent runSync() throws Exception {
        received.clear();
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as the system would
        // for the first start.
        Robolectric.buildService(SyncForegroundService.class, new Intent().setAction("START_FOREGROUND_SERVICE"))
                .create().startCommand(0, 1);
        idleUntil(() -> received.stream().anyMatch(i -> i.getAction().endsWith("sync_complete")));
        // The latest broadcast is returned as the completion; a login-failure broadcast sent
        // earlier in the run stays in received.
        return received.get(received.size() - 1);
    }

    private TaskNotesDatabase.Note newNote(String title, String content) {
        TaskNotesDatabase.Note note = TaskNotesDatabase.getInstance().new Note();
        note.title = title;
        note.content = content;
        note.createdOn = note.modifiedOn = new Date();
        note.deleted2 = note.folderId = note.archived2 = note.alarmId = 0;
        // create() returns the row id as a long; updateSyncedTimestamp then stamps the edit time
        // that sync compares between devices.
        note.id = (int) note.create();
        note.updateSyncedTimestamp();
        return note;
    }

    private TaskNotesDatabase.Note noteTitled(String title) {
        // Returns the first note with an equal title, or null when there is none; a null title
        // parameter would throw.
        for (Object o : TaskNotesDatabase.getInstance().new Note().getNotes(true))
            if (title.equals(((TaskNotesDatabase.Note) o).title))
                return (TaskNotesDatabase.Note) o;
        return null;
    }

    // An edit as the editor saves it, a moment after the last one.
    private void edit(String title, String content) throws InterruptedException {
        // The short sleep makes each edit strictly later than the one before, so "latest edit
        // wins" has a clear order.
        Thread.sleep(5);
        TaskNotesDatabase.Note note = noteTitled(title);
        note.content = content;
        note.updateSyncedTimestamp();
    }

    // Keeps this device's app data aside and puts the other's in place (empty the first time).
    private void switchTo(String name) throws Exception {
        // Closed first so the database file is complete when it is copied.
        TaskNotesDatabase.getInstance().close();
        File db = context.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName());
        SharedPreferences prefs = context.getSharedPreferences("tasknotes_preferences", 0);
        Files.copy(db.toPath(), new File(temp.getRoot(), device + ".db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Copied into a new map so later edits to the preferences cannot change the snapshot.
        devicePrefs.put(device, new HashMap<>(prefs.getAll()));
        // Both the local and the sync database are removed, so a device seen for the first time
        // starts with neither.
        context.deleteDatabase(TaskNotesDatabase.getLocalDatabaseName());
        context.deleteDatabase(TaskNotesDatabase.getSyncDatabaseName());
        // Every preference is cleared; saved values are put back only for a device seen before, so
        // a first visit starts empty.
        SharedPreferences.Editor editor = prefs.edit().clear();
        File saved = new File(temp.getRoot(), name + ".db");
        if (saved.exists()) {
            // No replace option is needed because the database file was deleted above.
            Files.copy(saved.toPath(), db.toPath());
            for (Map.Entry<String, ?> e : devicePrefs.get(name).entrySet()) {
                // Booleans and integers keep their types; values of any other type come back as
                // their string form.
                if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
                else if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
                else editor.putString(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        editor.commit();
        device = name;
        // A new helper opens the restored files, and the settings copy is reloaded from them.
        TaskNotesDatabase.createInstance();
        Utility.currentSettings = TaskNotesDatabase.getInstance().new Settings2().loadAll().get(0);
    }

    @Test
    public void notesArriveOnAnEmptyDevice() throws Exception {
        newNote("Groceries", "milk");
        // A first sync that uploads a new note reports that data should be refreshed.
        assertTrue(runSync().getBooleanExtra("ShouldRefreshData", false));

        switchTo("B");
        assertEquals(null, noteTitled("Groceries"));
        runSync();
        assertEquals("milk", noteTitled("Groceries").content);
    }

    @Test
    public void editsOnBothSidesMergeByLatestEdit() throws Exception {
        // After this round both devices hold both notes and share the same sync state.
        newNote("Plan", "monday");
        newNote("List", "eggs");
        runSync();
        switchTo("B");
        runSync();

        // A edits List first; B then edits Plan and edits List later than A did. When A syncs last
        // it must take B's newer versions.
        switchTo("A");
        edit("List", "eggs, tea");
        runSync();
        switchTo("B");
        edit("Plan", "tuesday");
        edit("List", "eggs, coffee");
        runSync();
        switchTo("A");
        runSync();

        // Each note takes its latest edit; every local version overwritten is kept as a copy.
        assertEquals("tuesday", noteTitled("Plan").content);
        assertEquals("eggs, coffee", noteTitled("List").content);
        // The conflict copies are files under SyncConflicts/Notes in the app's files directory;
        // their joined text must include A's overwritten "eggs, tea".
        StringBuilder copies = new StringBuilder();
        for (File copy : new File(context.getFilesDir(), "SyncConflicts/Notes").listFiles())
            copies.append(new String(Files.readAllBytes(copy.toPath())));
        assertTrue(copies.toString().contains("eggs, tea"));
        switchTo("B");
        // B's own copy keeps its later edit.
        assertEquals("eggs, coffee", noteTitled("List").content);
    }

    @Test
    public void syncWhileSignedOutFailsAsLoginFailed() throws Exception {
        // Signed out before the screen exists, so the screen opens in its signed-out state and
        // shows the failure toast.
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        newNote("Groceries", "milk");

        Intent complete = runSync();
        assertTrue(received.stream().anyMatch(i -> i.getAction().endsWith("sync_login_failed")));
        // The default true in getBooleanExtra means the assertion passes only if the extra is
        // present and false.
        assertEquals(false, complete.getBooleanExtra("ShouldRefreshData", true));
        assertEquals(screen.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncEndsWithAnErrorWhenDriveCannotBeReached() throws Exception {
        newNote("Groceries", "milk");
        // With the server stopped, Drive cannot be reached at all.
        server.stop();

        Intent complete = runSync();
        assertFalse(received.stream().anyMatch(i -> i.getAction().endsWith("sync_login_failed")));
        // The default false means the completion must carry true, and the earlier assertion shows
        // the failure is not reported as a login failure.
        assertEquals(true, complete.getBooleanExtra("ShouldRefreshData", false));
    }

    @Test
    public void signInAndOutOnTheSyncScreen() throws Exception {
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.readme_checkbox)).setChecked(true);
        // The sign-in button passes clicks on to it from its inner button.
        ((android.view.ViewGroup) screen.findViewById(R.id.sync_button)).getChildAt(0).performClick();
        // Idling lets the click queue the chooser activity, whose result is then delivered with an
        // account name.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));

        TextView email = screen.findViewById(R.id.sync_account_email);
        TextView quota = screen.findViewById(R.id.sync_storage_usage);
        // The storage usage is filled in asynchronously once the account is in use, so the wait
        // shows the screen finished loading it.
        idleUntil(() -> quota.getText().length() > 0);
        assertEquals("me@example.com", email.getText().toString());
        // Signing out must show the signed-out layout and leave no last signed-in account.
        screen.findViewById(R.id.sign_out_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_signout_layout).getVisibility());
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(context));
    }

    @Test
    public void syncScreenShowsLiveProgress() throws Exception {
        // Terms are accepted beforehand, so the screen goes straight to its Drive work.
        new PreferencesHelper(context).setSyncTermsAccepted(true);
        // Resets the shared state so currentFolderId is null; the wait below then proves the
        // screen's own folder lookup set it.
        TaskSyncState.reset();
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Opened signed in, the screen first finds (or makes) its folders on Drive; the user
        // starts the sync after that.
        idleUntil(() -> TaskSyncState.currentFolderId != null);
        newNote("Groceries", "milk");

        runSync();
        TextView status = screen.findViewById(R.id.msg);
        // After a run, the status text begins with the in-progress message and the progress card
        // is hidden.
        assertTrue(status.getText().toString().startsWith(screen.getString(R.string.sync_in_progress_please_wait)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressCard).getVisibility());
        // Going back returns a result that tells the caller a sync was performed.
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("syncPerformed", false));
    }

    // What the user does on the Sync screen: folder and terms as set up before, attachments switched
    // on, then the sync button; the screen starts the sync service once it is ready.
    private void syncFromTheSyncScreen() throws Exception {
        new PreferencesHelper(context).setSyncTermsAccepted(true);
        // The shared Download/Task Notes folder is created, access to its tree URI is granted, and
        // it is saved as the app's folder for attachment files.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Task Notes").mkdirs();
        Utility.grantUriAccess(context, SharedStorageHost.treeUri("Download/Task Notes"));
        PermissionHelper.saveTaskNotesFolderUri(context, SharedStorageHost.treeUri("Download/Task Notes").toString());
        TaskSyncState.reset();
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        idleUntil(() -> TaskSyncState.currentFolderId != null);
        ((CompoundButton) screen.findViewById(R.id.switch_sync_switch_enable)).setChecked(true);
        // Attachment sync is switched on before the click; the screen then queues the service
        // start once it is ready.
        screen.findViewById(R.id.syncButton).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        received.clear();
        // The service is started with the very intent the screen queued, so whatever the screen
        // put in it reaches the sync.
        Robolectric.buildService(SyncForegroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(() -> received.stream().anyMatch(i -> i.getAction().endsWith("sync_complete")));
    }

    private byte[] bytes(String uri) throws Exception {
        try (java.io.InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            // Reads the whole stream through the resolver, so both file and content URIs work.
            return kotlin.io.ByteStreamsKt.readBytes(in);
        }
    }

    @Test
    public void attachmentsReachTheOtherDeviceFromTheSyncScreensOwnSync() throws Exception {
        SharedStorageHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh process: no sync has built the upload cache before.
        UploadCache.uploadsByUrl = null;
        // Extra id 0 opens the editor on a new note; saving before attaching gives the note its
        // row id.
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, new Intent(context, NoteEditor.class).putExtra("id", 0)).setup().get();
        editor.titleEdit.setText("Trip");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        File document = temp.newFile("report.pdf"), photo = temp.newFile("beach.jpg");
        Files.write(document.toPath(), "%PDF-1.4".getBytes());
        Files.write(photo.toPath(), "jpeg bytes".getBytes());
        shadowOf(editor).clickMenuItem(R.id.attach_file);
        // The file attachment's picker result is delivered straight to the editor as a file URI.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        shadowOf(editor).clickMenuItem(R.id.attach_gallery);
        // The gallery request goes through ImagePickerActivity, whose own result is then forwarded
        // to the editor with the request the editor made.
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, asked).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(editor).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(editor).clickMenuItem(R.id.attach_sketch);
        asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, asked).setup().get();
        // One stroke from (10, 10) to (80, 90), so the stored sketch is not empty; its result is
        // forwarded like the picker's.
        long now = SystemClock.uptimeMillis();
        sketch.findViewById(R.id.sketch_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sketch.findViewById(R.id.sketch_view).dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 80, 90, 0));
        shadowOf(sketch).clickMenuItem(R.id.action_settings_store);
        sketch.onBackPressed();
        shadowOf(editor).receiveResult(asked, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
        Map<String, String> sent = new HashMap<>();
        // Name → URI of each attachment on A; three distinct names are expected, one each for the
        // document, the photo and the sketch.
        for (Object a : TaskNotesDatabase.getInstance().new AttachmentRecord().listByNote(editor.note.id))
            sent.put(((TaskNotesDatabase.AttachmentRecord) a).attachmentName, ((TaskNotesDatabase.AttachmentRecord) a).attachmentUriFull);
        assertEquals(3, sent.size());
        syncFromTheSyncScreen();

        // Device B syncs from its own Sync screen with its own shared folder.
        switchTo("B");
        syncFromTheSyncScreen();
        List<?> arrived = TaskNotesDatabase.getInstance().new AttachmentRecord().listByNote(noteTitled("Trip").id);
        assertEquals(3, arrived.size());
        for (Object o : arrived) {
            TaskNotesDatabase.AttachmentRecord a = (TaskNotesDatabase.AttachmentRecord) o;
            // B's own copy in its shared folder, with the bytes that A sent.
            assertNotEquals(sent.get(a.attachmentName), a.attachmentUriFull);
            assertArrayEquals(bytes(sent.get(a.attachmentName)), bytes(a.attachmentUriFull));
        }
    }
}
