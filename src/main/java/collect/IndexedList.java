/*
 * Lets subclasses build a mutable list by supplying computeSize and removeAt, to which the final
 * size and index-based remove delegate.
 */
package collect;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMutableList;

public abstract class IndexedList extends AbstractList implements List, KMutableList {

    protected IndexedList() {}

    public abstract int computeSize();

    public abstract Object removeAt(int index);

    @Override
    public final Object remove(int index) {
        return removeAt(index);
    }

    @Override
    public final int size() {
        return computeSize();
    }
}
