/*
 * Compound view with three spinners for video size, frame rate and bitrate. Each spinner is filled
 * from an array of display labels, while the chosen value is taken from a parallel values array at
 * the same position. Each spinner's listener writes its value into a field, and the getters return
 * those fields. setSelectedValues preselects the spinners from stored values; every constructor
 * runs setupViews first, so the lists it searches already exist.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelnerio.facepro.R;

import java.util.Arrays;
import java.util.List;

import app.binding.AdjustVideoBinding;

public class ViewAdjustVideo extends ConstraintLayout {

    private AdjustVideoBinding binding;
    /**
     * Kept for setupViews, which runs after super and needs the resources and an inflater.
     */
    private Context context;
    private String[] sizeValues, framerateValues, bitrateValues;
    /**
     * Fixed-size list views over the value arrays. They are used to find positions for
     * setSelectedValues and to map spinner positions back to values.
     */
    private List sizeList, framerateList, bitrateList;

    /**
     * Each is null until setSelectedValues runs or a spinner reports a selection.
     */
    private String selectedVideoSize, selectedFramerate, selectedBitrate;

    public String getSelectedBitrate() {
        return selectedBitrate;
    }

    public String getSelectedFramerate() {
        return selectedFramerate;
    }

    public String getSelectedVideoSize() {
        return selectedVideoSize;
    }

    /**
     * Looks each initial value up in its values list; a match selects that spinner position, so a
     * frame rate found at index 2 selects item 2. A value that is missing or null leaves the
     * spinner where it is and stores the list's first value instead, which throws if the values
     * array is empty.
     */
    public void setSelectedValues(String initialVideoSize, String initialFramerate, String initialBitrate) {
        int pos = sizeList.indexOf(initialVideoSize);
        if (pos != -1) {
            selectedVideoSize = initialVideoSize;
            binding.videoSizeSpinner.setSelection(pos);
        } else {
            selectedVideoSize = (String) sizeList.get(0);
        }

        pos = framerateList.indexOf(initialFramerate);
        if (pos != -1) {
            selectedFramerate = initialFramerate;
            binding.framerateSpinner.setSelection(pos);
        } else {
            selectedFramerate = (String) framerateList.get(0);
        }

        pos = bitrateList.indexOf(initialBitrate);
        if (pos != -1) {
            selectedBitrate = initialBitrate;
            binding.bitrateSpinner.setSelection(pos);
        } else {
            selectedBitrate = (String) bitrateList.get(0);
        }
    }

    public ViewAdjustVideo(Context context) {
        super(context);
        this.context = context;
        setupViews();
    }

    public ViewAdjustVideo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViews();
    }

    public ViewAdjustVideo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupViews();
    }

    private void setupViews() {
        // Each values array needs at least as many entries as its label array, in the same order,
        // because spinner positions index into it.
        sizeValues = context.getResources().getStringArray(R.array.adjust_video_size_values);
        framerateValues = context.getResources().getStringArray(R.array.adjust_video_framte_values);
        bitrateValues = context.getResources().getStringArray(R.array.adjust_video_bitrate_values);

        sizeList = Arrays.asList(sizeValues);
        framerateList = Arrays.asList(framerateValues);
        bitrateList = Arrays.asList(bitrateValues);

        // Inflated only after the lists exist; attaching to this view makes it the parent of the
        // spinners.
        binding = AdjustVideoBinding.inflate(LayoutInflater.from(context), this, true);

        ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(context, R.array.adjust_video_size, android.R.layout.simple_spinner_item);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.videoSizeSpinner.setAdapter(sizeAdapter);
        // Runs for user picks and for programmatic selections, overwriting whatever
        // setSelectedValues stored.
        binding.videoSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedVideoSize = (String) sizeList.get(position);
            }

            // When nothing is selected, the previous value stays in place.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Follows the same pattern as the size spinner, using the frame rate arrays.
        ArrayAdapter<CharSequence> framerateAdapter = ArrayAdapter.createFromResource(context, R.array.adjust_video_framte, android.R.layout.simple_spinner_item);
        framerateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.framerateSpinner.setAdapter(framerateAdapter);
        binding.framerateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedFramerate = (String) framerateList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> bitrateAdapter = ArrayAdapter.createFromResource(context, R.array.adjust_video_bitrate, android.R.layout.simple_spinner_item);
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.bitrateSpinner.setAdapter(bitrateAdapter);
        binding.bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBitrate = (String) bitrateList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

}
