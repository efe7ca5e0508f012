/*
 * Provides one shared transition that leaves the target untouched, plus a factory that returns it
 * for every data source.
 */
package app.glide.transition;

import com.bumptech.glide.load.DataSource;

/**
 * A no-op Transition class.
 */
public class NoTransition implements TransitionAdapter {
    public static class NoTransitionFactory implements TransitionFactory {
        @Override
        public TransitionAdapter build(DataSource dataSource, boolean isFirstResource) {
            return noTransition;
        }
    }

    /**
     * Package-private shared instance, returned by both getNoTransition and
     * NoTransitionFactory.build; the public constructor still allows other instances.
     */
    static final NoTransition noTransition = new NoTransition();
    private static final TransitionFactory noTransitionFactory = new NoTransitionFactory();

    public static TransitionAdapter getNoTransition() {
        return noTransition;
    }

    public static TransitionFactory getNoTransitionFactory() {
        return noTransitionFactory;
    }

    public NoTransition() {
    }

    @Override
    public boolean transition(Object currentResource, TransitionAdapter.TransitionTarget adapter) {
        // false tells the caller that neither the data nor the target was changed.
        return false;
    }
}
