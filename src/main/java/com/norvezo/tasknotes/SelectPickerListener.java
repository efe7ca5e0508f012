/*
 * Mirrors each color-picker event into a 30 by 30 preview bitmap on the click listener's image
 * view and forwards the color through SyncListener.onSelect. The start event uses the listener's
 * fixed color; picks and drags use the picker's color.
 */
package com.norvezo.tasknotes;

import android.graphics.Bitmap;

class SelectPickerListener implements NoteActionListener
{
   final SelectClickListener listener;

   SelectPickerListener(SelectClickListener listener)
   {
      this.listener = listener;
   }

   @Override
   public void onSelectionStarted()
   {
      int color = listener.color;
      Bitmap bitmap = Utility.createColorBitmap(30, 30, color);
      listener.imageView.setImageBitmap(bitmap);
      if (listener.callback != null)
      {
         listener.callback.onSelect(color);
         // selected[0] is updated only when a callback exists, so with no callback the next picker
         // opens at the old color.
         listener.selected[0] = color;
      }
   }

   @Override
   public void onItemSelected(int color)
   {
      Bitmap bitmap = Utility.createColorBitmap(30, 30, color);
      listener.imageView.setImageBitmap(bitmap);
      if (listener.callback != null)
      {
         listener.callback.onSelect(color);
         listener.selected[0] = color;
      }
   }

   @Override
   public void onSelectionEnded() {}

   @Override
   public void onItemMoved(int color, int alpha)
   {
      Bitmap bitmap = Utility.createColorBitmap(30, 30, color);
      listener.imageView.setImageBitmap(bitmap);
      if (listener.callback != null)
      {
         listener.callback.onSelect(color);
         listener.selected[0] = color;
      }
   }
}
