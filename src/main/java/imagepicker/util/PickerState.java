/*
 * Lazily created singleton that holds a private enabled flag, which starts as true.
 */
package imagepicker.util;

public class PickerState {

    private static PickerState instance;

    private PickerState() {
    }

    public static PickerState getInstance() {
        if (instance == null) {
            instance = new PickerState();
        }
        return instance;
    }

    private boolean enabled = true;

}
