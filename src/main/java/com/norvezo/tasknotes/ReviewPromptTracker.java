/*
 * Keeps usage counters in a single stored review row and decides from them when a review prompt
 * may be shown. The constructor passes the first row's id to deleteExtraReviews, loads or creates
 * that row and copies in the current note count. Every public method that changes the row follows
 * the same cycle: reload it with getOrCreateRecord, change fields, save with touch, then reload
 * again so currentRecord mirrors storage. shouldPrompt only reads the counters, while
 * resetCounters records a shown prompt and starts the counting over.
 */
package com.norvezo.tasknotes;

import com.norvezo.tasknotes.TaskNotesDatabase.AppReviewRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReviewPromptTracker {
    /**
     * Set by syncFirstRecord and getOrCreateRecord; syncCount uses it directly before reloading,
     * so it must already be assigned, which the constructor's call order ensures.
     */
    TaskNotesDatabase database;
    /**
     * Public snapshot of the stored row; each method reassigns it from storage after saving, so
     * read it after the call that changed it.
     */
    public AppReviewRecord currentRecord;

    private long daysBetween(Date d1, Date d2) {
        long result = 0;
        try {
            // Whole days, truncated: 5 days 23 hours between the dates gives 5. A null date throws
            // inside the try and the result stays 0; a d1 later than d2 gives a negative count.
            long diff = d2.getTime() - d1.getTime();
            result = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
        }
        return result;
    }

    private void syncFirstRecord() {
        AppReviewRecord entry = null;
        database = TaskNotesDatabase.getInstance();
        try {
            // Only the first loaded row is kept as the working record and its id goes to
            // deleteExtraReviews; with an empty table nothing is passed on.
            ArrayList<AppReviewRecord> list = database.new AppReviewRecord().loadReviews();
            if (list.size() > 0) {
                entry = list.get(0);
            }
            if (entry != null) {
                database.new AppReviewRecord().deleteExtraReviews(entry.reviewId);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Returns the first stored row, or creates one with first-launch defaults when there is none.
     * If loading throws it falls through to creation; if creation throws, the partly filled
     * unsaved object is returned, or null when even constructing it failed.
     */
    private AppReviewRecord getOrCreateRecord() {
        AppReviewRecord entry = null;
        database = TaskNotesDatabase.getInstance();
        try {
            ArrayList<AppReviewRecord> list = database.new AppReviewRecord().loadReviews();
            if (list.size() > 0) {
                entry = list.get(0);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        if (entry == null) {
            try {
                entry = database.new AppReviewRecord();
                entry.installDate = new Date();
                entry.lastUsedDate = new Date();
                // A new row counts the current launch: one used day, one open and one minor act,
                // with no notes, no major acts and no prompts yet.
                entry.usedDaysCount = 1;
                entry.openCount = 1;
                entry.notesCount = 0;
                entry.appMajorActs = 0;
                entry.appMinorActs = 1;
                entry.lastBackupPromptDate = Utility.toDate(0L);
                entry.lastReviewPromptDate = Utility.toDate(0L);
                entry.reviewPromptCount = 0;
                entry.userGaveFeedback = 0;
                entry.promptLaterRequested = 0;
                entry.neverPromptRequested = 0;
                entry.create();

                // Reloads after create so the returned object is the stored row rather than the
                // in-memory one; if the reload still finds nothing, a blank unsaved record is
                // returned.
                ArrayList<AppReviewRecord> list = database.new AppReviewRecord().loadReviews();
                if (list.size() > 0) {
                    entry = list.get(0);
                } else {
                    entry = database.new AppReviewRecord();
                }
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
        return entry;
    }

    private void syncCount() {
        try {
            // The note total replaces notesCount rather than adding to it; any failure in this
            // method is dropped silently.
            int count = database.new Note().countAll();
            currentRecord = getOrCreateRecord();
            currentRecord.notesCount = count;
            currentRecord.touch();
            currentRecord = getOrCreateRecord();
        } catch (Exception ex) {
        }
    }

    private boolean isSameDay(Date date1, Date date2) {
        boolean result = false;
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date1);
            cal2.setTime(date2);
            // Compares calendar year and day of year in the default time zone, so 23:59 and 00:01
            // the next day are different days. A null date throws and yields false, which
            // recordUsage treats as a new day.
            result = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
        } catch (Exception ex) {
        }
        return result;
    }

    public ReviewPromptTracker() {
        // Order matters: syncFirstRecord assigns database, which syncCount needs before it reloads
        // the record itself.
        syncFirstRecord();
        currentRecord = getOrCreateRecord();
        syncCount();
    }

    public void markDismissed() {
        try {
            currentRecord = getOrCreateRecord();
            // Both conditions in shouldPrompt require userGaveFeedback to be 0, and nothing in
            // this class clears it, so prompting stops from here on.
            currentRecord.userGaveFeedback = 1;
            currentRecord.touch();
            currentRecord = getOrCreateRecord();
        } catch (Exception ex) {
        }
    }

    public void incrementSessionCount() {
        try {
            currentRecord = getOrCreateRecord();
            // Major and minor act counts only feed the first condition of shouldPrompt, which
            // needs each above 5.
            currentRecord.appMajorActs = currentRecord.appMajorActs + 1;
            currentRecord.touch();
            currentRecord = getOrCreateRecord();
        } catch (Exception ex) {
        }
    }

    public void incrementActionCount() {
        try {
            currentRecord = getOrCreateRecord();
            currentRecord.appMinorActs = currentRecord.appMinorActs + 1;
            currentRecord.touch();
            currentRecord = getOrCreateRecord();
        } catch (Exception ex) {
        }
    }

    public void recordUsage() {
        try {
            currentRecord = getOrCreateRecord();
            currentRecord.openCount = currentRecord.openCount + 1;

            Date today = new Date();
            // usedDaysCount rises only on the first open of a new calendar day. After
            // resetCounters it is 0; a same-day open leaves it at 0 and the next check lifts it to
            // 1, so the reset day still counts once.
            if (!isSameDay(currentRecord.lastUsedDate, today)) {
                currentRecord.usedDaysCount = currentRecord.usedDaysCount + 1;
            }
            if (currentRecord.usedDaysCount == 0) {
                currentRecord.usedDaysCount = 1;
            }
            currentRecord.lastUsedDate = today;
            currentRecord.touch();
            currentRecord = getOrCreateRecord();
        } catch (Exception ex) {
        }
    }

    public boolean shouldPrompt() {
        try {
            currentRecord = getOrCreateRecord();
            long days = daysBetween(currentRecord.lastReviewPromptDate, new Date());
            // First condition: at least 5 days since the last prompt and more than 7 opens, 6
            // notes, 4 used days, 5 major and 5 minor acts, with no never-prompt request, no
            // feedback and fewer than 1000 prompts so far.
            if (days >= 5 && currentRecord.openCount > 7 && currentRecord.notesCount > 6 && currentRecord.usedDaysCount > 4
                    && currentRecord.appMajorActs > 5 && currentRecord.appMinorActs > 5 && currentRecord.neverPromptRequested == 0 && currentRecord.userGaveFeedback == 0 && currentRecord.reviewPromptCount < 1000) {
                return true;
            }
            // Second condition drops the act counts but needs more than 10 notes. Example: 8
            // opens, 11 notes, 5 used days and 0 major acts fails the first check on major acts
            // and passes this one.
            if (daysBetween(currentRecord.lastReviewPromptDate, new Date()) >= 5 && currentRecord.openCount > 7 && currentRecord.notesCount > 10 && currentRecord.usedDaysCount > 4
                    && currentRecord.neverPromptRequested == 0 && currentRecord.userGaveFeedback == 0 && currentRecord.reviewPromptCount < 1000) {
                return true;
            }
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    public void recordAppOpen() {
        try {
            // Counts a major act, then refreshes the note count; incrementSessionCount swallows
            // its own errors, so syncCount runs either way.
            incrementSessionCount();
        } catch (Exception ex) {
        }
        syncCount();
    }

    public void resetCounters() {
        try {
            currentRecord = getOrCreateRecord();
            // Marks that a prompt was shown: the count moves toward the 1000 cap, the date
            // restarts the 5-day wait, and opens, used days and acts restart at 0 so the
            // thresholds must be met again. notesCount is left alone because syncCount sets it
            // from the note total.
            currentRecord.reviewPromptCount = currentRecord.reviewPromptCount + 1;

            currentRecord.lastReviewPromptDate = new Date();
            currentRecord.openCount = 0;
            currentRecord.usedDaysCount = 0;
            currentRecord.appMajorActs = 0;
            currentRecord.appMinorActs = 0;
            currentRecord.touch();
            currentRecord = getOrCreateRecord();
        } catch (Exception ex) {
        }
    }
}
