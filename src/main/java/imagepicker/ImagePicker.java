/*
 * Fluent setup for an image picker. A subclass fills config with DefaultConfigs values, and
 * chained setters change fields on that one config object. createIntent then validates it and
 * packs it into an intent for the picker activity, and getSelectedImages reads the picked images
 * back out of the result intent.
 */
package imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.esafirm.imagepicker.features.ImagePickerConfig;
import com.esafirm.imagepicker.features.ReturnMode;

import java.util.List;

import imagepicker.builder.ImagePickerBuilder;
import imagepicker.util.PickerConfigUtils;

public abstract class ImagePicker
{
    /**
     * Null until initConfig runs, so every setter and buildConfig need it set first.
     * ActivityImagePicker sets it in its constructor.
     */
    private ImagePickerConfig config;

    /**
     * Create new picker builder, useful for advanced configuration
     */
    public static ImagePickerBuilder newBuilder()
    {
        return new ImagePickerBuilder();
    }

    /**
     * Create picker builder attached to an Activity
     */
    public static ActivityImagePicker with(Activity activity)
    {
        return new ActivityImagePicker(activity);
    }

    /**
     * Extract selected images from a result intent
     * Will return null if no image is picked
     */
    public static List getSelectedImages(Intent intent)
    {
        if (intent == null)
        {
            return null;
        }

        final String extraImages = "selectedImages";

        // A result intent without this extra also yields null, so callers get null both for no
        // intent and for no images.
        return intent.getParcelableArrayListExtra(extraImages);
    }

    public ImagePicker setCameraEnabled(boolean enabled)
    {
        config.setShowCamera(enabled);

        return this;
    }

    public ImagePickerConfig buildConfig()
    {
        // createIntent sends this validated result rather than the raw config field.
        return PickerConfigUtils.validate(config);
    }

    public Intent createIntent(Context context)
    {
        // The extra key is the config class's simple name.
        final String extraConfig = ImagePickerConfig.class.getSimpleName();

        ImagePickerConfig pickerConfig = buildConfig();

        Intent intent = new Intent(context, ImagePickerActivity.class);

        intent.putExtra(extraConfig, pickerConfig);

        return intent;
    }

    public ImagePicker setMultipleEnabled(boolean enabled)
    {
        config.setMultipleEnabled(enabled);

        return this;
    }

    public void initConfig(Context context)
    {
        config = DefaultConfigs.createConfig(context);
    }

    public ImagePicker setFolderMode(boolean enabled)
    {
        config.setFolderMode(enabled);

        return this;
    }

    public ImagePicker setReturnMode(ReturnMode returnMode)
    {
        config.setReturnMode(returnMode);

        return this;
    }

    public ImagePicker setShowImages(boolean showImages)
    {
        config.setShowImages(showImages);

        return this;
    }

    /**
     * Mode 1 replaces the mode 2 that DefaultConfigs sets.
     */
    public ImagePicker setSingleMode()
    {
        config.setMode(1);

        return this;
    }

    public ImagePicker setFolderTitle(String folderTitle)
    {
        config.setFolderTitle(folderTitle);

        return this;
    }

    public ImagePicker setDoneTitle(String doneTitle)
    {
        config.setDoneTitle(doneTitle);

        return this;
    }

    public static class ActivityImagePicker extends ImagePicker
    {
        private Activity activity;

        public ActivityImagePicker(Activity activity)
        {
            // Calling initConfig here means config exists as soon as with() returns, so setters
            // can be chained at once.
            this.activity = activity;

            initConfig(activity);
        }
    }
}
