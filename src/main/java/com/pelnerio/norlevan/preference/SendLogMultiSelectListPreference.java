/*
 * Preference whose click lists the log folder names from AppLogger in a BaseScreen dialog. Tapping
 * a folder zips and uploads it through FolderSelectListener and LogUploadTask. The preference
 * holds no selectable entries of its own: entries and values start empty and the default is an
 * empty set.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceViewHolder;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;

import java.util.HashSet;

import app.util.AppLogger;

/**
 * A preference that allows choosing log folder to upload
 */
public class SendLogMultiSelectListPreference extends MultiSelectListPreference {
    private Context context;


    public SendLogMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDefaults();
    }

    /**
     * Gives package classes the constructor's context, which the upload task uses for its progress
     * dialog and messages.
     */
    static Context getHostContext(SendLogMultiSelectListPreference preference) {
        return preference.context;
    }

    private void initDefaults() {
        String[] emptyStringArray = new String[0];
        setEntries(emptyStringArray);
        setEntryValues(emptyStringArray);
        setDefaultValue(new HashSet<String>());
        setSummary("");
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected void onClick() {
        // Fetched on every click, so the list shows the folders present at that moment.
        // getContext() must be a BaseScreen.
        CharSequence[] options = AppLogger.getLogFolderNames();
        ((BaseScreen)getContext()).openDialog(
                R.string.choose_a_folder, options,
                new FolderSelectListener(this, options), "");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return new HashSet<String>();
    }
}
