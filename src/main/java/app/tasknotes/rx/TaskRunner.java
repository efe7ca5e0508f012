package app.tasknotes.rx;

import android.content.Context;

import com.norvezo.tasknotes.LoadNotesHelper;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TimestampRecord;
import com.norvezo.tasknotes.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import v1.n_2;

public abstract class TaskRunner {
    public interface MapCallback {
        void onResult(HashMap notes);
    }

    public interface NoteCallback {
        void onResult(TimestampRecord record);
    }

    public static void prepareNotesAsync(final Context context) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.prepareNotes(context).e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    public static void refreshNotesAsync(final Context context) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.refreshNotes(context).e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    public static void setDataFlagAsync(boolean enabled) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.setDataFlag(enabled).e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    public static void loadNotesMapAsync(List notes, final MapCallback callback) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.loadNotesFromList(notes).i(J1.a_2.a()).f(u1.b_2.c()).j(new n_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onSuccess(Object value) { handleResult((HashMap) value); }
                @Override public void onError(Throwable error) { }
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

    public static void loadMergedMapAsync(List left, List right, final MapCallback callback) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.mergeNoteLists(left, right).i(J1.a_2.a()).f(u1.b_2.c()).j(new n_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onSuccess(Object value) { handleResult((HashMap) value); }
                @Override public void onError(Throwable error) { }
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

    public static void saveNotesAsync(List notes) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.saveNoteList(notes).e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    public static void loadNoteAsync(String minute, final NoteCallback callback) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.loadNoteByName(minute).i(J1.a_2.a()).f(u1.b_2.c()).j(new n_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onSuccess(Object value) { handleResult((TimestampRecord) value); }
                @Override public void onError(Throwable error) { }
                public void handleResult(TimestampRecord result) {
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

    public static void updateWidgetsAsync(final Context context) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.updateWidgets(context).e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { }
            });
        } catch (Exception fail) {
        }
    }

    public static void applyNoteChangeAsync(ArrayList notes, HashMap map, List markets, LoadNotesHelper.NoteChangeType type, final MapCallback callback) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.applyNoteChange(notes, map, markets, type).i(J1.a_2.a()).f(u1.b_2.c()).j(new n_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onSuccess(Object value) { handleResult((HashMap) value); }
                @Override public void onError(Throwable error) { }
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

    public static void applyNoteUpdateAsync(final Context context, TaskNotesDatabase.WidgetRecord record, TaskNotesDatabase.Note value, boolean dirty) {
        try {
            final w1.a_2 bag = new w1.a_2();
            RxWrappers.applyNoteUpdate(context, record, value, dirty).e(J1.a_2.a()).c(u1.b_2.c()).f(new v1.c_2() {
                @Override public void a(w1.b_2 disposable) { bag.b(disposable); }
                @Override public void onComplete() { bag.dispose(); }
                @Override public void onError(Throwable error) { bag.dispose(); }
            });
        } catch (Exception fail) {
        }
    }
}
