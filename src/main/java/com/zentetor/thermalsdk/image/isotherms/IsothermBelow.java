/*
 * Isotherm subclass built from a single threshold, with a public getter and setter for that
 * threshold.
 */
package com.zentetor.thermalsdk.image.isotherms;

class IsothermBelow extends Isotherm {

    public IsothermBelow(double threshold) {

    }

    public double getThreshold() {
        return 0;
    }

    public void setThreshold(double threshold) {

    }

}
