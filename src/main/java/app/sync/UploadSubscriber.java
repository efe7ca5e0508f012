/*
 * Starts the upload of one SyncRecord batch when its Single is subscribed. It calls
 * listener.onStart if the sync preferences report a sync is needed, then asks the Drive manager to
 * upload the batch with the shared media cache. An UploadCallback that reads this object's record,
 * tracker and attempts finishes the Single.
 */
package app.sync;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import app.sync.callback.SyncProgressListener;
import app.sync.model.FileRecord;
import app.sync.model.SyncRecord;
import app.sync.prefs.SyncPreferences;
import app.sync.tracking.SyncTracker;

class UploadSubscriber implements SingleOnSubscribe<FileRecord> {
	final SyncPreferences prefs;
	final SyncProgressListener listener;
	final DriveSyncManager drive;
	final SyncRecord record;
	final SyncCache cache;
	final SyncTracker tracker;
	final int attempts;

	UploadSubscriber(SyncPreferences prefs, SyncProgressListener listener, DriveSyncManager drive, SyncRecord record, SyncCache mediaCache, SyncTracker tracker, int attempts) {
		this.prefs = prefs;
		this.listener = listener;
		this.drive = drive;
		this.record = record;
		this.cache = mediaCache;
		this.tracker = tracker;
		this.attempts = attempts;
	}

	@Override
	public void subscribe(SingleEmitter<FileRecord> emitter) {
		try {
			if (prefs.prepareSync(false).isSyncNeeded()) {
				listener.onStart();
			}

			drive.uploadAttachment(record, cache, new UploadCallback(this, emitter));
		} catch (Exception e) {
			// Exceptions thrown before the callback takes over, including ones from prepareSync or
			// onStart, fail the Single directly.
			emitter.onError(e);
		}

	}
}
