/*
 * Single-method callback that hands a BackupRestoreMethodResult to its implementer.
 */
package app.backup;

import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;

public interface BackupResultListener {
    public void onResult(BackupRestoreMethodResult result);
}
