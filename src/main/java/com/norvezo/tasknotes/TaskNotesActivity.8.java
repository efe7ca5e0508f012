package com.norvezo.tasknotes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Main notes list screen. It takes navigation, note change, list click, checkbox, text-to-speech,
 * update-check and ad callbacks.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {

    private RecyclerView recyclerView;
    private MenuItem deleteNoteMenuItem;
    private MenuItem menuShareAction;
    private MenuItem menuDeleteAction;
    TextView statusText;
    private EditText searchEditText;
    MaterialCardView bottomCard;
    MaterialCardView fabCardBottom;
    ImageView actionIcon;
    private HorizontalScrollView attachmentScroll;
    public FloatingActionButton addNoteButton;
    private LinearLayout containerLayout;
    TaskNotesDatabase.Settings2 currentSettings;
    public MaterialToolbar toolBar;
    ScreenModule.Controller screenController;
    private String query;
    FeatureModule.Controller featureController;
    TaskNotesDatabase noteDatabase;
    private TaskNotesDatabase.Note currentNote;
    private ActivityResultLauncher resultLauncher;
    private ConstraintLayout emptyLayout;
    private Context appContext;
    private MenuItem menuItemBackup;
    private MenuItem menuItemNetwork;
    private MenuItem menuItemRestore;
    private Animation fadeInAnimation;
    private MenuItem menuCopyAction;
    private Animation fabShowAnimation;
    private MenuItem exportMenuItem;
    private MenuItem importMenuItem;
    private MenuItem aboutMenuItem;
    ImageView emptyIcon;
    TextView headerText;
    private boolean launchEditor = false;
    int clickCount = 0;
    boolean isSearching = false;
    public boolean isLoggedIn = false;
    public int selectedCount = 0;
    Menu optionsMenu = null;
    private Drawable defaultBackground = null;
    /**
     * Runs one task at a time, in the order submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    boolean reverse = false;
    boolean adsEnabled = true;
    private boolean filterActive2 = false;
    private ImportedData noteData = null;
    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver syncLogReceiver;
    private boolean hasPendingRefresh;
    Handler uiHandler;
    ArrayList selectedNotes2;
    int lastPosition;

    /**
     * Refreshes one changed note while keeping the list's scroll position, then reschedules that
     * note's reminders.
     */
    @Override
    public void onNoteChanged(TaskNotesDatabase.Note mNote, LoadNotesHelper.NoteChangeType mChangeType) {
        //save last scroll position
        //Save The Recycler View Current Scroll Position Here Using onSaveInstanceState Method as shown below.
        Parcelable recyclerViewState = null;
        // Scroll state is taken before the reload because reloading refreshes the list contents.
        // If taking it fails, the state stays null and the restore below is skipped.
        try {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Only a plain update reloads the list. Other change types still get the scroll
            // restore and the reminder rescheduling.
            if (mChangeType == LoadNotesHelper.NoteChangeType.Updated) {
                List objs = Utility.findNotesById(mNote.id);
                reloadNotes(objs, mChangeType);
            }

            //restore scroll position
            if (recyclerViewState != null) {
                try {
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // Rescheduling runs for every change type and has its own try, so it cannot block the list
        // refresh. Its failures are ignored.
        try {
            //re-schedule reminder
            Utility.rescheduleReminders(this, mNote.id);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCheckChanged(CheckBox checkBox, int position) {
        if (checkBox.isChecked() == true) {
            // A checked box opens the full context menu only in selection mode with exactly one
            // item selected, and a simple popup otherwise. An unchecked box enters selection mode
            // and toggles the item.
            if (isLoggedIn && selectedCount == 1)
                showNoteContextMenu(checkBox, position, false, false, null, 0, 0, 0);
            else
                showSimplePopupMenu(checkBox, position);
        } else {
            setSelectionMode(true);
            toggleItemSelected(checkBox, position);
        }
    }

    /**
     * true enters selection mode and false leaves it. Leaving resets selectedCount to 0 and
     * restores the normal menu, title, toolbar style and navigation icon.
     */
    public void setSelectionMode(boolean isLoggedIn2) {
        this.isLoggedIn = isLoggedIn2;

        if (isLoggedIn2 == false) {
            selectedCount = 0;
            setMenuResource(optionsMenu, R.menu.options_menu);

            try {
                getSupportActionBar().y(null);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            try {
                if (defaultBackground != null)
                    toolBar.setNavigationIcon(defaultBackground);
            } catch (Exception ex) {
            }

            Utility.styleToolbar(this, toolBar);

            try {
                setTitle(getString(R.string.app_name));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            if (optionsMenu != null)
                MenuIconTinter.tintMenuIcons(this, optionsMenu, Utility.resolveThemeColor(this, R.attr.toolbarText));

            NoteMapLoader.ListDecorator.attachTo(this, recyclerView);

        } else {
            // The menu follows the count: 1 gives the single-note context menu, more than 1 gives
            // the multi-item menu, and 0 leaves the menu as it is.
            if (selectedCount == 1) {
                setMenuResource(optionsMenu, R.menu.context_menu);
            } else if (selectedCount > 1)
                setMenuResource(optionsMenu, R.menu.context_menu_items);

            //save default back icon
            try {
                // Saved only while still null. Once the icon is removed below, getNavigationIcon
                // would return null, so this guard keeps the original icon for restoring when
                // selection mode ends.
                if (defaultBackground == null)
                    defaultBackground = toolBar.getNavigationIcon();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            try {
                // The icon is removed only when one was saved, so leaving selection mode can
                // always put it back.
                if (defaultBackground != null)
                    toolBar.setNavigationIcon(null); // Remove back icon
            } catch (Exception ex) {

            }

            try {
                // With selectedCount 3 the title reads "3 " followed by the R.string.selected
                // text.
                setTitle(String.format("%d %s", selectedCount, getString(R.string.selected)));
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

        }
    }

    @Override
    public void onResult(boolean onlineVersionUpdated, boolean isOnline, String oldVersion, String newVersion) {
        try {
            // The result is ignored entirely unless the check on start is enabled.
            if (currentSettings.appUpdateCheckOnStart == 1) {//enabled
                // isSearching keeps the online flag. The "later" button of the update dialog
                // closes the activity when it is true.
                isSearching = isOnline;
                if (onlineVersionUpdated == true)
                    showConflictDialog(oldVersion, newVersion);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    /**
     * Returns true only when a last signed-in Google account exists. An exception counts as not
     * signed in.
     */
    public boolean isSignedIn() {
        try {
            GoogleSignInAccount googleAccount = null;
            googleAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            if (googleAccount != null) {
                return true;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return false;
    }

    /**
     * handleSingleItem selects the folder-list path, and selectMultiple then picks groupSelectItem
     * or noteData as the source. selectedChild 0 means a folder row and 1 means a note row.
     * Otherwise position indexes the flat note list.
     */
    public boolean handleContextMenu(android.view.MenuItem item2, int position, boolean handleSingleItem, boolean selectMultiple, NoteGroupAdapters.ItemSelection groupSelectItem, int selectedChild, int groupPosition, int selectedChild2) {


        try {

            TaskNotesDatabase.GroupRow group = null;
            List mOldIdList = null;
            List subFolders = null;

            if (handleSingleItem) {
                if (selectMultiple) {
                    if (selectedChild == 0) {
                        group = groupSelectItem.folder;
                        // The folder's note ids are read now, at menu time, and passed to
                        // confirmDeleteGroup with the subfolders.
                        mOldIdList = noteDatabase.new Note().getIdsByGroupUid(group.uid);
                    }

                    if (selectedChild == 1) {
                        currentNote = groupSelectItem.items.get(selectedChild2);
                    }
                } else {
                    if (selectedChild == 0) {
                        group = noteData.filterList.get(groupPosition);
                        subFolders = noteData.settingMap.get(noteData.filterList.get(groupPosition)).getSubFolders();
                        group = noteData.filterList.get(groupPosition);
                        mOldIdList = noteDatabase.new Note().getIdsByGroupUid(group.uid);
                    }

                    if (selectedChild == 1) {
                        NoteGroupAdapters.ChildSection childSection = noteData.settingMap.get(noteData.filterList.get(groupPosition));
                        int groupCount = childSection.getSubFolders().size();
                        // Child rows list the subfolders before the notes, so the note index is
                        // the child position minus the subfolder count. With 2 subfolders, child
                        // position 4 is note index 2.
                        currentNote = childSection.getNotes().get(selectedChild2 - groupCount);
                    }
                }

            } else {
                // position must be a valid index into taskList. If it is not, the outer catch
                // absorbs the error, no action runs, and true is still returned.
                currentNote = noteData.taskList.get(position);
                if (isLoggedIn) {
                    // collect the notes behind the selected positions
                    noteData.attachmentList = new ArrayList<>();
                    for (int i = 0; i < noteData.reminderList.size(); i++) {
                        int pos = noteData.reminderList.get(i);
                        noteData.attachmentList.add(noteData.taskList.get(pos));
                    }
                }
            }

            // group stays null unless a folder row was chosen, and currentNote keeps its earlier
            // value in that case. Folder actions rely on the folder path above, and note actions
            // on a note path.
            switch (item2.getItemId()) {
                case R.id.menuCopy:
                    copyNoteToClipboard(currentNote);
                    break;
                case 2131362242:
                    copyNotesToClipboard(noteData.attachmentList);
                    break;
                case R.id.menuChangeFolderColor:
                    if (!Utility.isProUser()) {
                        Utility.showProUpgrade(this, Utility.pro_upgrade_type.change_folder_color);
                    } else {
                        changeFolderColor(group);
                        NoteMapLoader.AnalyticsTracker.trackEvent();
                    }
                    break;
                case R.id.menuPin:
                    pinNote(currentNote);
                    break;
                case R.id.menuDuplicate:
                    confirmDuplicateNote(currentNote, false);
                    break;
                case R.id.menuShortcut:
                    Utility.createNoteShortcut(this, currentNote);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuSetPassword:
                    if (!Utility.isProPurchased()) {
                        Toast.makeText(this, String.format("%s %s", getString(R.string.pro_feature), getString(R.string.tap_to_upgrade)), Toast.LENGTH_LONG).show();
                        Utility.showDirectPurchase(this, Utility.pro_upgrade_type.direct_purchase);
                    } else
                        confirmNoteAction(group);
                    break;
                case R.id.menuDelete:
                    confirmDeleteNote();
                    break;
                case R.id.menuDeleteNotes:
                    confirmDeleteSelectedNotes();
                    break;
                case R.id.menuSendMail:
                    String text = currentNote.content;
                    String title = currentNote.title;
                    // A non-blank title is placed before the content with a blank line between,
                    // and the note goes out as mail with the trimmed title as subject. Title "
                    // Shopping " and content "milk" give "Shopping\n\nmilk". A blank title shares
                    // the content alone.
                    if (title != null && title.trim().length() > 0) {
                        text = currentNote.title.trim() + "\n\n" + text;
                        Utility.emailNote(currentNote, text, currentNote.title.trim(), this);
                    } else
                        Utility.shareNote(currentNote, text, this);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuSharedItems:
                    try {
                        Utility.shareNotes(this.noteData.attachmentList, this);
                        NoteMapLoader.AnalyticsTracker.trackEvent();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuExportApp:
                    exportNotes();
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuExportImage:
                    Utility.exportNoteAsImage(this, this, currentNote, noteDatabase);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuExportCsv:
                    Utility.exportItems(this, this, noteData.attachmentList, noteDatabase);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuDeleteGroup:
                    confirmDeleteGroup(group, mOldIdList, subFolders);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuUnlockFolderNote:
                    unlockFolder(group);
                    break;
                case R.id.menuInformation:
                    showFolderInfo(group);
                    break;
                case 2131362271:
                    lockFolder(group);
                    break;
                case 2131362272:
                    removeFolderLock(group);
                    break;
                case 2131362273:
                    pinFolder(group);
                    break;
                case 2131362274:
                    unpinFolder(group);
                    break;
                case R.id.menuRenameFolder:
                    showRenameDialog(group);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuTransferNote:
                    try {
                        ArrayList singleNote = new ArrayList<>();
                        singleNote.add(currentNote);
                        transferNotes(singleNote);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuTransfer:
                    try {
                        transferNotes(noteData.attachmentList);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuWidget:
                    try {
                        Utility.showWidgetTitle(this, currentNote.id);
                    } catch (Exception ex) {
                    }
                    break;
                case R.id.menuRecord:
                    startRecording();
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuShareSelectedItems:
                    try {
                        showNoteActionDialog(noteData.attachmentList);
                        NoteMapLoader.AnalyticsTracker.trackEvent();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    break;
                case R.id.menuStopRecord:
                    stopRecording();
                    break;
                case R.id.menuDeleteList:
                    confirmTrashSelected();
                    break;
                case R.id.menuExportItemsAsPdf:
                    try {
                        NoteShareHelper exportHelper = new NoteShareHelper();
                        android.text.SpannableString doc = Utility.parseStyledText(currentNote.content, currentNote.lastEditor);
                        exportHelper.exportToPdf(this, appContext, currentNote, doc);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }

                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuSpeak:
                    speakNote(currentNote);
                    break;
                case R.id.menuAddReminder:
                    // The reminder screen gets the note id and its group uid. It is opened with
                    // request code 5, the same code as the direct reminder path below.
                    android.os.Bundle remMap = new android.os.Bundle();
                    remMap.putInt("id", currentNote.id);
                    remMap.putString("note_uid", currentNote.groupUid);
                    android.content.Context context = getApplicationContext();
                    Intent intent = new Intent(context, reminderActivity.class);
                    intent.putExtras(remMap);
                    safedkStartActivityForResult(this, intent, 5);

                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuShare:
                    String docStr = currentNote.content;
                    // Same title prefix as the mail action, but the text is always shared, with or
                    // without a title.
                    if (currentNote.title != null && currentNote.title.trim().length() > 0) {
                        String noteTitle = currentNote.title.trim();
                        docStr = noteTitle + "\n\n" + docStr;
                    }

                    Utility.shareNoteText(currentNote, docStr, this);
                    NoteMapLoader.AnalyticsTracker.trackEvent();
                    break;
                case R.id.menuSelectAll:
                    selectAllNotes();
                    break;
                case 2131362298:
                    clearNoteSelection();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        // Always true, so the menu event counts as handled even when the action threw.
        return true;
    }

    @Override
    public void onCheckClicked(CheckBox checkBox, int position) {
        try {
            // Outside selection mode a tap opens the note, and inside it toggles the item's
            // selection.
            if (isLoggedIn == false) {

                collapseFabMenu();

                TaskNotesDatabase.Note priNote = noteData.taskList.get(position);
                Bundle remMap = new Bundle();
                remMap.putInt("id", priNote.id);
                //search txt
                try {
                    // The search text is forwarded only while the filter is active and the field
                    // is non-empty.
                    if (filterActive2 && searchEditText.getText().toString().length() > 0) {
                        String searchStr = searchEditText.getText().toString();
                        remMap.putString("searchStr", searchStr);
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                android.content.Context context = getApplicationContext();
                Intent intent = new Intent(context, NoteEditor.class);
                intent.putExtras(remMap);

                // notes with a direct reminder open the reminder screen instead of the editor
                boolean directReminder = false;
                try {
                    ArrayList<TaskNotesDatabase.Reminder> objs = noteDatabase.new Reminder().getByNoteId(priNote.id);
                    // Only the first stored reminder decides. If the lookup fails, directReminder
                    // stays false and the editor opens.
                    directReminder = objs.size() > 0 && objs.get(0).directReminder == 1;
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

                if (directReminder) {
                    android.os.Bundle remMap2 = new android.os.Bundle();
                    remMap2.putInt("id", priNote.id);
                    remMap2.putString("note_uid", priNote.groupUid);
                    remMap2.putInt("direct_reminder", 1);
                    android.content.Context context2 = getApplicationContext();
                    Intent intent2 = new Intent(context2, reminderActivity.class);
                    intent2.putExtras(remMap2);
                    safedkStartActivityForResult(this, intent2, 5);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                } else {
                    safedkStartActivityForResult(this, intent, Utility.editorRequestCode);
                }


                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                // Speech is stopped and the add button hidden as the list is left for the next
                // screen.
                stopSpeaking();
                addNoteButton.hide();
            } else {
                toggleItemSelected(checkBox, position);
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Relaunches with the same intent. The no-animation flag and the zero transitions on both
     * finish and start make the restart show no animation.
     */
    public void restartActivity() {
        try {
            Intent intent = getIntent();
            // Adding the flag changes the activity's own intent, so it stays on it after the
            // restart.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);

            safedkStartActivity(this, intent);
            overridePendingTransition(0, 0);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Same as onNoteChanged, but for a batch of notes.
     */
    @Override
    public void onNotesChanged(ArrayList notes, LoadNotesHelper.NoteChangeType mChangeType) {
        //save last scroll position
        //Save The Recycler View Current Scroll Position Here Using onSaveInstanceState Method as shown below.
        Parcelable recyclerViewState = null;
        try {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Only a multiple update reloads, using the ids of the changed notes. The scroll
            // restore and rescheduling run for any type.
            if (mChangeType == LoadNotesHelper.NoteChangeType.Updated_Multiple) {
                List idList = Utility.collectNoteIds(notes);
                reloadNotes(idList, mChangeType);
            }

            //restore scroll position
            if (recyclerViewState != null) {
                try {
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }

            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Every element is treated as a Note. The first failure ends the loop, so the notes
            // after it are not rescheduled.
            for (TaskNotesDatabase.Note priNote : (ArrayList<TaskNotesDatabase.Note>) notes) {
                //re-schedule reminder
                Utility.rescheduleReminders(this, priNote.id);

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Offers the update. The positive button opens the Play Store, "later" may close the activity,
     * and "never" stores settings that stop future checks.
     */
    public void showConflictDialog(String oldVersion, String newVersion) {
        try {
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.app_name) + " " + getString(R.string.update));
            builder.setMessage(String.format("%s %s\n%s %s", getString(R.string.update), newVersion, getString(R.string.current), oldVersion));
            builder.setIcon(R.mipmap.ic_launcher);
            // The dialog cannot be dismissed by back or an outside tap, so one of the three
            // buttons must be chosen.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    Utility.openPlayStore(TaskNotesActivity.this);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (isSearching) {
                        finish();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(getString(R.string.never), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Reads the first settings row. If the table is empty, the exception is
                        // caught and the dialog still closes.
                        currentSettings = (TaskNotesDatabase.Settings2) noteDatabase.new Settings2().loadAll().get(0);
                        currentSettings.appUpdateCheckOnStart = 0;
                        // Turns off the check on start and records "do not ask again". onResult
                        // above skips the dialog once the check value is 0.
                        currentSettings.appUpdateDoNotAskAgain = 1;
                        currentSettings.saveUpdated();
                        // The shared copy is replaced so later reads through Utility see the saved
                        // values.
                        Utility.currentSettings = currentSettings;
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    dialog.dismiss();
                }
            });

            builder.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

}
