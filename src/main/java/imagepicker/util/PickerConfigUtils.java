/*
 * Checks and reads an image picker configuration. validate rejects a null config and return modes
 * that require single selection, isModeAllowed tells whether camera or gallery picks may be
 * returned, and the three title getters fall back to string resources when the configured text is
 * null or empty.
 */
package imagepicker.util;

import android.content.Context;

import com.esafirm.imagepicker.R;
import com.esafirm.imagepicker.features.ImagePickerConfig;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.features.common.BaseConfig;

public abstract class PickerConfigUtils {

    public static ImagePickerConfig validate(ImagePickerConfig config) {
        if (config == null) {
            throw new IllegalStateException("ImagePickerConfig cannot be null");
        }

        // mode 1 is single selection
        if (config.getMode() != 1 &&
                (config.getReturnMode() == ReturnMode.GALLERY_ONLY || config.getReturnMode() == ReturnMode.ALL)) {
            throw new IllegalStateException("ReturnMode.GALLERY_ONLY and ReturnMode.ALL is only applicable in Single Mode!");
        }

        return config;
    }

    /**
     * ALL permits both sources, CAMERA_ONLY permits only the camera path and GALLERY_ONLY only the
     * gallery path. Any other return mode allows neither.
     */
    public static boolean isModeAllowed(BaseConfig config, boolean isCameraMode) {
        ReturnMode returnMode = config.getReturnMode();

        if (isCameraMode) {
            return returnMode == ReturnMode.ALL || returnMode == ReturnMode.CAMERA_ONLY;
        }

        return returnMode == ReturnMode.ALL || returnMode == ReturnMode.GALLERY_ONLY;
    }

    public static String getDoneText(Context context, ImagePickerConfig config) {
        String configLabel = config.getDoneTitle();
        if (ImageFileUtils.isEmptyString(configLabel)) {
            return context.getString(R.string.ef_done);
        }
        return configLabel;
    }

    public static String getFolderTitle(Context context, ImagePickerConfig config) {
        String configFolderTitle = config.getFolderTitle();
        if (ImageFileUtils.isEmptyString(configFolderTitle)) {
            return context.getString(R.string.ef_title_folder);
        }
        return configFolderTitle;
    }

    public static String getImageSelectTitle(Context context, ImagePickerConfig config) {
        String imageSelectTitle = config.getImageTitle();
        if (ImageFileUtils.isEmptyString(imageSelectTitle)) {
            return context.getString(R.string.ef_title_select_image);
        }
        return imageSelectTitle;
    }

}
