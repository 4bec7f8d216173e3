package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences kept encrypted: each key and value is stored as AesCipher text in the named
 * preferences file (an empty name means the app's default preferences). Every value is kept as
 * text, so a typed getter reads whatever was stored under the key, also what PrefsMigrator moved
 * in as a string.
 */
public class PrefStore implements SharedPreferences {

    private final SharedPreferences prefs;
    private final AesCipher cipher = new AesCipher();

    public PrefStore(Context context, String name) {
        String file = name == null || name.isEmpty() ? context.getPackageName() + "_preferences" : name;
        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private String encrypt(String text) {
        return cipher.encrypt(text);
    }

    /** The stored text of the key, or null when the key is not stored. */
    private String read(String key) {
        String value = prefs.getString(encrypt(key), null);
        return value == null ? null : cipher.decrypt(value);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set) {
                value = decryptSet((Set<?>) value);
            } else if (value != null) {
                value = cipher.decrypt(value.toString());
            }
            all.put(cipher.decrypt(entry.getKey()), value);
        }
        return all;
    }

    private Set<String> decryptSet(Set<?> values) {
        Set<String> set = new HashSet<>();
        for (Object value : values) {
            set.add(cipher.decrypt(value.toString()));
        }
        return set;
    }

    @Override
    public String getString(String key, String defValue) {
        String value = read(key);
        return value == null ? defValue : value;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = prefs.getStringSet(encrypt(key), null);
        return values == null ? defValues : decryptSet(values);
    }

    @Override
    public int getInt(String key, int defValue) {
        try {
            String value = read(key);
            return value == null ? defValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public long getLong(String key, long defValue) {
        try {
            String value = read(key);
            return value == null ? defValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public float getFloat(String key, float defValue) {
        try {
            String value = read(key);
            return value == null ? defValue : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key);
        return value == null ? defValue : Boolean.parseBoolean(value.trim());
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(encrypt(key));
    }

    @Override
    public PreferenceEditor edit() {
        return new PreferenceEditor(prefs.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Writes encrypted keys and values into the file's own editor. */
    public class PreferenceEditor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        PreferenceEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public PreferenceEditor putString(String key, String value) {
            if (value == null) {
                editor.remove(encrypt(key));
            } else {
                editor.putString(encrypt(key), encrypt(value));
            }
            return this;
        }

        @Override
        public PreferenceEditor putStringSet(String key, Set<String> values) {
            if (values == null) {
                editor.remove(encrypt(key));
                return this;
            }
            Set<String> encrypted = new HashSet<>();
            for (String value : values) {
                encrypted.add(encrypt(value));
            }
            editor.putStringSet(encrypt(key), encrypted);
            return this;
        }

        @Override
        public PreferenceEditor putInt(String key, int value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public PreferenceEditor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public PreferenceEditor putFloat(String key, float value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public PreferenceEditor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public PreferenceEditor remove(String key) {
            editor.remove(encrypt(key));
            return this;
        }

        @Override
        public PreferenceEditor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
