/*
 * Wraps a bitmap resource as a drawable resource built with the given Resources.
 */
package transcode;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.util.Preconditions;

import android.content.res.Resources;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

public class ResourceDrawableTranscoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceDrawableTranscoder(Resources resources) {
        // A null Resources fails here, at construction, and not at the first transcode.
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        // The drawable is created lazily from the bitmap held by resource.
        return LazyBitmapDrawableResource.obtain(this.resources, resource);
    }
}
