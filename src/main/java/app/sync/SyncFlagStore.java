/*
 * Reads and clears the per-row synced state of a fixed set of sync tables through the wrapped
 * database helper. markAllUnsynced sets synced to 0 in all nine tables. hasUnsyncedRows probes
 * those tables one at a time with single-row queries and returns at the first hit.
 * hasPendingAttachments looks only at the attachment upload and download flags. Each table or
 * query has its own try, so one failing query is logged and the rest still run; an outer failure
 * makes the checks return false.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;

/**
 * Reads and resets the per-row synced flags across the syncable tables.
 */
public class SyncFlagStore {

    private final TaskNotesDatabase dbHelper;

    public SyncFlagStore(TaskNotesDatabase dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Marks every row in the syncable tables, tblSettings included, as not synced.
     */
    public void markAllUnsynced() {
        try {
            // An update with a null where clause applies to every row of the table. tblSettings is
            // reset too, unlike in hasUnsyncedRows, where it can be skipped.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues zero = new ContentValues();
            zero.put("synced", 0);
            String[] tables = {
                    "tblNotes",
                    "tblAttachment",
                    "tblReminders",
                    "tblGroups",
                    "tblTag",
                    "tblDeletedRows",
                    "tblNoteTag",
                    "tblSettings",
                    "tblSpeechTemplate"
            };
            // A failure on one table, such as a missing table or column, is logged, and the loop
            // goes on to the next table.
            for (String t : tables) {
                try {
                    db.update(t, zero, null, null);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Returns true if any syncable table has at least one row where synced = 0, or any attachment
     * is pending upload or download. tblSettings is skipped when settings sync is turned off.
     */
    public boolean hasUnsyncedRows(TaskNotesDatabase.Settings2 s) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String[] tables = {
                    "tblNotes",
                    "tblAttachment",
                    "tblReminders",
                    "tblGroups",
                    "tblTag",
                    "tblDeletedRows",
                    "tblNoteTag",
                    "tblSettings",
                    "tblSpeechTemplate"
            };
            for (String t : tables) {
                // Settings are skipped only when s and its syncSettings are both non-null and
                // syncSettings is not 1. For example, syncSettings = 0 skips the table, while a
                // null s or a null syncSettings still checks it.
                if (t.equals("tblSettings") && s != null
                        && s.syncSettings != null && s.syncSettings != 1) continue;
                try {
                    // The table name comes only from the fixed array above. LIMIT 1 lets
                    // moveToFirst answer whether any row matches without reading the whole table.
                    Cursor cr = db.rawQuery("SELECT synced FROM " + t + " WHERE synced = 0 LIMIT 1", null);
                    if (cr != null) {
                        boolean has = cr.moveToFirst();
                        cr.close();
                        if (has) return true;
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
                // Also pick up attachment rows still waiting to upload/download even if synced=1.
                if (t.equals("tblAttachment")) {
                    // These two queries run only after the synced check for tblAttachment found
                    // nothing. A row with synced = 1 but a pending upload or download still makes
                    // the result true.
                    try {
                        Cursor cr = db.rawQuery("SELECT synced FROM " + t + " WHERE upload_pending = 1 LIMIT 1", null);
                        if (cr != null) {
                            boolean has = cr.moveToFirst();
                            cr.close();
                            if (has) return true;
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                    try {
                        Cursor cr = db.rawQuery("SELECT synced FROM " + t + " WHERE download_pending = 1 LIMIT 1", null);
                        if (cr != null) {
                            boolean has = cr.moveToFirst();
                            cr.close();
                            if (has) return true;
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return false;
    }

    /**
     * True only if any attachment is pending upload or download.
     */
    public boolean hasPendingAttachments(TaskNotesDatabase.Settings2 s) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String t = "tblAttachment";
            try {
                // Upload is checked before download, and the method returns on the first match.
                Cursor cr = db.rawQuery("SELECT synced FROM " + t + " WHERE upload_pending = 1 LIMIT 1", null);
                if (cr != null) {
                    boolean has = cr.moveToFirst();
                    cr.close();
                    if (has) return true;
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            try {
                Cursor cr = db.rawQuery("SELECT synced FROM " + t + " WHERE download_pending = 1 LIMIT 1", null);
                if (cr != null) {
                    boolean has = cr.moveToFirst();
                    cr.close();
                    if (has) return true;
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return false;
    }
}
