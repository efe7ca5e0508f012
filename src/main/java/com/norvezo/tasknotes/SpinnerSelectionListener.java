/*
 * Counts spinner selection events in a caller-owned one-element array. From the second event on,
 * it posts a SpinnerSelectionRunnable that sends the selected value to the callback's onStart.
 */
package com.norvezo.tasknotes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
{
   final int[] selectionCount;
   final AppCompatActivity activity;
   final SyncListener callback;
   final Spinner spinner;

   SpinnerSelectionListener(int[] selectionCount, AppCompatActivity activity, SyncListener callback, Spinner spinner)
   {
      this.selectionCount = selectionCount;
      this.activity = activity;
      this.callback = callback;
      this.spinner = spinner;
   }
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   {
      selectionCount[0]++;

      // The first event is skipped. Starting from 0, the first call makes the count 1 and is
      // ignored; the second makes it 2 and posts. The array is never reset here.
      if (selectionCount[0] > 1)
      {
         try
         {
            activity.runOnUiThread(new SpinnerSelectionRunnable(this));
         }
         catch(Exception e)
         {
            Utility.handleException(e);
         }
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {}
}
