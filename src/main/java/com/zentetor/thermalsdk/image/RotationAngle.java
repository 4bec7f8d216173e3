package com.zentetor.thermalsdk.image;

/**
 * Possible rotation of image.
 */
public enum RotationAngle {
    /** Image is not rotated at all. */
    ROTATION_ANGLE_0_DEGREES(0),
    /** Image is rotated 90 degrees. */
    ROTATION_ANGLE_90_DEGREES(90),
    /** Image is rotated 180 degrees. */
    ROTATION_ANGLE_180_DEGREES(180),
    /** Image is rotated 270 degrees. */
    ROTATION_ANGLE_270_DEGREES(270),
    /** Rotation is unsupported, e.g. it cannot be represented by the enum. */
    ROTATION_ANGLE_UNSUPPORTED(-361);

    /**
     * The rotation in degrees.
     */
    private final int rotationValue;

    /**
     * Instantiates a new RotationAngle.
     *
     * @param rotationValue
     *        the rotation value
     */
    RotationAngle(final int rotationValue) {
        this.rotationValue = rotationValue;
    }

    /**
     * Gets the value.
     *
     * @param degrees
     *        the degrees of rotation
     * @return the value or unsupported if none found
     *
     */
    static RotationAngle getValue(final int degrees) {
        // Only the four exact angles match. Other values such as 360, -90 or 45 are not normalized
        // and map to ROTATION_ANGLE_UNSUPPORTED.
        switch (degrees) {
            case 0:
                return ROTATION_ANGLE_0_DEGREES;
            case 90:
                return ROTATION_ANGLE_90_DEGREES;
            case 180:
                return ROTATION_ANGLE_180_DEGREES;
            case 270:
                return ROTATION_ANGLE_270_DEGREES;
            default:
                return ROTATION_ANGLE_UNSUPPORTED;
        }
    }
}
