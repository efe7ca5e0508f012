/*
 * Runs one sync inside an Android foreground service, reports its progress and outcome, and stops
 * itself when done. onStartCommand handles the notification's Skip action by tearing down and
 * stopping. Otherwise it tears down any earlier run, creates a fresh SyncManager whose log
 * callback feeds the logAndNotify helpers, moves the service to the foreground, and subscribes to
 * the engine's single-result stream. Every log step sends a local broadcast carrying a
 * SyncBroadcastLogItem and replaces the one notification by id, so the UI and the notification
 * follow the same steps. The end of a run sends a sync_complete broadcast that tells listeners
 * whether to reload data.
 */
package com.norvezo.tasknotes.sync.services;

import app.sync.SyncManager;

import app.sync.callback.SyncBroadcastLogCallback;

import app.rx.schedulers.Schedulers;

import app.sync.model.SyncResult;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.TaskNotesActivity;
import com.norvezo.tasknotes.Utility;
import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.enums.SyncErrorType;
import com.norvezo.tasknotes.sync.models.SyncBroadcastLogItem;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

public class SyncForegroundService extends Service {

    /**
     * Looked up in onCreate; the log helpers use it to replace the notification.
     */
    private NotificationManager notificationManager;
    /**
     * Engine for the current run. It is replaced on every non-stop start, after the previous one
     * has been disposed.
     */
    private SyncManager syncEngine;
    /**
     * Subscription to the running sync; disposing it detaches the result handlers.
     */
    private Disposable syncDisposable;
    /**
     * Shared by the foreground notification and every log update, so each update replaces the same
     * notification instead of adding a new one.
     */
    int notificationId = 101;

    @Override
    public void onCreate() {
        // The channel must exist before startForeground posts a notification on Android O and
        // later. A failure here is reported as an OtherError log and the service is not crashed.
        // If the notification manager lookup is what fails, the notify call inside logAndNotify
        // throws and is caught there.
        try {
            super.onCreate();
            createNotificationChannel();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception ex) {
            logAndNotify(SyncBroadcastLogType.SyncEnd_Error_OtherError, ex.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This action comes from the Skip button that buildForegroundNotification adds. A null
            // intent is treated as a normal start.
            if (intent != null && "STOP_FOREGROUND_SERVICE".equals(intent.getAction())) {

                try {
                    // Logged before disposing, so listeners learn that the user stopped the run.
                    logAndNotify(SyncBroadcastLogType.SyncEnd_Error_StoppedByUser, getString(R.string.sync_skipped_in_middle));

                    // Disposes the engine and detaches the result handlers of the stopped run.
                    disposeResources();

                    stopForeground(true);
                    stopSelf(); // Stop the service
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                // START_NOT_STICKY: if the process is killed, the system does not restart the
                // service without a new start request.
                return Service.START_NOT_STICKY;
            }

            // Tears down any run left from an earlier start, so a new start replaces the previous
            // run instead of overlapping it.
            disposeResources();
            // Each callback variant forwards to the helper whose broadcast uses the matching
            // SyncBroadcastLogItem constructor: message only, with count, or with count and total.
            syncEngine = new SyncManager(getApplicationContext(), new SyncBroadcastLogCallback() {
                @Override
                public void onLog(SyncBroadcastLogType type, int count, String message) {
                    logAndNotifyWithCount(type, count, message);
                }

                @Override
                public void onLogMessage(SyncBroadcastLogType type, String message) {
                    logAndNotify(type, message);
                }

                @Override
                public void onLogCounted(SyncBroadcastLogType type, int count, int total, String message) {
                    logAndNotifyWithTotal(type, count, total, message);
                }
            });

            // Stays 0 below Android Q, where startForeground is called without a type. On Q and
            // later the service declares itself as a data sync service.
            int serviceType = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            }

            //Start the service in the foreground with a notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(notificationId, buildForegroundNotification(getString(R.string.sync_in_progress_please_wait)), serviceType);
            else
                startForeground(notificationId, buildForegroundNotification(getString(R.string.sync_in_progress_please_wait)));

            // The engine runs on the scheduler from Schedulers.getScheduler(), and results are
            // handled on the main thread, where the notifications and broadcasts below are sent.
            // All outcome handling happens in doOnSuccess. The final success consumer does
            // nothing, and an error signal goes to handleSyncFailure.
            syncDisposable =
                    syncEngine.toSingle()
                            .subscribeOn(Schedulers.getScheduler())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSuccess(syncResult -> {
                                // Success path: log, tell listeners to refresh data, remove the
                                // notification with stopForeground(true), then stop.
                                if (syncResult.isSuccess()) {

                                    logAndNotify(SyncBroadcastLogType.SyncEnd_Success, getString(R.string.syncsuccess));

                                    broadcastSyncComplete(true);
                                    stopForeground(true);

                                    stopSelf();
                                } else {
                                    // Each known failure type gets its own log type, a composed
                                    // message and a specific broadcast, followed by sync_complete
                                    // with refresh set to false. OtherError instead sends only
                                    // sync_complete, with refresh set to true.
                                    if (syncResult.getErrorType() == SyncErrorType.LoginFailed) {
                                        // The message is built with the pattern "%s %s - %s" from
                                        // three string resources: resources A, B and C give "A B -
                                        // C".
                                        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_LoginFailed,
                                                String.format("%s %s - %s", getApplicationContext().getString(R.string.sign_in_with_google_),
                                                        getApplicationContext().getString(R.string.not14), getApplicationContext().getString(R.string.syncerror)));
                                        broadcastLoginFailed();
                                        broadcastSyncComplete(false);
                                    } else if (syncResult.getErrorType() == SyncErrorType.SyncRepoDbVersionHigher) {
                                        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_SyncRepoDbVersionHigher,
                                                String.format("%s %s - %s", getApplicationContext().getString(R.string.sync),
                                                        getApplicationContext().getString(R.string.not14), getApplicationContext().getString(R.string.syncerror_activity_upgrade)));
                                        broadcastDbVersionMismatch();
                                        broadcastSyncComplete(false);
                                    } else if (syncResult.getErrorType() == SyncErrorType.SyncAlreadyInProgress) {
                                        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_SyncAlreadyInProgress,
                                                String.format("%s %s - %s", getApplicationContext().getString(R.string.sync),
                                                        getApplicationContext().getString(R.string.not14), getApplicationContext().getString(R.string.already_in_progress)));
                                        broadcastSyncInProgress();
                                        broadcastSyncComplete(false);
                                    } else if (syncResult.getErrorType() == SyncErrorType.AlreadySyncedNoNewData) {
                                        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_AlreadySyncedNoNewData,
                                                String.format("%s %s - %s", getApplicationContext().getString(R.string.sync),
                                                        getApplicationContext().getString(R.string.not14), getApplicationContext().getString(R.string.already_synced_no_new_data)));
                                        broadcastAlreadySynced();
                                        broadcastSyncComplete(false);
                                    } else if (syncResult.getErrorType() == SyncErrorType.OtherError) {
                                        // The message comes from the Throwable that the result
                                        // carries.
                                        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_OtherError, syncResult.getError().getMessage());
                                        broadcastSyncComplete(true);
                                    }

                                    // Reached for every failure type, including a type not matched
                                    // above; that case ends the service with no log or broadcast.
                                    stopForeground(true);
                                    stopSelf(); // Stop the service
                                }
                            })
                            .subscribe(
                                    s -> ignoreSyncResult(s),
                                    t -> handleSyncFailure(t));

        } catch (Exception e) {
            // Setup failures are handed to Utility.handleException instead of reaching the system.
            Utility.handleException(e);
        }

        // Normal starts also return START_NOT_STICKY.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    /**
     * All result handling is done in doOnSuccess, so this consumer only completes the
     * subscription.
     */
    private static void ignoreSyncResult(SyncResult syncResult) {
        // intentionally left blank
    }

    /**
     * Reports the throwable as an OtherError log, stops the service and tells listeners to refresh
     * data.
     */
    private void handleSyncError(Throwable t) {
        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_OtherError, t.getMessage());

        stopSelf(); // Stop the service

        broadcastSyncComplete(true);
    }

    /**
     * Error path of the subscription. The throwable's message becomes an OtherError log, then the
     * service stops and listeners are told to refresh data.
     */
    private void handleSyncFailure(Throwable t) {
        logAndNotify(SyncBroadcastLogType.SyncEnd_Error_OtherError, t.getMessage());

        stopSelf(); // Stop the service
        broadcastSyncComplete(true);
    }

    /**
     * Disposes the engine first, then the subscription. Each sits in its own try, so a failure in
     * one does not skip the other, and null fields are allowed.
     */
    private void disposeResources() {
        try {
            try {
                if (syncEngine != null)
                syncEngine.dispose();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                if (syncDisposable != null && !syncDisposable.isDisposed())
                    syncDisposable.dispose(); // rx disposable for sync task
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Broadcast and notification are tried separately, so a failed broadcast still updates the
     * notification and the other way round.
     */
    private void logAndNotify(SyncBroadcastLogType type, String data) {
        try {
            broadcastLogItem(type, data);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            // notification of the sync
            notificationManager.notify(notificationId,
                    buildLogNotification(type, data));
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Same as logAndNotify, but the broadcast item also carries count; the notification still
     * shows only the text for the type.
     */
    private void logAndNotifyWithCount(SyncBroadcastLogType type, int count, String data) {
        try {
            broadcastLogItemWithCount(type, count, data);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            // notification of the sync
            notificationManager.notify(notificationId,
                    buildLogNotification(type, data));
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * The broadcast item carries both count and total, for example 3 and 10 for a counted step;
     * the notification again shows only the text for the type.
     */
    private void logAndNotifyWithTotal(SyncBroadcastLogType type, int count, int total, String data) {
        try {
            broadcastLogItemWithTotal(type, count, total, data);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        try {
            // notification of the sync
            notificationManager.notify(notificationId,
                    buildLogNotification(type, data));
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Builds the ongoing notification used both by the foreground start and by every log update.
     * Tapping it opens TaskNotesActivity. The Skip action restarts this service with
     * STOP_FOREGROUND_SERVICE, which onStartCommand treats as a user stop. Both PendingIntents use
     * FLAG_IMMUTABLE, since newer platform versions require a mutability flag. They also use
     * FLAG_UPDATE_CURRENT, so repeated builds with request code 0 reuse and update the same
     * intents.
     */
    private Notification buildForegroundNotification(String contextText) {
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0,
                    new Intent(this, TaskNotesActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Intent intent = new Intent(this, SyncForegroundService.class);
            intent.setAction("STOP_FOREGROUND_SERVICE");
            PendingIntent stopIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(contextText);

            // The channel id must match the one created in createNotificationChannel.
            // setOnlyAlertOnce keeps frequent log updates from alerting again each time.
            return new NotificationCompat.Builder(this, "com.norvezo.tasknotes.DataSyncChannel")
                    .setDefaults(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(String.format("%s %s", getString(R.string.app_name), getString(R.string.sync)))
                    .setContentText(contextText)
                    .setOngoing(true)
                    .setStyle(bigTextStyle)
                    .setSmallIcon(R.drawable.notification)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.ic_cancel, getString(R.string.skip), stopIntent) // Add "Skip" action
                    .setPriority(2)
                    .setAutoCancel(false)
                    .build();
        } catch (Exception ex) {
            // Any failure while building returns null instead of throwing.
            return null;
        }

    }

    /**
     * The notification text is the description that Utility.describeSyncType gives for the type;
     * data is not shown, only broadcast.
     */
    private Notification buildLogNotification(SyncBroadcastLogType type, String data) {

        String logMessage = Utility.describeSyncType(getApplicationContext(), type);

        return buildForegroundNotification(logMessage);
    }

    /**
     * Channels exist only from Android O on. Creating a channel with an id that already exists
     * does not add a second channel, so calling this on each onCreate does no harm.
     */
    private void createNotificationChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("com.norvezo.tasknotes.DataSyncChannel",
                        "Task Notes Data Sync Service Channel",
                        NotificationManager.IMPORTANCE_HIGH);

                NotificationManager manager = getSystemService(NotificationManager.class);

                if (manager != null)
                    manager.createNotificationChannel(channel);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sent only for the LoginFailed result, before sync_complete. Local broadcasts stay inside the
     * app process, and failures are ignored so that reporting cannot interrupt result handling.
     */
    private void broadcastLoginFailed() {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.sync_login_failed");

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    /**
     * Receivers read the item from the logItemKey extra; all three log variants share this action.
     */
    private void broadcastLogItem(SyncBroadcastLogType type, String message) {
        try {
            Intent intent = new Intent("com.norvezo.tasknotes.sync_log_broadcast");
            SyncBroadcastLogItem logItem = new SyncBroadcastLogItem(type, message);
            intent.putExtra("logItemKey", logItem);

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    private void broadcastLogItemWithCount(SyncBroadcastLogType type, int count, String message) {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.sync_log_broadcast");
            SyncBroadcastLogItem logItem = new SyncBroadcastLogItem(type, count, message);
            intent.putExtra("logItemKey", logItem);

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    private void broadcastLogItemWithTotal(SyncBroadcastLogType type, int count, int total, String message) {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.sync_log_broadcast");
            SyncBroadcastLogItem logItem = new SyncBroadcastLogItem(type, count, total, message);
            intent.putExtra("logItemKey", logItem);

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    /**
     * Sent only for the SyncRepoDbVersionHigher result, before sync_complete.
     */
    private void broadcastDbVersionMismatch() {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.sync_db_version_mismatched");

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    /**
     * ShouldRefreshData is true on success, on OtherError and on subscription errors. It is false
     * for the login, version, in-progress and already-synced failures.
     */
    private void broadcastSyncComplete(boolean shouldRefreshData) {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.sync_complete");
            intent.putExtra("ShouldRefreshData", shouldRefreshData);

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    /**
     * Sent only for the SyncAlreadyInProgress result, before sync_complete.
     */
    private void broadcastSyncInProgress() {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.sync_already_in_progress");

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }

    /**
     * Sent only for the AlreadySyncedNoNewData result, before sync_complete.
     */
    private void broadcastAlreadySynced() {
        try{
            Intent intent = new Intent("com.norvezo.tasknotes.already_synced");

            LocalBroadcastManager.getInstance(SyncForegroundService.this).sendBroadcast(intent);
        } catch (Exception ignored) {

        }

    }
}
