/*
 * Package-private MeasurementShape subclass whose getType, moveTo and offset overrides declare
 * only IllegalArgumentException, not MeasurementException.
 */
package com.zentetor.thermalsdk.image.measurements;

import com.zentetor.thermalsdk.image.Point;

class MeasurementDelta extends MeasurementShape {

    @Override
    protected MeasurementType getType() {
        return null;
    }

    @Override
    public void moveTo(Point position) throws IllegalArgumentException {

    }

    @Override
    public void offset(int dx, int dy) throws IllegalArgumentException {

    }
}
