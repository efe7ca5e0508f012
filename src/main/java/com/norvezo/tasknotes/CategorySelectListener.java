/*
 * Turns spinner selections into a SyncListener.onItems call that carries the chosen GroupRow, its
 * id, its uid and its position. The callback comes from the CategoryClickListener reached through
 * the dialog callback.
 */
package com.norvezo.tasknotes;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class CategorySelectListener implements AdapterView.OnItemSelectedListener
{
   final CategoryDialogCallback dialogCallback;
   final ArrayList groups;

   CategorySelectListener(CategoryDialogCallback dialogCallback, ArrayList row_groups)
   {
      this.dialogCallback = dialogCallback;
      this.groups = row_groups;
   }
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   {
      dialogCallback.listener.counter[0]++;

      // The first selection event is ignored. With the counter at 0, the first event makes it 1
      // and is skipped; the second makes it 2 and is forwarded.
      if (dialogCallback.listener.counter[0] > 1)
      {
         int group_id = ((TaskNotesDatabase.GroupRow) groups.get(position)).id;
         String group_uid = ((TaskNotesDatabase.GroupRow) groups.get(position)).uid;
         SyncListener callback = dialogCallback.listener.callback;
         if (callback != null)
         {
            callback.onItems(groups, (TaskNotesDatabase.GroupRow) groups.get(position), group_id, group_uid, position);
         }
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {}
}
