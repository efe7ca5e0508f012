package com.norvezo.tasknotes.Tasks.Sort;

/*This is to help the application know where to put the
 * new task.*/
public enum NewTaskPositionType {
    //Put at the first position
    Top,
    /**
     * Neither the first nor the last position in the list.
     */
    Between,
    //Put at the last position
    Bottom

}
