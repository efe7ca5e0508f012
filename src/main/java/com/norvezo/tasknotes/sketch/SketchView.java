/*
 * Keeps each finished stroke as its own path and paint, and redraws all of them on every frame
 * over the background colour and the optional image. Touch events extend the newest stroke. Each
 * stroke copies the shared pen paint when it starts, so later pen changes affect only future
 * strokes. Undo moves the last stroke onto a redo stack, redo moves it back, and any new stroke
 * empties that stack. getBitmap renders the same scene offscreen.
 */
package com.norvezo.tasknotes.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drawing canvas of the sketch screen: finger strokes in the current pen colour, width and alpha
 * over a background colour and an optional starting image, with undo, redo and clear.
 */
public class SketchView extends View {

    /**
     * The paint is copied at creation so that later pen changes never restyle this stroke.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = new Paint(paint);
        }
    }

    /**
     * Strokes are drawn in list order, later ones on top. Both lists act as stacks whose top is
     * the last element.
     */
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final ArrayList<Stroke> undone = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke current;
    private Bitmap bitmap;
    private int backgroundColor = Color.WHITE;
    /**
     * The previous touch point, used as the control point for smoothing.
     */
    private float lastX, lastY;

    public SketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(10);
    }

    public void setPaintColor(int color) {
        // The new colour's own alpha is replaced by the kept one: with alpha 128 set, an opaque
        // red still draws at 128.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    public void setPaintStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void setPaintTransparency(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is stored for drawSketch rather than set as the view background, so it also
        // appears in the exported bitmap.
        backgroundColor = color;
        invalidate();
    }

    /** The image the strokes are drawn over; null drops it. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        undone.clear();
        invalidate();
    }

    /** What the canvas shows, at its size (or the starting image's size before it is laid out). */
    public Bitmap getBitmap() {
        int width = getWidth(), height = getHeight();
        // Before layout the size is 0. It falls back to the image size, or to 1x1 with no image,
        // because createBitmap rejects zero sizes.
        if (width <= 0 || height <= 0) {
            width = bitmap != null ? bitmap.getWidth() : 1;
            height = bitmap != null ? bitmap.getHeight() : 1;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawSketch(new Canvas(result), width, height);
        return result;
    }

    private void drawSketch(Canvas canvas, int width, int height) {
        canvas.drawColor(backgroundColor);
        if (bitmap != null) {
            // The whole image is stretched to fill the canvas.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
        }
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSketch(canvas, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(paint);
                current.path.moveTo(x, y);
                // A tap with no move still leaves a dot.
                current.path.lineTo(x + 0.1f, y);
                strokes.add(current);
                // Starting a new stroke discards the redo history.
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Curves through the last point toward the midpoint. From (10,10) to (20,30)
                    // the segment ends at (15,20), which gives smooth joins.
                    current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    // Moves stop at midpoints, so this closing segment reaches the point where the
                    // finger lifted.
                    current.path.lineTo(x, y);
                    current = null;
                }
                break;
            default:
                // Other actions are not consumed and leave the last point unchanged.
                return false;
        }
        // Stored after each handled event so that the next move curves from here.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
