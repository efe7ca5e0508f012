/*
 * Runs when the category dialog completes. It reloads the group hierarchy, fills the spinner with
 * it, attaches a select listener over the same list, and moves the spinner to the row that matches
 * the stored id or uid.
 */
package com.norvezo.tasknotes;

import java.util.ArrayList;
import java.util.Objects;

class CategoryDialogCallback implements SimpleCallback
{
   final CategoryClickListener listener;

   CategoryDialogCallback(CategoryClickListener listener) {
      this.listener = listener;
   }

   @Override
   public void onCompleted()
   {
      ArrayList groups = listener.database.new GroupRow().getHierarchy();

      gardelor.NoteItemAdapter selectedItemAdapter = new gardelor.NoteItemAdapter(listener.activity, groups);
      listener.spinner.setAdapter(selectedItemAdapter);
      // The listener gets the same list the adapter shows, so a spinner position indexes the same
      // GroupRow in both.
      listener.spinner.setOnItemSelectedListener(new CategorySelectListener(this, groups));
      // A row matches by id or by a non-null uid. If several
      // rows match, the last one stays selected.
      int index_count = -1;
      for (TaskNotesDatabase.GroupRow group : (ArrayList<TaskNotesDatabase.GroupRow>) groups)
      {
         index_count++;
         if (group.id == listener.selectedId || (listener.selectedUid != null && Objects.equals(group.uid, listener.selectedUid)))
         {
            listener.spinner.setSelection(index_count);
         }
      }
   }
}
