/*
 * Throws IllegalStateException whenever it is called, marking paths expected never to run.
 */
package imagepicker.util;

public abstract class UnreachableGuard {

    public static void fail() {
        throw new IllegalStateException("This should not happen. Please open an issue!");
    }

}
