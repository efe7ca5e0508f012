package com.norvezo.tasknotes;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.norvezo.tasknotes.sync.enums.SyncBroadcastLogType;
import com.norvezo.tasknotes.sync.models.SyncBroadcastLogItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskNotesActivity extends LocalizationAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener , OnNoteChangeListener, RecyclerClickListener, TextToSpeech.OnInitListener, ResultCallback, CheckBoxListener, MaxAdListener {
    private RecyclerView recyclerView;
    public FloatingActionButton floatingActionButton;
    TaskNotesDatabase.Settings2 settingsObject;
    ImageView loadingImage;
    ProgressBar progressBar;
    CardView syncCardView;
    private boolean isReady = false;
    int counter = 0;
    boolean isChanged = false;
    boolean isHandled = false;
    public int currentIndex = 0;
    Menu menuItem = null;

    private Boolean isFabCollapsed;
    private SleekNavigationBar navigationView;
    private Drawable iconDrawable = null;
    private Executor executor = Executors.newSingleThreadExecutor();

    ArrayList indexTable;
    ExpandableListView expandableList;
    private CardView cardView;
    TextView statusText;

    private ConstraintLayout noteLayoutView;
    private AppCompatTextView noteView;
    private HorizontalScrollView actionScrollView;
    boolean filterActive = false;
    boolean ads =true;

    private BroadcastReceiver infoReceiver;
    private MenuItem menuItem5;

    private MaxInterstitialAd maxInterstitialAd;

    private int pendingAction;
    private boolean filterActive2 = false;
    private ImportedData notesData = null;
    private MaxAdView bannerAd;

    SyncIndicator.ProgressAnimator progressAnimator;

    /**
     * Met à jour la barre de progression des pièces jointes (download / upload).
     *
     * @param total   le nombre total d’éléments (valeur max)
     * @param current le compteur courant
     */
    private void updateAttachmentProgress(int total, int current) {
        try {
            // The max is set only when the bar goes from GONE to VISIBLE. A bar that is already
            // visible keeps its earlier max, and a new total is ignored until the bar is hidden
            // again. For example, total 5 and current 2 shows 2 of 5.
            if (progressBar != null && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setMax(total);
            }
            progressBar.setProgress(current);
        }catch (Exception exception)
        {
            Utility.handleException(exception);
        }

    }

    /**
     * Traite un événement de log de synchronisation (SyncBroadcastLogItem)
     * et met à jour la carte de statut et la barre de progression.
     *
     * @param item le message de log
     */
    private void handleSyncLog(SyncBroadcastLogItem item)
            {
                try {
                    // Items with no type or message are dropped without touching the card, the bar
                    // or the status text.
                    if (item == null || item.getType() == null || item.getMessage() == null) {
                        return;
                    }

            SyncBroadcastLogType type = item.getType();
            String message = item.getMessage();

            // These types end the sync (or write the progress file when it ends), so the loading
            // state is cleared and the method returns before the status card is shown or its text
            // is replaced.
            if (type == SyncBroadcastLogType.SyncEnd_Success ||
                    type == SyncBroadcastLogType.Sync_WrittenSyncProgressFileOnSyncEnd ||
                    type == SyncBroadcastLogType.Sync_WrittenSyncProgressFileOnRestorePreviousProgress ||
                    type == SyncBroadcastLogType.SyncEnd_Error_LoginFailed ||
                    type == SyncBroadcastLogType.SyncEnd_Error_SyncAlreadyInProgress||
                    type == SyncBroadcastLogType.SyncEnd_Error_AlreadySyncedNoNewData||
                    type == SyncBroadcastLogType.SyncEnd_Error_SyncRepoDbVersionHigher||
                    type == SyncBroadcastLogType.SyncEnd_Error_StoppedByUser||
                    type == SyncBroadcastLogType.SyncEnd_Error_OtherError)
            {
                hideLoading();
                updateViewModeButtons();
                return;
            }

            // Every type that gets here counts as an ongoing sync, so the animator runs and the
            // status card is made visible before the text is set.
            if (progressAnimator != null) {
                progressAnimator.start();
            }
            if (syncCardView.getVisibility()!=View.VISIBLE) {
                syncCardView.setVisibility(View.VISIBLE);
            }
            // The status text comes from the type alone. It is built before the switch and applied
            // after it, so every case gets the same text update.
            String remainingFile = Utility.buildStatusText(getApplicationContext(),type);

            switch (type) {
                case Sync_AttachmentUploadInitiate_WithCount:
                    int count = item.getTotal();
                    // A new batch of attachments starts here. The total arrives in getTotal;
                    // getCount is not used.
                    showProgress(count);
                    break;
                case Sync_AttachmentUploaded:
                    int current = item.getCount();
                    int totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case FolderCreated:
                case FolderFound:
                case Sync_NotInProgress:
                case Sync_WrittenSyncProgressFile:
                case Sync_WrittenSyncProgressFileOnTimeout:
                case Sync_WrittenSyncProgressFileOnRestorePreviousProgress:
                case Sync_StartingFirstSync:
                case Sync_StartingNormalSync:
                    // These stages carry no per-attachment progress, so the bar is hidden. This
                    // also makes the next initiate event go through the GONE-to-VISIBLE path that
                    // resets the max.
                    progressBar.setVisibility(View.GONE);

                    break;
                case Sync_Error_AttachmentUploadFailed:
                    // A failed upload still advances the counter, so the bar reaches its total
                    // even when some attachments fail.
                    current = item.getCount();
                    totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case Sync_AllAttachmentUploadsAreProcessed:
                    progressBar.setVisibility(View.GONE);
                    break;
                case Sync_AttachmentDownloadInitiate_WithCount:
                    count = item.getTotal();
                    showProgress(count);
                    break;
                case Sync_AttachmentDownloaded:
                    current = item.getCount();
                    totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case Sync_Error_AttachmentDownloadFailed:
                    // A failed download is counted the same way as a successful one.
                    current = item.getCount();
                    totalCount=item.getTotal();
                    updateAttachmentProgress(totalCount,current);
                    break;
                case Sync_AllAttachmentDownloadsAreProcessed:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:break;
            }
            statusText.setText(remainingFile);

                } catch (Exception e) {
                    Utility.handleException(e);
                }
            }


    /**
     * Rafraîchit la liste de notes selon le mode d’affichage
     * et les changements signalés par un NoteChangeType.
     */

    public void refreshNoteList(List list, LoadNotesHelper.NoteChangeType type, int... id) {
        try {
            // The selection is cleared first because the notes behind any selected rows may be
            // replaced below.
            this.clearSelection();
            this.loadingImage.setVisibility(View.GONE);

            if (Utility.hasActiveEntries()) {
                // The storage prompt only applies below API 33, and only when there are active
                // entries and WRITE_EXTERNAL_STORAGE is not granted.
                if (Build.VERSION.SDK_INT < 33) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        {
                            Utility.showConfirmDialog(this);
                        }
                    }
                }
            }
            // The FAB menu is expanded when there are notes, or when filterActive2 is set even
            // though the filtered list is empty. It is collapsed only when the list is empty or
            // null and no such filter is set. toggleFabMenu is only called when the current state
            // differs.
            if (notesData.taskList!=null && (notesData.taskList.size() != 0 || filterActive2 == true)) {
                if (isFabCollapsed)
                    toggleFabMenu();
            } else {
                if (isFabCollapsed==false)
                    toggleFabMenu();
            }
            try {
                // A null or empty list shows the empty-note view and sets the badge to 0.
                // Otherwise the badge shows the number of notes.
                if (notesData.taskList==null || notesData.taskList.size() == 0) {
                    try {
                        noteLayoutView.setVisibility(View.VISIBLE);
                        noteView.setVisibility(View.VISIBLE);
                        this.loadingImage.setBackgroundColor(0);
                        navigationView.setBadgeCount(0,0);
                    }catch(Exception exception)
                    {
                        Utility.handleException(exception);
                    }
                } else {
                    try {
                        noteLayoutView.setVisibility(View.GONE);
                        this.loadingImage.setBackgroundColor(getResources().getColor(R.color.roundselectedgreen));
                        navigationView.setBadgeCount(0,notesData.taskList.size());
                    }catch (Exception exception)
                    {
                        Utility.handleException(exception);
                    }

                }
            }catch(Exception exception)
            {
                Utility.handleException(exception);
            }


            // Utility.ready is false only for the three view names listed here. Every other value,
            // including unknown ones, sets it to true.
            if(settingsObject.viewSetting.equals("SmallTilesView") || settingsObject.viewSetting.equals("TilesView") || settingsObject.viewSetting.equals("FullView") )
                Utility.ready = false;
            else
                Utility.ready = true;

            // Each case casts the RecyclerView adapter to the type that belongs to that view. If
            // the installed adapter is of another type, a ClassCastException reaches the outer
            // catch, the scroll step is skipped, and finishRefresh still runs.
            switch (settingsObject.viewSetting) {
                case "ListView":

                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter5 listAdapter = (NoteListAdapter5) this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.replaceNotes(notesData.taskList, list, type);
                        // postChanges is given the index table computed earlier for this list. The
                        // photo and tag views below pass notes and tags straight to their adapters
                        // and do not call it.
                        LoadNotesHelper.postChanges(this.recyclerView, listAdapter,type,notesData.indexTable,false);

                    }
                    break;

                case "TilesView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter11 bAdapter = (NoteListAdapter11) this.recyclerView.getAdapter();
                    if (bAdapter != null) {
                        bAdapter.updateNotes(notesData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, bAdapter,type,notesData.indexTable,false);

                    }
                    break;

                case "SmartPhotoView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter10 noteListAdapter9 = (NoteListAdapter10) this.recyclerView.getAdapter();
                    List tagList2 = notesData.tagList;
                    if (noteListAdapter9!=null)
                        noteListAdapter9.updateNotesAndTags(notesData.taskList, tagList2, list, type);

                    break;

                case "PhotoTilesView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter7 photoAdapter = (NoteListAdapter7) this.recyclerView.getAdapter();
                    List tagList = notesData.tagList;
                    if (photoAdapter != null) {
                        photoAdapter.updateNotesAndTags(notesData.taskList, tagList, list, type);
                    }
                    break;

                case "BigTilesView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter4 bigAdapter = (NoteListAdapter4) this.recyclerView.getAdapter();
                    List bigTags = notesData.tagList;
                    if (bigAdapter != null) {
                        bigAdapter.updateNotesAndTags(notesData.taskList, bigTags, list, type);
                    }
                    break;

                case "SmallTilesView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter9 commonAdapter = (NoteListAdapter9) this.recyclerView.getAdapter();
                    if (commonAdapter != null) {
                        commonAdapter.updateNotes(notesData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, commonAdapter,type,notesData.indexTable,false);

                    }
                    break;

                case "RemindersView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);
                    // Reminders are updated before the list is filtered and re-sorted.
                    ReminderHelper.updateReminders(this);

                    // Retire les notes dont displayMode vaut 0
                    for (int t = notesData.taskList.size()-1;t>=0;t--)
                    {
                        if (((TaskNotesDatabase.Note) notesData.taskList.get(t)).displayMode.intValue()==0)
                            notesData.taskList.remove(t);
                    }

                    try {
                        // The empty state is checked again here because the filter above may have
                        // emptied a list that was non-empty before.
                        if (notesData.taskList==null || notesData.taskList.size() == 0) {
                            try {
                                noteLayoutView.setVisibility(View.VISIBLE);
                                noteView.setVisibility(View.VISIBLE);
                                this.loadingImage.setBackgroundColor(0);
                                navigationView.setBadgeCount(0,0);
                            }catch(Exception exception)
                            {
                                Utility.handleException(exception);
                            }
                        } else {
                            try {
                                noteLayoutView.setVisibility(View.GONE);
                                this.loadingImage.setBackgroundColor(getResources().getColor(R.color.roundselectedgreen));
                                navigationView.setBadgeCount(0,notesData.taskList.size());
                            }catch (Exception exception)
                            {
                                Utility.handleException(exception);
                            }

                        }
                    }catch(Exception exception)
                    {
                        Utility.handleException(exception);
                    }
                    // The list is sorted before computeChanges so that the changes and the new
                    // index table follow the order the reminders adapter shows. The old index
                    // table is cleared because it matched the unsorted list.
                    Collections.sort(notesData.taskList, new NoteComparator(this));
                    notesData.indexTable=null;

                    // computeChanges returns the notesData object used from here on, including for
                    // the delayed scroll.
                    notesData=LoadNotesHelper.computeChanges(type,notesData,list);

                    NoteListAdapter8 customAdapter = (NoteListAdapter8) this.recyclerView.getAdapter();
                    if (customAdapter != null) {
                        customAdapter.updateNotes(notesData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, customAdapter,type,notesData.indexTable,false);
                    }
                    break;

                case "PhotoContentView":
                    // This view is the only one that leaves cardView as it was.
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    NoteListAdapter6 photo2Adapter = (NoteListAdapter6) this.recyclerView.getAdapter();
                    List tagList4 = notesData.tagList;
                    if (photo2Adapter != null) {
                        photo2Adapter.updateNotesAndTags(notesData.taskList, tagList4, list, type);
                    }
                    break;

                case "FullView":
                    this.cardView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                    FullViewAdapter fullViewAdapter = (FullViewAdapter) this.recyclerView.getAdapter();
                    if (fullViewAdapter != null) {
                        fullViewAdapter.updateNotes(notesData.taskList, list, type);
                        LoadNotesHelper.postChanges(this.recyclerView, fullViewAdapter,type,notesData.indexTable,false);

                    }
                    break;

                case "GroupsView":
                    this.cardView.setVisibility(View.VISIBLE);
                    this.recyclerView.setVisibility(View.GONE);
                    this.expandableList.setVisibility(View.VISIBLE);

                    // A new expandable adapter is built on every refresh from the filter list and
                    // the two maps. The RecyclerView is hidden instead.
                    NoteGroupAdapters.NoteExpandableAdapter expandableAdapter = new NoteGroupAdapters.NoteExpandableAdapter(this, notesData.filterList, notesData.settingMap, notesData.valueMap);
                    this.expandableList.setAdapter(expandableAdapter);
                    break;


                default:
                    break;
            }


            // A multi-note update restores the stored scroll position. A negative value means no
            // scroll.
            if(type== LoadNotesHelper.NoteChangeType.Updated_Multiple)
            {
                try {
                    int scrollPosition = notesData.indexTable.scrollPosition;
                    if (scrollPosition >= 0) {
                        // The scroll is delayed by 500 ms so it runs after the adapter has applied
                        // the changes. For example, scrollPosition 12 scrolls to row 12 half a
                        // second later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    recyclerView.getLayoutManager().scrollToPosition(scrollPosition);

                                } catch (Exception e) {
                                    Utility.handleException(e);
                                }
                            }
                        }, 500);


                    }
                }catch (Exception exception)
                {
                    Utility.handleException(exception);
                }

            }
            else
            {
                try{
                    // Only the first id is used. The index is looked up when the delayed task
                    // runs, so it reflects the list as it is at that moment.
                    if(id!=null && id.length>0)
                    {
                        int noteId = id[0];
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{

                                    int index = Utility.indexOfItemById(notesData.taskList,noteId);
                                    recyclerView.getLayoutManager().scrollToPosition(index);

                                }catch(Exception exception){
                                    Utility.handleException(exception);
                                }
                            }
                        },500);
                    }
                }catch (Exception exception)
                {
                    Utility.handleException(exception);

                }

            }

        }
        catch(Exception exception)
        {
            exception.getMessage();

        }
        // This runs whether or not the refresh above threw, because the outer catch handles every
        // exception.
        finishRefresh();
        try {
            NoteMapLoader.AnalyticsTracker.queryReady(new NoteMapLoader.AnalyticsTracker.BooleanCallback() {
                @Override
                public void onResult(Boolean ready) {
                    try{
                    if (ready)
                        {
                            // The tracker is shut down only after the rating dialog has been shown
                            // for a ready result. A false result leaves it running.
                            showRatingDialog();
                            NoteMapLoader.AnalyticsTracker.shutdown();
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                }
            });
        } catch (Exception e) {
        }

    }
}
