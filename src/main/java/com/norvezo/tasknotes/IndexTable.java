package com.norvezo.tasknotes;

public class IndexTable {

    //positions
    public int[] starts=null, ends=null,lengths=null;
    //segments
    public IndexTable.IndexSegment[]segments=null;
    //index range
    public IndexTable.IndexRange[] ranges=null;
    public IndexTable.IndexPair[] pairs=null;
    /**
     * -1 means nothing is selected. The nested position fields also use -1 for unset.
     */
    public int selectedIndex=-1;

    public abstract static class IndexSegment {
    }

    public static class IndexRange {

        public int startRow=-1,startColumn=-1,endRow=-1,endColumn=-1;
    }

    public static class IndexPair {

        public int first=-1,second=-1;
    }
}
