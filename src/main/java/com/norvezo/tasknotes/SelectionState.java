package com.norvezo.tasknotes;

public class SelectionState {
    public String title = "";
    // -1 until set, then 1 for true and 0 for false
    private int state = -1;

    public int getState() {
        return state;
    }

    /**
     * Once set, the state never returns to -1.
     */
    public void setState(boolean value) {
        if (value) {
            state = 1;
        } else {
            state = 0;
        }
    }
}
