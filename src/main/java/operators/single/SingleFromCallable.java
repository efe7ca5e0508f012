package operators.single;

import java.util.Objects;

import java.util.concurrent.Callable;


import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.exceptions.Exceptions;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Calls a Callable and emits its resulting single value or signals its
 * exception.
 * @param <T> the value type
 */
public final class SingleFromCallable<T> extends Single<T> {

    /**
     * The callable to evaluate for the item.
     */
    final Callable<? extends T> callable;
    public SingleFromCallable(Callable<? extends T> callable){
        this.callable = callable;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        Disposable d = Disposable.empty();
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
            Exceptions.throwIfFatal(e);
            if (!d.isDisposed()) {
                observer.onError(e);
            } else {
                // After disposal the error cannot go downstream, so it goes to
                // RxJavaPlugins.onError instead.
                RxJavaPlugins.onError(e);
            }
            return;
        }
        if (!d.isDisposed()) {
            observer.onSuccess(value);
        }
    }
}
