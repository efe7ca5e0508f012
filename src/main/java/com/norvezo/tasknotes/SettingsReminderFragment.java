/*
 * Shows and edits the single stored settings row behind the reminder page, writing each change
 * back through saveUpdated and sharing it through Utility.currentSettings. onAttach loads the row
 * and the context, and onCreateView then calls bindViews, which needs both to wire the views and
 * fill them. Sound choices go through the system ringtone picker: two request codes send the
 * result to onActivityResult, which reloads the row, stores the picked URI string and refreshes
 * the labels. Both preview buttons share one MediaPlayer, with a playing flag and a play or pause
 * icon for each. The literal "Default" stands for the system default sound throughout.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.shawnlin.numberpicker.NumberPicker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.IOException;

import app.analytics.AnalyticsLogger;
import app.tasknotes.rx.TaskRunner;

/**
 * Settings screen for reminders: the spoken-alarm switch, repeat count, timeout in seconds, snooze
 * in minutes, and the alarm and notification sounds with a preview for each. Every change is saved
 * at once through saveUpdated and the same object is published as Utility.currentSettings.
 */
public class SettingsReminderFragment extends Fragment {
    /**
     * Assigned only when the attached context is an AppCompatActivity and otherwise left null;
     * ringtone titles, previews and the sync call all use it.
     */
    Context activity;

    /**
     * Each flag tells its preview button whether a tap should stop or start the sound; stopping,
     * completion and opening a picker all clear both flags together.
     */
    boolean firstPlaying = false;
    boolean secondPlaying = false;
    ImageView firstPlayButton,secondPlayButton;
    /**
     * One player serves both previews, so starting either one stops the other; playPreview
     * replaces it with a new instance and onDestroy releases it.
     */
    private MediaPlayer previewPlayer;

    TextView firstRingtoneLabel,secondRingtoneLabel;

    TaskNotesDatabase settingsRepository;
    /**
     * The row shown on this page: index 0 of loadAll. After each save the same object is assigned
     * to Utility.currentSettings, so later edits here also show through that field until it is
     * replaced.
     */
    TaskNotesDatabase.Settings2 currentSettings;

  // Set while the views are being filled from the stored settings
  private boolean updatingUi = false;

    /**
     * Loading here lets the fields hold a row before onAttach runs. An empty result makes get(0)
     * throw; that exception goes to Utility.handleException and the fields stay null.
     */
    public SettingsReminderFragment() {

        try {
            settingsRepository = TaskNotesDatabase.getInstance();
            currentSettings = settingsRepository.new Settings2().loadAll().get(0);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * A non-default value is shown by the title RingtoneManager reports for its URI. Any exception
     * is swallowed, so if the alarm lookup throws, the notification label keeps its old text.
     * updatingUi is cleared after the catch, so it is reset on both paths.
     */
    private void updateRingtoneLabels(TaskNotesDatabase.Settings2 settings) {
        updatingUi = true;
        try {
            if (settings.alarmSound.equals("Default")) {
                firstRingtoneLabel.setText(settings.alarmSound);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(settings.alarmSound));
                firstRingtoneLabel.setText(ringtone.getTitle(activity));
            }
            if (settings.notificationSound.equals("Default")) {
                secondRingtoneLabel.setText(settings.notificationSound);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(settings.notificationSound));
                secondRingtoneLabel.setText(ringtone.getTitle(activity));
            }
        } catch (Exception ignored) {
        }
        updatingUi = false;
    }


    /**
     * Listeners are attached before the stored values are written into the views, and updatingUi
     * is raised around those writes. An exception anywhere goes to Utility.handleException, and
     * every step after the failing one is skipped.
     */
    private void bindViews(View appView) {
        try {
            SwitchMaterial switchMaterial = (SwitchMaterial) appView.findViewById(R.id.switch2);
            switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The stored flag is 1 for on and 0 for off, and each toggle saves the row and
                    // republishes it at once.
                    if(isChecked){
                      if (!updatingUi) {
                              currentSettings.alarmTtsEnabled = 1;
                              currentSettings.saveUpdated();
                              Utility.currentSettings = currentSettings;
                        }
                    }else{
                        currentSettings.alarmTtsEnabled = 0;
                        currentSettings.saveUpdated();
                        Utility.currentSettings = currentSettings;
                    }
                }
            });

            NumberPicker numberPicker = (NumberPicker) appView.findViewById(R.id.number_picker1);
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int value) {
                    // Every change of the picker's value is saved and republished, so scrolling
                    // from 3 to 6 triggers one save per step.
                    currentSettings.alarmTtsRepeatCount = value;
                    currentSettings.saveUpdated();
                    Utility.currentSettings = currentSettings;
                }
            });

            NumberPicker numberPicker2 = (NumberPicker) appView.findViewById(R.id.number_picker2);
            numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int value) {
                    currentSettings.alarmTimeoutSeconds = value;
                    currentSettings.saveUpdated();
                    Utility.currentSettings = currentSettings;
                }
            });

            NumberPicker numberPicker3 = (NumberPicker) appView.findViewById(R.id.number_picker3);
            numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int value) {
                    currentSettings.alarmSnoozeMinutes = value;
                    currentSettings.saveUpdated();
                    Utility.currentSettings = currentSettings;
                }
            });

            // These four views are kept in fields because stopPreview, the completion listener and
            // updateRingtoneLabels reach them outside this method. They must be assigned before
            // any preview or label refresh runs.
            firstRingtoneLabel = (TextView) appView.findViewById(R.id.label1);
            secondRingtoneLabel = (TextView) appView.findViewById(R.id.label2);
            firstPlayButton = (ImageView) appView.findViewById(R.id.buttonPlayFirstPreview);
            secondPlayButton = (ImageView) appView.findViewById(R.id.buttonPlaySecondPreview);

            MaterialButton button = appView.findViewById(R.id.buttonSync);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sync runs through TaskRunner, and the toast only announces
                    // that it has started.
                    TaskRunner.updateWidgetsAsync(activity);
                    Toast.makeText(getActivity(), activity.getString(R.string.prompt_sync_start), Toast.LENGTH_LONG).show();
                }
            });

            MaterialButton button0 = appView.findViewById(R.id.buttonSelectAlarmSound);
            MaterialButton button1 = appView.findViewById(R.id.buttonSelectNotificationSound);
            button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both previews are stopped and both icons reset before the picker opens, so
                    // no preview keeps sounding under the system picker.
                    firstPlaying = false;
                    secondPlaying = false;
                    firstPlayButton.setImageResource(R.drawable.not_play);
                    secondPlayButton.setImageResource(R.drawable.not_play);
                    stopPreview();
                    // The picker offers Silent and Default entries and starts with the current
                    // choice selected. A stored "Default" is turned into the system default alarm
                    // URI, because the literal itself is not a URI.
                    Intent pickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));

                    if(currentSettings.alarmSound.equals("Default")){
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    }else {
                        Uri uri = Uri.parse(currentSettings.alarmSound);
                        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    }

                    // This request code sends the picked URI to the alarmSound branch of
                    // onActivityResult.
                    startActivityForResult(pickIntent,Utility.requestCodeAlarmSound);
                }
            });
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstPlaying = false;
                    secondPlaying = false;
                    firstPlayButton.setImageResource(R.drawable.not_play);
                    secondPlayButton.setImageResource(R.drawable.not_play);
                    stopPreview();
                    Intent pickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    // Same steps as the alarm button, but for notification sounds: a stored
                    // "Default" maps to the system default notification URI.
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_notification_sound));

                    if(currentSettings.notificationSound.equals("Default")){
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    }else {
                        Uri uri = Uri.parse(currentSettings.notificationSound);
                        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    }

                    // This request code sends the picked URI to the notificationSound branch of
                    // onActivityResult.
                    startActivityForResult(pickIntent,Utility.requestCodeNotificationSound);
                }
            });

            firstPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tap while this preview is playing stops it. Otherwise the tap starts
                        // this preview, and playPreview first stops whatever was playing.
                        if (firstPlaying) {
                            firstPlaying = false;
                            secondPlaying = false;
                            stopPreview();
                        } else {
                            firstPlaying = true;
                            // The pause icon is set after playPreview, whose stopPreview call
                            // resets both icons. If playPreview throws, the icon step is skipped
                            // and the empty catch drops the exception.
                            playPreview(activity, getFirstRingtoneUri());
                            firstPlayButton.setImageResource(R.drawable.not_pause);
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            secondPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (secondPlaying) {
                            firstPlaying = false;
                            secondPlaying = false;
                            stopPreview();
                        } else {
                            secondPlaying = true;
                            playPreview(activity, getSecondRingtoneUri());
                            secondPlayButton.setImageResource(R.drawable.not_pause);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
          // Values are written into the views only now, after the listeners are in place, with the
          // flag raised.
          updatingUi = true;
          if(currentSettings.alarmTtsEnabled == 0){
                switchMaterial.setChecked(false);
          }else{
              switchMaterial.setChecked(true);
          }
          numberPicker.setValue(currentSettings.alarmTtsRepeatCount);
          numberPicker2.setValue(currentSettings.alarmTimeoutSeconds);
          numberPicker3.setValue(currentSettings.alarmSnoozeMinutes);

          // Same label logic as updateRingtoneLabels, but a failure here goes to
          // Utility.handleException instead of being dropped.
          if(currentSettings.alarmSound.equals("Default")){
              firstRingtoneLabel.setText(currentSettings.alarmSound);
            }else{
              Uri uri = Uri.parse(currentSettings.alarmSound);
              Ringtone ringtone =  RingtoneManager.getRingtone(activity,uri);
              firstRingtoneLabel.setText(ringtone.getTitle(activity));
            }
              if(currentSettings.notificationSound.equals("Default")){
                secondRingtoneLabel.setText(currentSettings.notificationSound);
            }else{
                Uri uri = Uri.parse(currentSettings.notificationSound);
                Ringtone ringtone =  RingtoneManager.getRingtone(activity,uri);
                secondRingtoneLabel.setText(ringtone.getTitle(activity));
            }

            updatingUi = false;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Only the "Default" value leaves knownUri null, so only it reaches the fallbacks: default
     * alarm, then default notification, then default ringtone. If all three are null, null is
     * returned; an exception also returns whatever was set before it.
     */
    private Uri getFirstRingtoneUri() {
        Uri knownUri = null;
        try{
            if(!currentSettings.alarmSound.equals("Default")){
                knownUri = Uri.parse(currentSettings.alarmSound);
            }

            if(knownUri==null) {
                knownUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if(knownUri==null) {
                    knownUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if(knownUri==null) {
                        knownUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                }
            }
        }catch (Exception ex){
            Utility.handleException(ex);
        }
        return knownUri;
    }

    /**
     * There is one fallback, the default notification URI; if that is null, null is returned and
     * passed to playPreview as is.
     */
    private Uri getSecondRingtoneUri() {
        Uri knownUri = null;
        try{
            if(!currentSettings.notificationSound.equals("Default")){
                knownUri = Uri.parse(currentSettings.notificationSound);
            }
            if(knownUri==null) {
                knownUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }catch (Exception ex) {
            Utility.handleException(ex);
        }
        return knownUri;
    }

    /**
     * Any earlier preview is stopped first. Completion resets both flags and both icons. When the
     * media stream volume is zero, the method returns before prepare, so nothing is heard.
     * IOException from the data source or prepare clears both flags and is rethrown unchecked.
     */
    private void playPreview(Context context, Uri knownUri) {
        // The old player is stopped, which also resets both icons, and then released, so each
        // preview runs on a freshly built player.
        stopPreview();
        if (previewPlayer != null) {
            previewPlayer.release();
        }
        try {
            previewPlayer = new MediaPlayer();
            previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    previewPlayer.setLooping(false);
                }
            });
            // When the sound ends by itself, both flags and both icons go back to the idle state,
            // so the next tap on either button starts a preview.
            previewPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            firstPlaying = false;
                            secondPlaying = false;
                            firstPlayButton.setImageResource(R.drawable.not_play);
                            secondPlayButton.setImageResource(R.drawable.not_play);
                        }
                    });
            // The data source is set before the volume check. At zero volume the method returns
            // with the player unprepared and no completion callback; the caller still shows pause,
            // and the next tap on that button takes the stop branch.
            previewPlayer.setDataSource(context, knownUri);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                return;
            }
            // The volume check reads the same stream the player is routed to, so a zero reading
            // means the preview would be silent.
            previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare is synchronous, so it blocks the calling click handler until the media is
            // ready to start.
            previewPlayer.prepare();
            previewPlayer.start();
        } catch (IOException ioe) {
            firstPlaying = false;
            secondPlaying = false;
            throw new IllegalStateException(ioe);
        }
    }

    private void stopPreview() {
        try {
            // isPlaying can throw IllegalStateException in some player states; that exception is
            // caught. The icons are reset on every call, even when no player exists yet.
            if (previewPlayer != null && (previewPlayer.isPlaying())) {
                previewPlayer.stop();
            }
        }
        catch (IllegalStateException ex){
            Utility.handleException(ex);
            }
            firstPlayButton.setImageResource(R.drawable.not_play);
            secondPlayButton.setImageResource(R.drawable.not_play);
    }


    /**
     * Returning true marks every menu item as handled by this fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The row is reloaded before the edit so changes saved elsewhere in the meantime are kept.
        // When Silent is picked the returned URI is null, so nothing is saved and the previous
        // sound stays.
        if(requestCode==Utility.requestCodeAlarmSound) {
            if (resultCode == Activity.RESULT_OK) {
                try{
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri!=null) {
                        currentSettings = settingsRepository.new Settings2().loadAll().get(0);
                        currentSettings.alarmSound = uri.toString();
                        currentSettings.saveUpdated();
                        Utility.currentSettings = currentSettings;
                        updateRingtoneLabels( Utility.currentSettings);
                    }
                }catch (Exception ex){
                    Utility.handleException(ex);
                }
            }
        } else if(requestCode==Utility.requestCodeNotificationSound) {
            // Same steps as the alarm branch, storing the picked URI as notificationSound.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if(uri!=null) {
                    currentSettings = settingsRepository.new Settings2().loadAll().get(0);
                    currentSettings.notificationSound = uri.toString();
                    currentSettings.saveUpdated();
                    Utility.currentSettings = currentSettings;
                    updateRingtoneLabels( Utility.currentSettings);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The row is read again here, so bindViews uses a fresh copy even if the constructor's
        // read failed.
        super.onAttach(context);
        try {
            settingsRepository = TaskNotesDatabase.getInstance();
            currentSettings = settingsRepository.new Settings2().loadAll().get(0);
            if (context instanceof  AppCompatActivity) {
                this.activity = (AppCompatActivity)context;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
     // bindViews depends on activity and currentSettings from onAttach; the returned view is not
     // attached to the container.
     View appView = inflater.inflate(R.layout.settings_reminder, container, false);
     bindViews(appView);
     return appView;
    }

    @Override
    public void onDestroy() {
        // The field is nulled after release, so a later playPreview will not call release a second
        // time on this player.
        super.onDestroy();
        try {
            if (previewPlayer!= null) {
                previewPlayer.release();
                previewPlayer = null;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page is resumed: take up what the other pages saved meanwhile.
        try {
            // A failed reload leaves the previous row in place and is reported through
            // Utility.handleException.
            currentSettings = settingsRepository.new Settings2().loadAll().get(0);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // The screen view is logged on every resume, even if the reload failed.
        AnalyticsLogger.logScreenView("Reminder","Settings");
    }
}
