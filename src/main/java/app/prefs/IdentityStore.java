package app.prefs;

/**
 * The settings store of the signed-in identity (implemented by ConfigurationStore). A put with
 * immediate true is written at once; other puts wait for commit().
 */
public interface IdentityStore {
    String getProfileName();

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    boolean putString(String key, String value);

    boolean putString(String key, String value, boolean immediate);

    boolean putInt(String key, int value);

    boolean putInt(String key, int value, boolean immediate);

    boolean putLong(String key, long value, boolean immediate);

    boolean putFloat(String key, float value, boolean immediate);

    boolean putBoolean(String key, boolean value);

    boolean putBoolean(String key, boolean value, boolean immediate);

    boolean putValue(String key, Object value);

    boolean putValue(String key, Object value, boolean immediate);

    boolean commit();
}
