package com.norvezo.tasknotes;

public class IndexTable {

    //positions
    public int[] changedPositions=null, insertedPositions=null,removedPositions=null;
    //segments
    public IndexTable.IndexSegment[]segments=null;
    //index range
    public IndexTable.IndexRange[] moves=null;
    public IndexTable.IndexPair[] rangeChanges=null;
    /**
     * -1 means no position changed. The nested position fields also use -1 for unset.
     */
    public int firstChangedPosition=-1;

    public abstract static class IndexSegment {
    }

    public static class IndexRange {

        public int fromPosition=-1,toPosition=-1,rangeStart=-1,rangeCount=-1;
    }

    public static class IndexPair {

        public int start=-1,count=-1;
    }
}
