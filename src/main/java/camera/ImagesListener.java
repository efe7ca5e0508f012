/*
 * Callback that hands over the selected images as a raw List.
 */
package camera;

import java.util.List;

public interface ImagesListener
{
    void onImagesSelected(List imageList);
}
