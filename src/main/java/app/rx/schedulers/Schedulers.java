package app.rx.schedulers;

import core.Scheduler;
import functions.Supplier;
import io.reactivex.rxjava3.internal.schedulers.b_2;
import plugins.RxSchedulerHooks;
import schedulerimpl.ComputationSchedulerImpl;
import schedulerimpl.IoSchedulerImpl;
import schedulerimpl.NewThreadSchedulerImpl;
import schedulerimpl.SchedulerSupplier;

/**
 * Holds the default schedulers. Each one is built through a Supplier and passed to an
 * RxSchedulerHooks init method, so hooks can replace it.
 */
public abstract class Schedulers {

    static final Scheduler singleScheduler;
    static final Scheduler computationScheduler;
    static final Scheduler ioScheduler;
    static final Scheduler trampolineScheduler;
    static final Scheduler newThreadScheduler;

    /**
     * Runs the hook on every call, so a scheduler swapped in at runtime takes effect here too.
     */
    public static Scheduler getScheduler() {
        return RxSchedulerHooks.onIoScheduler(ioScheduler);
    }

    static {
        singleScheduler = RxSchedulerHooks.initSingleScheduler(new SingleSupplier());
        computationScheduler = RxSchedulerHooks.initComputationScheduler(new ComputationSupplier());
        ioScheduler = RxSchedulerHooks.initIoScheduler(new TrampolineSupplier());
        // The trampoline scheduler is taken directly and does not go through an init hook.
        trampolineScheduler = SchedulerSupplier.trampoline();
        newThreadScheduler = RxSchedulerHooks.initNewThreadScheduler(new NewThreadSupplier());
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
     * The holder classes use the lazy-holder idiom: the JVM creates each instance only when its
     * holder is first touched. No scheduler is built until its Supplier's get() runs.
     */
    abstract static class NewThreadHolder {
        static final Scheduler instance = new NewThreadSchedulerImpl();
    }

    abstract static class TrampolineHolder {
        static final Scheduler instance = new ComputationSchedulerImpl();
    }

    abstract static class ComputationHolder {
        static final Scheduler instance = new IoSchedulerImpl();
    }

    abstract static class IoHolder {
        static final Scheduler instance = new b_2();
    }
}
