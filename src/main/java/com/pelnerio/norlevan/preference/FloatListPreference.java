/*
 * ListPreference that stores its selection as a float, converting the string value the parent
 * reads and writes through getPersistedFloat and persistFloat. Every entry value must parse as a
 * float. Setting entry values that fail this check restores the previous array and rethrows the
 * NumberFormatException.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * Persists as a float value instead of a string
 */
public class FloatListPreference extends ListPreference {


    public FloatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        validateEntryValues(null);
    }

    /**
     * Checks every current entry value. On the first one that fails Float.parseFloat, it puts back
     * originalEntryValues and rethrows. When called from the constructor, the restore value is
     * null.
     */
    private void validateEntryValues(CharSequence[] originalEntryValues) {
        // validate the entry values
        CharSequence[] entryValues = getEntryValues();
        if (entryValues == null) return;

        for (CharSequence value : entryValues) {
            try {
                Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
                super.setEntryValues(originalEntryValues);
                throw e;
            }
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // With no default given, Float.MIN_VALUE is the fallback passed to getPersistedFloat.
        return Float.toString(getPersistedFloat(defaultReturnValue != null ? Float.parseFloat(defaultReturnValue) : Float.MIN_VALUE));
    }

    @Override
    protected boolean persistString(String value) {
        return persistFloat(Float.parseFloat(value));
    }

    /**
     * Validates the entry values and sets them
     */
    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        CharSequence[] originalEntryValues = getEntryValues();
        super.setEntryValues(entryValues);
        validateEntryValues(originalEntryValues);
    }

    /**
     * Validates the entry values and sets them
     */
    @Override
    public void setEntryValues(int entryValuesResId) {
        CharSequence[] originalEntryValues = getEntryValues();
        super.setEntryValues(entryValuesResId);
        validateEntryValues(originalEntryValues);
    }
}
