package com.pelnerio.norlevan.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * Persists as a float value instead of a string
 */
public class FloatEditTextPreference extends EditTextPreference {


    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // With nothing stored this returns the given default, or "-1.0" when none parses as a float.
        float defaultFloat = -1;
        if (defaultReturnValue != null) {
            try {
                defaultFloat = Float.parseFloat(defaultReturnValue);
            } catch (NumberFormatException e) {
                defaultFloat = -1;
            }
        }
        return String.valueOf(getPersistedFloat(defaultFloat));
    }

    @Override
    protected boolean persistString(String value) {
        // A value that does not parse as a float is not persisted.
        try {
            return persistFloat(Float.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }
}
