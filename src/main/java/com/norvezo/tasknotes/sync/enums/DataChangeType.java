/*
 * One constant per kind of row change, for each of the two databases: the local one and the repo
 * one.
 */
package com.norvezo.tasknotes.sync.enums;

public enum DataChangeType {

    RowJustFlaggedSynced_Local,
    RowInserted_Local,
    RowInsertedForDelete_Local,
    RowUpdated_Local,
    RowDeleted_Local,
    RowMerged_Local,

    // for repodb
    RowJustFlaggedSynced_Repo,
    RowInserted_Repo,
    RowInsertedForDelete_Repo,
    RowUpdated_Repo,
    RowDeleted_Repo,
    RowMerged_Repo
}
