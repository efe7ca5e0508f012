/*
 * Builds the transition for one load, from where the data came from and whether it is the first
 * resource.
 */
package app.glide.transition;

import com.bumptech.glide.load.DataSource;

public interface TransitionFactory {
    TransitionAdapter build(DataSource dataSource, boolean isFirstResource);
}
