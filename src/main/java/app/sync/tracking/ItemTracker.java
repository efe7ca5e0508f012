/*
 * Tracks whether every registered item has been synced. register indexes each record by its key
 * and adds that key to its group's id set, and markGroupSynced marks every id in a group through
 * markSynced, which sets each record's flag at most once and adds the id to syncedIds. isComplete
 * compares the two collection sizes. Exceptions go to Utility.handleException instead of
 * propagating.
 */
package app.sync.tracking;

import android.os.Build;

import com.norvezo.tasknotes.Utility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ItemTracker {
    public int expectedCount;
    public boolean complete;
    public Map<Integer, ItemRecord> itemsById;
    public Map<String, Set<Integer>> idsByGroup;
    public Set<Integer> syncedIds;

    public ItemTracker(int expectedCount) {
        this.expectedCount = expectedCount;
        complete = false;
        itemsById = new HashMap<>();
        idsByGroup = new HashMap<>();
        syncedIds = new HashSet<>();
    }

    /**
     * An unknown id or an already synced record is ignored, so syncedIds gains each id once and
     * only ids present in itemsById.
     */
    public void markSynced(int rowId) {
        try {
            ItemRecord record = (ItemRecord) itemsById.get(rowId);
            if (record != null && !record.synced) {
                record.synced = true;
                syncedIds.add(rowId);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * True once every registered record is synced; with nothing registered it is 0 == 0, so true.
     */
    public boolean isComplete() {
        return syncedIds.size() == itemsById.size();
    }

    public static Set newGroupSet(String group) {
        return createSet(group);
    }

    private static Set createSet(String str) {
        return new HashSet();
    }

    public void register(ItemRecord record) {
        try {
            itemsById.put(record.key, record);
            ((Set) idsByGroup.computeIfAbsent(record.group, ItemTracker::newGroupSet)).add(record.key);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    public void markGroupSynced(String group) {
        try {
            Set ids = (Set) idsByGroup.get(group);
            if (ids != null) {
                // API 24 and up use forEach with MarkItemConsumer, and older levels loop by hand;
                // both call markSynced for each id in the group.
                if (Build.VERSION.SDK_INT >= 24) {
                    ids.forEach(new MarkItemConsumer(this));
                } else {
                    Iterator it = ids.iterator();
                    while (it.hasNext()) {
                        markSynced(((Integer) it.next()).intValue());
                    }
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
