package com.norvezo.tasknotes;

import java.util.function.Predicate;

/**
 * With a raw Predicate, test accepts any Object. Anything that is not a NoteDatabase.Note throws
 * ClassCastException at the cast.
 */
public final class IdMatchPredicate implements Predicate {
    public final int targetId;
    public IdMatchPredicate(int targetId) {
        this.targetId = targetId;
    }

    @Override
    public boolean test(Object obj) {
        NoteDatabase.Note note = (NoteDatabase.Note) obj;
        return Utility.isNoteAllowed(this.targetId, note);
    }
}
