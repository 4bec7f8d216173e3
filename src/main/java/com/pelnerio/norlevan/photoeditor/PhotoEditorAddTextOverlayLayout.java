/*
 * Overlay that places text labels on a photo. A touch-down records the position and opens an
 * AddTextPopup with an empty field in the current color. When text is confirmed, a
 * PhotoEditorAddTextView is added with its top-left corner at the recorded position. The label's
 * resulting text size is kept, so the next label starts at the same size.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.UiHelper;

public class PhotoEditorAddTextOverlayLayout extends FrameLayout implements View.OnTouchListener {

    AddTextPopup popupEditor;

    private int textColor = Color.BLACK;
    /**
     * Starts at 2dp converted to pixels. Field initializers run after the superclass constructor,
     * so getContext() is already available here.
     */
    private float textSize = UiHelper.dpToPx(getContext(), 2f);
    private float touchX, touchY;

    public interface OnPopupShowListener {}

    public interface OnSaveTextListener {}


    public void setOnPopupShowListener(OnPopupShowListener listener) {

    }

    public void setOnSaveTextListener(OnSaveTextListener listener) {

    }

    public PhotoEditorAddTextOverlayLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);

        popupEditor = new AddTextPopup(context);
        popupEditor.setListener(new AddTextPopup.AddTextListener() {
            @Override
            public void onTextAdded(String text) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(Math.round(touchX),
                        Math.round(touchY), 0, 0);
                // Built with the current color and size; the confirmed popup text becomes the
                // label's content.
                PhotoEditorAddTextView txtView = new PhotoEditorAddTextView(getContext(), textColor, textSize);
                txtView.setTextEditText(text);
                txtView.setLayoutParams(params);
                addView(txtView);
                // Reads the size back, in pixels, from the new label's EditText so that the next
                // label uses it.
                textSize = txtView.getEditText().getTextSize();
            }

            @Override
            public void onTextCancelled() {
            }
        });
        // touchX and Y -> left & top respectively
    }

    public PhotoEditorAddTextOverlayLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Coordinates are truncated to whole pixels, so the later Math.round leaves them
            // unchanged.
            touchX = (int) event.getX();
            touchY = (int) event.getY();
            popupEditor.showAtView(this);
            popupEditor.edt.setTextColor(textColor);
            popupEditor.edt.setText("");
        }
        // Consumes every event, so touches on the overlay are not passed to the views behind it.
        return true;
    }
}
