package com.norvezo.tasknotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.norvezo.tasknotes.AnalyticsTracker;
import com.applovin.mediation.MaxAdListener;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import filter.TagFilterController;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import com.norvezo.tasknotes.NoteShareHelper;
import com.norvezo.tasknotes.Analytics;

public class TaskNotesActivity extends LocalizationAppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        OnNoteChangeListener,
        RecyclerClickListener,
        TextToSpeech.OnInitListener,
        ResultCallback,
        CheckBoxListener,
        MaxAdListener {

    AppCompatTextView chipOneText,checklistNoteLabel;
    private Context appContext;
    private SleekNavigationBar navigationBar;
    public boolean isLoggedIn = false;
    BiometricPrompt biometricPrompt = null;
    private Executor executor = Executors.newSingleThreadExecutor();
    public FloatingActionButton addNoteButton;
    boolean biometricActive = false;
    TaskNotesDatabase noteDatabase;
    TaskNotesDatabase.Settings2 currentSettings;
    private Boolean fabMenuExpanded;
    boolean filterActive = false;
    private boolean filterActive2 = false;
    int lastPosition = 0;
    private ImportedData noteData = null;
    private EditText searchEditText;
    private TagFilterController keyboardHelper;

    private final int maxLines;
    TextView statusText;
    private CardView actionCard;
    private FloatingActionButton floatingButton;
    ExpandableListView expandableList;
    private RecyclerView recyclerView;
    private HorizontalScrollView attachmentScroll;
    private LinearLayout attachmentContainer;
    private TaskNotesDatabase.Note currentNote;
    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver syncLogReceiver;

    private MenuItem menuItemFour, backupMenuItem, deleteNoteMenuItem, menuDeleteAction, menuCopyAction;
    ArrayList selectedNotes2;
    Handler uiHandler;
    private BiometricPrompt.AuthenticationCallback authCallback ;
    private Runnable pendingRunnable;
    private boolean hasPendingRefresh;

    /**
     * Every path returns true, including unknown ids, so the framework always treats the item as
     * handled and the result of super is ignored. Exceptions are passed to Utility.handleException
     * instead of propagating.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Speech is stopped and the add button hidden before any action. This step has its own
        // catch, so a failure here does not block the selected action.
        try{
            stopSpeaking();
            addNoteButton.hide();
        }catch(Exception e){
            Utility.handleException(e);
        }
        try{
            // In selection mode, collect the selected notes; the first one becomes the current note
            if (isLoggedIn){
                // attachmentList is rebuilt on every call from the positions in reminderList. For
                // example, reminderList [3, 0] gives attachmentList [taskList[3], taskList[0]],
                // and currentNote becomes taskList[3]: the first selected note, not the lowest
                // position. When isLoggedIn is false, both keep whatever earlier calls left in
                // them.
                noteData.attachmentList = new ArrayList();
                for (int i = 0; i < noteData.reminderList.size(); i++) {
                    // Each reminderList element is cast to int, so it must hold an Integer
                    // position inside taskList.
                    int index = (int) noteData.reminderList.get(i);
                    noteData.attachmentList.add((TaskNotesDatabase.Note)noteData.taskList.get(index));
                    if (i == 0) {
                        currentNote = (TaskNotesDatabase.Note)noteData.taskList.get(index);
                    }
                }
            }

            switch (item.getItemId()) {
                case 2131361847: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, ArchiveActivity.class);
                    int requestCode = Utility.statusDeleted;
                    safedkStartActivityForResult(this, intent, requestCode);
                    // The transition override must follow the start call to apply to it. Every
                    // forward navigation here uses the same animation pair.
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361850:
                    try{
                        setSelectionMode(false);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Both ids open the tag filter. A dirty search is closed first, and failures there
                // are ignored so the filter still opens. Search is shown only if it is not already
                // open, then the tag keyboard helper is toggled.
                case 2131361869:
                case 2131361870:
                    try{
                        if (Utility.dirty){
                            closeSearch(true);
                        }
                    }catch(Exception e){}
                    try{
                        if ( ! filterActive2)
                            showSearch();
                        keyboardHelper.toggle();
                        Analytics.logEvent("filter_by_tags");
                        AnalyticsTracker.compact();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // The selected folder is cleared before the shopping summary opens. Failures in
                // this case are ignored without being reported.
                case 2131361871:
                    try{
                        Utility.selectedFolder = "";
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ShoppingSummaryActivity.class);
                        int requestCode = 29;
                        safedkStartActivityForResult(this, intent, requestCode);
                        overridePendingTransition(2130771984, 2130771985);
                        addNoteButton.hide();
                    }catch(Exception e){}
                    return true;
                case 2131361872:
                    try{
                        Context context = getApplicationContext();
                        safedkStartActivity(this, new Intent(context, HelpUsTranslateActivity.class));
                        overridePendingTransition(2130771984, 2130771985);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361875:
                    try{
                        openImportPicker(null);
                        Analytics.logEvent("import_note");
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361876: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, LockedActivity.class);
                    int requestCode = Utility.fontSizeCode;
                    safedkStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                // This only acts while the floating menu is collapsed. An open filter is closed
                // first. A non-empty query resets with true and clears the text; an empty one
                // resets with false. The keyboard is then hidden, and filterActive2 is cleared
                // before the menu is toggled.
                case 2131361886:
                    if (!fabMenuExpanded){
                        if (filterActive2) {
                            if (!searchEditText.getText().toString().equals("")) {
                                resetFilters(true);
                                searchEditText.setText("");
                            } else {
                                resetFilters(false);
                            }
                            keyboardHelper.dismiss();
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            filterActive2 = false;
                        }
                        toggleFabMenu();
                    }
                    return true;
                case 2131361895:
                    try{
                        DrawerLayout drawer_layout = (DrawerLayout)findViewById(2131362363);
                        if (drawer_layout != null)
                            drawer_layout.K(GravityCompat.START);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Settings are reloaded from the database on each use: the first row of loadAll is
                // taken and also published to Utility.currentSettings. The lock methods are
                // checked in a fixed order: fingerprint, then password, then PIN, then pattern.
                // Only the first one equal to 1 is used. If none is set, the security tab of
                // settings opens instead.
                case 2131361896: {
                    TaskNotesDatabase database = noteDatabase;
                    TaskNotesDatabase.Settings2 settings = (TaskNotesDatabase.Settings2) database.new Settings2().loadAll().get(0);
                    currentSettings = settings;
                    Utility.currentSettings = settings;
                    if (settings.useFingerprintLock.intValue() == 1) {
                        // Before the fingerprint prompt, both list adapters are cleared and the
                        // floating button, action card and badges 0 and 2 are hidden or zeroed, so
                        // no notes stay on screen while authenticating.
                        closeSearch(false);
                        navigationBar.setSelectedItem(0);
                        biometricActive = true;
                        setupRecyclerView();
                        expandableList.setAdapter((ExpandableListAdapter) null);
                        recyclerView.setAdapter(null);
                        recyclerView.setVisibility(View.VISIBLE);
                        floatingButton.setVisibility(View.GONE);
                        actionCard.setVisibility(View.GONE);
                        navigationBar.setBadgeCount(0, 0);
                        navigationBar.setBadgeCount(2, 0);
                        // The prompt is built once and then reused. authCallback is read only at
                        // that moment, so assigning the field later does not reach an existing
                        // prompt. Callbacks run on the single-thread executor, not on the main
                        // thread.
                        if (biometricPrompt == null) {
                            Executor exec = executor;
                            BiometricPrompt.AuthenticationCallback callback = authCallback;
                            biometricPrompt = new BiometricPrompt(this, exec, callback);
                        }
                        BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
                        biometricPrompt.authenticate(promptInfo);
                        return true;
                    }
                    // The password and PIN paths open the same login screen and differ only in the
                    // isPIN extra and in the request code.
                    if (currentSettings.usePassword.intValue() == 1) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, loginActivity.class);
                        intent.putExtra("isPIN", false);
                        int requestCode = Utility.typeVideo;
                        safedkStartActivityForResult(this, intent, requestCode);
                        return true;
                    }
                    if (currentSettings.usePin.intValue() == 1) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, loginActivity.class);
                        intent.putExtra("isPIN", true);
                        int requestCode = Utility.checkedListCode;
                        safedkStartActivityForResult(this, intent, requestCode);
                        return true;
                    }
                    if (currentSettings.usePatternLock.intValue() == 1) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, patternLockActivity.class);
                        int requestCode = Utility.itemsPerPage;
                        safedkStartActivityForResult(this, intent, requestCode);
                        return true;
                    }
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, settingsActivityNew.class);
                    intent.putExtra("select_tab", "security");
                    int requestCode = 8;
                    safedkStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    AnalyticsTracker.compact();
                    return true;
                }
                // Request code 56 is shared with the direct purchase case, so the result code
                // alone does not tell the two upgrade types apart.
                case 2131361902:
                    try{
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ProfessionalVersionFeaturesActivity.class);
                        intent.putExtra("RemoveAds", true);
                        intent.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.ad_removal);
                        int requestCode = 56;
                        safedkStartActivityForResult(this, intent, requestCode);
                        overridePendingTransition(2130771984, 2130771985);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // This case toggles search: it opens search together with the tag keyboard helper
                // when search is closed, and hides search when it is open.
                case 2131361912:
                    try{
                        if (Utility.dirty){
                            closeSearch(true);
                        }
                    }catch(Exception e){}
                    try{
                        if (!filterActive2) {
                            showSearch();
                            keyboardHelper.toggle();
                        } else {
                            hideSearch();
                        }
                        AnalyticsTracker.compact();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                // Request code 8 is shared by the security, speech and general settings screens.
                // The speech tab stops speaking first.
                case 2131361913: {
                    stopSpeaking();
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, settingsActivityNew.class);
                    intent.putExtra("select_tab", "speech");
                    int requestCode = 8;
                    safedkStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361914: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, settingsActivityNew.class);
                    int requestCode = 8;
                    safedkStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361919:
                case 2131361920:
                    showSortOptions(this);
                    Analytics.logEvent("sort_settings");
                    AnalyticsTracker.compact();
                    return true;
                // When sync is unavailable, the sync screen opens instead of syncing.
                case 2131361922:
                    try{
                        if (!Utility.isSyncAvailable()) {
                            openSyncActivity();
                        }else{
                            syncAndContinue(true);
                        }
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361923:
                    openSyncActivity();
                    return true;
                case 2131361926: {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, trashActivity.class);
                    int requestCode = Utility.modeSix;
                    safedkStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    return true;
                }
                case 2131361931:
                case 2131361932:
                    try{
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ProfessionalVersionFeaturesActivity.class);
                        intent.putExtra("ProUpgrade", true);
                        intent.putExtra("pro_upgrade_type", Utility.pro_upgrade_type.direct_purchase);
                        int requestCode = 56;
                        safedkStartActivityForResult(this, intent, requestCode);
                        overridePendingTransition(2130771984, 2130771985);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131361933:
                case 2131361934:
                    showViewOptions(this);
                    Analytics.logEvent("view_settings");
                    AnalyticsTracker.compact();
                    return true;
                // Single-note actions work on currentNote, which in selection mode is the first
                // selected note. Batch actions below use attachmentList.
                case 2131362241:
                    pinNote(currentNote);
                    return true;
                case 2131362242:
                    deleteNotes(noteData.attachmentList);
                    return true;
                case 2131362248:
                    copyNoteToClipboard(currentNote);
                    return true;
                case 2131362250:
                    confirmDuplicateNote(currentNote, true);
                    return true;
                case 2131362251:
                    Utility.createNoteShortcut(this, currentNote);
                    AnalyticsTracker.compact();
                    return true;
                case 2131362253:
                    confirmDeleteNote();
                    return true;
                case 2131362254:
                    confirmDeleteSelectedNotes();
                    return true;
                // A non-blank title is trimmed and prepended to the body with a blank line. For
                // example, title " a " and text "b" give body "a\n\nb" and subject "a". Without a
                // title, only the text is shared.
                case 2131362261: {
                    String emailBody = currentNote.text;
                    String subject = currentNote.title;

                    if (subject != null && subject.trim().length() > 0) {
                        emailBody = currentNote.title.trim() + "\n\n" + emailBody;

                        Utility.emailNote(currentNote, emailBody, currentNote.title.trim(), this);
                    } else {
                        Utility.shareNote(currentNote, emailBody, this);
                    }

                    AnalyticsTracker.compact();
                    return true;
                }
                case 2131362262:
                    try{
                        Utility.shareNotes(noteData.attachmentList,this);
                        AnalyticsTracker.compact();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362263:
                    exportNotes();
                    AnalyticsTracker.compact();
                    return true;
                case 2131362265:
                    Utility.exportNote(this, this, currentNote, noteDatabase);
                    AnalyticsTracker.compact();
                    return true;
                case 2131362266:
                    Utility.exportItems(this, this, noteData.attachmentList, noteDatabase);
                    AnalyticsTracker.compact();
                    return true;
                // The single note is wrapped in a one-element list so it goes through the same
                // folder picker as a batch move.
                case 2131362277:
                    try{
                        ArrayList list = new ArrayList();
                        list.add(currentNote);
                        showFolderPickerDialog(list);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362278:
                    try{
                        showFolderPickerDialog(noteData.attachmentList);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362280:
                    lockNote();
                    AnalyticsTracker.compact();
                    return true;
                case 2131362281:
                    try{
                        lockNotes(noteData.attachmentList);
                        AnalyticsTracker.compact();
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    return true;
                case 2131362284:
                    toggleViewMode();
                    return true;
                case 2131362285:
                    showTagFilter();
                    return true;
                // Text and styleData are combined into a styled string for the PDF. compact runs
                // even when the export throws, because it sits outside the try.
                case 2131362286:
                    try{
                        NoteShareHelper export = new NoteShareHelper();
                        SpannableString styledNote = Utility.parseStyledText(currentNote.text, currentNote.styleData);
                        export.exportToPdf(this, appContext, currentNote, styledNote);
                    }catch(Exception e){
                        Utility.handleException(e);
                    }
                    AnalyticsTracker.compact();
                    return true;
                case 2131362287:
                    speakNote(currentNote);
                    return true;
                // The reminder screen gets both the numeric id and the uid of the note, and it is
                // started with request code 5.
                case 2131362288: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", currentNote.id);
                    bundle.putString("note_uid", currentNote.uid);
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, reminderActivity.class);
                    intent.putExtras(bundle);
                    int requestCode = 5;
                    safedkStartActivityForResult(this, intent, requestCode);
                    overridePendingTransition(2130771984, 2130771985);
                    AnalyticsTracker.compact();
                    return true;
                }
                // Uses the same title prefix rule as the email path, but always goes through
                // shareNoteText whether or not a title exists.
                case 2131362293: {
                    String sharedText = currentNote.text;

                    if (currentNote.title != null && currentNote.title.trim().length() > 0) {
                        sharedText = currentNote.title.trim() + "\n\n" + sharedText;
                    }
                    Utility.shareNoteText(currentNote, sharedText, this);
                    AnalyticsTracker.compact();
                    return true;
                }
                case 2131362297:
                    confirmTrashSelected();
                    return true;
                case 2131362298:
                    showDeleteNoteDialog();
                    return true;

                // Unknown ids are still reported as handled.
                default:
                    return true;
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        // Reached only after an exception has been handled above.
        return true;
    }


}
