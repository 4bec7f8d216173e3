package org.norlevan.ngn.model;

import android.provider.ContactsContract;

import org.norlevan.ngn.utils.Predicate;

/**
 * One phone number of a phone-book contact.
 */
public class NgnPhoneNumber {
    public enum PhoneType {
        HOME, MOBILE, WORK, OTHER
    }

    private final PhoneType type;
    private final String number;

    /** The description (the phone book's label) is not kept. */
    public NgnPhoneNumber(PhoneType type, String number, String description) {
        this.type = type;
        this.number = number;
    }

    /**
     * Maps a ContactsContract phone type to ours; unknown types are OTHER.
     */
    public static PhoneType fromAndroid2LocalType(int androidType) {
        switch (androidType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return PhoneType.HOME;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return PhoneType.MOBILE;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return PhoneType.WORK;
            default:
                return PhoneType.OTHER;
        }
    }

    public String getNumber() {
        return number;
    }

    /**
     * The primary number is the mobile one.
     */
    public static class PrimaryNumberFilter implements Predicate {
        @Override
        public boolean apply(Object object) {
            return object != null && ((NgnPhoneNumber) object).type == PhoneType.MOBILE;
        }
    }
}
