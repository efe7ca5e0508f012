/*
 * Checks whether any installed activity can handle the image-capture intent. When none can, it
 * shows a long toast with the no-camera message and returns false.
 */
package camera;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.esafirm.imagepicker.R;

public abstract class CameraCheck
{
    public static boolean isCameraAvailable(Context context)
    {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        boolean available = intent.resolveActivity(context.getPackageManager()) != null;

        if (!available)
        {
            context = context.getApplicationContext();
            Toast.makeText(context, context.getString(R.string.ef_error_no_camera), Toast.LENGTH_LONG).show();
        }
        return available;
    }
}
