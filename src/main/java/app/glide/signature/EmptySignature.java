package app.glide.signature;

import key.Key2;

import java.security.MessageDigest;

/**
 * Contributes nothing to the digest. There is only one instance, so identity equality is enough.
 */
public final class EmptySignature implements Key2 {

    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
