/*
 * Routes AbstractMap's entrySet, keySet, values and size to abstract factory methods that
 * subclasses implement. Each call runs the factory again, so whether a view is shared or fresh is
 * up to the subclass.
 */
package collect;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import treenodes.TreeNode;

public abstract class MapView extends AbstractMap implements Map, TreeNode {

    protected MapView() {}

    public abstract Set createEntrySet();

    public abstract Set createKeySet();

    public abstract int computeSize();

    public abstract Collection createValues();

    @Override
    public final Set entrySet() {
        return createEntrySet();
    }

    @Override
    public final Set keySet() {
        return createKeySet();
    }

    @Override
    public final int size() {
        return computeSize();
    }

    @Override
    public final Collection values() {
        return createValues();
    }
}
