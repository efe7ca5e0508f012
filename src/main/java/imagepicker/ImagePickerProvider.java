/*
 * Lazily created single instance that hands out an image loader. When no loader is set, it falls
 * back to a Glide loader that is built on first request and reused afterwards.
 */
package imagepicker;

import android.content.Context;

import imageloader.GlideImageLoader;
import imageloader.ImageLoader;

public class ImagePickerProvider
{
    private static ImagePickerProvider instance;

    private ImageLoader loader, defaultLoader;

    private Context context;

    public static ImagePickerProvider getInstance()
    {
        if (instance == null)
        {
            instance = new ImagePickerProvider();
        }
        return instance;
    }

    public ImageLoader getDefaultLoader()
    {
        if (defaultLoader == null)
        {
            defaultLoader = new GlideImageLoader();
        }
        return defaultLoader;
    }

    public ImageLoader getLoader()
    {
        // A set loader is used first; otherwise the shared default is returned.
        return (loader != null) ? loader : getDefaultLoader();
    }

    public void setContext(Context context)
    {
        this.context = context;
    }
}
