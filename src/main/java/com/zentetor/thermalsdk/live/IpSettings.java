/*
 * Holds a camera network configuration as public final fields: host target, IP address, MAC
 * address, default gateway, subnet mask, a DHCP flag, a validity flag and adapter info. Instances
 * come from the package-private constructors or from the nested Builder. The Builder's build()
 * passes each string through setNullToEmpty, so string fields it never set come out as empty
 * strings. equals, hashCode and toString all cover the same eight fields, so two instances with
 * equal field values compare and hash alike.
 */
package com.zentetor.thermalsdk.live;

import java.util.Objects;

/**
 * <p>
 * This class contains the IP settings used by the camera.
 * </p>
 */

public final class IpSettings implements Cloneable {
    public final String hostTarget;
    public final String ipAddress;
    public final String macAddress;
    public final String defaultGateway;
    public final String subnetMask;
    public final boolean isDhcpEnabled;
    /**
     * Set only from a constructor argument (through Builder.isValid) and left false by the
     * no-argument constructor.
     */
    public final boolean isValid;
    /**
     * Unlike the string fields, this can be null when built through the Builder without calling
     * adapterInfo, since build() passes it through unchanged.
     */
    public final AdapterInfo adapterInfo;

    /**
     * Gives an empty placeholder: every string is empty, both flags are false and adapterInfo is a
     * fresh AdapterInfo rather than null.
     */
    IpSettings() {
        hostTarget = "";
        ipAddress = "";
        macAddress = "";
        defaultGateway = "";
        subnetMask = "";
        isDhcpEnabled = false;
        isValid = false;
        adapterInfo = new AdapterInfo();
    }

    /**
     * Stores each argument as given with no null check; adapterInfo comes before isValid here,
     * unlike the field order, so positional callers must match this order.
     */
    IpSettings(String hostTarget,
               String ipAddress,
               String macAddress,
               String defaultGateway,
               String subnetMask,
               boolean isDhcpEnabled,
               AdapterInfo adapterInfo,
               boolean isValid) {
        this.hostTarget = hostTarget;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.defaultGateway = defaultGateway;
        this.subnetMask = subnetMask;
        this.isDhcpEnabled = isDhcpEnabled;
        this.adapterInfo = adapterInfo;
        this.isValid = isValid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares the exact runtime class; because IpSettings is final, this matches only other
        // IpSettings instances.
        if (o == null || getClass() != o.getClass()) return false;
        IpSettings that = (IpSettings) o;
        // Objects.equals keeps the comparison null-safe, which matters because adapterInfo may be
        // null; for example, two Builder results that never set adapterInfo compare equal if their
        // other fields match.
        return isDhcpEnabled == that.isDhcpEnabled &&
               isValid == that.isValid &&
               Objects.equals(hostTarget, that.hostTarget) &&
               Objects.equals(ipAddress, that.ipAddress) &&
               Objects.equals(macAddress, that.macAddress) &&
               Objects.equals(defaultGateway, that.defaultGateway) &&
               Objects.equals(subnetMask, that.subnetMask) &&
               Objects.equals(adapterInfo, that.adapterInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal instances share a hash code;
        // Objects.hash also accepts a null adapterInfo.
        return Objects.hash(hostTarget, ipAddress, macAddress, defaultGateway, subnetMask, isDhcpEnabled, adapterInfo, isValid);
    }

    @Override
    public String toString() {
        return ("IpSettings{" +
                "hostTarget='" + hostTarget + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", defaultGateway='" + defaultGateway + '\'' +
                ", subnetMask='" + subnetMask + '\'' +
                ", isDhcpEnabled=" + isDhcpEnabled +
                ", adapterInfo=" + adapterInfo +
                ", isValid=" + isValid +
                '}');
    }

    /**
     * Maps null to an empty string, so a Builder whose hostTarget was never set builds an instance
     * whose hostTarget equals "".
     */
    private static String setNullToEmpty(final String s) {
        return s == null ? "" : s;
    }

    /**
     * Builder pattern to create a modified version of {@link IpSettings} to use in
     * your application.
     * @see IpSettings
     */
    @SuppressWarnings("ALL")
    public final static class Builder {
        /**
         * Builder fields start as null or false; each setter overwrites one field and returns this
         * for chaining, so calling a setter twice keeps the last value.
         */
        private String hostTarget;
        private String ipAddress;
        private String macAddress;
        private String defaultGateway;
        private String subnetMask;
        private boolean isDhcpEnabled;
        private boolean isValid;
        private AdapterInfo adapterInfo;

        /**
         * May be called repeatedly; each call makes a new IpSettings from the builder's current
         * state, and later setter calls do not change instances already built.
         */
        public IpSettings build() {
            return new IpSettings(
                setNullToEmpty(hostTarget),
                setNullToEmpty(ipAddress),
                setNullToEmpty(macAddress),
                setNullToEmpty(defaultGateway),
                setNullToEmpty(subnetMask),
                isDhcpEnabled,
                adapterInfo,
                isValid
            );
        }

        public Builder adapterInfo(AdapterInfo adapterInfo) {
            this.adapterInfo = adapterInfo;
            return this;
        }

        public Builder defaultGateway(String defaultGateway) {
            this.defaultGateway = defaultGateway;
            return this;
        }

        public Builder hostTarget(String hostTarget) {
            this.hostTarget = hostTarget;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder isDhcpEnabled(boolean isDhcpEnabled) {
            this.isDhcpEnabled = isDhcpEnabled;
            return this;
        }

        public Builder isValid(boolean isValid) {
            this.isValid = isValid;
            return this;
        }

        public Builder macAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder subnetMask(String subnetMask) {
            this.subnetMask = subnetMask;
            return this;
        }
    }
}
