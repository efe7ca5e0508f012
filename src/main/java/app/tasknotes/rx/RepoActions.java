/*
 * Wraps calls on the shared static tracker Utility.reviewPromptTracker in one-shot RxJava tasks.
 * Each tracker call runs on the scheduler from Schedulers.getScheduler(), and its outcome arrives
 * on the Android main thread. Each public *Async method pairs with a factory that builds a
 * Completable or a Single. A factory's body runs only when the task is subscribed, so the tracker
 * field is read when the task runs, not when the method is called. One factory replaces the
 * tracker with a new instance, and any task that runs after it acts on that new object.
 */
package app.tasknotes.rx;

import com.norvezo.tasknotes.ReviewPromptTracker;
import com.norvezo.tasknotes.Utility;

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

/**
 * Used only through its static methods; being abstract, it cannot be instantiated itself.
 */
public abstract class RepoActions {
    /**
     * Receives, on the main thread, the value that shouldPrompt() returned inside
     * createReadyQuery.
     */
    public interface BooleanCallback {
        void onResult(Boolean result);
    }

    /**
     * Runs markDismissed() on the tracker asynchronously and returns at once, so the caller gets
     * no signal of completion or failure.
     */
    public static void AppOpenAsync() {
        try {
            // A new CompositeDisposable per call holds only this subscription, so disposing it on
            // completion cannot touch tasks started by other calls.
            final CompositeDisposable bag = new CompositeDisposable();
            // subscribeOn picks where the Completable.create body runs; observeOn moves onComplete
            // and onError to the main thread.
            createFlushTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Builds a cold Completable: the tracker is not touched until subscription, and each
     * subscription calls markDismissed() once.
     */
    private static Completable createFlushTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                // An exception from the tracker call is routed to onError instead of escaping
                // subscribe, so onComplete is signalled only when the call returned normally.
                try {
                    Utility.reviewPromptTracker.markDismissed();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Same pattern as AppOpenAsync, here driving incrementSessionCount() through createReloadTask.
     */
    public static void activityOpenAsync() {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createReloadTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    /**
     * Calls incrementSessionCount() once per subscription, so subscribing to the same Completable
     * twice makes two calls.
     */
    private static Completable createReloadTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.reviewPromptTracker.incrementSessionCount();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Asynchronous wrapper for incrementActionCount(), built by createCompactTask.
     */
    public static void exportOpenAsync() {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createCompactTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static Completable createCompactTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.reviewPromptTracker.incrementActionCount();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Asynchronous wrapper for recordUsage(), built by createBackupTask.
     */
    public static void saveOpenAsync() {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createBackupTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static Completable createBackupTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.reviewPromptTracker.recordUsage();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Evaluates shouldPrompt() through createReadyQuery and hands the Boolean to callback on the
     * main thread; a null callback is accepted and the query still runs.
     */
    public static void readyQueryOpenAsync(final BooleanCallback callback) {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createReadyQuery().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SingleObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                // The raw Single delivers Object, so the value is cast back to Boolean before use.
                @Override public void onSuccess(Object value) { handleResult((Boolean) value); }
                // If shouldPrompt() throws, this empty handler runs instead of onSuccess, and
                // callback is not invoked at all.
                @Override public void onError(Throwable error) { }
                // Exceptions thrown by callback are passed to Utility.handleException so they stay
                // out of the observer, and bag is disposed afterwards either way.
                public void handleResult(Boolean result) {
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
     * Public, unlike the other factories, so other code can subscribe to it directly; it emits
     * shouldPrompt() autoboxed as its single value.
     */
    public static Single createReadyQuery() {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(Utility.reviewPromptTracker.shouldPrompt());
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Asynchronously swaps in a new ReviewPromptTracker via createResetTask.
     */
    public static void reportOpenAsync() {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createResetTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static Completable createResetTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    // Replaces the shared tracker instead of calling a method on it, so the
                    // tracker's state becomes whatever a freshly constructed ReviewPromptTracker
                    // holds; later tasks read the field when they run and so act on the new
                    // object.
                    Utility.reviewPromptTracker = new ReviewPromptTracker();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Asynchronous wrapper for recordAppOpen(), built by createCloseTask.
     */
    public static void markerOpenAsync() {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createCloseTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static Completable createCloseTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.reviewPromptTracker.recordAppOpen();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    /**
     * Asynchronous wrapper for resetCounters(), built by createShutdownTask; unlike
     * reportOpenAsync, it keeps the same tracker object and calls a method on it.
     */
    public static void markerCompleteOpenAsync() {
        try {
            final CompositeDisposable bag = new CompositeDisposable();
            createShutdownTask().subscribeOn(Schedulers.getScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new CompletableObserver() {
                @Override public void onSubscribe(Disposable disposable) { bag.add(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static Completable createShutdownTask() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.reviewPromptTracker.resetCounters();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }
}
