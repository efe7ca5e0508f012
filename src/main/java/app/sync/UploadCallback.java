/*
 * Bridges the result of a batch upload into that batch's Single. On start or on error, it first
 * passes the batch's SyncRecord to the tracker when the record has children, then completes or
 * fails the emitter.
 */
package app.sync;

import io.reactivex.rxjava3.core.SingleEmitter;
import app.sync.callback.StartErrorCallback;
import app.sync.model.FileRecord;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;

class UploadCallback implements StartErrorCallback {
	final UploadSubscriber subscriber;
	final SingleEmitter emitter;

	UploadCallback(UploadSubscriber subscriber, SingleEmitter emitter) {
		this.subscriber = subscriber;
		this.emitter = emitter;
	}

	@Override
	public void onStart() {
		// Stays null when the record has no children, so the emitted FileRecord then carries no
		// attachment.
		TaskNotesDatabase.AttachmentRecord attachment = null;
		if (subscriber.record.children != null && !subscriber.record.children.isEmpty()) {
			attachment = (TaskNotesDatabase.AttachmentRecord) subscriber.record.children.get(0);

			try {
				subscriber.tracker.processBatch(subscriber.record);
			} catch (Exception e) {
				// A tracker failure is logged, not propagated, so the Single still succeeds.
				Utility.handleException(e);
			}
		}

		emitter.onSuccess(new FileRecord(null, attachment, true, subscriber.attempts));
	}

	@Override
	public void onError(Exception e) {
		try {
			if (subscriber.record.children != null && !subscriber.record.children.isEmpty()) {
				// The tracker sees the batch on failure too, before the error is forwarded.
				subscriber.tracker.processBatch(subscriber.record);
			}
		} catch (Exception ex) {
			Utility.handleException(ex);
		}

		emitter.onError(e);
	}
}
