/*
 * Builds a Glide cache Key from two parts: the app's per-package version signature and the
 * night-mode bits of the current UI configuration. forContext reads the shared signature from
 * AppVersionSignatures and the night bits from the context's resources, then wraps both. The
 * digest, equals and hashCode all use both parts, so cached entries differ whenever the version or
 * the day/night setting changes.
 */
package app.glide.signature;

import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class AppVersionSignature implements Key {

    private final int uiMode;
    private final Key signature;

    private AppVersionSignature(int uiMode, Key signature) {
        this.uiMode = uiMode;
        this.signature = signature;
    }

    public static Key forContext(Context context) {
        Key signature = AppVersionSignatures.forPackage(context);
        // Masking with UI_MODE_NIGHT_MASK keeps only the night bits, so other uiMode bits, such as
        // the device type, do not change the key.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new AppVersionSignature(uiMode, signature);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        signature.updateDiskCacheKey(messageDigest);
        // Appends uiMode as four big-endian bytes (Integer.SIZE / Byte.SIZE = 32 / 8) after the
        // signature's bytes, so the same version gives different digests for day and night.
        messageDigest.update(
                ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AppVersionSignature) {
            AppVersionSignature other = (AppVersionSignature) o;
            return uiMode == other.uiMode && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(signature, uiMode);
    }
}
