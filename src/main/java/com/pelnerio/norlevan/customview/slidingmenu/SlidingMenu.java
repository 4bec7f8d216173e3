package com.pelnerio.norlevan.customview.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind an activity's content and slides into view from the left or right edge: the
 * content moves aside (leaving behindOffset of it in view) and dims by the fade degree. A horizontal swipe
 * opens or closes it while sliding is enabled.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final View fade;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private float fadeDegree;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private final GestureDetector swipeDetector;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        fade = new View(context);
        fade.setBackgroundColor(Color.BLACK);
        fade.setAlpha(0f);
        fade.setClickable(false);
        above.addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) < Math.abs(vy) * 2) {
                    return false;
                }
                // A swipe away from the menu's edge opens it, a swipe towards it closes it.
                boolean towardsMenu = (mode == LEFT) == (vx > 0);
                if (towardsMenu != menuShowing) {
                    toggle();
                    return true;
                }
                return false;
            }
        });
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        above.setElevation(shadowWidth);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        this.openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.closedListener = listener;
    }

    /** Moves the activity's content (or its whole window's decor content) into this layout, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) (slideStyle == SLIDING_WINDOW
                ? activity.getWindow().getDecorView() : activity.findViewById(android.R.id.content));
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            above.addView(child, above.getChildCount() - 1);
        }
        if (above.getBackground() == null) {
            above.setBackgroundColor(Color.WHITE);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        int width = Math.max(0, getWidth() - behindOffset);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) behind.getLayoutParams();
        lp.width = width > 0 ? width : LayoutParams.MATCH_PARENT;
        lp.gravity = mode == LEFT ? android.view.Gravity.START : android.view.Gravity.END;
        behind.setLayoutParams(lp);
        behind.setVisibility(VISIBLE);
        menuShowing = true;
        above.animate().translationX(mode == LEFT ? width : -width).setDuration(250).start();
        fade.animate().alpha(fadeDegree).setDuration(250).start();
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        above.animate().translationX(0).setDuration(250).withEndAction(() -> {
            if (!menuShowing) behind.setVisibility(INVISIBLE);
        }).start();
        fade.animate().alpha(0f).setDuration(250).start();
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    public void closeMenu() {
        showContent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing && ev.getAction() == MotionEvent.ACTION_DOWN && !isOnMenu(ev)) {
            // A tap on the content beside an open menu closes it.
            showContent();
            return true;
        }
        if (slidingEnabled && touchModeAbove != TOUCHMODE_NONE && (menuShowing || canStartSwipe(ev))) {
            return swipeDetector.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = slidingEnabled && swipeDetector.onTouchEvent(ev);
        return handled || (slidingEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN);
    }

    private boolean isOnMenu(MotionEvent ev) {
        return mode == LEFT ? ev.getX() < above.getTranslationX() : ev.getX() > getWidth() + above.getTranslationX();
    }

    /** In margin mode a swipe must start within 20% of the screen at the menu's edge. */
    private boolean canStartSwipe(MotionEvent ev) {
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        float edge = getWidth() * 0.2f;
        return mode == LEFT ? ev.getX() < edge : ev.getX() > getWidth() - edge;
    }
}
