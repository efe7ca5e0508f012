/*
 * Declares a coroutine context getter and a resume method taking one untyped value.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface CoroutineResumer {
    CoroutineContext getContext();
    void resume(Object data);
}
