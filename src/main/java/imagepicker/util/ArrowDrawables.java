/*
 * Picks the back-arrow icon for the current layout direction, using the forward-pointing drawable
 * in right-to-left layouts where back points right, and loads it through the application context.
 */
package imagepicker.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.esafirm.imagepicker.R;

public abstract class ArrowDrawables {

    public static Drawable getBackArrowDrawable(Context context) {

        int direction = context.getResources().getConfiguration().getLayoutDirection();
        int res = direction == View.LAYOUT_DIRECTION_RTL ? R.drawable.ef_ic_arrow_forward : R.drawable.ef_ic_arrow_back;

        return ContextCompat.getDrawable(context.getApplicationContext(), res);
    }
}
