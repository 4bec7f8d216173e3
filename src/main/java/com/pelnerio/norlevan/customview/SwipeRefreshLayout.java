package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout, with the older way of giving its progress colours as colour resources.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorScheme(int... colorResIds) {
        setColorSchemeResources(colorResIds);
    }
}
