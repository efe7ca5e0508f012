/*
 * Static helpers that read a color, through ContextCompat, and a dimension value from the
 * resources of a given context.
 */
package com.norvezo.tasknotes;

import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class ResourceUtils {
    public static int getColor(Context context, int resourceId) {
        return ContextCompat.getColor(context, resourceId);
    }

    public static float getDimension2(Context context, int resourceId) {
        return context.getResources().getDimension(resourceId);
    }
}
