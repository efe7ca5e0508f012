package com.norvezo.tasknotes.Attachments;

import android.location.Location;

import androidx.recyclerview.widget.RecyclerView;

import com.norvezo.tasknotes.Attachments.enums.AttachmentRowType;

/**
 * Hands a helper the fix the fused location provider would report; Robolectric has no Play
 * services to answer the helper's own request.
 */
public class LocationFix {
    public static void deliver(GPSAttachmentHelper helper, RecyclerView list, Location fix, Integer noteId, String noteUid) {
        helper.onLocationFound(list, fix, noteId, noteUid, null, null, AttachmentRowType.MainNoteAttachment);
    }
}
