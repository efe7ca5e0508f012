/*
 * Wraps a Drive File and precomputes display strings from it. The name is read once in the
 * constructor, while refreshDisplay recomputes the size, dates, label and summary from driveFile.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.text.format.Formatter;

import com.google.api.services.drive.model.File;

import java.text.DateFormat;
import java.util.Date;

public class DriveFileInfo { /** Display metadata for a Google Drive file. */
    public File driveFile;
    public String name;
    public String label;
    public String modifiedText;
    public String relativeTime;
    public String summary;
    public String sizeText;
    public long sizeBytes;
    public Date modified;

    public DriveFileInfo(File f, Context context) {
        driveFile = f;
        name = f.getName();
        refreshDisplay(context);
    }

    public void refreshDisplay(Context context) {
        sizeBytes = driveFile.getSize();
        sizeText = Formatter.formatShortFileSize(context, sizeBytes);
        // For example, name notes.db with size text 12 kB gives the label notes.db - 12 kB.
        label = String.format("%s - %s", name, sizeText);
        modified = new Date(driveFile.getModifiedTime().getValue());
        modifiedText = java.text.DateFormat.getDateTimeInstance().format(modified);
        relativeTime = Utility.formatRelativeTime(modified, context);
        // The summary puts the relative age first and the full locale date-time in brackets after
        // it.
        summary = String.format("%s [%s]", relativeTime, modifiedText);
    }

}
