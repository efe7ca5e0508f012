package app.queue;

/**
 * An extension of SimpleQueue that redeclares poll().
 *
 */
public interface PollableSimpleQueue extends SimpleQueue {

    /**
     * Same contract as SimpleQueue.poll: it retrieves and removes an item.
     */
    @Override
    Object poll();
}
