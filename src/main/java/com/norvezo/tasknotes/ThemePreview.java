/*
 * Draws a radio button as a small colored mock-up of a theme instead of the usual check mark. The
 * constructor reads the colors, a theme name and a pro flag from XML attributes into fields.
 * onDraw paints nested rectangles, a bar and a dot from those fields, and adds a framing outline
 * when the button is checked. Each setter stores its value and calls invalidate and requestLayout,
 * so changing a color after inflation causes a redraw. darkMode, set once while loading
 * attributes, switches the background and the outline between two colors.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

public class ThemePreview extends AppCompatRadioButton {
    private int borderColor = 0xFF000000;
    private int backColor = Color.WHITE;
    /**
     * The three color defaults are resource ids, not ARGB values; loadAttributes resolves them
     * through getResources().getColor before they are used as attribute defaults.
     */
    private int colorPrimaryDark = R.color.dark_default_colorPrimaryDark;
    private int colorPrimary = R.color.dark_default_colorPrimary;
    private int colorPrimaryAccent = R.color.dark_default_colorAccent;
    private boolean isPro=false;
    private String themeName = "Blue";

    Paint outerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF outerBorderRect = new RectF();
    Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF backRect = new RectF();
    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF borderRect = new RectF();
    Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF primaryRect= new RectF();
    Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF barRect = new RectF();
    Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null until the pro flag is set, and is decoded at most once because each decode is
     * guarded by a null check.
     */
    Bitmap proBitmap = null;
    /**
     * Used as the background instead of backColor when darkMode is true; loadAttributes replaces
     * it with the accent color outside edit mode.
     */
    int darkBackColor = Color.GRAY;

    boolean darkMode;

    public ThemePreview(Context context, @Nullable AttributeSet atts) {
        super(context, atts);
        loadAttributes(context, atts);
    }

    /**
     * Reads attribute indices 0 to 5 of R.styleable.ThemePreview, and any failure goes to
     * Utility.handleException. The TypedArray is recycled in finally so it is released even when
     * reading throws.
     */
    private void loadAttributes(Context context, AttributeSet atts) {
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(atts, R.styleable.ThemePreview, 0, 0);

            // The theme lookups are skipped in the layout editor, so the preview keeps darkMode
            // false and the gray dark background there.
            try {
                if (!isInEditMode()) {
                    darkMode = Utility.isDarkTheme(context);
                    darkBackColor = Utility.getAccentColor(context);
                }
            } catch (Exception ignore) {
            }
            // getResources().getColor treats the field as a resource id. The border default
            // 0xFF000000 is a literal color, not an id, so the lookup throws and the catch passes
            // the raw value as the attribute default. The three blocks below follow the same
            // pattern.
            try {
                setBorderColor(a.getColor(0, getResources().getColor(getBorderColor())));
            }catch (Exception ignore){
                setBorderColor(a.getColor(0, getBorderColor()));
            }
            try{
                setColorPrimaryDark(a.getColor(3, getResources().getColor(getColorPrimaryDark())));
            }catch (Exception ignore){
                setColorPrimaryDark(a.getColor(3,  getColorPrimaryDark()));
            }
            try {
                setColorPrimary(a.getColor(1, getResources().getColor(getColorPrimary())));
            }catch (Exception ignore){
                setColorPrimary(a.getColor(1,  getColorPrimary()));
            }

            try {
                setColorPrimaryAccent(a.getColor(2, getResources().getColor(getColorPrimaryAccent())));
            }catch (Exception ignore){
                setColorPrimaryAccent(a.getColor(2,  getColorPrimaryAccent()));
            }

            // A missing attribute gives null here, which replaces the "Blue" default.
            setThemeName(a.getString(5));

            boolean isProCondition = a.getBoolean(4,false);
            setIsPro(isProCondition);

            // The bitmap is decoded when the pro flag is true, unless setIsPro already decoded it.
            if(isProCondition && proBitmap == null){
                try {
                    proBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_pro);
                }catch (Exception ignore){

                }
            }

            // Redraws once all fields are set, although each setter above already requested a
            // redraw.
            invalidate();
            requestLayout();
        }catch (Exception e){
            Utility.handleException(e);
        }finally {
            if(a!=null){
                a.recycle();
            }
        }
    }

    /**
     * Picks between the light and dark background by darkMode, and onDraw uses it both for the
     * fill and for the inner bar.
     */
    @ColorInt
    public int getBackColor() {
        if (!darkMode) {
            return backColor;
        } else {
            return darkBackColor;
        }
    }

    @ColorInt
    public int getBorderColor() {
        return borderColor;
    }

    @ColorInt
    public int getColorPrimary() {
        return colorPrimary;
    }

    @ColorInt
    public int getColorPrimaryAccent() {
        return colorPrimaryAccent;
    }

    @ColorInt
    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public boolean getIsPro() {
        return isPro;
    }

    /**
     * Gives a black outline on light themes and a white one on dark themes, so the selection frame
     * contrasts with the background.
     */
    @ColorInt
    public int getOuterBorderColor() {
        try {
            if (!darkMode) {
                return Color.BLACK;
            } else {
                return Color.WHITE;
            }
        } catch (Exception ex) {
            return Color.BLACK;
        }
    }

    public String getThemeName() {
        return themeName;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            int height = getHeight();
            int width = getWidth();
            // All insets scale with the shorter side. For an 80 by 80 view borderWidth is 10,
            // giving corner radii of 5 and a primary-dark frame from 10 to 70.
            float borderWidth = Math.min(height,width) / 8f;

            backPaint.setColor(getBackColor());
            backRect.left=0;
            backRect.right = width;
            backRect.top=0;
            backRect.bottom = height;
            canvas.drawRect(backRect,backPaint);

            // When checked, the full rectangle in outline color is overdrawn by the background
            // inset by borderWidth/4 (2.5 in the example), which leaves a thin rounded outline.
            if (isChecked()) {
                outerBorderPaint.setColor(getOuterBorderColor());
                outerBorderRect.left=0;
                outerBorderRect.right = width;
                outerBorderRect.top=0;
                outerBorderRect.bottom = height;
                canvas.drawRoundRect(outerBorderRect,borderWidth / 2,borderWidth/2,outerBorderPaint);
                backPaint.setColor(getBackColor());
                backRect.left=borderWidth/4;
                backRect.right = width-borderWidth/4;
                backRect.top=borderWidth/4;
                backRect.bottom = height-borderWidth/4;
                canvas.drawRoundRect(backRect,borderWidth / 2,borderWidth/2,backPaint);
            }

            // The black rect is one pixel larger on every side than the primary-dark rect drawn
            // over it, which leaves a one-pixel black edge (9 to 71 around 10 to 70).
            borderPaint.setColor(Color.BLACK);
            borderRect.left = borderWidth - 1;
            borderRect.right = width - borderWidth + 1;
            borderRect.top = borderWidth -1;
            borderRect.bottom = height - borderWidth + 1;
            canvas.drawRoundRect(borderRect,borderWidth / 2,borderWidth/2,borderPaint);
            borderPaint.setColor(getColorPrimaryDark());
            borderRect.left = borderWidth;
            borderRect.right = width - borderWidth ;
            borderRect.top = borderWidth;
            borderRect.bottom = height - borderWidth ;
            canvas.drawRoundRect(borderRect,borderWidth / 2,borderWidth/2,borderPaint);
            primaryPaint.setColor(getColorPrimary());

            // The primary color fills from 2*borderWidth down to the frame bottom and is inset by
            // 1.25*borderWidth sideways; in the example that is 12.5 to 67.5 wide and 20 to 70
            // high.
            primaryRect.left=borderWidth+borderWidth/4;
            primaryRect.right = width-(borderWidth+borderWidth/4);
            primaryRect.top=borderWidth*2;
            primaryRect.bottom = height-borderWidth;
            canvas.drawRect(primaryRect,primaryPaint);
            // The black bar starts one pixel above the background-colored bar drawn over it, so
            // only a one-pixel black line remains at its top (29 versus 30 in the example).
            barPaint.setColor(Color.BLACK);
            barRect.left=borderWidth+borderWidth/4;
            barRect.right = width-(borderWidth+borderWidth/4);
            barRect.top=borderWidth*3-1;
            barRect.bottom = height-(borderWidth+borderWidth/2);
            canvas.drawRect(barRect,barPaint);
            barPaint.setColor(getBackColor());
            barRect.left=borderWidth+borderWidth/4;
            barRect.right = width-(borderWidth+borderWidth/4);
            barRect.top=borderWidth*3;
            barRect.bottom = height-(borderWidth+borderWidth/2);
            canvas.drawRect(barRect,barPaint);
            dotPaint.setColor(Color.BLACK);
            // Position and radius are derived from width only. For 80 by 80, (80-10)/4 is 17.5, so
            // the centre is (52.5, 52.5), the black ring has radius 9.75 and the accent dot radius
            // 8.75.
            canvas.drawCircle((width-borderWidth)-(width-borderWidth)/4,(height-(width-borderWidth)/4-borderWidth),(width-borderWidth)/8+1,dotPaint);
            dotPaint.setColor(getColorPrimaryAccent());
            canvas.drawCircle((width-borderWidth)-(width-borderWidth)/4,(height-(width-borderWidth)/4-borderWidth),(width-borderWidth)/8,dotPaint);

            // The bitmap is centred at its own pixel size and not scaled to the view.
            if (isPro && proBitmap != null) {
                canvas.drawBitmap(proBitmap,width/2f-proBitmap.getWidth() / 2f, (height)/2f-proBitmap.getHeight()/2f, null);
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    public void setBackColor(@ColorInt int backColor) {
        this.backColor = backColor;
        invalidate();
        requestLayout();
    }

    public void setBorderColor(@ColorInt int borderColor) {
        this.borderColor = borderColor;
        invalidate();
        requestLayout();
    }

    public void setColorPrimary(@ColorInt int colorPrimary) {
        this.colorPrimary = colorPrimary;
        invalidate();
        requestLayout();
    }

    public void setColorPrimaryAccent(@ColorInt int colorPrimaryAccent) {
        this.colorPrimaryAccent = colorPrimaryAccent;
        invalidate();
        requestLayout();
    }

    public void setColorPrimaryDark(@ColorInt int colorPrimaryDark) {
        this.colorPrimaryDark = colorPrimaryDark;
        invalidate();
        requestLayout();
    }

    /**
     * Decodes the logo the first time the flag turns on; a failed decode leaves proBitmap null,
     * and onDraw then skips the logo.
     */
    public void setIsPro(boolean isPro) {
        this.isPro = isPro;
        if (isPro && proBitmap == null) {
            try {
                proBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_pro);
            } catch (Exception ignore) {
            }
        }
        invalidate();
        requestLayout();
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
        invalidate();
        requestLayout();
    }
}
