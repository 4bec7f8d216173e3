package com.pelnerio.norlevan.customview.dialogfragment.colorpicker;

/**
 * Payload of a colour picker row that only needs its selection redrawn.
 */
public enum Payload {
    SelectionChanged
}
