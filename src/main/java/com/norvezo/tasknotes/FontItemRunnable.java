/*
 * Applies one font pick: a bold option is refused for a user who is not pro; otherwise the
 * option's font name goes to the callback.
 */
package com.norvezo.tasknotes;

class FontItemRunnable implements Runnable
{
   final int position;
   final FontItemClickListener listener;

   FontItemRunnable(FontItemClickListener listener, int position)
   {
      this.listener = listener;
      this.position = position;
   }

   @Override
   public void run()
   {
      FontOption fontOption = (FontOption) listener.fonts.get(position);
      if (!Utility.isProUser() && fontOption.bold)
      {
         // setText with filter false puts the last accepted name back without filtering the
         // dropdown. For example, if "Serif" was last accepted and a bold pick is refused, the
         // view shows "Serif" again.
         listener.textView.setText(listener.originalText, false);
         Utility.showProUpgrade(listener.activity, Utility.pro_upgrade_type.font);
      }
      else
      {
         String fontName = fontOption.fontName;
         listener.originalText = fontOption.displayName;
         OnItemSelectListener captureFontListener = listener.callback;
         if (captureFontListener != null)
         {
            captureFontListener.onNameSelected(fontName);
         }
      }
   }
}
