package app.sync.tracking;

import com.norvezo.tasknotes.NoteDatabase;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Adapter that routes each batch element to SyncTracker.handle. Elements must be
 * NoteDatabase.AttachmentRecord, or the cast throws.
 */
public final class EventConsumer implements Consumer {
    public final SyncTracker owner;

    public EventConsumer(SyncTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        SyncTracker.handle(owner, (NoteDatabase.AttachmentRecord) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
