/*
 * Contract for transforming a value given a CoroutineResumer and returning an Object.
 */
package app.state;

import coroutines.CoroutineResumer;

public interface Updater {

    public Object apply( Object value, CoroutineResumer cont );
}
