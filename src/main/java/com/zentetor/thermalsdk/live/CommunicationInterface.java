package com.zentetor.thermalsdk.live;

/**
 * Communication interface supported by the Software Development Kit (SDK).
 */
public enum CommunicationInterface {
    /**
     * The Universal Serial Bus interface.
     */
    USB,

    /**
     * IP-network interface.
     */
    NETWORK,

    /**
     * The Firewire interface.
     */
    FIREWIRE,

    /**
     * Emulator interface.
     */
    EMULATOR,

    /**
     * Bluetooth connection.
     */
    BLUETOOTH,

    /**
     * The EBUS camera interface.
     */
    EBUS,

    /**
     * The USB HSI camera interface
     */
    USBHSI,

    /**
     * Lightning interface.
     */
    LIGHTNING
}
