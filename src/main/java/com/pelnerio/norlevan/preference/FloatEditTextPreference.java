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
        // The default argument is ignored; with nothing stored this returns "-1.0".
        return String.valueOf(getPersistedFloat(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // A value that does not parse as a float throws NumberFormatException here, and nothing is
        // persisted.
        return persistFloat(Float.valueOf(value));
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatEditTextPreference(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }
}
