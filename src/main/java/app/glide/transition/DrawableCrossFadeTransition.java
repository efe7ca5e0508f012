/*
 * Fades a new drawable in over whatever the target currently shows, by wrapping both in a
 * TransitionDrawable and handing that to the target. The transition entry point casts the resource
 * to Drawable, so any other resource type throws ClassCastException.
 */
package app.glide.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class DrawableCrossFadeTransition implements TransitionAdapter {
    private final int duration;
    private final boolean crossFadeEnabled;

    public DrawableCrossFadeTransition(int duration, boolean crossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = crossFadeEnabled;
    }

    @Override
    public boolean transition(Object currentResource, TransitionAdapter.TransitionTarget adapter) {
        return crossFade((Drawable) currentResource, adapter);
    }

    public boolean crossFade(Drawable currentDrawable, TransitionTarget adapter) {
        Drawable previous = adapter.getDrawable();
        // An empty target gets a transparent placeholder as the first layer, so the new image
        // fades in from nothing and the layer array never holds null.
        if (previous == null) {
            previous = new ColorDrawable(Color.TRANSPARENT);
        }
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{previous, currentDrawable});
        // With cross-fade on, the old layer fades out while the new one fades in; with it off, the
        // old layer stays fully drawn beneath the new one.
        drawable.setCrossFadeEnabled(crossFadeEnabled);
        drawable.startTransition(duration);
        adapter.setDrawable(drawable);
        // Always reports a change, because the target's drawable was replaced just above.
        return true;
    }
}
