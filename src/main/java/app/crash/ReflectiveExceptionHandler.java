/*
 * Forwards an exception to the thread's uncaught-exception pre-handler on API levels 26 and 27
 * only, finding Thread.getUncaughtExceptionPreHandler by reflection once and caching the result in
 * a volatile field.
 */
package app.crash;

import android.os.Build;

import e2.v_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class ReflectiveExceptionHandler extends AbstractCoroutineContextElement implements v_2 {
    /**
     * Holds this as the not-yet-looked-up marker, then the found Method or null; this can't be
     * mistaken for a Method.
     */
    private volatile Object _preHandler = this;


    public ReflectiveExceptionHandler() {
        super(v_2.W7);
    }

    // Looks up Thread.getUncaughtExceptionPreHandler once and caches the result (null if unavailable).
    private final Method findPreHandler() {
        // Anything but the marker, null included, counts as a finished lookup, so a missing method
        // is probed only once.
        Object obj = this._preHandler;
        if (obj != this) {
            return (Method) obj;
        }

        Method ret = null;

        try {
            Method m = Thread.class.getDeclaredMethod(
                    "getUncaughtExceptionPreHandler");

            // Only a public static method is kept, since C invokes it with a null receiver.
            if (Modifier.isPublic(m.getModifiers()) &&
                    Modifier.isStatic(m.getModifiers())) {
                ret = m;
            }
        } catch (Throwable t) {
            // pre-handler not available on this platform
        }

        this._preHandler = ret;

        return ret;
    }

    @Override
    public void C(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        int v = Build.VERSION.SDK_INT;
        // O inclusive, P exclusive: API 26 and 27 only; on other levels the call does nothing.
        if (Build.VERSION_CODES.O <= v && v < Build.VERSION_CODES.P) {
            Object pre = null;
            Method m = this.findPreHandler();

            if (m != null) pre = m.invoke(null);

            // A null or non-handler result is ignored; exceptions from invoke reach the caller
            // through the throws clause.
            if (pre instanceof Thread.UncaughtExceptionHandler) {
                Thread.UncaughtExceptionHandler h = (Thread.UncaughtExceptionHandler) pre;
                h.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
