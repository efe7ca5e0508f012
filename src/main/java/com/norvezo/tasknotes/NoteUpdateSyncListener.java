/*
 * Applies each SyncListener event to one note by writing one field, calling updateSyncedTimestamp,
 * and then reporting the note as Updated. onMessage sets font, onSuccess sets noteIcon, onError
 * sets deleted, onSelect sets fontColor, and onItems sets groupId2 and groupUid2. onStart hands
 * the archived update to NoteUpdateRunnable on the UI thread.
 */
package com.norvezo.tasknotes;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

class NoteUpdateSyncListener implements SyncListener
{
   final TaskNotesDatabase.Note note;
   final OnNoteChangeListener callback;
   final AppCompatActivity activity;

   NoteUpdateSyncListener(TaskNotesDatabase.Note note, OnNoteChangeListener callback, AppCompatActivity activity)
   {
      this.note = note;
      this.callback = callback;
      this.activity = activity;
   }

   @Override
   public void onMessage(String onNameSelected)
   {
      note.font = onNameSelected;
      note.updateSyncedTimestamp();
      if (callback != null)
      {
         callback.onNoteChanged(note, LoadNotesHelper.NoteChangeType.Updated);
      }
   }

   @Override
   public void onStart(int value)
   {
      try
      {
         activity.runOnUiThread(new NoteUpdateRunnable(this, value));
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
   @Override
   public void onSuccess(int value)
   {
      note.noteIcon = value;
      note.updateSyncedTimestamp();
      if (callback != null)
      {
         callback.onNoteChanged(note, LoadNotesHelper.NoteChangeType.Updated);
      }
   }

   /**
    * Unlike the multi-note listener, onDone neither changes the note nor reports it.
    */
   @Override
   public void onDone() {}

   @Override
   public void onError(int value)
   {
      note.deleted = value;
      note.updateSyncedTimestamp();
      if (callback != null)
      {
         callback.onNoteChanged(note, LoadNotesHelper.NoteChangeType.Updated);
      }
   }

   @Override
   public void onItems(ArrayList groups, TaskNotesDatabase.GroupRow group, int group_id, String group_uid, int position)
   {
      // The group fields and the timestamp are written before the try, so they stay set even when
      // expanding the groups fails.
      note.groupId2 = group_id;
      note.groupUid2 = group_uid;
      note.updateSyncedTimestamp();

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
            // The parent is looked up by parentGroupUid in the same list the spinner showed. An
            // exception there is handled below, and the note is still reported.
            TaskNotesDatabase.GroupRow parentFolder = Utility.findFolderByName(groups, group.parentGroupUid);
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
         callback.onNoteChanged(note, LoadNotesHelper.NoteChangeType.Updated);
      }
   }

   @Override
   public void onSelect(int value)
   {
      note.fontColor = value;
      note.updateSyncedTimestamp();
      if (callback != null)
      {
         callback.onNoteChanged(note, LoadNotesHelper.NoteChangeType.Updated);
      }
   }
}
