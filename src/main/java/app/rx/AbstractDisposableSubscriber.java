package app.rx;

import hashing.DisposableUtil;
import java.util.concurrent.atomic.AtomicReference;
import app.observer.ResourceDisposable;
import app.disposable.Disposable;

/**
 * Abstract base class to implement disposing of the upstream Disposable
 */
public abstract class AbstractDisposableSubscriber implements ResourceDisposable, Disposable {
    final AtomicReference upstream;

    /**
     * Constructs a AbstractDisposableSubscriber instance in an unsubscribed state;
     */
    public AbstractDisposableSubscriber() {
        this.upstream = new AtomicReference<>();
    }


    @Override
    public final void setDisposable(Disposable d) {
        // onStart runs only when setOnce returns true, so a rejected or repeated setDisposable
        // never triggers it.
        if (DisposableUtil.setOnce(upstream, d, this.getClass())) {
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
