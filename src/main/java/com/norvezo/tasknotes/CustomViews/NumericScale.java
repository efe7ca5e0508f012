/*
 * Draws a row of five tappable stars and keeps a rating from 0 to 5. A tap on star i sets the
 * rating to i + 1, refills the stars, plays the chosen animation on each star up to the tapped one
 * and reports the new value to a ProgressListener. Colors, sizes, the start rating and the
 * animation kind come from the RateBar styleable attributes, with resource defaults. init must
 * finish before any tap, because it builds the stars array that every other method indexes.
 */
package com.norvezo.tasknotes.CustomViews;

import dialog.ProgressListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsLogger;

import com.norvezo.tasknotes.R;

public class NumericScale extends CardView {

    /**
     * Must stay 5, because init fills exactly five slots from st_1 to st_5 and every loop runs up
     * to this bound.
     */
    private int starCount = 5;
    /**
     * Number of filled stars. setRate clamps it into 0..5, but init stores the value read from XML
     * as it is.
     */
    private int rate = 0;
    private int activeColor;
    private int inactiveColor;
    /**
     * Index used by createAnimation; any value outside 0 to 11 falls back to the fade.
     */
    private int animationType = 0; // 0: fade in (default)

    private float starSize;
    private float starMargin;
    private float starHeight;

    private ImageView[] stars;

    private Drawable emptyDrawable;
    private Drawable filledDrawable;
    /**
     * Notified with the new rating on each tap; when it is null, taps only update the stars.
     */
    ProgressListener ratingListener;

    public NumericScale(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Reads the attributes first so the sizes exist before the stars are laid out. It then wires
     * the clicks, sizes, margins and the bar's own height, and paints the stars last.
     */
    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, 2131558694, this);
        // Indexes 0 to 6 below are positions inside R.styleable.RateBar; the recycle in finally
        // releases the array even if a read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RateBar, 0, 0);
        try {
            activeColor = ta.getColor(6, ContextCompat.getColor(context, 2131100071));
            inactiveColor = ta.getColor(3, ContextCompat.getColor(context, 2131101569));
            animationType = ta.getInt(0, 0);
            starSize = ta.getDimension(5, getResources().getDimension(2131165365));
            starMargin = ta.getDimension(4, getResources().getDimension(2131165364));
            starHeight = ta.getDimension(2, getResources().getDimension(2131165363));
            rate = ta.getInt(1, 0);
        } finally {
            ta.recycle();
        }
        stars = new ImageView[starCount];
        stars[0] = (findViewById(R.id.st_1));
        stars[1] = (findViewById(R.id.st_2));
        stars[2] = (findViewById(R.id.st_3));
        stars[3] = (findViewById(R.id.st_4));
        stars[4] = (findViewById(R.id.st_5));
        emptyDrawable = ContextCompat.getDrawable(context, 2131231700);
        filledDrawable = ContextCompat.getDrawable(context, 2131231698);
        // index and progress are copied into finals for the lambda. progress is always index + 1,
        // so a tap on the third star (index 2) reports 3.
        for (int i = 0; i < starCount; i++) {
            final int index = i;
            final int progress = i + 1;
            stars[i].setOnClickListener(v -> onStarClicked(index, progress, v));
        }

        applyStarSize();
        applyStarMargins();
        // The bar's width fills the parent and its height is the starHeight dimension.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) starHeight
        );
        this.setLayoutParams(layoutParams);
        // Runs last so the stars show the rate read from XML.
        updateStarImages();
    }

    /**
     * Gives each star a fresh square LinearLayout.LayoutParams of starSize by starSize, replacing
     * what the layout set.
     */
    private void applyStarSize() {
        for (ImageView star : stars) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) starSize, (int) starSize);
            star.setLayoutParams(lp);
        }
    }

    /**
     * Must run after applyStarSize, because it casts the first star's params, which applyStarSize
     * made a LinearLayout.LayoutParams. It adds starMargin on both sides and hands that one object
     * to all five stars, so a later edit to one star's params reaches them all.
     */
    private void applyStarMargins() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stars[0].getLayoutParams();
        lp.setMargins((int) starMargin, 0, (int) starMargin, 0);
        for (ImageView star : stars) {
            star.setLayoutParams(lp);
        }
    }

    /**
     * The rate argument equals index + 1, because the click lambda passes progress, so the stored
     * rating and the reported value agree. Tapping index 3 fills four stars, animates stars 0 to 3
     * and reports 4. The analytics event is logged only when a listener is set, and anything
     * either call throws is caught here and goes no further.
     */
    private void onStarClicked(int index, int rate, @Nullable View view) {
        setRate(index + 1);
        for (int i = 0; i <= index; i++) {
            animateStar(stars[i]);
        }
        try {
            if (ratingListener != null) {
                ratingListener.onProgress(rate);
                AnalyticsLogger.logEvent("5star_clicked");
            }
        }
        catch (Exception exception){
        }

    }

    private void animateStar(ImageView star) {
        Animation animation = createAnimation(animationType);
        if (animation != null) {
            star.startAnimation(animation);
        }
    }

    /**
     * Fills the stars below rate and empties the rest; with rate 3, stars 0 to 2 are filled and
     * stars 3 and 4 are empty. A rate above 5 fills all of them and a negative one empties all of
     * them.
     */
    private void updateStarImages() {
        for (int i = 0; i < starCount; i++) {
            if (i < rate) {
                stars[i].setImageDrawable(filledDrawable);
            } else {
                stars[i].setImageDrawable(emptyDrawable);
            }
        }
    }

    public void setOnRatingChangeListener(ProgressListener listener) {
        ratingListener = listener;
    }

    public int getRate() {
        return rate;
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }

    /**
     * Clamps into 0..starCount before storing, so -2 becomes 0 and 9 becomes 5. It only repaints;
     * animation and the listener happen only through onStarClicked.
     */
    public void setRate(int rate) {
        if (rate < 0) rate = 0;
        this.rate = rate > starCount ? starCount : rate;
        updateStarImages();
    }

    /**
     * The default label sits on case 0, so unknown values fall through to the fade. Each branch
     * builds a new Animation, so every star gets its own instance.
     */
    private Animation createAnimation(int type) {
        switch (type) {
            default:
            case 0:
                return fadeInAnimation();
            case 1:
                return growAnimation();
            case 2:
                return spinAnimation();
            case 3:
                return slideFillAnimation();
            case 4:
                return shakeAnimation();
            case 5:
                return wobbleAnimation();
            case 6:
                return flipAnimation();
            case 7:
                return halfRotateAnimation();
            case 8:
                return slideAnimation();
            case 9:
                return fadeInOutAnimation();
            case 10:
                return bounceAnimation();
            case 11:
                return pulseAnimation();
        }
    }

    /**
     * Brightens from half to full opacity in 300 ms.
     */
    private Animation fadeInAnimation() {
        Animation fadeIn = new AlphaAnimation(0.5f, 1.0f);
        fadeIn.setDuration(300);
        return fadeIn;
    }

    /**
     * Enlarges the star to 1.2 times its size about its center. fillAfter keeps it enlarged after
     * the 300 ms, and a later tap starts again from 1.0, so the size does not compound.
     */
    private Animation growAnimation() {
        Animation grow = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(300);
        grow.setFillAfter(true);
        return grow;
    }

    /**
     * A full turn about the center, so fillAfter leaves the star where it began.
     */
    private Animation spinAnimation() {
        Animation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(300);
        spin.setFillAfter(true);
        return spin;
    }

    /**
     * Moves the star right by 20% of its own width and down by 20% of its own height, and
     * fillAfter holds it there.
     */
    private Animation slideFillAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.2f);
        slide.setDuration(300);
        slide.setFillAfter(true);
        return slide;
    }

    /**
     * Uses the same scale as growAnimation but plays it three times, reversing each time: up,
     * down, up in 900 ms. With no fillAfter, the star then snaps back to normal size.
     */
    private Animation shakeAnimation() {
        Animation shake = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shake.setDuration(300);
        shake.setRepeatCount(2);
        shake.setRepeatMode(Animation.REVERSE);
        return shake;
    }

    /**
     * Shifts the star right by 10% of its width and back. A repeat count of 6 means seven runs of
     * 300 ms, 2100 ms in total, and the last run ends offset just before the transform is dropped.
     */
    private Animation wobbleAnimation() {
        Animation wobble = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        wobble.setDuration(300);
        wobble.setRepeatCount(6);
        wobble.setRepeatMode(Animation.REVERSE);
        return wobble;
    }

    /**
     * Neither scale has a start offset, so the set runs both at once over 150 ms and multiplies
     * them. That gives 1.5 at both ends and 1.25 times 1.25, about 1.56, at the midpoint.
     */
    private Animation flipAnimation() {
        Animation scaleUp = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(150);
        Animation scaleDown = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(150);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scaleUp);
        set.addAnimation(scaleDown);
        return set;
    }

    /**
     * Turns the star half way about its center in 300 ms, then it returns upright because
     * fillAfter is not set.
     */
    private Animation halfRotateAnimation() {
        RotateAnimation rotate = new RotateAnimation(
                0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(300);
        return rotate;
    }

    /**
     * A single shift to the right by 10% of the star's width that springs back at the end.
     */
    private Animation slideAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(300);
        return slide;
    }

    /**
     * Both fades run together and their alphas multiply, t times (1 - t). The star is therefore
     * invisible at both ends and reaches only 0.25 opacity at the midpoint.
     */
    private Animation fadeInOutAnimation() {
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(150);
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(150);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(fadeIn);
        set.addAnimation(fadeOut);
        return set;
    }

    /**
     * Scale and alpha each run 400 ms out and 400 ms back. The star grows to 1.3 times its size
     * while dimming to half opacity, and it is back to normal after 800 ms.
     */
    private Animation bounceAnimation() {
        Animation bounce = new ScaleAnimation(
                1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        bounce.setDuration(400);
        bounce.setRepeatCount(1);
        bounce.setRepeatMode(Animation.REVERSE);

        // Add alpha for bounce + fade effect
        Animation fadeOut = new AlphaAnimation(1.0f, 0.5f);
        fadeOut.setDuration(400);
        fadeOut.setRepeatCount(1);
        fadeOut.setRepeatMode(Animation.REVERSE);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(bounce);
        set.addAnimation(fadeOut);
        return set;
    }

    /**
     * Doubles the star in size while fading it fully out, then reverses, 1000 ms in all; at the
     * peak the star is invisible.
     */
    private Animation pulseAnimation() {
        Animation pulse = new ScaleAnimation(
                1.0f, 2.0f, 1.0f, 2.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        pulse.setDuration(500);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);

        // Add fade out for pulse + fade effect
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setRepeatCount(1);
        fadeOut.setRepeatMode(Animation.REVERSE);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(pulse);
        set.addAnimation(fadeOut);
        return set;
    }
}
