package operators.single;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.functions.Consumer;

import io.reactivex.rxjava3.exceptions.Exceptions;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Calls a consumer with the success value of the upstream Single
 * when it completes successfully.
 * <p>
 * This can be used to perform additional success-only side effects.
 *
 * @param <T> the value type of the current Single
 */
public final class SingleDoOnSuccess<T> extends Single<T> {

    final SingleSource<T> source;

    final Consumer<? super T> onSuccessAction;
    public SingleDoOnSuccess(SingleSource<T> source, Consumer<? super T> onSuccessAction){
        this.source = source;
        this.onSuccessAction = onSuccessAction;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new OnSuccessObserver(observer));
    }

    /**
     * Only onSuccess runs the action; subscription and error signals pass straight through.
     */
    final class OnSuccessObserver implements SingleObserver<T>{

        final SingleObserver<? super T> downstream;

        OnSuccessObserver(SingleObserver<? super T> observer) {
            this.downstream = observer;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onSuccess(T value) {

            // The action runs before the value is forwarded, so downstream never sees a value
            // whose side effect failed.
            try {
                onSuccessAction.accept(value);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);

                downstream.onError(ex);

                // Without this return, downstream would get onSuccess after onError. The value is
                // dropped and only the thrown exception is delivered.
                return;
            }

            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }
    }
}
