/*
 * Chooses a transition for each load. Resources served from the memory cache get the shared no-op
 * transition; all others get a single DrawableCrossFadeTransition built with this factory's
 * duration and cross-fade flag. The Builder supplies a default duration of 300 ms.
 */
package app.glide.transition;

import com.bumptech.glide.load.DataSource;

public class DrawableCrossFadeFactory implements TransitionFactory {
    private final int duration;
    private final boolean crossFadeEnabled;
    /**
     * Created lazily on the first load that is not from the memory cache, then reused for every
     * later load, since its settings never change.
     */
    private DrawableCrossFadeTransition crossFade;

    public static class Builder {
        private final int duration;
        private boolean crossFadeEnabled;

        public Builder() {
            this(300);
        }

        public Builder(int durationMillis) {
            duration = durationMillis;
        }

        public DrawableCrossFadeFactory build() {
            return new DrawableCrossFadeFactory(duration, crossFadeEnabled);
        }
    }

    protected DrawableCrossFadeFactory(int duration, boolean isCrossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = isCrossFadeEnabled;
    }

    private TransitionAdapter getCrossFade() {
        if (crossFade == null) {
            crossFade = new DrawableCrossFadeTransition(duration, crossFadeEnabled);
        }
        return crossFade;
    }

    @Override
    public TransitionAdapter build(DataSource dataSource, boolean isFirstResource) {
        // isFirstResource plays no part. Only a MEMORY_CACHE source skips the fade, so a disk or
        // remote load still fades in.
        return dataSource == DataSource.MEMORY_CACHE ? NoTransition.getNoTransition() : getCrossFade();
    }
}
