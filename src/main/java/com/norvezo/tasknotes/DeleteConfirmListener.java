/*
 * Runs a confirmed delete of one Drive backup from the Google Drive tab's list. onClick starts an
 * async delete through the fragment's driveService. On success, the row at the captured position
 * is removed from the shared item list, the adapter is notified on the UI thread and the quota is
 * refreshed; a failure only reports the error. onClick also queues an adapter refresh right after
 * starting the delete, before the result is known.
 */
package com.norvezo.tasknotes;

import static android.widget.Toast.LENGTH_LONG;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final BackupRestoreTabGoogleDriveFragment fragment;
    final DriveFileInfo item;
    final AppCompatActivity activity;
    final ArrayList<DriveFileInfo> items;
    /**
     * Row index captured when the dialog was shown. onDeleteSuccess removes by this index, so the
     * list must not change in between.
     */
    final int position;
    final AttachmentListAdapter adapter;

    DeleteConfirmListener(BackupRestoreTabGoogleDriveFragment fragment, DriveFileInfo item, AppCompatActivity activity, ArrayList<DriveFileInfo> items, int position, AttachmentListAdapter adapter) {
        this.fragment = fragment;
        this.item = item;
        this.activity = activity;
        this.items = items;
        this.position = position;
        this.adapter = adapter;
    }

    private void onDeleteSuccess(final AppCompatActivity activity, ArrayList<DriveFileInfo> items, int position, AttachmentListAdapter adapter, Object v) {
        fragment.setStatusText(fragment.getString(2131952022));
        Toast.makeText(activity, activity.getString(2131952022), LENGTH_LONG).show();
        // ArrayList.remove(int) removes by index, which drops the row that was confirmed.
        items.remove(position);
        try {
            // Notified on the UI thread. If posting throws, the adapter is notified directly
            // instead.
            activity.runOnUiThread(new NotifyAdapterRunnable(this, adapter));
        } catch (Exception e) {
            adapter.notifyDataSetChanged();
        }
        try {
            // refresh quota
            activity.runOnUiThread(new RefreshQuotaRunnable(this));
        } catch (Exception ignored) {
        }
    }

    private void onDeleteFailure(final AppCompatActivity activity, Exception e) {
        fragment.setStatusText(fragment.getString(2131952033));
        Toast.makeText(activity,
                activity.getString(2131952033) + " - " + Utility.truncateText(e.getMessage()),
                LENGTH_LONG).show();
    }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            try{
                final DeleteConfirmListener eventListener = this;
                fragment.driveService.deleteFileAsync(item.driveFile.getId())
                    .addOnSuccessListener(v -> eventListener.onDeleteSuccess(activity, items, position, adapter, v))
                    .addOnFailureListener(e -> eventListener.onDeleteFailure(activity, e));
            }catch(Exception ex){
                try{
                    Toast.makeText(
                            activity,
                            activity.getString(2131952029)+" - "+Utility.truncateText(ex.getMessage()),
                            LENGTH_LONG
                    ).show();
                }catch(Exception ignored){

                }
            }
            try{
                // Queued right after the delete starts, so the list redraws before the result
                // arrives. The row itself is only removed in onDeleteSuccess.
                activity.runOnUiThread(new NotifyFragmentRunnable(this));
            }catch(Exception ex){
                adapter.notifyDataSetChanged();
            }
        }
}
