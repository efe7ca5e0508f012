/*
 * Creates the default RxJava schedulers once, when the class is first loaded, and exposes the I/O
 * one through getScheduler. Each Supplier reads a holder class that loads lazily, so a scheduler
 * object is built only when its init call invokes that supplier. The actual scheduler type behind
 * each field is given at its initialiser.
 */
package app.rx.schedulers;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.internal.schedulers.SingleScheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.internal.schedulers.ComputationScheduler;
import io.reactivex.rxjava3.internal.schedulers.IoScheduler;
import io.reactivex.rxjava3.internal.schedulers.NewThreadScheduler;
import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler;

/**
 * Holds the default schedulers. Each one is built through a Supplier and passed to an
 * RxJavaPlugins init method, so hooks can replace it.
 */
public abstract class Schedulers {

    static final Scheduler singleScheduler;
    static final Scheduler computationScheduler;
    static final Scheduler ioScheduler;
    static final Scheduler trampolineScheduler;
    static final Scheduler newThreadScheduler;

    /**
     * Passes the stored scheduler through onIoScheduler on every call, so a hook set after class
     * loading still applies; with no hook the stored IoScheduler comes back.
     */
    public static Scheduler getScheduler() {
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

    static {
        // singleScheduler is a SingleScheduler, reached through SingleSupplier and IoHolder.
        singleScheduler = RxJavaPlugins.initSingleScheduler(new SingleSupplier());
        // computationScheduler is the ComputationScheduler held by ComputationHolder.
        computationScheduler = RxJavaPlugins.initComputationScheduler(new ComputationSupplier());
        // ioScheduler is built by TrampolineSupplier, whose TrampolineHolder creates an
        // IoScheduler.
        ioScheduler = RxJavaPlugins.initIoScheduler(new TrampolineSupplier());
        // Taken directly from TrampolineScheduler.instance(), with no supplier and no init hook.
        trampolineScheduler = TrampolineScheduler.instance();
        // newThreadScheduler is the NewThreadScheduler held by NewThreadHolder.
        newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(new NewThreadSupplier());
    }

    static final class ComputationSupplier implements Supplier {
        @Override
        public Scheduler get() {
            return ComputationHolder.instance;
        }
    }

    static final class SingleSupplier implements Supplier {
        @Override
        public Scheduler get() {
            return IoHolder.instance;
        }
    }

    static final class NewThreadSupplier implements Supplier {
        @Override
        public Scheduler get() {
            return NewThreadHolder.instance;
        }
    }

    static final class TrampolineSupplier implements Supplier {
        @Override
        public Scheduler get() {
            return TrampolineHolder.instance;
        }
    }

    /**
     * Each holder loads only when a supplier first reads its instance, and JVM class
     * initialisation builds that scheduler exactly once, even across threads.
     */
    abstract static class NewThreadHolder {
        static final Scheduler instance = new NewThreadScheduler();
    }

    abstract static class TrampolineHolder {
        static final Scheduler instance = new IoScheduler();
    }

    abstract static class ComputationHolder {
        static final Scheduler instance = new ComputationScheduler();
    }

    abstract static class IoHolder {
        static final Scheduler instance = new SingleScheduler();
    }
}
