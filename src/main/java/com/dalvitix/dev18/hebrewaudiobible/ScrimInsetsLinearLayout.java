/*
 * Gives a LinearLayout the same edge scrim: a drawable read from insetForeground is painted in
 * four bands whose thicknesses come from the window insets. The insets arrive through
 * fitSystemWindows, which keeps a copy, consumes them, and enables drawing when a scrim is
 * present. draw paints top and bottom strips across the full width and left and right strips
 * between them, after the children are drawn.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout which draws partially transparent "scrim" views over the status and navigation bars.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * A single Rect reused for all four bands, which avoids allocating during draw.
     */
    private Rect scrimBounds = new Rect();
    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows, so no band is painted before insets arrive.
     */
    private Rect insets;

    private LinearInsetsCallback insetsCallback;

    @SuppressWarnings("unused")
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyle(context, attrs, 0);
    }

    @SuppressWarnings("unused")
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readStyle(context, attrs, defStyleAttr);
    }



    /**
     * Reads the ScrimInsetsFrameLayout styleable, so this layout takes the same insetForeground
     * attribute in XML.
     */
    private void readStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }



    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying keeps the stored bands independent of the Rect the caller passed.
        insets = new Rect(insets);
        this.insets = insets;
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }



    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((this.insets != null) && (this.scrim != null)) {
            int sc = canvas.save();
            // Offsets by the scroll position so the bands stay on the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, this.insets.top);
            // Example: with width 720 and insets left 0 and right 0, the side bands have zero
            // width and cover nothing.
            scrim.setBounds(this.scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - this.insets.bottom, width, height);
            scrim.setBounds(this.scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            scrim.setBounds(this.scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            scrim.setBounds(this.scrimBounds);
            scrim.draw(canvas);

            // Restores the canvas saved above, removing the translation.
            canvas.restoreToCount(sc);
        }
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Becomes the drawable's callback so its invalidations redraw this view; detaching
            // sets the callback back to null.
            scrim.setCallback(this);
        }
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }



    public void setOnInsetsCallback(LinearInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface LinearInsetsCallback {
    }

}
