/*
 * Drawing-options strip inflated from a layout, with three color buttons and three size buttons.
 * The constructor taking attributes inflates the layout and then registers this view as the click
 * listener for all six buttons.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnerio.facepro.R;

public class PhotoEditorDrawMenu extends LinearLayout implements View.OnClickListener {

    TextView redColorButton, yellowColorButton, whiteColorButton;
    TextView smallSizeButton, mediumSizeButton, largeSizeButton;

    public PhotoEditorDrawMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before bindViews, because the buttons exist only once the layout is
        // attached to this view.
        LayoutInflater.from(context).inflate(R.layout.view_photo_editor_draw_menu, this, true);
        bindViews();
    }

    public PhotoEditorDrawMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Each id must exist in the inflated layout. A missing id leaves its field null, and the
     * setOnClickListener call below would then throw NullPointerException.
     */
    private void bindViews() {
        redColorButton = findViewById(R.id.tvColorRed);
        yellowColorButton = findViewById(R.id.tvColorYellow);
        whiteColorButton = findViewById(R.id.tvColorWhite);

        smallSizeButton = findViewById(R.id.tvSizeSmall);
        mediumSizeButton = findViewById(R.id.tvSizeMedium);
        largeSizeButton = findViewById(R.id.tvSizeLarge);

        redColorButton.setOnClickListener(this);
        yellowColorButton.setOnClickListener(this);
        whiteColorButton.setOnClickListener(this);
        smallSizeButton.setOnClickListener(this);
        mediumSizeButton.setOnClickListener(this);
        largeSizeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    public interface OnDrawMenuClickListener {

    }

    public void setOnDrawMenuClickListener(OnDrawMenuClickListener listener) {

    }
}
