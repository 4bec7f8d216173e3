package com.pelnerio.norlevan.customview.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.colors.ColorGroup;
import app.colors.ColorPalettes;

/**
 * A dialog to pick one colour: every shade of the colour picker's palettes as a swatch, one palette a row,
 * with the chosen colour shown at the top. OK hands the chosen colour to the listener, Cancel tells it that
 * nothing was chosen.
 */
public class ColorPickerDialog {
    public interface ColorPickerListener {
        void onColorSelected(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final Context context;
    private final ColorPickerListener listener;
    private int color;
    private View preview;
    private AlertDialog dialog;

    public ColorPickerDialog(Context context, int color, ColorPickerListener listener) {
        this.context = context;
        this.color = color;
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    private void select(int color) {
        this.color = color;
        preview.setBackgroundColor(color);
    }

    public void show() {
        float density = context.getResources().getDisplayMetrics().density;
        int swatch = (int) (28 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(color);
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * density)));

        GridLayout grid = new GridLayout(context);
        int columns = 0;
        for (ColorGroup group : ColorPalettes.INSTANCE.all()) {
            columns = Math.max(columns, group.getColorCount(true));
        }
        grid.setColumnCount(columns);
        for (ColorGroup group : ColorPalettes.INSTANCE.all()) {
            int count = group.getColorCount(true);
            for (int i = 0; i < columns; i++) {
                View cell = new View(context);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = swatch;
                lp.height = swatch;
                lp.setMargins(2, 2, 2, 2);
                if (i < count) {
                    final int shade = group.getColor(context, true, i);
                    GradientDrawable circle = new GradientDrawable();
                    circle.setShape(GradientDrawable.OVAL);
                    circle.setColor(shade);
                    circle.setStroke(1, Color.GRAY);
                    cell.setBackground(circle);
                    cell.setOnClickListener(v -> select(shade));
                }
                grid.addView(cell, lp);
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        content.addView(scroll);

        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onColorSelected(this, color))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
        dialog.show();
    }
}
