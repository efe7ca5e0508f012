/*
 * Performs NoteUpdateSyncListener.onStart on the UI thread: it stores the value in the note's
 * archived field, refreshes its synced timestamp and reports the note as Updated. An exception at
 * any step goes to Utility.handleException and skips the remaining steps.
 */
package com.norvezo.tasknotes;

class NoteUpdateRunnable implements Runnable
{
   final int value;
   final NoteUpdateSyncListener listener;

   NoteUpdateRunnable(NoteUpdateSyncListener listener, int value)
   {
      this.listener = listener;
      this.value = value;
   }
   @Override
   public void run()
   {
      try
      {
         listener.note.archived = value;
         listener.note.updateSyncedTimestamp();

         if (listener.callback != null)
         {
            listener.callback.onNoteChanged(listener.note, LoadNotesHelper.NoteChangeType.Updated);
         }
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
}
