/*
 * Package-private enum that chooses a fixed or automatic histogram scale; Histogram.setScale takes
 * it.
 */
package com.zentetor.thermalsdk.image.measurements;

enum HistogramScaleType {
    FIXED,
    AUTO
}
