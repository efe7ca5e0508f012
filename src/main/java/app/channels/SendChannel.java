/*
 * Sending side of a channel: close with a cause, close handlers and non-suspending trySend.
 */
package app.channels;

import kotlin.jvm.functions.Function1;

public interface SendChannel {
    public boolean close(Throwable cause);
    public void invokeOnClose(Function1 handler);
    public Object trySend(Object element);
    abstract class CloseDefaults {
        /**
         * Bit 1 of i replaces cause with null; a non-null o makes the call throw instead of
         * delegating to close.
         */
        public static boolean close(SendChannel $this, Throwable cause, int i, Object o) {
            Throwable actualCause = (i & 1) != 0 ? null : cause;
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            } else {
                return $this.close(actualCause);
            }
        }
    }
}
