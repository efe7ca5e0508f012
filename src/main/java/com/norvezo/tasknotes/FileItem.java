package com.norvezo.tasknotes;

import android.net.Uri;

import java.io.File;

/**
 * A backup file in the list of local backups: a document (uri) from Android 10 on, a plain file
 * before that.
 */
public class FileItem {
    public Uri uri;
    public File file;
    public String name;
    public long size;
    public long lastModified;

    public FileItem(Uri uri, String name, long size, long lastModified) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }

    public FileItem(File file, String name, long size, long lastModified) {
        this.file = file;
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }
}
