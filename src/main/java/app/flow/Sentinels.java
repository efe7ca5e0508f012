/*
 * Named Symbol constants, each a distinct object, usable as marker values that no ordinary value
 * or null can equal by identity.
 */
package app.flow;

import kotlinx.coroutines.internal.Symbol;

public abstract class Sentinels {

    public static final Symbol NULL_MARKER = new Symbol("NULL");
    public static final Symbol UNINITIALIZED_MARKER = new Symbol("UNINITIALIZED");
    public static final Symbol DONE_MARKER = new Symbol("DONE");
}
