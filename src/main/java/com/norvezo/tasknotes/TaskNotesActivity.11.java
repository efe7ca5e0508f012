package com.norvezo.tasknotes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import app.billing.BillingManager;
import backup.TaskNotesFolderMigrator;
import com.norvezo.tasknotes.backup_restore.BackupRestoreMethodResult;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskNotesActivity extends LocalizationAppCompatActivity implements
    NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener,
    RecyclerClickListener,
        TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {
  private boolean isBusy = false;
  TextView statusText;
  AppCompatTextView headerTextView;
  private SleekNavigationBar navigationBar;
  TaskNotesDatabase.Settings2 currentSettings;
  private MaxInterstitialAd interstitialAd;
  private int retryAttempt;
  private MenuItem menuItem;
  private Uri fileUri;

  ArrayList items;
  TaskNotesDatabase noteDatabase;
  int clickCount=0;
  boolean isSearching = false;
  boolean isReady = false;
  public boolean isLoggedIn = false;
  public int selectedCount = 0;
  Menu optionsMenu  = null;
  private Drawable defaultBackground = null;
  BiometricPrompt biometricPrompt = null;
  private Executor executor  = Executors.newSingleThreadExecutor();
  boolean biometricActive = false;
  boolean filterActive = false;
  private NoteData noteData = null;
  TaskNotesDatabase.GroupRow selectedGroup;
  ArrayList selectedNotes2;
  int lastPosition;
  // Longer texts are spoken in chunks of at most this length
  private static final int MAX_UTTERANCE_LENGTH = 3990;

  BillingManager dataHelper;
  private BroadcastReceiver broadcastReceiver;


  TaskNotesFolderMigrator alarmScheduler;


  public FloatingActionButton addNoteButton;
  // view animations
  private Animation fabShowAnimation;
  private Animation fabHideAnimation;
  private Animation bounceAnim;
  private Animation fadeInAnimation;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

    // Any exception raised while handling a result is caught below. The result is then passed to
    // the superclass, and the rest of that branch does not run.
    try {
      switch (requestCode) {
        case 3: {
          // An empty grantResults array, as when the request is cancelled, counts as a denial and
          // shows the permission toast.
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportNotes();
          } else {
            Toast.makeText(this, getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 4: {
          // fileUri must be set before this request is made. The editor opens only when both the
          // URI and its file name resolve.
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            String fileName = Utility.getFileName(fileUri, this);

            if (fileUri != null && fileName != null) {

              Bundle extras = new Bundle();
              // Id 0 with empty importedText opens a new note. The editor gets the text through
              // importedTextUri.
              extras.putInt("id", 0);
              extras.putString("importedTextFileName", fileName);
              extras.putString("importedText", "");
              extras.putString("importedTextUri", fileUri.toString());

              Intent newIntent = new Intent(this, NoteEditor.class);
              newIntent.putExtras(extras);
              launchActivityForResult(
                      this,
                      newIntent,
                      Utility.noteEditorRequestCode
              );
            }
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 7: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (selectedGroup != null) {
              openImportPicker(selectedGroup);
            } else {
              openImportPicker(null);
            }
            // Logged only when the permission was granted.
            Tracking.Analytics.logEvent("import_note");
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 22: {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The backup name is built once and kept in a static field. Later backups in the same
            // process reuse it as is.
            if (BackupManager.BACKUP_ALL_EXTRA_FILE_NAME == null) {
              BackupManager.BACKUP_ALL_EXTRA_FILE_NAME =
                      String.format("%s %s", getString(2131951746), getString(2131951782));
            }
            BackupRestoreMethodResult result = BackupManager.createBackup(
                    BackupManager.BACKUP_ALL_EXTRA_FILE_NAME,
                    this,
                    currentSettings.backupOption.intValue() == 1
            );
            if (result.success) {
              Toast.makeText(this, getString(2131952024), Toast.LENGTH_SHORT).show();
            } else if (result.resultFlag == BackupRestoreMethodResult.ResultFlags.ERROR) {
              Toast.makeText(this, getString(2131952033) + "\n" + result.errorMessage,
                      Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 58: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            resetFilters(false);
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 68: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadNotes();
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 77: {
          if (grantResults != null
                  && grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utility.initStorage(this, currentSettings, false);
          } else {
            Toast.makeText(this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_SHORT).show();
          }
          break;
        }

        case 92:
        case 94:
          // Both of these request codes are handed to the scheduler unchanged, including the raw
          // grant results.
          alarmScheduler.onRequestPermissionsResult(
                  requestCode,
                  permissions,
                  grantResults
          );
          break;

        case 95:
          // Notes are reloaded whether or not the permission was granted.
          loadNotes();
          break;

        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }
    } catch (Exception e) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  @Override protected void onStop() {
    super.onStop();
  }

  public void showSortDialog(Context context) {
    try {
      // Reloads the first settings row, so the dialog starts from stored values. The field and
      // Utility.currentSettings end up pointing at the same object. An empty settings table throws
      // here, and the outer catch ends the method without a dialog.
      Utility.currentSettings = currentSettings =
          (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);

      final BottomSheetDialog dialog = new BottomSheetDialog(context);

      try {
        // A layout failure is only logged. The method goes on, and a missing view then lands in
        // the outer catch.
        dialog.setContentView(R.layout.sort_dialog);
      } catch (Exception e) {
        Utility.handleException(e);
      }

      try {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getAttributes().windowAnimations =
              R.style.BottomSheetDialogTheme;
        }
      } catch (Exception e) {
        Utility.handleException(e);
      }

      Tracking.DialogStyler.initDialogAd(dialog, context);

      ImageView close = dialog.findViewById(R.id.isClose);
      close.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
        }
      });

      final Chip chipUpdated = dialog.findViewById(R.id.chipUpdated);
      final Chip chipCreated = dialog.findViewById(R.id.chipCreated);
      final Chip chipNote = dialog.findViewById(R.id.chipNote);
      final Chip chipTitle = dialog.findViewById(R.id.chipTitle);
      final Chip chipNoteSize = dialog.findViewById(R.id.chipNoteSize);
      final Chip chipWordCount = dialog.findViewById(R.id.chipWordCount);
      final Chip chipColorSort = dialog.findViewById(R.id.chipColorSort);
      final Chip chipIconSort = dialog.findViewById(R.id.chipIconSort);
      final Chip chipCustomSort = dialog.findViewById(R.id.chipCustomSort);

      final CheckBox chkSortDesc = dialog.findViewById(R.id.chkSortDesc);
      chkSortDesc.setChecked(currentSettings.sortDesc.intValue() == 1);

      // "group_id" has no chip of its own and preselects Updated. An unknown value leaves no chip
      // checked.
      switch (currentSettings.sortSetting) {
        case "createdOn":
          chipCreated.setChecked(true);
          break;
        case "updatedOn":
          chipUpdated.setChecked(true);
          break;
        case "note":
          chipNote.setChecked(true);
          break;
        case "title":
          chipTitle.setChecked(true);
          break;
        case "note_length":
          chipNoteSize.setChecked(true);
          break;
        case "word_count":
          chipWordCount.setChecked(true);
          break;
        case "note_color":
          chipColorSort.setChecked(true);
          break;
        case "note_icon":
          chipIconSort.setChecked(true);
          break;
        case "custom_sort_order":
          chipCustomSort.setChecked(true);
          break;
        case "group_id":
          chipUpdated.setChecked(true);
          break;
      }

      MaterialButton confirmButton = dialog.findViewById(R.id.isConfirm);
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            // The first checked chip wins. If none is checked, sortSetting keeps its previous
            // value, which may still be "group_id".
            if (chipUpdated.isChecked()) {
              currentSettings.sortSetting = "updatedOn";
            } else if (chipCreated.isChecked()) {
              currentSettings.sortSetting = "createdOn";
            } else if (chipNote.isChecked()) {
              currentSettings.sortSetting = "note";
            } else if (chipTitle.isChecked()) {
              currentSettings.sortSetting = "title";
            } else if (chipNoteSize.isChecked()) {
              currentSettings.sortSetting = "note_length";
            } else if (chipWordCount.isChecked()) {
              currentSettings.sortSetting = "word_count";
            } else if (chipColorSort.isChecked()) {
              currentSettings.sortSetting = "note_color";
            } else if (chipIconSort.isChecked()) {
              currentSettings.sortSetting = "note_icon";
            } else if (chipCustomSort.isChecked()) {
              currentSettings.sortSetting = "custom_sort_order";
            }

            // The descending flag is stored as 1 or 0, matching the check that preselected the
            // box.
            currentSettings.sortDesc = chkSortDesc.isChecked() ? 1 : 0;
            // The settings are saved and shared before loadNotes, so the reload sees the new sort.
            currentSettings.saveUpdated();
            Utility.currentSettings = currentSettings;
            loadNotes();
            dialog.dismiss();
          } catch (Exception e) {
            Utility.handleException(e);
          }
        }
      });
      dialog.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }

  public void showViewDialog(Context context) {
    try {
      // Same reload as in showSortDialog. The field and Utility.currentSettings share one object,
      // and an empty table ends the method in the outer catch.
      Utility.currentSettings = currentSettings =
          (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);

      final BottomSheetDialog dialog = new BottomSheetDialog(context);

      try {
        dialog.setContentView(R.layout.view_dialog);
      } catch (Exception e) {
        Utility.handleException(e);
      }

      try {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getAttributes().windowAnimations =
              R.style.BottomSheetDialogTheme;
        }
      } catch (Exception e) {
        Utility.handleException(e);
      }

      Tracking.DialogStyler.initDialogAd(dialog, context);

      ImageView close = dialog.findViewById(R.id.isClose);
      close.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
        }
      });

      final Chip showWidgetTitle = dialog.findViewById(R.id.showWidgetTitle);
      final Chip showNotePreview = dialog.findViewById(R.id.showNotePreview);
      final Chip showNoteDate = dialog.findViewById(R.id.showNoteDate);
      final Chip useSystemFont = dialog.findViewById(R.id.useSystemFont);

      final Chip listView = dialog.findViewById(R.id.listView);

      final Chip tilesView = dialog.findViewById(R.id.tilesView);

      final Chip photoTilesView = dialog.findViewById(R.id.photoTilesView);

      final Chip photoContentView = dialog.findViewById(R.id.photoContentView);
      final Chip smartPhotoView = dialog.findViewById(R.id.smartPhotoView);

      final Chip bigTilesView = dialog.findViewById(R.id.bigTilesView);
      final Chip smallTilesView = dialog.findViewById(R.id.smallTilesView);

      final Chip fullView = dialog.findViewById(R.id.fullView);

      final Chip groupsView = dialog.findViewById(R.id.groupsView);

      final Chip remindersView = dialog.findViewById(R.id.remindersView);

      // These four flags live only in Utility fields. This dialog does not write them to the
      // settings row.
      showWidgetTitle.setChecked(Utility.showWidgetTitle);
      showNotePreview.setChecked(Utility.showNotePreview);
      showNoteDate.setChecked(Utility.showNoteDate);
      useSystemFont.setChecked(Utility.useSystemFont);

      MaterialButton confirmButton = dialog.findViewById(R.id.isConfirm);

      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            // The first checked chip wins. If none is checked, viewSetting keeps its previous
            // value.
            if (listView.isChecked()) {
              currentSettings.viewSetting = "ListView";
              useSystemFont.setEnabled(true);
            } else if (tilesView.isChecked()) {
              currentSettings.viewSetting = "TilesView";
              useSystemFont.setEnabled(true);
            } else if (photoTilesView.isChecked()) {
              // The photo views and BigTilesView force the system font on and lock the chip. Every
              // other view unlocks it.
              currentSettings.viewSetting = "PhotoTilesView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smartPhotoView.isChecked()) {
              currentSettings.viewSetting = "SmartPhotoView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (photoContentView.isChecked()) {
              currentSettings.viewSetting = "PhotoContentView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smallTilesView.isChecked()) {
              currentSettings.viewSetting = "SmallTilesView";
              useSystemFont.setEnabled(true);
            } else if (bigTilesView.isChecked()) {
              currentSettings.viewSetting = "BigTilesView";
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (fullView.isChecked()) {
              currentSettings.viewSetting = "FullView";
              useSystemFont.setEnabled(true);
            } else if (groupsView.isChecked()) {
              currentSettings.viewSetting = "GroupsView";
              useSystemFont.setEnabled(true);
            } else if (remindersView.isChecked()) {
              currentSettings.viewSetting = "RemindersView";
              useSystemFont.setEnabled(true);
            }

            currentSettings.saveUpdated();
            Utility.currentSettings = currentSettings;

            // The system font is forced on again after saving. This way Utility.useSystemFont
            // below always ends up true for these four views.
            if (Utility.currentSettings.viewSetting.equals("PhotoTilesView") ||
                Utility.currentSettings.viewSetting.equals("SmartPhotoView") ||
                Utility.currentSettings.viewSetting.equals("PhotoContentView") ||
                Utility.currentSettings.viewSetting.equals("BigTilesView")) {
              useSystemFont.setChecked(true);
            }
            Utility.showWidgetTitle = showWidgetTitle.isChecked();
            Utility.showNotePreview = showNotePreview.isChecked();
            Utility.showNoteDate = showNoteDate.isChecked();
            Utility.useSystemFont = useSystemFont.isChecked();

            // SmallTiles, Tiles and Full views clear Utility.ready, and every other view sets it.
            // exportEnabled is only ever switched on here, never off.
            if (currentSettings.viewSetting.equals("SmallTilesView") || currentSettings.viewSetting.equals("TilesView") || currentSettings.viewSetting.equals("FullView")) {
              Utility.ready = false;
              if (Utility.useSystemFont) {
                Utility.exportEnabled = true;
              }
            } else {
              Utility.ready = true;
            }

            loadNotes();
            dialog.dismiss();
          } catch (Exception e) {
            Utility.handleException(e);
          }
        }
      });

      ChipGroup chipGroupViewDialog = dialog.findViewById(R.id.viewChipGroup);
      chipGroupViewDialog.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ChipGroup chipGroup, int selectedChipID) {
          // Ignore changes made while the dialog sets its initial selection
          if (isReady) { return; }
          // A chip being unchecked, or no chip being found for the id, changes nothing. Only a
          // newly checked chip updates the font chip's state.
          CompoundButton checkedChip = chipGroup.findViewById(selectedChipID);
          if(checkedChip == null){ return; }
          if (checkedChip.isChecked()) {
            if (listView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (tilesView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (photoTilesView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smartPhotoView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (photoContentView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (smallTilesView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (bigTilesView.isChecked()) {
              useSystemFont.setChecked(true);
              useSystemFont.setEnabled(false);
            } else if (fullView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (groupsView.isChecked()) {
              useSystemFont.setEnabled(true);
            } else if (remindersView.isChecked()) {
              useSystemFont.setEnabled(true);
            }
          }
        }
      });

      // Raised only while the saved view is preselected, so the change listener skips the
      // selections made below. It must be cleared again before the dialog is shown, or user taps
      // would be ignored.
      isReady = true;

      // The photo views and BigTilesView set the font chip directly here, because the listener is
      // muted during this switch.
      switch (currentSettings.viewSetting) {
        case "ListView":
          listView.setChecked(true);
          break;
        case "TilesView":
          tilesView.setChecked(true);
          break;
        case "PhotoTilesView":
          photoTilesView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "SmartPhotoView":
          smartPhotoView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "PhotoContentView":
          photoContentView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "BigTilesView":
          bigTilesView.setChecked(true);
          useSystemFont.setChecked(true);
          useSystemFont.setEnabled(false);
          break;
        case "SmallTilesView":
          smallTilesView.setChecked(true);
          break;
        case "FullView":
          fullView.setChecked(true);
          break;
        case "GroupsView":
          groupsView.setChecked(true);
          break;
        case "RemindersView":
          remindersView.setChecked(true);
          break;
      }
      isReady = false;

      dialog.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }

  /**
   * A null text throws at length().
   */
  public void speakNoteText(TextToSpeech myTTS, String text) {

    // Resetting to index 0 and an empty list means speakNextChunk does nothing after a short text.
    // Its check needs size > 1, and an empty list has size 0.
    lastPosition = 0;

    selectedNotes2 = new ArrayList();
    Bundle params = new Bundle();
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);

    if (text.length() <= MAX_UTTERANCE_LENGTH) {

      // Texts up to MAX_UTTERANCE_LENGTH go out as one utterance. QUEUE_FLUSH interrupts anything
      // already playing.
      myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, params, "TaskNotes");

    } else {

      // For example, a 9000-character text split into chunks of at most 3990 characters needs at
      // least three chunks. Only the first is spoken here, and the rest wait for speakNextChunk.
      selectedNotes2 = Utility.splitText(text, MAX_UTTERANCE_LENGTH);

      // If splitText returns null, the field stays null and speakNextChunk does nothing. An empty
      // list speaks nothing.
      if(selectedNotes2!=null) {
        if(selectedNotes2.size()>0) {
          // Every chunk uses the same utterance id, "TaskNotes", so callbacks cannot tell chunks
          // apart by id.
          myTTS.speak(
                  (CharSequence) selectedNotes2.get(lastPosition),
                  TextToSpeech.QUEUE_FLUSH,
                  params,
                  "TaskNotes"
          );
        }
      }
    }
  }

  /**
   * Moves on only while a later chunk exists. After the last chunk, lastPosition stays on it and
   * further calls do nothing.
   */
  public void speakNextChunk(TextToSpeech myTTS) {
    if (selectedNotes2 != null
            && selectedNotes2.size() > lastPosition + 1) {

      lastPosition++;

      Bundle params = new Bundle();
      params.putInt(
              TextToSpeech.Engine.KEY_PARAM_STREAM,
              AudioManager.STREAM_MUSIC
      );

      // Because QUEUE_FLUSH is used, calling this before the current chunk ends cuts that chunk
      // off.
      myTTS.speak(
              (CharSequence) selectedNotes2.get(lastPosition),
              TextToSpeech.QUEUE_FLUSH,
              params,
              "TaskNotes"
      );
    }
  }

      /**
       * For the five known actions, the action name is copied into an extra of the same name with
       * that same value. Other intents pass through unchanged.
       */
      @Override public void startActivity(Intent intent) {
        try {
          if (intent.getAction() != null && intent.getAction().equals("StartNewTextNote")) {
            intent.putExtra("StartNewTextNote", "StartNewTextNote");
          } else if (intent.getAction() != null && intent.getAction().equals("StartNewCheckedList")) {
            intent.putExtra("StartNewCheckedList", "StartNewCheckedList");
          } else if (intent.getAction() != null && intent.getAction().equals("StartNewVoiceTextNote")) {
            intent.putExtra("StartNewVoiceTextNote", "StartNewVoiceTextNote");
          } else if (intent.getAction() != null && intent.getAction().equals("StartNewVoiceCheckedList")) {
            intent.putExtra("StartNewVoiceCheckedList", "StartNewVoiceCheckedList");
          } else if (intent.getAction() != null && intent.getAction().equals("OpenFAB")) {
            intent.putExtra("OpenFAB", "OpenFAB");
          }
          // A failure while tagging or preparing the icon map is only logged. The intent is still
          // launched below.
          IconEntry.ensureIconMap();
        } catch (Exception ex) {
          Utility.handleException(ex);
        }
        // Launches go through launchActivity rather than super.startActivity.
        launchActivity(this, intent);
      }
}
