/*
 * Handles taps in a size list by posting a SizeItemRunnable for the tapped position to the UI
 * thread. The runnable reads the adapter and the callback from this object, and a failure to post
 * goes to Utility.handleException.
 */
package com.norvezo.tasknotes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

class SizeItemClickListener implements AdapterView.OnItemClickListener
{
   final AppCompatActivity activity;
   final ArrayAdapter adapter;
   final OnItemSelectListener callback;

   SizeItemClickListener(AppCompatActivity activity, OnItemSelectListener listener, ArrayAdapter adapter)
   {
      this.activity = activity;
      this.callback = listener;
      this.adapter = adapter;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      try
      {
         activity.runOnUiThread(new SizeItemRunnable(this, position));
      }
      catch (Exception e)
      {
         Utility.handleException(e);
      }
   }
}
