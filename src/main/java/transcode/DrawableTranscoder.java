/*
 * Dispatches a drawable resource on its runtime type. A BitmapDrawable's bitmap is wrapped in a
 * pool-backed BitmapResource and sent to bitmapTranscoder. A GifDrawable resource goes unchanged
 * to drawableTranscoder, and any other drawable gives null.
 */
package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public final class DrawableTranscoder implements ResourceTranscoder {
    private final ResourceTranscoder bitmapTranscoder;
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder drawableTranscoder;

    /**
     * The pool is used only to wrap bitmaps taken from BitmapDrawables.
     */
    public DrawableTranscoder(BitmapPool bitmapPool, ResourceTranscoder bitmapTranscoder, ResourceTranscoder drawableTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.drawableTranscoder = drawableTranscoder;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Wrapping the bitmap with the pool lets the downstream transcoder recycle it into
            // bitmapPool instead of discarding it.
            Resource bitmapResource = BitmapResource.obtain(bitmap, this.bitmapPool);
            return this.bitmapTranscoder.transcode(bitmapResource, options);
        } else {
            // GifDrawables go to drawableTranscoder as the same resource. Any other drawable
            // type yields null, so callers must handle a null result.
            return !(drawable instanceof GifDrawable) ? null : this.drawableTranscoder.transcode(passThrough(resource), options);
        }
    }

    /**
     * Returns its argument unchanged, so the GIF branch passes on the original resource.
     */
    private static Resource passThrough(Resource resource) {
        return resource;
    }
}
