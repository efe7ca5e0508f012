/*
 * Reads the spinner's current item, rather than the event's position, and passes it to
 * callback.onStart. The item must unbox to int; for example, a spinner of Integer values showing 3
 * sends 3. Any exception goes to Utility.handleException.
 */
package com.norvezo.tasknotes;

class SpinnerSelectionRunnable implements Runnable
{
   final SpinnerSelectionListener listener;

   SpinnerSelectionRunnable(SpinnerSelectionListener listener)
   {
      this.listener = listener;
   }

   @Override
   public void run()
   {
      try
      {
         if (listener.callback != null)
         {
            int selectedItem = (int) listener.spinner.getSelectedItem();
            listener.callback.onStart(selectedItem);
         }
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
}
