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
        // The default argument is ignored; with nothing stored this returns "-1".
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // A value that is not an integer throws NumberFormatException here, and nothing is
        // persisted.
        return persistInt(Integer.valueOf(value));
    }

    public IntegerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerEditTextPreference(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }
}
