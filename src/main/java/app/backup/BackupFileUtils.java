/*
 * Finds, imports and publishes backup archives kept in a shared folder under the public Downloads
 * directory, and most methods switch on the API level. From API 29 the folder is read through the
 * Storage Access Framework tree uri saved by PermissionHelper and written through MediaStore
 * Downloads records; older versions use plain File paths. listBackupFiles gathers .bak and .zip
 * entries as FileItem objects, newest first, and resolveBackupFile copies a chosen one into the
 * local directory from Utility.getBackupDirectory so it can be read as a File. The publish methods
 * push a finished local file out through copyToBackupFolder and delete it only when a uri comes
 * back, while copyToDownloads sends files to a Sync folder through copyToSyncFolder. Failures go
 * to Utility.handleException and surface as empty lists, null or false.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.norvezo.tasknotes.FileItem;
import com.norvezo.tasknotes.MethodResult;
import com.norvezo.tasknotes.PermissionHelper;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public abstract class BackupFileUtils {
    /**
     * Returns a raw list of FileItem for entries whose name ends in .bak or .zip in any letter
     * case, ordered by lastModified with the newest first. If an exception occurs, it is logged
     * and the list gathered up to that point is returned, which may be empty.
     */
    public static ArrayList listBackupFiles(AppCompatActivity activity) {

        ArrayList files = new ArrayList();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The saved tree uri must have a child named "Backup". If it does not, findFile
                // returns null, the getUri call below throws, and the outer catch leaves the list
                // empty.
                DocumentFile storageDir = DocumentFile.fromTreeUri(activity, Uri.parse(PermissionHelper.getStorageUri(activity)));
                DocumentFile backupDir = storageDir.findFile("Backup");

                Utility.grantUriAccess(activity, backupDir.getUri());

                if (backupDir.exists() && backupDir.isDirectory()) {
                    DocumentFile[] list = backupDir.listFiles();
                    if (list != null && list.length > 0) {
                        for (DocumentFile entry : list) {
                            String name = entry.getName();

                            // Both sides of the check are lowercased, so "Old.BAK" and "x.Zip" are
                            // both accepted.
                            if (name.toLowerCase().endsWith(".bak") || name.toLowerCase().endsWith(".zip")) {
                                // On this branch FileItem carries the document uri, and on the
                                // legacy branch it carries a File. resolveBackupFile and
                                // renameBackupFile choose the field to read with the same API
                                // check.
                                FileItem newFile = new FileItem(entry.getUri(), name, entry.length(), entry.lastModified());
                                files.add(newFile);
                            }
                        }

                        try {
                            // newest first
                            files.sort(new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    // Returning -1 when o1 is newer puts larger timestamps first,
                                    // so times 300, 100 and 200 end up ordered 300, 200, 100.
                                    // Comparing directly, rather than subtracting, keeps long
                                    // timestamps from overflowing an int result.
                                    if (((FileItem) o1).lastModified > ((FileItem) o2).lastModified) {
                                        return -1;
                                    } else if (((FileItem) o1).lastModified < ((FileItem) o2).lastModified) {
                                        return +1;
                                    }
                                    return 0;
                                }
                            });
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } else {
            try {
                // In the legacy layout the backup folder sits inside the app folder under public
                // Downloads. mkdir creates only the last level, so when the parent is absent the
                // folder is not made, listFiles returns null and the list stays empty.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                        "/Task Notes/Backup/";
                File backupDir = new File(path);
                if (backupDir.exists() == false) {
                    backupDir.mkdir();
                }


                File[] list = backupDir.listFiles();
                if (list != null && list.length > 0) {
                    try {
                        // Here the whole File array is sorted before filtering, which is the
                        // reverse order of steps from the API 29 branch. The result is the same
                        // newest-first order.
                        Arrays.sort(list, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                    return -1;
                                } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                    return +1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    for (File entry : list) {
                        if (entry.getName().toLowerCase().endsWith(".bak") ||
                                entry.getName().toLowerCase().endsWith(".zip")) {
                            FileItem newFile = new FileItem(entry, entry.getName(), entry.length(), entry.lastModified());
                            files.add(newFile);
                        }
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }

        return files;
    }

    /**
     * Renames the document behind file.uri through DocumentsContract and returns the uri the
     * provider reports for it. A null file, a null uri, an API below 29 or a provider exception
     * gives null, so File-backed legacy items are not renamed by this method.
     */
    public static Uri renameBackupFile(Context context, FileItem file, String newName) {
        try {
            if (file != null) {
                if (file.uri != null && Build.VERSION.SDK_INT >= 29) {
                    return DocumentsContract.renameDocument(context.getContentResolver(), file.uri, newName);
                }
            }


        } catch (Exception ex) {
            Utility.handleException(ex);
        }


        return null;
    }

    /**
     * Copies the chosen backup into the directory from Utility.getBackupDirectory, keeping its
     * name, and returns that local File. The source is file.uri on API 29 and above and file.file
     * below. Missing input, a failed copy or a target that is absent afterwards all give null.
     */
    public static File resolveBackupFile(AppCompatActivity context, FileItem file) {
        File out = null;

        try {
            if (Build.VERSION.SDK_INT >= 29) {
                if (file != null && file.uri != null) {
                    File cached = new File(Utility.getBackupDirectory(context));
                    if (cached.exists() == false) {
                        cached.mkdir();
                    }

                    out = new File(cached, file.name);


                    String filePath = out.getAbsolutePath();

                    // Success needs both the MethodResult flag and the file existing on disk, so a
                    // copy that reports success without writing the file still yields null.
                    MethodResult copied = Utility.copyUriToFile(file.uri, filePath, context);
                    if (copied.success) {
                        if (out.exists()) {
                            return out;
                        }
                    }

                }
            } else {
                if (file != null && file.file != null) {
                    File cached = new File(Utility.getBackupDirectory(context));
                    if (cached.exists() == false) {
                        cached.mkdir();
                    }

                    out = new File(cached, file.name);
                    // The result of the copy is not checked here. Only the existence of out
                    // afterwards decides whether it is returned.
                    Utility.copyFile(file.file, out);


                    if (out.exists()) {
                        return out;
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        return null;
    }

    /**
     * Writes a one-byte temp.tmp into the local backup directory, publishes it through
     * copyToBackupFolder, then deletes both the local file and the published copy, so the whole
     * write path is exercised. Any failure is passed to Utility.handleException, and nothing is
     * returned.
     */
    public static void probeBackupStorage(Context context) {
        try {
            String path = Utility.getBackupDirectory(context);

            File testFile = new File(path, "temp.tmp");
            FileOutputStream fos = new FileOutputStream(testFile);
            // The finally block closes the stream even when the write throws, so the file handle
            // is not left open.
            try {
                fos.write("0".getBytes());
            } finally {
                fos.close();
            }

            if (testFile.exists()) {
                // saved is a MediaStore uri on API 29 and above, and a file uri on older versions.
                Uri saved = copyToBackupFolder(context, testFile, testFile.getName());
                testFile.delete();

                // Each kind of uri is deleted by its own means: a legacy file uri through its
                // path, and a MediaStore record through Utility.deleteUri.
                if (saved != null && Build.VERSION.SDK_INT < 29) {
                    new File(saved.getPath()).delete();
                } else {
                    Utility.deleteUri(context, saved);
                }
            }

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * On API 29 and above nothing is created. The method scans the SAF Backup folder and deletes
     * each entry whose name equals name ignoring case, which clears the way for a new file of that
     * name. The legacy branch builds a path named name inside the backup folder and calls mkdir
     * only within the exists() check.
     */
    public static void createBackupFolder(AppCompatActivity context, String name) {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                DocumentFile storageDir = DocumentFile.fromTreeUri(context, Uri.parse(PermissionHelper.getStorageUri(context)));
                DocumentFile backupDir = storageDir.findFile("Backup");

                Utility.grantUriAccess(context, backupDir.getUri());

                // canWrite is also required here, unlike in listBackupFiles, because matching
                // entries get deleted.
                if (backupDir.exists() && backupDir.isDirectory() && backupDir.canWrite()) {
                    DocumentFile[] list = backupDir.listFiles();
                    if (list != null && list.length > 0) {
                        for (DocumentFile entry : list) {
                            String dirName = entry.getName();

                            // removes an existing entry with the same name
                            if (dirName.toLowerCase().equals(name.toLowerCase())) {
                                entry.delete();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } else {
            try {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                        "/Task Notes/Backup/" + name;
                File backupDir = new File(path);
                if (backupDir.exists()) {
                    backupDir.mkdir();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
    }

    /**
     * Moves the result file into the backup folder; the local file is deleted once the publish
     * call succeeds.
     */
    public static void publishResult(Context context, BackupRestoreMethodResult result) {
        try {
            // Only a successful result is published. On failure result.file is left where it is.
            if (result.success) {
                // The local file is deleted only when a uri is returned, so a failed publish does
                // not remove the only copy.
                if (copyToBackupFolder(context, result.file, result.file.getName()) != null) {
                    result.file.delete();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Applies the same publish-then-delete step to a bare File. A null or missing file is ignored.
     */
    public static void publishFile(Context context, File file) {
        try {
            if (file != null && file.exists()) {
                if (copyToBackupFolder(context, file, file.getName()) != null) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Unlike publishResult, this first calls createBackupFolder with the file's name. On API 29
     * and above that removes any entry with the same name from the SAF Backup folder before the
     * new copy is published.
     */
    public static void publishBackupResult(AppCompatActivity context, BackupRestoreMethodResult result) {
        try {
            if (result.success) {

                createBackupFolder(context, result.file.getName());

                if (copyToBackupFolder(context, result.file, result.file.getName()) != null) {
                    result.file.delete();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Returns the new MediaStore uri on API 29 and above, or the file uri of the copy on older
     * versions. Returns null on failure.
     */
    private static Uri copyToBackupFolder(Context context, File file, String display_name) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, display_name);
                values.put(MediaStore.Downloads.TITLE, display_name);

                // The record is placed in the Backup subfolder under Download on the external
                // volume, and the display name becomes its file name there.
                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Task Notes/Backup");
                Uri extVolumeUri = null;
                Uri uri = null;

                ContentResolver resolver = context.getContentResolver();

                try {

                    // This branch runs only at API 29, which is Q, or above, so the ternary always
                    // picks EXTERNAL_CONTENT_URI.
                    extVolumeUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI :
                            null;
                    // insert creates an empty record and returns its content uri. A null return is
                    // turned into an IOException so the cleanup below runs.
                    uri = resolver.insert(extVolumeUri, values);
                    if (uri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }

                    // Copy and scan errors are passed to the IOException handler below, so the
                    // record is removed and null returned.
                    try {
                        if (!Utility.copyFileToUri(context, file, uri)) {
                            throw new IOException("Failed to copy into the MediaStore record.");
                        }
                        Utility.scanMediaFile(context, uri);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }

                    // After the copy has succeeded, the record is scanned once more and access to
                    // it is granted through Utility before its uri is returned.
                    Utility.scanMediaFile(context, uri);
                    Utility.grantUriAccess(context, uri);
                } catch (IOException e) {

                    // Don't leave an orphan entry in the MediaStore
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }

                    // The rethrown IOException reaches the method's outer catch, which logs it and
                    // returns null.
                    throw e;
                }


                return uri;
            } else {
                String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + "/Task Notes/Backup/" + display_name;
                File outputFile = new File(outputPath);
                // Any existing copy with the same name is deleted first, so the new file replaces
                // it.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + "/Task Notes/Backup/";
                outputFile = new File(outputPath);
                if (outputFile.exists() == false) {
                    // mkdirs creates every missing level of the path, unlike the single-level
                    // mkdir used in listBackupFiles.
                    outputFile.mkdirs();
                }
                File copy = new File(outputFile, display_name);

                try {
                    Utility.copyFile(file, copy);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                    // A failed copy returns null, which tells the publish methods to keep the
                    // source file.
                    return null;
                }

                try {
                    // The scanned uri arrives only in this callback, so this branch returns the
                    // file uri of the copy.
                    MediaScannerConnection.scanFile(context,
                            new String[]{copy.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    try {
                                        Utility.scanMediaFile(context, uri);
                                        Utility.grantUriAccess(context, uri);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                }
                            });
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                return Uri.fromFile(copy);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return null;
    }

    /**
     * Moves file into Download/Task Notes/Sync; the local file is deleted unless the call fails. Returns
     * null before API 29 or on failure.
     */
    public static Uri copyToDownloads(Context context, File file, String mime_type) {
        Uri uri = null;

        try {
            if (file != null && file.exists()) {
                uri = copyToSyncFolder(context, file, file.getName(), mime_type);
                // Below API 29, copyToSyncFolder returns null even when the copy succeeded. This
                // version check is therefore what allows the local file to be deleted on older
                // versions.
                if (uri != null || Build.VERSION.SDK_INT < 29) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

        return uri;
    }

    /**
     * Uses the same MediaStore-insert or File-copy scheme as copyToBackupFolder, but targets the
     * Sync subfolder and can set a MIME type. The legacy branch has no return after copying, falls
     * through to return null, and a failed copy there is only logged.
     */
    private static Uri copyToSyncFolder(Context context, File file, String display_name, String mimeType) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, display_name);
                values.put(MediaStore.Downloads.TITLE, display_name);

                // MIME_TYPE is written only when the caller supplies one.
                if (mimeType != null) {
                    values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                }

                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Task Notes/Sync");
                Uri extVolumeUri = null;
                Uri uri = null;

                ContentResolver resolver = context.getContentResolver();

                try {

                    extVolumeUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI :
                            null;
                    uri = resolver.insert(extVolumeUri, values);
                    if (uri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }

                    try {
                        if (!Utility.copyFileToUri(context, file, uri)) {
                            throw new IOException("Failed to copy into the MediaStore record.");
                        }
                        Utility.scanMediaFile(context, uri);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }

                    Utility.scanMediaFile(context, uri);
                    Utility.grantUriAccess(context, uri);
                } catch (IOException e) {

                    // Don't leave an orphan entry in the MediaStore
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }

                    throw e;
                }


                return uri;
            } else {
                String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + "/Task Notes/Sync/" + display_name;
                File outputFile = new File(outputPath);
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                        + "/Task Notes/Sync/";
                outputFile = new File(outputPath);
                if (outputFile.exists() == false) {
                    outputFile.mkdirs();
                }
                File copy = new File(outputFile, display_name);

                try {
                    Utility.copyFile(file, copy);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                try {
                    MediaScannerConnection.scanFile(context,
                            new String[]{copy.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    try {
                                        Utility.scanMediaFile(context, uri);
                                        Utility.grantUriAccess(context, uri);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                }
                            });
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return null;
    }

    /**
     * Matches name against each FileItem's name, ignoring letter case and surrounding whitespace;
     * for example " Notes.ZIP " matches "notes.zip". A null name, an item with a null name or an
     * element that is not a FileItem throws; the exception is logged and false is returned.
     */
    public static Boolean hasNamedEntry(ArrayList items, String name) {

        try {
            for (FileItem existing : (ArrayList<FileItem>) items) {
                if (name.trim().toLowerCase().equals(existing.name.trim().toLowerCase())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        return false;
    }
}
