/*
 * Immutable value describing one network adapter by name, wireless flag, MAC address, IP address
 * and mask. Instances come from the package-private constructors or from Builder, and every path
 * turns null strings into "", so no string field is ever null. equals, hashCode and toString all
 * cover the same five fields, so adapters with identical values compare equal and hash alike.
 */
package com.zentetor.thermalsdk.live;

import java.util.Objects;

/**
 * This class represents the info about the Network adapter
 */
public final class AdapterInfo implements Cloneable {

    /**
     * Name of adapter.
     */
    public final String name;

    /**
     * Whether or not the interface is wireless.
     */
    public final boolean isWireless;

    /**
     * The mac address of the interface.
     */
    public final String macAddress;

    /**
     * The ip address of the interface.
     */
    public final String ipAddress;

    /**
     * The mask of the interface.
     */
    public final String mask;

    /**
     * Gives every string "" and isWireless false, so this instance equals new Builder().build()
     * with no setters called.
     */
    AdapterInfo() {
        this.name = "";
        this.isWireless = false;
        this.macAddress = "";
        this.ipAddress = "";
        this.mask = "";
    }

    // Returns the value if it is not null, otherwise returns an empty string
    private static String setNullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Nulls become "" here, so an adapter given a null MAC equals one given an empty MAC.
     */
    AdapterInfo(String name, boolean isWireless, String macAddress, String ipAddress, String mask) {
        this.name = setNullToEmpty(name);
        this.isWireless = isWireless;
        this.macAddress = setNullToEmpty(macAddress);
        this.ipAddress = setNullToEmpty(ipAddress);
        this.mask = setNullToEmpty(mask);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact class rather than instanceof; because the class is final, the two
        // tests agree.
        if (obj == null || obj.getClass() != AdapterInfo.class) {
            return false;
        }

        AdapterInfo that = (AdapterInfo) obj;

        // Uses &= rather than && so all five comparisons run; the result stays true only if each
        // field matches.
        boolean result = true;
        result &= isWireless == that.isWireless;
        result &= Objects.equals(name, that.name);
        result &= Objects.equals(macAddress, that.macAddress);
        result &= Objects.equals(ipAddress, that.ipAddress);
        result &= Objects.equals(mask, that.mask);
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps equal adapters in the same hash
        // bucket.
        return Objects.hash(name, isWireless, macAddress, ipAddress, mask);
    }

    @Override
    public String toString() {
        return "AdapterInfo{" +
                "name='" + name + '\'' +
                ", isWireless=" + isWireless +
                ", macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", mask='" + mask + '\'' +
                '}';
    }

    /**
     * Mutable collector whose setters return this for chaining; unset fields stay null or false
     * until build.
     */
    public static final class Builder {
        private String name;
        private boolean isWireless;
        private String macAddress;
        private String ipAddress;
        private String mask;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder isWireless(boolean isWireless) {
            this.isWireless = isWireless;
            return this;
        }

        public Builder macAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder mask(String mask) {
            this.mask = mask;
            return this;
        }

        /**
         * Each call returns a new instance from the current field values, so one builder can
         * produce several adapters. Unset strings come out as "".
         */
        public AdapterInfo build() {
            return new AdapterInfo(
                    setNullToEmpty(this.name),
                    this.isWireless,
                    setNullToEmpty(this.macAddress),
                    setNullToEmpty(this.ipAddress),
                    setNullToEmpty(this.mask)
            );
        }
    }
}
