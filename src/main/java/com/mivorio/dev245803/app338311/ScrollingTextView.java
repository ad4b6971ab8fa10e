/*
 * A TextView that always reports itself focused and ignores focus loss, so TextView behaviour that
 * depends on focus stays on without the view holding focus.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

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

    /**
     * Only a gain of focus reaches TextView; a loss is dropped.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }

    /**
     * Unconditional true keeps focus-dependent behaviour active even while another view has focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
