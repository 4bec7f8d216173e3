/*
 * Immutable record of the details used to identify and display a camera: ten string fields plus
 * the image width and height as ints. Builder is the only path that validates. Its build rejects a
 * null name with IllegalStateException, while the package-private constructors accept anything, so
 * every other string field, and name when set through a constructor, may be null and readers must
 * check. equals, hashCode and toString all cover the same twelve fields, so two instances with
 * identical values compare equal and hash alike.
 */
package com.zentetor.thermalsdk.live;

import java.util.Objects;

/**
 * Class containing the most basic information about camera used to identify it and display
 */
public final class CameraInformation implements Cloneable {

    /**
     * The name of the connected camera.
     */
    public final String name;

    /**
     * The display name of the connected camera.
     */
    public final String displayName;

    /**
     * The description of the connected camera.
     */
    public final String description;

    /**
     * The serial number of the connected camera.
     */
    public final String serialNumber;

    /**
     * The image kit name of the camera OS.
     */
    public final String osImageKitName;

    /**
     * The software combination version of the camera.
     */
    public final String swCombinationVersion;

    /**
     * The configuration kit name of the camera.
     */
    public final String confKitName;

    /**
     * The article of the camera.
     */
    public final String article;

    /**
     * The date of the camera.
     */
    public final String date;

    /**
     * The width of the camera image.
     */
    public final int width;

    /**
     * The height of the camera image.
     */
    public final int height;

    /**
     * The firmware revision of the camera.
     */
    public final String firmwareRevision;

    /**
     * Produces an all-null, zero-size instance that skips the Builder's name check, so name is
     * null here.
     */
    CameraInformation() {
        name = null;
        displayName = null;
        description = null;
        serialNumber = null;
        osImageKitName = null;
        swCombinationVersion = null;
        confKitName = null;
        article = null;
        date = null;
        width = 0;
        height = 0;
        firmwareRevision = null;
    }

    /**
     * Stores each argument as given, with no null checks and no range check on width or height. A
     * negative size is therefore kept as is.
     */
    CameraInformation(String name,
                      String displayName,
                      String description,
                      String serialNumber,
                      String osImageKitName,
                      String swCombinationVersion,
                      String confKitName,
                      String article,
                      String date,
                      int width,
                      int height,
                      String firmwareRevision) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.serialNumber = serialNumber;
        this.osImageKitName = osImageKitName;
        this.swCombinationVersion = swCombinationVersion;
        this.confKitName = confKitName;
        this.article = article;
        this.date = date;
        this.width = width;
        this.height = height;
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * Reports a missing value as IllegalStateException. For example, throwIfNull("name", null)
     * throws with the message "name object is not allowed to be null".
     */
    private static void throwIfNull(String name, Object value) {
        if (value == null) {
            throw new IllegalStateException(name + " object is not allowed to be null");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Demands the exact class; since CameraInformation is final, this matches an instanceof
        // test.
        if (obj == null || obj.getClass() != CameraInformation.class) {
            return false;
        }

        CameraInformation that = (CameraInformation) obj;

        // Every comparison runs because of &=. The ints are compared with ==, and the strings with
        // Objects.equals, which treats two nulls as equal. As a result, two instances from the
        // no-argument constructor are equal.
        boolean result = true;
        result &= width == that.width;
        result &= height == that.height;
        result &= Objects.equals(name, that.name);
        result &= Objects.equals(displayName, that.displayName);
        result &= Objects.equals(description, that.description);
        result &= Objects.equals(serialNumber, that.serialNumber);
        result &= Objects.equals(osImageKitName, that.osImageKitName);
        result &= Objects.equals(swCombinationVersion, that.swCombinationVersion);
        result &= Objects.equals(confKitName, that.confKitName);
        result &= Objects.equals(article, that.article);
        result &= Objects.equals(date, that.date);
        result &= Objects.equals(firmwareRevision, that.firmwareRevision);
        return result;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes width and height and accepts null elements, so instances with null
        // fields hash without error. It hashes the same twelve fields that equals compares.
        return Objects.hash(name, displayName, description, serialNumber, osImageKitName, swCombinationVersion,
                confKitName, article, date, width, height, firmwareRevision);
    }

    @Override
    public String toString() {
        // A null field prints as 'null' inside the quotes, which cannot be told apart from the
        // literal string "null".
        return "CameraInformation{" +
                "name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", oSImagekitName='" + osImageKitName + '\'' +
                ", sWCombinationVersion='" + swCombinationVersion + '\'' +
                ", confKitName='" + confKitName + '\'' +
                ", article='" + article + '\'' +
                ", date='" + date + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", firmwareRevision=" + firmwareRevision +
                '}';
    }

    /**
     * Collects values in mutable fields whose setters return this for chaining. Strings start null
     * and sizes start at 0, and build passes them on unchanged.
     */
    public static class Builder {
        private String name;
        private String displayName;
        private String description;
        private String serialNumber;
        private String osImageKitName;
        private String swCombinationVersion;
        private String confKitName;
        private String article;
        private String date;
        private int width;
        private int height;
        private String firmwareRevision;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder osImageKitName(String oSImagekitName) {
            this.osImageKitName = oSImagekitName;
            return this;
        }

        public Builder swCombinationVersion(String sWCombinationVersion) {
            this.swCombinationVersion = sWCombinationVersion;
            return this;
        }

        public Builder confKitName(String confKitName) {
            this.confKitName = confKitName;
            return this;
        }

        public Builder article(String article) {
            this.article = article;
            return this;
        }

        public Builder date(String date) {
            this.date = date;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder firmwareRevision(String firmwareRevision) {
            this.firmwareRevision = firmwareRevision;
            return this;
        }

        /**
         * Checks only name. For example, new Builder().width(640).build() throws
         * IllegalStateException, while new Builder().name("cam").build() succeeds with every other
         * string null and height 0.
         */
        public CameraInformation build() {
            throwIfNull("name", this.name);
            // Runs only after the name check passes, so a builder that fails creates no instance.
            // Because the builder keeps its state, it can be fixed and built again.
            return new CameraInformation(
                    name,
                    displayName,
                    description,
                    serialNumber,
                    osImageKitName,
                    swCombinationVersion,
                    confKitName,
                    article,
                    date,
                    width,
                    height,
                    firmwareRevision
            );
        }
    }
}
