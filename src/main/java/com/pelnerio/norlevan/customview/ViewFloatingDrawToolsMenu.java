package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnerio.facepro.R;

/**
 * The floating picker of drawing tools (pen, highlighter, arrow, shapes, text, measuring, touch, clear),
 * laid out in a column in landscape and in a row otherwise. Its tool views are made by initialize.
 */
public class ViewFloatingDrawToolsMenu extends LinearLayout {
    private boolean landscape;
    private ViewGroup tools;
    private OnClickListener menuListener;

    public ViewFloatingDrawToolsMenu(Context context) {
        super(context);
    }

    public ViewFloatingDrawToolsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildOrientation(boolean landscape) {
        this.landscape = landscape;
        if (tools instanceof LinearLayout) {
            ((LinearLayout) tools).setOrientation(landscape ? VERTICAL : HORIZONTAL);
        }
    }

    /** Makes the tool views once. */
    public void initialize() {
        if (tools != null) {
            return;
        }
        tools = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_floating_draw_menu, this, false);
        addView(tools);
        setChildOrientation(landscape);
    }

    /** Makes the tool views if needed and shows them all; while recycling, clearing is the recycle button's job. */
    public void initMenu(boolean isRecycle) {
        initialize();
        for (int i = 0; i < tools.getChildCount(); i++) {
            tools.getChildAt(i).setVisibility(VISIBLE);
        }
        View clear = tools.findViewById(R.id.vClear);
        if (clear != null) {
            clear.setVisibility(isRecycle ? GONE : VISIBLE);
        }
        setOnClickMenuListener(menuListener);
    }

    /** Every tool view reports its clicks to the listener. */
    public void setOnClickMenuListener(OnClickListener listener) {
        this.menuListener = listener;
        if (tools == null) {
            return;
        }
        for (int i = 0; i < tools.getChildCount(); i++) {
            tools.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void release() {
        setOnClickMenuListener(null);
        removeAllViews();
        tools = null;
    }
}
