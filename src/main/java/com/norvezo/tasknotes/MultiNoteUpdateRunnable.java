/*
 * Performs MultiNoteSyncListener.onStart on the UI thread: it passes the value to
 * Utility.setAllColor for the listener's notes and reports them as Updated_Multiple. Any exception
 * goes to Utility.handleException instead of propagating.
 */
package com.norvezo.tasknotes;

class MultiNoteUpdateRunnable implements Runnable
{
   final int value;
   final MultiNoteSyncListener listener;

   MultiNoteUpdateRunnable(MultiNoteSyncListener listener, int value)
   {
      this.listener = listener;
      this.value = value;
   }
   @Override
   public void run()
   {
      try
      {
         Utility.setAllColor(listener.notes, value);
         if (listener.callback != null)
         {
            listener.callback.onNotesChanged(listener.notes, LoadNotesHelper.NoteChangeType.Updated_Multiple);
         }
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
}
