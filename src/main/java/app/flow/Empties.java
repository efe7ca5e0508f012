/*
 * Shared zero-length CoroutineResumer array, so callers need not allocate empty ones.
 */
package app.flow;

import coroutines.CoroutineResumer;

public abstract class Empties {

    public static final CoroutineResumer[] EMPTY_ARRAY = new CoroutineResumer[0];
}
