/*
 * Handles taps in a font dropdown by handing the tapped position to a FontItemRunnable on the UI
 * thread. The runnable reads the font list, the text view, the callback and the last accepted text
 * from this object.
 */
package com.norvezo.tasknotes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

class FontItemClickListener implements AdapterView.OnItemClickListener
{
   final List fonts;
   final AutoCompleteTextView textView;
   final AppCompatActivity activity;
   /**
    * Text to restore when a pick is refused. It starts as the view's text at construction, and
    * FontItemRunnable updates it on each accepted pick.
    */
   String originalText;
   final OnItemSelectListener callback;

   FontItemClickListener(AutoCompleteTextView textView, AppCompatActivity activity, List fonts, OnItemSelectListener callback)
   {
      this.textView = textView;
      this.activity = activity;
      this.fonts = fonts;
      this.callback = callback;
      this.originalText = textView.getText().toString();
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      try
      {
         activity.runOnUiThread(new FontItemRunnable(this, position));
      }
      catch(Exception e)
      {
         Utility.handleException(e);
      }
   }
}
