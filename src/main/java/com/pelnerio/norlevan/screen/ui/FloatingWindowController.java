/*
 * Controls a draggable floating bubble placed through the WindowManager and acts as the bubble's
 * own touch listener. The constructor inflates the bubble layout and records the screen size and a
 * margin. A short tap calls the click listener. A drag moves the window, and on release y is
 * clamped to the screen and the bubble snaps to a side with a damped-oscillation animation run by
 * a CountDownTimer. The suspended and clicked flags stop the animation ticks. After release()
 * clears the binding, getView fails. onScreenRotated rereads the display size and re-applies the
 * current side.
 */
package com.pelnerio.norlevan.screen.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.service.ScreenCaptureService;

import app.binding.VideoEditorBinding;

import org.norlevan.ngn.utils.LogUtil;

public class FloatingWindowController implements View.OnTouchListener {
    private VideoEditorBinding binding;
    private WindowManager windowManager;
    /**
     * Starts true and becomes false only at the end of the constructor.
     */
    private boolean suspended = true;

    private Point screenSize = new Point();
    private int startLayoutX;
    private int startLayoutY;
    private int downRawX;
    private int downRawY;
    private int margin;

    /**
     * t counts 5 ms steps. With initialAmp 280, t=0 gives 280; near t=39 the cosine is about -1
     * and exp(-2.145) is about 0.117, giving roughly -33; by t=100 the result is under 1.5.
     */
    private double dampedWave(long t, long initialAmp) {
        double y = Math.exp(-0.055 * t) * Math.cos(0.08 * t);
        return initialAmp * y;
    }

    /**
     * The down and up timestamps drive tap detection in onTouch. clicked is set by a tap and makes
     * any running snap animation skip its remaining ticks.
     */
    long lastDownTime = 0;
    long lastUpTime = 0;
    boolean clicked = false;

    public interface OnBubbleClickListener {
        void onClick();
    }

    private OnBubbleClickListener listener;

    public FloatingWindowController(Context context, OnBubbleClickListener listener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        binding = DataBindingUtil.inflate(inflater, R.layout.view_conference_floating, null, false);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenSize.set(display.getWidth(), windowManager.getDefaultDisplay().getHeight());

        // 25 dp rounded up to whole pixels; for example, density 2.75 gives 68.75, which becomes
        // 69 px.
        margin = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);

        this.listener = listener;
        getView().setOnTouchListener(this);
        suspended = false;
    }

    /**
     * true means the snap target is params.x = 0; false means screenSize.x minus the view width.
     */
    private boolean onLeftSide = true;

    private void animateToLeft(final int x) {
        int period = 5;

        // The animation starts with params.x at -(screenSize.x - x). For example, with a 1080 px
        // screen and x = 800 it starts at -280, swings past 0 to about +33, and settles at 0.
        final int dist = screenSize.x - x;

        final CountDownTimer animTimer = new CountDownTimer(500, period) {

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getView().getLayoutParams();

            @Override
            public void onTick(long millisUntilFinished) {
                // These checks run on every tick, so a tap, setSuspended(true) or release() stops
                // the movement mid-animation.
                if (clicked || suspended || params == null) return;
                try {
                    // The first tick comes with about 500 ms remaining, so t runs from about 0 up
                    // to 100 over the 500 ms timer.
                    long t = (500 - millisUntilFinished) / 5;

                    params.x = 0 - (int) dampedWave(t, dist);
                    windowManager.updateViewLayout(getView(), params);
                } catch (IllegalArgumentException e){
                    ScreenCaptureService.logInfo("@moveToLeft got exception when onTick: " +
                            LogUtil.stackTraceOf(e));
                }
            }

            @Override
            public void onFinish() {

                if (clicked || suspended || params == null) return;
                try {
                    params.x = 0;
                    windowManager.updateViewLayout(getView(), params);
                } catch (IllegalArgumentException e){
                    ScreenCaptureService.logInfo("@moveToLeft got exception when onFinish: " +
                            LogUtil.stackTraceOf(e));
                }
            }
        };

        animTimer.start();
    }

    private void animateToRight(int x) {
        int period = 5;

        final int dist = x;

        final CountDownTimer animTimer = new CountDownTimer(500, period) {

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getView().getLayoutParams();

            @Override
            public void onTick(long millisUntilFinished) {
                if (clicked || suspended || params == null) return;
                try {
                    long t = (500 - millisUntilFinished) / 5;

                    // The animation starts at screenSize.x + x - width and decays to the resting
                    // value screenSize.x - width that onFinish sets.
                    params.x = screenSize.x + (int) dampedWave(t, dist) - getView().getWidth();
                    windowManager.updateViewLayout(getView(), params);
                } catch (IllegalArgumentException e){
                    ScreenCaptureService.logInfo("@moveToRight got exception when onTick: " +
                            LogUtil.stackTraceOf(e));
                }
            }

            @Override
            public void onFinish() {
                if (clicked || suspended || params == null) return;
                try {
                    params.x = screenSize.x - getView().getWidth();
                    windowManager.updateViewLayout(getView(), params);
                } catch (IllegalArgumentException e){
                    ScreenCaptureService.logInfo("@moveToRight got exception when onFinish: " +
                            LogUtil.stackTraceOf(e));
                }
            }
        };

        animTimer.start();
    }

    /**
     * A release point past the horizontal middle sets onLeftSide and animates params.x toward 0;
     * any other point animates toward the opposite edge.
     */
    private void snapToEdge(int rawX) {
        if (rawX > screenSize.x / 2) {
            onLeftSide = true;
            animateToLeft(rawX);
        } else {
            onLeftSide = false;
            animateToRight(rawX);
        }
    }

    public View getView() {
        return binding.getRoot();
    }

    public int getMargin() {
        return margin;
    }

    public VideoEditorBinding getBinding() {
        return binding;
    }

    public boolean isBubbleVisible() {
        return binding.videoRenderer.getVisibility() == View.VISIBLE;
    }

    /**
     * After release, getView and any later touch will throw because binding is null; animation
     * ticks are suspended.
     */
    public void release() {
        suspended = true;
        if (binding != null) binding.videoRenderer.release();
        windowManager = null;
        binding = null;
        listener = null;
    }

    /**
     * Moves params.x straight to the stored side's resting value without animating; used after the
     * screen size changes.
     */
    public void updatePosition() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getView().getLayoutParams();
        if (params == null) return;
        if (onLeftSide) {
            if (params.x != 0) {
                params.x = 0;
            }
        } else {
            if (params.x != (screenSize.x - getView().getWidth())) {
                params.x = screenSize.x - getView().getWidth();
            }
        }
        windowManager.updateViewLayout(getView(), params);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getView().getLayoutParams();
        if (params == null) return false;
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                lastDownTime = System.currentTimeMillis();
                downRawX = rawX;
                downRawY = rawY;
                startLayoutX = params.x;
                startLayoutY = params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // x moves by the opposite of the finger's horizontal travel, while y follows the
                // finger directly.
                int dX = downRawX - rawX;
                int dY = rawY - downRawY;
                int newX = startLayoutX + dX;
                int newY = startLayoutY + dY;
                params.x = newX;
                params.y = newY;
                windowManager.updateViewLayout(getView(), params);
                break;
            case MotionEvent.ACTION_UP:
                int upTransX = rawX - downRawX;
                int upTransY = rawY - downRawY;
                // A tap needs less than 5 px of travel on both axes and under 300 ms. Because of
                // short-circuiting, lastUpTime is recorded only when the travel test passes.
                if (Math.abs(upTransX) < 5 && Math.abs(upTransY) < 5
                        && (lastUpTime = System.currentTimeMillis()) - lastDownTime < 300) {
                    clicked = true;
                    listener.onClick();
                } else {
                    clicked = false;
                    // y is clamped so the top stays at or below 0 and the bottom plus the margin
                    // fits the screen. For example, with a 1920 px screen, a 300 px view and a 69
                    // px margin, the largest y is 1551.
                    newY = startLayoutY + upTransY;
                    int margin = getMargin();
                    if (newY < 0) {
                        newY = 0;
                    } else if (newY + getView().getHeight() + margin > screenSize.y) {
                        newY = screenSize.y - (getView().getHeight() + margin);
                    }
                    params.y = newY;
                    snapToEdge(rawX);
                }
                break;
        }

        return true;
    }

    /**
     * Re-reads the width and height after rotation so later clamps and snaps use the new screen
     * size.
     */
    public void onScreenRotated() {
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        screenSize.set(width, height);
        updatePosition();
    }
}
