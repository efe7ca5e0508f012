/*
 * Handles the confirm button of a rename dialog for a .bak or .zip backup entry in a list. The
 * trimmed input becomes the new base name, and the original extension is kept. On Android 10 (Q)
 * and later the rename goes through BackupFileUtils and updates the item's Uri; on older versions
 * it renames the java.io.File within its directory. After a success the list entry is replaced,
 * the adapter is refreshed on the UI thread and the dialog closes; a taken name shows a toast and
 * keeps the dialog open.
 */
package com.norvezo.tasknotes;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.backup.BackupFileUtils;
import dialog.TaskDialog;
import java.util.ArrayList;

class RenameClickListener implements View.OnClickListener
{
   final ArrayList items;
   final EditText nameInput;
   final TaskDialog dialog;
   final FileItem fileItem;
   final int position;
   final AppCompatActivity activity;
   final NoteListAdapter3 adapter;
   final ListView listView;

   RenameClickListener(EditText nameInput, TaskDialog dialog, FileItem fileItem, ArrayList items, int position, AppCompatActivity activity, NoteListAdapter3 adapter, ListView listView)
   {
      this.nameInput = nameInput;
      this.dialog = dialog;
      this.fileItem = fileItem;
      this.items = items;
      this.position = position;
      this.activity = activity;
      this.adapter = adapter;
      this.listView = listView;
   }

   @Override
   public void onClick(View v)
   {
      // The input is trimmed once here, so the later trim calls see the same text; for example, "
      // work " becomes "work".
      String input = nameInput.getText().toString().trim();
      Uri newUri = null;
      String new_name = "";

      if (input.trim().equals(""))
      {
         dialog.dismiss();
         // Empty name. Do nothing
      }
      else if (fileItem.name.toLowerCase().endsWith(".bak") && input.trim().equals(fileItem.name.replace(".bak", "")))
      {
         dialog.dismiss();
         // No name changed. Do nothing
      }
      else if (fileItem.name.toLowerCase().endsWith(".zip") && input.trim().equals(fileItem.name.replace(".zip", "")))
      {
         dialog.dismiss();
         // No name changed. Do nothing
      }
      else
      {
         // The entry at position is changed in place and then set back into items. The extension
         // checks below use fileItem's name.
         FileItem renamedFile = (FileItem) items.get(position);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
         {
            // The bare input is passed, before any extension is added. A taken name "work" shows
            // "work " followed by the name_taken string.
            if (BackupFileUtils.hasNamedEntry(items, input))
            {
               String taken_msg = input + " " + activity.getString(R.string.name_taken);
               Toast.makeText(activity, taken_msg, Toast.LENGTH_LONG).show();
            }
            else
            {
               if (fileItem.name.toLowerCase().endsWith(".bak"))
               {
                  new_name = input + ".bak";
                  newUri = BackupFileUtils.renameBackupFile(activity, fileItem, new_name);
               }
               else if (fileItem.name.toLowerCase().endsWith(".zip"))
               {
                  new_name = input + ".zip";
                  newUri = BackupFileUtils.renameBackupFile(activity, fileItem, new_name);
               }

               // A null Uri, when neither extension matched or renameBackupFile returned null,
               // leaves items untouched and the dialog open.
               if (newUri != null)
               {
                  if (fileItem.name.toLowerCase().endsWith(".bak"))
                  {
                     renamedFile.name = input + ".bak";
                  }
                  else if (fileItem.name.toLowerCase().endsWith(".zip"))
                  {
                     renamedFile.name = input + ".zip";
                  }
                  renamedFile.uri = newUri;
                  items.set(position, renamedFile);

                  // force view to refresh UI
                  try
                  {
                     // If posting the refresh throws, the catch refreshes the adapter and scrolls
                     // directly, so the list still shows the new name.
                     activity.runOnUiThread(new RenameUriRunnable(this));
                  }
                  catch(Exception e)
                  {
                     Utility.handleException(e);
                     adapter.notifyDataSetChanged();
                     listView.smoothScrollToPosition(position);
                  }
                  dialog.dismiss();
               }
            }
         }
         else
         {
            // The new file stays in the old file's parent directory. For example, /dir/notes.bak
            // renamed with the input "work" targets /dir/work.bak.
            File parentDir = renamedFile.file.getParentFile();
            File newPath = null;
            if (fileItem.name.toLowerCase().endsWith(".bak"))
            {
               newPath = new File(parentDir, input + ".bak");
            }
            else if (fileItem.name.toLowerCase().endsWith(".zip"))
            {
               newPath = new File(parentDir, input + ".zip");
            }

            // The exists check keeps an existing backup from being overwritten. A false return
            // from renameTo leaves everything unchanged, keeps the dialog open and shows no
            // message.
            if (newPath != null && !newPath.exists()) // Make sure a backup file with the same name does not exist.
            {
               if (renamedFile.file.renameTo(newPath)) // Rename.
               {
                  if (fileItem.name.toLowerCase().endsWith(".bak"))
                  {
                     renamedFile.name = input + ".bak";
                  }
                  else if (fileItem.name.toLowerCase().endsWith(".zip"))
                  {
                     renamedFile.name = input + ".zip";
                  }
                  renamedFile.file = newPath;
                  items.set(position, renamedFile);

                  // force view to refresh UI
                  try
                  {
                     activity.runOnUiThread(new RenameFileRunnable(this));
                  }
                  catch(Exception e)
                  {
                     adapter.notifyDataSetChanged();
                     listView.smoothScrollToPosition(position);
                  }
                  dialog.dismiss();
               }
            }
            else if (newPath != null)
            {
               String taken_msg = input + " " + activity.getString(R.string.name_taken);
               Toast.makeText(activity, taken_msg, Toast.LENGTH_LONG).show();
            }
         }
      }
   }
}
