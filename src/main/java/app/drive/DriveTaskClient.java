/*
 * Wraps a Drive service object so callers can create, list, search, rename, restore, delete,
 * upload and download Drive files, each returned as a Tasks Task. Every public method ends in
 * Tasks.call on one single-thread executor, so Drive requests run off the caller's thread, one at
 * a time, in submission order. The encrypted uploads read and transform their bytes on the calling
 * thread first, and only the network step runs on the executor. Files written by
 * createEncryptedFileAsync or updateEncryptedFileAsync are zipped and then encrypted, so they must
 * be read back with downloadAndDecryptAsync. The Uri-based uploads are encrypted without zipping
 * and match downloadDecryptedAsync. Listing a folder with listFilesAsync also overwrites the
 * shared TaskSyncState.updatedIds.
 */
package app.drive;

import sync.TaskSyncState;

import android.content.Context;
import android.net.Uri;

import com.norvezo.tasknotes.Utility;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Results and failures reach callers through task listeners rather than return values, except for
 * the checked exceptions that the encrypted methods throw before any task exists.
 */
public class DriveTaskClient {

    /**
     * Every request builder in this class comes from this one client, which is set once in the
     * constructor.
     */
    private final Drive drive;
    /**
     * There is a single worker thread, so a long upload delays every later queued call, including
     * listings and deletes.
     */
    private final Executor executor;

    public DriveTaskClient(Drive drive) {
        // Each instance creates its own executor, so two instances can run requests at the same
        // time as each other.
        this.executor = Executors.newSingleThreadExecutor();
        this.drive = drive;
    }

    /**
     * Encrypts the whole array in one doFinal call, so memory use grows with the file size. The
     * transformation names only the algorithm, so the mode and padding come from the provider's
     * defaults. The decrypting methods below build their Cipher the same way and from the same key
     * text, which lets the output round-trip. AES init throws InvalidKeyException unless the key
     * bytes number 16, 24 or 32.
     */
    private byte[] encrypt(byte[] content) throws
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES");
        Key secretKey = new SecretKeySpec(
                "REPLACE_WITH_KEY".getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(content);
    }

    /**
     * Builds the same request as createFile but keeps the Create object, so the listener can be
     * attached to its MediaHttpUploader. This must happen before execute, because the whole upload
     * happens inside that call.
     */
    private File uploadWithProgress(String fileName, String folderId,
                                    AbstractInputStreamContent content,
                                    MediaHttpUploaderProgressListener progressListener)
            throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(fileName);
        fileMetadata.setParents(Arrays.asList(folderId));
        Drive.Files.Create create = drive.files().create(fileMetadata, content);
        MediaHttpUploader uploader = create.getMediaHttpUploader();
        uploader.setProgressListener(progressListener);
        // The fields mask limits the returned File to these properties, so any other getter on the
        // result returns null.
        File file = create.setFields("id, webContentLink, webViewLink, parents, name, size")
                .execute();
        return file;
    }

    /**
     * Blocking create of a file with content inside folderId. createFileAsync uses it for both
     * plain and encrypted content.
     */
    private File createFile(String fileName, String folderId,
                            AbstractInputStreamContent content) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(fileName);
        fileMetadata.setParents(Arrays.asList(folderId));
        return drive.files().create(fileMetadata, content)
                .setFields("id, webContentLink, webViewLink, parents, name, size")
                .execute();
    }

    /**
     * Replaces the content and name of an existing file by id. Parents are left out of the
     * metadata, so the file stays where it is.
     */
    private File updateFile(String fileName, String fileId, AbstractInputStreamContent content) throws IOException {
        // Create a File containing any metadata changes.
        File metadata = new File().setName(fileName);
        // Update the metadata and contents.
        return drive.files().update(fileId, metadata, content)
                .setFields("id, webContentLink, webViewLink, parents, name, size").execute();
    }

    /**
     * Returns only the new id, not the File, since the mask asks for just id and name.
     */
    private String createTextFile(String name, String folderId, String content) throws IOException {
        File file = new File();
        file.setName(name);
        file.setParents(Arrays.asList(folderId));
        ByteArrayContent byteArrayContent = ByteArrayContent.fromString("text/plain", content);
        Drive.Files.Create create = drive.files().create(file, byteArrayContent);
        // Direct upload sends the metadata and the text in a single request instead of opening a
        // resumable session.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        File execute = create.setFields("id, name")
                .execute();
        return execute.getId();
    }

    /**
     * Creates a metadata-only item with the folder MIME type. When folderId is null no parent is
     * set, so the folder is created without an explicit parent.
     */
    private File createFolder(String folderName, String folderId) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(folderName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        if (folderId != null)
            fileMetadata.setParents(Arrays.asList(folderId));
        File file = drive.files().create(fileMetadata)
                .setFields("id, name")
                .execute();
        return file;
    }

    /**
     * Returns Void so that it fits Tasks.call's Callable. The exception is logged and rethrown
     * unchecked, so the task fails instead of completing with null. files().delete removes the
     * file outright rather than moving it to the trash.
     */
    private Void deleteFile(String id) {
        try {
            drive.files().delete(id).execute();
        } catch (Exception e) {
            Utility.handleException(e);
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Streams the file's content into targetFile and reports progress through the listener.
     * Failures are logged and rethrown unchecked, so the task fails.
     */
    private Void downloadFile(java.io.File targetFile, String fileId,
                              MediaHttpDownloaderProgressListener listener) {
        try {
            OutputStream outputStream;
            // FileOutputStream creates or truncates targetFile before the request is made.
            outputStream = new FileOutputStream(targetFile);
            try {
                Drive.Files.Get get = drive.files().get(fileId);
                get.getMediaHttpDownloader()
                        .setProgressListener(listener);
                get.executeMediaAndDownloadTo(outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Utility.handleException(e);
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Collects every child of folderId across all result pages, and folders are included because
     * the query has no MIME type clause. There is no trashed clause either.
     */
    private List listFiles(String folderId) throws IOException {
        List<File> result = new ArrayList<>();
        String query = " '" + folderId + "' in parents";
        String pageToken = null;
        // Loops until a response carries no nextPageToken. The first request sends a null token,
        // which asks for the first page.
        do {
            FileList fileList = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, size)")
                    .setPageToken(pageToken)
                    .execute();
            List<File> files = fileList.getFiles();
            result.addAll(files);
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        // Overwrites the shared TaskSyncState.updatedIds with the names of everything just listed
        // instead of merging. For example, listing a folder that holds a.txt and b.txt leaves
        // exactly [a.txt, b.txt]. If any page request throws, this line is skipped and the
        // previous value stays.
        TaskSyncState.updatedIds = result.stream()
                .map(File::getName)
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Unlike the other blocking helpers, it logs and swallows errors and returns null. The task
     * from getStorageQuotaAsync then succeeds with a null About.
     */
    private About getStorageQuota() {
        About about = null;
        try {
            // Retrieve the StorageQuota information.
            Drive.About.Get get = drive.about().get();
            // Select to receive only the StorageQuota object.
            get.setFields("storageQuota");
            // Execute the request to retrieve the requested information.
            about = get.execute();
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return about;
    }

    /**
     * Uses the same paging loop as listFiles, but excludes folders and leaves TaskSyncState alone.
     * A null folderId lists the root instead. The trashed field is requested because the query
     * does not filter trashed items, which leaves that choice to the caller.
     */
    private List listNonFolders(String folderId) throws IOException {
        List<File> result = new ArrayList<>();
        String pageToken = null;
        String query;
        if (folderId == null)
            query = " mimeType != 'application/vnd.google-apps.folder' " +
                    " and 'root' in parents";
        else
            query = " mimeType != 'application/vnd.google-apps.folder' " +
                    " and '" + folderId + "' in parents";
        do {
            FileList fileList = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, modifiedTime, size, trashed)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : fileList.getFiles()) {
                result.add(file);
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /**
     * Mirrors listNonFolders with the MIME type test flipped. It returns only folders directly
     * under folderId, or under the root when folderId is null.
     */
    private List listFolders(String folderId) throws IOException {
        List<File> result = new ArrayList<>();
        String pageToken = null;
        String query;
        if (folderId == null)
            query = " mimeType = 'application/vnd.google-apps.folder' " +
                    " and 'root' in parents";
        else
            query = " mimeType = 'application/vnd.google-apps.folder' " +
                    " and '" + folderId + "' in parents";
        do {
            FileList fileList = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, trashed)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : fileList.getFiles()) {
                result.add(file);
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value.
    private static String escapeQuery(String value) {
        // A null value passes through, and the caller's string concatenation then puts the text
        // null into the query.
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again. For example, a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Searches for folders named exactly folderName directly under folderId, or under the root
     * when folderId is null. Drive allows duplicate names, so the list can hold several matches,
     * and it is empty when there are none. Trashed matches are included, with the trashed field
     * returned for the caller to check.
     */
    private List findFolders(String folderId, String folderName) throws IOException {
        List<File> result = new ArrayList<>();
        String pageToken = null;
        String query;
        if (folderId == null)
            query = " name = '" + escapeQuery(folderName) + "' " +
                    " and mimeType = 'application/vnd.google-apps.folder' " +
                    " and 'root' in parents";
        else
            query = " name = '" + escapeQuery(folderName) + "' " +
                    " and mimeType = 'application/vnd.google-apps.folder' " +
                    " and '" + folderId + "' in parents";
        do {
            FileList fileList = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, trashed)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : fileList.getFiles()) {
                result.add(file);
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /**
     * Matches the name and the exact MIME type under parentId. Unlike the folder searches it has
     * no null branch, so a null parentId is not mapped to the root.
     */
    private List findFilesOfType(String name, String type, String parentId) throws IOException {
        List<File> result = new ArrayList<>();
        String query = " name = '" + escapeQuery(name) + "' " +
                " and mimeType = '" + type + "' " +
                " and '" + parentId + "' in parents";
        String pageToken = null;
        do {
            FileList fileList = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, size, trashed)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : fileList.getFiles()) {
                result.add(file);
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /**
     * Works like findFilesOfType without the MIME type clause, so files of any type and folders
     * with that name all match.
     */
    private List findFilesByName(String name, String parentId)
            throws IOException {
        List<File> result = new ArrayList<>();
        String query = " name = '" + escapeQuery(name) + "' " +
                " and '" + parentId + "' in parents";
        String pageToken = null;
        do {
            FileList fileList = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, createdTime, size, trashed)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : fileList.getFiles()) {
                result.add(file);
            }
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /**
     * The metadata carries only a name, so only the name changes. On failure it logs and returns
     * null, so renameFileAsync completes successfully with a null File rather than failing.
     */
    private File renameFile(String name, String id) {
        File metadata = new File();
        metadata.setName(name);
        try {
            File execute = drive.files().update(id, metadata).execute();
            return execute;
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }

    /**
     * Sets trashed to false on the existing file, which restores it from the trash. Errors are
     * logged and become a null result, as in renameFile.
     */
    private File untrashFile(String id) {
        File fileMetadata = new File();
        fileMetadata.setTrashed(false);
        try {
            File execute = drive.files().update(id, fileMetadata).execute();
            return execute;
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }

    /**
     * Overwrites both the text and the name in one update. Unlike updateFile it requests no fields
     * and discards the response, returning null for the Void task. Request errors propagate and
     * fail the task.
     */
    private Void updateTextFile(String name, String content, String fileId) throws IOException {
        // Create a File containing any metadata changes.
        File metadata = new File().setName(name);
        // Convert content to an AbstractInputStreamContent instance.
        ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
        // Update the metadata and contents.
        drive.files().update(fileId, metadata, contentStream).execute();
        return null;

    }

    /**
     * Wraps data as a single entry named data inside an in-memory ZIP archive. decryptZipStream
     * reads this format back after decryption.
     */
    private byte[] zipBytes(byte[] data) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
            ZipEntry entry = new ZipEntry("data");
            zipOutputStream.putNextEntry(entry);
            zipOutputStream.write(data);
            zipOutputStream.closeEntry();
        }
        // Called after the try-with-resources block because closing the ZipOutputStream writes the
        // archive's central directory. Reading the buffer inside the block would give an
        // incomplete archive.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The content object is read on the executor thread, so content backed by a stream must stay
     * readable until the task runs.
     */
    private Task<File> createFileAsync(String parentId, String name, AbstractInputStreamContent content) {
        return Tasks.call(executor, () -> createFile(name, parentId, content));
    }

    private Task<File> uploadFileAsync(String parentId, String name, AbstractInputStreamContent content,
                                 MediaHttpUploaderProgressListener uploadListener) {
        // Progress callbacks on the listener run on the executor thread, not on the caller's
        // thread.
        return Tasks.call(executor, () -> uploadWithProgress(name, parentId, content, uploadListener));
    }

    /**
     * The id comes first here but second in updateFile.
     */
    private Task<File> updateFileAsync(String id, String name, AbstractInputStreamContent content) {
        return Tasks.call(executor, () -> updateFile(name, id, content));
    }

    /**
     * Reads the whole Uri content into memory and encrypts it on the calling thread, then queues
     * only the create call. Read and cipher errors are thrown to the caller rather than failing
     * the task. The bytes are not zipped, so the stored file decrypts with downloadDecryptedAsync.
     */
    public Task<File> uploadEncryptedFromUri(Context context, String parentId, String mimeType, String fileName, String imageUri)
            throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        BufferedInputStream bis = null;
        InputStream is = null;
        try {
            Uri source = Uri.parse(imageUri);
            is = context.getContentResolver().openInputStream(source);
            bis = new BufferedInputStream(is);
            byte[] bytes = Utility.readAllBytes(bis);
            byte[] encrypted = encrypt(bytes);
            // Holding the encrypted bytes in memory means that closing the source streams in
            // finally does not affect the upload that runs later.
            InputStream inputStream = new ByteArrayInputStream(encrypted);
            return createFileAsync(parentId, fileName, new InputStreamContent(mimeType, inputStream));
        } finally {
            // Each close has its own catch, so a failed close is logged and cannot replace the
            // returned task or an earlier exception.
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    Utility.handleException(e);
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Utility.handleException(e);
                }
        }
    }

    /**
     * Errors from createFolder fail the returned task. This catch only sees failures in scheduling
     * itself, and in that case the method returns null instead of a task.
     */
    public final Task<File> createFolderAsync(String parentId, String name) {
        try {
            return Tasks.call(executor, () -> createFolder(name, parentId));
        } catch (Exception e) {

            Utility.handleException(e);
        }
        return null;
    }

    public Task<Void> deleteFileAsync(String id) {
        // The task fails with deleteFile's RuntimeException when the delete request fails.
        return Tasks.call(executor, () -> deleteFile(id));
    }

    public Task<Void> downloadFileAsync(String id, java.io.File targetFile,
                                  MediaHttpDownloaderProgressListener listener) {
        // Argument order is swapped relative to downloadFile.
        return Tasks.call(executor, () -> downloadFile(targetFile, id, listener));
    }

    /**
     * For content that was only encrypted, as written by the Uri-based upload and update methods.
     * It writes the decrypted bytes to targetFile without unzipping.
     */
    public Task<Void> downloadDecryptedAsync(String id, java.io.File targetFile) {
        return Tasks.call(executor, () -> decryptDownloadTo(id, targetFile));
    }

    /**
     * For content that createEncryptedFileAsync or updateEncryptedFileAsync zipped and then
     * encrypted. Decryption is followed by unzipping before targetFile is written.
     */
    public Task<Void> downloadAndDecryptAsync(String id, java.io.File targetFile) {
        return Tasks.call(executor, () -> downloadAndDecrypt(id, targetFile));
    }

    /**
     * Completes with the raw list of Drive File objects. As a side effect on the executor thread,
     * it replaces TaskSyncState.updatedIds.
     */
    public final Task<List> listFilesAsync(String folderId) {
        return Tasks.call(executor, () -> listFiles(folderId));
    }

    /**
     * Request exceptions do not fail this task because getStorageQuota swallows them, so callers
     * must check for a null About.
     */
    public final Task<About> getStorageQuotaAsync() {
        try {
            return Tasks.call(executor, this::getStorageQuota);
        } catch (Exception ex) {
            Utility.handleException(ex);
            return null;
        }
    }

    /**
     * Returns null only if scheduling throws. Request failures surface as a failed task.
     */
    public final Task<List> listNonFoldersAsync(String folderId) {
        try {
            return Tasks.call(executor, () -> listNonFolders(folderId));
        } catch (Exception e) {
            Utility.handleException(e);
            return null;
        }
    }

    public final Task<List> findRootFolderAsync(String rootName) {
        // A null parent makes findFolders search directly under the root.
        return findFolderAsync(null, rootName);
    }

    /**
     * Lists folders directly under folderId, or under the root when folderId is null. It returns
     * null only if scheduling throws.
     */
    public final Task<List> listFoldersAsync(String folderId) {
        try {
            return Tasks.call(executor, () -> listFolders(folderId));
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return null;
    }

    public final Task<List> findFolderAsync(String parentId, String folderName) {
        return Tasks.call(executor, () -> findFolders(parentId, folderName));
    }

    /**
     * Public search methods take the parent first, while the private ones they call take it last.
     */
    public final Task<List> findFilesByNameAsync(String parentId, String fileName) {
        return Tasks.call(executor, () -> findFilesByName(fileName, parentId));
    }

    public final Task<List> findFilesOfTypeAsync(String parentId, String name, String mimeType) {
        return Tasks.call(executor, () -> findFilesOfType(name, mimeType, parentId));
    }

    public Task<String> readTextFileAsync(String fileId) {
        // Completes with the file's text, line breaks normalized to \n. Read failures fail the
        // task.
        return Tasks.call(executor, () -> readTextContent(fileId));
    }

    public Task<File> renameFileAsync(String fileId, String name) {
        // Completes with null rather than failing when the rename request throws.
        return Tasks.call(executor, () -> renameFile(name, fileId));
    }

    public Task<File> untrashFileAsync(String fileId) {
        // Completes with null rather than failing when the update request throws.
        return Tasks.call(executor, () -> untrashFile(fileId));
    }

    /**
     * Reads, zips and encrypts the whole file on the calling thread, so checked exceptions arrive
     * here and only the update runs on the executor. Zipping comes before encryption, so
     * downloadAndDecrypt reverses the two steps in the opposite order.
     */
    public Task<File> updateEncryptedFileAsync(String id, String mimeType, String name, java.io.File content)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = Utility.readFileBytes(content);
        byte[] zipBytes = zipBytes(bytes);
        byte[] encBytes = encrypt(zipBytes);
        return updateFileAsync(id, name, new ByteArrayContent(mimeType, encBytes));
    }

    public Task<Void> updateTextFileAsync(String id, String name, String content) {
        // Replaces both the text and the name of the file with this id.
        return Tasks.call(executor, () -> updateTextFile(name, content, id));
    }

    /**
     * Counterpart of uploadEncryptedFromUri that replaces an existing file's content and name. The
     * bytes are encrypted without zipping, which matches downloadDecryptedAsync.
     */
    public Task<File> updateEncryptedFromUriAsync(Context context, String id, String mimeType, String name,
                                            String imageUri)
            throws FileNotFoundException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        BufferedInputStream bis = null;
        InputStream is = null;
        try {
            Uri source = Uri.parse(imageUri);
            is = context.getContentResolver().openInputStream(source);
            bis = new BufferedInputStream(is);
            byte[] bytes = Utility.readAllBytes(bis);
            byte[] encrypted = encrypt(bytes);
            InputStream inputStream = new ByteArrayInputStream(encrypted);
            return updateFileAsync(id, name, new InputStreamContent(mimeType, inputStream));
        } finally {
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    Utility.handleException(e);
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Utility.handleException(e);
                }
        }
    }

    /**
     * Uploads the file without zipping or encryption. FileContent reads sourceFile during the
     * upload on the executor, so the file must still exist when the task runs. The method returns
     * null only if building the task throws.
     */
    public Task<File> uploadFileWithProgress(String parentId, String mimeType, String name, java.io.File sourceFile,
                                       MediaHttpUploaderProgressListener progressListener) {
        Task<File> task = null;
        try {

            task = uploadFileAsync(parentId, name, new FileContent(mimeType, sourceFile), progressListener);
        } catch (Exception e) {

            Utility.handleException(e);
        }
        return task;
    }

    /**
     * New-file counterpart of updateEncryptedFileAsync. The whole file is read, zipped and
     * encrypted in memory on the calling thread before the create is queued.
     */
    public Task<File> createEncryptedFileAsync(String parentId, String mimeType, String name, java.io.File content)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = Utility.readFileBytes(content);
        byte[] zipBytes = zipBytes(bytes);
        byte[] encBytes = encrypt(zipBytes);
        ByteArrayContent byteArrayContent = new ByteArrayContent(mimeType, encBytes);
        return createFileAsync(parentId, name, byteArrayContent);
    }

    public Task<String> createTextFileAsync(String parentId, String name, String content) {
        // Completes with the new file's id rather than its metadata.
        return Tasks.call(executor, () -> createTextFile(name, parentId, content));
    }

    /**
     * Reverses zipBytes followed by encrypt. The CipherInputStream decrypts as bytes are pulled
     * and the ZipInputStream unzips the plaintext, streaming through an 8 KB buffer instead of
     * holding the whole file. Every entry is written to outStream in sequence; zipBytes writes
     * just one.
     */
    private void decryptZipStream(InputStream is, OutputStream outStream)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        final Cipher decr = Cipher.getInstance("AES");
        Key secretKey = new SecretKeySpec(
                "REPLACE_WITH_KEY".getBytes(), "AES");
        decr.init(Cipher.DECRYPT_MODE, secretKey);
        // Leaving the try-with-resources closes the zip stream, the cipher stream and the source
        // stream in turn. outStream stays open for the caller.
        try (CipherInputStream cipherInputStream = new CipherInputStream(is, decr);
             ZipInputStream zipInputStream = new ZipInputStream(cipherInputStream)) {
            byte[] buff = new byte[8192];
            // getNextEntry moves to each entry's data. read returns -1 at the end of that entry,
            // not at the end of the archive.
            while (zipInputStream.getNextEntry() != null) {
                int len;
                while ((len = zipInputStream.read(buff)) != -1)
                    outStream.write(buff, 0, len);
                zipInputStream.closeEntry();
            }
        }
    }

    /**
     * Streams the downloaded content through an AES CipherInputStream straight into targetFile,
     * with no unzip step. It serves content encrypted by the Uri-based methods, and the Cipher is
     * built as in encrypt so the two sides agree.
     */
    private Void decryptDownloadTo(String fileId, java.io.File targetFile)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        InputStream is = null;
        OutputStream outStream = null;
        CipherInputStream cipherInputStream = null;
        try {
            is = drive.files().get(fileId).executeMediaAsInputStream();
            final Cipher decr = Cipher.getInstance("AES");
            Key secretKey = new SecretKeySpec(
                    "REPLACE_WITH_KEY".getBytes(), "AES");
            decr.init(Cipher.DECRYPT_MODE, secretKey);
            cipherInputStream = new CipherInputStream(is, decr);
            // The target file is opened only once the request and the cipher are ready, so an
            // error before this point leaves targetFile untouched.
            outStream = new FileOutputStream(targetFile);
            byte[] buff = new byte[8192];
            int len;
            while ((len = cipherInputStream.read(buff)) != -1)
                outStream.write(buff, 0, len);
        } finally {
            try {
                // The cipher stream closes first, which also closes the download stream beneath
                // it. All three closes share one catch, so a close error is logged rather than
                // replacing an exception from the copy loop.
                if (cipherInputStream != null)
                    cipherInputStream.close();
                if (is != null)
                    is.close();
                if (outStream != null)
                    outStream.close();
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
        return null;
    }

    /**
     * Opens the download and passes it, together with a fresh stream on targetFile, to
     * decryptZipStream. The inner try-with-resources closes targetFile's stream whether unzipping
     * ends or fails.
     */
    private Void downloadAndDecrypt(String fileId, java.io.File targetFile)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = drive.files().get(fileId).executeMediaAsInputStream();
            try (OutputStream outStream = new FileOutputStream(targetFile)) {
                decryptZipStream(inputStream, outStream);
            }
        } finally {
            try {
                // Covers the case where decryptZipStream throws while building its Cipher, before
                // its own try-with-resources could close the stream.
                if (inputStream != null)
                    inputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                Utility.handleException(e);
            }
        }
        return null;
    }

    /**
     * Reads the file line by line and rejoins the lines with \n, so \r\n endings become \n and a
     * trailing newline is dropped. For example, a\r\nb\n returns a\nb. Bytes are decoded with the
     * platform default charset, and errors are rethrown unchecked so the task fails.
     */
    private String readTextContent(String fileId) {
        InputStream is = null;
        try {
            is = drive.files().get(fileId).executeMediaAsInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder total = new StringBuilder();
                String line;
                // The separator starts empty so no newline precedes the first line, and an empty
                // file yields an empty string.
                String separator = "";
                while ((line = reader.readLine()) != null) {
                    total.append(separator).append(line);
                    separator = "\n";
                }
                return total.toString();
            }
        } catch (Exception e) {
            Utility.handleException(e);
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }
        }
    }
}
