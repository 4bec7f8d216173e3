/*
 * EditText that reports its text to a listener only after typing pauses for 300 ms. Each edit
 * cancels the pending report and schedules a new one, so a burst of keystrokes yields a single
 * callback.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class TypingEditText extends EditText implements TextWatcher {
    /**
     * Created on the constructing thread, so the delayed report runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private OnTypingChangedListener listener;

    public interface OnTypingChangedListener {
        void onTypingChanged(String text, boolean doneTyping);
    }

    public TypingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.addTextChangedListener(this);
    }

    public TypingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextChangedListener(this);
    }

    public void setOnTypingChanged(OnTypingChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // No report is scheduled while no listener is set. For example, edits at 0, 100 and 200 ms
        // give one callback at about 500 ms.
        if (listener != null) {
            handler.removeCallbacks(delayedTextRunnable);
            handler.postDelayed(delayedTextRunnable, 300);
        }
    }

    private Runnable delayedTextRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because the listener may be cleared during the delay. The text is read
            // when the report runs, not when the edit happened.
            if (listener != null) {
                listener.onTypingChanged(getText().toString(), false);
            }
        }
    };

}
