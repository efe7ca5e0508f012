/*
 * Reports the size value stored at a tapped position to the callback.
 */
package com.norvezo.tasknotes;

class SizeItemRunnable implements Runnable
{
   final int position;
   final SizeItemClickListener listener;

   SizeItemRunnable(SizeItemClickListener listener, int position)
   {
      this.listener = listener;
      this.position = position;
   }

   @Override
   public void run()
   {
      try
      {
         if (listener.callback != null)
         {
            // Sends the adapter's item, not the position. For example, items [16, 24, 32] and
            // position 1 give 24; a non-Integer item throws and goes to the catch.
            int requested_image_size = (int) listener.adapter.getItem(position);
            listener.callback.onIndexSelected(requested_image_size);
         }
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
}
