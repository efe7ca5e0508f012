/*
 * Builds object pools on androidx's SynchronizedPool that never come up empty. Acquire falls back
 * to a Factory when the pool holds nothing, and release runs a Resetter before handing the object
 * back. Objects implementing Poolable are marked released on release and unreleased on acquire.
 * createListPool pools ArrayLists that are cleared on release, and createPool uses a resetter that
 * does nothing.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPools {

    private static final Resetter NO_OP_RESETTER = new Resetter() {
        @Override
        public void reset(Object obj) { }
    };

    private static Pools.Pool withFactory(Pools.Pool pool, Factory factory) {
        return withFactoryAndResetter(pool, factory, noOpResetter());
    }

    private static Pools.Pool withFactoryAndResetter(Pools.Pool pool, Factory factory, Resetter resetter) {
        return new FactoryPool(pool, factory, resetter);
    }

    private static Resetter noOpResetter() {
        return NO_OP_RESETTER;
    }

    public static Pools.Pool createPool(int maxPoolSize, Factory factory) {
        return withFactory(new Pools.SynchronizedPool(maxPoolSize), factory);
    }

    public static Pools.Pool createDefaultListPool() {
        // Twenty is the default capacity; lists released beyond that are cleared and then dropped,
        // not stored.
        return createListPool(20);
    }

    public static Pools.Pool createListPool(int maxPoolSize) {
        return withFactoryAndResetter(
                new Pools.SynchronizedPool(maxPoolSize),
                new Factory() {
                    @Override
                    public List create() {
                        return new ArrayList();
                    }
                },
                new Resetter() {
                    @Override
                    public void reset(Object obj) {
                        clearList((List) obj);
                    }
                    public void clearList(List list) {
                        list.clear();
                    }
                }
        );
    }

    public interface Factory {
        Object create();
    }

    public interface Poolable {
        PoolState getPoolState();
    }

    public interface Resetter {
        void reset(Object obj);
    }

    private static final class FactoryPool implements Pools.Pool {
        private final Pools.Pool pool;
        private final Factory factory;
        private final Resetter resetter;

        FactoryPool(Pools.Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(Object obj) {
            if (obj instanceof Poolable) {
                ((Poolable) obj).getPoolState().setReleased(true);
            }
            // The reset happens before the pool decides whether to keep the object, so even an
            // object rejected by a full pool is reset. The boolean from the wrapped pool is
            // returned unchanged.
            this.resetter.reset(obj);
            return this.pool.release(obj);
        }

        @Override
        public Object acquire() {
            Object instance = this.pool.acquire();
            // A null from the wrapped pool means it is empty, so a new instance comes from the
            // factory. The pool size caps only stored objects, not how many can be created.
            if (instance == null) {
                instance = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + instance.getClass());
                }
            }
            if (instance instanceof Poolable) {
                ((Poolable) instance).getPoolState().setReleased(false);
            }
            return instance;
        }
    }
}
