package app.queue;

import app.function.Supplier;

public interface SupplierQueue extends Supplier {

    /**
     * Same contract as Supplier.get, returning a plain Object.
     */
    @Override
    Object get();
}
