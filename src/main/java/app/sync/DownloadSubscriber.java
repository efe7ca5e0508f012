/*
 * Starts the download of one attachment when its Single is subscribed. It first calls
 * listener.onStart if the sync preferences report that a sync is needed, then hands the attachment
 * to the Drive manager with a DownloadCallback that completes or fails the same emitter.
 */
package app.sync;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import app.sync.callback.SyncStateListener;
import app.sync.model.FileRecord;
import app.sync.prefs.SyncPreferences;

import com.norvezo.tasknotes.TaskNotesDatabase;

class DownloadSubscriber implements SingleOnSubscribe<FileRecord> {
	final SyncPreferences prefs;
	final SyncStateListener listener;
	final DriveSyncManager drive;
	final TaskNotesDatabase.AttachmentRecord attachment;
	final int attempts;

	DownloadSubscriber(SyncPreferences prefs, SyncStateListener listener, DriveSyncManager drive, TaskNotesDatabase.AttachmentRecord attachment, int attempts) {
		this.prefs = prefs;
		this.listener = listener;
		this.drive = drive;
		this.attachment = attachment;
		this.attempts = attempts;
	}

	@Override
	public void subscribe(SingleEmitter<FileRecord> emitter) {
		try {
			if (prefs.prepareSync(false).isSyncNeeded()) {
				listener.onStart();
			}

			drive.downloadAttachment(attachment, new DownloadCallback(this, emitter));
		} catch (Exception e) {
			emitter.onError(e);
		}

	}
}
