/*
 * Plain holder for three note tallies: archived, deleted and locked.
 */
package stats;

public class NoteCounts {
    public int archivedCount;
    public int deletedCount;
    public int lockedCount;
}
