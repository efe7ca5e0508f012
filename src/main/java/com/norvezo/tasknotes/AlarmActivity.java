/*
 * Shows a full-screen alarm for a fired reminder: onCreate loads the settings row, then the
 * reminder and note named by the launching intent's extras, builds the displayed and spoken text,
 * plays the alarm sound and posts a delayed auto-dismiss. When speech is enabled, the TextToSpeech
 * engine is created in onCreate and the first utterance starts in onInit once the engine is ready;
 * each finished utterance schedules another until spokenCount reaches maxRepeats. Every button and
 * the back key clear the shared alarmActive flag before stopping the alarm, so the pending timeout
 * does nothing. If the timeout passes while the flag is still set, a notification with reminder
 * actions is posted and the activity finishes.
 */
package com.norvezo.tasknotes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Locale;

import app.billing.BillingManager;
import app.billing.PurchaseListener;

/**
 * AlarmActivity – full-screen alarm shown when a reminder fires.
 * <p>
 * Features:
 *  – Plays alarm sound (MediaPlayer on STREAM_ALARM)
 *  – Optionally speaks the reminder text, repeating up to the configured count
 *  – Auto-dismisses after a timeout and posts a reminder notification
 *  – Snooze button: stop the alarm + re-schedule after N minutes
 *  – Dismiss button: delete the reminder and update the note
 *  – Turn Off button: disable the reminder and update the note
 */
public class AlarmActivity extends LocalizationAppCompatActivity implements TextToSpeech.OnInitListener {

    // ── Fields ────────────────────────────────────────────────────────────────
    private TextToSpeech speech;
    /**
     * Created in playAlarmSound, stopped by stopAlarm only while playing, and released in
     * onDestroy.
     */
    private MediaPlayer  mediaPlayer;
    private TaskNotesDatabase database;
    /**
     * note and reminder are loaded in onCreate from the intent's ids and stay null when there are
     * no extras or no matching rows; showNotification, shouldSpeak and the button handlers read
     * them.
     */
    TaskNotesDatabase.Note     note     = null;
    TaskNotesDatabase.Reminder reminder = null;
    /**
     * The first Settings2 row, read once in onCreate; the alarm values below, the sound Uris and
     * the speech language all come from it.
     */
    TaskNotesDatabase.Settings2 settings;

    private com.applovin.mediation.ads.MaxAdView adView;

    /**
     * Built in onCreate from the reminder header, the date label and the note title or content; an
     * empty value means onInit and onDone never speak.
     */
    private String spokenText = "";
    /**
     * Raised by every speak call, when the request is made rather than when speech ends, and
     * compared with maxRepeats in onDone.
     */
    private int    spokenCount   = 0;
    /**
     * Seconds before the alarm dismisses itself; replaced by settings.alarmTimeoutSeconds, so the
     * default 60 becomes a 60000 ms delay in onCreate.
     */
    private int    repeatDelaySec = 60;
    /**
     * From settings.alarmTtsEnabled: 0 turns speech off, 1 lets the reminder decide, and any other
     * value also turns it off (see shouldSpeak).
     */
    private int    alarmMode      = 1;
    private int    maxRepeats     = 3;
    private int    snoozeMinutes  = 5;
    /**
     * Pause between repeated utterances; unlike the fields above it is not loaded from settings.
     */
    private int    repeatIntervalMs = 3000;

    private Handler handler  = null;
    /**
     * Starts true; each user action and the back key set it false before stopping, and both
     * timeout runnables check it so a late timeout cannot post a notification after the user has
     * acted.
     */
    private boolean alarmActive = true;

    // ── In-App Billing ────────────────────────────────────────────────────────
    BillingManager billingManager;

    // ── Alarm lifecycle ───────────────────────────────────────────────────────

    private Runnable autoDismissRunnable = new Runnable() {
        // The notification is posted before stopAlarm so the reminder stays reachable from the
        // shade after the alarm screen closes on timeout.
        @Override public void run() {
            try {
                if (!alarmActive) return;
                showNotification(AlarmActivity.this, note, reminder);
                stopAlarm();
                finish();
            } catch (Exception ex) { Utility.handleException(ex); }
        }
    };

    /**
     * Reposted through runSpeak for each repeat; it always speaks the current spokenText.
     */
    private Runnable speakRunnable = new Runnable() {
        @Override public void run() {
            try {
                speak(spokenText);
            } catch (Exception ex) { Utility.handleException(ex); }
        }
    };

    /** Stop alarm and clean up. */
    private void stopAlarm() {
        try {
            // The isPlaying guard means a player that was never started (alarm volume at zero) is
            // only released later in onDestroy.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        } catch (Exception ex) { Utility.handleException(ex); }
        // Also asks ReminderHelper to stop its own alarm sound, since playback here and there is
        // separate.
        ReminderHelper.stopAlarmSound();
        // finishAndRemoveTask finishes the activity and removes its task from the recent tasks
        // list, so every path through stopAlarm closes the screen.
        finishAndRemove();
    }

    private void finishAndRemove() {
        // Any failure here is swallowed without reporting.
        try { finishAndRemoveTask(); } catch (Exception ex) { /**/ }
    }

    /**
     * Only acts when tblEnableNotes is true and the id is positive: it deletes the note row by id,
     * then, if the note field is loaded, passes it to Utility.deleteNote; Dismiss is its only
     * caller, for reminders with directReminder == 1.
     */
    private void applySnooze(TaskNotesDatabase db, boolean tblEnableNotes, int tblNoteId) {
        try {
            if (tblEnableNotes && tblNoteId > 0) {
                db.new Note().deleteNote(tblNoteId);
                if (note != null)
                    Utility.deleteNote(db, this, note, true);
            }
        } catch (Exception ex) { Utility.handleException(ex); }
    }

    private int generateRequestCode() {
        // Keeps the low 28 bits of the clock, so the result lies between 0 and 268435455 and is
        // never negative; for example 0x123456789 ms gives 0x3456789.
        return (int) (System.currentTimeMillis() & 0xFFFFFFFL);
    }

    /** Initialize in-app billing and apply ad visibility based on entitlements. */
    private void initBilling() {
        // Each unlock callback with active=true hides the ad and marks billing as checked;
        // onNoEntitlements shows the ad; price callbacks do nothing on this screen.
        billingManager = new BillingManager(this, new PurchaseListener() {
            @Override public void onProUnlocked(boolean active) {
                if (active) { updateAdVisibility(false); Utility.billingChecked = true; }
            }
            @Override public void onUltimateUnlocked(boolean active) {
                if (active) { updateAdVisibility(false); Utility.billingChecked = true; }
            }
            @Override public void onNoEntitlements() {
                updateAdVisibility(true);
                Utility.billingChecked = true;
            }
            @Override public void onUltimateFromPro(boolean active) {
                if (active) { updateAdVisibility(false); Utility.billingChecked = true; }
            }
            @Override public void onUpgradeToUltimatePrice(com.android.billingclient.api.SkuDetails p, String d) {}
            @Override public void onProPrice(com.android.billingclient.api.SkuDetails p, String d) {}
            @Override public void onUltimatePrice(com.android.billingclient.api.SkuDetails p, String d) {}
            @Override public void onAdsRemoved(boolean active) {
                if (active) { updateAdVisibility(false); Utility.billingChecked = true; }
            }
            @Override public void onRemoveAdsPrice(com.android.billingclient.api.SkuDetails p, String d) {}
            @Override public void onPriceUnavailable() {}
        });
        // The purchase callbacks arrive after this call returns; the connection is ended in
        // onDestroy.
        billingManager.startConnection();
    }

    /** Show or hide the banner ad. */
    private void updateAdVisibility(boolean isFree) {
        try {
            // When Utility.showAds() is false the ad is hidden whatever isFree says; adView is
            // looked up again in case initBannerAd left it null.
            if (!Utility.showAds()) {
                // Hide ad, stop refresh, and collapse view so no space is reserved
                if (adView == null) {
                    adView = findViewById(R.id.adView);
                }
                adView.setVisibility(View.GONE);
                adView.stopAutoRefresh();
                return;
            }
            // With ads allowed, isFree=false leaves the current visibility as it is, and
            // isFree=true shows the banner and restarts refresh.
            if (isFree) {
                adView.setVisibility(View.VISIBLE);
                adView.startAutoRefresh();
            }
        } catch (Exception ex) { Utility.handleException(ex); }
    }

    // ── Notification ──────────────────────────────────────────────────────────

    /**
     * Show a reminder notification that opens the note and offers reminder actions.
     */
    private void showNotification(Context context, TaskNotesDatabase.Note tblNote,
                                  TaskNotesDatabase.Reminder tblNotificationEntry) {
        try {
            String header = "";
            int noteIcon = tblNote.noteIcon;
            // Header rules: index -1 falls back to the stored reminderType text, index 0 gives no
            // header, index 15 uses the free text reminderOther, and any other index picks that
            // entry from the menu labels; for example index 15 with reminderOther "Call" gives
            // "Call ". The trailing space separates the header from the text after it.
            if (tblNotificationEntry.reminderTypeIndex != -1) {
                if (tblNotificationEntry.reminderTypeIndex != 0) {
                    if (tblNotificationEntry.reminderTypeIndex == 15)
                        header = String.format("%s ", tblNotificationEntry.reminderOther);
                    else
                        header = String.format("%s ", Utility.getMenuLabels(AlarmActivity.this)
                                .get(tblNotificationEntry.reminderTypeIndex));
                }
            } else {
                // String-based path: the "select one" label yields no header and the "others"
                // label uses reminderOther, the same as index 15.
                if (!tblNotificationEntry.reminderType.equals(getString(R.string.selectOne)))
                    if (tblNotificationEntry.reminderType.equals(getString(R.string.others)))
                        header = String.format("%s ", tblNotificationEntry.reminderOther);
                    else header = String.format("%s ", tblNotificationEntry.reminderType);
            }

            // Open note on tap
            Bundle bundle = new Bundle();
            // Same extras the Open App button sends, so tapping the notification opens the
            // reminder's note the same way.
            bundle.putInt("id", tblNotificationEntry.noteId);
            bundle.putString("OpenNote", "ShortCut");
            Intent mainIntent = new Intent(context.getApplicationContext(), TaskNotesActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            // CLEAR_TOP removes activities above an existing TaskNotesActivity in its task, and
            // NEW_TASK lets the PendingIntent start it outside this activity's task.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtras(bundle);
            // FLAG_IMMUTABLE keeps the extras from being changed by whoever fires the
            // PendingIntent, and Android 12 and later require either it or FLAG_MUTABLE.
            PendingIntent pi = PendingIntent.getActivity(context, generateRequestCode(), mainIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            // Notification action buttons
            int notificationId = generateRequestCode();

            // The three broadcast intents target the same receiver and differ only in their action
            // string; each carries the reminder id and the notification id.
            Intent broadcastIntent = new Intent(context, DisableReminderBroadcastReceiver.class);
            broadcastIntent.setAction("ACTION_DISABLE_REMINDER");
            broadcastIntent.putExtra("reminderID", tblNotificationEntry.id);
            broadcastIntent.putExtra("notification_id", notificationId);
            PendingIntent pi2 = PendingIntent.getBroadcast(context, generateRequestCode(),
                    broadcastIntent, PendingIntent.FLAG_IMMUTABLE);

            Intent broadcastIntent2 = new Intent(context, DisableReminderBroadcastReceiver.class);
            broadcastIntent2.setAction("ACTION_REMOVE_REMINDER");
            broadcastIntent2.putExtra("reminderID", tblNotificationEntry.id);
            broadcastIntent2.putExtra("notification_id", notificationId);
            PendingIntent pi3 = PendingIntent.getBroadcast(context, generateRequestCode(),
                    broadcastIntent2, PendingIntent.FLAG_IMMUTABLE);

            Intent broadcastIntent3 = new Intent(context, DisableReminderBroadcastReceiver.class);
            broadcastIntent3.setAction("ACTION_CLOSE_REMINDER");
            broadcastIntent3.putExtra("reminderID", tblNotificationEntry.id);
            broadcastIntent3.putExtra("notification_id", notificationId);
            PendingIntent pi4 = PendingIntent.getBroadcast(context, generateRequestCode(),
                    broadcastIntent3, PendingIntent.FLAG_IMMUTABLE);

            // Title reads as "<app name>-<note title>"; the expanded text uses the note content
            // instead.
            String strNote = String.format("%s-%s", getString(R.string.app_name), tblNote.title);

            // The small icon follows the note's own icon, looked up through IconEntry.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ReminderHelper.CHANNEL_ID)
                    .setSmallIcon(IconEntry.getDrawableRes(noteIcon))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.largenotificationicon48))
                    .setContentTitle(strNote)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(String.format("%s - %s",
                                    getString(R.string.app_name), tblNote.content)))
                    .setContentText(String.format("%s - %s %s - %s",
                            getString(R.string.app_name), header,
                            context.getString(R.string.reminderDate),
                            context.getString(R.string.dummyEditionLabel)))
                    .addAction(R.drawable.ic_day, context.getString(R.string.Day), pi2)
                    .addAction(R.drawable.ic_turnoff, context.getString(R.string.TurnOff), pi3)
                    .addAction(R.drawable.ic_nodismiss, context.getString(R.string.NoDismiss), pi4);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            builder.setContentIntent(pi);
            builder.setLights(Color.BLUE, 500, 500);
            // Vibration pattern: wait 0 ms, then vibrate 100, pause 200, vibrate 300, pause 400.
            builder.setVibrate(new long[]{0L, 100L, 200L, 300, 400});

            // Apply sound from settings
            builder.setOnlyAlertOnce(true);
            Uri notificationSoundUri = null;
            // The literal "Default" selects the system notification sound; any other stored value
            // is parsed as a Uri. On Android 8.0 and later the channel's sound settings take
            // precedence over this builder setting.
            if (!AlarmActivity.this.settings.notificationSound.equals("Default"))
                notificationSoundUri = Uri.parse(AlarmActivity.this.settings.notificationSound);
            if (notificationSoundUri == null)
                notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(notificationSoundUri);

            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
        } catch (Exception ex) { Utility.handleException(ex); }
    }

    // ── TTS ───────────────────────────────────────────────────────────────────

    public void speak(String text) {
        // Checked first so speech is never used when it was not created in onCreate, since both
        // depend on the same shouldSpeak result.
        if (!shouldSpeak()) return;
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("streamType", AudioManager.STREAM_MUSIC);
            // QUEUE_FLUSH drops any utterance still queued, so a repeat replaces speech instead of
            // stacking; every utterance uses the same id, and onDone does not check it.
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, "TaskNotes");
            // Counted at request time: with maxRepeats 3, onInit speaks (count 1), onDone sees 3 >
            // 1 and repeats (2), then 3 > 2 repeats (3), then 3 > 3 is false, so the text is
            // spoken three times.
            spokenCount++;
        } catch (Exception ex) { Utility.handleException(ex); }
    }

    private boolean shouldSpeak() {
        // In mode 1 the result is true unless the reminder explicitly has reminderTtsEnabled == 0,
        // because the != 0 test already covers -1 and 1; a null reminder also speaks. For example
        // mode 1 with value 2 speaks and with value 0 stays silent.
        if (alarmMode == 0) return false;
        if (alarmMode == 1)
            return reminder == null
                    || reminder.reminderTtsEnabled == -1
                    || reminder.reminderTtsEnabled == 1
                    || reminder.reminderTtsEnabled != 0;
        return false;
    }

    // ── Alarm Sound ──────────────────────────────────────────────────────────

    /** Get the alarm Uri from settings, or the default system alarm sound. */
    private Uri getAlarmUri() {
        // Fallback chain for "Default": system alarm sound, then notification sound, then
        // ringtone; the result can still be null if all are missing or an exception is caught.
        Uri uri = null;
        try {
            if (!AlarmActivity.this.settings.alarmSound.equals("Default"))
                uri = Uri.parse(AlarmActivity.this.settings.alarmSound);
            if (uri == null)
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null)
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null)
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } catch (Exception ex) { Utility.handleException(ex); }
        return uri;
    }

    private void playAlarmSound(Context context, Uri alert) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, alert);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Playback only starts when the alarm stream volume is above zero; at zero the player
            // is left unprepared, with no sound and no fallback.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            Utility.handleException(e);
            // Fall back to the system alarm sound when the configured one cannot be played.
            Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // The recursion stops after one step: if the system alarm sound itself fails, the next
            // call sees fallback equal to alert and does not retry.
            if (fallback != null && !fallback.equals(alert)) {
                try { mediaPlayer.release(); } catch (Exception ex) { Utility.handleException(ex); }
                mediaPlayer = null;
                playAlarmSound(context, fallback);
            }
        }
    }

    // ── Snooze ────────────────────────────────────────────────────────────────

    private void snoozeAlarm() {
        // The existing registration is cancelled by reminder id before the snooze is scheduled; a
        // null reminder throws here and the click handler reports it.
        ReminderHelper.cancelAlarm(this, reminder.id);
        ReminderHelper.scheduleSnooze(this, reminder, snoozeMinutes);
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    private void runAutoDismiss() {
        // Checked again inside autoDismissRunnable, since the flag can change between these two
        // points.
        if (alarmActive) runOnUiThread(autoDismissRunnable);
    }

    private void runSpeak() {
        runOnUiThread(speakRunnable);
    }

    @Override
    public void onBackPressed() {
        // Cleared before stopping so the pending timeout callback does nothing after the activity
        // is gone.
        alarmActive = false;
        try { stopAlarm(); } catch (Exception ex) { Utility.handleException(ex); }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        try {
            // Window features must be requested before setContentView, or the call throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_alarm);
            try { Utility.applyActionBarStyle(getSupportActionBar(), this); } catch (Exception ex) { Utility.handleException(ex); }

            // Wake screen and show over locked keyguard
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Load settings
            database = TaskNotesDatabase.getInstance();
            // Takes the first settings row; an empty table throws here, the outer catch then skips
            // the rest of setup, and only initBilling still runs.
            settings = (TaskNotesDatabase.Settings2) database.new Settings2().loadAll().get(0);

            try {
                // Applied in order inside one try, so a failure keeps the defaults for this field
                // and every field after it.
                repeatDelaySec = settings.alarmTimeoutSeconds;
                alarmMode = settings.alarmTtsEnabled;
                maxRepeats = settings.alarmTtsRepeatCount;
                snoozeMinutes = settings.alarmSnoozeMinutes;
            } catch (Exception ex) { Utility.handleException(ex); }

            adView = app.analytics.AdBannerHelper.initBannerAd(this);

            // ── Buttons ───────────────────────────────────────────────────

            com.google.android.material.button.MaterialButton buttonOpenApp =
                    findViewById(R.id.buttonOpenApp);
            // Open App stops the alarm, then opens the reminder's note with the same extras the
            // notification uses.
            buttonOpenApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        alarmActive = false;
                        stopAlarm();
                        // Open the note
                        Intent openNoteIntent = new Intent(getApplicationContext(), TaskNotesActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", reminder.noteId);
                        bundle.putString("OpenNote", "ShortCut");
                        openNoteIntent.setAction(Intent.ACTION_MAIN);
                        openNoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        openNoteIntent.putExtras(bundle);
                        AlarmActivity.this.startActivity(openNoteIntent);
                        finish();
                    } catch (Exception ex) { Utility.handleException(ex); }
                }
            });

            // Turn Off: disable the reminder and update the note
            com.google.android.material.button.MaterialButton buttonTurnOff =
                    findViewById(R.id.buttonTurnOff);
            // Turn Off keeps the reminder but sets disable = 1 and note displayMode 2, the same
            // values the broadcast receiver writes when a reminder ends; the alarm is stopped even
            // when no reminder was loaded.
            buttonTurnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        alarmActive = false;
                        stopAlarm();
                        if (reminder == null || reminder.id == null) return;
                        reminder.disable = 1;
                        reminder.markUnsynced();
                        // A fresh read of the note by the reminder's noteId; this local hides the
                        // note field.
                        TaskNotesDatabase.Note note = database.new Note().getById(reminder.noteId);
                        if (note != null) {
                            note.displayMode = 2;
                            note.updateSyncedTimestamp();
                        }
                        ReminderHelper.cancelAlarm(getApplicationContext(), reminder.id);
                    } catch (Exception ex) { Utility.handleException(ex); }
                }
            });

            // Dismiss: delete the reminder and update the note
            com.google.android.material.button.MaterialButton buttonDismiss =
                    findViewById(R.id.buttonDismiss);
            // Dismiss deletes the reminder and resets the note's displayMode to 0, unlike Turn
            // Off's 2; for direct reminders it then also deletes the note through applySnooze.
            buttonDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        alarmActive = false;
                        stopAlarm();
                        if (reminder == null || reminder.id == null) return;
                        // Read before deleteById, while the reminder fields are still known to be
                        // set.
                        boolean tblEnableNotes = (reminder.directReminder == 1);
                        reminder.deleteById(reminder.id);
                        TaskNotesDatabase.Note note = database.new Note().getById(reminder.noteId);
                        if (note != null) {
                            note.displayMode = 0;
                            note.updateSyncedTimestamp();
                        }
                        // The in-memory reminder still holds its id after the row is deleted, so
                        // the alarm registration can still be cancelled.
                        ReminderHelper.cancelAlarm(getApplicationContext(), reminder.id);
                        if (tblEnableNotes && note != null)
                            applySnooze(database, tblEnableNotes, note.id);
                    } catch (Exception ex) { Utility.handleException(ex); }
                }
            });

            // ── Content ───────────────────────────────────────────────────

            TextView textTime    = findViewById(R.id.textDate);
            TextView textTitle   = findViewById(R.id.textTitle);
            TextView textContent = findViewById(R.id.textContent);

            // The reminder and note ids come from the extras "tblReminder_id" and "tblNote_id"; a
            // missing key reads as 0.
            Bundle bdl = getIntent().getExtras();
            if (bdl != null) {
                int reminderId = bdl.getInt("tblReminder_id");
                int noteId = bdl.getInt("tblNote_id");
                note = database.new Note().getById(noteId);
                reminder = database.new Reminder().getById(reminderId);

                if (reminder != null) {
                    String header = "";
                    // Same header rules as showNotification; spokenText starts as header plus the
                    // date label, for example "Call " followed by the label.
                    if (reminder.reminderTypeIndex != -1) {
                        if (reminder.reminderTypeIndex != 0) {
                            if (reminder.reminderTypeIndex == 15)
                                header = String.format("%s ", reminder.reminderOther);
                            else
                                header = String.format("%s ", Utility.getMenuLabels(AlarmActivity.this).get(reminder.reminderTypeIndex));
                        }
                    } else {
                        if (!reminder.reminderType.equals(getString(R.string.selectOne)))
                            if (reminder.reminderType.equals(getString(R.string.others)))
                                header = String.format("%s ", reminder.reminderOther);
                            else
                                header = String.format("%s ", reminder.reminderType);
                    }
                    spokenText = String.format("%s%s", header, getString(R.string.reminderDate));
                    textTime.setText(spokenText);
                }

                if (note != null) {
                    // The title is always appended; the content is appended only when there is no
                    // title or the reminder is a direct one. With title "Groceries" and a
                    // non-direct reminder, the speech is the header and date, then ", Groceries".
                    boolean bNote = false;
                    if (note.title != null) {
                        bNote = true;
                        textTitle.setText(Utility.ellipsize(note.title, Utility.pageSize));
                        spokenText = String.format("%s, %s",
                                spokenText, Utility.ellipsize(note.title, Utility.pageSize));
                    }
                    if (note.content != null) {
                        textContent.setText(Utility.ellipsize(note.content, Utility.pageSize));
                        if (!bNote || (reminder != null && reminder.directReminder == 1))
                            spokenText = String.format("%s, %s",
                                    spokenText, Utility.ellipsize(note.content, Utility.pageSize));
                    }
                }
            }

            // TTS engine
            if (shouldSpeak()) {
                // The engine reports readiness later through onInit; the speech rate can be set
                // right away.
                speech = new TextToSpeech(this, this);
                try {
                    speech.setSpeechRate((settings.ttsRate));
                } catch (Exception ex) { Utility.handleException(ex); }
            }

            // ── Bottom Bar Buttons ────────────────────────────────────────

            com.google.android.material.button.MaterialButton btnSnooze =
                    findViewById(R.id.btnSnooze);
            
            com.google.android.material.button.MaterialButton btnDismiss =
                    findViewById(R.id.btnDismiss);

            // Snooze: set label with minute count, make visible
            String snoozeLabel = String.format(Utility.getAppLocale(),
                    "%s %d %s",
                    getString(R.string.snooze), snoozeMinutes,
                    getString(R.string.minutes));
            btnSnooze.setText(snoozeLabel);
            btnSnooze.setVisibility(View.VISIBLE);

            // Neutral: close alarm without changing reminder state
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { alarmActive = false; stopAlarm(); }
                    catch (Exception ex) { Utility.handleException(ex); }
                }
            });

            // Snooze: close alarm, re-schedule after snoozeMinutes
            btnSnooze.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        alarmActive = false;
                        stopAlarm();
                        snoozeAlarm();
                    } catch (Exception ex) { Utility.handleException(ex); }
                }
            });

            // Play alarm sound
            playAlarmSound(this, getAlarmUri());

            // Auto-dismiss after timeout
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    try { if (alarmActive) runAutoDismiss(); }
                    catch (Exception ex) { Utility.handleException(ex); }
                }
            }, repeatDelaySec * 1000);

            try { app.tasknotes.rx.RepoActions.exportOpenAsync(); }
            catch (Exception ex) { Utility.handleException(ex); }

        } catch (Exception ex) { Utility.handleException(ex); }

        // Outside the outer try, so billing starts even when the setup above failed partway.
        try { initBilling(); } catch (Exception ex) { Utility.handleException(ex); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each resource is released in its own try so that one failure does not skip the others.
        try { if (billingManager != null) billingManager.endConnection(); } catch (Exception e) { }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) { Utility.handleException(ex); }
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) { }
        try {
            if (speech != null) {
                speech.stop();
                speech.shutdown();
            }
        } catch (Exception ex) { Utility.handleException(ex); }
    }

    // ── TextToSpeech ──────────────────────────────────────────────────────────

    @Override
    public void onInit(int status) {
        // On any other status speech never starts and spokenCount stays 0.
        if (status == TextToSpeech.SUCCESS) {
            try {
                // Progress callbacks arrive on a synthesis thread, which is why onDone hops to the
                // UI thread before touching handler.
                speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) { /* no-op */ }

                    @Override
                    public void onDone(String utteranceId) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    // Repeats only while speech is still enabled, there is text,
                                    // and fewer than maxRepeats utterances have been requested
                                    // (see the trace at speak).
                                    if (shouldSpeak()
                                            && spokenText != null
                                            && !spokenText.equals("")
                                            && maxRepeats > spokenCount) {
                                        handler.postDelayed(new Runnable() {
                                            @Override public void run() {
                                                try { runSpeak(); }
                                                catch (Exception ex) { Utility.handleException(ex); }
                                            }
                                        }, repeatIntervalMs);
                                    }
                                } catch (Exception ex) { Utility.handleException(ex); }
                            }
                        });
                    }

                    @Override public void onAudioAvailable(String utteranceId, byte[] audio) { super.onAudioAvailable(utteranceId, audio); }
                    @Override public void onBeginSynthesis(String utteranceId, int sampleRate, int audioFormat, int channelCount) { super.onBeginSynthesis(utteranceId, sampleRate, audioFormat, channelCount); }
                    @Override public void onError(String utteranceId) { /* no-op */ }
                    @Override public void onError(String utteranceId, int errorCode) { super.onError(utteranceId, errorCode); }
                    @Override public void onRangeStart(String utteranceId, int start, int end, int frame) { super.onRangeStart(utteranceId, start, end, frame); }
                    @Override public void onStop(String utteranceId, boolean interrupted) { super.onStop(utteranceId, interrupted); }
                });

                // "Default" uses the device locale; otherwise the stored value is read as a
                // language tag such as "fr-FR", and missing or unsupported data falls back to the
                // device locale.
                if (this.settings.speechRecognitionLanguage.equals("Default"))
                    speech.setLanguage(Locale.getDefault());
                else {
                    int result = speech.setLanguage(Locale.forLanguageTag(this.settings.speechRecognitionLanguage));
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                        speech.setLanguage(Locale.getDefault());
                }

                ttsReady = true;
                // The first utterance starts here, because the engine was not ready when onCreate
                // built the text.
                if (spokenText != null && !spokenText.equals(""))
                    speak(spokenText);
            } catch (Exception ex) { Utility.handleException(ex); }
        }
    }

    boolean ttsReady = false;

    @Override
    public void onResume() {
        super.onResume();
        app.analytics.AnalyticsLogger.logScreenView("Alarm", "Alarm");
    }

    @Override
    protected void onStop() {
        // Only ReminderHelper's sound is stopped here; this activity's own MediaPlayer keeps its
        // state until stopAlarm or onDestroy.
        super.onStop();
        // Stop the alarm sound when the activity is no longer visible
        ReminderHelper.stopAlarmSound();
    }
}
