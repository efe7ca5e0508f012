package com.norvezo.tasknotes;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds six timestamp and kind pairs plus extras. The labels are computed once in the constructor,
 * so later changes to the millis fields do not update them.
 */
public class ScheduleEntry {

    public ArrayList extras;
    public long startMillis;
    public int startKind;
    public String startLabel="";

    public long endMillis;
    public int endKind;
    public String endLabel="";

    public long dueMillis;
    public int dueKind;
    public String dueLabel="";

    public long remindMillis;
    public int remindKind;
    public String remindLabel="";

    public long createdMillis;
    public int createdKind;
    public String createdLabel="";

    public long modifiedMillis;
    public int modifiedKind;
    public String modifiedLabel="";

    public ScheduleEntry(long startMillis, int startKind,
                         long endMillis, int endKind,
                         long dueMillis, int dueKind,
                         long remindMillis, int remindKind,
                         long createdMillis, int createdKind,
                         long modifiedMillis, int modifiedKind,
                         ArrayList extras
                            ) {

        // extras is stored by reference, not copied.
        this.extras = extras;
        this.startMillis = startMillis;
        this.startKind = startKind;

        this.endMillis = endMillis;
        this.endKind = endKind;

        this.dueMillis = dueMillis;
        this.dueKind = dueKind;

        this.remindMillis = remindMillis;
        this.remindKind = remindKind;

        this.createdMillis = createdMillis;
        this.createdKind = createdKind;

        this.modifiedMillis = modifiedMillis;
        this.modifiedKind = modifiedKind;

        // The labels come from Utility.formatFileSize using TaskNotesApplication.appContext, which
        // is read at construction time.
        Context context = TaskNotesApplication.appContext;
        createdLabel = Utility.formatFileSize(context, createdMillis);
        modifiedLabel = Utility.formatFileSize(context, modifiedMillis);
        startLabel = Utility.formatFileSize(context, startMillis);
        endLabel = Utility.formatFileSize(context, endMillis);
        dueLabel = Utility.formatFileSize(context, dueMillis);
        remindLabel = Utility.formatFileSize(context, remindMillis);

    }

}
