/*
 * Receives picker outcomes: selected images, an error message, cancellation or the raw result
 * intent.
 */
package imagepicker;

import android.content.Intent;

import java.util.List;

public interface PickerCallback
{
    void onImagesSelected(List images);

    void onError(String cause);

    void cancel();

    void onResult(Intent intent);
}
