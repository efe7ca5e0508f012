/*
 * Contract for testing a value and producing CoroutineResumer arrays from it.
 */
package app.flow;

import coroutines.CoroutineResumer;

public abstract class ArrayProvider {

    public abstract CoroutineResumer[] provide( Object value );
    public abstract boolean accepts( Object value );
}
