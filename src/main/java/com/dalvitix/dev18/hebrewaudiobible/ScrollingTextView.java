package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that marquee text
 * keeps scrolling without the view actually holding the focus.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gain reaches TextView; a loss is dropped so the marquee is not stopped.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is dropped for the same reason, so the marquee keeps running.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Always true, so TextView runs the marquee as if the view were focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

}
