package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

/**
 * Base class with a hook for adding registrations to Glide's Registry.
 */
public abstract class GlideRegistrar {
    /**
     * Does nothing by default; subclasses override it to add their own registrations.
     */
    public void registerComponents(Context context, Glide glide, Registry registry) {}
}
