package com.pelnerio.norlevan.customview.dialer;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.TypingEditText;

/**
 * A dial pad: the number typed so far (the TypingEditText editText_dialpad), the twelve keys, and a row with
 * the video call, call, delete (a long press clears) and hide buttons.
 */
public class DialerView extends LinearLayout {
    public interface OnDialingChangedListener {
        void onPrimaryCall(String number);

        void onSecondaryCall(String number);

        void onNumberChanged(String number);

        void onNumberCleared(String number);

        void onHide(String number);
    }

    private final TypingEditText numberView;
    private OnDialingChangedListener listener;

    public DialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        numberView = new TypingEditText(context, null);
        numberView.setId(R.id.editText_dialpad);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        numberView.setGravity(Gravity.CENTER);
        numberView.setShowSoftInputOnFocus(false);
        addView(numberView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        GridLayout keys = new GridLayout(context);
        keys.setColumnCount(3);
        for (char key : "123456789*0#".toCharArray()) {
            Button button = new Button(context);
            button.setText(String.valueOf(key));
            button.setOnClickListener(v -> append(key));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            keys.addView(button, lp);
        }
        addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        addAction(actions, R.string.dialer_video_call).setOnClickListener(v -> {
            if (listener != null && getNumber().length() > 0) listener.onSecondaryCall(getNumber());
        });
        addAction(actions, R.string.dialer_call).setOnClickListener(v -> {
            if (listener != null && getNumber().length() > 0) listener.onPrimaryCall(getNumber());
        });
        Button delete = addAction(actions, R.string.dialer_delete);
        delete.setOnClickListener(v -> deleteLast());
        delete.setOnLongClickListener(v -> {
            clear();
            return true;
        });
        addAction(actions, R.string.dialer_hide).setOnClickListener(v -> {
            if (listener != null) listener.onHide(getNumber());
        });
        addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private Button addAction(LinearLayout row, int text) {
        Button button = new Button(getContext());
        button.setText(text);
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public void setOnDialingChanged(OnDialingChangedListener listener) {
        this.listener = listener;
    }

    public String getNumber() {
        return numberView.getText().toString();
    }

    private void append(char key) {
        numberView.append(String.valueOf(key));
        if (listener != null) listener.onNumberChanged(getNumber());
    }

    private void deleteLast() {
        String number = getNumber();
        if (number.isEmpty()) {
            return;
        }
        numberView.setText(number.substring(0, number.length() - 1));
        if (listener == null) {
            return;
        }
        if (getNumber().isEmpty()) {
            listener.onNumberCleared(getNumber());
        } else {
            listener.onNumberChanged(getNumber());
        }
    }

    public void clear() {
        numberView.setText("");
        if (listener != null) listener.onNumberCleared("");
    }

    /** The pad may be hidden unless it is still sliding in. */
    public boolean canHide() {
        return getAnimation() == null || getAnimation().hasEnded();
    }
}
