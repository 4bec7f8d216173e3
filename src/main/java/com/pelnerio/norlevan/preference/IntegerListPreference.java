/*
 * ListPreference that stores its selection as an int, converting the string value the parent reads
 * and writes through getPersistedInt and persistInt. Every entry value must parse as an integer.
 * Setting entry values that fail this check restores the previous array and rethrows the
 * NumberFormatException.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * Persists as an integer value instead of a string
 */
public class IntegerListPreference extends ListPreference {


    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        validateEntryValues(null);
    }

    /**
     * Checks every current entry value; for example, {"1","x"} fails at "x". On failure it puts
     * back originalEntryValues and rethrows, and from the constructor that restore value is null.
     */
    private void validateEntryValues(CharSequence[] originalEntryValues) {
        // validate the entry values
        CharSequence[] entryValues = getEntryValues();
        if (entryValues == null) return;

        for (CharSequence value : entryValues) {
            try {
                Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                super.setEntryValues(originalEntryValues);
                throw e;
            }
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // With no default given, Integer.MIN_VALUE is the fallback passed to getPersistedInt.
        return Integer.toString(getPersistedInt(defaultReturnValue != null ? Integer.parseInt(defaultReturnValue) : Integer.MIN_VALUE));
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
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
