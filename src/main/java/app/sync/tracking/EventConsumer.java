package app.sync.tracking;

import com.norvezo.tasknotes.TaskNotesDatabase;

import java.util.function.Consumer;

/**
 * Adapter that routes each batch element to SyncTracker.handle. Elements must be
 * TaskNotesDatabase.AttachmentRecord, or the cast throws.
 */
public final class EventConsumer implements Consumer {
    public final SyncTracker owner;

    public EventConsumer(SyncTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        SyncTracker.handle(owner, (TaskNotesDatabase.AttachmentRecord) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
