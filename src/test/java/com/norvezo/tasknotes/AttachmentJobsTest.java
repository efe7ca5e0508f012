/*
 * Robolectric tests that drive the note editor through several ways of attaching something to a
 * stored note: sketch, gallery image, recorded audio, document and location. They then check the
 * attachment list, the stored rows and the files on disk. Further tests cover the details screen,
 * removal, the panel's layout and position, the upgrade screen when free attachments run out, and
 * the type filter dialog. Helpers save a note, write cache files, assert a single attachment, lay
 * out the grid, and attach a document through the system picker. Static values such as SDK_INT and
 * the free attachment count are changed inside try/finally and restored.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.norvezo.tasknotes.AttachmentPickerUtility.AttachmentType;
import com.norvezo.tasknotes.Attachments.LocationFix;
import com.norvezo.tasknotes.sketch.SketchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import upload.media.MediaUploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import R.AttachmentPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {
    private TaskNotesDatabase db;

    @Before
    public void setUp() {
        // Static state is reset before each test: the application context, a new database, the
        // cached settings cleared, and the shared storage host installed.
        TaskNotesApplication.appContext = RuntimeEnvironment.getApplication();
        db = TaskNotesDatabase.createInstance();
        Utility.currentSettings = null;
        SharedStorageHost.install();
    }

    @After
    public void tearDown() {
        // Closed after each test so the next setUp works on its own instance.
        db.close();
    }

    // A stored note open in the editor.
    private NoteEditor editorWithNote() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditor.class).putExtra("id", 0);
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, intent).setup().get();
        editor.titleEdit.setText("Trip");
        // Saving through the menu stores the note, so the tests can attach to editor.note.id.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        return editor;
    }

    private File file(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Uses the platform default charset; the ASCII texts used here give one byte per
            // character, so "jpeg bytes" is 10 bytes and "%PDF-1.4" is 8.
            out.write(text.getBytes());
        }
        return file;
    }

    private TaskNotesDatabase.AttachmentRecord only(NoteEditor editor) {
        // Checks both the editor's list and the adapter, so an attachment that is stored but not
        // shown fails here.
        assertEquals(1, editor.attachments.size());
        assertEquals(1, editor.recyclerView.getAdapter().getItemCount());
        return (TaskNotesDatabase.AttachmentRecord) editor.attachments.get(0);
    }

    // The first row of the attachment grid, laid out.
    private AttachmentGridRecyclerViewDataAdapter.AttachmentViewHolder firstRow(NoteEditor editor) {
        // RecyclerView creates holders only during layout, so it is measured and laid out at
        // 480x400 px before the holder for position 0 can be looked up.
        editor.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        editor.recyclerView.layout(0, 0, 480, 400);
        return (AttachmentGridRecyclerViewDataAdapter.AttachmentViewHolder) editor.recyclerView.findViewHolderForAdapterPosition(0);
    }

    // A document picked with the system picker, copied into the app's storage.
    private TaskNotesDatabase.AttachmentRecord attachDocument(NoteEditor editor) throws IOException {
        Uri picked = Uri.fromFile(file("report.pdf", "%PDF-1.4"));
        shadowOf(editor).clickMenuItem(R.id.attach_file);
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The menu item must start the system document picker; its result is then delivered with
        // the cache file's Uri as the chosen document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return only(editor);
    }

    @Test
    public void sketchIsDrawnAndSavedAsAttachment() {
        NoteEditor editor = editorWithNote();
        shadowOf(editor).clickMenuItem(R.id.attach_sketch);
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, asked).setup().get();
        SketchView canvas = sketch.findViewById(R.id.sketch_view);
        long now = SystemClock.uptimeMillis();
        // A down, move and up sequence draws a stroke on the canvas before the sketch is stored.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 80, 90, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 120, 90, 0));
        shadowOf(sketch).clickMenuItem(R.id.action_settings_store);
        // After storing from the menu, Back closes the sketch screen and leaves its result code
        // and intent to read below.
        sketch.onBackPressed();

        // Robolectric does not pass results between activities, so the sketch's result is handed
        // to the editor by hand.
        shadowOf(editor).receiveResult(asked, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
        TaskNotesDatabase.AttachmentRecord sketchRow = only(editor);
        assertEquals(8, (int) sketchRow.attachmentType);
        assertEquals(editor.note.id, sketchRow.noteId);
        // The stored full Uri must point to a file that has content.
        assertTrue(Utility.getFileSize(editor, Uri.parse(sketchRow.attachmentUriFull)) > 0);

        // Below Android 13 without storage access, Back waits for the prompt's answer and saves.
        shadowOf(editor).clickMenuItem(R.id.attach_sketch);
        asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        sketch = Robolectric.buildActivity(SketchActivity.class, asked).setup().get();
        sketch.findViewById(R.id.sketch_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sketch.findViewById(R.id.sketch_view).dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 80, 90, 0));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to R (Android 11) so the storage-permission path runs; the real value
        // is restored in finally so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            sketch.onBackPressed();
            // Back has not finished the screen yet; it waits for the permission answer.
            assertFalse(sketch.isFinishing());
            shadowOf(sketch.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The shadow application is granted the permission, and the answer is delivered with
            // request code 112 and a granted result, after which the screen finishes with
            // RESULT_OK.
            sketch.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(sketch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
        shadowOf(editor).receiveResult(asked, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
        // Both sketches are now stored for the note.
        assertEquals(2, db.new AttachmentRecord().listByNote(editor.note.id).size());
    }

    @Test
    public void galleryImageIsCopiedAndAttached() throws IOException {
        File photo = file("beach.jpg", "jpeg bytes");
        NoteEditor editor = editorWithNote();
        shadowOf(editor).clickMenuItem(R.id.attach_gallery);
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Gallery picking goes through the image picker library's activity, which starts a system
        // pick of its own.
        assertEquals(ImagePickerActivity.class.getName(), asked.getComponent().getClassName());
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, asked).setup().get();
        Intent systemPick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The picker's own request is answered with the cache photo; the picker's result is then
        // passed on to the editor.
        shadowOf(picker).receiveResult(systemPick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        shadowOf(editor).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TaskNotesDatabase.AttachmentRecord image = only(editor);
        assertEquals(2, (int) image.attachmentType);
        assertEquals("beach.jpg", image.attachmentName);
        // Filed in the app's shared folder, where the attachment code reads its size.
        assertEquals(photo.length(), MediaUploadHelper.readMetadataFor(editor, image).size);
    }

    // The device's microphone: Robolectric's recorder writes nothing, this one leaves some sound in its output file.
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            // getOutputPath is the file set on the recorder; writing 64 zero bytes gives the
            // recording a size above zero.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[64]);
            } catch (IOException e) {
                // Fails the test outright if the file cannot be written.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordedAudioIsAttached() {
        // Granted up front so the editor records without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NoteEditor editor = editorWithNote();
        shadowOf(editor).clickMenuItem(R.id.attach_audio);
        // Advances the main looper clock by one second, so the recording's duration is at least
        // 1000 ms, which is checked below.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog recording = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the recording dialog's positive button stops the recorder, and the shadow's
        // stop writes the bytes.
        recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        TaskNotesDatabase.AttachmentRecord audio = only(editor);
        assertEquals(4, (int) audio.attachmentType);
        assertTrue(audio.attachmentName.endsWith(".m4a"));
        assertTrue(audio.duration >= 1000);
    }

    @Test
    public void documentIsCopiedAndAttached() throws IOException {
        NoteEditor editor = editorWithNote();
        TaskNotesDatabase.AttachmentRecord document = attachDocument(editor);
        assertEquals(3, (int) document.attachmentType);
        assertEquals("report.pdf", document.attachmentName);
        // "%PDF-1.4" is 8 bytes, so the copied file's size is 8.
        assertEquals(8, (long) document.attachmentSize);
        // The attachment's id must equal that of the only row stored for the note. With no rows or
        // several rows, it is compared with null instead.
        assertEquals(document.attachmentId, db.new AttachmentRecord().listByNote(editor.note.id).size() == 1
                ? ((TaskNotesDatabase.AttachmentRecord) db.new AttachmentRecord().listByNote(editor.note.id).get(0)).attachmentId : null);
    }

    @Test
    public void detailsShowTheAttachmentAndSaveItsRemarks() throws IOException {
        NoteEditor editor = editorWithNote();
        TaskNotesDatabase.AttachmentRecord document = attachDocument(editor);
        AttachmentGridRecyclerViewDataAdapter.AttachmentViewHolder row = firstRow(editor);
        // Calls the grid's menu handler directly with a RoboMenuItem instead of opening a popup.
        editor.attachmentAdapter.onMenuAction(new RoboMenuItem(R.id.menu_attachment_details), row.thumbnail, row, 0);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        attachmentDetailsActivity details = Robolectric.buildActivity(attachmentDetailsActivity.class, intent).setup().get();
        assertEquals("report.pdf", ((TextView) details.findViewById(R.id.txtName)).getText().toString());
        // The document is shown with the file type text.
        assertEquals(details.getString(R.string.txtfile), ((TextView) details.findViewById(R.id.txtType)).getText().toString());

        ((TextView) details.findViewById(R.id.edtRemarks)).setText("Tax return");
        details.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Handing the details result back must update the editor's copy, so both the list and the
        // database show the remarks.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertEquals("Tax return", only(editor).remarks);
        assertEquals("Tax return", db.new AttachmentRecord().findById(document.attachmentId).remarks);
    }

    @Test
    public void removedAttachmentLosesItsRowAndFile() throws IOException {
        NoteEditor editor = editorWithNote();
        TaskNotesDatabase.AttachmentRecord document = attachDocument(editor);
        assertTrue(MediaUploadHelper.readMetadataFor(editor, document).exists);

        AttachmentGridRecyclerViewDataAdapter.AttachmentViewHolder holder = firstRow(editor);
        editor.attachmentAdapter.onMenuAction(new RoboMenuItem(R.id.menu_attachment_remove), holder.thumbnail, holder, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the confirmation before checking.
        ShadowLooper.idleMainLooper();

        assertFalse(MediaUploadHelper.readMetadataFor(editor, document).exists);
        assertNull(db.new AttachmentRecord().findById(document.attachmentId));
        assertEquals(0, editor.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void detailsDeleteTheAttachmentAndItsFile() throws IOException {
        NoteEditor editor = editorWithNote();
        TaskNotesDatabase.AttachmentRecord document = attachDocument(editor);
        // The details screen is opened with the attachment id as an int extra.
        Intent intent = new Intent(editor, attachmentDetailsActivity.class).putExtra("attachment_id", document.attachmentId.intValue());
        attachmentDetailsActivity details = Robolectric.buildActivity(attachmentDetailsActivity.class, intent).setup().get();
        details.findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.delFileChkBox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertFalse(MediaUploadHelper.readMetadataFor(editor, document).exists);
        assertNull(db.new AttachmentRecord().findById(document.attachmentId));
    }

    @Test
    public void attachmentPanelChangesLayoutAndPlace() throws IOException {
        NoteEditor editor = editorWithNote();
        attachDocument(editor);
        // The attachment panel starts inside colorLayout.
        assertTrue(editor.rootLayout.getParent() == editor.colorLayout);

        // The first click swaps in AttachmentAdapter and the second returns to a grid layout
        // manager; cardTwoIcon then moves the panel into bottomContainer.
        editor.cardOneIcon.performClick();
        assertTrue(editor.recyclerView.getAdapter() instanceof AttachmentAdapter);
        assertEquals(1, editor.recyclerView.getAdapter().getItemCount());
        editor.cardOneIcon.performClick();
        assertTrue(editor.recyclerView.getLayoutManager() instanceof MyGridLayoutManager);
        editor.cardTwoIcon.performClick();
        assertTrue(editor.rootLayout.getParent() == editor.bottomContainer);

        TaskNotesDatabase.Note stored = db.new Note().getById(editor.note.id);
        // After these clicks, the note's stored layout and placement flags both read 0.
        assertEquals(0, (int) stored.attachmentsLinear);
        assertEquals(0, (int) stored.attachmentsOnTop);
    }

    @Test
    public void locationIsAttached() {
        NoteEditor editor = editorWithNote();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // Hands a GPS fix straight to the editor's location helper instead of waiting for a
        // provider.
        LocationFix.deliver(editor.gpsHelper, editor.recyclerView, here, editor.note.id, editor.note.groupUid);
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The coordinates are shown as latitude, a comma and a space, then longitude.
        assertEquals("48.85, 2.35", ((TextView) confirm.findViewById(R.id.txtCoordinates)).getText().toString());
        ((TextView) confirm.findViewById(R.id.edtPlaceName)).setText("Hotel");
        confirm.findViewById(R.id.btnSaveLocation).performClick();

        TaskNotesDatabase.AttachmentRecord place = only(editor);
        assertEquals(5, (int) place.attachmentType);
        assertEquals("Hotel", place.locationAddress);
        // Doubles are compared with a 1e-9 tolerance.
        assertEquals(48.85, place.latitude, 1e-9);
    }

    @Test
    public void usedUpFreeLocationsLeadToTheUpgradeScreen() {
        int free = Utility.freeAttachmentCount;
        // With no free attachments left, the location menu item must open the upgrade screen; the
        // count is restored in finally.
        Utility.freeAttachmentCount = 0;
        try {
            NoteEditor editor = editorWithNote();
            shadowOf(editor).clickMenuItem(R.id.attach_location);
            Intent started = shadowOf(editor).getNextStartedActivity();
            assertEquals(ProfessionalVersionFeaturesActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Utility.pro_upgrade_type.attachments, started.getSerializableExtra("pro_upgrade_type"));
        } finally {
            Utility.freeAttachmentCount = free;
        }
    }

    @Test
    public void attachmentFilterReportsTheTickedTypes() {
        NoteEditor editor = editorWithNote();
        // A one-element array lets the callback lambda pass the chosen types out.
        List<AttachmentType>[] chosen = new List[1];
        new AttachmentPickerDialog().showPicker(editor, "", null, (types, remarks) -> chosen[0] = types);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gallery is ticked by clicking its label, and files by setting the checkbox directly.
        dialog.findViewById(R.id.chkGalleryLbl).performClick();
        ((CustomCheckBox) dialog.findViewById(R.id.filesCheckBox)).setChecked(true);
        dialog.findViewById(R.id.done_button_attachpicker).performClick();
        // The types come back in this order: gallery first, then files.
        assertEquals(Arrays.asList(AttachmentType.gallery_image, AttachmentType.files), chosen[0]);
        // toTypeCodes maps them to the codes stored on rows: 2 for gallery images and 3 for files,
        // as asserted in the tests above.
        assertEquals(Arrays.asList(2, 3), AttachmentPickerDialog.toTypeCodes(chosen[0]));
    }
}
