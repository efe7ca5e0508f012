package operators.single;

import io.reactivex.rxjava3.exceptions.CompositeException;

import reactive.ResourceDisposable;
import reactive.SingleResult;
import reactive.SingleSource;

import functions.Consumer;

import errors.ErrorLogger;

import disposables.Disposable;

/**
 * Calls the specified consumer with the exception emitted by the current Single.
 */
public final class SingleDoOnError<T> extends SingleResult<T> {

    final SingleSource<T> source;

    final Consumer<? super Throwable> onErrorAction;

    public SingleDoOnError(SingleSource<T> source, Consumer<? super Throwable> onErrorAction) {
        this.source = source;
        this.onErrorAction = onErrorAction;
    }

    @Override
    protected void subscribeActual(final ResourceDisposable<? super T> observer) {

        source.subscribe(new OnErrorObserver(observer));
    }

    /**
     * Only onError runs the action; subscription and success signals pass straight through.
     */
    final class OnErrorObserver implements ResourceDisposable<T> {
        private final ResourceDisposable<? super T> downstream;

        OnErrorObserver(ResourceDisposable<? super T> observer) {
            this.downstream = observer;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            // Downstream receives exactly one onError here. If the action throws, its exception is
            // logged and sent together with the original as a CompositeException, original first.
            try {
                onErrorAction.accept(e);
            } catch (Throwable ex) {
                ErrorLogger.log(ex);
                e = new CompositeException(e, ex);
            }

            downstream.onError(e);
        }

    }
}
