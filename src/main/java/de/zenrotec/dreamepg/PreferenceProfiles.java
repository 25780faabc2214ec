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

/**
 * Singleton over the default SharedPreferences. For profile 0, profile keys are stored as they
 * are; for any other profile, keys in profileSpecificKeys get the suffix "_<id>". Names and ids
 * live in two parallel comma-joined lists, "profile_list" and "profile_keys", kept in the same
 * order.
 */
public final class PreferenceProfiles {
	private static PreferenceProfiles instance;
	private static SharedPreferences preferences;
	private static SharedPreferences backupPreferences;
	Context context;
	private final List<String> profileSpecificKeys = new ArrayList<String>();
	public int activeProfile = 0;
	public boolean hideActiveMarker = false;

	/**
	 * Returns the instance as is; it may be null if getInstance(Context) has never run.
	 */
	public static PreferenceProfiles getInstance() {
		if (PreferenceProfiles.instance == null) {
			EpgManager.logDebug("ERROR: Accessing null instance of Preferences. Init first");
		}
		return PreferenceProfiles.instance;
	}

	public static PreferenceProfiles getInstance(final Context context) {
		// Internal memory for unbackup prefs
		if (PreferenceProfiles.instance == null || PreferenceProfiles.preferences == null) {
			PreferenceProfiles.instance = new PreferenceProfiles();
			if (context != null) {
				PreferenceProfiles.instance.context = context;

				PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The "nobackup" file, mode 0, holds prefs kept apart from the default
				// preferences.
				PreferenceProfiles.backupPreferences = context.getSharedPreferences("nobackup", 0);
			}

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
				// Restores the saved profile id, and writes it back through setActiveProfileId.
				PreferenceProfiles.instance.setActiveProfileId(PreferenceProfiles.preferences.getInt("active_profile", 0));
			}

		}

		// An instance made without a context picks up the first non-null context passed later.
		if (PreferenceProfiles.instance.context == null) {
			PreferenceProfiles.instance.context = context;
		}
		return PreferenceProfiles.instance;
	}

	/**
	 * Only the keys listed here are stored per profile; any other key is shared by all profiles.
	 */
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
	 * Reads a profile-specific key for a given profile n instead of the active one; n 0 uses the
	 * unsuffixed key.
	 */
	public final String getProfileString(final String s, final String s2, final int n) {
		String s3;
		if (n != 0 && this.profileSpecificKeys.indexOf(s) >= 0) {
			s3 = s + "_" + n;
		} else {
			s3 = s;
		}
		return this.getPreferences().getString(s3, s2);
	}

	public final boolean getProfileBoolean(final String s, final int n) {
		String s2;
		if (n != 0 && this.profileSpecificKeys.indexOf(s) >= 0) {
			s2 = s + "_" + n;
		} else {
			s2 = s;
		}
		return this.getPreferences().getBoolean(s2, false);
	}

	public final String getString2(final String s, final String s2) {
		return this.getPreferences().getString(this.getProfiledKey(s), s2);
	}

	public final SharedPreferences.Editor edit2() {
		return this.getPreferences().edit();
	}

	public final boolean getBoolean2(final String s, final boolean b) {
		return this.getPreferences().getBoolean(this.getProfiledKey(s), b);
	}

	/**
	 * Reads the value as a string and parses it first. If the stored value is not a string or does
	 * not parse, it falls back to getInt, then to n.
	 */
	public final Integer getInteger(final String s, final int n) {
		final String profiledKey = this.getProfiledKey(s);
		try {
			return Integer.valueOf(this.getPreferences().getString(profiledKey, String.valueOf(n)));
		} catch (Exception e) {
			try {
				return this.getPreferences().getInt(profiledKey, n);
			} catch (Exception e2) {
				return n;
			}
		}
	}

	public final int getInt2(final String s, final int n) {
		final String profiledKey = this.getProfiledKey(s);
		try {
			return Integer.valueOf(this.getPreferences().getString(profiledKey, String.valueOf(n)));
		} catch (Exception e) {
			try {
				return this.getPreferences().getInt(profiledKey, n);
			} catch (Exception e2) {
				return n;
			}
		}
	}

	public final void putString(final String key, final String s1) {
		final String s = this.getProfiledKey(key);
		// Goes through the singleton's editor, not this, so writes reach the same preferences
		// file.
		final SharedPreferences.Editor edit = getInstance().edit2();
		edit.putString(s, s1);
		edit.commit();
	}

	public final void remove(final String key) {
		final String profiledKey = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit2();
		edit.remove(profiledKey);
		edit.commit();
	}

	public final void putInt(final String key, final int s1) {
		final String s = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit2();
		edit.putInt(s, s1);
		edit.commit();
	}

	public final void putLong(final String key, final long s1) {
		final String s = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit2();
		edit.putLong(s, s1);
		edit.commit();
	}

	public final void putBoolean(final String key, final boolean s1) {
		final String s = this.getProfiledKey(key);
		final SharedPreferences.Editor edit = getInstance().edit2();
		edit.putBoolean(s, s1);
		edit.commit();
	}

	public final long getLong2(final String s, final long n) {
		return this.getPreferences().getLong(this.getProfiledKey(s), n);
	}

	/**
	 * n is a list position, not an id; it is mapped to an id through profile_keys, e.g. keys "0,3"
	 * and n=1 give active profile 3.
	 */
	public final void setActiveProfile(final int n) {
		this.activeProfile = Integer.valueOf(this.getProfileKeys().get(n));
		final SharedPreferences.Editor edit2 = getInstance().edit2();
		edit2.putInt("active_profile", this.activeProfile);
		edit2.commit();
		EpgManager.logDebug("Profile active: " + n);
	}

	/**
	 * Takes the id directly and saves it as active_profile.
	 */
	public final void setActiveProfileId(final int n) {
		this.activeProfile = n;
		final SharedPreferences.Editor edit2 = getInstance().edit2();
		edit2.putInt("active_profile", this.activeProfile);
		edit2.commit();
		EpgManager.logDebug("Profile active ID: " + n);
	}

	public final List<String> getProfileNames() {
		return this.getProfileNamesWithActive(false);
	}

	public final List<String> getProfileNamesWithActive(final boolean b) {
		final ArrayList<String> list = new ArrayList<String>();
		if (this.getPreferences() == null) {
			EpgManager.logDebug("SharedPrefs is null");
			return null;
		}
		// Names are split by comma, which is why addProfile and updateProfile remove commas from
		// new names.
		String[] split = this.getPreferences().getString("profile_list", context.getString(R.string.profile_default)).split(",");
		if (split.length == 0) {
			split = new String[] { context.getString(R.string.profile_default) };
		}
		if (b) {
			for (int i = 0; i < split.length; i++) {
				// With b set, the active name gets the active suffix, so these labels must not be
				// written back.
				if (split[i].equals(this.getActiveProfileName()) && !this.hideActiveMarker) {
					final String[] array = split;
					final int n = i;
					array[n] = array[n] + " " + context.getString(R.string.profile_active);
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
		// An unknown active id falls back to the first name.
		final String s = "" + this.activeProfile;
		List<String> profileKeys = this.getProfileKeys();
		int index = profileKeys.indexOf(s);
		if (index < 0) {
			index = 0;
		}
		return this.getProfileNames().get(index);
	}

	public final String getProfiledKey(final String s) {
		String s2 = null;
		if (this.activeProfile != 0 && this.profileSpecificKeys.indexOf(s) >= 0) {
			s2 = s + "_" + this.activeProfile;
		} else {
			s2 = s;
		}
		return s2;
	}

	/**
	 * New id is the largest existing id plus one, but at least 2, e.g. keys "0,1" give 2 and "0,5"
	 * give 6. Stale suffixed values for that id are cleared first so the new profile starts empty.
	 */
	public final int createProfileId() {
		int i = 1;
		final Iterator<String> iterator = this.getProfileKeys().iterator();
		while (iterator.hasNext()) {
			// Throws NumberFormatException if profile_keys holds a non-numeric entry.
			final int int1 = Integer.valueOf(iterator.next());
			if (int1 > i) {
				i = Integer.valueOf(int1);
			}
		}
		final int n = i + 1;
		final SharedPreferences.Editor edit2 = getInstance().edit2();
		final Iterator<String> iterator2 = this.profileSpecificKeys.iterator();
		while (iterator2.hasNext()) {
			edit2.remove(iterator2.next() + "_" + n);
		}
		edit2.commit();
		return n;
	}

	public final void addProfile(final int i, final String s) {
		// Appends to both lists at the same position so name i matches key i.
		final List<String> profileNamesWithActive = this.getProfileNamesWithActive(false);
		final List<String> profileKeys = this.getProfileKeys();
		profileKeys.add(String.valueOf(i));
		profileNamesWithActive.add(s.replace(",", ""));
		String s2 = "";
		for (final String s3 : profileNamesWithActive) {
			if (s2.length() == 0) {
				s2 = s3;
			} else {
				s2 = s2 + "," + s3;
			}
		}
		String s4 = "";
		for (final String s5 : profileKeys) {
			if (s4.length() == 0) {
				s4 = s5;
			} else {
				s4 = s4 + "," + s5;
			}
		}
		final SharedPreferences.Editor edit2 = getInstance().edit2();
		edit2.putString("profile_list", s2);
		edit2.putString("profile_keys", s4);
		edit2.commit();
		EpgManager.logDebug("Profile saved: " + i + "/" + s);
		EpgManager.getInstance(this.context).notifyListeners("PROFILE_LIST_CHANGED", null);
	}

	public final void updateProfile(final int i, final String s) {
		int n = 0;
		final List<String> profileNamesWithActive = this.getProfileNamesWithActive(false);
		final List<String> profileKeys = this.getProfileKeys();
		String s2 = "";
		String s3 = "";
		for (final String s4 : profileKeys) {
			// Renames the entry whose key matches id i; the key list is written back unchanged.
			if (s4.equals(String.valueOf(i))) {
				profileNamesWithActive.set(n, s.replace(",", ""));
			}
			++n;
		}
		for (final String s5 : profileNamesWithActive) {
			if (s2.length() == 0) {
				s2 = s5;
			} else {
				s2 = s2 + "," + s5;
			}
		}
		for (final String s6 : profileKeys) {
			if (s3.length() == 0) {
				s3 = s6;
			} else {
				s3 = s3 + "," + s6;
			}
		}
		final SharedPreferences.Editor edit2 = getInstance().edit2();
		edit2.putString("profile_list", s2);
		edit2.putString("profile_keys", s3);
		edit2.commit();
		EpgManager.logDebug("Profile saved changed: " + i + "/" + s);
		EpgManager.getInstance(this.context).notifyListeners("PROFILE_LIST_CHANGED", null);
	}

	public final int getOtherProfileId() {
		if (this.getString2("profile_type", "").equals("Other")) {
			return this.activeProfile;
		}
		return 0;
	}

	/**
	 * Any failure, such as an index out of range or a non-numeric key, yields 0.
	 */
	public final int getProfileKeyAt(final int i) {
		try {
			return Integer.valueOf(this.getProfileKeys().get(i));
		} catch (Exception e) {
			return 0;
		}
	}

	public final String getProfileName(final int i) {
		// An unknown id gives index -1, and get then throws.
		final int index = this.getProfileKeys().indexOf(String.valueOf(i));
		return this.getProfileNamesWithActive(false).get(index);
	}

	/**
	 * Store of a settings screen: a profile-specific key shows and saves the active profile's value.
	 */
	public final PreferenceDataStore getDataStore() {
		return new PreferenceDataStore() {
			@Override
			public void putString(final String key, final String value) {
				PreferenceProfiles.this.putString(key, value);
			}

			@Override
			public String getString(final String key, final String defValue) {
				return getString2(key, defValue);
			}

			@Override
			public void putBoolean(final String key, final boolean value) {
				PreferenceProfiles.this.putBoolean(key, value);
			}

			@Override
			public boolean getBoolean(final String key, final boolean defValue) {
				return getBoolean2(key, defValue);
			}
		};
	}

	public static SharedPreferences getBackupPreferences() {
		return PreferenceProfiles.backupPreferences;
	}

	public final SharedPreferences getPreferences() {
		if (PreferenceProfiles.preferences == null) {
			PreferenceProfiles.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		return PreferenceProfiles.preferences;
	}

	/**
	 * Writes the "_<id>" form for every key, including "_0", even though profile 0 normally reads
	 * the unsuffixed key.
	 */
	public final void putStringForAllProfiles(final String s, final String s2) {
		for (final String s3 : this.getProfileKeys()) {
			String s4 = s + "_" + s3;
			final SharedPreferences.Editor edit = getInstance().edit2();
			edit.putString(s4, s2);
			edit.commit();
		}
	}

	/**
	 * Reads the key exactly as given, without the profile suffix.
	 */
	public final String getRawString(final String s, final String s2) {
		final String s3 = s;
		return this.getPreferences().getString(s3, s2);
	}
}
