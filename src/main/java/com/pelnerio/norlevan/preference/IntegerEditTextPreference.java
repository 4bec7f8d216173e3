package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * Persists as an integer value instead of a string
 */
public class IntegerEditTextPreference extends EditTextPreference {


    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // With nothing stored this returns the default argument.
        if (getSharedPreferences() != null && !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // A value that is not an integer is not persisted.
        try {
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public IntegerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerEditTextPreference(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }
}
