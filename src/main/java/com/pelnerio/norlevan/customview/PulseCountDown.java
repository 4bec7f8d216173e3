package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Counts down whole seconds in large text, each number growing in and fading out, and tells its listener at
 * zero.
 */
public class PulseCountDown extends AppCompatTextView {
    public interface OnCountDownListener {
        void onCountDownFinished();
    }

    private int remaining;
    private OnCountDownListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                setText("");
                if (listener != null) {
                    listener.onCountDownFinished();
                }
                return;
            }
            pulse(remaining);
            remaining--;
            postDelayed(this, 1000);
        }
    };

    public PulseCountDown(Context context) {
        super(context);
    }

    public PulseCountDown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(int seconds, OnCountDownListener listener) {
        stop();
        this.remaining = seconds;
        this.listener = listener;
        tick.run();
    }

    /** Shows a count kept by the caller (one pulse each call); 0 or less clears it. */
    public void setCurrentCountTime(int seconds) {
        removeCallbacks(tick);
        if (seconds > 0) {
            pulse(seconds);
        } else {
            setText("");
        }
    }

    private void pulse(int seconds) {
        setText(String.valueOf(seconds));
        setScaleX(0.5f);
        setScaleY(0.5f);
        setAlpha(1f);
        animate().scaleX(1.2f).scaleY(1.2f).alpha(0.2f).setDuration(900).start();
    }

    public void stop() {
        removeCallbacks(tick);
        animate().cancel();
        setText("");
    }
}
