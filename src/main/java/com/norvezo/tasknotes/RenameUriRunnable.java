/*
 * Does the same refresh as RenameFileRunnable after a Uri-based rename: notifyDataSetChanged so
 * the new name is drawn, then a smooth scroll to the renamed position.
 */
package com.norvezo.tasknotes;

class RenameUriRunnable implements Runnable
{
   final RenameClickListener listener;

   RenameUriRunnable(RenameClickListener listener)
   {
      this.listener = listener;
   }

   @Override
   public void run()
   {
      try
      {
         listener.adapter.notifyDataSetChanged();
         listener.listView.smoothScrollToPosition(listener.position);
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
}
