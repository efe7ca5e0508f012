package app.queue;

/**
 * An interface extending SimpleQueue that provides fusion mode negotiation.
 *
 */
public interface QueueSubscription extends SimpleQueue {

    /**
     * Requests a fusion mode.
     *
     * @param requestedMode the requested fusion mode
     * @return the negotiated mode
     */
    int requestFusion(int requestedMode);
}
