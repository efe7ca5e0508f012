/*
 * Stand-in for the image picker library's free-standing builder (the library is not served here):
 * a picker with a fresh default config that no activity owns; createIntent(context) starts the
 * stand-in picker screen.
 */
package imagepicker.builder;

import imagepicker.ImagePicker;

public class ImagePickerBuilder extends ImagePicker {

    public ImagePickerBuilder() {
        initConfig(null);
    }
}
