package collect;

import java.util.AbstractCollection;
import java.util.Collection;

import treenodes.Sized;

public abstract class SizedCollection extends AbstractCollection implements Collection, Sized {

    protected SizedCollection() {}

    /**
     * size() is final; subclasses report their count here instead.
     */
    public abstract int computeSize();

    @Override
    public final int size() {
        return computeSize();
    }
}
