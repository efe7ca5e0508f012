package app.glide.transition;

import android.graphics.drawable.Drawable;

/**
 * A class to work with transition implementations. It could change the provided data or view target
 * in order to run a transition.
 */
public interface TransitionAdapter {
    /**
     * The interface that the view adapter would have for us to change data or view target.
     */
    public interface TransitionTarget {
        /**
         * Set the new drawable of the view target.
         *
         * @param drawable The new drawable
         */
        public void setDrawable(Drawable drawable);

        /**
         * May return null. DrawableCrossFadeTransition substitutes a transparent drawable in that
         * case.
         */
        public Drawable getDrawable();
    }

    /**
     * @param data    The loaded resource
     * @param adapter View adapter
     * @return {@code true} iff the supplied data or view target were changed.
     */
    boolean transition(Object data, TransitionTarget adapter);
}
