/*
 * Holder for a single TextView label, filled in by callers.
 */
package com.pelnerio.norlevan.screen.ui;

import android.widget.TextView;

public class TextHolder
{
    public TextView label;
}
