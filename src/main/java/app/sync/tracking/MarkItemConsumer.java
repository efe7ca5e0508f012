/*
 * Bridges Iterable.forEach to ItemTracker.markSynced by unboxing each Integer id; a non-Integer
 * element fails the cast.
 */
package app.sync.tracking;

import java.util.function.Consumer;

public final class MarkItemConsumer implements Consumer {
    public final ItemTracker tracker;

    public MarkItemConsumer(ItemTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void accept(Object obj) {
        tracker.markSynced((int) ((Integer) obj));
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
