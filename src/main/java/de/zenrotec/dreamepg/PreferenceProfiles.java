/*
 * Stores app settings in the default SharedPreferences and lets several device profiles share that
 * one store by giving selected keys a suffix with a profile id. getInstance(Context) builds a
 * single instance for the whole process. It loads the default prefs and a private "nobackup"
 * store, then restores the stored active profile id. Reads and writes go through getProfiledKey: a
 * listed key such as "IP" is stored as "IP" under profile 0 and as "IP_3" under profile 3, while
 * keys that are not listed are shared by all profiles. The profiles themselves are kept in two
 * comma-separated strings, profile_list for names and profile_keys for ids, which are matched by
 * position.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceDataStore;
import android.preference.PreferenceManager;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PreferenceProfiles {
	/**
	 * Single instance shared by both getInstance overloads; many writers below reach it through
	 * getInstance() rather than this.
	 */
	private static PreferenceProfiles instance;
	/**
	 * Held statically, so every caller sees the same default store; getPreferences fills it lazily
	 * if it is still null.
	 */
	private static SharedPreferences preferences;
	/**
	 * Set only when getInstance(Context) runs with a non-null context; until then
	 * getBackupPreferences returns null.
	 */
	private static SharedPreferences backupPreferences;
	Context context;
	/**
	 * Keys stored separately per profile; any key not in this list resolves to one value for all
	 * profiles.
	 */
	private final List<String> profileSpecificKeys = new ArrayList<String>();
	/**
	 * A profile id taken from profile_keys, not a list position; 0 selects the keys without a
	 * suffix.
	 */
	public int activeProfile = 0;
	/**
	 * When true, getProfileNamesWithActive adds no active label even if markActive is requested.
	 */
	public boolean hideActiveMarker = false;

	/**
	 * Never creates the instance: it returns null, after a debug log, until getInstance(Context)
	 * has run. The put and edit paths below depend on it being set.
	 */
	public static PreferenceProfiles getInstance() {
		if (PreferenceProfiles.instance == null) {
			EpgManager.logDebug("ERROR: Accessing null instance of Preferences. Init first");
		}
		return PreferenceProfiles.instance;
	}

	/**
	 * Rebuilds only if there is no instance or no default store. A later call with another context
	 * keeps the existing instance and replaces its context only if that context was null.
	 */
	public static PreferenceProfiles getInstance(final Context context) {
		// Internal memory for unbackup prefs
		if (PreferenceProfiles.instance == null || PreferenceProfiles.preferences == null) {
			// A fresh instance starts on profile 0 until the stored id is read below.
			PreferenceProfiles.instance = new PreferenceProfiles();
			if (context != null) {
				PreferenceProfiles.instance.context = context;

				PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The private "nobackup" file holds prefs kept apart from the default
				// preferences.
				PreferenceProfiles.backupPreferences = context.getSharedPreferences("nobackup", Context.MODE_PRIVATE);
			}

			// Tries each context source in turn when no store was loaded. The active profile is
			// not restored on this path, so it stays at 0.
			if (PreferenceProfiles.preferences == null) {
				EpgManager.logDebug("ERROR: sharedPrefs ist null");
				if (context != null) {
					PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(context);
				} else if (PreferenceProfiles.instance.context != null) {
					PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(PreferenceProfiles.instance.context);
				} else if (DreamFragment.mainActivity != null) {
					PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(DreamFragment.mainActivity);
				} else if (WizardActivityMaterial.getInstance() != null) {
					PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(WizardActivityMaterial.getInstance());
				}
			} else {
				EpgManager.logDebug("setActiveProfileByID" + PreferenceProfiles.preferences.getInt("active_profile", 0));
				// instance is already assigned, so setActiveProfileId can reach
				// getInstance().edit(); it also writes the same id back to active_profile.
				PreferenceProfiles.instance.setActiveProfileId(PreferenceProfiles.preferences.getInt("active_profile", 0));
			}

		}

		// Fills in a context for an instance that was created earlier without one.
		if (PreferenceProfiles.instance.context == null) {
			PreferenceProfiles.instance.context = context;
		}
		return PreferenceProfiles.instance;
	}

	private PreferenceProfiles() {
		profileSpecificKeys.add("edittext_host_internal");
		profileSpecificKeys.add("check_https_internal");
		profileSpecificKeys.add("edittext_port_internal");
		profileSpecificKeys.add("check_useauthentication_internal");
		profileSpecificKeys.add("edittext_user_internal");
		profileSpecificKeys.add("edittext_password_internal");
		profileSpecificKeys.add("edittext_host_ftp");
		profileSpecificKeys.add("edittext_portftp");
		profileSpecificKeys.add("edittext_user_ftp");
		profileSpecificKeys.add("edittext_password_ftp");
		profileSpecificKeys.add("edittext_host_streaming");
		profileSpecificKeys.add("edittext_port_streaming_service");
		profileSpecificKeys.add("edittext_port_streaming_movie");
		profileSpecificKeys.add("profile_name");
		profileSpecificKeys.add("streaming_disabled");
		profileSpecificKeys.add("ftp_disabled");
		profileSpecificKeys.add("profile_type");
		profileSpecificKeys.add("transcoding_enabled");
		profileSpecificKeys.add("transcoding_params_enabled");
		profileSpecificKeys.add("port_transcoding");
		profileSpecificKeys.add("transcoding_behaviour");
		profileSpecificKeys.add("transcoding_framerate");
		profileSpecificKeys.add("transcoding_bitrate");
		profileSpecificKeys.add("transcoding_resolution");
		profileSpecificKeys.add("webif");
		profileSpecificKeys.add("autoswitch");
		profileSpecificKeys.add("check_https_stream");
		profileSpecificKeys.add("check_https_transcoding");
		profileSpecificKeys.add("transcoding_type");
		profileSpecificKeys.add("MAC");
		profileSpecificKeys.add("IP");
		profileSpecificKeys.add("tuner_count");
		profileSpecificKeys.add("check_useauthentication_stream");
		profileSpecificKeys.add("edittext_user_stream");
		profileSpecificKeys.add("edittext_password_stream");
		profileSpecificKeys.add("check_useauthentication_transcode");
		profileSpecificKeys.add("edittext_user_transcode");
		profileSpecificKeys.add("edittext_password_transcode");
		profileSpecificKeys.add("session_token");
		profileSpecificKeys.add("excluded_bouquets");
		profileSpecificKeys.add("devicemodel");

		profileSpecificKeys.add("tvhprofile");
	}

	/**
	 * Reads a profile-specific key for a given profile instead of the active one; profile 0 uses
	 * the unsuffixed key.
	 */
	public final String getProfileString(final String key, final String defaultValue, final int profileId) {
		String profiledKey;
		if (profileId != 0 && this.profileSpecificKeys.indexOf(key) >= 0) {
			profiledKey = key + "_" + profileId;
		} else {
			profiledKey = key;
		}
		return this.getPreferences().getString(profiledKey, defaultValue);
	}

	/**
	 * Resolves the key like getProfileString, but a missing value always reads as false.
	 */
	public final boolean getProfileBoolean(final String key, final int profileId) {
		String profiledKey;
		if (profileId != 0 && this.profileSpecificKeys.indexOf(key) >= 0) {
			profiledKey = key + "_" + profileId;
		} else {
			profiledKey = key;
		}
		return this.getPreferences().getBoolean(profiledKey, false);
	}

	/**
	 * Resolves the key against the active profile, so the same call returns different values after
	 * a profile switch.
	 */
	public final String getString(final String key, final String defaultValue) {
		return this.getPreferences().getString(this.getProfiledKey(key), defaultValue);
	}

	/**
	 * Keys written through this editor get no profile suffix; callers must pass them through
	 * getProfiledKey themselves.
	 */
	public final SharedPreferences.Editor edit() {
		return this.getPreferences().edit();
	}

	public final boolean getBoolean(final String key, final boolean defaultValue) {
		return this.getPreferences().getBoolean(this.getProfiledKey(key), defaultValue);
	}

	/**
	 * Reads the value as a string and parses it first. If the stored value is not a string or does
	 * not parse, it falls back to getInt, then to defaultValue.
	 */
	public final Integer getInteger(final String key, final int defaultValue) {
		// Example: stored "42" gives 42. Stored "abc" fails to parse, getInt then throws because
		// the value is a String, and defaultValue is returned. A value saved by putInt makes
		// getString throw, so getInt returns it.
		final String profiledKey = this.getProfiledKey(key);
		try {
			return Integer.valueOf(this.getPreferences().getString(profiledKey, String.valueOf(defaultValue)));
		} catch (Exception e) {
			try {
				return this.getPreferences().getInt(profiledKey, defaultValue);
			} catch (Exception e2) {
				return defaultValue;
			}
		}
	}

	/**
	 * Same lookup and fallbacks as getInteger, but returns a primitive.
	 */
	public final int getInt(final String key, final int defaultValue) {
		final String profiledKey = this.getProfiledKey(key);
		try {
			return Integer.valueOf(this.getPreferences().getString(profiledKey, String.valueOf(defaultValue)));
		} catch (Exception e) {
			try {
				return this.getPreferences().getInt(profiledKey, defaultValue);
			} catch (Exception e2) {
				return defaultValue;
			}
		}
	}

	/**
	 * commit writes synchronously; the editor comes from the singleton, so getInstance(Context)
	 * must have run first.
	 */
	public final void putString(final String key, final String value) {
		final String profiledKey = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putString(profiledKey, value);
		edit.commit();
	}

	/**
	 * Removes only the active profile's copy of a profile-specific key.
	 */
	public final void remove(final String key) {
		final String profiledKey = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.remove(profiledKey);
		edit.commit();
	}

	public final void putInt(final String key, final int value) {
		final String profiledKey = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putInt(profiledKey, value);
		edit.commit();
	}

	public final void putLong(final String key, final long value) {
		final String profiledKey = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putLong(profiledKey, value);
		edit.commit();
	}

	public final void putBoolean(final String key, final boolean value) {
		final String profiledKey = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putBoolean(profiledKey, value);
		edit.commit();
	}

	public final long getLong(final String key, final long defaultValue) {
		return this.getPreferences().getLong(this.getProfiledKey(key), defaultValue);
	}

	/**
	 * position is a list position, not an id; it is mapped to an id through profile_keys, e.g.
	 * keys "0,3" and position 1 give active profile 3.
	 */
	public final void setActiveProfile(final int position) {
		// Example: profile_keys "0,3" and position 1 give id 3. A position outside the list throws
		// IndexOutOfBoundsException. The log line records the position, not the id.
		this.activeProfile = Integer.valueOf(this.getProfileKeys().get(position));
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putInt("active_profile", this.activeProfile);
		edit.commit();
		EpgManager.logDebug("Profile active: " + position);
	}

	/**
	 * The id is not checked against profile_keys; if it is missing, getActiveProfileName falls
	 * back to the first name.
	 */
	public final void setActiveProfileId(final int profileId) {
		this.activeProfile = profileId;
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putInt("active_profile", this.activeProfile);
		edit.commit();
		EpgManager.logDebug("Profile active ID: " + profileId);
	}

	public final List<String> getProfileNames() {
		return this.getProfileNamesWithActive(false);
	}

	public final List<String> getProfileNamesWithActive(final boolean markActive) {
		final ArrayList<String> list = new ArrayList<String>();
		if (this.getPreferences() == null) {
			EpgManager.logDebug("SharedPrefs is null");
			// Callers get null rather than an empty list when no store is available.
			return null;
		}
		// The default holds a single name, matching the "0" default of profile_keys.
		String[] split = this.getPreferences().getString("profile_list", context.getString(R.string.profile_default)).split(",");
		// String.split drops trailing empty strings, so a stored value made only of commas such as
		// "," yields zero parts; it is replaced by the default name.
		if (split.length == 0) {
			split = new String[] { context.getString(R.string.profile_default) };
		}
		if (markActive) {
			for (int i = 0; i < split.length; i++) {
				// With markActive set, the active name gets the active suffix, so these labels
				// must not be written back.
				if (split[i].equals(this.getActiveProfileName()) && !this.hideActiveMarker) {
					split[i] = split[i] + " " + context.getString(R.string.profile_active);
				}
			}
		}
		for (final String e : split) {
			list.add(e);
		}
		return list;
	}

	public final List<String> getProfileKeys() {
		final ArrayList<String> list = new ArrayList<String>();
		// Without a stored value there is one profile with id 0.
		String[] split = this.getPreferences().getString("profile_keys", "0").split(",");
		if (split.length == 0) {
			split = new String[] { "0" };
		}
		for (final String e : split) {
			list.add(e);
		}
		return list;
	}

	public final String getActiveProfileName() {
		final String activeKey = "" + this.activeProfile;
		List<String> profileKeys = this.getProfileKeys();
		// An active id missing from profile_keys maps to the first name, so this never looks up
		// index -1.
		int index = profileKeys.indexOf(activeKey);
		if (index < 0) {
			index = 0;
		}
		return this.getProfileNames().get(index);
	}

	public final String getProfiledKey(final String key) {
		String profiledKey = null;
		// Example: with activeProfile 3, "IP" becomes "IP_3", while an unlisted key such as
		// "theme" stays as it is.
		if (this.activeProfile != 0 && this.profileSpecificKeys.indexOf(key) >= 0) {
			profiledKey = key + "_" + this.activeProfile;
		} else {
			profiledKey = key;
		}
		return profiledKey;
	}

	public final int createProfileId() {
		// Starting at 1 makes the first new id 2 even when only "0" exists. With keys "0,5" the
		// new id is 6. A key that is not numeric throws NumberFormatException.
		int highestId = 1;
		final Iterator<String> keys = this.getProfileKeys().iterator();
		while (keys.hasNext()) {
			final int id = Integer.valueOf(keys.next());
			if (id > highestId) {
				highestId = id;
			}
		}
		final int newId = highestId + 1;
		final SharedPreferences.Editor edit = getInstance().edit();
		final Iterator<String> specificKeys = this.profileSpecificKeys.iterator();
		// Clears values that may be left under this id by an earlier profile, so the new profile
		// starts empty. The id is not added to the lists here; addProfile does that.
		while (specificKeys.hasNext()) {
			edit.remove(specificKeys.next() + "_" + newId);
		}
		edit.commit();
		return newId;
	}

	public final void addProfile(final int profileId, final String name) {
		// Appends to both lists at the same position so each name stays beside its key.
		final List<String> profileNamesWithActive = this.getProfileNamesWithActive(false);
		final List<String> profileKeys = this.getProfileKeys();
		profileKeys.add(String.valueOf(profileId));
		// Commas are removed because they would split the name into extra list entries; "Living,
		// room" is stored as "Living room".
		profileNamesWithActive.add(name.replace(",", ""));
		String names = "";
		for (final String profileName : profileNamesWithActive) {
			if (names.length() == 0) {
				names = profileName;
			} else {
				names = names + "," + profileName;
			}
		}
		String keys = "";
		for (final String profileKey : profileKeys) {
			if (keys.length() == 0) {
				keys = profileKey;
			} else {
				keys = keys + "," + profileKey;
			}
		}
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putString("profile_list", names);
		edit.putString("profile_keys", keys);
		edit.commit();
		EpgManager.logDebug("Profile saved: " + profileId + "/" + name);
		// Listeners receive PROFILE_LIST_CHANGED after the lists are committed.
		EpgManager.getInstance(this.context).notifyListeners("PROFILE_LIST_CHANGED", null);
	}

	public final void updateProfile(final int profileId, final String name) {
		int position = 0;
		final List<String> profileNamesWithActive = this.getProfileNamesWithActive(false);
		final List<String> profileKeys = this.getProfileKeys();
		String names = "";
		String keys = "";
		for (final String profileKey : profileKeys) {
			// Renames the entry whose key matches profileId; the key list is written back unchanged.
			if (profileKey.equals(String.valueOf(profileId))) {
				profileNamesWithActive.set(position, name.replace(",", ""));
			}
			++position;
		}
		for (final String profileName : profileNamesWithActive) {
			if (names.length() == 0) {
				names = profileName;
			} else {
				names = names + "," + profileName;
			}
		}
		for (final String profileKey : profileKeys) {
			if (keys.length() == 0) {
				keys = profileKey;
			} else {
				keys = keys + "," + profileKey;
			}
		}
		final SharedPreferences.Editor edit = getInstance().edit();
		edit.putString("profile_list", names);
		edit.putString("profile_keys", keys);
		edit.commit();
		EpgManager.logDebug("Profile saved changed: " + profileId + "/" + name);
		EpgManager.getInstance(this.context).notifyListeners("PROFILE_LIST_CHANGED", null);
	}

	public final int getOtherProfileId() {
		// Returns the active id only when the active profile's profile_type is "Other"; otherwise
		// it returns 0.
		if (this.getString("profile_type", "").equals("Other")) {
			return this.activeProfile;
		}
		return 0;
	}

	public final int getProfileKeyAt(final int position) {
		try {
			// A position out of range or a key that is not numeric gives 0 instead of throwing.
			return Integer.valueOf(this.getProfileKeys().get(position));
		} catch (Exception e) {
			return 0;
		}
	}

	public final String getProfileName(final int profileId) {
		// An unknown id gives index -1, and get then throws IndexOutOfBoundsException.
		final int index = this.getProfileKeys().indexOf(String.valueOf(profileId));
		return this.getProfileNamesWithActive(false).get(index);
	}

	/**
	 * Store of a settings screen: a profile-specific key shows and saves the active profile's value.
	 */
	public final PreferenceDataStore getDataStore() {
		// Only strings and booleans are routed through profile keys; other types fall back to the
		// PreferenceDataStore defaults.
		return new PreferenceDataStore() {
			@Override
			public void putString(final String key, final String value) {
				PreferenceProfiles.this.putString(key, value);
			}

			@Override
			public String getString(final String key, final String defValue) {
				return PreferenceProfiles.this.getString(key, defValue);
			}

			@Override
			public void putBoolean(final String key, final boolean value) {
				PreferenceProfiles.this.putBoolean(key, value);
			}

			@Override
			public boolean getBoolean(final String key, final boolean defValue) {
				return PreferenceProfiles.this.getBoolean(key, defValue);
			}
		};
	}

	public static SharedPreferences getBackupPreferences() {
		return PreferenceProfiles.backupPreferences;
	}

	public final SharedPreferences getPreferences() {
		if (PreferenceProfiles.preferences == null) {
			// Loads from this instance's context when getInstance(Context) left the store unset.
			PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		return PreferenceProfiles.preferences;
	}

	public final void putStringForAllProfiles(final String key, final String value) {
		for (final String profileKey : this.getProfileKeys()) {
			// The suffix comes from every id in profile_keys, so keys "0,3" write "key_0" and
			// "key_3". Each profile gets its own commit.
			String profiledKey = key + "_" + profileKey;
			final SharedPreferences.Editor edit = getInstance().edit();
			edit.putString(profiledKey, value);
			edit.commit();
		}
	}

	public final String getRawString(final String key, final String defaultValue) {
		// Skips suffixing, so the key is read exactly as given, for example a fully suffixed
		// "IP_3".
		return this.getPreferences().getString(key, defaultValue);
	}
}
