package app.queue;

/**
 * Base queue interface.
 *
 */
public interface SimpleQueue {

    /**
     * Offers a value to this queue.
     *
     * @param value the value to enqueue
     */
    boolean offer(Object value);

    /**
     * Retrieves and removes an item from this queue.
     */
    Object poll();

    /**
     * Returns {@code true} if this queue is empty.
     *
     * @return {@code true} if the queue is empty, {@code false} otherwise
     */
    boolean isEmpty();

    /**
     * Removes all enqueued values.
     */
    void clear();
}
