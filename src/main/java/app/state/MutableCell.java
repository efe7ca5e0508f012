/*
 * State cell contract combining StateFlow, Reducer and Updater with read, write and
 * compare-and-set access.
 */
package app.state;

import kotlinx.coroutines.flow.StateFlow;

public interface MutableCell extends StateFlow, Reducer, Updater {

    public Object getValue();
    public void setValue( Object value );
    public boolean compareAndSet( Object expect, Object update );
}
