package org.norlevan.ngn.utils;

import android.text.TextUtils;

import org.norlevan.ngn.services.impl.ConfigurationStore;

/**
 * Conversions between SIP addresses ("sip:user@domain", From headers) and user ids.
 */
public final class NameFormatter {
    private NameFormatter() {
    }

    /**
     * The address inside a From or To header value: "\"Ann\" &lt;sip:0123@host&gt;;tag=1" gives
     * "sip:0123@host".
     */
    public static String extractRemoteParty(String header) {
        if (header == null) {
            return null;
        }
        int lt = header.indexOf('<');
        int gt = header.indexOf('>', lt + 1);
        if (lt >= 0 && gt > lt) {
            return header.substring(lt + 1, gt);
        }
        int semi = header.indexOf(';');
        return (semi >= 0 ? header.substring(0, semi) : header).trim();
    }

    /**
     * The user part of an address: "sip:0123@host" gives "0123".
     */
    public static String getUserName(String uri) {
        String address = extractRemoteParty(uri);
        if (address == null) {
            return null;
        }
        if (address.startsWith("sip:")) {
            address = address.substring(4);
        } else if (address.startsWith("sips:")) {
            address = address.substring(5);
        }
        int at = address.indexOf('@');
        return at >= 0 ? address.substring(0, at) : address;
    }

    public static String extractUserName(String uri) {
        return getUserName(uri);
    }

    public static String format(String remoteParty) {
        return getUserName(remoteParty);
    }

    public static String formatName(String remoteParty) {
        return getUserName(remoteParty);
    }

    public static String toShortName(String uri) {
        return getUserName(uri);
    }

    /**
     * User ids made of digits carry a leading zero: "123" gives "0123".
     */
    public static String normalizeUserName(String userName) {
        if (!TextUtils.isEmpty(userName) && !userName.startsWith("0") && TextUtils.isDigitsOnly(userName)) {
            return "0" + userName;
        }
        return userName;
    }

    /**
     * The SIP address of a user id, in the realm of the signed-in account.
     */
    public static String toUri(String id) {
        if (id == null || id.startsWith("sip:") || id.startsWith("sips:")) {
            return id;
        }
        if (id.contains("@")) {
            return "sip:" + id;
        }
        return "sip:" + id + "@" + ConfigurationStore.getInstance().getString("NETWORK_REALM", "");
    }
}
