/*
 * Edits and previews the watermark settings stored under one type key, which arrives as the "type"
 * intent extra. onCreate loads a top-level settings JSON and parses its "center" and "corners"
 * strings into centerJson and cornerJson. bindEnableSwitch then binds the enable checkbox and
 * calls bindCenterViews and bindCornerViews, which fill the labels and attach the two click
 * listeners. Every dialog choice flows into saveSetting, which updates the label, writes the key
 * into the matching JSON, persists it through WatermarkFactory and redraws the preview.
 * renderWatermark builds the preview from sampleBitmap and iconBitmap, which load separately, so
 * drawing waits for whichever finishes later.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.colorpicker.ColorPickerDialog;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.screen.ui.ViewPagerAdapter;

import app.binding.WatermarkSettingsBinding;
import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;
import app.util.MediaFileHelper;
import app.util.WatermarkFactory;
import image.glide2.ImageLoader;
import picker.dialogs.FilePickerDialog;
import listener.FilePickerCancelListener;
import listener.FilePickerSelectListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All listeners, loaders and saveSetting read and write the fields below on the main thread. The
 * one exception is the icon fetch in loadIconBitmap, which assigns iconBitmap from a background
 * thread.
 */
public class ScreenWatermarkSetting extends BaseScreen {

    private ConstraintSet constraintSet = new ConstraintSet();

    private WatermarkSettingsBinding binding;

    private WatermarkFactory watermarkHelper;
    /**
     * Storage key for this watermark. It is read once from the intent and reused for every save,
     * including the enable switch.
     */
    private String type;
    /**
     * Top-level settings object. It holds the "center" and "corners" values as JSON strings plus
     * the "ENABLE_WATERMARK" flag, and it is handed to WatermarkFactory.saveSetting on each
     * change.
     */
    private JSONObject settings;

    private TextView upperLeftValue;
    private TextView lowerLeftValue;
    private TextView upperRightValue;
    private TextView lowerRightValue;
    private TextView textSizeValue;
    private View textColorView;
    private View textBackgroundView;

    /**
     * Parsed from the "center" string in settings, so it is a separate object; edits reach storage
     * only when saveSetting serializes it back. It stays null if parsing in onCreate fails.
     */
    private JSONObject centerJson;
    private TextView centerValue;
    private ImageView ivIconCenter;
    private TextView rotationValue;
    private TextView textSizeCenterValue;
    private View textColorCenterView;
    private View textBackgroundCenterView;

    private TextView tileModeValue;

    /**
     * Parsed the same way from the "corners" string. It holds the four index lists and the corner
     * text size and colors.
     */
    private JSONObject cornerJson;

    /**
     * An empty string means no icon. bindEnableSwitch uses that to decide whether to load
     * iconBitmap, and renderWatermark uses it to decide whether to wait for it.
     */
    private String getCenterIconPath() {
        return centerJson.optString("icon_center", "");
    }

    /**
     * Delegates to WatermarkFactory with this screen's type. The result is passed as the tile mode
     * code argument to every createDefaultWatermark call.
     */
    private int getTileModeCode(){
        return WatermarkFactory.getCornerTextSize(type);
    }

    /**
     * A stored rotation is used as is; only a missing key, read as -1, falls back to 30. The
     * rotation picker stores the chosen entry as a string, which optInt converts to an int.
     */
    private int getRotation() {
        int code = centerJson.optInt("rotation", -1);
        if (code == -1) {
            return 30;
        } else {
            return code;
        }
    }

    /**
     * Falls back to the app name when the center text is missing or empty, so an unset sentence
     * still draws that name in the center and tiled previews.
     */
    private String getCenterText() {
        String text = centerJson.optString("text_center", "");
        if (TextUtils.isEmpty(text)) {
            text = getString(com.pelnerio.facepro.R.string.app_name);
        }
        return text;
    }

    /**
     * Each of the four corner getters turns its stored comma-separated index list into multi-line
     * preview text via formatValueLines.
     */
    private String getUpperLeftText() {
        return formatValueLines(getCornerUpperLeftIndex());
    }

    private String getUpperRightText() {
        return formatValueLines(getCornerUpperRightIndex());
    }

    private String getLowerLeftText() {
        return formatValueLines(getCornerLowerLeftIndex());
    }

    private String getLowerRightText() {
        return formatValueLines(getCornerLowerRightIndex());
    }

    /**
     * Each index list is a comma-separated string of positions in textDisplayEntries, such as
     * "0,2", as written by indicesToString. A missing key reads as empty, so nothing is listed for
     * that corner.
     */
    private String getCornerUpperLeftIndex() {
        return cornerJson.optString("text_upper_left_index", "");
    }

    private String getCornerLowerLeftIndex() {
        return cornerJson.optString("text_lower_left_index", "");
    }

    private String getCornerUpperRightIndex() {
        return cornerJson.optString("text_upper_right_index", "");
    }

    private String getCornerLowerRightIndex() {
        return cornerJson.optString("text_lower_right_index", "");
    }

    /**
     * Resolves each non-empty comma-separated token through WatermarkFactory.resolveValue and
     * joins the results with newlines. Empty tokens are skipped, so "0,,2" gives the same two
     * lines as "0,2", and an empty or missing list returns "".
     */
    private String formatValueLines(String value) {
        String result = "";
        if (!TextUtils.isEmpty(value)) {
            String[] parts = value.split(",");
            for (String p : parts) {
                if (!TextUtils.isEmpty(p)) {
                    // A newline goes only between entries, never before the first one.
                    if (!TextUtils.isEmpty(result)) {
                        result = result + "\n";
                    }
                    result = result + WatermarkFactory.resolveValue(p, getString(R.string.value_location));
                }
            }
        }
        return result;
    }


    /**
     * A missing text color, read as -1, falls back to white. Color.WHITE is 0xFFFFFFFF, which is
     * -1 as an int, so a stored white also comes back as white.
     */
    private int getTextColor() {
        int code = centerJson.optInt("text_color", -1);
        if (code == -1) {
            return Color.WHITE;
        } else {
            return code;
        }
    }

    /**
     * A missing background color, read as -1, falls back to black.
     */
    private int getTextBackgroundColor() {
        int code = centerJson.optInt("text_background_color", -1);
        if (code == -1) {
            return Color.BLACK;
        } else {
            return code;
        }
    }

    /**
     * Corner counterparts of the two center color getters. They read the same keys from cornerJson
     * with the same defaults.
     */
    private int getCornerTextColor() {
        int code = cornerJson.optInt("text_color", -1);
        if (code == -1) {
            return Color.WHITE;
        } else {
            return code;
        }
    }

    private int getCornerBackgroundColor() {
        int code = cornerJson.optInt("text_background_color", -1);
        if (code == -1) {
            return Color.BLACK;
        } else {
            return code;
        }
    }

    /**
     * Maps the stored center size choice to the size passed to the watermark builders. 0 or a
     * missing key gives 15, 2 gives 31, and any other value, such as 1, gives 23. A stored string
     * such as "2" still maps to 31 because optInt parses numeric strings.
     */
    private int getTextSizeValue() {
        int textSize = centerJson.optInt("text_size");
        if (textSize == 0) {
            return 15;
        }
        if (textSize == 2) {
            return 31;
        }
        return 23;

    }


    /**
     * Handles taps on the corner-page rows by dispatching on the id of the tapped row. Each branch
     * opens a dialog and hands the result to saveSetting with isCenter false.
     */
    private final View.OnClickListener cornerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.upperLeftParent) {
                // The selection array starts from the saved index list, and the multi-choice
                // callback below edits it in place. Only the save button writes it back; the array
                // is local to this tap, so cancelling discards the ticks.
                boolean[] selection = parseSelection(textDisplayEntries.length, getCornerUpperLeftIndex());
                openDialog(R.string.upper_left, textDisplayEntries, selection, R.string.string_browse_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts the ticked rows back to a list such as "0,2" for storage.
                        saveSetting(false, "text_upper_left_index", indicesToString(selection));
                    }
                }, R.string.string_cancel, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                    }
                });
            } else if (id == R.id.upperRightParent) {
                boolean[] selection = parseSelection(textDisplayEntries.length, getCornerUpperRightIndex());
                openDialog(R.string.upper_right, textDisplayEntries, selection, R.string.string_browse_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(false, "text_upper_right_index", indicesToString(selection));
                    }
                }, R.string.string_cancel, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                    }
                });
            } else if (id == R.id.lowerLeftParent) {
                boolean[] selection = parseSelection(textDisplayEntries.length, getCornerLowerLeftIndex());
                openDialog(R.string.lower_left, textDisplayEntries, selection, R.string.string_browse_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(false, "text_lower_left_index", indicesToString(selection));
                    }
                }, R.string.string_cancel, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                    }
                });
            } else if (id == R.id.lowerRightParent) {
                boolean[] selection = parseSelection(textDisplayEntries.length, getCornerLowerRightIndex());
                openDialog(R.string.lower_right, textDisplayEntries, selection, R.string.string_browse_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(false, "text_lower_right_index", indicesToString(selection));
                    }
                }, R.string.string_cancel, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                    }
                });
            } else if (id == R.id.textSizeParent) {
                // Labels and stored values are parallel arrays. The tapped position picks the
                // label shown in the dialog and the value saved under "text_size".
                final String[] items = getResources().getStringArray(R.array.watermark_text_size);
                final String[] values = getResources().getStringArray(R.array.watermark_text_size_values);
                openDialog(R.string.text_size, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(false, "text_size", values[which]);
                    }
                }, "");
            } else if (id == R.id.textColorParent) {
                // The picker opens at black, not at the saved color. Cancelling leaves the setting
                // unchanged.
                new ColorPickerDialog(ScreenWatermarkSetting.this, Color.BLACK, new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int color) {
                        saveSetting(false, "text_color", String.valueOf(color));
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {

                    }
                }).show();
            } else if (id == R.id.textBgColorParent) {
                new ColorPickerDialog(ScreenWatermarkSetting.this, Color.BLACK, new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int color) {
                        saveSetting(false, "text_background_color", String.valueOf(color));
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {

                    }
                }).show();
            }
        }
    };

    /**
     * Display names for the corner index values, filled in by bindCornerViews. That must run
     * before any corner dialog or corner-index save, because both index into this array.
     */
    private String[] textDisplayEntries;

    /**
     * Builds a flag array of length count from a stored list; for example, count 4 and "0,2" give
     * [true, false, true, false]. Tokens that are not integers are skipped, and every parsed index
     * must lie in 0..count-1 or the assignment throws.
     */
    private boolean[] parseSelection(int count, String value) {
        boolean[] result = new boolean[count];
        if (!TextUtils.isEmpty(value)) {
            String[] indices = value.split(",");
            for (String idx : indices) {
                if (!TextUtils.isEmpty(idx)) {
                    // -1 marks a token that failed to parse, so a literal "-1" is skipped the same
                    // way.
                    int index = -1;
                    try {
                        index = Integer.parseInt(idx);
                    } catch (NumberFormatException e) {

                    }
                    if (index != -1) {
                        result[index] = true;
                    }
                }
            }
        }
        return result;

    }

    /**
     * Handles taps on the center-page rows, including the tile mode row bound in onCreate. Every
     * save here passes isCenter true.
     */
    private View.OnClickListener centerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tileModeParent) {
                final String[] items = getResources().getStringArray(R.array.watermark_tile_mode);
                final String[] values = getResources().getStringArray(R.array.watermark_tile_mode_values);
                openDialog(R.string.tile_mode, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // saveSetting parses this value as an int, so the tile mode values must be
                        // numeric. The resulting int then drives updateTileModeVisibility and
                        // renderWatermark.
                        saveSetting(true, "tile_mode", values[which]);
                    }
                }, "");
            } else if (id == R.id.centerTextParent) {
                // The inflated edit text is read only when save is pressed, and its text is saved
                // as the new sentence.
                View view = getLayoutInflater().inflate(R.layout.view_simple_edittext, null);
                final EditText editText = (EditText) view.findViewById(R.id.edt);
                openDialog(R.string.sentence, view, R.string.string_browse_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(true, "text_center", editText.getText().toString());
                    }
                }, R.string.string_cancel, null);

            } else if (id == R.id.centerIconParent) {
                // A loaded iconBitmap means an icon is active, so the user gets replace and remove
                // options; otherwise the file picker opens directly. iconBitmap is still null
                // while an icon loads, so a tap during that time also opens the picker.
                if (iconBitmap != null) {
                    showIconOptions();
                } else {
                    pickIconFile();
                }

            } else if (id == R.id.rotationParent) {
                // The same array serves as both labels and stored values, so its entries must be
                // integer strings for saveSetting and getRotation to parse.
                final String[] values = getResources().getStringArray(R.array.watermark_rotation);
                openDialog(R.string.rotation, values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(true, "rotation", values[which]);
                    }
                }, "");

            } else if (id == R.id.textSizeCenterParent) {
                final String[] items = getResources().getStringArray(R.array.watermark_text_size);
                final String[] values = getResources().getStringArray(R.array.watermark_text_size_values);
                openDialog(R.string.text_size, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSetting(true, "text_size", values[which]);
                    }
                }, "");
            } else if (id == R.id.textColorCenterParent) {
                new ColorPickerDialog(ScreenWatermarkSetting.this, Color.BLACK, new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int color) {
                        saveSetting(true, "text_color", String.valueOf(color));
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {

                    }
                }).show();
            } else if (id == R.id.textBgColorCenterParent) {
                new ColorPickerDialog(ScreenWatermarkSetting.this, Color.BLACK, new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int color) {
                        saveSetting(true, "text_background_color", String.valueOf(color));
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {

                    }
                }).show();
            }
        }
    };

    /**
     * Opens an image-only file picker and uses only the first chosen file. The cached thumbnail
     * path from MediaFileHelper, not the file's own path, is saved as the icon path. Nothing is
     * saved when no file is chosen or no thumbnail path comes back.
     */
    private void pickIconFile() {
        new FilePickerDialog(ScreenWatermarkSetting.this, new FilePickerCancelListener() {
            @Override
            public void onCanceled() {

            }
        }, new FilePickerSelectListener() {
            @Override
            public void onFilesSelected(File... files) {
                if (files.length == 0) {
                    return;
                }
                File file = files[0];
                if (file == null) {
                    return;
                }

                String thumbnailPath = MediaFileHelper.getCachedThumbnailPath(file);
                if (!TextUtils.isEmpty(thumbnailPath)) {
                    saveSetting(true, "icon_center", thumbnailPath);
                }
            }
        }, FileInfo.FileType.Image).show();
    }

    /**
     * Position 1 is the remove option: it saves an empty path, so saveSetting clears iconBitmap
     * and hides the icon. Any other position reopens the file picker.
     */
    private void showIconOptions() {
        openDialog(R.string.string_icon, new CharSequence[]{getString(R.string.label_image_from_gallery), getString(R.string.label_remove_picture)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            saveSetting(true, "icon_center", "");
                        } else {
                            pickIconFile();
                        }
                    }
                }, null);
    }

    /**
     * Seeded from centerJson in onCreate and changed only by saveSetting. It is read by
     * updateTileModeVisibility and passed to every renderWatermark call.
     */
    private int tileMode;

    /**
     * The rotation row shows only in mode 1. Mode 2 hides the whole center settings group,
     * matching renderWatermark, which draws corners only outside modes 0 and 1.
     */
    private void updateTileModeVisibility() {
        binding.rotationParent.setVisibility(tileMode == 1 ?
                View.VISIBLE : View.GONE);

        binding.vgCenterSetting.setVisibility(tileMode == 2 ?
                View.GONE: View.VISIBLE);
    }

    /**
     * Inverse of parseSelection: joins the ticked positions with commas in ascending order, so
     * [true, false, true] gives "0,2". No ticks give "", which leaves the corner empty.
     */
    private String indicesToString(boolean[] selection) {
        String result = "";
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                if (!TextUtils.isEmpty(result)) {
                    result = result + ",";
                }
                result = result + i;
            }
        }
        return result;
    }

    /**
     * Walks the array like indicesToString but joins display names for the row label; positions 0
     * and 2 give entries 0 and 2 separated by a comma. Falls back to the "none" string when
     * nothing is ticked.
     */
    private String selectedItemsLabel(boolean[] selection) {
        String result = "";
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                if (!TextUtils.isEmpty(result)) {
                    result = result + ",";
                }
                result = result + textDisplayEntries[i];
            }
        }
        if (TextUtils.isEmpty(result)) {
            result = getString(R.string.none);
        }
        return result;
    }

    /**
     * Any index outside the label array, including a negative one, lands in the catch and returns
     * the "unknown" string.
     */
    String getTileModeLabel(int tileModeSelect) {
        String[] items = getResources().getStringArray(R.array.watermark_tile_mode);
        try {
            return items[tileModeSelect];
        } catch (Exception ignore) {

        }
        return getString(R.string.unknown);
    }

    /**
     * Uses the same bounds handling as getTileModeLabel, indexing the size label array by the
     * stored size value.
     */
    String getTextSizeLabel(int value) {
        String[] items = getResources().getStringArray(R.array.watermark_text_size);
        try {
            return items[value];
        } catch (Exception ignore) {

        }
        return getString(R.string.unknown);
    }

    String getRotationLabel(int value) {
        return String.valueOf(value);
    }

    /**
     * Looks up the corner-page views, makes each row's parent the tap target and shows the saved
     * values. It must run after cornerJson has been parsed.
     */
    void bindCornerViews() {
        upperLeftValue = (TextView) findViewById(R.id.upperLeftValue);
        upperRightValue = (TextView) findViewById(R.id.upperRightValue);
        lowerLeftValue = (TextView) findViewById(R.id.lowerLeftValue);
        lowerRightValue = (TextView) findViewById(R.id.lowerRightValue);
        textSizeValue = (TextView) findViewById(R.id.textSize);
        textColorView = findViewById(R.id.textColor);
        textBackgroundView = findViewById(R.id.textBackground);


        ((ViewGroup) upperLeftValue.getParent()).setOnClickListener(cornerClickListener);
        ((ViewGroup) upperRightValue.getParent()).setOnClickListener(cornerClickListener);
        ((ViewGroup) lowerLeftValue.getParent()).setOnClickListener(cornerClickListener);
        ((ViewGroup) lowerRightValue.getParent()).setOnClickListener(cornerClickListener);
        ((ViewGroup) textSizeValue.getParent()).setOnClickListener(cornerClickListener);
        ((ViewGroup) textColorView.getParent()).setOnClickListener(cornerClickListener);
        ((ViewGroup) textBackgroundView.getParent()).setOnClickListener(cornerClickListener);


        // Assigned here before the labels below are built, because selectedItemsLabel reads
        // textDisplayEntries.
        final String[] items = getResources().getStringArray(R.array.watermark_text_display_entries);
        textDisplayEntries = items;

        boolean[] upperLeftSelection = parseSelection(items.length, getCornerUpperLeftIndex());
        upperLeftValue.setText(selectedItemsLabel(upperLeftSelection));

        boolean[] upperRightSelection = parseSelection(items.length, getCornerUpperRightIndex());
        upperRightValue.setText(selectedItemsLabel(upperRightSelection));

        boolean[] lowerLeftSelection = parseSelection(items.length, getCornerLowerLeftIndex());
        lowerLeftValue.setText(selectedItemsLabel(lowerLeftSelection));

        boolean[] lowerRightSelection = parseSelection(items.length, getCornerLowerRightIndex());
        lowerRightValue.setText(selectedItemsLabel(lowerRightSelection));

        // optInt reads 0 for a missing size, which selects the first size label.
        int textSize = cornerJson.optInt("text_size");
        textSizeValue.setText(getTextSizeLabel(textSize));

        int textColor = cornerJson.optInt("text_color");
        textColorView.setBackgroundColor(textColor);

        int textBgColor = cornerJson.optInt("text_background_color");
        // 0 covers both a missing key and a stored transparent color. Either case shows a black
        // swatch, matching the black default in getCornerBackgroundColor.
        if (textBgColor != 0) {
            textBackgroundView.setBackgroundColor(textBgColor);
        } else {
            //default to black
            textBackgroundView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Center-page counterpart of bindCornerViews. The icon preview is hidden when no icon path is
     * stored; otherwise Glide loads it from the file.
     */
    void bindCenterViews() {
        centerValue = (TextView) findViewById(R.id.centerValue);
        ivIconCenter = (ImageView) findViewById(R.id.ivIconCenter);
        rotationValue = (TextView) findViewById(R.id.rotation);
        textSizeCenterValue = (TextView) findViewById(R.id.textSizeCenter);
        textColorCenterView = findViewById(R.id.textColorCenter);
        textBackgroundCenterView = findViewById(R.id.textBackgroundCenter);

        ((ViewGroup) centerValue.getParent()).setOnClickListener(centerClickListener);
        ((ViewGroup) ivIconCenter.getParent()).setOnClickListener(centerClickListener);
        ((ViewGroup) rotationValue.getParent()).setOnClickListener(centerClickListener);
        ((ViewGroup) textColorCenterView.getParent()).setOnClickListener(centerClickListener);
        ((ViewGroup) textSizeCenterValue.getParent()).setOnClickListener(centerClickListener);
        ((ViewGroup) textBackgroundCenterView.getParent()).setOnClickListener(centerClickListener);


        // Shows the raw stored sentence, so an unset sentence appears blank here even though the
        // preview falls back to the app name.
        String text = centerJson.optString("text_center");
        centerValue.setText(text);

        String iconPath = getCenterIconPath();
        ivIconCenter.setVisibility(TextUtils.isEmpty(iconPath) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(iconPath)) {
            ImageLoader.createGlide(ScreenWatermarkSetting.this).load(new File(iconPath)).into(ivIconCenter);
        }

        int rotation = centerJson.optInt("rotation");
        rotationValue.setText(getRotationLabel(rotation));

        int textSize = centerJson.optInt("text_size");
        textSizeCenterValue.setText(getTextSizeLabel(textSize));

        int textColor = centerJson.optInt("text_color");
        textColorCenterView.setBackgroundColor(textColor);

        // Uses the same 0-to-black handling as the corner swatch.
        int textBgColor = centerJson.optInt("text_background_color");
        if (textBgColor != 0) {
            textBackgroundCenterView.setBackgroundColor(textBgColor);
        } else {
            textBackgroundCenterView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Binds the enable checkbox, then triggers all other view binding and both bitmap loads. It is
     * the last setup step onCreate calls.
     */
    void bindEnableSwitch() {
        boolean isChecked = settings.optBoolean("ENABLE_WATERMARK", false);
        CheckBox checkBox = (CheckBox) findViewById(R.id.chbEnableWatermark);
        checkBox.setChecked(isChecked);

        // The flag is written straight into settings and stored through NotificationEngine's
        // storage under type. This path skips WatermarkFactory.saveSetting and does not redraw the
        // preview.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    settings.put("ENABLE_WATERMARK", isChecked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                NotificationEngine.getInstance().getStorage().putString(type, settings.toString(), true);
            }
        });

        bindCenterViews();
        bindCornerViews();
        // Starts the icon load only when a path is saved. loadIconBitmap and the sample load below
        // run concurrently, and each redraws only once it can.
        if (!TextUtils.isEmpty(getCenterIconPath())) {
            loadIconBitmap();
        }

        // Loads the bundled sample image as a Bitmap. onResourceReady stores it and redraws on the
        // UI thread, and returning true tells Glide the listener has handled the resource. A
        // failed load leaves sampleBitmap null.
        ImageLoader.createGlide(ScreenWatermarkSetting.this).asBitmap().load(R.drawable.sample)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sampleBitmap = resource;
                                renderWatermark(tileMode);
                            }
                        });

                        return true;
                    }
                }).submit();
    }


    /**
     * Fetches the icon bitmap off the main thread by blocking on Glide's submit().get().
     * onPostExecute runs on the main thread and redraws only if sampleBitmap is ready; otherwise
     * the sample callback's redraw picks up iconBitmap. A failed load is printed and leaves
     * iconBitmap as it was.
     */
    private void loadIconBitmap() {
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    iconBitmap = ImageLoader.createGlide(ScreenWatermarkSetting.this).asBitmap().load(new File(getCenterIconPath())).submit().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (sampleBitmap != null) {
                    renderWatermark(tileMode);
                }

            }
        }, new Void[0]);
    }

    /**
     * Base image for every preview. It stays null until the sample Glide load completes.
     */
    private Bitmap sampleBitmap;

    /**
     * Decoded center icon. It is null when no icon is set, while the icon loads and after removal,
     * and a null value makes the center-icon tap open the picker directly.
     */
    private Bitmap iconBitmap;

    /**
     * Central write path for every dialog: updates the matching label or swatch, puts the value
     * into centerJson or cornerJson, saves that object's string via WatermarkFactory.saveSetting
     * under type, then redraws. Numeric keys run Integer.parseInt on the value, and a
     * NumberFormatException is not caught here. A JSONException skips the rest of its branch but
     * still reaches the redraw.
     */
    void saveSetting(boolean isCenter, String key, String value) {
        WatermarkFactory.logDebug("   Change > " + isCenter + ", " + key + ", " + value);
        try {
            // tileMode is set before updateTileModeVisibility and the final redraw, since both
            // read it. The value is stored as a string and read back later with optInt.
            if (key.equals("tile_mode")) {
                tileMode = Integer.parseInt(value);
                updateTileModeVisibility();

                tileModeValue.setText(getTileModeLabel(Integer.parseInt(value)));
                centerJson.put(key, value);

                WatermarkFactory.saveSetting(type, settings, true, centerJson.toString());

            } else if (key.equals("rotation")) {
                rotationValue.setText(getRotationLabel(Integer.parseInt(value)));
                centerJson.put(key, value);
                WatermarkFactory.saveSetting(type, settings, true, centerJson.toString());

            } else if (key.equals("text_size")) {
                if (isCenter) {
                    textSizeCenterValue.setText(getTextSizeLabel(Integer.parseInt(value)));
                } else {
                    textSizeValue.setText(getTextSizeLabel(Integer.parseInt(value)));
                }
                if (isCenter) {
                    centerJson.put(key, value);
                    WatermarkFactory.saveSetting(type, settings, isCenter, centerJson.toString());
                } else {
                    cornerJson.put(key, value);
                    WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());
                }

            } else if (key.equals("text_color")) {
                if (isCenter) {
                    textColorCenterView.setBackgroundColor(Integer.parseInt(value));
                } else {
                    textColorView.setBackgroundColor(Integer.parseInt(value));
                }
                // Colors are stored as ints, unlike sizes and index lists, which are stored as the
                // strings received.
                if (isCenter) {
                    centerJson.put(key, Integer.parseInt(value));
                    WatermarkFactory.saveSetting(type, settings, isCenter, centerJson.toString());
                } else {
                    cornerJson.put(key, Integer.parseInt(value));
                    WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());
                }
            } else if (key.equals("text_background_color")) {
                if (isCenter) {
                    textBackgroundCenterView.setBackgroundColor(Integer.parseInt(value));
                } else {
                    textBackgroundView.setBackgroundColor(Integer.parseInt(value));
                }
                if (isCenter) {
                    centerJson.put(key, Integer.parseInt(value));
                    WatermarkFactory.saveSetting(type, settings, isCenter, centerJson.toString());
                } else {
                    cornerJson.put(key, Integer.parseInt(value));
                    WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());
                }

            } else if (key.equals("text_upper_left_index")) {
                // The label is rebuilt from the new list so it shows the names just chosen.
                boolean[] selection = parseSelection(textDisplayEntries.length, value);
                upperLeftValue.setText(selectedItemsLabel(selection));
                cornerJson.put(key, value);
                WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());

            } else if (key.equals("text_upper_right_index")) {
                boolean[] selection = parseSelection(textDisplayEntries.length, value);
                upperRightValue.setText(selectedItemsLabel(selection));
                cornerJson.put(key, value);
                WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());

            } else if (key.equals("text_lower_left_index")) {
                boolean[] selection = parseSelection(textDisplayEntries.length, value);
                lowerLeftValue.setText(selectedItemsLabel(selection));
                cornerJson.put(key, value);
                WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());
            } else if (key.equals("text_lower_right_index")) {
                boolean[] selection = parseSelection(textDisplayEntries.length, value);
                lowerRightValue.setText(selectedItemsLabel(selection));
                cornerJson.put(key, value);
                WatermarkFactory.saveSetting(type, settings, isCenter, cornerJson.toString());
            } else if (key.equals("text_center")) {
                centerValue.setText(value);
                centerJson.put(key, value);
                WatermarkFactory.saveSetting(type, settings, isCenter, centerJson.toString());
            } else if (key.equals("icon_center")) {
                // A JSON error is ignored here so the icon preview still updates.
                try {
                    centerJson.put(key, value);
                    WatermarkFactory.saveSetting(type, settings, isCenter, centerJson.toString());
                } catch (JSONException ignore) {

                }
                if (!TextUtils.isEmpty(value)) {
                    ivIconCenter.setVisibility(View.VISIBLE);
                    ImageLoader.createGlide(ScreenWatermarkSetting.this).load(new File(value)).into(ivIconCenter);
                    // the preview is redrawn once the icon bitmap is loaded
                    loadIconBitmap();
                    return;
                } else {
                    // Clearing iconBitmap before the redraw below keeps the removed icon out of
                    // the preview and makes the next icon tap open the picker.
                    iconBitmap = null;
                    ivIconCenter.setVisibility(View.GONE);
                }
            }

        } catch (JSONException e) {
        }
        renderWatermark(tileMode);

    }

    // 0: center text and icon, 1: tiled center, otherwise corners only
    private void renderWatermark(int tileMode) {
        // Starting from null lets the fallback below show the bare sample when a builder returns
        // null.
        Bitmap waterMarkBitmap = null;
        if (tileMode == 0) {
            // Passes the center text, the icon and all four corner texts to a single
            // createDefaultWatermark call.
            waterMarkBitmap = watermarkHelper.createDefaultWatermark(sampleBitmap, getUpperLeftText(), getUpperRightText(), getLowerLeftText(),
                    getLowerRightText(), getCenterText(), iconBitmap, getTextSizeValue(), getTextColor(), getTextBackgroundColor(), getTileModeCode(), getCornerTextColor(), getCornerBackgroundColor());
        } else if (tileMode == 1) {
            String centerText = getCenterText();
            Bitmap tileBitmap;
            // An icon-only tile is used when the center text is empty and an icon path exists.
            // That tile needs iconBitmap, so this returns without touching the preview until
            // loadIconBitmap redraws.
            if (TextUtils.isEmpty(centerText) && !TextUtils.isEmpty(getCenterIconPath())) {
                if (iconBitmap == null) {
                    //not yet ready
                    return;
                }
                tileBitmap = watermarkHelper.createIconMultilineWatermark(this, sampleBitmap, iconBitmap, getRotation());
            } else {
                if (TextUtils.isEmpty(centerText)) {
                    centerText = getString(com.pelnerio.facepro.R.string.app_name);
                }
                tileBitmap = watermarkHelper.createMultilineWatermark(sampleBitmap, iconBitmap, centerText, getRotation(), getTextSizeValue(), getTextColor(), getTextBackgroundColor());
            }
            // The corners are drawn on top of the tiled image with null center text and icon, so
            // the center is not drawn twice.
            waterMarkBitmap = watermarkHelper.createDefaultWatermark(tileBitmap, getUpperLeftText(), getUpperRightText(), getLowerLeftText(),
                    getLowerRightText(), null, null, getTextSizeValue(), getTextColor(), getTextBackgroundColor(), getTileModeCode(), getCornerTextColor(), getCornerBackgroundColor());

        } else {
            // Corners only: the center text and icon are passed as null.
            waterMarkBitmap = watermarkHelper.createDefaultWatermark(sampleBitmap, getUpperLeftText(), getUpperRightText(), getLowerLeftText(),
                    getLowerRightText(), null, null, getTextSizeValue(), getTextColor(), getTextBackgroundColor(), getTileModeCode(), getCornerTextColor(), getCornerBackgroundColor());
        }
        // Logs true when the builders returned null.
        WatermarkFactory.logDebug("   setupWatermarkMode > waterMarkBitmap ? " + (waterMarkBitmap == null));
        if (waterMarkBitmap != null) {
            binding.previewImage.setImageBitmap(waterMarkBitmap);
        } else {
            binding.previewImage.setImageBitmap(sampleBitmap);
        }
    }


    /**
     * Setup order matters: the type key, then the layout, then the parsed JSON, then the tile
     * mode, and finally bindEnableSwitch, which binds everything else and starts the bitmap loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.watermark);
        // Without a type there is no storage key, so the screen closes immediately.
        type = getIntent().getStringExtra("type");
        if (TextUtils.isEmpty(type)) {
            finish();
            return;
        }
        binding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.screen_watermark_setting, null, false);
        setContentView(binding.getRoot());

        watermarkHelper = WatermarkFactory.getInstance();
        // settings is expected to hold "center" and "corners" as JSON strings. If "center" fails
        // to parse, both JSON fields stay null; if only "corners" fails, cornerJson stays null.
        // The exception is printed either way.
        settings = WatermarkFactory.getSettings(type);
        try {
            centerJson = new JSONObject(settings.getString("center"));
            cornerJson = (new JSONObject(settings.getString("corners")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.watermark_center));
        titles.add(getString(R.string.watermark_corner));

        // The two pages hold the center settings and the corner settings, in the same order as
        // titles.
        List<View> views = Arrays.asList(new View[]{findViewById(R.id.page1), findViewById(R.id.page2)});
        new ViewPagerAdapter(views, titles);


        // Bound here rather than in bindCenterViews, and saveSetting writes to it whenever the
        // tile mode changes.
        tileModeValue = (TextView) findViewById(R.id.tileMode);
        ((ViewGroup) tileModeValue.getParent()).setOnClickListener(centerClickListener);


        // A missing tile mode reads as 0. tileMode must be set before updateTileModeVisibility and
        // before bindEnableSwitch starts the loads whose callbacks redraw with it.
        tileMode = centerJson.optInt("tile_mode");
        tileModeValue.setText(getTileModeLabel(tileMode));
        updateTileModeVisibility();
        bindEnableSwitch();
    }

}
