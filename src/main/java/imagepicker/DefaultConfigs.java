/*
 * Builds the two default picker configurations. The camera-only one saves to the default path and
 * returns every result; the gallery one is what ImagePicker starts from.
 */
package imagepicker;

import android.content.Context;

import com.esafirm.imagepicker.features.ImagePickerConfig;
import com.esafirm.imagepicker.features.ImagePickerSavePath;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig;

import java.util.ArrayList;

public abstract class DefaultConfigs
{
    public static CameraOnlyConfig createCameraOnlyConfig()
    {
        final CameraOnlyConfig config = new CameraOnlyConfig();

        config.setSavePath(ImagePickerSavePath.DEFAULT);

        config.setReturnMode(ReturnMode.ALL);

        return config;
    }

    public static ImagePickerConfig createConfig(Context context)
    {
        final ImagePickerConfig config = new ImagePickerConfig();

        // Mode 2 is the starting value here, and ImagePicker.setSingleMode switches it to 1.
        config.setMode(2);

        config.setLimit(999);

        config.setShowImages(true);

        config.setShowCamera(false);

        config.setSelectedImages(new ArrayList<>());

        config.setSavePath(ImagePickerSavePath.DEFAULT);

        // ReturnMode.NONE here differs from the camera-only ALL; callers can change it through
        // ImagePicker.setReturnMode.
        config.setReturnMode(ReturnMode.NONE);

        return config;
    }
}
