package com.zentetor.thermalsdk.image;

/**
 * Determines how colorpalette is distributed on the temperature scale.
 */
public enum ColorDistribution
{
    /**
     * Colors are distributed linearly over the temperature range.
     */
    TEMPERATURE_LINEAR,
    /**
     * Amount of pixels of certain color is equal across the whole range of colors available from palette as far as possible.
     */
    HISTOGRAM_EQUALIZATION
}
