/*
 * Single text label for the photo editor, inflated from a layout holding a text field and a delete
 * button. The constructor that takes a color and size inflates the layout and applies the color to
 * the field.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnerio.facepro.R;

public class PhotoEditorAddTextView extends RelativeLayout {
    EditText editText;
    TextView deleteButton;
    int textColor;
    float textSize;

    public PhotoEditorAddTextView(Context context, int textColor, float textSize) {
        super(context);
        // attachToRoot set to true makes the layout's views children of this view, so bindViews
        // can find them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_photo_editor_add_text, this, true);
        this.textColor = textColor;
        this.textSize = textSize;
        bindViews();
    }

    public PhotoEditorAddTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoEditorAddTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private void bindViews() {
        editText = findViewById(R.id.edtAddText);
        deleteButton = findViewById(R.id.tvDelete);

        editText.setTextColor(textColor);
        // TYPE_NULL gives the field no text input type; its content is set through
        // setTextEditText.
        editText.setInputType(InputType.TYPE_NULL);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setTextEditText(String text) {
        editText.setText(text);
    }
}
