/*
 * Spins an ImageView endlessly: a linear ValueAnimator runs from 0 to 360 degrees and repeats
 * forever, and each frame's value is written to the view's rotation. Speed changes rescale the
 * time per turn, and start and stop are guarded so repeated calls have no effect.
 */
package animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class RotationAnimator {
    private ImageView imageView;
    private ValueAnimator animator;
    private float speed = 1f;

    public RotationAnimator(Context context, ImageView imageView) {
        this.imageView = imageView;
        setupAnimator();
    }

    private void setupAnimator() {
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1500 / (long)speed); // Default 1.5s rotation

        animator.addUpdateListener(valueAnimator -> updateRotation(valueAnimator));
    }

    private void updateRotation(ValueAnimator valueAnimator) {
        float rotation = (float) valueAnimator.getAnimatedValue();
        imageView.setRotation(rotation);
    }

    public void setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        // Time per turn is 1500 ms divided by speed, so 2 gives 750 ms and 0.5 gives 3000 ms.
        animator.setDuration((long) (1500 / speed));
    }

    public void start() {
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stop() {
        if (animator.isRunning()) {
            // Cancelling leaves the view at the last angle it was given, and a later start begins
            // again from 0 degrees.
            animator.cancel();
        }
    }


}
