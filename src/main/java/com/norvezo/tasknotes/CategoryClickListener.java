/*
 * Calls Utility.showCategoryDialog on click and holds, as plain fields, everything the follow-up
 * steps read: the database, the spinner to refill, the caller's selection counter, the callback,
 * and the id and uid of the row to preselect. CategoryDialogCallback and CategorySelectListener
 * reach these fields through this object.
 */
package com.norvezo.tasknotes;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

class CategoryClickListener implements View.OnClickListener
{
   final AppCompatActivity activity;
   final TaskNotesDatabase database;
   final Spinner spinner;
   /**
    * One-element array shared with the caller, so CategorySelectListener can count selection
    * events in place.
    */
   final int[] counter;
   final SyncListener callback;
   final int selectedId;
   final String selectedUid;

   CategoryClickListener(AppCompatActivity activity, TaskNotesDatabase database, Spinner spinner, int[] counter, SyncListener callback, int selectedId, String selectedUid)
   {
      this.activity = activity;
      this.database = database;
      this.spinner = spinner;
      this.counter = counter;
      this.callback = callback;
      this.selectedId = selectedId;
      this.selectedUid = selectedUid;
   }

   @Override
   public void onClick(View view)
   {
      Utility.showCategoryDialog(activity, null, new CategoryDialogCallback(this));
   }
}
