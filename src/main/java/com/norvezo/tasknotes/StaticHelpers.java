/*
 * Abstract class whose one static method, noOp, does nothing.
 */
package com.norvezo.tasknotes;

public abstract class StaticHelpers {

    public StaticHelpers() {

    }

    public static void noOp() {
    }

}
