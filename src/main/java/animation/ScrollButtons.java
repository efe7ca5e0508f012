/*
 * Pairs a NestedScrollView with up and down arrow images. Clicking an arrow scrolls 200 pixels in
 * that direction and plays a short shrink-and-restore press effect. Each scroll change shows the
 * up arrow only below the top and the down arrow only above the bottom. The constructor sets up
 * the listeners, and any exception there goes to Utility.handleException instead of propagating.
 * Until the first scroll event, the arrows keep whatever visibility the layout gave them.
 */
package animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

import com.norvezo.tasknotes.Utility;

public class ScrollButtons {

    private final NestedScrollView scrollView;
    private final ImageView upButton;
    private final ImageView downButton;
    private final Context context;

    public ScrollButtons(Context context, NestedScrollView scrollView, ImageView upButton, ImageView downButton) {
        this.context = context;
        this.scrollView = scrollView;
        this.upButton = upButton;
        this.downButton = downButton;

        // Set up scroll and click listeners
        try {

            setupScrollListener();
            setupClickListeners();

        } catch (Exception ex){
            Utility.handleException(ex);
        }

    }

    private void animatePress(View button) {
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button, "scaleX", 0.96f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button, "scaleY", 0.96f);
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(button, "scaleX", 1f);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(button, "scaleY", 1f);

        // Set the duration for the animation (100 ms)
        int duration = 100;
        scaleDownX.setDuration(duration);
        scaleDownY.setDuration(duration);
        scaleUpX.setDuration(duration);
        scaleUpY.setDuration(duration);

        // Start the scaling animation
        AnimatorSet pressSet = new AnimatorSet();
        pressSet.play(scaleDownX).with(scaleDownY);
        // The restore pair is chained after the shrink, so a press takes 200 ms in total: 100 ms
        // down to 96% scale, then 100 ms back to full size.
        pressSet.play(scaleUpX).with(scaleUpY).after(scaleDownX);
        pressSet.start();

    }

    private void setupClickListeners() {
        upButton.setOnClickListener(v -> scrollUp(v));
        downButton.setOnClickListener(v -> scrollDown(v));
    }

    private void setupScrollListener() {
        // The cast picks NestedScrollView's own listener type, which passes the NestedScrollView
        // itself as the view argument.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            updateArrowVisibility(v, scrollX, scrollY, oldScrollX, oldScrollY);
        });
    }

    private void scrollUp(View v) {
        scrollView.smoothScrollBy(0, -200);
        animatePress(v);
    }

    private void scrollDown(View v) {
        scrollView.smoothScrollBy(0, 200);
        animatePress(v);
    }

    private void updateArrowVisibility(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The largest reachable scrollY is the first child's height minus the viewport's height.
        // For example, a 2000 px child in an 800 px view gives 1200, so the down arrow hides at
        // scrollY 1200. The scroll view must hold a child.
        int maxScroll = scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight();

        // Show/hide up button
        if (scrollY > 0) {
            upButton.setVisibility(View.VISIBLE);
        } else {
            upButton.setVisibility(View.GONE);
        }

        // Show/hide down button
        if (scrollY < maxScroll) {
            downButton.setVisibility(View.VISIBLE);
        } else {
            downButton.setVisibility(View.GONE);
        }
    }


}
