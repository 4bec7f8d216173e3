/*
 * Runs a floating overlay with annotation and stop buttons, plus a pop-up drawing-tools menu, both
 * shown as windows through the WindowManager. The floating view is exposed through
 * getFloatingView, and its window params are read back from it. toggleMenu adds or removes the
 * menu window beside that view and flips menuVisible, which every repositioning path reads.
 * Dragging the move handle rewrites the floating view's params and carries an open menu along,
 * clamped to the screenSize set by configureOrientation. Picking a tool updates the icon and
 * toolActive, reports the id to the FloatingToolListener and toggles the menu, except for Clear;
 * release detaches both windows and drops every reference.
 */
package com.pelnerio.norlevan.screen.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ViewFloatingDrawToolsMenu;
import app.util.UiHelper;

/**
 * Handles touches on the move handle through onTouch and clicks on the menu's tool entries through
 * onClick; the annotation and stop buttons use buttonClickListener instead.
 */
public class FloatingAnnotationControl implements View.OnTouchListener, View.OnClickListener
{
    /**
     * Callbacks to the owner: the id of any tapped tool entry, Clear included, and taps on the
     * stop button.
     */
    public interface FloatingToolListener
    {
        void onToolSelected(int selectedToolId);
        void onStopClicked();
    }

    private View floatingView;
    private ImageView annotationButton, stopButton;
    private ImageView moveButton;

    /**
     * Drawable shown on the annotation button while the menu is closed; the icon animation swaps
     * it in.
     */
    private int selectedToolIcon;
    private Context context;
    private WindowManager windowManager;
    /**
     * The caller's params object for the menu window, changed in place by configureOrientation and
     * by every positioning step.
     */
    private WindowManager.LayoutParams menuParams;
    private FloatingToolListener listener;

    /**
     * touchedViewId is the id last seen by onTouch, which the single-tap handler switches on;
     * menuSizePx is the menu's fixed side of 280 dp, e.g. 770 px at density 2.75.
     */
    private int touchedViewId, menuSizePx;
    /**
     * menuVisible must match whether drawToolsMenu is attached, because toggleMenu chooses between
     * addView and removeViewImmediate from it; toolActive is false only for the touch tool.
     */
    private boolean menuVisible = false, toolActive = false;
    private boolean landscape = false;
    private int statusBarOffset;

    private ViewFloatingDrawToolsMenu drawToolsMenu;
    private AnimatorSet iconAnimator;
    /**
     * Usable screen size in px, set by configureOrientation; drag and layout clamping keep the
     * floating view inside it.
     */
    private Point screenSize;

    // Single tap & long press
    private GestureDetector gestureDetector;


    /********* Public methods ***********************************/

    public FloatingAnnotationControl(Context ctx, WindowManager.LayoutParams layoutParams, FloatingToolListener toolListener)
    {
        screenSize = new Point();
        context = ctx;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        listener = toolListener;

        menuParams = layoutParams;
        // Computed before configureOrientation, which copies it into the menu's width or height.
        menuSizePx = UiHelper.dpToPx(ctx, 280f);
        // Runs before the views exist, since it needs only windowManager, context, menuParams,
        // screenSize and menuSizePx, all of which are set above.
        configureOrientation(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        /*************** Initialize Views *******************/
        selectedToolIcon = R.drawable.src_no_edit;

        // 1. Get Main Button.
        floatingView = LayoutInflater.from(ctx).inflate(R.layout.recording_floating_ui, null);
        annotationButton = floatingView.findViewById(R.id.annotation);
        stopButton = floatingView.findViewById(R.id.stop);
        moveButton = floatingView.findViewById(R.id.ivMove);

        // 2. Add button listeners.
        moveButton.setOnTouchListener(this);
        // buttonClickListener is a field initializer, so it is already assigned when the
        // constructor body runs.
        annotationButton.setOnClickListener(buttonClickListener);
        stopButton.setOnClickListener(buttonClickListener);

        initAnimations();

        // 3. Get Drawing tools menu
        drawToolsMenu = new ViewFloatingDrawToolsMenu(ctx);
        drawToolsMenu.setChildOrientation(landscape);
        drawToolsMenu.initialize();
        // Each tool entry routes to this class's onClick.
        drawToolsMenu.findViewById(R.id.vPentool).setOnClickListener(this);
        drawToolsMenu.findViewById(R.id.vHighlighter).setOnClickListener(this);
        drawToolsMenu.findViewById(R.id.vLineArrow).setOnClickListener(this);
        drawToolsMenu.findViewById(R.id.vClear).setOnClickListener(this);
        drawToolsMenu.findViewById(R.id.vTouch).setOnClickListener(this);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Switches on the id recorded by onTouch, not on the event itself.
                switch (touchedViewId) {
                    case R.id.annotation:
                        toggleMenu();
                        break;
                    case R.id.stop:
                        if (toolListener != null) {
                            toolListener.onStopClicked();
                        }
                        break;
                }

                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);

                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Vibrate for 200 milliseconds
                    v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    v.vibrate(200);
                }

                // Show moveButton.
                moveButton.setVisibility(View.VISIBLE);
            }
        });

    }

    private void initAnimations()
    {
        iconAnimator = new AnimatorSet();
        // Shrinks the annotation button to 20% in 50 ms, then grows it back over 150 ms; the icon
        // is swapped at the smallest point.
        ObjectAnimator collapseX = ObjectAnimator.ofFloat(annotationButton, "scaleX", 1f, 0.2f);
        ObjectAnimator collapseY = ObjectAnimator.ofFloat(annotationButton, "scaleY", 1f, 0.2f);
        ObjectAnimator expandX = ObjectAnimator.ofFloat(annotationButton, "scaleX", 0.2f, 1f);
        ObjectAnimator expandY = ObjectAnimator.ofFloat(annotationButton, "scaleY", 0.2f, 1f);
        collapseX.setDuration(50);
        collapseY.setDuration(50);
        expandX.setDuration(150);
        expandY.setDuration(150);
        expandX.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation) {
                // Runs once the collapse ends, by which time toggleMenu has already flipped
                // menuVisible, so an opening menu shows the close icon and a closing one shows the
                // selected tool.
                annotationButton.setImageResource(isMenuVisible() ? R.drawable.src_close : selectedToolIcon);
            }
        });

        iconAnimator.play(collapseX).with(collapseY);
        // after(collapseX) chains the expand pair behind the collapse pair, and each pair runs its
        // X and Y together.
        iconAnimator.play(expandX).with(expandY).after(collapseX);
        // A tension of 2 makes the growth overshoot past full size before settling.
        iconAnimator.setInterpolator(new OvershootInterpolator(2.f));
    }

    /**
     * Moves the floating window by the finger's raw-coordinate change since ACTION_DOWN and moves
     * an open menu with it. It returns false only for unhandled actions, and onTouch ignores the
     * result.
     */
    private boolean handleDrag(MotionEvent event, WindowManager.LayoutParams params)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Anchors for the drag: the window position and the finger position at touch-down.
                dragStartX = params.x;
                dragStartY = params.y;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // No movement unless the handle is shown, though the event still counts as
                // consumed.
                if (moveButton.getVisibility() != View.VISIBLE) {
                    return true;
                }

                // The change is subtracted: with dragStartX 100 and touchStartX 500, a finger at
                // raw x 470 gives params.x 130, which is then clamped to 0 through screen width
                // minus view width.
                params.x = (int) (dragStartX + (-event.getRawX() + touchStartX));
                if (params.x < 0) {
                    params.x = 0;
                }
                if (params.x > screenSize.x - floatingView.getWidth()) {
                    params.x = screenSize.x - floatingView.getWidth();
                }

                params.y = (int) (dragStartY + (-event.getRawY() + touchStartY));
                if (params.y < 0) {
                    params.y = 0;
                }
                if (params.y > screenSize.y - floatingView.getHeight()) {
                    params.y = screenSize.y - floatingView.getHeight();
                }

                // Menu x is offset by half the floating view's width, added in portrait and
                // subtracted in landscape, e.g. 130 + 120/2 = 190 in portrait.
                if (!landscape) {
                    menuParams.x = params.x + (floatingView.getWidth() / 2);
                } else {
                    menuParams.x = params.x - (floatingView.getWidth() / 2);
                }
                // With a 2000 px screen height, a view at y 300 is in the top half, so the menu
                // goes just below it at 300 plus the view height; lower down, the menu goes above
                // it at y minus the menu height.
                if (params.y < (screenSize.y / 2)) {
                    menuParams.y = params.y + floatingView.getHeight();
                } else {
                    menuParams.y = params.y - drawToolsMenu.getHeight();
                }

                windowManager.updateViewLayout(floatingView, params);
                // The menu window is updated only while attached, because updateViewLayout on a
                // detached view throws.
                if (isMenuVisible()) {
                    windowManager.updateViewLayout(drawToolsMenu, menuParams);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                moveButton.setVisibility(View.VISIBLE);
                break;
            }
            default:
                return false;
        }
        return true;
    }
    /**
     * Drag anchors, written on ACTION_DOWN and read on each ACTION_MOVE.
     */
    private int dragStartX = 0, dragStartY = 0;
    private float touchStartX = 0, touchStartY = 0;

    public View getFloatingView() {
        return floatingView;
    }
    public boolean isMenuVisible() {
        return menuVisible;
    }
    public boolean isToolActive() {
        return toolActive;
    }

    /**
     * Detaches both windows if attached, swallowing removal errors, then nulls the references;
     * toggleMenu, resetTool and onTouch dereference these fields, so the instance cannot be reused
     * afterwards.
     */
    public void release()
    {
        if (floatingView != null) {
            if (floatingView.getParent() != null) {
                try {
                    windowManager.removeViewImmediate(floatingView);
                } catch (Exception e) { }
            }
            floatingView = null;
        }

        if (drawToolsMenu != null) {
            if (drawToolsMenu.getParent() != null) {
                try {
                    windowManager.removeViewImmediate(drawToolsMenu);
                } catch (Exception e) { }
            }

            // The menu's own release runs even when it was not attached.
            drawToolsMenu.release();
            drawToolsMenu = null;
        }

        if (windowManager != null) {
            windowManager = null;
        }

        annotationButton = null;
        stopButton = null;
        moveButton = null;

        if (iconAnimator != null) {
            iconAnimator.cancel();
            iconAnimator = null;
        }

        if (gestureDetector != null) {
            gestureDetector.setOnDoubleTapListener(null);
            gestureDetector = null;
        }

        listener = null;
        context = null;
        menuParams = null;
        screenSize = null;
    }

    /**
     * Returns the button to the no-edit icon and clears toolActive, without touching the menu or
     * telling the listener.
     */
    public void resetTool()
    {
        toolActive = false;
        selectedToolIcon = R.drawable.src_no_edit;
        annotationButton.setImageResource(R.drawable.src_no_edit);
    }
    /********** Listeners **************************************/

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.annotation:
                    toggleMenu();
                    break;
                case R.id.stop:
                    if (listener != null) {
                        listener.onStopClicked();
                    }
                    break;
            }
        }
    };

    /**
     * Needs the floating view to carry WindowManager.LayoutParams. Each call starts the icon
     * animation, removes the menu if shown or places and adds it if hidden, and then flips
     * menuVisible.
     */
    public void toggleMenu()
    {
        iconAnimator.start();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        if (isMenuVisible()) {
            windowManager.removeViewImmediate(drawToolsMenu);
        } else {
            if (!landscape) {
                menuParams.x = params.x + (floatingView.getWidth() / 2);
            } else {
                menuParams.x = params.x - (floatingView.getWidth() / 2);
            }
            // Before the first layout, getHeight() is 0. Portrait then uses the fixed
            // menuParams.height, while landscape, whose height is WRAP_CONTENT and so negative,
            // measures at the exact menu width with unbounded height.
            int menuHeight = drawToolsMenu.getHeight();
            if (menuHeight == 0) {
                if (menuParams.height > 0) {
                    menuHeight = menuParams.height;
                } else {
                    drawToolsMenu.measure(View.MeasureSpec.makeMeasureSpec(menuParams.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    menuHeight = drawToolsMenu.getMeasuredHeight();
                }
            }
            if (params.y < (screenSize.y / 2)) {
                menuParams.y = params.y + floatingView.getHeight();
            } else {
                menuParams.y = params.y - menuHeight;
            }

            // Adding a view that is already attached throws, which is why menuVisible must be kept
            // accurate.
            windowManager.addView(drawToolsMenu, menuParams);
        }

        menuVisible = !menuVisible;
    }

    /**
     * Re-clamps the floating window into screenSize and re-places an open menu with the same rules
     * as a drag, reading screenSize and landscape as the last configureOrientation call left them.
     */
    public void updateLayoutPosition()
    {
        // The menu's child orientation is updated even when the floating view is gone.
        if (drawToolsMenu != null) {
            drawToolsMenu.setChildOrientation(landscape);
        }

        if (floatingView == null) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        if (params == null) {
            return;
        }

        if (params.x < 0) {
            params.x = 0;
        }
        if (params.x > screenSize.x - floatingView.getWidth()) {
            params.x = screenSize.x - floatingView.getWidth();
        }

        if (params.y < 0) {
            params.y = 0;
        }
        if (params.y > screenSize.y - floatingView.getHeight()) {
            params.y = screenSize.y - floatingView.getHeight();
        }

        windowManager.updateViewLayout(floatingView, params);
        if (isMenuVisible()) {
            if (!landscape) {
                menuParams.x = params.x + (floatingView.getWidth() / 2);
            } else {
                menuParams.x = params.x - (floatingView.getWidth() / 2);
            }
            if (params.y < (screenSize.y / 2)) {
                menuParams.y = params.y + floatingView.getHeight();
            } else {
                // Uses the laid-out menu height, unlike toggleMenu, which has a fallback for a
                // menu that has not been measured yet.
                menuParams.y = params.y - drawToolsMenu.getHeight();
            }

            windowManager.updateViewLayout(drawToolsMenu, menuParams);
        }
    }

    /**
     * Lays out the tools menu for landscape or portrait orientation
     * @param isPhone_landscape true for landscape
     */

    public void configureOrientation(boolean isPhone_landscape)
    {
        // Status bar & virtual nav bar has been included.
        windowManager.getDefaultDisplay().getRealSize(screenSize);

        // Approximate status-bar height, subtracted from the usable height in landscape.
        statusBarOffset = (int)Math.ceil(context.getResources().getDisplayMetrics().density * 25f);
        // getRealSize overwrites screenSize on every call, so the landscape subtraction below
        // never accumulates. The offset is ceil(density × 25), e.g. 69 px at density 2.75.
        landscape = isPhone_landscape;
        // Landscape gives a 280 dp wide menu with wrapped height; portrait gives a wrapped width
        // and a 280 dp height.
        if (landscape) {
            menuParams.width = menuSizePx;
            menuParams.height = ViewFloatingDrawToolsMenu.LayoutParams.WRAP_CONTENT;
            screenSize.y -= statusBarOffset;
        } else {
            menuParams.width = ViewFloatingDrawToolsMenu.LayoutParams.WRAP_CONTENT;
            menuParams.height = menuSizePx;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Touch selects no tool and clears toolActive, while the three drawing tools set their
        // icon and toolActive. Clear matches no case, so the state is unchanged, yet its id still
        // reaches the listener.
        int toolId = v.getId();
        switch (toolId)
        {
            case R.id.vTouch:
                toolActive = false;
                selectedToolIcon = R.drawable.src_no_edit;
                break;
            case R.id.vHighlighter:
                toolActive = true;
                selectedToolIcon = R.drawable.src_highlighter;
                break;

            case R.id.vLineArrow:
                toolActive = true;
                selectedToolIcon = R.drawable.src_line_arrow;
                break;
            case R.id.vPentool:
                toolActive = true;
                selectedToolIcon = R.drawable.src_editor_pen;
                break;
        }
        // The listener hears about the tool before the menu toggles.
        if (listener != null) {
            listener.onToolSelected(toolId);
        }

        // The entries are clickable only while the menu is attached, so this toggle closes it
        // after a pick; Clear leaves it open.
        if (v.getId() != R.id.vClear) {
            // accordingly toggle menu.
            toggleMenu();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        if (params == null) {
            return false;
        }

        // Records the touched id and passes every event to handleDrag, returning true so the
        // handle receives the whole gesture; it returns false only when the floating view has no
        // params yet.
        touchedViewId = v.getId();
        handleDrag(event, params);
        return true;
    }
}
