/*
 * Package-private histogram type that declares a count, scale bounds and a scale type, underflow
 * and overflow readings, a sample count, and access to frequency and items by index. The scale can
 * be set either through a HistogramScaleType or through explicit minimum and maximum bounds.
 * Resize, clear and calculate are separate calls.
 */
package com.zentetor.thermalsdk.image.measurements;

class Histogram {
    public int getCount() {
        return 0;
    }

    public void setCount(int count) {

    }

    public double getScaleMin() {
        return 0;
    }

    public void setScaleMin(double ScaleMin) {

    }

    public double getScaleMax() {
        return 0;
    }

    public void setScaleMax(double ScaleMax) {

    }

    public HistogramScaleType getScale() {
        return null;
    }

    public void setScale(HistogramScaleType scale) {

    }

    public void setScale(double ScaleMin, double ScaleMax) {

    }

    public double getUnderflow() {
        return 0;
    }

    public double getOverflow() {
        return 0;
    }

    public double getSampleCount() {
        return 0;
    }

    public double frequency(int index) {
        return 0;
    }

    public void resize(int count) {

    }

    public double getItem(int index) {
        return 0;
    }

    public void clear() {

    }

    public void calculate() {

    }


}
