package app.queue;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Intersection type of QueueSubscription and Disposable.
 *
 */
public interface QueueDisposable extends QueueSubscription, Disposable {

}
