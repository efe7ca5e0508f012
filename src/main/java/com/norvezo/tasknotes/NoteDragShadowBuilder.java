/*
 * Builds a drag shadow by rendering the dragged view into a bitmap over its own background, or
 * over the theme's page colour when it has none. The shadow is the view's full size, and the touch
 * point sits 40 pixels in from its right edge at half its height.
 */
package com.norvezo.tasknotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

public class NoteDragShadowBuilder extends View.DragShadowBuilder {

    View view;
    int backgroundColor = Color.WHITE;

    public NoteDragShadowBuilder(View view) {
        super(view);
        this.view = view;
        this.backgroundColor = view.getResources().getColor(R.color.main_page_back_color);
    }

    private Bitmap renderBitmap(View view)
    {
        // Bitmap.createBitmap throws when width or height is zero, so the view must already be
        // laid out when the shadow is drawn.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable bg = view.getBackground();
        if(bg != null)
        {
            bg.draw(canvas);
        }
       else
        {
            canvas.drawColor(backgroundColor);
        }

        view.draw(canvas);
        return bitmap;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        super.onDrawShadow(canvas);
        // A new bitmap is rendered on every call, so the shadow reflects the view's state at draw
        // time.
        canvas.drawBitmap(renderBitmap(view), 0,0,null);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(view.getWidth(), view.getHeight());
        // For example, a 300 by 100 view gives a touch point of (260, 50).
        outShadowTouchPoint.set(view.getWidth() - 40, view.getHeight() / 2);
    }
}
