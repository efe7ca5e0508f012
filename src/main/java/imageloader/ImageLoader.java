/*
 * Single-method contract for showing a picker Image in an ImageView; GlideImageLoader implements
 * it.
 */
package imageloader;

import android.widget.ImageView;

import com.esafirm.imagepicker.features.imageloader.ImageType;
import com.esafirm.imagepicker.model.Image;

public interface ImageLoader {
    void loadImage(Image image, ImageView imageView, ImageType imageType);
}
