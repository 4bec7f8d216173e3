package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PrefsMigrator {
	private Context context;
	private String name;
	private SharedPreferences prefs;
	private PrefStore store;

	public PrefsMigrator(Context context, String name) {
		this.context = context;
		this.name = name;
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.store = new PrefStore(context.getApplicationContext(), name);
	}

	// Moves every entry from the plain preferences into the store as a string, clearing the originals.
	private void migrateEntries() {
		Map<String, ?> entries = prefs.getAll();
		// The store writes into this same file, so one commit clears the originals and puts the
		// copies (a commit clears first): a failed or cut-off commit leaves the originals.
		PrefStore.PreferenceEditor editor = store.edit().clear();
		for (Map.Entry<String, ?> kv : entries.entrySet()) {
			// Every value is stored through toString.
			editor.putString(kv.getKey(), kv.getValue().toString());
		}
		editor.commit();
	}

	private void migrateProfiles() {
		if (name.equals("PROFILE.LIST")) {
			final SharedPreferences profile_list = context.getSharedPreferences(
				"PROFILE.LIST",
				Context.MODE_PRIVATE);
			Set<String> profiles = readProfileSet(profile_list, "PROFILES");
			for (String profileName : profiles) {
				// Each profile's entries live in a preferences file named after the profile.
				PrefsMigrator migrator = new PrefsMigrator(context, profileName);
				migrator.migrateEntries();
			}
		}
	}

	// Profile names are stored as a single colon-separated string.
	private static Set readProfileSet(SharedPreferences prefs, String key) {
		// The TreeSet drops duplicate names and sorts them.
		Set<String> profileSet = new TreeSet();
		// A missing key gives "", and empty pieces are dropped, so "a::b:" yields {a, b}.
		final String[] profileArr = prefs.getString(key, "").split(":");
		for (String profileName : profileArr) {
			if (profileName.length() > 0) {
				profileSet.add(profileName);
			}
		}
		return profileSet;
	}

	public void upgradeIfNeeded() {
		final SharedPreferences globalPrefs = context.getSharedPreferences(
			"GLOBAL", Context.MODE_PRIVATE);
		// "0.0" means no version has been recorded yet.
		String version = globalPrefs.getString("app_version", "0.0");
		if (version.equals("0.0")) {
			if (name.equals("PROFILE.LIST")) {
				// The profile files are migrated before the list file itself.
				migrateProfiles();
			}

			migrateEntries();

			if (name.equals("GLOBAL")) {
				// Only the GLOBAL migrator records the version, so the others repeat the migration
				// until it runs.
				globalPrefs.edit().putString("app_version", "1.1").commit();
			}
		}
	}
}
