/*
 * Wraps each sync step, such as database checks, Drive sign-in and identifier lookups, uploads,
 * downloads, progress updates and cache setup, as an RxJava Completable or Single that runs on
 * Schedulers.getScheduler(). Most steps are paired with a *WithCallback method that subscribes,
 * delivers the outcome on the Android main thread to a nullable callback, and disposes itself
 * after delivering. Callback-style DriveSyncManager calls are bridged by forwarding their result
 * or error straight into the emitter. processUploadList and processDownloadList turn a pending
 * list into a Flowable that runs up to one item per available processor at once and reports each
 * item to a listener, so one failed item does not stop the rest. initSyncCache rebuilds the static
 * lists and map in UploadCache.
 */
package app.sync;

import io.reactivex.rxjava3.observers.DisposableCompletableObserver;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.core.Flowable;
import org.reactivestreams.Publisher;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import app.rx.schedulers.Schedulers;
import app.sync.callback.FileErrorCallback;
import app.sync.callback.ResultCallback;
import app.sync.callback.ResultMessageCallback;
import app.sync.callback.StartErrorCallback;
import app.sync.callback.SyncFailureListener;
import app.sync.callback.SyncProgressListener;
import app.sync.callback.SyncStateListener;
import app.sync.model.FileRecord;
import app.sync.model.SyncFlags;
import app.sync.model.SyncRecord;
import app.sync.prefs.SyncPreferences;
import app.sync.tracking.SyncTracker;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.SyncProgressType;
import com.norvezo.tasknotes.sync.exception.SyncDBVersionMismatchException;

import upload.media.MediaUploadHelper;
import upload.media.UploadCache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static methods; nothing here needs an instance.
 */
public abstract class SyncOperations {
	/**
	 * Runs prepareSyncCompletable, then reports onComplete(true) or the wrapped error on the main
	 * thread. If building the chain throws, it returns null instead of a Disposable, so callers
	 * must allow for null.
	 */
	public static Disposable runSetupWithCallback(DriveSyncManager manager, ResultCallback callback) {
		try {
			// The subscribeOn inside prepareSyncCompletable sits nearest the source and decides
			// where the work runs; the observeOn here moves only the callbacks to the main thread.
			return (Disposable) prepareSyncCompletable(manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					if (callback != null)
						callback.onComplete(true);

					// Disposes the upstream subscription once the result has been handed to the
					// callback.
					this.dispose();
				}

				@Override
				public void onError(Throwable error) {
					// The Throwable is wrapped in a new Exception with the original kept as its
					// cause.
					if (callback != null)
						callback.onError(new Exception(error));

					this.dispose();
				}
			});
		} catch (Exception e) {
			// A failure while assembling or subscribing is logged and null is returned; the
			// callback is not told here, unlike in runSyncWithCallback.
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Defers syncMerger.sync(context) until subscription and turns a thrown exception into
	 * onError, so a subscriber sees one completion or one error.
	 */
	public static Completable prepareSyncContext(Context context, SyncMerger syncMerger) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) {
				try {
					syncMerger.sync(context);
					emitter.onComplete();
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		}).subscribeOn(Schedulers.getScheduler());
	}

	public static Disposable runPrepareWithCallback(Context context, SyncMerger syncMerger, ResultCallback callback) {
		try {
			return (Disposable) prepareSyncContext(context, syncMerger).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					if (callback != null)
						callback.onComplete(true);

					this.dispose();
				}

				@Override
				public void onError(Throwable error) {
					if (callback != null) {
						// A version mismatch is rewrapped as SyncDBVersionMismatchException rather
						// than a plain Exception, so the callback can still tell it apart by type;
						// every other error becomes a plain Exception with the original as cause.
						if (error instanceof SyncDBVersionMismatchException) {
							callback.onError(new SyncDBVersionMismatchException(error));
						} else {
							callback.onError(new Exception(error));
						}
					}

					this.dispose();
				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Runs syncMerger.processPendingNotes at subscription time on the sync scheduler.
	 */
	public static Completable runSyncCompletable(SyncMerger syncMerger) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) {
				try {
					syncMerger.processPendingNotes();
					emitter.onComplete();
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		}).subscribeOn(Schedulers.getScheduler());
	}

	public static Disposable runSyncWithCallback(SyncMerger syncMerger, ResultCallback callback) {
		try {
			return (Disposable) runSyncCompletable(syncMerger).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					if (callback != null)
						callback.onComplete(true);

					this.dispose();
				}

				@Override
				public void onError(Throwable error) {
					if (callback != null)
						callback.onError(new Exception(error));

					this.dispose();
				}
			});
		} catch (Exception e) {
			// Unlike the sibling wrappers, a failure while building the chain is also passed to
			// the callback before logging, so the caller learns of it even though null is
			// returned.
			if (callback != null)
				callback.onError(e);

			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Opens a sync database instance and fails with SyncDBVersionMismatchException if
	 * TaskNotesDatabase reports a downgrade. Only when there is no downgrade does it clear the
	 * pending flags on attachments, so the flags are kept whenever the check fails.
	 */
	public static Completable checkDatabaseVersion() {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) {
				try {
					TaskNotesDatabase db = TaskNotesDatabase.createSyncInstance();
					// A failure to open the readable database is logged and swallowed, so the
					// downgrade check below still runs and decides the outcome.
					try {
						db.getReadableDatabase();
					} catch (Exception e) {
						Utility.handleException(e);
					}
					if (TaskNotesDatabase.isDowngraded()) {
						// Throwing here skips clearPendingFlags and reaches the emitter's onError
						// through the outer catch, keeping the mismatch type.
						throw new SyncDBVersionMismatchException("SyncDBVersionMismatched");
					}
					// AttachmentRecord is an inner class of TaskNotesDatabase, so db.new creates
					// one bound to this database instance.
					db.new AttachmentRecord().clearPendingFlags();
					emitter.onComplete();
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		}).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Delivers the result like runPrepareWithCallback does, including keeping
	 * SyncDBVersionMismatchException as its own type for the callback.
	 */
	public static Disposable checkDatabaseWithCallback(ResultCallback callback) {
		try {
			return (Disposable) checkDatabaseVersion().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					if (callback != null)
						callback.onComplete(true);

					this.dispose();
				}

				@Override
				public void onError(Throwable error) {
					if (callback != null) {
						if (error instanceof SyncDBVersionMismatchException) {
							callback.onError(new SyncDBVersionMismatchException(error));
						} else {
							callback.onError(new Exception(error));
						}
					}
					this.dispose();
				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Bridges manager.cleanLocalState into a Single<Boolean>: the boolean given to onComplete
	 * becomes the success value, and onError becomes the error. The Single stays pending until
	 * cleanLocalState calls back.
	 */
	private static Single fetchSyncStatusSingle(DriveSyncManager manager) {
		SingleOnSubscribe<Boolean> single = new SingleOnSubscribe<Boolean>() {
			@Override
			public void subscribe(final SingleEmitter<Boolean> emitter) {
				try {
					manager.cleanLocalState(new ResultCallback() {
						@Override
						public void onComplete(boolean result) {
							emitter.onSuccess(result);
						}

						@Override
						public void onError(Exception e) {
							emitter.onError(e);
						}
					});
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		};
		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Passes the Boolean from fetchSyncStatusSingle to callback.onComplete. Errors go to both the
	 * callback and Utility.handleException.
	 */
	public static Disposable runSyncStatusWithCallback(DriveSyncManager manager, ResultCallback callback) {
		try {
			return (Disposable) fetchSyncStatusSingle(manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object result) {
					// The observer is raw, so onSuccess receives Object and casts it to the
					// Boolean that fetchSyncStatusSingle emits.
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean result) {
					try {
						if (callback != null)
							callback.onComplete(result);

						this.dispose();
					} catch (Exception e) {
						// An exception thrown by the callback is caught and logged, so it does not
						// escape into RxJava; in that case dispose is skipped.
						Utility.handleException(e);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null)
							callback.onError(new Exception(throwable));
						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Computes manager.countMissingAttachments on a fresh database instance and emits its String
	 * result. The Single already observes on the main thread, and queryDatabaseWithCallback adds
	 * the same hop again.
	 */
	private static Single queryDatabaseSingle(DriveSyncManager manager) {
		SingleOnSubscribe<String> single = new SingleOnSubscribe<String>() {
			@Override
			public void subscribe(final SingleEmitter<String> emitter) {
				try {
					TaskNotesDatabase db = TaskNotesDatabase.createInstance();
					emitter.onSuccess(manager.countMissingAttachments(db));
				} catch (Exception e) {
					emitter.onError(e);
				}
			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Hands the message to callback.onComplete(true, message). On error, only the callback is
	 * told; nothing is logged through Utility.
	 */
	public static Disposable queryDatabaseWithCallback(final DriveSyncManager manager, final ResultMessageCallback callback) {
		try {
			return (Disposable) queryDatabaseSingle(manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null) {
							callback.onError(new Exception(throwable));
						}

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}

				@Override
				public void onSuccess(Object message) {
					handleResult((String) message);
				}

				public void handleResult(String message) {
					try {
						if (callback != null) {
							callback.onComplete(true, message);
						}

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Each attachment gets its own DownloadSubscriber, which carries total as its attempts value
	 * into the FileRecord it emits.
	 */
	private static Single createDownloadSingle(SyncPreferences prefs, DriveSyncManager manager, TaskNotesDatabase.AttachmentRecord item, int total, SyncStateListener listener) {
		return Single.create(new DownloadSubscriber(prefs, listener, manager, item, total)).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Reads the attachments from listUploadPending synchronously on the calling thread, before any
	 * subscription, and reports their count through onProgress. It then downloads them in a
	 * Flowable whose flatMap keeps at most maxThreads item Singles subscribed at once; for
	 * example, 4 processors and 10 attachments give 4 in flight with 6 waiting. Successes go to
	 * onItemDone and the end to onFinish, both on the main thread.
	 */
	public static Disposable processDownloadList(SyncPreferences prefs, DriveSyncManager manager, SyncStateListener listener) {
		// flatMap rejects a maxConcurrency below 1, which Math.max rules out.
		int maxThreads = Math.max(1, Runtime.getRuntime().availableProcessors()); // limit parallelism to CPU count
		TaskNotesDatabase db = TaskNotesDatabase.createInstance();
		ArrayList pendingImages = db.new AttachmentRecord().listUploadPending();
		// total is fixed here and passed to every item, so each FileRecord carries the same list
		// size.
		int total = pendingImages.size();

		if (listener != null) {
			listener.onProgress(total);
		}

		// retryDownloadStep turns a per-item error into onItemError plus an empty Flowable, so
		// that item just ends without a value. An error not absorbed there reaches the error
		// lambda and ends the whole stream, and onFinish is then not called.
		return Flowable.fromIterable(pendingImages)
			.flatMap(item -> retryDownloadStep(prefs, manager, total, listener, (TaskNotesDatabase.AttachmentRecord) item), maxThreads)
			.subscribeOn(Schedulers.getScheduler())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				item -> notifyDownloadSuccess(listener, (FileRecord) item),
				throwable -> notifyDownloadFailure(listener, (Throwable) throwable),
				() -> notifyDownloadComplete(listener)
		);
	}

	/**
	 * Bridges manager.uploadSyncFile into a Single of the Drive file it reports. The argument is a
	 * local java.io.File, while the emitted value is the Drive model File, hence the fully
	 * qualified name.
	 */
	private static Single uploadFileSingle(DriveSyncManager manager, File file) {
		SingleOnSubscribe<com.google.api.services.drive.model.File> single = new SingleOnSubscribe<com.google.api.services.drive.model.File>() {
			@Override
			public void subscribe(final SingleEmitter<com.google.api.services.drive.model.File> emitter) {
				try {
					manager.uploadSyncFile(file, new FileErrorCallback() {
						@Override
						public void onFileReady(com.google.api.services.drive.model.File file) {
							emitter.onSuccess(file);
						}

						@Override
						public void onError(Exception e) {
							emitter.onError(e);
						}
					});
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Forwards the Drive file to callback.onFileReady, or sends the wrapped error to
	 * callback.onError and also logs it.
	 */
	public static Disposable uploadFileWithCallback(DriveSyncManager manager, File file, FileErrorCallback callback) {
		try {
			return (Disposable) uploadFileSingle(manager, file).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object fileItem) {
					handleFile((com.google.api.services.drive.model.File) fileItem);
				}

				public void handleFile(com.google.api.services.drive.model.File fileItem) {
					try {
						if (callback != null)
							callback.onFileReady(fileItem);

						this.dispose();
					} catch (Exception ex) {
						Utility.handleException(ex);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null)
							callback.onError(new Exception(throwable));

						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Runs manager.updateSyncProgress against the shared TaskNotesDatabase.getInstance(), not a
	 * fresh instance as most other steps use, and emits the SyncFlags it reports.
	 */
	private static Single syncProgressSingle(SyncProgressType progressType, SyncPreferences prefs, DriveSyncManager manager) {
		SingleOnSubscribe<SyncFlags> single = new SingleOnSubscribe<SyncFlags>() {
			@Override
			public void subscribe(final SingleEmitter<SyncFlags> emitter) {
				try {
					TaskNotesDatabase db = TaskNotesDatabase.getInstance();

					manager.updateSyncProgress(db, progressType, prefs, new SyncFailureListener() {
						@Override
						public void onResult(SyncFlags result) {
							emitter.onSuccess(result);
						}

						@Override
						public void onFailure(Exception ex, String message) {
							// The message argument is dropped here; only the exception reaches the
							// emitter.
							emitter.onError(ex);
						}
					});

				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Delivers SyncFlags to callback.onResult, or sends the failure to callback.onFailure and logs
	 * it.
	 */
	public static Disposable syncProgressWithCallback(SyncProgressType type, SyncPreferences prefs, DriveSyncManager manager, SyncFailureListener callback) {
		try {
			return (Disposable)syncProgressSingle(type, prefs, manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object result) {
					handleResult((SyncFlags) result);
				}

				public void handleResult(SyncFlags result) {
					try {
						if (callback != null)
							callback.onResult(result);

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null)
							callback.onFailure(new Exception(throwable), throwable.getMessage());

						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Reports the failed batch through its first child attachment with a null Drive file. It then
	 * returns an empty Publisher, so flatMap treats the item as finished without a value.
	 */
	private static Publisher handleUploadError(SyncRecord item, int total, SyncProgressListener listener, Throwable throwable) {
		listener.onItemError(new FileRecord(null, (TaskNotesDatabase.AttachmentRecord) item.children.get(0), true, total), new Exception(throwable));
		return Flowable.empty();
	}

	/**
	 * Runs the item's upload Single once, as a one-element Flowable that flatMap can merge.
	 */
	private static Publisher retryUploadStep(SyncPreferences prefs, DriveSyncManager manager, SyncTracker tracker, SyncCache mediaCache, int total, SyncProgressListener listener, SyncRecord item) {
		Single single = createUploadSingle(prefs, manager, tracker, item, mediaCache, total, listener);
		Flowable<FileRecord> flow  = single.toFlowable();
		// a failed item is reported and skipped so the remaining items keep going
		return flow.onErrorResumeNext(throwable -> handleUploadError(item, total, listener, (Throwable) throwable));
	}

	private static void notifySuccess(SyncProgressListener listener, FileRecord item) {
		listener.onItemDone(item);
	}

	/**
	 * Called for an error that escapes the per-item handlers, which ends the stream; the record is
	 * null because no single item is tied to it.
	 */
	private static void notifyFailure(SyncProgressListener listener, Throwable throwable) {
		listener.onItemError(null, new Exception(throwable));
	}

	/**
	 * Called once after every batch has either succeeded or been reported as failed.
	 */
	private static void notifyComplete(SyncProgressListener listener) {
		listener.onFinished();
	}

	/**
	 * Builds the error FileRecord straight from the attachment, with a null Drive file, then
	 * returns an empty Publisher so the download stream continues with the other items.
	 */
	private static Publisher handleDownloadError(TaskNotesDatabase.AttachmentRecord item, int total, SyncStateListener _listener, Throwable throwable) {
		final FileRecord errorItem = new FileRecord(null, item, true, total);
		_listener.onItemError(errorItem, new Exception(throwable));
		return Flowable.empty();
	}

	/**
	 * Runs one attachment's download Single as a Flowable and absorbs its error through
	 * handleDownloadError.
	 */
	private static Publisher retryDownloadStep(SyncPreferences prefs, DriveSyncManager manager, int total, SyncStateListener _listener, TaskNotesDatabase.AttachmentRecord item) {
		Single single = createDownloadSingle(prefs, manager, item, total, _listener);
		Flowable<FileRecord> flow  = single.toFlowable();
		return flow.onErrorResumeNext(throwable -> handleDownloadError(item, total, _listener, (Throwable) throwable));
	}

	private static void notifyDownloadSuccess(SyncStateListener listener, FileRecord item) {
		listener.onItemDone(item);
	}

	/**
	 * Called for an error that escapes the per-item handlers; the record is null and the download
	 * stream stops there.
	 */
	private static void notifyDownloadFailure(SyncStateListener listener, Throwable throwable) {
		listener.onItemError(null, new Exception(throwable));
	}

	private static void notifyDownloadComplete(SyncStateListener listener) {
		listener.onFinish();
	}

	/**
	 * On a fresh database instance, runs clearInvalidGroupFields, then linkSharedNoteUids, then
	 * migrateAllTables, and emits the String that migrateAllTables returns. A throw in either
	 * earlier step leaves the migration unrun and errors the Single.
	 */
	public static Single runDriveSync(Context context, RowUidMigrator rowUidMigrator, boolean doSync) {
		SingleOnSubscribe<String> single = new SingleOnSubscribe<String>() {
			@Override
			public void subscribe(final SingleEmitter<String> emitter) {
				try {
					TaskNotesDatabase db = TaskNotesDatabase.createInstance();
					// A static call, so this step does not use the rowUidMigrator instance.
					RowUidMigrator.clearInvalidGroupFields(db);
					rowUidMigrator.linkSharedNoteUids(db);
					emitter.onSuccess(rowUidMigrator.migrateAllTables(context, db, doSync));
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		};
		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Errors go only to the callback and are not logged, and its onError path has no try guard
	 * around the callback.
	 */
	public static Disposable runDriveSyncWithCallback(Context context, RowUidMigrator rowUidMigrator, boolean doSync, ResultMessageCallback callback) {
		try {
			return (Disposable) runDriveSync(context, rowUidMigrator, doSync).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onError(Throwable throwable) {
					if (callback != null)
						callback.onError(new Exception(throwable));

					this.dispose();
				}

				@Override
				public void onSuccess(Object message) {
					handleResult((String) message);
				}

				public void handleResult(String message) {
					try {
						if (callback != null)
							callback.onComplete(true, message);

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Calls manager.signInSilently synchronously within the subscription and emits its Boolean.
	 * RxJava turns a null passed to onSuccess into a NullPointerException error.
	 */
	private static Single checkSyncEnabledSingle(DriveSyncManager manager) {
		SingleOnSubscribe<Boolean> single = new SingleOnSubscribe<Boolean>() {
			@Override
			public void subscribe(final SingleEmitter<Boolean> emitter) {
				try {
					Boolean result = manager.signInSilently();
					emitter.onSuccess(result);
				} catch (Exception e) {
					emitter.onError(e);
				}
			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Passes the sign-in Boolean to callback.onComplete, or sends the wrapped error to the
	 * callback and logs it.
	 */
	public static Disposable checkSyncEnabledWithCallback(DriveSyncManager manager, ResultCallback callback) {
		try {
			return (Disposable) checkSyncEnabledSingle(manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean result) {
					try {
						if (callback != null) {
							callback.onComplete(result);
						}

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null) {
							callback.onError(new Exception(throwable));
						}

						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}
				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Each SyncRecord gets its own UploadSubscriber holding the shared tracker and media cache,
	 * with the same total passed in as attempts.
	 */
	private static Single createUploadSingle(SyncPreferences prefs, DriveSyncManager manager, SyncTracker tracker, SyncRecord item, SyncCache mediaCache, int total, SyncProgressListener listener) {
		return Single.create(new UploadSubscriber(prefs, listener, manager, item, mediaCache, tracker, total)).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Works like processDownloadList but for uploads. The batches come from
	 * groupPendingDownloads(tracker) and are read at call time. Their count goes to onProgress,
	 * and up to maxThreads upload Singles run at once, with per-batch failures reported and
	 * skipped.
	 */
	public static Disposable processUploadList(SyncPreferences prefs, DriveSyncManager manager, SyncTracker tracker, SyncCache mediaCache, SyncProgressListener listener) {
		int maxThreads = Math.max(1, Runtime.getRuntime().availableProcessors()); // limit parallelism to CPU count
		TaskNotesDatabase db = TaskNotesDatabase.createInstance();
		ArrayList pendingImages = db.new AttachmentRecord().groupPendingDownloads(tracker);
		int total = pendingImages.size();

		if (listener != null) {
			listener.onProgress(total);
		}

		// Each success goes to onItemDone; onFinished follows once all batches are settled, unless
		// an escaped error ended the stream first.
		return Flowable.fromIterable(pendingImages)
			.flatMap(item-> retryUploadStep(prefs, manager, tracker, mediaCache, total, listener, (SyncRecord) item), maxThreads)
			.subscribeOn(Schedulers.getScheduler())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(item -> notifySuccess(listener, (FileRecord) item),
				throwable -> notifyFailure(listener,(Throwable)throwable),
				() -> notifyComplete(listener));
	}

	/**
	 * Success is signalled when downloadIdentifierFile calls onStart, and the emitted value is always true.
	 * downloadFileWithCallback ignores that value and just calls onStart on its own callback.
	 */
	private static Single downloadFileSingle(DriveSyncManager manager, File file) {
		SingleOnSubscribe<Boolean> single = new SingleOnSubscribe<Boolean>() {
			@Override
			public void subscribe(final SingleEmitter<Boolean> emitter) {
				try {
					manager.downloadIdentifierFile(file, new StartErrorCallback() {
						@Override
						public void onStart() {
							emitter.onSuccess(true);
						}

						@Override
						public void onError(Exception e) {
							emitter.onError(e);

						}
					});
				} catch (Exception ex) {
					emitter.onError(ex);
				}

			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Errors are wrapped, passed to callback.onError and also logged through
	 * Utility.handleException.
	 */
	public static Disposable downloadFileWithCallback(DriveSyncManager manager, File file, StartErrorCallback callback) {
		try {
			return (Disposable) downloadFileSingle(manager, file).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean result) {
					try {
						if (callback != null)
							callback.onStart();

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null)
							callback.onError(new Exception(throwable));

						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Rebuilds the static UploadCache state. With newSync, the fields are reset and pendingUploads
	 * is rebuilt by buildUploadItems; otherwise the existing pendingUploads is passed through
	 * refreshAccessibility. In both cases uploadsByUrl and finishedUploads are then derived from
	 * the final pendingUploads, so they must come after it. Without subscribeOn, this work runs on
	 * whatever thread subscribes.
	 */
	public static Completable initSyncCache(Context context, boolean newSync) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) {
				try {
					if (newSync) {
						// a new sync starts from empty caches and a freshly built item list
						UploadCache.pendingUploads = new ArrayList<>();
						// uploadsByUrl and finishedUploads are reassigned below, so these resets
						// only matter if buildUploadItems throws, which leaves all three empty.
						UploadCache.finishedUploads = new ArrayList<>();
						UploadCache.uploadsByUrl = new HashMap<>();
						UploadCache.pendingUploads = MediaUploadHelper.buildUploadItems(context);
					} else {
						// Reuses whatever list an earlier run left in pendingUploads.
						UploadCache.pendingUploads = MediaUploadHelper.refreshAccessibility(context, UploadCache.pendingUploads);
					}

					// Replaces any earlier map with one indexed from the current pendingUploads.
					UploadCache.uploadsByUrl = MediaUploadHelper.indexByUrl(UploadCache.pendingUploads);

					// finishedUploads is taken from the same pending list through
					// collectNonMediaUris, replacing the previous list.
					UploadCache.finishedUploads = MediaUploadHelper.collectNonMediaUris(UploadCache.pendingUploads);

					emitter.onComplete();
				} catch (Exception e) {
					emitter.onError(e);
				}
			}
		});
	}

	/**
	 * Bridges manager.loadSyncIdentifier into a Single<Boolean> that emits the boolean its
	 * callback reports.
	 */
	private static Single checkSyncStateSingle(DriveSyncManager manager) {
		SingleOnSubscribe<Boolean> single = new SingleOnSubscribe<Boolean>() {
			@Override
			public void subscribe(final SingleEmitter<Boolean> emitter) {
				try {
					manager.loadSyncIdentifier(new ResultCallback() {
						@Override
						public void onComplete(boolean result) {
							emitter.onSuccess(result);
						}

						@Override
						public void onError(Exception e) {
							emitter.onError(e);

						}
					});
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Passes that Boolean to callback.onComplete, or sends the wrapped error to the callback and
	 * logs it.
	 */
	public static Disposable checkSyncStateWithCallback(DriveSyncManager manager, ResultCallback callback) {
		try {
			return (Disposable) checkSyncStateSingle(manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean result) {
					try {
						if (callback != null)
							callback.onComplete(result);

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null)
							callback.onError(new Exception(throwable));

						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Runs manager.checkSyncFile against a fresh database instance and emits the SyncFlags it
	 * reports; as in syncProgressSingle, the failure message is not forwarded.
	 */
	private static Single syncBatchSingle(SyncPreferences prefs, DriveSyncManager manager) {
		SingleOnSubscribe<SyncFlags> single = new SingleOnSubscribe<SyncFlags>() {
			@Override
			public void subscribe(final SingleEmitter<SyncFlags> emitter) {
				try {
					TaskNotesDatabase db = TaskNotesDatabase.createInstance();

					manager.checkSyncFile(db, prefs, new SyncFailureListener() {
						@Override
						public void onResult(SyncFlags result) {
							emitter.onSuccess(result);
						}

						@Override
						public void onFailure(Exception ex, String message) {
							emitter.onError(ex);
						}
					});

				} catch (Exception e) {
					emitter.onError(e);
				}
			}
		};

		return Single.create(single).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Delivers the flags to callback.onResult; on failure, the callback gets the wrapped exception
	 * and the original message, and the error is logged.
	 */
	public static Disposable syncBatchWithCallback(SyncPreferences prefs, DriveSyncManager manager, SyncFailureListener callback) {
		try {
			return (Disposable) syncBatchSingle(prefs, manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver() {
				@Override
				public void onSuccess(Object result) {
					handleResult((SyncFlags) result);
				}

				public void handleResult(SyncFlags result) {
					try {
						if (callback != null)
							callback.onResult(result);

						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}

				@Override
				public void onError(Throwable throwable) {
					try {
						if (callback != null)
							callback.onFailure(new Exception(throwable), throwable.getMessage());

						Utility.handleException(throwable);
						this.dispose();
					} catch (Exception e) {
						Utility.handleException(e);
					}

				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Completes when manager.listDataFolder reports completion; the boolean it passes is ignored,
	 * so false still counts as completion.
	 */
	public static Completable closeSyncCompletable(DriveSyncManager manager) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) {
				try {
					manager.listDataFolder(new ResultCallback() {
						@Override
						public void onError(Exception e) {
							emitter.onError(e);
						}

						@Override
						public void onComplete(boolean result) {
							emitter.onComplete();
						}
					});
				} catch (Exception e) {
					emitter.onError(e);
				}

			}
		}).subscribeOn(Schedulers.getScheduler());
	}

	/**
	 * Reports onComplete(true) or the wrapped error on the main thread without logging errors, and
	 * returns null if building the chain throws.
	 */
	public static Disposable closeSyncWithCallback(DriveSyncManager manager, ResultCallback callback) {
		try {
			return (Disposable) closeSyncCompletable(manager).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
				@Override
				public void onComplete() {
					if (callback != null)
						callback.onComplete(true);

					this.dispose();
				}

				@Override
				public void onError(Throwable error) {
					if (callback != null)
						callback.onError(new Exception(error));

					this.dispose();
				}
			});
		} catch (Exception e) {
			Utility.handleException(e);
			return null;
		}
	}

	/**
	 * Runs markAttachmentsSynced on a fresh database instance; runSetupWithCallback subscribes to
	 * it.
	 */
	public static Completable prepareSyncCompletable(DriveSyncManager manager) {
		return Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) {
				try {
					TaskNotesDatabase db = TaskNotesDatabase.createInstance();
					manager.markAttachmentsSynced(db);
					emitter.onComplete();
				} catch (Exception e) {
					emitter.onError(e);
				}
			}
		}).subscribeOn(Schedulers.getScheduler());
	}
}
