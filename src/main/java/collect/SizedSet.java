package collect;

import java.util.AbstractSet;
import java.util.Set;

import treenodes.Sized;

public abstract class SizedSet extends AbstractSet implements Set, Sized {

    protected SizedSet() {}

    /**
     * size() is final; subclasses supply the element count here.
     */
    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
