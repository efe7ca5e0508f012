/*
 * Copies a GIF drawable's underlying data buffer into a byte resource.
 */
package transcode;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

public class GifByteTranscoder implements ResourceTranscoder {
    @Override
    public Resource transcode(Resource resource, Options options) {
        // The input must hold a GifDrawable, otherwise the cast throws.
        GifDrawable drawable = (GifDrawable) resource.get();
        ByteBuffer buffer = drawable.getBuffer();
        // Unlike BitmapCompressor, this leaves the input resource unrecycled.
        byte[] data = ByteBufferUtil.toBytes(buffer);
        return new BytesResource(data);
    }
}
