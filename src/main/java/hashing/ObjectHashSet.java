/*
 * Stores distinct objects in one power-of-two array using open addressing with linear probing:
 * each element sits at its hashed slot or at the first free slot after it, wrapping through mask.
 * add probes until it finds an equal element or a null, and doubles the table when size reaches
 * threshold. remove shifts later entries of the probe run back, so lookups can still stop at the
 * first null. Elements are compared with equals and cannot be null, since hashCode is called on
 * them.
 */
package hashing;

public final class ObjectHashSet {
    int size;
    final float loadFactor;
    int threshold;
    Object[] table;
    int mask;

    public ObjectHashSet() {
        // Sixteen slots at 0.75 give threshold 12, so the twelfth add doubles the table to 32.
        this(16, 0.75F);
    }

    /**
     * Multiplies by an odd constant, then xors the high half into the low half, so the masked low
     * bits depend on all bits of hashCode.
     */
    static int hash(int x) {
        int h = x * -1640531527;
        return h ^ (h >>> 16);
    }

    public ObjectHashSet(int initialCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        // For example, initialCapacity 10 gives 1 << (32 - numberOfLeadingZeros(9)) = 1 << 4 = 16
        // slots.
        int cap = HashCapacity.tableSizeFor(initialCapacity);
        this.mask = cap - 1;
        this.threshold = (int) ((float) cap * loadFactor);
        this.table = new Object[cap];
    }

    public boolean add(Object obj) {
        Object[] array = this.table;
        int m = this.mask;
        int pos = hash(obj.hashCode()) & m;
        Object key = array[pos];
        if (key != null) {
            if (key.equals(obj)) {
                return false;
            }

            // Steps to the next slot, wrapping through the mask, until a null slot (free for the
            // insert) or an equal element (already present).
            do {
                pos = pos + 1 & m;
                key = array[pos];
                if (key == null) {
                    break;
                }
            } while (!key.equals(obj));

            if (key != null) {
                return false;
            }
        }

        array[pos] = obj;
        int s = this.size + 1;
        this.size = s;
        // Growing as soon as size reaches threshold keeps null slots in the table for probes to
        // stop at while loadFactor is below 1.
        if (s >= this.threshold) {
            this.resize();
        }

        return true;
    }

    void resize() {
        Object[] src = this.table;
        int oldCap = src.length;
        int newCap = oldCap << 1;
        int m = newCap - 1;
        Object[] dst = new Object[newCap];
        int pos;

        // Scans the old table downward from its end, skipping nulls, until size elements are
        // moved, and puts each in the first free slot of its probe run in the doubled table.
        for (int i = this.size; i-- != 0; dst[pos] = src[oldCap]) {
            do {
                --oldCap;
            } while (src[oldCap] == null);

            for (pos = hash(src[oldCap].hashCode()) & m; dst[pos] != null; pos = pos + 1 & m) {
            }
        }

        this.mask = m;
        this.threshold = (int) ((float) newCap * this.loadFactor);
        this.table = dst;
    }

    public boolean remove(Object obj) {
        Object[] array = this.table;
        int m = this.mask;
        int pos = hash(obj.hashCode()) & m;
        Object key = array[pos];
        if (key == null) {
            return false;
        } else if (key.equals(obj)) {
            return this.shiftBack(pos, array, m);
        } else {
            do {
                pos = pos + 1 & m;
                key = array[pos];
                if (key == null) {
                    return false;
                }
            } while (!key.equals(obj));

            return this.shiftBack(pos, array, m);
        }
    }

    /**
     * Backward-shift deletion: each later entry whose home slot lies cyclically outside (last,
     * pos] moves into the gap at last, which then becomes the new gap. The second branch covers a
     * range that wraps past the end of the table, and the scan stops at a null, which clears the
     * final gap.
     */
    boolean shiftBack(int pos, Object[] array, int m) {
        --this.size;

        label43:
        while (true) {
            int last = pos;
            pos = pos + 1 & m;
            while (true) {
                Object current = array[pos];
                if (current == null) {
                    array[last] = null;
                    return true;
                }

                int slot = hash(current.hashCode()) & m;
                if (last <= pos) {
                    if (last >= slot || slot > pos) {
                        array[last] = current;
                        continue label43;
                    }
                } else if (last >= slot && slot > pos) {
                    array[last] = current;
                    continue label43;
                }

                pos = pos + 1 & m;
            }
        }
    }

    /**
     * Returns the backing table itself, null slots included.
     */
    public Object[] toArray() {
        return this.table;
    }
}
