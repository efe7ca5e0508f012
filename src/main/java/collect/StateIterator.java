/*
 * Produces elements lazily: hasNext or next invokes computeNext, which must either hand over a
 * value with setNext or signal the end with endOfData. Each value is handed out once and the state
 * returns to not computed, so the following call computes again.
 */
package collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class StateIterator implements Iterator, KMappedMarker {

    // 0: not computed, 1: next value ready, 2: done, 3: computing or failed
    private int state;
    private Object next;

    private final boolean tryComputeNext() {
        // The state is marked failed before computing. If computeNext throws or returns without
        // calling setNext or endOfData, the state stays 3 and later hasNext calls throw.
        this.state = 3;
        computeNext();
        return this.state == 1;
    }

    protected final void endOfData() {
        this.state = 2;
    }

    protected final void setNext(Object obj) {
        this.next = obj;
        this.state = 1;
    }

    @Override
    public boolean hasNext() {
        int i = this.state;
        if (i != 0) {
            if (i == 1) {
                return true;
            }
            if (i != 2) {
                throw new IllegalArgumentException("hasNext called when the iterator is in the FAILED state.");
            }
            return false;
        }
        return tryComputeNext();
    }

    @Override
    public Object next() {
        int i = this.state;
        if (i == 1) {
            this.state = 0;
            Object obj = this.next;
            return obj;
        }
        // Once the iterator is done, next throws NoSuchElementException without calling
        // computeNext again.
        if (i != 2 && tryComputeNext()) {
            this.state = 0;
            Object obj2 = this.next;
            return obj2;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    protected abstract void computeNext();
}
