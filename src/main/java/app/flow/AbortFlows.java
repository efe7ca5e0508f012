package app.flow;

import app.state.Updater;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlows {

    // Rethrows the exception unless it was raised for the given collector.
    public static final void checkOwner( AbortFlowException $this, Updater owner ) {
        // This is an identity comparison, so only that exact collector instance counts as the
        // owner.
        if( $this.owner != owner ) {
            throw $this;
        }
    }
}
