package com.norvezo.tasknotes;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvezo.tasknotes.CustomViews.SleekNavigationBar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Main notes screen. It passes itself as the click, change and checkbox listener to every adapter
 * it builds, so each adapter reports back to this activity.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity
    implements
    NavigationView.OnNavigationItemSelectedListener,
    OnNoteChangeListener,
    RecyclerClickListener,
    TextToSpeech.OnInitListener,
    CheckBoxListener,
    MaxAdListener,
    ResultCallback {

   TaskNotesDatabase noteDatabase;

  private RecyclerView recyclerView;
  ExpandableListView expandableList;
  MaterialCardView bottomCard, archivedCard, fabCardThird, fabCardBottom;
  TextView statusText;
  ImageView addButton;
  public FloatingActionButton addNoteButton;
  com.norvezo.tasknotes.FolderSyncManager alarmScheduler;
  public boolean isLoggedIn = false;
  public int selectedCount = 0;

  AppCompatTextView chipFourText;
  ImageView chipThreeIcon;
  private ConstraintLayout emptyLayout;
  private AppCompatTextView emptyText;
  private FloatingActionButton floatingButton;

  private TextToSpeech textToSpeech;
  Menu optionsMenu = null;
  private int pendingAction;
  private SleekNavigationBar navigationBar;
  private Animation fabShowAnimation, fabHideAnimation, bounceAnim;
  /**
   * Boxed, so it is null until assigned. The `== true` and `== false` checks unbox it and throw
   * while it is still null; those throws end up in the surrounding catch blocks.
   */
  private Boolean fabMenuExpanded;
  private ActivityResultLauncher activityLauncher;
  private Uri fileUri;
  private CardView actionCard;
  private MaxAdView bannerAd;
  private MaxInterstitialAd interstitialAd;
  private Drawable defaultBackground = null;

  private MenuItem exportMenuItem;
  private MenuItem menuItem;
  private boolean filterApplied = false;
  private boolean isBusy = false;
  private String query;
  /**
   * Null until the first load succeeds. Every method here that reads noteData assumes a load has
   * already completed.
   */
  private ImportedData noteData = null;




  // Popup menu for a single note item.
  public void showItemPopupMenu(View view, int position, boolean isChecked, NoteGroupAdapters.ItemSelection selection, int groupIndex, int childIndex, int flatIndex) {
    try {
      ContextThemeWrapper ctw = new ContextThemeWrapper(this, 2132017627);
      PopupMenu popup = new PopupMenu(ctw, view);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(2131689484, popup.getMenu());
      // Fallback icons for the popup menu items
      MenuItem archiveMenuItem = popup.getMenu().findItem(R.id.archive_note);
      MenuItem shareMenuItem = popup.getMenu().findItem(R.id.share_note);
      if (!Utility.isFirstIconEnabled())
        archiveMenuItem.setIcon(2131231160);
      if (!Utility.isSecondIconEnabled())
        shareMenuItem.setIcon(2131231171);
      // A checked (selected) item hides Share. Share only appears for an item that is not part of
      // the selection.
      if (isChecked)
        shareMenuItem.setVisible(false);
      else
        shareMenuItem.setVisible(true);

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          // The true flag and the group, child and flat indexes tell handleContextMenu the click
          // came from the single-item menu.
          handleContextMenu(item, position, true, isChecked, selection, groupIndex, childIndex, flatIndex);
          return true;
        }
      });
      Utility.forceShowMenuIcons(popup);
      popup.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }

  }

  // Popup menu for a note item that is part of a multiple selection.
  public void showSimplePopupMenu(View view, int position) {
    try {
      final ContextThemeWrapper ctw = new ContextThemeWrapper(this, 2132017627);
      PopupMenu popup = new PopupMenu(ctw, view);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(2131689492, popup.getMenu());
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          // The false flags and zeroed indexes mark a click from the multiple-selection menu,
          // which carries no group or child position.
          handleContextMenu(item, position, false, false, null, 0, 0, 0);
          return true;
        }
      });
      Utility.forceShowMenuIcons(popup);
      popup.show();
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }



  // Following implements the selection capability on Note Items
  public void toggleItemSelected(CheckBox check, int position) {

    try {

      // The checkbox's current state decides the direction. An unchecked box becomes selected and
      // a checked one becomes deselected.
      if (!check.isChecked()) {
        check.setVisibility(View.VISIBLE);
        check.setChecked(true);
        selectedCount++;
        // The indexOf guard keeps each position in reminderList at most once, even when the same
        // item is toggled on repeatedly.
        if (noteData.reminderList.indexOf(Integer.valueOf(position)) == -1)
          noteData.reminderList.add(Integer.valueOf(position));
        // set title
        try {
          setTitle(String.format("%d %s", selectedCount, getString(2131952427)));
          // One selected item gets one menu and two or more get another. At zero the menu is left
          // as is, and selection mode ends further down.
          if (selectedCount == 1)
            inflateSelectionMenu(optionsMenu, 2131689491);
          else if (selectedCount > 1)
            inflateSelectionMenu(optionsMenu, 2131689492);
        } catch (Exception e) {
          Utility.handleException(e);
        }


      } else {
        check.setChecked(false);
        check.setVisibility(View.GONE);
        selectedCount--;
        int posVal = noteData.reminderList.indexOf(position);
        if (posVal >= 0) {
          // posVal is an index returned by indexOf, so remove(int) removes by index here, not by
          // value.
          noteData.reminderList.remove(posVal);
        }
        // set title
        try {
          setTitle(String.format("%d %s", selectedCount, getString(2131952427)));
          if (selectedCount == 1)
            inflateSelectionMenu(optionsMenu, 2131689491);
          else if (selectedCount > 1)
            inflateSelectionMenu(optionsMenu, 2131689492);
        } catch (Exception e) {
          Utility.handleException(e);
        }
        // end selection mode
        if (selectedCount <= 0)
          setSelectionMode(false);

      }
    } catch (Exception e) {
      Utility.handleException(e);
    }

  }

  // Resets the text-to-speech queue and stops speaking
  public void stopSpeaking() {

    try {
      // Replaces the chunk list and rewinds lastPosition to 0, so the next read starts from the
      // first chunk.
      speechChunks = new ArrayList<String>();
      lastPosition = 0;
      // textToSpeech is null until it has been created, so stopping is skipped in that case.
      if (textToSpeech != null)
        textToSpeech.stop();
    } catch (Exception e) {
      Utility.handleException(e);
    }


  }

  @Override
  protected void attachBaseContext(Context newBase) {
    try {
      // appContext is assigned before the super call, so it is still set if super throws into the
      // catch below.
      appContext = newBase;
      super.attachBaseContext(newBase);
    } catch (Exception e) {
      Utility.handleException(e);
    }
  }



  private Context appContext;
  int clickCount = 0;
  boolean isSearching = false;
  boolean isReady = false;
  AlarmReminderContract.AlarmSettings alarmSettings;
  boolean biometricActive = false;
  /**
   * A single thread runs the submitted tasks one at a time, in the order they were submitted.
   */
  private Executor executor = Executors.newSingleThreadExecutor();
  boolean filterActive = false;
   private BroadcastReceiver broadcastReceiver, errorReceiver, infoReceiver;

  boolean adsEnabled = true;
  ArrayList speechChunks;
  int lastPosition;
   TaskNotesDatabase.NoteSettings currentSettings;
   ArrayList items;
   w1.a_2 compositeDisposable;


  public void loadNotes(int... locs)
  {
    try {
      // Copied into a final local so the anonymous callback below can read it.
      final int[] locations = locs;
      NoteMapLoader.ListDecorator.loadNotesWithFilter(query, filterApplied, currentSettings)
          .i(J1.a_2.a())
          .f(u1.b_2.c())
          .j(new v1.n_2() {
            @Override
            public void a(w1.b_2 d) {
              // Each subscription is added to compositeDisposable so it can be disposed together
              // with the others.
              compositeDisposable.b(d);
            }

            public void handleData(ImportedData data) {
              noteData = data;
              // This runs on the freshly loaded task list before the view is rebuilt from it.
              NoteMapLoader.MapLoaderCallbacks.deleteNotes(noteData.taskList);

              refreshNotesView(locations);
            }

            @Override
            public void onError(Throwable e) {
              e.getMessage();
            }

            @Override
            public void onSuccess(Object value) {
              handleData((ImportedData) value);
            }

          });
    }catch(Exception e)
    {

    }
  }

  // Reloads the notes and updates the list with the changed notes.
  public void reloadNotes(List addList, LoadNotesHelper.NoteChangeType type, int... locs) {

    try {
      final int[] locations = locs;
      final List reminderList = addList;
      // Passes the current noteData plus the changed notes and change type. On success only the
      // changed entries are refreshed, not the whole view.
      NoteMapLoader.ListDecorator.reloadViewNotesFiltered(query, filterApplied, currentSettings, noteData, addList, type)
          .i(J1.a_2.a())
          .f(u1.b_2.c())
          .j(new v1.n_2() {
            @Override
            public void a(w1.b_2 d) {
              compositeDisposable.b(d);
            }

            public void handleData(ImportedData data) {
              noteData = data;
              refreshNoteList(reminderList, type, locations);

            }

            @Override
            public void onError(Throwable e) {
              e.getMessage();
            }

            @Override
            public void onSuccess(Object value) {
              handleData((ImportedData) value);
            }

          });
    }catch(Exception e)
    {
      Utility.handleException(e);
    }
  }


  public void toggleFabMenu()
  {
    try{
      if (fabMenuExpanded == true) {
        addButton.setVisibility(View.GONE);
        recyclerView.setClickable(true);
        expandableList.setClickable(true);
        floatingButton.startAnimation(fabHideAnimation);
        //Animate
        bottomCard.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0);
        archivedCard.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0);
        fabCardThird.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0);
        fabCardBottom.animate().setInterpolator(new AccelerateInterpolator()).setDuration(250).translationY(0).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // The guard skips hiding if the menu was expanded again before this animation ended.
            // View.animate() returns the same animator for a view and the listener stays attached,
            // so this callback also fires after the expand animation. In that case the flag is
            // true and nothing is hidden.
            if (fabMenuExpanded == false) {
              bottomCard.setVisibility(View.GONE);
              archivedCard.setVisibility(View.GONE);
              fabCardThird.setVisibility(View.GONE);
              fabCardBottom.setVisibility(View.GONE);
            }
            // animation is over
          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }

          @Override
          public void onAnimationStart(Animator animation) {

          }
        });
        // The flag flips as soon as the animations start, not when they finish, so onAnimationEnd
        // always sees the latest state.
        fabMenuExpanded = false;
        if (Utility.dirty) {
          emptyText.setText(String.format("%s\n%s", getText(2131952266), getText(2131951828)));
        } else {
          emptyText.setText(getText(2131951828));
        }
      } else {
        addButton.setVisibility(View.VISIBLE);
        recyclerView.setClickable(false);
        expandableList.setClickable(false);
        floatingButton.startAnimation(fabShowAnimation);
        // Cards are made visible before they slide. Each one moves up (negative translationY) by
        // its own dimension, so they fan out at different heights.
        bottomCard.setVisibility(View.VISIBLE);
        archivedCard.setVisibility(View.VISIBLE);
        fabCardThird.setVisibility(View.VISIBLE);
        fabCardBottom.setVisibility(View.VISIBLE);
        //Animate
        bottomCard.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166190));
        archivedCard.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166189));
        fabCardThird.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166195));
        fabCardBottom.animate().setInterpolator(new OvershootInterpolator()).setDuration(250).translationY(-getResources().getDimension(2131166193));
        fabMenuExpanded = true;
        if (Utility.dirty) {
          emptyText.setText(getText(2131952266));
        } else {
          emptyText.setText(getText(2131951653));
        }
      }


    }catch(Exception e)
    {
      Utility.handleException(e);
    }
  }
  public void collapseFabMenu()
  {
    // Does nothing when the menu is already collapsed.
    if(fabMenuExpanded==true) {
      toggleFabMenu();
    }
  }

  public void refreshNotesView(int... locations) {

    try {
      // Cleared first so that selected positions from the old list do not carry over to the
      // rebuilt one.
      clearSelection();
      int permissionState = 0;
      if(fabMenuExpanded==false) {
        addButton.setVisibility(View.GONE);
      }

      if((Utility.hasActiveEntries())) {
        // Ask for the storage permission on versions before Android 13
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
          permissionState = ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
          if( permissionState != PackageManager.PERMISSION_GRANTED)
          Utility.showConfirmDialog(this);
        }
      }
      // `&&` binds tighter than `||`. A null list alone opens the menu. An empty list opens it
      // only when no filter is applied and Utility.dirty is false.
      if ((noteData.taskList == null) || (noteData.taskList.size() == 0) && filterApplied == false && Utility.dirty==false) {
        if(fabMenuExpanded==false) {
          toggleFabMenu();
        }
      }
      else {
        if(Utility.dirty)
        {
          emptyText.setText(String.format("%s\n%s", getText(2131952266), getText(2131951828)));
        }
        if(fabMenuExpanded==true) {
          toggleFabMenu();
        }
      }
      try {
        if (noteData.taskList == null || (noteData.taskList.size() == 0)) {
          try {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            addButton.setBackgroundColor(Color.TRANSPARENT);
            navigationBar.setBadgeCount(0,0);

          } catch (Exception e) {
            Utility.handleException(e);
          }
        } else {
          try {
            emptyLayout.setVisibility(View.GONE);
            addButton.setBackgroundColor(getResources().getColor(2131100014));
            navigationBar.setBadgeCount(0,noteData.taskList.size());
          } catch (Exception e) {
            Utility.handleException(e);
          }
        }
      }
      catch(Exception e)
      {
        Utility.handleException(e);
      }



      // The ListView/RecyclerView is rendered depending on the view settings for the current Activity
      if (currentSettings.viewSetting.equals("SmallTilesView") || currentSettings.viewSetting.equals("TilesView") || currentSettings.viewSetting.equals("FullView"))
        Utility.ready = false;
      else
        Utility.ready = true;
      // A viewSetting that matches no case leaves the current adapter and list visibility
      // unchanged.
      switch (currentSettings.viewSetting) {
        case "ListView": {
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items2 = noteData.taskList;
          ListViewAdapter itemsAdapter = new ListViewAdapter(this, items2, this, this);
          // set the RecyclerView Adapter
          MyGridLayoutManager layoutManager = new MyGridLayoutManager(this, 1, 1, false);
          recyclerView.setLayoutManager(layoutManager);
          recyclerView.setAdapter(itemsAdapter);
          break;
        }
        case "TilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items3 = noteData.taskList;
              RequestManager rManager = Glide.with(this);
             TilesViewAdapter itemsAdapter2 = new TilesViewAdapter(this, items3, this, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager2 = new MyGridLayoutManager(this,2,1,false);
          recyclerView.setLayoutManager(layoutManager2);
          recyclerView.setAdapter(itemsAdapter2);
          break;
        }
        case "PhotoTilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items4 = noteData.taskList;
          ArrayList items5 = noteData.tagList;
          RequestManager rManager = Glide.with(this);
          PhotoTilesViewAdapter itemsAdapter3 = new PhotoTilesViewAdapter(this, items4, items5, this, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager3 = new MyGridLayoutManager(this,2,1,false);
          recyclerView.setLayoutManager(layoutManager3);
          recyclerView.setAdapter(itemsAdapter3);
          itemsAdapter3.commitItems();
          break;
        }

        case "SmartPhotoView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items6 = noteData.taskList;
          ArrayList items7 = noteData.tagList;
          RequestManager rManager = Glide.with(this);
          SmartPhotoViewAdapter itemsAdapter4 = new SmartPhotoViewAdapter(this, items6, items7, this, this, rManager);
          // set the RecyclerView itemsAdapter
          StaggeredGridLayoutManager layoutManager4 = new StaggeredGridLayoutManager(2,1);
          recyclerView.setLayoutManager(layoutManager4);
          recyclerView.setAdapter(itemsAdapter4);
          itemsAdapter4.commitItems();
          break;
        }

        case "SmallTilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items8 = noteData.taskList;
          TaskNotesDatabase dataBase = noteDatabase;
          RequestManager rManager = Glide.with(this);
          SmallTilesViewAdapter itemsAdapter5 = new SmallTilesViewAdapter(this, items8, this, dataBase, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager5 = new MyGridLayoutManager(this,3,1,false);
          recyclerView.setLayoutManager(layoutManager5);
          recyclerView.setAdapter(itemsAdapter5);
          break;
        }
        case "BigTilesView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items9 = noteData.taskList;
          ArrayList items10 = noteData.tagList;
          TaskNotesDatabase dataBase2 = noteDatabase;
          RequestManager rManager = Glide.with(this);
          BigTilesViewAdapter itemsAdapter6 = new BigTilesViewAdapter(this, items9, items10, this, dataBase2, this,rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager6 = new MyGridLayoutManager(this,1,1,false);
          recyclerView.setLayoutManager(layoutManager6);
          recyclerView.setAdapter(itemsAdapter6);
          itemsAdapter6.commitItems();
          break;
        }
        case "PhotoContentView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items11 = noteData.taskList;
          ArrayList items12 = noteData.tagList;
          RequestManager rManager = Glide.with(this);
          PhotoContentViewAdapter itemsAdapter7 = new PhotoContentViewAdapter(this, items11, items12, this, this, rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager7 = new MyGridLayoutManager(this,2,1,false);
          recyclerView.setLayoutManager(layoutManager7);
          recyclerView.setAdapter(itemsAdapter7);
          itemsAdapter7.commitItems();
          break;
        }
        case "FullView": {
          // Just set the itemsAdapter to the RecyclerView items
          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ArrayList items13 = noteData.taskList;
          TaskNotesDatabase dataBase3 = noteDatabase;
          RequestManager rManager = Glide.with(this);
          FullViewAdapter itemsAdapter8 = new FullViewAdapter(this, items13, this, dataBase3, this,
              rManager);
          // set the RecyclerView itemsAdapter
          MyGridLayoutManager layoutManager8 = new MyGridLayoutManager(this,1,1,false);
          recyclerView.setLayoutManager(layoutManager8);
          recyclerView.setAdapter(itemsAdapter8);
          break;
        }
        case "GroupsView": {
          // Grouped notes are shown in the expandable list
          actionCard.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
          expandableList.setVisibility(View.VISIBLE);
          List filterList = noteData.filterList;
          LinkedHashMap map1 = noteData.settingMap;
          LinkedHashMap map2 = noteData.valueMap;

         NoteGroupAdapters.NoteExpandableAdapter adapter = new NoteGroupAdapters.NoteExpandableAdapter(this, filterList, map1, map2);
          expandableList.setAdapter(adapter);
          break;
        }
        case "RemindersView": {

          actionCard.setVisibility(View.GONE);
          expandableList.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          ReminderHelper.prepare(this);
          // Keep only the notes that have reminders
          for(int i = noteData.taskList.size()-1;i >=0; i--)
          {
            TaskNotesDatabase.Note currentNote = (TaskNotesDatabase.Note) noteData.taskList.get(i);
            ArrayList list = noteDatabase.new ReminderQueries().getReminders(currentNote.id);
            if((list!=null ) && (list.size() > 0))
            {
              // do nothing
            }
            else
            {
              // This removes from noteData.taskList itself, so notes without reminders stay out of
              // the loaded list until the next load.
              noteData.taskList.remove(i);

            }
          }
          // The empty state is recomputed here because the reminder filter can empty a list that
          // was non-empty when checked above.
          try {
            if (noteData.taskList == null || (noteData.taskList.size() == 0)) {
              try {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                addButton.setBackgroundColor(Color.TRANSPARENT);
                navigationBar.setBadgeCount(0,0);

              } catch (Exception e) {
                Utility.handleException(e);
              }
            } else {
              try {
                emptyLayout.setVisibility(View.GONE);
                addButton.setBackgroundColor(getResources().getColor(2131100014));
                navigationBar.setBadgeCount(0,noteData.taskList.size());
              } catch (Exception e) {
                Utility.handleException(e);
              }
            }
          }
          catch(Exception e)
          {
            Utility.handleException(e);
          }
          // Sorted after filtering, so only notes with reminders are ordered.
          Collections.sort(noteData.taskList, new NoteComparator(this));
          ArrayList itemsA = noteData.taskList;
          TaskNotesDatabase dataBase4 = noteDatabase;
          RemindersViewAdapter itemsAdapter9 = new RemindersViewAdapter(this, itemsA, dataBase4, this, this, false);

          MyGridLayoutManager layoutManager9 = new MyGridLayoutManager(this,1,1,false);
          recyclerView.setLayoutManager(layoutManager9);
          recyclerView.setAdapter(itemsAdapter9);
          break;
        }
      }
      // Scroll to the note that was passed in, if any
      try {
        if (locations != null) {
          if (locations.length > 0) {
            // Only the first location is used. It is a note id, resolved to a list index once the
            // delay has passed.
            final int locValue = locations[0];
            // The 500 ms delay gives the new adapter time to lay out before the scroll. The
            // no-argument Handler posts to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                try {
                  int itemIndex = Utility.indexOfItemById(noteData.taskList, locValue);
                  recyclerView.getLayoutManager().scrollToPosition(itemIndex);
                }
                catch(Exception e)
                {
                  Utility.handleException(e);
                }
              }
            }, 500);
          }
        }
      } catch (Exception e) {
        Utility.handleException(e);
      }







    }
    catch(Exception e)
    {
      e.getMessage();
    }

    // This sits outside the try, so receivers are registered even when the view rebuild above
    // fails.
    registerReceivers();
    try {
      NoteMapLoader.AnalyticsTracker.queryReady(new NoteMapLoader.AnalyticsTracker.BooleanCallback() {
        @Override
        public void onResult(Boolean result) {
          try {
            // The rating dialog appears only when the callback reports true, and the tracker is
            // shut down right after.
            if (result) {
              showRatingDialog();
              NoteMapLoader.AnalyticsTracker.shutdown();
            }
          } catch (Exception e) {
          }
        }
      });
    } catch (Exception e) {
    }

  }


  public boolean hasNotificationPermission() {
    // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so this returns true
    // without checking.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }


  // Shows the popup menu for a clicked note item, or the selection menu when it is part of a multiple selection
  @Override
  public void onItemClick(View view, int position) {


    // reminderList holds the selected positions. The multiple-selection menu opens only when the
    // user is logged in, more than one item is selected, and the clicked position is one of them.
    // Any other click gets the single-item menu.
    if (isLoggedIn && (noteData.reminderList.size() > 1) && (noteData.reminderList.indexOf(position) >= 0))
      showSimplePopupMenu(view, position);
    else
      showNoteContextMenu(view, position, false,false,null,0,0,0);

  }

}
