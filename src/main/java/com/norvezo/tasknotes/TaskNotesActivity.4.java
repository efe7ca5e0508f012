package com.norvezo.tasknotes;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import j$.util.Objects;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskNotesActivity extends LocalizationAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        ResultCallback,
        CheckBoxListener,
        TextToSpeech.OnInitListener,
        NoteListListener,
        VersionCheckListener,
        MaxAdListener {

    private StateStore.Entry stateEntry;
    ImageView headerIcon;
    private TextView folderTitle;
    private HorizontalScrollView folderScroll;
    private LinearLayout folderChips;
    private ImageView toolbarImage;
    public FloatingActionButton addNoteFab;
    TaskNotesDatabase.Settings currentSettings;
    private MaxInterstitialAd interstitialAd;
    private int retryCount;
    ListState.Holder listState;
    ArrayList<TaskNotesDatabase.GroupRow> items;
    BackgroundTasks.Runner taskRunner;
    TaskNotesDatabase noteDatabase;
    private TaskNotesDatabase.Note currentNote;
    private FloatingActionButton floatingButton;
    private MenuItem optionsMenuItem;
    private MaxAdView bannerAdView;
    private Animation fabOpen;
    private Animation fabClose;
    private Animation rotateForward;
    private Animation rotateBackward;
    private Animation fadeIn;
    private Animation fadeOut;
    private boolean menuOpen = false;
    int clickCount = 0;
    boolean selectionMode = false;
    boolean searchMode = false;
    public boolean isLoading = false;
    BiometricPrompt biometricPrompt = null;
    private Executor executor = Executors.newSingleThreadExecutor();
    private Boolean unlockedFlag = sharedFlag = Boolean.FALSE;
    boolean firstLoad = true;
    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver updateReceiver;
    private BiometricPrompt.AuthenticationCallback authenticationCallback;
    int selectedPosition;

    private void showPendingActionSnackbar() {
        try {
            if (currentSettings == null) return;

            if (currentSettings.autoBackupOnExit == 1) {
                boolean serviceActive = Utility.hasBackupAccess(this);
                if (!serviceActive) {
                    Snackbar bar = Snackbar.make(floatingButton, getString(R.string.service_not_active), 4000)
                            .setAction(getString(R.string.setup_card_action_try_again), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Utility.initStorage(TaskNotesActivity.this, currentSettings, false);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                    bar.show();
                }
            } else {
                // Backup not enabled: offer to enable it unless the user declined before.
                if (currentSettings.autoBackupDoNotAskAgain == 0) {
                    if (noteDatabase == null || noteDatabase.new Note().countAll() <= 0) return;
                    Snackbar bar = Snackbar.make(floatingButton, getString(R.string.allow_note_backup), 4000)
                            .setAction(String.format("%s %s %s", getString(2131951945), getString(2131952042),
                                    getString(2131952016)), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Utility.showConfirmDialog(TaskNotesActivity.this, currentSettings);
                                    } catch (Exception e) {
                                        Utility.handleException(e);
                                    }
                                }
                            });
                    try {
                        TextView tv = bar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
                        tv.setAllCaps(false);
                    } catch (Exception snackEx) { Utility.handleException(snackEx); }
                    bar.show();
                }
            }
        } catch (Exception ex) {
            // suppress
        }
    }


    private void showNoteActionDialog(List<TaskNotesDatabase.Note> notes) {
        try {
            clickCount = 0;
            final EditDialog actionDialog = new EditDialog(this);
            final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            actionDialog.setContentView(R.layout.dialog_actions);
            try {
                actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception ex) { }

            final ChipGroup chipLayout = actionDialog.findViewById(R.id.chipLayout);
            final Chip mainFolderChip = actionDialog.findViewById(R.id.mainFolderChip);
            final Chip passwordFolderChip = actionDialog.findViewById(R.id.passwordFolderChip);
            LinearLayout passwordContent = actionDialog.findViewById(R.id.passwordAccessContainer);
            passwordContent.setVisibility(View.GONE);
            final TextInputEditText textPassword = actionDialog.findViewById(R.id.folderEditBox1);
            final TextInputEditText textConfirmPassword = actionDialog.findViewById(R.id.folderEditBox2);
            final CheckBox encryptContent = actionDialog.findViewById(R.id.mode_folder_save_with_back);

            chipLayout.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ChipGroup chipGroup, int position) {
                    Chip chip = chipGroup.findViewById(position);

                    if ((chip == null)) return;

                    if (chip.isChecked()) {
                        if (position == R.id.passwordFolderChip) {
                            passwordContent.setVisibility(View.VISIBLE);
                            textPassword.requestFocus();
                            keyboard.showSoftInput(textPassword, InputMethodManager.SHOW_IMPLICIT);
                        } else if (position == R.id.mainFolderChip) {
                            passwordContent.setVisibility(View.GONE);
                            keyboard.hideSoftInputFromWindow(textPassword.getWindowToken(), 0);
                            keyboard.hideSoftInputFromWindow(textConfirmPassword.getWindowToken(), 0);
                        }
                    }
                }
            });

            AppUtils.AdBannerHelper.initDialogAd(actionDialog, this);

            ImageView actionClose = actionDialog.findViewById(R.id.dialog_close);
            actionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        actionDialog.dismiss();
                    } catch (Exception ex) { }
                }
            });

            MaterialButton saveService = actionDialog.findViewById(R.id.save_action);
            saveService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        if (passwordFolderChip.isChecked()) {
                            //Password Folder
                            if (textPassword.getText().toString().trim().length() < 4) {
                                AlertDialog passwordDialog = (AlertDialog) new MaterialAlertDialogBuilder(TaskNotesActivity.this).create();
                                passwordDialog.setTitle(getString(R.string.action_password));
                                passwordDialog.setMessage(getString(R.string.msg_validation_password));
                                passwordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        textPassword.requestFocus();
                                    }
                                });
                                passwordDialog.show();
                                return;
                            } else if (!textPassword.getText().toString().equals(textConfirmPassword.getText().toString())) {
                                AlertDialog passwordDialog = (AlertDialog) new MaterialAlertDialogBuilder(TaskNotesActivity.this).create();
                                passwordDialog.setTitle(getString(R.string.password_not_match));
                                passwordDialog.setMessage(getString(R.string.password_not_match));
                                passwordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        textConfirmPassword.requestFocus();
                                    }
                                });
                                passwordDialog.show();
                                return;
                            } else {
                                String uidNote = Utility.randomUuid();
                                String saltedPassword = Utility.md5Hex(textPassword.getText().toString().trim() + uidNote);
                                new FileCipher(TaskNotesActivity.this, saltedPassword);
                                for (TaskNotesDatabase.Note select : notes) {
                                    if (select.folderId == 1) continue;
                                    TaskNotesDatabase.Note copy = Utility.sanitizeNote(select);
                                    if (encryptContent.isChecked()) {
                                        copy.title = FileCipher.encrypt(copy.title);
                                        copy.fontSize = 1; //use this column to toggle encryption status of note.
                                    } else {
                                        copy.fontSize = 0; //use this column to toggle encryption status of note.
                                    }
                                    copy.content = FileCipher.encrypt(copy.content);
                                    try {
                                        copy.lastEditor = FileCipher.encrypt(copy.lastEditor);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    copy.folderId = 1;
                                    copy.favorite = 0; //un-favorite on lock.
                                    copy.lockPassword = saltedPassword;
                                    copy.attachmentUid = uidNote; //attachmentUid column used for storing salt.
                                    copy.saveChanges();
                                    try {
                                        Utility.rescheduleReminders(TaskNotesActivity.this, copy.id);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    clickCount++;
                                }
                                if (clickCount > 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.notes_updated_message), Toast.LENGTH_SHORT).show();
                                    reloadNotes(Utility.collectNotes(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
                                }
                                actionDialog.dismiss();
                            }
                        } else if (mainFolderChip.isChecked()) {
                            //Common Lock password
                            if (currentSettings.commonLockPasswordSet != 1) {
                                AlertDialog commonDialog = (AlertDialog) new MaterialAlertDialogBuilder(TaskNotesActivity.this).create();
                                commonDialog.setTitle(getString(R.string.action_common_password));
                                commonDialog.setMessage(getString(R.string.action_common_password_not_set));
                                commonDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent screen = new Intent(getApplicationContext(), settingsActivityNew.class);
                                        screen.putExtra("select_tab", "security");
                                        startActivityForResult(screen, 8);
                                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                                        actionDialog.dismiss();
                                    }
                                });
                                commonDialog.show();
                                actionDialog.dismiss();
                                return;
                            } else {
                                new FileCipher(TaskNotesActivity.this, currentSettings.commonLockPassword);
                                for (TaskNotesDatabase.Note select : notes) {
                                    if (select.folderId == 1) continue;
                                    TaskNotesDatabase.Note copy = Utility.sanitizeNote(select);
                                    if (encryptContent.isChecked()) {
                                        copy.title = FileCipher.encrypt(copy.title);
                                        copy.fontSize = 1; //use this column to toggle encryption status of note.
                                    } else {
                                        copy.fontSize = 0; //use this column to toggle encryption status of note.
                                    }
                                    copy.content = FileCipher.encrypt(copy.content);
                                    try {
                                        copy.lastEditor = FileCipher.encrypt(copy.lastEditor);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    copy.folderId = 1;
                                    copy.favorite = 1;
                                    copy.lockPassword = currentSettings.commonLockPassword;
                                    copy.attachmentUid = currentSettings.commonLockPasswordSalt;
                                    copy.saveChanges();
                                    try {
                                        Utility.rescheduleReminders(TaskNotesActivity.this, copy.id);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                    clickCount++;
                                }
                                if (clickCount > 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.notes_updated_message), Toast.LENGTH_SHORT).show();
                                    reloadNotes(Utility.collectNotes(notes), LoadNotesHelper.NoteChangeType.Removed_Multiple);
                                }
                                actionDialog.dismiss();
                            }
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });

            actionDialog.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        boolean find = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    find = true;
                    break;
                }
            }
        } catch (SecurityException secExp) {
            Utility.handleException(secExp);
        }
        return find;
    }

    private void runBackgroundTask() {
        try {
            VersionCheckTask task = new VersionCheckTask(getApplicationContext(), this);
            task.execute();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showFolderChooser() {
        try {
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            try {
                bottomSheetDialog.setContentView(R.layout.bottomsheet_move_folder);
            } catch (Exception ex) {
                /* suppress layout issue. */
            }

            try {
                if (bottomSheetDialog.getWindow() != null) {
                    bottomSheetDialog.getWindow().getAttributes().windowAnimations = R.style.BottomSheetDialog;
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            AppUtils.AdBannerHelper.initDialogAd(bottomSheetDialog, this);

            final Spinner listFolders = bottomSheetDialog.findViewById(R.id.local_folders);
            ImageView addFolder = bottomSheetDialog.findViewById(R.id.local_folder_add);
            addFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.showCategoryDialog(TaskNotesActivity.this, null, new SimpleCallback() {
                        @Override
                        public void onCompleted() {
                            items = noteDatabase.new GroupRow().getHierarchy();
                            NoteGroupAdapters.NoteItemAdapter dataAdapter = new NoteGroupAdapters.NoteItemAdapter(TaskNotesActivity.this, items);
                            listFolders.setAdapter(dataAdapter);
                        }
                    });
                }
            });
            try {
                listFolders.setBackgroundResource(R.drawable.simple_text_view_background);
            } catch (Exception ex) {
                Utility.applyGradientBackground(listFolders);
            }

            try {
                listFolders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int selectedItemPosition, long id) {
                        try {
                            ((TextView) adapter.getChildAt(0)).setTextColor(Utility.resolveThemeColor(TaskNotesActivity.this, R.attr.txtColorTitle));
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            int selPosition = -1;
            int currentId = currentNote.groupId2;
            String currentUid = currentNote.groupUid2;

            items = noteDatabase.new GroupRow().getHierarchy();
            NoteGroupAdapters.NoteItemAdapter dataAdapter = new NoteGroupAdapters.NoteItemAdapter(this, items);
            listFolders.setAdapter(dataAdapter);

            for (TaskNotesDatabase.GroupRow model : items) {
                ++selPosition;
                if (model.uid.equals(currentUid)) listFolders.setSelection(selPosition);
            }

            bottomSheetDialog.show();

            MaterialButton btnMoveFile = bottomSheetDialog.findViewById(R.id.btn_move_folder);
            btnMoveFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int selected = listFolders.getSelectedItemPosition();
                        if (selected >= 0) {
                            currentNote.groupId2 = items.get(selected).id;
                            currentNote.groupUid2 = items.get(selected).uid;
                            currentNote.saveChanges();
                            try {
                                if (items.get(selected).isExpanded == null || items.get(selected).isExpanded == 0) {
                                    items.get(selected).isExpanded = 1;
                                    items.get(selected).markLocallyChanged();
                                }
                                if (items.get(selected).groupLevel == 1) {
                                    TaskNotesDatabase.GroupRow parent = Utility.findFolderByName(items, items.get(selected).parentGroupUid);
                                    if (parent.isExpanded == null || parent.isExpanded == 0) {
                                        parent.isExpanded = 1;
                                        parent.markLocallyChanged();
                                    }
                                }
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                            reloadNotes(Utility.collectNoteList(currentNote.id), LoadNotesHelper.NoteChangeType.Updated, currentNote.id);
                            bottomSheetDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        // suppress
                    }
                }
            });

            ImageView btnClose = bottomSheetDialog.findViewById(R.id.dialog_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetDialog.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            exportNotes(false);
        } else {
            Toast.makeText(this, getString(R.string.access_denied_permission), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasStoragePermission(){
        final int REQUEST_CODE = 83;
        return PermissionHelper.checkStoragePermission(this, REQUEST_CODE);
    }

}
