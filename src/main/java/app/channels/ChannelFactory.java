/*
 * Chooses the kotlinx channel implementation for a requested capacity and overflow policy. The
 * bitmask overload fills in defaulted arguments, then calls the main overload, which maps special
 * capacities to rendezvous, conflated, default-size or unlimited channels.
 */
package app.channels;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.channels.ConflatedBufferedChannel;

public abstract class ChannelFactory {
    // -2 selects the default buffer size, -1 a conflated channel
    public static final kotlinx.coroutines.channels.Channel createChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        BufferedChannel channel;
        if (capacity != -2) {
            if (capacity != -1) {
                // Capacity 0 with SUSPEND gives a rendezvous channel; with a dropping policy it
                // becomes a one-slot ConflatedBufferedChannel.
                if (capacity == 0) {
                    channel = onBufferOverflow == BufferOverflow.SUSPEND ? new BufferedChannel(0, onUndeliveredElement) : new ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement);
                } else {
                    // Integer.MAX_VALUE gives an unlimited BufferedChannel whatever the policy.
                    // Any other size uses BufferedChannel for SUSPEND and ConflatedBufferedChannel
                    // otherwise; for example, 10 with DROP_LATEST gives
                    // ConflatedBufferedChannel(10, DROP_LATEST).
                    channel = capacity != Integer.MAX_VALUE ? onBufferOverflow == BufferOverflow.SUSPEND ? new BufferedChannel(capacity, onUndeliveredElement) : new ConflatedBufferedChannel(capacity, onBufferOverflow, onUndeliveredElement) : new BufferedChannel(Integer.MAX_VALUE, onUndeliveredElement);
                }
            } else {
                // Only SUSPEND is accepted here, and it is turned into DROP_OLDEST on a single
                // slot.
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow".toString());
                }

                channel = new ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            }
        } else {
            channel = onBufferOverflow == BufferOverflow.SUSPEND ? new BufferedChannel(Channel.defaults.getDefaultBuffer(), onUndeliveredElement) : new ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement);
        }

        return channel;
    }
    // Bits of i mark which arguments take their default values.
    public static kotlinx.coroutines.channels.Channel createChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement, int i, Object o) {
        // For example, i = 3 forces capacity 0 and SUSPEND, giving a rendezvous BufferedChannel;
        // bit 4 also drops the undelivered-element callback.
        int actualCapacity = (i & 1) != 0 ? 0 : capacity;
        BufferOverflow actualOverflow = (i & 2) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow;
        if ((i & 4) != 0) {
            onUndeliveredElement = null;
        }
        return createChannel(actualCapacity, actualOverflow, onUndeliveredElement);
    }
}
