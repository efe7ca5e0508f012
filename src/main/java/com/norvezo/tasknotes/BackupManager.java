/*
 * Copies the local database file to and from a backup directory, either byte for byte or through
 * FileCipher encryption, and moves backup files in and out through content URIs and a share
 * chooser. The public entry points check that the backup or restored directory can be written or
 * read, then hand off to a worker: backupAs to createBackup, restoreFromFile to restoreDatabase,
 * importFromUri to importFileFromUri. Several entry points read static fields instead of
 * parameters (backupFileName, restoreUri, importUri, exportFileName), so a caller must assign
 * those before calling saveBackupFile, importFromUri or shareExportFile. Most methods catch
 * exceptions, pass them to Utility.handleException and report failure through the status and flag
 * of a MethodResult or BackupRestoreMethodResult.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

/** Backup and restore of the local database. */
public abstract class BackupManager {
    /* backup and restore */
    public static String dbFileName;
    /**
     * Name that saveBackupFile appends to the backup directory path; the backupFileName parameter
     * of backupAs hides this field inside that method.
     */
    public static String backupFileName;
    public static String exportFileName;
    /**
     * URI that saveBackupFile hands to Utility.writeBackupFile together with the backup file path;
     * it stays null until a caller assigns it.
     */
    public static Uri restoreUri=null;
    /**
     * Source URI that importFromUri copies into the backup directory; it must be set before that
     * call.
     */
    public static Uri importUri=null;
    public static File backupFile=null;

    /**
     * Create a backup in the backup directory under the given name.
     */
    public static BackupRestoreMethodResult backupAs(String backupFileName,
                                                     Context context,
                                                     boolean encrypt){

        // The result is created before the check so that a caller always gets an object back; when
        // the directory is not writable, only a toast is shown and the result keeps its
        // constructed state.
        BackupRestoreMethodResult result=new BackupRestoreMethodResult();

        try {

            // The same check runs again inside createBackup. Here it chooses between a toast and
            // the call, while createBackup reports its own failure through the result.
            if (new File(Utility.getBackupDirectory(context)).canWrite())
            {
                // write db backup
                result=createBackup(backupFileName, context, encrypt);

            } else {

                // the device does not have permission
                Toast.makeText(context, context.getString(R.string.error_backup_directory_device), Toast.LENGTH_LONG).show();
            }


        } catch (Exception e) {

            // An exception turns into a false status that carries the exception message, rather
            // than reaching the caller.
            Utility.handleException(e);
            result.setStatus(false, e.getMessage());

        }

        return result;
    }

    //save a copy of backup file to external storage
    public static MethodResult saveBackupFile(Context context){

        // The path is the backup directory string joined directly to backupFileName, so it relies
        // on getBackupDirectory ending in a separator. A context that is not an AppCompatActivity
        // makes the cast throw, and the catch reports false.
        MethodResult result=new MethodResult();
        try {

            //check if backup directory exists and has writing permissions

            if(new File(Utility.getBackupDirectory(context)).canWrite())
            {
                //write a copy to external storage
                result= Utility.writeBackupFile(Utility.getBackupDirectory(context)+backupFileName, restoreUri, (AppCompatActivity) context);

            }
            else {
                //the device does not have permission
                Toast.makeText(context,context.getString(R.string.error_backup_directory_device),Toast.LENGTH_LONG).show();
            }


        }
        catch (Exception e){
            Utility.handleException(e);
            result.setStatus(false,e.getMessage());

        }

        return  result;

    }

    /**
     * Copies the file behind the static importUri into the backup directory through
     * importFileFromUri. The context is cast to AppCompatActivity, so any other context ends in a
     * false status.
     */
    public static MethodResult importFromUri(Context context){

        MethodResult result=new MethodResult();
        try {

            //check if backup directory exists and has writing permissions

            if(new File(Utility.getBackupDirectory(context)).canWrite())
            {
                //copy the selected file into the backup directory
                result = importFileFromUri(importUri, (AppCompatActivity) context);

            }
            else {
                //the device does not have permission
                Toast.makeText(context,context.getString(R.string.error_backup_directory_device), Toast.LENGTH_LONG).show();
            }


        }
        catch (Exception e){
            Utility.handleException(e);
            result.setStatus(false, e.getMessage());

        }

        return  result;

    }

    /* Restore a local backup file. */
    public static MethodResult restoreFromFile(File backupFile, Context context){

        // Checks that the restored directory can be read, which restoreDatabase then checks again
        // before it replaces the live database with the given file.
        MethodResult result=new MethodResult();
        try {
            // check if database directory exists and has reading permissions, use restored file directory
            if (new File(Utility.getRestoredDirectory(context)).canRead()) {
                // restore db backup

                result = restoreDatabase(backupFile, context);
            } else {
                // the device does not have permission
                Toast.makeText(context, context.getString(R.string.error_backup_directory_device), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Utility.handleException(e);
            result.message = e.getMessage();
        }

        return  result;

    }


    //share exported local backup file
    public static void shareExportFile(Context context){
        // Builds an ACTION_SEND chooser for the exported file in the backup directory. If that
        // file does not exist, nothing is launched and no message is shown.
        try {
            if (new File(Utility.getBackupDirectory(context)).canWrite()) {
                //get backup file

                String filePath = Utility.getBackupDirectory(context) + BackupManager.exportFileName;


                File attachmentFile = new File(filePath);


                //share file
                String emailSubject = "",emailBody="";

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                if (attachmentFile.exists()) {

                    sendIntent.setType("application/octet-stream");

                    // getUriForFile throws if this authority or the file's location is not set up
                    // for the provider. The outer catch then passes the exception to
                    // handleException and nothing is shared.
                    Uri attachmentUri = FileProvider.getUriForFile(context, "com.norvezo.tasknotes.fileprovider", attachmentFile);

                    sendIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

                    // The subject and the body get the same text: the localized menu label, a
                    // space, then the export file name.
                    emailBody=emailSubject=String.format("%s %s",context.getString(R.string.menu_email_backup_database),BackupManager.exportFileName);

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

                    // The chooser goes out through startContextActivity, which skips a null
                    // intent.
                    BackupManager.startContextActivity(context,Intent.createChooser(sendIntent, emailSubject));

                }

            } else {
                //the device does not have permission
                Toast.makeText(context,context.getString(R.string.error_backup_directory_device),Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    /**
     * Writes the text as UTF-8 bytes into the URI, opened in mode "w" through the content
     * resolver. Try-with-resources also closes both handles when the write throws, and any failure
     * sets a false status with the ERROR flag instead of throwing.
     */
    protected static MethodResult writeTextToUri(String text, Uri uri, AppCompatActivity context) {

        MethodResult result=new MethodResult();

        try (ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "w");

             FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor())) {

            fileOutputStream.write(text.getBytes("UTF-8"));

            // Let the document provider know you're done by closing the stream.
            fileOutputStream.close();
            pfd.close();

            result.success=true;

        }catch (Exception e){
            result.setStatus(false,e.getMessage());
            result.flag= MethodResult.ResultFlags.ERROR;
        }

        return result;
    }

    /**
     * Create a backup file (with the .bak extension) in the backup directory.
     */
    public static BackupRestoreMethodResult createBackup(String backupFileRelativePath,
                                                         Context context,
                                                         boolean encrypt){

        BackupRestoreMethodResult result=new BackupRestoreMethodResult();

        try {

            // The target is the backup directory, then the relative path, then ".bak". For
            // example, the relative path "daily" gives "<backupDir>daily.bak".
            if (new File(Utility.getBackupDirectory(context)).canWrite())
            {
                //backup path
                String backupPath = String.format("%s.bak", Utility.getBackupDirectory(context) + backupFileRelativePath);

                // The source is the live database file, found by name in the app's database
                // directory.
                File currentTempDB = context.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName());
                File backupDB = new File(backupPath);

                File backupDir=new File(Utility.getBackupDirectory(context));

                // mkdirs runs only when the directory is missing. If creating it fails, an ERROR
                // result returns before any file is opened.
                if(!backupDir.exists() && !backupDir.mkdirs()) {

                    result.setStatus(false, context.getString(R.string.message_unable_backup_directory));
                    result.flags= BackupRestoreMethodResult.ResultFlags.ERROR;

                    return result;
                }


                // A directory sitting at the target path is removed so that the output stream can
                // create a file there; File.delete removes only an empty directory.
                if(backupDB.exists() && backupDB.isDirectory()) {

                    backupDB.delete();
                }

                // An encrypted backup gets an encrypted copy. Otherwise the database file is copied in
                // its stored form.
                if (encrypt){
                    // encrypt database file to backup file
                    //if successful, set file successfully written&ready to be backed up
                    if(FileCipher.encryptFile(currentTempDB.getAbsolutePath(), backupDB.getAbsolutePath())){

                        // success is set only when encryptFile returns true. result.file is
                        // assigned below in both branches.
                        result.success=true;
                    }

                } else {
                    //copy all database file
                    try (FileChannel src = new FileInputStream(currentTempDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {

                        // transferFrom copies src.size() bytes into the destination starting at
                        // position 0, and the try block closes both channels.
                        dst.transferFrom(src, 0, src.size());
                    }

                    result.success=true;
                }

                //set resulting backup file
                result.file=backupDB;


            } else {

                // the device does not have permission
                result.setStatus(false, context.getString(R.string.error_backup_directory_device));
                result.flags= BackupRestoreMethodResult.ResultFlags.ERROR;

            }


        } catch (Exception e) {

            Utility.handleException(e);
            result.setStatus(false, e.getMessage());
            result.flags= BackupRestoreMethodResult.ResultFlags.ERROR;

        }

        return result;
    }

    /**
     * For a content URI, the name comes from the DISPLAY_NAME column of the provider's first row.
     * If that gives nothing, or the scheme is another one, the last path segment is used:
     * "/docs/backups/notes.bak" gives "notes.bak".
     */
    public static String getFileName(Uri uri, Context context) {

        String result=null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The finally block closes the cursor even when reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            // A path without '/' is kept whole as the name.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }


    /**
     * import file from uri
     */
    public static MethodResult importFileFromUri(Uri backupFileUri, AppCompatActivity context){

        MethodResult result=new MethodResult();


        try {

            String fileName=getFileName(backupFileUri,context);

            if (new File(Utility.getBackupDirectory(context)).canWrite())
            {
                try {
                    //backup path
                    String backupDirectory = Utility.getBackupDirectory(context);
                    // The name comes from the provider, so it may hold ".." or separators.
                    // Comparing canonical paths rejects any name that resolves outside the backup
                    // directory: "../x.db" resolves to the parent directory and throws before
                    // anything is copied.
                    if (!isInsideDirectory(new File(backupDirectory + fileName), new File(backupDirectory))) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    result=Utility.copyUriToFile(backupFileUri, backupDirectory + fileName, context);

                    // success becomes true whenever copyUriToFile returns without throwing,
                    // whatever status its result carried. A throw from it goes to the inner catch
                    // instead.
                    result.success=true;

                } catch (Exception e) {

                    result.setStatus(false, e.getMessage());
                    result.flag= MethodResult.ResultFlags.ERROR;
                    Utility.handleException(e);
                }


            } else {

                // the device does not have permission
                result.setStatus(false, context.getString(R.string.error_backup_directory_device));
                result.flag= MethodResult.ResultFlags.ERROR;
            }

        }catch (Exception e){

            Utility.handleException(e);
            result.setStatus(false,e.getMessage());
            result.flag= MethodResult.ResultFlags.ERROR;
        }

        return result;
    }

    /**
     * A trailing separator is added before the prefix test, so a sibling such as "/data/backup2/x"
     * does not match the directory "/data/backup". The canonical forms resolve ".." and symbolic
     * links first.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Replaces the live database file. A file that is not plain SQLite but passes
     * isEncryptedSqliteFile goes through FileCipher.decryptFile. A plain SQLite file is copied
     * byte for byte. Anything else is rejected before the live file is touched.
     */
    public static MethodResult restoreDatabase(File uri, Context context) {

        MethodResult result = new MethodResult();

        try {

            // check if database directory exists and has reading permissions, use restored file directory
            if (new File(Utility.getRestoredDirectory(context)).canRead()) {

                boolean success = false;
                File currentTempDB = context.getDatabasePath(TaskNotesDatabase.getLocalDatabaseName());

                // A missing source file returns ERROR before any reminder or database work starts.
                if (!uri.exists()) {

                    result.setStatus(false, context.getString(R.string.message_backup_file_does_not_exist));
                    result.flag= MethodResult.ResultFlags.ERROR;

                    return result;
                }
                if (!FileCipher.isSqliteFile(uri.getAbsolutePath())) {

                    if(!FileCipher.isEncryptedSqliteFile(uri.getAbsolutePath())){

                        result.setStatus(false, context.getString(R.string.message_backup_invalid_sqlite_file));
                        result.flag= MethodResult.ResultFlags.ERROR;

                        return result;

                    }

                    //schedule alarms
                    ReminderHelper.refreshReminders(context);

                    //restore db backup in encrypted format
                    result.success = success=FileCipher.decryptFile(uri.getAbsolutePath(), currentTempDB.getAbsolutePath());
                    //restore cache to clear previous notes/alarms
                    try {

                        // clearDatabase runs only after a decrypt that succeeded. Any exception
                        // from it is dropped, so the result still reflects the outcome of the
                        // decrypt.
                        if (success)
                            Utility.clearDatabase(true);

                    } catch (Exception ignored) {
                    }

                    // When the decrypt fails, the alarms are cancelled after the refresh that ran
                    // before it.
                    if(!result.success){
                        //remove specific alarms if restore failed
                        ReminderHelper.cancelAlarms(context);
                    }

                } else {


                    //schedule alarms
                    ReminderHelper.refreshReminders(context);

                    // In the plain SQLite case, the file overwrites the live database byte for
                    // byte. clearDatabase(true) then runs with its exceptions ignored, and success
                    // is reached only if the copy did not throw.
                    try (FileChannel src = new FileInputStream(uri).getChannel();
                         FileChannel dst = new FileOutputStream(currentTempDB).getChannel()) {

                        //set file contents
                        dst.transferFrom(src, 0, src.size());
                    }
                    //restore cache to clear previous notes/alarms
                    try {
                        Utility.clearDatabase(true);
                    } catch (Exception ignored) {
                    }

                    result.success = true;

                }

            } else {

                // the device does not have permission
                result.setStatus(false, context.getString(R.string.error_backup_directory_device));
                result.flag= MethodResult.ResultFlags.ERROR;
            }


        } catch (Exception e) {

            Utility.handleException(e);
            // Cancelling alarms has its own try, so a second failure is only logged; the method
            // still shows the toast and returns ERROR with the first exception's message.
            try {
                //remove specific alarms if restore failed
                ReminderHelper.cancelAlarms(context);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            Toast.makeText(context, context.getString(R.string.message_unable_backup_directory), Toast.LENGTH_LONG).show();
            result.setStatus(false, e.getMessage());
            result.flag= MethodResult.ResultFlags.ERROR;


        }

        return result;
    }

    /**
     * Reads line by line with the platform default charset and appends the system line separator
     * after every line. A non-empty result therefore always ends with that separator, and "\r\n"
     * endings become the system separator. On failure, whatever was read so far is returned, which
     * may be an empty string.
     */
    public static String readTextFromUri(AppCompatActivity context, Uri uri) {
        StringBuilder stringBuilder = new StringBuilder();
        try {

            String NEW_LINE = System.getProperty("line.separator");

            try (InputStream inputStream =
                    context.getContentResolver().openInputStream(uri);

                 BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream))) {

                String line;


                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append(NEW_LINE);
                }

            }



        } catch (Exception e) {
            Utility.handleException(e);
        }

        return stringBuilder.toString();
    }

    /**
     * Writes a fixed trace line to the log before launching. A null intent returns without
     * starting anything.
     */
    public static void startContextActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }


}
