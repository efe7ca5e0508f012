/*
 * A send channel that is also a coroutine scope; it adds no members.
 */
package app.channels;

import kotlinx.coroutines.CoroutineScope;

public interface ChannelPipe extends CoroutineScope, SendChannel {
}
