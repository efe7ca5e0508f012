/*
 * Builds a card whose body section slides open and shut when its header is tapped. The constructor
 * stacks a header row above the body. The header row holds a header container for the owner to
 * fill, with an arrow icon beside it. Taps on the arrow, the row or the header container call
 * toggle. toggle runs the matching height animation and spins the arrow half a turn. collapse and
 * expand are static and resize any view frame by frame through its LayoutParams.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

public class CollapsibleCardView extends CardView {
    /**
     * Public so the owner can add its own header views; buildLayout replaces this null with the
     * real container.
     */
    public LinearLayout headerLayout = null;
    /**
     * Body container that the owner fills; its height is what collapse and expand animate.
     */
    public  LinearLayout expandableLayout = null;
    ImageView arrowIcon =null;
    float collapsedAngle =(float) 0.0;
    float expandedAngle=(float) 180.0;
    Context context;
    public CollapsibleCardView(Context context) {
        super(context);
        this.context=context;
         buildLayout();
    }

    private void buildLayout() {

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(mainLayout);
        // Header Layout
        LinearLayout headerLayout1 = new LinearLayout(context);
        headerLayout1.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));

        // Header content
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        Utility.setPaddingDp(headerLayout, 5, 0, 5, 5);
        // Weight 1 lets the header content take the row's remaining width, while the arrow's
        // weight 0 keeps it at its natural size at the end of the row.
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // Width
                LinearLayout.LayoutParams.WRAP_CONTENT, // Height
                1); // Weight
        headerLayout.setLayoutParams(headerLayoutParams);

        // ImageView to show the arrow icon
        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(R.drawable.expand_more_24px);
        Utility.setPaddingDp(arrowIcon, 5, 10, 5, 10);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // Width
                LinearLayout.LayoutParams.WRAP_CONTENT, // Height
                0); // Weight


        arrowIcon.setLayoutParams(imgParams);

        headerLayout1.addView(headerLayout);
        headerLayout1.addView(arrowIcon);

        this.expandableLayout = new LinearLayout(context);
        expandableLayout.setOrientation(LinearLayout.VERTICAL);
        Utility.setPaddingDp(expandableLayout, 5,0,5,5);
        mainLayout.addView(headerLayout1);
        mainLayout.addView(expandableLayout);

        // Three listeners cover the arrow, the row and the header content, so a tap anywhere on
        // the header toggles; toggle always acts on expandableLayout, whichever view was tapped.
        arrowIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggle(v);
                }catch(Exception e ){
                }
            }
        });
        headerLayout1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggle(v);
                }catch(Exception e ){
                }
            }
        });
        headerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggle(v);
                }catch(Exception e ){
                }
            }
        });

    }
    private static void collapse(final View v) {
        // Shrinks from the current measured height, so the view must already have been laid out
        // for the animation to have anything to shrink.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view becomes GONE and takes no space; its LayoutParams
                // height keeps the last interpolated value, which expand later overwrites.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration is one millisecond per dp of height: 300 px at density 2 gives 150 ms, so
        // taller sections animate longer.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    private static void expand(final View v) {
        // Measures at the parent's exact width with no height limit to learn the full height the
        // content wants before it is shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Height is set to 1 px before the view is made visible, so the first frame shows almost
        // nothing rather than the whole body.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame restores WRAP_CONTENT so later content changes still resize the
                // body.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    private void toggle(View v) {
        // isShown is false when the body or any ancestor is not visible, so a collapsed (GONE)
        // body takes the expand branch.
        if (expandableLayout.isShown()) { // Collapse the content
            collapse(this.expandableLayout);
            // The two branches rotate by +180 and -180 degrees, so a collapse followed by an
            // expand brings the arrow back to its starting angle.
            arrowIcon.animate().setDuration(300).rotationBy(180f).start();
        } else {
            expand(this.expandableLayout);
            arrowIcon.animate().setDuration(300).rotationBy(-180f).start();
        }
    }
    /**
     * Collapses with animation, then cancels any running arrow rotation, fixes the arrow at 180
     * degrees and swaps in the expand_more_24 drawable.
     */
    public void resetCollapsed(){
        collapse(this.expandableLayout);
        arrowIcon.animate().cancel();
        arrowIcon.setRotation(180f);
        arrowIcon.setImageResource(R.drawable.expand_more_24);
    }

}
