package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class DrawableTranscoder implements ResourceTranscoder {
    private final ResourceTranscoder bitmapTranscoder;
    private final v.d_2 bitmapPool;
    private final ResourceTranscoder drawableTranscoder;

    public DrawableTranscoder(v.d_2 bitmapPool, ResourceTranscoder bitmapTranscoder, ResourceTranscoder drawableTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.drawableTranscoder = drawableTranscoder;
    }

    @Override
    public u.c_2 transcode(u.c_2 resource, s.d_2 options) {
        Drawable drawable = (Drawable) resource.get();
        // BitmapDrawable is checked first. Its bitmap is rewrapped with the pool and passed to
        // bitmapTranscoder.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            u.c_2 bitmapResource = B.g_2.d(bitmap, this.bitmapPool);
            return this.bitmapTranscoder.transcode(bitmapResource, options);
        } else {
            // F.c_2 drawables go to drawableTranscoder as the same resource. Any other drawable
            // type yields null, so callers must handle a null result.
            return !(drawable instanceof F.c_2) ? null : this.drawableTranscoder.transcode(passThrough(resource), options);
        }
    }

    private static u.c_2 passThrough(u.c_2 resource) {
        return resource;
    }
}
