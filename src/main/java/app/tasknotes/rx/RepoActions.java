package app.tasknotes.rx;

import com.norvezo.tasknotes.ReviewPromptTracker;
import com.norvezo.tasknotes.Utility;

import v1.d_2;
import v1.l_2;
import v1.m_2;
import v1.n_2;
import v1.o_2;

public abstract class RepoActions {
    public interface BooleanCallback {
        void onResult(Boolean result);
    }

    public static void AppOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createFlushTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createFlushTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
                try {
                    Utility.reviewPromptTracker.markDismissed();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void activityOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createReloadTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createReloadTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
                try {
                    Utility.reviewPromptTracker.incrementSessionCount();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void exportOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createCompactTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createCompactTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
                try {
                    Utility.reviewPromptTracker.incrementActionCount();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void saveOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createBackupTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createBackupTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
                try {
                    Utility.reviewPromptTracker.recordUsage();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void readyQueryOpenAsync(final BooleanCallback callback) {
        try {
            final w1.a_2 bag = new w1.a_2();
            createReadyQuery().i(J1.a_2.a()).f(u1.b_2.c()).j(new n_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onSuccess(Object value) { handleResult((Boolean) value); }
                @Override public void onError(Throwable error) { }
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

    public static l_2 createReadyQuery() {
        return l_2.b(new o_2() {
            @Override
            public void a(m_2 emitter) {
                try {
                    emitter.onSuccess(Utility.reviewPromptTracker.shouldPrompt());
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void reportOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createResetTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createResetTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
                try {
                    Utility.reviewPromptTracker = new ReviewPromptTracker();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void markerOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createCloseTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createCloseTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
                try {
                    Utility.reviewPromptTracker.recordAppOpen();
                    emitter.onComplete();
                } catch (Exception fail) {
                    emitter.onError(fail);
                }
            }
        });
    }

    public static void markerCompleteOpenAsync() {
        try {
            final w1.a_2 bag = new w1.a_2();
            createShutdownTask().e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    private static v1.a_2 createShutdownTask() {
        return v1.a_2.b(new d_2() {
            @Override
            public void a(v1.b_2 emitter) {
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
