/*
 * Loads a picker Image's URI into an ImageView through Glide, with a cross-fade transition. One
 * drawable serves as both placeholder and error image: the folder one for ImageType.FOLDER and the
 * image one for every other type.
 */
package imageloader;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.R;
import com.esafirm.imagepicker.features.imageloader.ImageType;
import com.esafirm.imagepicker.model.Image;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void loadImage(Image image, ImageView imageView, ImageType imageType) {
        Glide
                .with(imageView.getContext())
                .load(image.getUri())
                .apply(RequestOptions.placeholderOf(imageType == ImageType.FOLDER ? R.drawable.ef_folder_placeholder : R.drawable.ef_image_placeholder)
                        .error(imageType == ImageType.FOLDER ? R.drawable.ef_folder_placeholder : R.drawable.ef_image_placeholder))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);

    }
}
