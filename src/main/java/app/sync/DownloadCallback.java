/*
 * Bridges a Drive download result into the RxJava Single for one attachment: a ready Drive file
 * becomes a FileRecord carrying the subscriber's attachment and attempts value, and an error fails
 * the Single.
 */
package app.sync;

import io.reactivex.rxjava3.core.SingleEmitter;
import app.sync.callback.FileErrorCallback;
import app.sync.model.FileRecord;

import com.google.api.services.drive.model.File;

class DownloadCallback implements FileErrorCallback {
	final DownloadSubscriber subscriber;
	final SingleEmitter emitter;

	DownloadCallback(DownloadSubscriber subscriber, SingleEmitter emitter) {
		this.subscriber = subscriber;
		this.emitter = emitter;
	}

	@Override
	public void onFileReady(File file) {
		emitter.onSuccess(new FileRecord(file, subscriber.attachment, true, subscriber.attempts));
	}

	@Override
	public void onError(Exception e) {
		emitter.onError(e);
	}
}
