package operators.single;

import j$.util.Objects;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.disposables.a_2;

import reactive.ResourceDisposable;
import reactive.SingleResult;

import disposables.Disposable;

import errors.ErrorLogger;

import hooks.RxSchedulerHooks;

/**
 * Calls a Callable and emits its resulting single value or signals its
 * exception.
 * @param <T> the value type
 */
public final class SingleFromCallable<T> extends SingleResult<T> {

    /**
     * The callable to evaluate for the item.
     */
    final Callable<? extends T> callable;
    public SingleFromCallable(Callable<? extends T> callable){
        this.callable = callable;
    }

    @Override
    protected void subscribeActual(ResourceDisposable<? super T> observer) {
        Disposable d = a_2.b();
        // Subscribing first lets downstream dispose before the callable runs; if it does, the
        // callable is never called.
        observer.onSubscribe(d);
        if (d.isDisposed()) {
            return;
        }
        T value;
        try {
            // A null result becomes an error instead of a success.
            value = Objects.requireNonNull(callable.call(), "The callable returned a null value");
        } catch (Throwable e) {
            ErrorLogger.log(e);
            if (!d.isDisposed()) {
                observer.onError(e);
            } else {
                // After disposal the error cannot go downstream, so it goes to
                // RxSchedulerHooks.onError instead.
                RxSchedulerHooks.onError(e);
            }
            return;
        }
        if (!d.isDisposed()) {
            observer.onSuccess(value);
        }
    }
}
