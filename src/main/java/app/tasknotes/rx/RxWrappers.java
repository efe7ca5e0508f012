/*
 * Turns blocking note, attachment, backup, reminder, widget and billing calls into RxJava 3
 * Completable and Single sources, plus a few direct helpers for the view adapters and the shared
 * caches. Most factories wrap a single call from Utility, ReminderHelper, BackupManager,
 * BackupFileUtils or the database. That work runs on the subscribing thread unless the caller
 * moves it with subscribeOn. Five view loaders share one shape: fetch notes sorted by the view
 * settings, then add grouping data only when the view is GroupsView. The three load variants also
 * seed Utility.cache through storeNoteMap when it is empty, and the two reload variants diff
 * against the previous list. applyNoteData writes attachment summaries into Utility.cache3 and
 * onto each note, and refreshAllNotes runs it over every stored note.
 */
package app.tasknotes.rx;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.BackupFileUtils;
import app.backup.BackupRestoreDialog;
import app.rx.schedulers.Schedulers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.norvezo.tasknotes.BackupManager;
import com.norvezo.tasknotes.EditTextWithLines;
import com.norvezo.tasknotes.FullViewAdapter;
import com.norvezo.tasknotes.ImportedData;
import com.norvezo.tasknotes.LoadNotesHelper;
import com.norvezo.tasknotes.LoadNotesHelper.NoteChangeType;
import com.norvezo.tasknotes.NoteAttachments;
import com.norvezo.tasknotes.NoteListAdapter10;
import com.norvezo.tasknotes.NoteListAdapter11;
import com.norvezo.tasknotes.NoteListAdapter4;
import com.norvezo.tasknotes.NoteListAdapter5;
import com.norvezo.tasknotes.NoteListAdapter6;
import com.norvezo.tasknotes.NoteListAdapter7;
import com.norvezo.tasknotes.NoteListAdapter8;
import com.norvezo.tasknotes.NoteListAdapter9;
import com.norvezo.tasknotes.TaskNotesApplication;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.TaskNotesDatabase.Note;
import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;
import com.norvezo.tasknotes.TaskNotesDatabase.WidgetRecord;
import com.norvezo.tasknotes.ReminderHelper;
import com.norvezo.tasknotes.UpdateNotesData;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;

import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Wraps blocking note, backup, reminder and billing calls as Completable or Single. Nothing
 * runs until the result is subscribed, and thrown exceptions are sent to onError unless a method
 * says it swallows them.
 */
public abstract class RxWrappers {

    /**
     * Completes once cacheNoteDetails returns for the given settings, and passes any exception it
     * throws to onError.
     */
    public static Completable persistNote(Settings2 saveSettings) {
        return Completable.create(emitter -> {
            try {
                // AttachmentRecord is an inner class of TaskNotesDatabase, so it needs an
                // enclosing instance; here that is the shared instance returned by getInstance().
                TaskNotesDatabase.getInstance().new AttachmentRecord().cacheNoteDetails(saveSettings);
                emitter.onComplete(); // Called when operation completes
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Emits whatever BackupFileUtils.listBackupFiles returns for the activity. The result is
     * raw-typed, so subscribers must cast it themselves.
     */
    public static Single readActivityData(AppCompatActivity activity) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(BackupFileUtils.listBackupFiles(activity));
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Emits the result of Utility.saveNote. The argument order differs from this method's own:
     * setCategory is passed before updateNotesData.
     */
    public static Single updateNoteFromEditor(AppCompatActivity activity, EditText editText, EditTextWithLines editTextWithLines, UpdateNotesData updateNotesData, boolean setCategory) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(Utility.saveNote(activity, editText, editTextWithLines, setCategory, updateNotesData));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Completes after ReminderHelper.refreshReminders has run for the context.
     */
    public static Completable prepareNotes(Context context) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    ReminderHelper.refreshReminders(context);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Completes after ReminderHelper.cancelAlarms has run for the context.
     */
    public static Completable refreshNotes(Context context) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    ReminderHelper.cancelAlarms(context);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Clears the selection in the RecyclerView's adapter, casting the adapter to the class that
     * matches Utility.currentSettings.viewSetting. The call is synchronous. GroupsView and any
     * unlisted name do nothing. A null setting, a missing adapter or an adapter of another class
     * throws inside the try and is silently dropped, so callers never learn whether anything was
     * cleared.
     */
    public static void refreshViewAdapter(Context context, RecyclerView recyclerView) {
        try {
            switch (Utility.currentSettings.viewSetting) {
                case "ListView":
                    ((NoteListAdapter5) recyclerView.getAdapter()).clearSelection();
                    break;
                case "BigTilesView":
                    ((NoteListAdapter4) recyclerView.getAdapter()).clearSelection();
                    break;
                case "SmallTilesView":
                    ((NoteListAdapter9) recyclerView.getAdapter()).clearSelection();
                    break;
                case "TilesView":
                    ((NoteListAdapter11) recyclerView.getAdapter()).clearSelection();
                    break;
                case "GroupsView":
                    break;
                case "PhotoTilesView":
                    ((NoteListAdapter7) recyclerView.getAdapter()).clearSelection();
                    break;
                case "SmartPhotoView":
                    ((NoteListAdapter10) recyclerView.getAdapter()).clearCheckedItems();
                    break;
                case "PhotoContentView":
                    ((NoteListAdapter6) recyclerView.getAdapter()).clearSelection();
                    break;
                case "FullView":
                    ((FullViewAdapter) recyclerView.getAdapter()).clearSelection();
                    break;
                case "RemindersView":
                    ((NoteListAdapter8) recyclerView.getAdapter()).clearSelection();
                    break;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Fire-and-forget form of refreshViewAsync that returns at once. The adapter work runs on the
     * scheduler from Schedulers.getScheduler(), and the callbacks run on the Android main thread.
     */
    public static void subscribeViewUpdates(Context context, RecyclerView recyclerView) {
        try {
            // A fresh bag is made for each call, and only the observer below keeps a reference to
            // it. Disposing it in onComplete releases the single subscription.
            CompositeDisposable disposableBag = new CompositeDisposable();
            RxWrappers.refreshViewAsync(context, recyclerView)
                    .subscribeOn(Schedulers.getScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            disposableBag.add(disposable);
                        } // Track the ongoing operation

                        @Override
                        public void onComplete() {
                            disposableBag.dispose();
                        } // Release the tracked subscription when complete

                        // Errors are ignored, so a failure produces no log or other signal.
                        @Override
                        public void onError(Throwable throwable) {
                        }
                    });
        } catch (Exception ignore) {
        }
    }

    /**
     * refreshViewAdapter catches its own exceptions, so this source normally completes. The
     * onError branch is reached only if something outside that call throws.
     */
    public static Completable refreshViewAsync(Context context, RecyclerView recyclerView) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    refreshViewAdapter(context, recyclerView);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Completes after Utility.clearDatabase has been called with the given flag.
     */
    public static Completable setDataFlag(boolean setDataFlag) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.clearDatabase(setDataFlag);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the map that Utility.buildSpannableMap builds from the list.
     */
    public static Single loadNotesFromList(List list) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(Utility.buildSpannableMap(list));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the map that Utility.buildFilteredSpannableMap builds from the two lists, passed in
     * the same order they arrive here.
     */
    public static Single mergeNoteLists(List list, List list2) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(Utility.buildFilteredSpannableMap(list, list2));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Completes after Utility.loadSpannedTitles has processed the list. Nothing is emitted besides
     * completion.
     */
    public static Completable saveNoteList(List list) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.loadSpannedTitles(list);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the result of Utility.parseText for the given name.
     */
    public static Single loadNoteByName(String noteName) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(Utility.parseText(noteName));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Asks the billing client for in-app purchases and emits the purchase list from the
     * asynchronous listener. Because the listener fires later, the Single stays pending after
     * subscribe returns, until the billing library calls back.
     */
    public static Single queryInAppPurchases(BillingClient billingClient) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    billingClient.isReady();
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                            try {
                                // In the Play Billing library, response code 0 is
                                // BillingResponseCode.OK. Success is emitted only when that code
                                // comes back with a non-null list.
                                if (billingResult.getResponseCode() == 0 && list != null) {
                                    emitter.onSuccess(list);
                                }
                            } catch (Exception e) {
                                // An exception inside the listener is first delivered to the
                                // subscriber and then passed to Utility.handleException.
                                emitter.onError(e);
                                Utility.handleException(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Both calls receive the application context rather than the passed one, so the work does not
     * hold onto an activity context. Widgets are refreshed before reminders.
     */
    public static Completable updateWidgets(Context context) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.refreshWidgets(context.getApplicationContext());
                    ReminderHelper.refreshReminders(context.getApplicationContext());
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits BackupRestoreDialog.collectSummary for the five flags and the period, forwarded
     * unchanged and in the same order.
     */
    public static Single buildNoteFilter(boolean showArchived, boolean showReminders, boolean showLocked, boolean showDeleted, boolean showAllCategories, int period) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(BackupRestoreDialog.collectSummary(showArchived, showReminders, showLocked, showDeleted, showAllCategories, period));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Starts an asynchronous build of the note map and replaces Utility.cache with the result when
     * the callback fires. The method returns before that happens, so Utility.cache may still be
     * null right after the call. A null list starts nothing, and any exception while starting is
     * dropped.
     */
    public static void storeNoteMap(ArrayList arrayList) {
        try {
            if (arrayList != null) {
                TaskRunner.loadNotesMapAsync(arrayList, new TaskRunner.MapCallback() {
                    @Override
                    public void onResult(HashMap hashMap) {
                        Utility.cache = hashMap;
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Summarises a note's attachment records and stores the summary on the note. It caches a
     * NoteAttachments under the note id in Utility.cache3 and resets the preview fields. It then
     * copies details from the first attachment that is shown, of type 1, 2, 6, 7 or 8, and has a
     * non-empty URL, and saves the row. A null note is returned unchanged without any work. On an
     * exception the error goes to Utility.handleException, and the same note is returned partly
     * updated.
     */
    public static Note applyNoteData(ArrayList arrayList, Note note, boolean updateTimestamp) {
        if (note != null) {
            try {
                Integer id = note.id;
                // The cards read each attachment as an UploadItem (kind, uri, whether it still opens).
                ArrayList items = new ArrayList();
                // Each element must be an AttachmentRecord. A wrong element type, or a null list,
                // throws here before any note field changes; the outer catch then logs the error
                // and returns the note untouched.
                for (Object record : arrayList) {
                    items.add(MediaUploadHelper.readMetadataFor(TaskNotesApplication.appContext, (TaskNotesDatabase.AttachmentRecord) record));
                }
                // The second argument is the total item count, which the code below reads back as
                // attachmentInfo.position.
                NoteAttachments attachmentInfo = new NoteAttachments(items, items.size());
                Utility.cache3.put(id, attachmentInfo);
                // These defaults are written before the search, so a note whose attachments no
                // longer include a usable item loses its earlier preview values. The result is
                // attachmentCount 0, revision 0, no name, and -1 for both reminderTime and
                // categoryId.
                note.attachmentCount = 0;
                note.revision = 0;
                note.attachmentName = null;
                note.reminderTime = -1L;
                note.categoryId = -1;
                if (attachmentInfo != null && attachmentInfo.position > 0) {
                    // attachmentCount counts every record, not only previewable ones. For example,
                    // with three records where only the second is type 2, shown and has a URL:
                    // attachmentCount becomes 3, revision 1, and attachmentName takes the second
                    // item's url.
                    note.attachmentCount = attachmentInfo.position;
                    if (attachmentInfo.items != null && attachmentInfo.items.size() > 0) {
                        // Take the first shown item of type 1, 2, 6, 7 or 8 that has a URL
                        Iterator it = attachmentInfo.items.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            UploadItem uploadItem = (UploadItem) it.next();
                            // Both conditions must hold: the type must be one of the five listed
                            // values, and exists must be true. Other items are skipped, and the
                            // loop moves to the next one.
                            if ((uploadItem.type == 1 || uploadItem.type == 2 || uploadItem.type == 6 || uploadItem.type == 7 || uploadItem.type == 8) && uploadItem.exists) {
                                if (uploadItem.url != null && uploadItem.url.length() > 0) {
                                    try {
                                        // revision becomes 1 only when a matching item is found
                                        // and otherwise stays 0. reminderTime receives the item's
                                        // lastModified and categoryId its status, whatever the
                                        // field names suggest.
                                        note.revision = 1;
                                        note.attachmentName = uploadItem.url;
                                        note.reminderTime = uploadItem.lastModified;
                                        note.categoryId = uploadItem.status;
                                        // Stops at the first match, so later matching items never
                                        // override it.
                                        break;
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // With updateTimestamp, modifiedOn is set to now before updateSyncedTimestamp
                // saves the note. Without it, updateRow saves the note and leaves modifiedOn as it
                // was.
                if (updateTimestamp) {
                    note.modifiedOn = new Date();
                    note.updateSyncedTimestamp();
                } else {
                    note.updateRow();
                }
            } catch (Exception e2) {
                Utility.handleException(e2);
            }
        }
        return note;
    }

    /**
     * Recomputes attachment summaries for every note from a database obtained with createInstance.
     * This always completes. Any exception ends the loop silently, so notes handled before the
     * failure keep their saved changes and the rest are skipped with no error reported.
     */
    public static Completable refreshAllNotes(boolean updateTimestamp) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    TaskNotesDatabase inst = TaskNotesDatabase.createInstance();
                    for (Note note : (ArrayList<Note>) inst.new Note().loadAllNotes()) {
                        // Each note's attachment records are looked up by its id. The note object
                        // is updated in place and saved by applyNoteData.
                        applyNoteData(inst.new AttachmentRecord().listByNote(note.id), note, updateTimestamp);
                    }
                } catch (Exception ignore) {
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Emits the note returned by applyNoteData, which handles its own exceptions. A null note
     * comes back as null, and RxJava 3 rejects a null onSuccess value, so the subscriber then
     * receives a NullPointerException through onError.
     */
    public static Single applyNoteDataAsync(ArrayList arrayList, Note note, boolean updateTimestamp) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(applyNoteData(arrayList, note, updateTimestamp));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the result of Utility.applyNoteChange for the list, map, list and change type, passed
     * in the same order.
     */
    public static Single applyNoteChange(ArrayList arrayList, HashMap hashMap, List list, NoteChangeType noteChangeType) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    emitter.onSuccess(Utility.applyNoteChange(arrayList, hashMap, list, noteChangeType));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Completes after Utility.applyWidgetUpdate has run with the widget record, note and timestamp
     * flag.
     */
    public static Completable applyNoteUpdate(Context context, WidgetRecord widgetRecord, Note note, boolean updateTimestamp) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.applyWidgetUpdate(context, widgetRecord, note, updateTimestamp);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Completes after Utility.deleteAllFiles has run for the context.
     */
    public static Completable reloadNotes(Context context) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                try {
                    Utility.deleteAllFiles(context);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Runs BackupManager.backupAs and publishes the result only when it reports success. The
     * result is emitted either way, so a failed backup reaches subscribers as a result with
     * success false. Only a thrown exception reaches onError.
     */
    public static Single restoreBackup(String str, AppCompatActivity activity, boolean includeMedia) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    BackupRestoreMethodResult result = BackupManager.backupAs(str, activity, includeMedia);
                    if (result.success) {
                        BackupFileUtils.publishBackupResult(activity, result);
                    }
                    emitter.onSuccess(result);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Loads the deleted-notes list, sorted by sortSetting, and emits it as a new ImportedData. The
     * grouping fields are filled only for GroupsView.
     */
    public static Single loadViewNotes(Settings2 viewSettings) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    TaskNotesDatabase inst = TaskNotesDatabase.getInstance();
                    ImportedData importedData2 = new ImportedData();
                    // sortDesc must be exactly 1 for descending order. Any other value, such as 0
                    // or 2, passes false.
                    ImportedData loadDeletedNotes = inst.new Note().loadDeletedNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1);
                    importedData2.taskList = loadDeletedNotes.taskList;
                    importedData2.tagList = loadDeletedNotes.tagList;
                    ArrayList arrayList = importedData2.taskList;
                    // The cache is seeded only when it is empty. Because storeNoteMap fills it
                    // asynchronously, this result is emitted without waiting for the cache.
                    if (Utility.cache == null) {
                        RxWrappers.storeNoteMap(arrayList);
                    }
                    String str = viewSettings.viewSetting;
                    // 65535 is (char) -1 and marks "no view matched". It can never equal 2, so
                    // unknown view names skip the grouping step.
                    char c = 65535;
                    // Switches on the name's hashCode and then confirms it with equals, so a
                    // different string with the same hash is not taken for a view. Each matched
                    // name gets an index from 0 to 9, but only index 2 changes what happens next.
                    switch (str.hashCode()) {
                        case -1662124342:
                            if (str.equals("BigTilesView")) {
                                c = 0;
                                break;
                            }
                            break;
                        case -1551812276:
                            if (str.equals("PhotoContentView")) {
                                c = 1;
                                break;
                            }
                            break;
                        case -1001432391:
                            if (str.equals("GroupsView")) {
                                c = 2;
                                break;
                            }
                            break;
                        case -666863965:
                            if (str.equals("SmallTilesView")) {
                                c = 3;
                                break;
                            }
                            break;
                        case -150451122:
                            if (str.equals("SmartPhotoView")) {
                                c = 4;
                                break;
                            }
                            break;
                        case -138009498:
                            if (str.equals("RemindersView")) {
                                c = 5;
                                break;
                            }
                            break;
                        case 1170704298:
                            if (str.equals("TilesView")) {
                                c = 6;
                                break;
                            }
                            break;
                        case 1395742196:
                            if (str.equals("FullView")) {
                                c = 7;
                                break;
                            }
                            break;
                        case 1410352259:
                            if (str.equals("ListView")) {
                                c = 8;
                                break;
                            }
                            break;
                        case 2043735512:
                            if (str.equals("PhotoTilesView")) {
                                c = 9;
                                break;
                            }
                            break;
                    }
                    // Only the groups view needs the grouping data
                    if (c == 2) {
                        // No search is active here, so grouping is built with the flag false and
                        // an empty query. Only the three grouping fields are copied back onto the
                        // emitted object.
                        ImportedData buildFilteredData = Utility.buildFilteredData(importedData2, inst, false, "");
                        importedData2.valueMap = buildFilteredData.valueMap;
                        importedData2.settingMap = buildFilteredData.settingMap;
                        importedData2.filterList = buildFilteredData.filterList;
                    }
                    emitter.onSuccess(importedData2);
                } catch (Exception e) {
                    // The error is delivered to the subscriber before it is passed to
                    // Utility.handleException.
                    emitter.onError(e);
                    Utility.handleException(e);
                }
            }
        });
    }

    /**
     * Same flow as loadViewNotes, but the source is the archived-notes query instead of the
     * deleted-notes one.
     */
    public static Single loadViewNotesSorted(Settings2 viewSettings) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    TaskNotesDatabase inst = TaskNotesDatabase.getInstance();
                    ImportedData importedData2 = new ImportedData();
                    ImportedData archivedNotes = inst.new Note().getArchivedNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1);
                    importedData2.taskList = archivedNotes.taskList;
                    importedData2.tagList = archivedNotes.tagList;
                    ArrayList arrayList = importedData2.taskList;
                    // As in loadViewNotes, the cache is seeded asynchronously and only when it is
                    // null.
                    if (Utility.cache == null) {
                        RxWrappers.storeNoteMap(arrayList);
                    }
                    String str = viewSettings.viewSetting;
                    char c = 65535;
                    switch (str.hashCode()) {
                        case -1662124342:
                            if (str.equals("BigTilesView")) {
                                c = 0;
                                break;
                            }
                            break;
                        case -1551812276:
                            if (str.equals("PhotoContentView")) {
                                c = 1;
                                break;
                            }
                            break;
                        case -1001432391:
                            if (str.equals("GroupsView")) {
                                c = 2;
                                break;
                            }
                            break;
                        case -666863965:
                            if (str.equals("SmallTilesView")) {
                                c = 3;
                                break;
                            }
                            break;
                        case -150451122:
                            if (str.equals("SmartPhotoView")) {
                                c = 4;
                                break;
                            }
                            break;
                        case -138009498:
                            if (str.equals("RemindersView")) {
                                c = 5;
                                break;
                            }
                            break;
                        case 1170704298:
                            if (str.equals("TilesView")) {
                                c = 6;
                                break;
                            }
                            break;
                        case 1395742196:
                            if (str.equals("FullView")) {
                                c = 7;
                                break;
                            }
                            break;
                        case 1410352259:
                            if (str.equals("ListView")) {
                                c = 8;
                                break;
                            }
                            break;
                        case 2043735512:
                            if (str.equals("PhotoTilesView")) {
                                c = 9;
                                break;
                            }
                            break;
                    }
                    // Index 2 is GroupsView, the only view that receives grouping data.
                    if (c == 2) {
                        ImportedData buildFilteredData = Utility.buildFilteredData(importedData2, inst, false, "");
                        importedData2.valueMap = buildFilteredData.valueMap;
                        importedData2.settingMap = buildFilteredData.settingMap;
                        importedData2.filterList = buildFilteredData.filterList;
                    }
                    emitter.onSuccess(importedData2);
                } catch (Exception e) {
                    emitter.onError(e);
                    Utility.handleException(e);
                }
            }
        });
    }

    /**
     * Loads notes for the main list. A search runs only when flag is true and str is non-empty;
     * otherwise the active notes are loaded. For example, flag true with an empty str, or flag
     * false with any text, both give the active notes.
     */
    public static Single loadNotesWithFilter(String str, boolean flag, Settings2 viewSettings) {
        return Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    TaskNotesDatabase inst = TaskNotesDatabase.getInstance();
                    ImportedData importedData = new ImportedData();
                    // The null check comes before length(), so a null str with flag true falls
                    // back to the active notes instead of throwing.
                    if (flag && str != null && str.length() > 0) {
                        ImportedData searchNotes = inst.new Note().searchNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1, str);
                        importedData.taskList = searchNotes.taskList;
                        importedData.tagList = searchNotes.tagList;
                    } else {
                        ImportedData activeNotes = inst.new Note().getActiveNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1);
                        importedData.taskList = activeNotes.taskList;
                        importedData.tagList = activeNotes.tagList;
                    }
                    ArrayList arrayList = importedData.taskList;
                    if (Utility.cache == null) {
                        RxWrappers.storeNoteMap(arrayList);
                    }
                    String viewName = viewSettings.viewSetting;
                    char c = 65535;
                    switch (viewName.hashCode()) {
                        case -1662124342:
                            if (viewName.equals("BigTilesView")) {
                                c = 0;
                                break;
                            }
                            break;
                        case -1551812276:
                            if (viewName.equals("PhotoContentView")) {
                                c = 1;
                                break;
                            }
                            break;
                        case -1001432391:
                            if (viewName.equals("GroupsView")) {
                                c = 2;
                                break;
                            }
                            break;
                        case -666863965:
                            if (viewName.equals("SmallTilesView")) {
                                c = 3;
                                break;
                            }
                            break;
                        case -150451122:
                            if (viewName.equals("SmartPhotoView")) {
                                c = 4;
                                break;
                            }
                            break;
                        case -138009498:
                            if (viewName.equals("RemindersView")) {
                                c = 5;
                                break;
                            }
                            break;
                        case 1170704298:
                            if (viewName.equals("TilesView")) {
                                c = 6;
                                break;
                            }
                            break;
                        case 1395742196:
                            if (viewName.equals("FullView")) {
                                c = 7;
                                break;
                            }
                            break;
                        case 1410352259:
                            if (viewName.equals("ListView")) {
                                c = 8;
                                break;
                            }
                            break;
                        case 2043735512:
                            if (viewName.equals("PhotoTilesView")) {
                                c = 9;
                                break;
                            }
                            break;
                    }
                    if (c == 2) {
                        // Unlike the other loaders, the real flag and query are forwarded, so the
                        // grouping is built for the same search as the list.
                        ImportedData buildFilteredData = Utility.buildFilteredData(importedData, inst, flag, str);
                        importedData.valueMap = buildFilteredData.valueMap;
                        importedData.settingMap = buildFilteredData.settingMap;
                        importedData.filterList = buildFilteredData.filterList;
                    }
                    emitter.onSuccess(importedData);
                } catch (Exception e) {
                    emitter.onError(e);
                    Utility.handleException(e);
                }
            }
        });
    }

    /**
     * Reloads archived notes into the caller's ImportedData and emits the changes against the
     * previous list. The caller's object is modified: noteList receives a copy of the old
     * taskList, then taskList and tagList are replaced. For RemindersView the modified object
     * itself is emitted, without computeChanges.
     */
    public static Single reloadViewNotes(Settings2 viewSettings, ImportedData importedData, List list, NoteChangeType noteChangeType) {
        return Single.create(new SingleOnSubscribe() {
            // Holds the view name compared against in the RemindersView case of the switch below.
            String RemindersView = "RemindersView";

            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    TaskNotesDatabase inst = TaskNotesDatabase.getInstance();
                    // noteList must be filled before taskList is replaced two lines below;
                    // otherwise the previous list would be lost. It gets a new list, so the later
                    // reassignment of taskList does not change it.
                    importedData.noteList = new ArrayList();
                    importedData.noteList.addAll((ArrayList) importedData.taskList.clone());
                    ImportedData archivedNotes = inst.new Note().getArchivedNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1);
                    importedData.taskList = archivedNotes.taskList;
                    importedData.tagList = archivedNotes.tagList;
                    // At this point importedData holds the previous notes in noteList and the
                    // freshly loaded ones in taskList. computeChanges receives both through that
                    // object, together with the change type and the given list.
                    ImportedData computeChanges = !viewSettings.viewSetting.equals("RemindersView") ? LoadNotesHelper.computeChanges(noteChangeType, importedData, list) : importedData;
                    String str2 = viewSettings.viewSetting;
                    char c = 65535;
                    switch (str2.hashCode()) {
                        case -1662124342:
                            if (str2.equals("BigTilesView")) {
                                c = 0;
                                break;
                            }
                            break;
                        case -1551812276:
                            if (str2.equals("PhotoContentView")) {
                                c = 1;
                                break;
                            }
                            break;
                        case -1001432391:
                            if (str2.equals("GroupsView")) {
                                c = 2;
                                break;
                            }
                            break;
                        case -666863965:
                            if (str2.equals("SmallTilesView")) {
                                c = 3;
                                break;
                            }
                            break;
                        case -150451122:
                            if (str2.equals("SmartPhotoView")) {
                                c = 4;
                                break;
                            }
                            break;
                        case -138009498:
                            if (str2.equals(this.RemindersView)) {
                                c = 5;
                                break;
                            }
                            break;
                        case 1170704298:
                            if (str2.equals("TilesView")) {
                                c = 6;
                                break;
                            }
                            break;
                        case 1395742196:
                            if (str2.equals("FullView")) {
                                c = 7;
                                break;
                            }
                            break;
                        case 1410352259:
                            if (str2.equals("ListView")) {
                                c = 8;
                                break;
                            }
                            break;
                        case 2043735512:
                            if (str2.equals("PhotoTilesView")) {
                                c = 9;
                                break;
                            }
                            break;
                    }
                    if (c == 2) {
                        // Grouping is built from the updated importedData, but its three fields
                        // are stored on computeChanges. When computeChanges returned a different
                        // object, the emitted value therefore carries grouping for the full
                        // reloaded list.
                        ImportedData buildFilteredData = Utility.buildFilteredData(importedData, inst, false, "");
                        computeChanges.valueMap = buildFilteredData.valueMap;
                        computeChanges.settingMap = buildFilteredData.settingMap;
                        computeChanges.filterList = buildFilteredData.filterList;
                    }
                    emitter.onSuccess(computeChanges);
                } catch (Exception e) {
                    emitter.onError(e);
                    Utility.handleException(e);
                }
            }
        });
    }

    /**
     * Filtered form of reloadViewNotes. It keeps the old taskList in noteList, then reloads either
     * search results or active notes before computing changes, and groups the result for
     * GroupsView.
     */
    public static Single reloadViewNotesFiltered(String str, boolean flag, Settings2 viewSettings, ImportedData importedData, List list, NoteChangeType noteChangeType) {
        return Single.create(new SingleOnSubscribe() {
            String RemindersView = "RemindersView";

            @Override
            public void subscribe(SingleEmitter emitter) {
                try {
                    TaskNotesDatabase inst = TaskNotesDatabase.getInstance();
                    // Local copy of the view name used to skip computeChanges for the reminders
                    // view.
                    String str2 = "RemindersView";
                    importedData.noteList = new ArrayList();
                    importedData.noteList.addAll((ArrayList) importedData.taskList.clone());
                    char c = 65535;
                    // With flag true, str must not be null: length() would throw here, and the
                    // error would reach onError and Utility.handleException. With flag false, str
                    // is never read on this line.
                    if (flag && str.length() > 0) {
                        ImportedData searchNotes = inst.new Note().searchNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1, str);
                        importedData.taskList = searchNotes.taskList;
                        importedData.tagList = searchNotes.tagList;
                    } else {
                        ImportedData activeNotes = inst.new Note().getActiveNotes(viewSettings.sortSetting, viewSettings.sortDesc == 1);
                        importedData.taskList = activeNotes.taskList;
                        importedData.tagList = activeNotes.tagList;
                    }
                    // As in reloadViewNotes, RemindersView returns the modified importedData
                    // itself and skips computeChanges.
                    ImportedData computeChanges = !viewSettings.viewSetting.equals(str2) ? LoadNotesHelper.computeChanges(noteChangeType, importedData, list) : importedData;
                    String str3 = viewSettings.viewSetting;
                    switch (str3.hashCode()) {
                        case -1662124342:
                            if (str3.equals("BigTilesView")) {
                                c = 0;
                                break;
                            }
                            break;
                        case -1551812276:
                            if (str3.equals("PhotoContentView")) {
                                c = 1;
                                break;
                            }
                            break;
                        case -1001432391:
                            if (str3.equals("GroupsView")) {
                                c = 2;
                                break;
                            }
                            break;
                        case -666863965:
                            if (str3.equals("SmallTilesView")) {
                                c = 3;
                                break;
                            }
                            break;
                        case -150451122:
                            if (str3.equals("SmartPhotoView")) {
                                c = 4;
                                break;
                            }
                            break;
                        case -138009498:
                            if (str3.equals(this.RemindersView)) {
                                c = 5;
                                break;
                            }
                            break;
                        case 1170704298:
                            if (str3.equals("TilesView")) {
                                c = 6;
                                break;
                            }
                            break;
                        case 1395742196:
                            if (str3.equals("FullView")) {
                                c = 7;
                                break;
                            }
                            break;
                        case 1410352259:
                            if (str3.equals("ListView")) {
                                c = 8;
                                break;
                            }
                            break;
                        case 2043735512:
                            if (str3.equals("PhotoTilesView")) {
                                c = 9;
                                break;
                            }
                            break;
                    }
                    if (c == 2) {
                        // The flag and query are forwarded so the grouping matches the search that
                        // filled taskList. The fields land on computeChanges, which is the object
                        // emitted next.
                        ImportedData buildFilteredData = Utility.buildFilteredData(importedData, inst, flag, str);
                        computeChanges.valueMap = buildFilteredData.valueMap;
                        computeChanges.settingMap = buildFilteredData.settingMap;
                        computeChanges.filterList = buildFilteredData.filterList;
                    }
                    emitter.onSuccess(computeChanges);
                } catch (Exception e) {
                    emitter.onError(e);
                    Utility.handleException(e);
                }
            }
        });
    }

}
