package com.norvezo.tasknotes;

import java.util.function.Predicate;

/**
 * With a raw Predicate, test accepts any Object. Anything that is not a TaskNotesDatabase.Note throws
 * ClassCastException at the cast.
 */
public final class IdMatchPredicate implements Predicate {
    public final int targetId;
    public IdMatchPredicate(int targetId) {
        this.targetId = targetId;
    }

    @Override
    public boolean test(Object obj) {
        TaskNotesDatabase.Note note = (TaskNotesDatabase.Note) obj;
        return Utility.isNoteAllowed(this.targetId, note);
    }
}
