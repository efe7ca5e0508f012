/*
 * Collection base whose final size delegates to computeSize, leaving iteration and mutation to
 * subclasses through AbstractCollection.
 */
package collect;

import java.util.AbstractCollection;
import java.util.Collection;

import kotlin.jvm.internal.markers.KMutableCollection;

public abstract class SizedCollection extends AbstractCollection implements Collection, KMutableCollection {

    protected SizedCollection() {}

    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
