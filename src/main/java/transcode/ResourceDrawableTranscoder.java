package transcode;

import B.x_2;

import M.k_2;

import android.content.res.Resources;

public class ResourceDrawableTranscoder implements ResourceTranscoder {
    private final Resources resources;

    public ResourceDrawableTranscoder(Resources resources) {
        this.resources = (Resources) k_2.d(resources);
    }

    @Override
    public u.c_2 transcode(u.c_2 resource, s.d_2 options) {
        // Every call uses the Resources fixed at construction. Options are not consulted.
        return x_2.d(this.resources, resource);
    }
}
