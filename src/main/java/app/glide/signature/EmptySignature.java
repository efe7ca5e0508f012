/*
 * Singleton Key whose digest update writes nothing, so it leaves a cache key unchanged. With no
 * equals override it compares by identity, which holds because the private constructor permits
 * only INSTANCE.
 */
package app.glide.signature;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {

    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
