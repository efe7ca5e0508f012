/*
 * Contract for applying an Updater with a CoroutineResumer and returning an Object.
 */
package app.state;

import coroutines.CoroutineResumer;

public interface Reducer {

    public Object reduce( Updater fn, CoroutineResumer cont );
}
