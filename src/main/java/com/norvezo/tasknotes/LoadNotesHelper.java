/*
 * Turns a change to the note list into RecyclerView adapter notifications. computeChanges compares
 * an ImportedData's noteList (the old list) with its taskList (the new list) for the given change
 * type and note ids. It stores an IndexTable of inserted, removed, changed and moved positions,
 * plus the ranges of rows to rebind. postChanges later posts that table to the RecyclerView, where
 * applyChanges replays it as fine-grained notify calls, or as one full refresh when refreshAll is
 * set. updateCache applies the same change to a map of note id to loaded note data.
 */
package com.norvezo.tasknotes;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

 public abstract class LoadNotesHelper
 {
    /**
     * The single-note kinds use only the first id in the id list; the _Multiple kinds use every id
     * in it.
     */
    public enum NoteChangeType {
        Inserted,
        Updated,
        Removed,
        Updated_Multiple,
        Removed_Multiple;
    }


    /**
     * Replays a prepared IndexTable on the adapter; a null adapter makes this a no-op, and
     * refreshAll ignores the table and refreshes everything. Each change type reads only its own
     * fields and checks each one for null or empty first, so a table that a builder left empty
     * notifies nothing.
     */
    private static void applyChanges(RecyclerView.Adapter adapter,  NoteChangeType changeType, IndexTable indexTable, boolean refreshAll ) {
        try{
        if(adapter==null){  // no adapter is set..
            return;
        }
        if (refreshAll) // if refreshAll is set then call notifyDataSetChanged()
        {
            adapter.notifyDataSetChanged();
        }else
        {
            if (changeType == NoteChangeType.Updated) {
                if (indexTable.moves!=null && indexTable.moves.length>0) // create custom notify change range for item(s) and their pos which is moved
                {
                    for (IndexTable.IndexRange indexRange : indexTable.moves) {
                        // Each move is followed by a rebind of every position between its old and
                        // new slot inclusive, since all of those rows shifted by one.
                        adapter.notifyItemMoved(indexRange.fromPosition, indexRange.toPosition);

                        adapter.notifyItemRangeChanged(indexRange.rangeStart, indexRange.rangeCount);
                    }
                }

                if (indexTable.changedPositions!=null && indexTable.changedPositions.length>0) {
                    // buildUpdate stores at most one position here, so only the first entry is
                    // used.
                    adapter.notifyItemChanged(indexTable.changedPositions[0]);
                }
            } else if (changeType == NoteChangeType.Inserted) {
                if (indexTable.insertedPositions!=null && indexTable.insertedPositions.length>0) // notify the inserted position
                {
                    // The rangeChanges entry that follows starts at this same position and runs to
                    // the end of the list, rebinding the rows the insert pushed down.
                    adapter.notifyItemInserted(indexTable.insertedPositions[0]);
                }

                if (indexTable.rangeChanges!= null && indexTable.rangeChanges.length>0) {
                    for (IndexTable.IndexPair pair : indexTable.rangeChanges) {
                        adapter.notifyItemRangeChanged(pair.start, pair.count);
                    }
                }
            } else if (changeType == NoteChangeType.Removed) {
                if (indexTable.removedPositions!=null && indexTable.removedPositions.length>0) {
                    adapter.notifyItemRemoved(indexTable.removedPositions[0]);
                }

                if (indexTable.rangeChanges!=null && indexTable.rangeChanges.length>0) {
                    for (IndexTable.IndexPair pair : indexTable.rangeChanges) {
                        adapter.notifyItemRangeChanged(pair.start, pair.count);
                    }
                }
            } else if (changeType == NoteChangeType.Removed_Multiple) {
                if (indexTable.removedPositions != null && indexTable.removedPositions.length>0) {
                    // Walks backwards because the positions are ascending and are all old-list
                    // positions; removing from the highest first keeps the lower ones valid. For
                    // example, with [1, 3], row 3 is removed and then row 1, whereas going
                    // forwards the second call would need 2 instead of 3.
                    for (int i = indexTable.removedPositions.length - 1; i >= 0; i--) {
                        adapter.notifyItemRemoved(indexTable.removedPositions[i]);
                    }
                }

                if (indexTable.rangeChanges!= null && indexTable.rangeChanges.length>0) {
                    for (IndexTable.IndexPair pair : indexTable.rangeChanges) {
                        adapter.notifyItemRangeChanged(pair.start, pair.count);
                    }
                }
            } else if (changeType == NoteChangeType.Updated_Multiple) {
                if (indexTable.moves!=null && indexTable.moves.length>0) // create custom notify change range for item(s) and their pos which is moved
                {
                    for (IndexTable.IndexRange indexRange : indexTable.moves) {
                        adapter.notifyItemMoved(indexRange.fromPosition, indexRange.toPosition);

                        adapter.notifyItemRangeChanged(indexRange.rangeStart, indexRange.rangeCount);
                    }
                }

                if (indexTable.changedPositions!=null && indexTable.changedPositions.length>0) {
                    for (int startIndex : indexTable.changedPositions) {
                        adapter.notifyItemChanged(startIndex);
                    }
                }

            }
        }
    }catch (Exception ex)
    {
        // Adapter failures go to Utility.handleException instead of reaching the caller.
        Utility.handleException(ex);
    }
}
/**
 * The notifications run later on the RecyclerView's message queue, not during this call. If a
 * layout pass is being computed when the runnable runs, the table is dropped without retry, and
 * any exception inside the runnable is swallowed.
 */
public static void  postChanges( RecyclerView recyclerView, RecyclerView.Adapter adapter,   NoteChangeType changeType, IndexTable indexTable, boolean refreshAll)
{
    try {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
             try{
                if (!recyclerView.isComputingLayout()) {
                    applyChanges(adapter,changeType, indexTable,refreshAll);
                }}catch (Exception ex){}

            }
        });
    } catch (Exception e) {
        Utility.handleException(e);
    }
}

private static boolean sameIds(int[] a, int[] b) {
    // Sorts in place, so callers pass clones to keep the original order. Equal sorted arrays mean
    // the same ids, counting duplicates, possibly in a different order.
    Arrays.sort(a);
    Arrays.sort(b);

    return Arrays.equals(a, b);
}

/**
 * The position comes from the new list. For example, if 5 notes are present after the insert at
 * position 2, count = 5 - 2 = 3, which rebinds rows 2 to 4.
 */
private static IndexTable buildInsert(ArrayList<TaskNotesDatabase.Note> mNotes, int mNoteId) {
    IndexTable indexTable = new IndexTable();

    int pos = indexOfNote(mNotes, mNoteId);

    indexTable.insertedPositions = new int[] { pos };

    IndexTable.IndexPair pair = new IndexTable.IndexPair();
    pair.start = pos;
    pair.count = mNotes.size() - pair.start;
    indexTable.rangeChanges = new IndexTable.IndexPair[] { pair };

    return indexTable;
}

/**
 * The position comes from the old list, before removal. For example, if there are 5 old notes and
 * the removal is at 1, count = 5 - 1 - 1 = 3, which covers rows 1 to 3 of the 4 that remain.
 */
private static IndexTable buildRemove(ArrayList<TaskNotesDatabase.Note> mNotes, int mNoteId) {
    IndexTable indexTable = new IndexTable();

    int pos = indexOfNote(mNotes, mNoteId);

    indexTable.removedPositions = new int[] { pos };

    IndexTable.IndexPair pair = new IndexTable.IndexPair();
    pair.start = pos;
    pair.count = mNotes.size() - 1 - pair.start;
    indexTable.rangeChanges = new IndexTable.IndexPair[] { pair };

    return indexTable;
}

/**
 * The positions are old-list indices in ascending order; if none of the ids is found, the table is
 * returned with no fields set.
 */
private static IndexTable buildRemoveMultiple(ArrayList<TaskNotesDatabase.Note> mNotes, List<Integer> mNoteIds) {
    IndexTable indexTable = new IndexTable();
    List<Integer> removedIndices = findRemovedIndices(mNotes, mNoteIds);

    if (removedIndices !=null && removedIndices.size() > 0) {
        indexTable.removedPositions = new int[removedIndices.size()];
        for (int index = 0; index < removedIndices.size(); index++) {
            indexTable.removedPositions[index] = removedIndices.get(index);
        }

        IndexTable.IndexPair pair = new IndexTable.IndexPair();
        pair.start = removedIndices.get(0);
        // The range starts at the lowest removed position and runs to the end of the shrunken
        // list. For example, if there are 6 old notes and positions 1 and 3 are removed, count = 6
        // - 2 - 1 = 3, which covers rows 1 to 3 of the 4 left.
        pair.count = mNotes.size() - removedIndices.size() - pair.start;
        indexTable.rangeChanges = new IndexTable.IndexPair[] { pair };
    }

    return indexTable;
}

private static IndexTable buildUpdate(ArrayList<TaskNotesDatabase.Note> mOldNotes, ArrayList<TaskNotesDatabase.Note> mNewNotes, int mNoteId) {
    IndexTable indexTable = new IndexTable();

    // A size mismatch means notes were added or removed, which this builder cannot describe, so an
    // empty table is returned.
    if (mOldNotes == null || mNewNotes == null || mOldNotes.size() != mNewNotes.size()) {
        return indexTable;
    }

    ArrayCursor oldCursor = mapIds(mOldNotes, mNoteId);
    ArrayCursor newCursor = mapIds(mNewNotes, mNoteId);

    // Same ids in the same order means the note changed in place, so only its row is rebound.
    if (Arrays.equals(oldCursor.ids, newCursor.ids)) {
        indexTable.changedPositions = new int[]{newCursor.position};
    } else if (sameIds(oldCursor.ids.clone(), newCursor.ids.clone())) {
        indexTable.changedPositions = new int[]{newCursor.position};
        indexTable.moves = buildMove(mOldNotes, mNewNotes, mNoteId);
    }

    return indexTable;
}

private static IndexTable buildUpdateMultiple(ArrayList<TaskNotesDatabase.Note> mOldNotes, ArrayList<TaskNotesDatabase.Note> mNewNotes, List<Integer> mNoteIds) {
    IndexTable indexTable = new IndexTable();

    if (mOldNotes == null || mNewNotes == null || mOldNotes.size() != mNewNotes.size()) {
        return indexTable;
    }

    // The changed positions are new-list indices in ascending order; moves are recorded only for
    // ids whose position differs between the two lists.
    indexTable.changedPositions = findChangedIndices(mOldNotes, mNewNotes, mNoteIds);
    indexTable.moves = buildMoves(mOldNotes, mNewNotes, mNoteIds);

    // Because changedPositions is ascending, this is the lowest changed row.
    if (indexTable.changedPositions!= null && indexTable.changedPositions.length > 0)
        indexTable.firstChangedPosition = indexTable.changedPositions[0];

    return indexTable;
}


/**
 * Fills importedData.indexTable and returns the same object. Single-note types need at least one
 * id, and any exception, including one from an empty id list, makes the result null.
 */
public static ImportedData computeChanges(   NoteChangeType changeType, ImportedData importedData,
                                              List<Integer> mNoteIds)
{
    try {
    if (changeType ==  NoteChangeType.Updated) {
        importedData.indexTable = buildUpdate(importedData.noteList, importedData.taskList, mNoteIds.get(0));
    } else if (changeType == NoteChangeType.Inserted) {
        importedData.indexTable = buildInsert(importedData.taskList, mNoteIds.get(0));
    } else if (changeType == NoteChangeType.Removed) {
        importedData.indexTable = buildRemove(importedData.noteList, mNoteIds.get(0));
    } else if (changeType == NoteChangeType.Updated_Multiple) {
        importedData.indexTable = buildUpdateMultiple(importedData.noteList, importedData.taskList, mNoteIds);
    } else if (changeType == NoteChangeType.Removed_Multiple) {
        importedData.indexTable = buildRemoveMultiple(importedData.noteList, mNoteIds);
    }

    return importedData;
}catch(Exception ex){return null;}
}

/**
 * Updated and inserted ids get freshly loaded data from Utility.loadNoteData, and removed ids are
 * dropped from the map. The same map is returned, or null if anything throws.
 */
public static HashMap updateCache(HashMap cache, List<Integer> mNoteIds,NoteChangeType changeType)
{
    try {
    if (changeType == NoteChangeType.Updated) {
        cache.put(mNoteIds.get(0), Utility.loadNoteData(mNoteIds.get(0)));
    } else if (changeType == NoteChangeType.Inserted) {
        cache.put(mNoteIds.get(0), Utility.loadNoteData(mNoteIds.get(0)));
    } else if (changeType == NoteChangeType.Removed) {
        cache.remove(mNoteIds.get(0));
    } else if (changeType == NoteChangeType.Updated_Multiple) {
        for (int noteId : mNoteIds) {
            cache.put(noteId, Utility.loadNoteData(noteId));
        }
    } else if (changeType == NoteChangeType.Removed_Multiple) {
        for (int noteId : mNoteIds) {
            cache.remove(noteId);
        }
    }
    return cache;
}catch(Exception ex){return null;}
}


private static List<Integer> findRemovedIndices(ArrayList<TaskNotesDatabase.Note> notes, List<Integer> mNoteIds) {
    List<Integer> removedIndices = new ArrayList<>();
    int index = 0;
    for (TaskNotesDatabase.Note data : notes) {
        // Indices are added during a single forward walk, so they come out ascending. The reverse
        // loop in applyChanges and the use of the first index in buildRemoveMultiple both depend
        // on this.
        if (ArrayUtils.contains(mNoteIds.toArray(),data.id)) {
            removedIndices.add(index);
        }
        index += 1;
    }
    return removedIndices;
}

private static int[] findChangedIndices(ArrayList<TaskNotesDatabase.Note> oldNotes, ArrayList<TaskNotesDatabase.Note> newNotes, List<Integer> modifiedIds) {
    // Find indexes of updated items
    List<Integer> mutableList = new ArrayList<>();
    // These are positions in the new list, because that is where the rows will be rebound.
    for (int index = 0; index < newNotes.size(); index++) {
        if (modifiedIds.contains(newNotes.get(index).id)) {
            mutableList.add(index);
        }
    }

    return Ints.toArray(mutableList);
}

/**
 * Returns an array of zero or one range for a single note, comparing its slot in the old list with
 * its slot in the new one.
 */
private static IndexTable.IndexRange[] buildMove(ArrayList<TaskNotesDatabase.Note> mOldNotes, ArrayList<TaskNotesDatabase.Note> mNewNotes, int mNoteId) {
    List<IndexTable.IndexRange> indexRangeList = new ArrayList<IndexTable.IndexRange>() {
    };
    IndexTable.IndexRange indexRange = new IndexTable.IndexRange();

    // One index walks both lists, which holds because buildUpdate has already checked that they
    // are the same size.
    for (int index = 0; index < mOldNotes.size(); index++) {
        if (mOldNotes.get(index).id.equals(mNoteId)) {
            indexRange.fromPosition = index;
        }
        if (mNewNotes.get(index).id.equals(mNoteId)) {
            indexRange.toPosition = index;
        }
    }

    // only a note that actually changed position produces a move
    if (indexRange.fromPosition >= 0 && indexRange.toPosition >= 0 && indexRange.fromPosition != indexRange.toPosition) {
        int startIndex = Math.min(indexRange.fromPosition, indexRange.toPosition);
        int endIndex = Math.max(indexRange.fromPosition, indexRange.toPosition);

        indexRange.rangeStart = startIndex;
        // The count is inclusive of both ends; for example, a move from 1 to 4 gives rangeStart 1
        // and rangeCount 4 - 1 + 1 = 4.
        indexRange.rangeCount = endIndex - startIndex + 1;

        indexRangeList.add(indexRange);
    }

    IndexTable.IndexRange[] ranges = new IndexTable.IndexRange[indexRangeList.size()];
    indexRangeList.toArray(ranges);
    return ranges;
}

/**
 * Works like buildMove for each id, so a reordered list yields one range for each listed note that
 * changed slot.
 */
private static IndexTable.IndexRange[] buildMoves(ArrayList<TaskNotesDatabase.Note> mOldNotes, ArrayList<TaskNotesDatabase.Note> mNewNotes, List<Integer> mNoteIds) {
    List<IndexTable.IndexRange> indexRangeList = new ArrayList<IndexTable.IndexRange>() {
    };

    for (int movedNoteId : mNoteIds) {
        // clean slate
        IndexTable.IndexRange indexRange = new IndexTable.IndexRange();

        for (int index = 0; index < mOldNotes.size(); index++) {
            if (mOldNotes.get(index).id.equals(movedNoteId)) {
                indexRange.fromPosition = index;
            }
            if (mNewNotes.get(index).id.equals(movedNoteId)) {
                indexRange.toPosition = index;
            }
        }

        // only a note that actually changed position produces a move
        if (indexRange.fromPosition >= 0 && indexRange.toPosition >= 0 && indexRange.fromPosition != indexRange.toPosition) {
            int startIndex = Math.min(indexRange.fromPosition, indexRange.toPosition);
            int endIndex = Math.max(indexRange.fromPosition, indexRange.toPosition);

            indexRange.rangeStart = startIndex;
            indexRange.rangeCount = endIndex - startIndex + 1;

            indexRangeList.add(indexRange);
        }
    }

    IndexTable.IndexRange[] ranges = new IndexTable.IndexRange[indexRangeList.size()];
    indexRangeList.toArray(ranges);
    return ranges;
}

/**
 * Collects every id in list order for the order comparison in buildUpdate. The position is the
 * last index whose id matches and is left unset when none does.
 */
private static ArrayCursor mapIds(ArrayList<TaskNotesDatabase.Note> notes, int mNoteId) {
    ArrayCursor cursor = new ArrayCursor();

    int[] ids = new int[notes.size()];
    int index = 0;

    for (TaskNotesDatabase.Note data : notes) {
        ids[index] = data.id;
        if (data.id.equals(mNoteId)) {
            cursor.position = index;
        }

        index += 1;
    }

    cursor.ids = ids;

    return cursor;
}

/**
 * Returns the first matching position, or -1 when the id is absent.
 */
private static int indexOfNote(ArrayList<TaskNotesDatabase.Note> notes, int noteId) {
    int index = 0;
    for (TaskNotesDatabase.Note data : notes) {
        if (data.id.equals(noteId)) {
            return index;
        }
        index += 1;
    }
    return -1;
}
}
