package app.rx;

import io.reactivex.rxjava3.internal.util.EndConsumerHelper;
import java.util.concurrent.atomic.AtomicReference;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Abstract base class to implement disposing of the upstream Disposable
 */
public abstract class AbstractDisposableSubscriber implements SingleObserver, Disposable {
    final AtomicReference upstream;

    /**
     * Constructs a AbstractDisposableSubscriber instance in an unsubscribed state;
     */
    public AbstractDisposableSubscriber() {
        this.upstream = new AtomicReference<>();
    }


    @Override
    public final void onSubscribe(Disposable d) {
        // onStart runs only when setOnce returns true, so a rejected or repeated onSubscribe
        // never triggers it.
        if (EndConsumerHelper.setOnce(upstream, d, this.getClass())) {
            onStart();
        }
    }

    /**
     * Hook for subclasses, empty by default. It runs once the upstream Disposable is stored.
     */
    protected void onStart() {

    }

    @Override
    public final void dispose() {
        io.reactivex.rxjava3.internal.disposables.DisposableHelper.dispose(upstream);
    }

    @Override
    public final boolean isDisposed() {
        // This is true only once dispose() has stored the DISPOSED marker. A still-empty reference
        // reports false.
        return upstream.get() == io.reactivex.rxjava3.internal.disposables.DisposableHelper.DISPOSED;
    }
}
