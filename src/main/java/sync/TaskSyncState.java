/*
 * Holds sync progress as static fields, so every caller sees one copy: Drive folder and file
 * references, a page token, pending, changed and deleted record ids, and a ChangeCounter.
 * Recording a change sets hasChanges and forwards to the counter. reset() must run before the
 * changed and deleted id lists are used, since they start null and only reset creates them.
 */
package sync;

import com.norvezo.tasknotes.sync.enums.DataChangeType;
import com.norvezo.tasknotes.sync.enums.SyncTableType;
import com.norvezo.tasknotes.sync.identification.SyncIdentification;
import com.google.api.services.drive.model.File;

import changes.ChangeCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TaskSyncState {
    public static ChangeCounter changeRecorder = new ChangeCounter();

    public static boolean hasChanges;

    public static int pendingCount;
    public static String pendingTag;
    public static HashMap pendingChanges;
    public static Map pendingIdMap = new HashMap<String, List>();
    
    public static String rootFolderId;
    public static String currentFolderId;
    public static String lastFileId;
    public static String currentFileName;
    public static List dataFolderFiles;
    public static List changedRecordIds;
    public static List updatedIds;
    public static List deletedRecordIds;

    public static SyncIdentification currentIdentification;
    public static SyncIdentification previousIdentification;

    public static String pageToken;
    public static File remoteFile;
    public static File backupFile;
    public static File backupFolder;



    public static List getPendingIds(String key) {
        // A missing key yields a fresh empty list that is not stored in the map, so adding to it
        // records nothing; addPendingId is the way to store ids.
        return (List) pendingIdMap.getOrDefault(key, new ArrayList<>());
    }


    public static void addPendingId(String key, Integer recordId){
        if(pendingIdMap.containsKey(key)){
            ((List)pendingIdMap.get(key)).add(recordId);
        } else{
            List arrayList = new ArrayList();
            arrayList.add(recordId);
            pendingIdMap.put(key, arrayList);
        }


    }

    public static void addChangedIds(List recordIds) {
        for (Object changedId : recordIds) {
            // Each element is cast to Integer and unboxed, so a null or non-Integer element
            // throws.
            addChangedId((Integer) changedId);
        }
    }

    public static void addChangedId(int recordId) {
        // The int is boxed for contains, so duplicates match by value and each id is kept once;
        // the lookup is a linear scan.
        if (!changedRecordIds.contains(recordId))
            changedRecordIds.add(recordId);
    }


    public static void addDeletedId(int recordId) {
        if (!deletedRecordIds.contains(recordId))
            deletedRecordIds.add(recordId);
    }

    public static void recordChange(DataChangeType changeType, SyncTableType syncTableType){
        TaskSyncState.hasChanges = true;
        TaskSyncState.changeRecorder.recordForTable(changeType, syncTableType);
    }

    public static void recordChangeWithId(DataChangeType changeType, int recordId, SyncTableType syncTableType){
        TaskSyncState.hasChanges = true;
        TaskSyncState.changeRecorder.addCountForTable(changeType, recordId, syncTableType);

    }

    /**
     * Only the fields below are cleared: rootFolderId, pageToken, the pending count, tag and
     * changes, updatedIds and the Drive file fields keep their values. The counter is replaced
     * rather than cleared, so earlier references to it keep the old counts.
     */
    public static void reset(){
        currentFolderId = null;
        lastFileId = null;
        currentFileName = null;
        dataFolderFiles = null;
        changedRecordIds = new ArrayList<>();
        deletedRecordIds = new ArrayList<>();
        pendingIdMap.clear();

        currentIdentification = null;
        previousIdentification = null;

        hasChanges = false;
        changeRecorder = new ChangeCounter();
    }
}
