package com.pelnerio.norlevan.screen;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.SettingCameraIPFragment;

import app.notification.NotificationEngine;
import app.prefs.IdentityStore;

/**
 * The app's settings (res/xml/settings.xml), kept in the engine's configuration store under the
 * keys the rest of the code reads: language, start at boot, call defaults, the external IP camera
 * (SettingCameraIPFragment), sending chat messages with Enter, network, the three watermark types
 * (each opens ScreenWatermarkSetting) and the log upload.
 */
public class ScreenSetting extends BaseScreen {

    /** Reads and writes each setting in the signed-in profile's store, at once. */
    static class EngineDataStore extends PreferenceDataStore {
        private final IdentityStore store = NotificationEngine.getInstance().getPreferences();

        @Override
        public void putString(String key, @Nullable String value) {
            store.putString(key, value, true);
        }

        @Nullable
        @Override
        public String getString(String key, @Nullable String defValue) {
            return store.getString(key, defValue);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            store.putBoolean(key, value, true);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return store.getBoolean(key, defValue);
        }

        @Override
        public void putInt(String key, int value) {
            store.putInt(key, value, true);
        }

        @Override
        public int getInt(String key, int defValue) {
            return store.getInt(key, defValue);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            getPreferenceManager().setPreferenceDataStore(new EngineDataStore());
            // Inflated with the activity itself, which the log upload preference opens its dialogs on.
            PreferenceScreen screen = getPreferenceManager().inflateFromResource(requireActivity(), R.xml.settings, null);
            setPreferenceScreen(screen);
            Preference ipCamera = findPreference("EXTERNAL_ONVIF_CAMERA_INFO");
            if (ipCamera != null) {
                ipCamera.setOnPreferenceClickListener(preference -> {
                    new SettingCameraIPFragment(requireActivity()).show(getParentFragmentManager(), "ip_camera");
                    return true;
                });
            }
            for (String type : new String[]{"WATERMARK_FOR_HQ", "WATERMARK_FOR_INSPECTION", "WATERMARK_FOR_MESSAGE"}) {
                Preference watermark = findPreference(type);
                if (watermark != null) {
                    watermark.setOnPreferenceClickListener(preference -> {
                        Bundle args = new Bundle();
                        args.putString("type", preference.getKey());
                        BaseScreen.showScreen(requireActivity(), ScreenWatermarkSetting.class, args);
                        return true;
                    });
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.string_setting);
        setContentView(R.layout.screen_fragment_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }
}
