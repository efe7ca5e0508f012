/*
 * Set counterpart of the sized collection base: size is final and delegates to the subclass's
 * computeSize.
 */
package collect;

import java.util.AbstractSet;
import java.util.Set;

import kotlin.jvm.internal.markers.KMutableSet;

public abstract class SizedSet extends AbstractSet implements Set, KMutableSet {

    protected SizedSet() {}

    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
