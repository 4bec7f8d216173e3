/*
 * TextView that claims to be focused at all times and ignores focus losses, from both the view and
 * its window, passing only focus gains on to TextView.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Always report focus so that marquee text keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Only focus gains reach TextView; a loss is swallowed, so the base class never runs its
     * focus-loss handling.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        if(focused) {
            super
                    .onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Applies the same rule to window focus: losing it is never passed on.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
