/*
 * Starts note, widget and settings tasks built by RxWrappers on the scheduler from
 * Schedulers.getScheduler() and returns at once; results and errors are delivered on the Android
 * main thread. Completable tasks only report failure: onError wraps the Throwable in an Exception
 * for Utility.handleException, then disposes the per-call CompositeDisposable. Single tasks hand
 * their value to a MapCallback or NoteCallback. On error they report the failure and then call the
 * callback with null, so a non-null callback runs once when the task ends and must accept null.
 * Exceptions thrown while building or subscribing are caught by each method's outer try.
 */
package app.tasknotes.rx;

import android.content.Context;

import com.norvezo.tasknotes.LoadNotesHelper;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TimestampRecord;
import com.norvezo.tasknotes.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.rx.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class TaskRunner {
    /**
     * Receives the HashMap emitted by a load, merge or note-change task, or null when that task
     * failed.
     */
    public interface MapCallback {
        void onResult(HashMap notes);
    }

    /**
     * Receives the TimestampRecord from loadNoteAsync, or null when the lookup failed.
     */
    public interface NoteCallback {
        void onResult(TimestampRecord record);
    }

    /**
     * Fire-and-forget: runs RxWrappers.prepareNotes(context) and gives the caller no completion
     * signal.
     */
    public static void prepareNotesAsync(final Context context) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.prepareNotes(context).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                // The original Throwable becomes the cause of the new Exception, so Errors as well
                // as Exceptions reach handleException with their stack intact.
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Same pattern as prepareNotesAsync, here for RxWrappers.refreshNotes.
     */
    public static void refreshNotesAsync(final Context context) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.refreshNotes(context).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Passes enabled to RxWrappers.setDataFlag; the caller cannot tell when, or whether, the task
     * finished.
     */
    public static void setDataFlagAsync(boolean enabled) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.setDataFlag(enabled).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Turns notes into a HashMap via RxWrappers.loadNotesFromList and hands it to callback on the
     * main thread.
     */
    public static void loadNotesMapAsync(List notes, final MapCallback callback) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.loadNotesFromList(notes).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                // The raw SingleObserver receives Object; the cast relies on the task emitting a
                // HashMap.
                @Override public void onSuccess(Object value) { handleResult((HashMap) value); }
                // The failure is reported first and handleResult(null) is called next, so the
                // callback still runs after a failure, with null in place of the map.
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); handleResult(null); }
                // Skips a null callback, routes exceptions from the callback to
                // Utility.handleException, then disposes bag whether or not the callback threw.
                public void handleResult(HashMap result) {
                    if (callback != null) {
                        try {
                            callback.onResult(result);
                        } catch (Exception fail) {
                            Utility.handleException(fail);
                        }
                    }
                    bag.dispose();
                }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Combines left and right through RxWrappers.mergeNoteLists and delivers the resulting map, or
     * null on failure, in the same way as loadNotesMapAsync.
     */
    public static void loadMergedMapAsync(List left, List right, final MapCallback callback) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.mergeNoteLists(left, right).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onSuccess(Object value) { handleResult((HashMap) value); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); handleResult(null); }
                public void handleResult(HashMap result) {
                    if (callback != null) {
                        try {
                            callback.onResult(result);
                        } catch (Exception fail) {
                            Utility.handleException(fail);
                        }
                    }
                    bag.dispose();
                }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Hands notes to RxWrappers.saveNoteList with no callback; failures surface only through
     * Utility.handleException.
     */
    public static void saveNotesAsync(List notes) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.saveNoteList(notes).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Looks up one TimestampRecord by the minute string and passes it to callback, or passes null
     * if the lookup failed.
     */
    public static void loadNoteAsync(String minute, final NoteCallback callback) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.loadNoteByName(minute).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onSuccess(Object value) { handleResult((TimestampRecord) value); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); handleResult(null); }
                public void handleResult(TimestampRecord result) {
                    // The callback is null-checked inline here, and any exception it throws goes
                    // to Utility.handleException.
                    try {
                        if (callback != null) callback.onResult(result);
                        bag.dispose();
                    } catch (Exception fail) {
                        Utility.handleException(fail);
                    }
                }

            });
        } catch (Exception fail) {
        }
    }

    /**
     * Runs RxWrappers.updateWidgets(context); only errors are visible outside, through
     * Utility.handleException.
     */
    public static void updateWidgetsAsync(final Context context) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.updateWidgets(context).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Passes notes, map, markets and type unchanged to RxWrappers.applyNoteChange and delivers the
     * map it emits, or null after a failure.
     */
    public static void applyNoteChangeAsync(ArrayList notes, HashMap map, List markets, LoadNotesHelper.NoteChangeType type, final MapCallback callback) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.applyNoteChange(notes, map, markets, type).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onSuccess(Object value) { handleResult((HashMap) value); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); handleResult(null); }
                public void handleResult(HashMap result) {
                    if (callback != null) {
                        try {
                            callback.onResult(result);
                        } catch (Exception fail) {
                            Utility.handleException(fail);
                        }
                    }
                    bag.dispose();
                }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Hands context, record, value and dirty to RxWrappers.applyNoteUpdate; nothing is returned to
     * the caller.
     */
    public static void applyNoteUpdateAsync(final Context context, TaskNotesDatabase.WidgetRecord record, TaskNotesDatabase.Note value, boolean dirty) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.applyNoteUpdate(context, record, value, dirty).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Same fire-and-forget pattern, here for RxWrappers.reloadNotes(context).
     */
    public static void reloadNotesAsync(final Context context) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            RxWrappers.reloadNotes(context).subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { Utility.handleException(new Exception(error)); bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }
}
