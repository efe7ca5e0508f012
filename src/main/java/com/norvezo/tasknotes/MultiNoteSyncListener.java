/*
 * Applies each SyncListener event to a whole list of notes. Every handler passes the value to a
 * Utility.setAll helper for the list, then reports the list to the OnNoteChangeListener as
 * Updated_Multiple. onStart differs by going through MultiNoteUpdateRunnable on the UI thread,
 * onDone only reports, and onItems also expands the chosen group and, for a level-1 group, its
 * parent.
 */
package com.norvezo.tasknotes;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

class MultiNoteSyncListener implements SyncListener
{
   final ArrayList notes;
   final OnNoteChangeListener callback;
   final AppCompatActivity activity;

   MultiNoteSyncListener(ArrayList notes, OnNoteChangeListener callback, AppCompatActivity activity)
   {
      this.notes = notes;
      this.callback = callback;
      this.activity = activity;
   }

   @Override
   public void onMessage(String onNameSelected)
   {
      Utility.setAllText(notes, onNameSelected);
      if (callback != null)
      {
         callback.onNotesChanged(notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
      }
   }

   @Override
   public void onStart(int value)
   {
      try
      {
         // runOnUiThread runs the runnable at once when already on the UI thread and queues it
         // otherwise. A failure to post goes to Utility.handleException, and nothing is reported.
         activity.runOnUiThread(new MultiNoteUpdateRunnable(this, value));
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
   @Override
   public void onSuccess(int value)
   {
      Utility.setAllLevel(notes, value);
      if (callback != null)
      {
         callback.onNotesChanged(notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
      }
   }

   @Override
   public void onDone()
   {
      if (callback != null)
      {
         callback.onNotesChanged(notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
      }
   }

   @Override
   public void onError(int value)
   {
      Utility.setAllFlag(notes, value);
      if (callback != null)
      {
         callback.onNotesChanged(notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
      }
   }

   @Override
   public void onItems(ArrayList groups, TaskNotesDatabase.GroupRow group, int group_id, String group_uid, int position)
   {
      // This runs outside the try below, so an exception here skips the group expansion and the
      // report.
      Utility.setAllSchedule(notes, group_id, group_uid);
      try
      {
         // Expand the selected group
         if (group.isExpanded == null || group.isExpanded == 0)
         {
            group.isExpanded = 1;
            group.markLocallyChanged();
         }
         // For a subgroup, expand its parent group as well
         if (group.groupLevel == 1)
         {
            TaskNotesDatabase.GroupRow parentFolder = Utility.findFolderByName(groups, group.parentGroupUid);
            // An exception from the parent lookup or from using its result lands in the catch, and
            // the notes are still reported afterwards.
            if (parentFolder.isExpanded == null || parentFolder.isExpanded == 0)
            {
               parentFolder.isExpanded = 1;
               parentFolder.markLocallyChanged();
            }
         }
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
      if (callback != null)
      {
         callback.onNotesChanged(notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
      }
   }

   @Override
   public void onSelect(int value)
   {
      Utility.setAllPriority(notes, value);
      if (callback != null)
      {
         callback.onNotesChanged(notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
      }
   }
}
