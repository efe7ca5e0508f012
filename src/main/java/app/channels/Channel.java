/*
 * Combines the send and receive sides into one channel type and exposes the default buffer
 * capacity through a shared BufferDefaults singleton.
 */
package app.channels;

import kotlinx.coroutines.internal.SystemPropsKt;

public interface Channel extends SendChannel, ReceiveChannel {

    /**
     * Interface fields are implicitly static and final, so every user shares this one instance;
     * ChannelFactory reads the default through it.
     */
    BufferDefaults defaults = BufferDefaults.instance;
    public final static class BufferDefaults {
        static final BufferDefaults instance = new BufferDefaults();
        private BufferDefaults() {
        }
        /**
         * Default buffer capacity: 64 unless the "kotlinx.coroutines.channels.defaultBuffer"
         * system property sets a value between 1 and 2147483646.
         */

        private static final int defaultBuffer = SystemPropsKt.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

        public final int getDefaultBuffer() {
            return defaultBuffer;
        }
    }
}
