package com.pelnerio.norlevan.chatheadbased.view;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnerio.facepro.R;

/**
 * The floating head over other apps: it follows the finger when dragged, tells its listener when
 * tapped, and shows the trash view while dragged; let go over the trash, it stops the service that
 * shows it.
 */
public class ChatheadView extends FrameLayout {

    public interface OnChatheadClickListener {
        void onChatheadClick(ChatheadView chatheadView);
    }

    private final ChatheadTrashView trashView;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager.LayoutParams trashParams;
    private final ImageView imageView;
    private final int touchSlop;
    private OnChatheadClickListener clickListener;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private boolean dragging;
    private boolean trashShown;

    public ChatheadView(Context context, ChatheadTrashView trashView, WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        super(context);
        this.trashView = trashView;
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        LayoutInflater.from(context).inflate(R.layout.view_chathead, this, true);
        imageView = findViewById(R.id.chathead_imageview);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trashParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutParams.type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    public ImageView getChatheadImageView() {
        return imageView;
    }

    public void setOnChatheadClickListener(OnChatheadClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = layoutParams.x;
                downY = layoutParams.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    showTrash(true);
                }
                if (dragging) {
                    layoutParams.x = downX + (int) dx;
                    layoutParams.y = downY + (int) dy;
                    windowManager.updateViewLayout(this, layoutParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (clickListener != null) {
                        clickListener.onChatheadClick(this);
                    }
                    return true;
                }
                boolean overTrash = isOverTrash(event.getRawX(), event.getRawY());
                showTrash(false);
                dragging = false;
                if (overTrash && getContext() instanceof Service) {
                    ((Service) getContext()).stopSelf();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                showTrash(false);
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void showTrash(boolean show) {
        if (show == trashShown) {
            return;
        }
        trashShown = show;
        if (show) {
            windowManager.addView(trashView, trashParams);
        } else {
            windowManager.removeView(trashView);
        }
    }

    private boolean isOverTrash(float rawX, float rawY) {
        FrameLayout frame = trashView.getTrashFrame();
        if (frame == null || !trashShown) {
            return false;
        }
        int[] location = new int[2];
        frame.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1], location[0] + frame.getWidth(), location[1] + frame.getHeight());
        return bounds.contains((int) rawX, (int) rawY);
    }
}
