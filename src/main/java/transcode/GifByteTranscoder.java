package transcode;

import java.nio.ByteBuffer;

public class GifByteTranscoder implements ResourceTranscoder {
    @Override
    public u.c_2 transcode(u.c_2 resource, s.d_2 options) {
        // The input must hold an F.c_2, otherwise the cast throws.
        F.c_2 drawable = (F.c_2) resource.get();
        ByteBuffer buffer = drawable.c();
        byte[] data = M.a_2.e(buffer);
        return new C.b_2(data);
    }
}
