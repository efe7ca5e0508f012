package app.glide.signature;

import key.Key2;
import util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key2 {
    private final Object object;

    public ObjectKey(Object object) {
        // A null object is rejected here, because every method below dereferences it.
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // The digest uses toString() while equals uses object.equals(). For some object types the
        // two can disagree.
        messageDigest.update(object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" + "object=" + object + '}';
    }
}
