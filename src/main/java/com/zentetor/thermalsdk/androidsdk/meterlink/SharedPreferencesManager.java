/*
 * Static helpers over the app's default SharedPreferences; the public methods store, read and
 * remove a custom device name, using the caller's identifier directly as the preference key. Each
 * helper fetches the preferences object again, and each write goes through apply(), so the change
 * is visible in memory at once and is saved to disk asynchronously.
 */
package com.zentetor.thermalsdk.androidsdk.meterlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SharedPreferencesManager {

    /**
     * Clears every key in the default preferences file, not only device names, because the names
     * share that file with any other preferences kept there.
     */
    public static void clearAllStoredDevices(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().clear().apply();
    }

    private static void deletePreference(final Context context, final String preferenceName) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().remove(preferenceName).apply();
    }

    private static void setBooleanPreference(final Context context, final String preferenceKey, final boolean preferenceValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(preferenceKey, preferenceValue).apply();
    }

    private static boolean getBooleanPreference(final Context context, final String preferenceKey, boolean preferenceDefaultValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(preferenceKey, preferenceDefaultValue);
    }

    private static void setStringPreference(final Context context, final String preferenceKey, final String preferenceValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(preferenceKey, preferenceValue).apply();
    }

    private static String getStringPreference(final Context context, final String preferenceKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key is absent, so getCustomDeviceName gives null for an identifier
        // that has no stored name.
        return sharedPreferences.getString(preferenceKey, null);
    }

    private static int getIntPreference(final Context context, final String preferenceKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key reads as 0, which cannot be told apart from a stored 0.
        return sharedPreferences.getInt(preferenceKey, 0);
    }

    private static void setIntPreference(final Context context, final String preferenceKey, final int preferenceValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(preferenceKey, preferenceValue).apply();
    }

    private static long getLongPreference(final Context context, final String preferenceKey) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same rule as getIntPreference: a missing key reads as 0.
        return sharedPreferences.getLong(preferenceKey, 0);
    }

    private static void setLongPreference(final Context context, final String preferenceKey, final long preferenceValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(preferenceKey, preferenceValue).apply();
    }

    /**
     * Removes the stored name for this identifier; removing a key that was never set changes
     * nothing.
     */
    public static void removeDevice(final Context context, final String serialNumber) {
        deletePreference(context, serialNumber);
    }

    public static void storeCustomDeviceName(final Context context, final String serialNumber, final String customDeviceName) {
        // Storing again under the same identifier replaces the earlier name, since the identifier
        // is the key itself.
        setStringPreference(context, serialNumber, customDeviceName);
    }

    public static String getCustomDeviceName(final Context context, final String serialNumber) {
        return getStringPreference(context, serialNumber);
    }
}
