/*
 * Copies sync-conflict data into app-private storage under SyncConflicts, with Notes and
 * Attachments subfolders created at construction. Attachments are streamed from their content URI,
 * notes are serialized to JSON with Gson, and each is written to a new file named by uid and
 * timestamp. Both save methods check that the target stays inside its folder via resolveInside,
 * and hand any exception to Utility.handleException instead of throwing.
 */
package app.sync2;

import android.content.Context;
import android.net.Uri;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SyncFileStore {
    private final File syncDir;
    private final File notesDir;
    private final File attachmentsDir;
    Context context;
    private final File filesDir;

    public SyncFileStore(Context context) {
        this.context = context;
        filesDir = context.getFilesDir();
        // mkdir creates only one level, so SyncConflicts must exist before Notes and Attachments
        // are made inside it.
        syncDir = ensureDirectory(filesDir, "SyncConflicts");
        notesDir = ensureDirectory(syncDir, "Notes");
        attachmentsDir = ensureDirectory(syncDir, "Attachments");

    }

    /**
     * Returns the File whether or not creation succeeded; an existing directory is left as is.
     */
    public File ensureDirectory(File parent, String dirName) {
        File dir = new File(parent, dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        // The trailing separator keeps a sibling such as SyncConflicts/AttachmentsX from passing
        // the prefix test against SyncConflicts/Attachments, and canonical paths resolve any ".."
        // in the name first.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public void saveAttachment(TaskNotesDatabase.AttachmentRecord attachment){
        try {
            Uri uri = Uri.parse(attachment.attachmentUriFull);
            try (InputStream bi = context.getContentResolver().openInputStream(uri)) {
                // For uid "ab", a timestamp of 42 and name "photo.png" this gives
                // "ab_42_photo.png".
                String conflictFileName = String.format("%s_%d_%s", attachment.attachmentUriUid, Utility.getTimestamp(), attachment.attachmentName);
                File conflictFile = resolveInside(attachmentsDir, conflictFileName);
                try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(conflictFile), 8192)) {
                    byte[] buffer = new byte[8192];

                    int length;

                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written on each pass.
                    while ((length = bi.read(buffer)) != -1) {
                        bo.write(buffer, 0, length);
                    }
                }catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        }catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    public void saveNote(TaskNotesDatabase.Note note) {
        try {
            Gson gson = new Gson();
            String contents = gson.toJson(note);

            try (InputStream bi = new ByteArrayInputStream(contents.getBytes())) {
                // No extension is added, so the file is named like "g1_42" for group uid "g1".
                String conflictFileName = String.format("%s_%d", note.groupUid, Utility.getTimestamp());
                File conflictFile = resolveInside(notesDir, conflictFileName);
                try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(conflictFile), 8192)) {
                    byte[] buffer = new byte[8192];

                    int length;

                    while ((length = bi.read(buffer)) != -1) {
                        bo.write(buffer, 0, length);
                    }
                }catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }catch (Exception ex) {
                Utility.handleException(ex);
            }
        }catch (Exception ex) {
            Utility.handleException(ex);
        }

    }
}
