/*
 * Supplier specialization that redeclares get() to return a plain Object.
 */
package app.queue;

import io.reactivex.rxjava3.functions.Supplier;

public interface SupplierQueue extends Supplier {

    @Override
    Object get();
}
