/*
 * receive takes a Continuation, the Java form of a suspending call; poll takes none.
 */
package app.channels;

import kotlin.coroutines.Continuation;

public interface ReceiveChannel {
    public Object receive(Continuation continuation);
    public Object poll();
}
