package org.norlevan.ngn.services.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;

import org.norlevan.ngn.utils.AppLog;

import app.prefs.IdentityStore;
import w6.ContactServiceApi;
import storage.PrefStore;
import storage.PrefStore.PreferenceEditor;
import storage.PrefsMigrator;

public class ConfigurationStore implements ContactServiceApi, IdentityStore {

	/**
	 * Created during class initialization, so NgnApplication's context must be ready before this
	 * class is first used.
	 */
	private static ConfigurationStore instance = new ConfigurationStore();
	private PrefStore sharedPrefs;
	private PreferenceEditor prefsEditor;
	private String profileName;
	/**
	 * Static and set again by every constructor: "ski_" for unlisted builds, otherwise empty.
	 * Every store name this class opens begins with it.
	 */
	public static String profilePrefix;
	
	public ConfigurationStore(String profile) {
		profilePrefix = NgnProject.isUnlistedBuild()?"ski_":"";
		loadProfile(profile);
	}

	private void deleteDefaultProfiles() {
		// Runs PrefsMigrator on each of these six store names before the GLOBAL store is opened.
		new PrefsMigrator( NgnApplication.getContext(), "PROFILE.LIST").upgradeIfNeeded();
		new PrefsMigrator( NgnApplication.getContext(), "PROFILES").upgradeIfNeeded();
		new PrefsMigrator( NgnApplication.getContext(), "LAST_PROFILE").upgradeIfNeeded();
		new PrefsMigrator( NgnApplication.getContext(), "DEFAULT_PROFILE").upgradeIfNeeded();
		new PrefsMigrator( NgnApplication.getContext(), "DEFAULT").upgradeIfNeeded();
		new PrefsMigrator( NgnApplication.getContext(), "GLOBAL").upgradeIfNeeded();
	}
	private ConfigurationStore() {
		profilePrefix = NgnProject.isUnlistedBuild()?"ski_":"";
		deleteDefaultProfiles();
		sharedPrefs = new PrefStore(NgnApplication.getContext(),profilePrefix + "GLOBAL");
		prefsEditor = sharedPrefs.edit();
		prefsEditor.putString("app_version", "1.1").commit();
		profileName = "GLOBAL";
	}

	@Override
	public String getProfileName() {
		return profileName;
	}

	public static ConfigurationStore getInstance() {
		return instance;
	}
	
	/**
	 * Returns a sorted TreeSet of profile names. An absent or empty entry gives an empty set.
	 */
	public static Set getProfileList() {

		final Context context = NgnApplication.getContext();
		final PrefStore prefs = new PrefStore(context, profilePrefix + "PROFILE.LIST");

		return getStringSet(prefs, "PROFILES");
	}
	
	/**
	 * Returns the application preference if it is non-null, otherwise the given default.
	 */
	public static Object getFallbackValue(String key, Object defaultVal) {
		Object object = NgnApplication.getPreference(key, defaultVal);
		if(object != null)
			return object;
		return defaultVal;
	}
	
	@SuppressWarnings("unused")
	private static Set getStringSet (PrefStore store, String key) {

		AppLog.log("CONFIGURATION @getStringSet " + key);

		Set retVal = new TreeSet();
		// Splitting on ":" and keeping only non-empty parts turns "a::b" into {a, b} and "" into
		// an empty set.
		String[] split = store.getString(key, "").split(":");

		for(String s : split) {
			if(s.length() > 0)
				retVal.add(s);
		}
		return retVal;
	}
	
	public static boolean hasProfile(String name){
		// stored profile names use "_" in place of ":"
		name = name.toLowerCase();
		if (name.startsWith("http://")) {
			name = name.substring(7);
		}
		if (name.startsWith("https://")) {
			name = name.substring(8);
		}
		name = name.replaceAll(":", "_");
		return ConfigurationStore.getProfileList().contains(name);
	}
	
	/**
	 * Joins the values with ":" and drops the trailing separator, so {a, b} is stored as "a:b".
	 * The set must not be empty, because trimming one character from an empty string throws.
	 * loadProfile always adds a name before calling this.
	 */
	private static void putStringSet( SharedPreferences.Editor editor, String key, Set to) {
		AppLog.log("CONFIGURATION @putStringSet " + key);
		String str = new String();
		for(Iterator iter = to.iterator(); iter.hasNext();) {
			str += (String) iter.next();
			str += ":";
		}
		
		editor.putString(key, str.substring(0, str.length() - 1));
	}

	public void switchProfile(String name) {

		AppLog.log("CONFIGURATION change to > " + name);

		// The check compares the raw name with the stored, normalized profile name.
		if(name.equals(this.profileName)) {
			return;
		}
		//case switching to fresh new profile
		if(name.equals("DEFAULT")) {
			// Loading "DEFAULT" and then removing every key, with an empty set of kept keys,
			// leaves that profile empty.
			loadProfile(name);
			removeKeysExcept(new HashSet<String>());
		} else if(hasProfile(name)) {
			this.loadProfile(name);
		} else {
			//copy all values of the current profile into the new one
			Map all = this.sharedPrefs.getAll();
			//setup with new profile name
			this.loadProfile(name);

			Iterator iterator = all.entrySet().iterator();

			while(iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				if(entry.getValue() instanceof String) {
					this.prefsEditor.putString((String)entry.getKey(), (String)entry.getValue());
				} else if(entry.getValue() instanceof Integer) {
					this.prefsEditor.putInt((String)entry.getKey(), ((Integer)entry.getValue()).intValue());
				} else if(entry.getValue() instanceof Boolean) {
					this.prefsEditor.putBoolean((String)entry.getKey(), ((Boolean)entry.getValue()).booleanValue());
				} else if(entry.getValue() instanceof Float) {
					this.prefsEditor.putFloat((String)entry.getKey(), ((Float)entry.getValue()).floatValue());
				} else if(entry.getValue() instanceof Long) {
					this.prefsEditor.putLong((String)entry.getKey(), ((Long)entry.getValue()).longValue());
				}
			}

			this.prefsEditor.commit();
		}

	}

	@Override
	public boolean putLong(String key, long value, boolean immediate) {
		AppLog.log("CONFIGURATION @putLong " + key + ", " + value + ", " + immediate + ", configuration name = " + profileName);

		prefsEditor.putLong(key.toString(), value);
		// A non-immediate put returns true and leaves the change in the editor until a later
		// commit.
		return immediate ? prefsEditor.commit() : true;
	}

	@Override
	public boolean putInt(String key, int value, boolean immediate) {
		AppLog.log("CONFIGURATION @putInt " + key + ", " + value + ", " + immediate + ", configuration name = " + profileName);

		prefsEditor.putInt(key.toString(), value);
		return immediate ? prefsEditor.commit() : true;
	}

	@Override
	public boolean putFloat(String key, float value, boolean immediate) {
		AppLog.log("CONFIGURATION @putFloat " + key + ", " + value + ", " + immediate + ", configuration name = " + profileName);

		prefsEditor.putFloat(key.toString(), value);
		return immediate ? prefsEditor.commit() : true;
	}

	@Override
	public boolean commit() {
		return prefsEditor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public void loadProfile(String profile) {

		AppLog.log("CONFIGURATION load name = " + profile);

		final Context context = NgnApplication.getContext();
		if ( context != null) {

			PrefStore oldProfiles = new PrefStore(context, profilePrefix + "PROFILE.LIST");
			String prefName;

			if (profile == null) {
				// A null profile reopens the last recorded name, or "DEFAULT_PROFILE" if none is
				// recorded. That name is not normalized and is not added to the list.
				prefName = oldProfiles.getString("LAST_PROFILE", "DEFAULT_PROFILE");
			} else {
				prefName = profile.toLowerCase();

				if (prefName.startsWith("http://")) {
					prefName = prefName.substring(7);
				}

				if (prefName.startsWith("https://")) {
					prefName = prefName.substring(8);
				}

				prefName = prefName.replaceAll(":", "_");

				AppLog.log("CONFIGURATION load, old pref name = " + profilePrefix + prefName);

				// Each other name is added to the profile list and recorded as LAST_PROFILE. This
				// is written with its own editor, so it does not touch the staged settings
				// changes.
				if (!"DEFAULT_PROFILE".equals(prefName)) {
					Set set = getStringSet(oldProfiles, "PROFILES");
					set.add(prefName);

					SharedPreferences.Editor editor = oldProfiles.edit();
					putStringSet(editor, "PROFILES", set);
					editor.putString("LAST_PROFILE", prefName);
					editor.commit();
				}
			}

			// A new editor replaces the old one, so any uncommitted puts staged on the previous
			// profile's editor are no longer reachable through this object.
			sharedPrefs = new PrefStore(NgnApplication.getContext(), profilePrefix + prefName);
			prefsEditor = sharedPrefs.edit();
			profileName = prefName;
			AppLog.log("CONFIGURATION load and created done, mName = " + profileName);
		}
	}
	
	/**
	 * Removes every key not in exceptKeys and commits. A null set removes every key, and the
	 * method always returns true. With keys {a, b, c} and exceptKeys {b}, it removes a and c.
	 */
	public boolean removeKeysExcept(Set exceptKeys) {
		Map keys = this.sharedPrefs.getAll();
		Iterator iterator = keys.keySet().iterator();

		while(true) {
			String key;
			do {
				if(!iterator.hasNext()) {
					this.prefsEditor.commit();
					return true;
				}

				key = (String)iterator.next();
			} while(exceptKeys != null && exceptKeys.contains(key));

			this.prefsEditor.remove(key);
		}
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		AppLog.log("CONFIGURATION @getBoolean " + key + ", " + defaultValue + ", configuration name = " + profileName + ", has key ? " + sharedPrefs.contains(key));

		// A stored value wins even if it equals the default. Otherwise the fallback is cast to the
		// return type, so a global preference of another type makes the cast fail.
		if(sharedPrefs.contains(key))
			return sharedPrefs.getBoolean(key, defaultValue);

		return (boolean) getFallbackValue(key, defaultValue);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		AppLog.log("CONFIGURATION @getFloat " + key + ", " + defaultValue + ", configuration name = " + profileName + ", has key ? " + sharedPrefs.contains(key));

		if(sharedPrefs.contains(key))
			return sharedPrefs.getFloat(key, defaultValue);

		return (float) getFallbackValue(key, defaultValue);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		AppLog.log("CONFIGURATION @getInt " + key + ", " + defaultValue + ", configuration name = " + profileName + ", has key ? " + sharedPrefs.contains(key));

		if(sharedPrefs.contains(key))
			return sharedPrefs.getInt(key, defaultValue);

		return (int) getFallbackValue(key, defaultValue);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		AppLog.log("CONFIGURATION @getLong " + key + ", " + defaultValue + ", configuration name = " + profileName + ", has key ? " + sharedPrefs.contains(key));

		if(sharedPrefs.contains(key))
			return sharedPrefs.getLong(key, defaultValue);

		return (long) getFallbackValue(key, defaultValue);
	}

	@Override
	public String getString(String key, String defaultValue) {
		// The log reads the value with a time-based default, only so the log can show whether the
		// key is present.
		AppLog.log("CONFIGURATION @getString " + key + ", " + defaultValue + ", configuration name = " + profileName + ", has key ? " + sharedPrefs.contains(key) + ", first value = " + sharedPrefs.getString(key, "777_" + System.currentTimeMillis()));

		if(sharedPrefs.contains(key))
			return sharedPrefs.getString(key, defaultValue);

		return (String) getFallbackValue(key, defaultValue);
	}

	@Override
	public boolean putBoolean(String key, boolean value) {
		// Two-argument puts are staged only and need a later commit.
		return putBoolean(key, value, false);
	}

	@Override
	public boolean putInt(String key, int value) {
		return putInt(key, value, false);
	}

	@Override
	public boolean putString(String key, String value) {
		return putString(key, value, false);
	}
	
	@Override
	public boolean putBoolean(String key, boolean value, boolean immediate) {
		AppLog.log("CONFIGURATION @putBoolean " + key + ", " + value + ", " + immediate + ", configuration name = " + profileName);

		prefsEditor.putBoolean(key.toString(), value);
		return immediate ? prefsEditor.commit() : true;
	}

	@Override
	public boolean putString(String key, String value, boolean immediate) {
		AppLog.log("CONFIGURATION @putString " + key + ", " + value + ", " + immediate + ", configuration name = " + profileName);

		prefsEditor.putString(key.toString(), value);
		return immediate ? prefsEditor.commit() : true;
	}

	/**
	 * Stores the value under the type it has: Integer, Long, Float, Boolean, else its text.
	 */
	@Override
	public boolean putValue(String key, Object value, boolean immediate) {
		if (value instanceof Integer) {
			return putInt(key, (Integer) value, immediate);
		} else if (value instanceof Long) {
			return putLong(key, (Long) value, immediate);
		} else if (value instanceof Float) {
			return putFloat(key, (Float) value, immediate);
		} else if (value instanceof Boolean) {
			return putBoolean(key, (Boolean) value, immediate);
		}
		// A null value is passed to putString as null. Any other type is stored as the text from
		// its toString.
		return putString(key, value == null ? null : value.toString(), immediate);
	}

	@Override
	public boolean putValue(String key, Object value) {
		return putValue(key, value, false);
	}

	@Override
	public boolean start() {
		// There is nothing to start, so this always reports success.
		return true;
	}
}
