/*
 * Checked exception that carries only a message; circle and line offset throw it when their
 * position read returns null.
 */
package com.zentetor.thermalsdk.image.measurements;

public class MeasurementException extends Exception {

    private static final long serialVersionUID = -8615503386776655360L;

    public MeasurementException(final String message) {
        super(message);
    }

}
