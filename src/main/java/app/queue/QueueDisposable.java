package app.queue;

import app.disposable.Disposable;

/**
 * Intersection type of QueueSubscription and Disposable.
 *
 */
public interface QueueDisposable extends QueueSubscription, Disposable {

}
