/*
 * Counts data changes by change type, both overall and per sync table. The constructor sets every
 * type, and every table and type pair, to zero. addCountForTable and recordForTable update both
 * levels together. The getters group the types into local and repo inserts, updates and deletes,
 * and summarize renders the counts as text.
 */
package changes;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class ChangeCounter {
    /**
     * Running total per change type across all tables.
     */
    private EnumMap<DataChangeType, Integer> countsByType = new EnumMap<>(DataChangeType.class);
    /**
     * One inner map per table type, each holding every change type.
     */
    private Map<SyncTableType, EnumMap<DataChangeType, Integer>> countsByTableAndType = new HashMap<>();

    /**
     * Prefilling each key with 0 lets the increment code unbox get() results without a null check.
     */
    public ChangeCounter() {
        for (DataChangeType type : DataChangeType.values()) {
            countsByType.put(type, 0);
        }

        for (SyncTableType tableType : SyncTableType.values()) {
            EnumMap<DataChangeType, Integer> tableCounts = new EnumMap<>(DataChangeType.class);

            for (DataChangeType type : DataChangeType.values()) {
                tableCounts.put(type, 0);
            }

            countsByTableAndType.put(tableType, tableCounts);
        }
    }

    /**
     * Private and called only by recordForTable, just as addCount is called only by
     * addCountForTable, so each overall count stays the sum of its per-table counts.
     */
    private void incrementCount(DataChangeType type) {
        int count = countsByType.get(type);
        countsByType.put(type, count + 1);
    }

    private void addCount(DataChangeType type, int amount) {
        int count = countsByType.get(type);
        countsByType.put(type, count + amount);
    }

    public int getCount(DataChangeType type) {
        // getOrDefault gives 0 for a missing type, though the constructor already adds every type.
        return (Integer) countsByType.getOrDefault(type, 0);
    }

    /**
     * Adds amount to the overall and the table count alike; a negative amount lowers both.
     */
    public void addCountForTable(DataChangeType type, int amount, SyncTableType tableType) {
        addCount(type, amount);
        int count = countsByTableAndType.get(tableType).get(type);
        countsByTableAndType.get(tableType).put(type, count + amount);
    }

    public void recordForTable(DataChangeType type, SyncTableType tableType) {
        incrementCount(type);
        int count = countsByTableAndType.get(tableType).get(type);
        countsByTableAndType.get(tableType).put(type, count + 1);
    }

    /**
     * For example, 2 local inserts, 1 local update and 3 repo deletes give a local total of 3, a
     * repo total of 3 and a grand total of 6.
     */
    public int getTotal() {
        return getLocalTotal() + getRepoTotal();
    }

    public int getLocalTotal() {
        return getLocalInserts() + getLocalUpdates() + getLocalDeletes();
    }

    /**
     * Rows inserted only to record a delete count as deletes, and rows just flagged synced count
     * as updates; the repo getters group the same way.
     */
    public int getLocalDeletes() {
        return getCount(DataChangeType.RowDeleted_Local) +
                getCount(DataChangeType.RowInsertedForDelete_Local);
    }

    public int getLocalInserts() {
        return getCount(DataChangeType.RowInserted_Local);
    }

    public int getLocalUpdates() {
        return getCount(DataChangeType.RowUpdated_Local) +
                getCount(DataChangeType.RowJustFlaggedSynced_Local);
    }

    public int getRepoTotal() {
        return getRepoInserts() + getRepoUpdates() + getRepoDeletes();
    }

    public int getRepoDeletes() {
        return getCount(DataChangeType.RowDeleted_Repo) +
                getCount(DataChangeType.RowInsertedForDelete_Repo);
    }

    public int getRepoInserts() {
        return getCount(DataChangeType.RowInserted_Repo);
    }

    public int getRepoUpdates() {
        return getCount(DataChangeType.RowUpdated_Repo) +
                getCount(DataChangeType.RowJustFlaggedSynced_Repo);
    }

    /**
     * The overall section lists every type, zeros included, while the table section prints only
     * nonzero types.
     */
    public String summarize(boolean detailByTable) {
        StringBuilder result = new StringBuilder();
        result.append("\nOverall Changes Summary:\n");

        for (DataChangeType type : DataChangeType.values()) {
            result.append(type.name())
                    .append(": ")
                    .append(countsByType.get(type))
                    .append("\n");
        }

        if (detailByTable) {
            result.append("\nOverall Changes by Table:\n");

            for (SyncTableType tableType : SyncTableType.values()) {
                StringBuilder tableChanges = new StringBuilder();
                boolean hasChanges = false;

                for (DataChangeType type : DataChangeType.values()) {
                    int count = countsByTableAndType.get(tableType).get(type);

                    // A table whose counts are all zero prints nothing, not even its header line.
                    if (count > 0) {
                        hasChanges = true;
                        tableChanges.append(type.name())
                                .append(": ")
                                .append(count)
                                .append("\n");
                    }
                }

                if (hasChanges) {
                    result.append("Table: ")
                            .append(tableType.name())
                            .append("\n")
                            .append(tableChanges);
                }
            }
        }

        return result.toString();
    }
}
