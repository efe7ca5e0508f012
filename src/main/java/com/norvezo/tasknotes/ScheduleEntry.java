package com.norvezo.tasknotes;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the byte size and count of six parts of a backup plus the notes picked for it. The labels
 * are computed once in the constructor, so later changes to the size fields do not update them.
 */
public class ScheduleEntry {

    public ArrayList selectedNotes;
    public long notesSize;
    public int notesCount;
    public String notesLabel="";

    public long filesSize;
    public int filesCount;
    public String filesLabel="";

    public long imagesSize;
    public int imagesCount;
    public String imagesLabel="";

    public long audioSize;
    public int audioCount;
    public String audioLabel="";

    public long totalSize;
    public int totalCount;
    public String totalLabel="";

    public long selectedSize;
    public int selectedCount;
    public String selectedLabel="";

    public ScheduleEntry(long notesSize, int notesCount,
                         long filesSize, int filesCount,
                         long imagesSize, int imagesCount,
                         long audioSize, int audioCount,
                         long totalSize, int totalCount,
                         long selectedSize, int selectedCount,
                         ArrayList selectedNotes
                            ) {

        // selectedNotes is stored by reference, not copied.
        this.selectedNotes = selectedNotes;
        this.notesSize = notesSize;
        this.notesCount = notesCount;

        this.filesSize = filesSize;
        this.filesCount = filesCount;

        this.imagesSize = imagesSize;
        this.imagesCount = imagesCount;

        this.audioSize = audioSize;
        this.audioCount = audioCount;

        this.totalSize = totalSize;
        this.totalCount = totalCount;

        this.selectedSize = selectedSize;
        this.selectedCount = selectedCount;

        // The labels come from Utility.formatFileSize using TaskNotesApplication.appContext, which
        // is read at construction time.
        Context context = TaskNotesApplication.appContext;
        totalLabel = Utility.formatFileSize(context, totalSize);
        selectedLabel = Utility.formatFileSize(context, selectedSize);
        notesLabel = Utility.formatFileSize(context, notesSize);
        filesLabel = Utility.formatFileSize(context, filesSize);
        imagesLabel = Utility.formatFileSize(context, imagesSize);
        audioLabel = Utility.formatFileSize(context, audioSize);

    }

}
