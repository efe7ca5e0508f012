/*
 * Mutable holder for two boolean flags, set together by its constructor.
 */
package com.norvezo.tasknotes;

public class FlagPair {
    public boolean primary;
    public boolean secondary;

    public FlagPair(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
