/*
 * Opens a color picker on click, starting from selected[0]. It gives SelectPickerListener this
 * object, so picker events can redraw imageView, notify the callback and update selected.
 */
package com.norvezo.tasknotes;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

class SelectClickListener implements View.OnClickListener
{
   final AppCompatActivity activity;
   final int[] selected;
   final ImageView imageView;
   final SyncListener callback;
   /**
    * Fixed color that SelectPickerListener applies when a selection starts.
    */
   final int color;

   SelectClickListener(AppCompatActivity activity, int[] selected, ImageView imageView, SyncListener callback, int color)
   {
      this.activity = activity;
      this.selected = selected;
      this.imageView = imageView;
      this.callback = callback;
      this.color = color;
   }

   @Override
   public void onClick(View view)
   {
      Utility.showColorPicker(activity, selected[0], new SelectPickerListener(this));
   }
}
