/*
 * Hosts the app's settings screens: a header list built from XML opens one of the nested
 * preference fragments, and each fragment inflates its own preference resource, wires change and
 * click listeners and sets the shared static title that onPostCreate shows in a toolbar inserted
 * above the list. Most listeners write values through the profile store and broadcast named events
 * through EpgManager, or queue background tasks and open dialogs. A shared summary listener turns
 * stored values into readable summaries; setupPreference installs it only where a fragment has not
 * already attached its own listener, so fragments attach custom listeners before calling it. The
 * connection check runs on a background task and reports through dialogs closed by the two dismiss
 * listeners.
 */
package de.zenrotec.dreamepg;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.tasks.BouquetsChangedTask;
import de.zenrotec.dreamepg.tasks.TimerFlagAction;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.CoverUpdateTask;
import de.zenrotec.dreamepg.dialog.TagEditorDialog;
import de.zenrotec.dreamepg.dialog.CustomSearchDialog;
import de.zenrotec.dreamepg.dialog.CustomSearchDialog2;
import de.zenrotec.dreamepg.dialog.DeleteDataDialog;
import de.zenrotec.dreamepg.dialog.UpdatePiconsDialog;
import de.zenrotec.dreamepg.dialog.VpsCheckDialog;
import de.zenrotec.dreamepg.dialog.DataUpdateDialog;
import de.zenrotec.dreamepg.dialog.RecordingPathDialogFragment;
import de.zenrotec.dreamepg.ui.BackupRestoreDialog;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SettingsActivity extends BaseActivity {
	
	/**
	 * Toolbar title shared by the activity and every fragment: each fragment's onCreate overwrites
	 * it with its own screen name, and onPostCreate and onBackPressed reset it to the general
	 * settings title. Because it is static, the value outlives a single activity instance and
	 * holds whatever the last writer put there.
	 */
	public static String title;
	
	/**
	 * Shared summary updater: it derives a readable summary from the new value and returns true,
	 * so the preference framework still stores the value. For a ListPreference the summary is the
	 * entry label at the value's position, for example value "20" at position 1 shows the second
	 * label, and a value not in the list sets the summary to null. For a TimePreference the value
	 * must be a Long of epoch milliseconds; any other preference shows the value's string form.
	 */
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			EpgManager.fixPreferenceClick(preference);
			
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof TimePreference) {
				Calendar cal = GregorianCalendar.getInstance();
				// The cast throws ClassCastException when the value arrives as a String, and
				// updateSummary relies on that to retry with the stored long.
				cal.setTimeInMillis((Long)value);
				preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
			} else {
				preference.setSummary(stringValue);
			}

			return true;
		}
	};


	/**
	 * True when the size class taken from the size bits of screenLayout is extra-large or above;
	 * small, normal and large screens give false.
	 */
	private static boolean isXLargeTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// applyTheme runs first and the settings theme chosen below then overrides it; both happen
		// before super.onCreate so the window and views are built with the final theme. A theme id
		// starting with "light" picks the light settings theme, one starting with "amoled" the
		// AMOLED one, and anything else the dark one.
		EpgManager.getInstance(getApplicationContext()).applyTheme(this);

		EpgManager epgm = EpgManager.getInstance(getApplicationContext());
		PreferenceProfiles epg = PreferenceProfiles.getInstance(this);
		String theme = epg.getString("theme_id", "light");
		if (theme != null && theme.startsWith("light")) {
			setTheme(R.style.Theme_ZenroTec_Material_Settings_Light);
		} else if (theme != null && theme.startsWith("amoled")) {
			setTheme(R.style.Theme_ZenroTec_Material_Settings_AMOLED);
		} else {
			setTheme(R.style.Theme_ZenroTec_Material_Settings_Dark);
		}

		EpgManager.setStatusBarColor2(epgm.getColorById(R.attr.colorPrimaryDark, this), this);


		super.onCreate(savedInstanceState);

		// The support action bar can be absent, hence the null check; when present it shows the up
		// arrow.
		ActionBar actionBar = getAppCompat().getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		EpgManager.setSecureWindow(this);			

		// Reschedules the update alarm when the data update settings change
		epgm.addListener(new AlarmManagerReceiver.SettingsListener(getApplicationContext()));
	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// Each header in this resource names a fragment class, and that class must pass
		// isValidFragment to be opened.
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	// Only the fragments of this settings screen may be loaded by name.
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// A name not in this list is refused by the framework, so any fragment added to the header
		// resource must be added here as well.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| EpgFragment.class.getName().equals(fragmentName)
				|| TimelineFragment.class.getName().equals(fragmentName)
				|| MagazineFragment.class.getName().equals(fragmentName)
				|| ConnectionProfilesFragment.class.getName().equals(fragmentName)
				|| ProfilesFragment.class.getName().equals(fragmentName)
				|| TimerFragment.class.getName().equals(fragmentName)
				|| MovieFragment.class.getName().equals(fragmentName)
				|| MiscFragment.class.getName().equals(fragmentName)
				|| ApplicationsFragment.class.getName().equals(fragmentName)
				|| AdminFragment.class.getName().equals(fragmentName)
				|| PiconFragment.class.getName().equals(fragmentName)
				|| DataUpdateFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Fills the summary once from the stored value, passing 0 on to updateSummary as the fallback
	 * default.
	 */
	public static void initSummary(Preference p) {
		updateSummary(p, 0);
	}

	/**
	 * Feeds the stored value of p's key to the shared summary listener without a real change. It
	 * first reads the key as a String; if the stored value is a long, getString throws
	 * ClassCastException, as does the listener's Long cast for a TimePreference, and the catch
	 * reads the key as a long with object as its default. Example: with nothing stored for a time
	 * preference, getString returns "", the listener's cast fails, and getLong returns object, say
	 * 20:15 today in milliseconds, which then becomes the summary. A failure on the second try is
	 * dropped and the summary stays as it was; a null p does nothing.
	 */
	public static void updateSummary(Preference p, Object object) {

		if (p == null)
			return;

		try {
			summaryChangeListener.onPreferenceChange(
					p,
					PreferenceManager.getDefaultSharedPreferences(
							p.getContext()).getString(p.getKey(), ""));
		} catch (Exception e) {
			EpgManager.logDebug("Wrong settings type: " + p.getTitle());
			try {
				summaryChangeListener.onPreferenceChange(
						p,
						PreferenceManager.getDefaultSharedPreferences(
								p.getContext()).getLong(p.getKey(), (Long)object));			
			} catch (Exception e2) {
				// no exception log
			}
		}
	}	

	/**
	 * Attaches the shared summary listener and fills the summary only when p has no change
	 * listener yet; a preference that already has a custom listener keeps it and is only logged.
	 * Fragments therefore call this after attaching their own listeners, and for those keys the
	 * call adds nothing.
	 */
	public static void setupPreference(Preference p) {
		if (p != null && p.getOnPreferenceChangeListener() == null) {
			p.setOnPreferenceChangeListener(summaryChangeListener);
			initSummary(p);
		} else {
			if (p != null)
				EpgManager.logDebug("Ignoring settings because already set: " + p.getTitle());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		try {
			// The title falls back to the general settings title when nothing has set it yet, and
			// is always reset to it on extra-large screens, where the header list stays visible
			// next to the fragment.
			if (title == null || SettingsActivity.isXLargeTablet(this))
				title = SettingsActivity.this.getString(R.string.menu_settings);

			// Get view
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
					.getParent().getParent().getParent();

			ViewGroup parent = (ViewGroup) root;

			// Add toolbar
			 Toolbar mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, parent, false);
			 // Index 0 puts the toolbar above the list content.
			 parent.addView(mToolbar, 0);
			 // The navigation arrow acts like the system back key, including the title reset done
			 // in onBackPressed.
			 mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					onBackPressed();						
				}
			});
			
			mToolbar.setTitle(SettingsActivity.title);
			mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		} catch (Exception e) {
			EpgManager.logError("Exception onPostCreate", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Once a fragment is left, the general settings title is restored so the next screen does
		// not keep the fragment's name.
		super.onBackPressed();
		SettingsActivity.title = this.getString(R.string.menu_settings);
		this.setTitle(SettingsActivity.title);

	}
	

		
	/**
	 * Guide settings: bouquet and service limits, the prime time and the overview filter. Changes
	 * either queue a bouquet refresh task or broadcast TIME_DATALIST_CHANGED.
	 */
	public static class EpgFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_epg);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.EPG);

			final Preference check_radio_bqPref = findPreference("check_radio_bq");
			if (check_radio_bqPref != null) {
				check_radio_bqPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {


								// Every change, on or off, queues a bouquet refresh at background
								// priority; returning true lets the framework store the new value.
								TaskManager
										.getInstance(getActivity())
										.addTask(
												new BouquetsChangedTask(
														"Service Bouquet Update",
														TaskPriority.BACKGROUND, false));

								return true;
							}
						});
			}

			
			final Preference max_services = findPreference("max_services");
			if (max_services != null) {

				EpgManager.fixPreferenceClick(max_services);
				
				
				max_services
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// In variant one the limit cannot be changed: a notice is shown
								// and returning false discards the new value.
								if (EpgManager.getInstance(getActivity()).isVariantOne()) {
									android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
											getActivity(),
											EpgManager.getInstance(getActivity()).getProgressTheme());
									builder.setTitle(R.string.only_premium_title);
									builder.setMessage(R.string.premium_limit_msg);
									builder.setPositiveButton(R.string.close,
											null);
									android.app.AlertDialog dialog = builder.create();
									dialog.show();
									return false;
								}

								// A value of zero or less resets the profile's limit to "200", and
								// the new value is then compared with the limit in the profile
								// store; if they differ, a high-priority bouquet refresh is
								// queued. Example: stored "200" and new "300" queues a task, new
								// "200" does not, and new "0" first stores "200" and then still
								// queues one because "0" differs. A non-numeric value throws in
								// valueOf, so the catch only resets the limit to "200" and queues
								// nothing.
								try {
									if (Integer.valueOf((String) newValue) <= 0)
										PreferenceProfiles.getInstance(
												).putString(
												"max_services", "200");

									String oldMax = PreferenceProfiles
											.getInstance()
											.getString("max_services",
													"200");

									if (newValue != null
											&& !newValue.equals(oldMax)) {
										final BouquetsChangedTask task = new BouquetsChangedTask(
												"Bouquet update", TaskPriority.HIGH, false);
										
										TaskManager.getInstance(getActivity()).addTask(task);
									}
								} catch (Exception e) {
									PreferenceProfiles
									.getInstance()
									.putString(
											"max_services", "200");
								}

								return true;
							}
						});
			}


			final Preference prime_time = findPreference("prime_time");
			
			if (prime_time != null) {
				EpgManager.fixPreferenceClick(prime_time);
				// Set the summary to reflect the new value.

				prime_time
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {


								// The time is written to the profile store and the shared listener
								// is called by hand, because this custom listener takes the shared
								// one's place and the summary would otherwise stay stale.
								PreferenceProfiles.getInstance(getActivity())
										.putLong("prime_time", (Long) newValue);

								EpgManager.getInstance(getActivity())
										.notifyListeners("TIME_DATALIST_CHANGED",
												newValue);

								summaryChangeListener.onPreferenceChange(preference, newValue);

								return true;
							}
						});

				// With no stored prime time (0) the fallback is 20:15:00.000 on the current day in
				// local time; it is only used for the summary and not stored. Otherwise the stored
				// milliseconds are the fallback that updateSummary uses when the key cannot be
				// read as a string.
				final long value = PreferenceProfiles.getInstance(getActivity())
						.getLong(
								"prime_time", 0);

				if (value == 0) {
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.set(Calendar.MINUTE, 15);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.HOUR_OF_DAY, 20);
					updateSummary(prime_time, calendar.getTimeInMillis());
				} else {

					updateSummary(prime_time, value);
				}
			}
		

			final Preference check_overview_onlyPref = findPreference("check_overview_onlyprime");
			if (check_overview_onlyPref != null) {
				check_overview_onlyPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// The flag is written to the profile store before the broadcast,
								// so a listener reading the store sees the new value.
								PreferenceProfiles.getInstance(getActivity())
										.putBoolean("check_overview_onlyprime", (Boolean)newValue);

								EpgManager.getInstance(getActivity())
										.notifyListeners("TIME_DATALIST_CHANGED",
												newValue);

								return true;
							}
						});
			}

			// Both keys already carry custom listeners, so these calls only log and leave those
			// listeners in place.
			setupPreference(findPreference("max_services"));
			setupPreference(findPreference("prime_time"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Timeline settings; font, height and description changes are broadcast through EpgManager
	 * with the new value.
	 */
	public static class TimelineFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_timeline);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.timeline);
			
			Preference button = findPreference("timeline_font");
			if (button != null) {
				// Set the summary to reflect the new value.
				button.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Font size values must be integer strings: the value is parsed for the
						// TIMELINE_FONT_CHANGED broadcast, and a non-numeric value throws before
						// the summary is updated.
						EpgManager.getInstance(getActivity())
								.notifyListeners(
										"TIMELINE_FONT_CHANGED",
										Integer.valueOf((String) newValue));


						// The summary rules repeat the shared listener's, because this listener
						// takes its place on the preference.
						String stringValue = newValue.toString();

						EpgManager.fixPreferenceClick(preference);
						
						if (preference instanceof ListPreference) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference
									.findIndexOfValue(stringValue);

							// Set the summary to reflect the new value.
							preference
									.setSummary(index >= 0 ? listPreference
											.getEntries()[index] : null);

						} else if (preference instanceof TimePreference) {
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis((Long)newValue);
							preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
						} else {
							preference.setSummary(stringValue);
						}

						return true;
					}
				});

				// initSummary calls the shared listener directly, so the start-up summary is
				// filled without sending the font broadcast.
				SettingsActivity.initSummary(button);
			}

			button = findPreference("timeline_height");
			if (button != null) {
				// Set the summary to reflect the new value.
				button.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Row height values must be integer strings for the same reason as the
						// font size; the broadcast is TIMELINE_HEIGHT_CHANGED.
						EpgManager.getInstance(getActivity())
								.notifyListeners(
										"TIMELINE_HEIGHT_CHANGED",
										Integer.valueOf((String) newValue));


						String stringValue = newValue.toString();

						EpgManager.fixPreferenceClick(preference);
						
						if (preference instanceof ListPreference) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference
									.findIndexOfValue(stringValue);

							// Set the summary to reflect the new value.
							preference
									.setSummary(index >= 0 ? listPreference
											.getEntries()[index] : null);

						} else if (preference instanceof TimePreference) {
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis((Long)newValue);
							preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
						} else {
							preference.setSummary(stringValue);
						}

						return true;
					}
				});

				SettingsActivity.initSummary(button);
			}
			
						
			Preference settingsPref = findPreference("timeline_desc");
			if (settingsPref != null) {
				settingsPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// The description switch only broadcasts
								// TIMELINE_SETTINGS_CHANGED; storing the value is left to the
								// framework.
								EpgManager.getInstance(getActivity())
										.notifyListeners(
												"TIMELINE_SETTINGS_CHANGED",
												newValue);

								return true;
							}
						});
			}
			
			// Only eventpopup_click gains the shared listener here; font and height keep their
			// custom ones and are only logged.
			setupPreference(findPreference("timeline_height"));
			setupPreference(findPreference("timeline_font"));
			setupPreference(findPreference("eventpopup_click"));

			EpgManager.fixPreferenceClick(findPreference("timeline_font"));
			EpgManager.fixPreferenceClick(findPreference("timeline_height"));
			EpgManager.fixPreferenceClick(findPreference("eventpopup_click"));
			
		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Same home handling as the guide screen: a new SettingsActivity is started.
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Manages connection profiles with three buttons: create and edit open the setup wizard in
	 * profile mode, and delete rewrites the stored name and key lists. The three button
	 * preferences are used without null checks, so the resource must contain all of them.
	 */
	public static class ConnectionProfilesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_profiles);
			setHasOptionsMenu(true);			

			SettingsActivity.title = this.getString(R.string.pref_connectionprofiles);
			
			final Preference create = findPreference("button_profile_new");
			create.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Variant one may not add profiles: a notice is shown, the wizard is not
					// opened and the click still counts as handled.
					if (EpgManager.getInstance(getActivity()).isVariantOne()) {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								getActivity(),
								EpgManager.getInstance(getActivity()).getProgressTheme());
						builder.setTitle(R.string.only_premium_title);
						builder.setMessage(R.string.only_premium_msg);
						builder.setPositiveButton(R.string.close,
								null);
						android.app.AlertDialog dialog = builder.create();
						dialog.show();
						return true;
					}

					// The wizard class comes from getWizardClass; the new profile's id is the
					// current number of profile names, for example three existing profiles give id
					// 3.
					Intent intent = new Intent(getActivity(), ((SettingsActivity)getActivity()).getWizardClass());
					intent.putExtra("Settings", true);
					intent.putExtra("ProfileMode", true);

					intent.putExtra("NewProfile", true);
					intent.putExtra("ProfileID", PreferenceProfiles.getInstance(getActivity())
							.getProfileNames().size());

					startActivity(intent);
					
					return true;
				}
			});

			
			final Preference edit = findPreference("button_profile_edit");
			edit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Lists every profile name, and a tap at position i opens the wizard for the
					// key at the same position, so names and keys must be kept in the same order.
					// Any exception while building or showing the list is dropped and the click is
					// still consumed.
					final List<String> values = PreferenceProfiles.getInstance(getActivity())
							.getProfileNamesWithActive(false);

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							getActivity(),
							EpgManager.getInstance(getActivity()).getProgressTheme());
					builder.setTitle(R.string.choose_profile_edit);

					try {

						builder.setItems(
								(CharSequence[]) values
										.toArray(new CharSequence[values
												.size()]),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int index) {
										Intent intent = new Intent(getActivity(), ((SettingsActivity)getActivity()).getWizardClass());
										intent.putExtra("Settings", true);
										intent.putExtra("NewProfile", false);
										intent.putExtra("ProfileMode", true);
										intent.putExtra(
												"ProfileID",
												PreferenceProfiles
														.getInstance(getActivity())
														.getProfileKeyAt(
																index));

										startActivity(intent);
									}
								});

						builder.setPositiveButton(R.string.cancel, null);

						android.app.AlertDialog alert = builder.create();

						alert.show();

					} catch (Exception e) {
					}

					return true;
				}
			});


			final Preference delete = findPreference("button_profile_delete");
			delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					final List<String> values = PreferenceProfiles.getInstance(getActivity())
							.getProfileNamesWithActive(false);

					// With a single profile nothing can be deleted and only a notice is shown.
					if (values.size() == 1) {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								getActivity(),
								EpgManager.getInstance(getActivity()).getProgressTheme());
						builder.setTitle(R.string.cannot_delete_profile);
						builder.setMessage(R.string.cannot_delete_profile_msg);
						builder.setPositiveButton(R.string.close,
								null);
						android.app.AlertDialog dialog = builder.create();
						try {
							dialog.show();
						} catch (Exception e) {
						}
					} else {

						android.app.AlertDialog.Builder builderItems = new android.app.AlertDialog.Builder(
								getActivity(),
								EpgManager.getInstance(getActivity()).getProgressTheme());
						builderItems.setTitle(R.string.choose_delete_profile);

						// The first entry is taken out of the list so it cannot be offered for
						// deletion, and a tap at position i is mapped back to the key at i + 1.
						// Example: names A, B, C show as B, C; tapping C at position 1 picks the
						// key at position 2.
						values.remove(0);

						builderItems.setItems(
								(CharSequence[]) values
										.toArray(new CharSequence[values
												.size()]),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int index) {

										// Key, name and active state are captured before the lists
										// change, for the confirmation text, the toast and the
										// later activation.
										final int profileKey = PreferenceProfiles
												.getInstance(getActivity())
												.getProfileKeyAt(index+1);
										final String profileName = PreferenceProfiles.getInstance(getActivity())
												.getProfileName(profileKey);
										final boolean wasActive = PreferenceProfiles.getInstance(getActivity()).activeProfile == profileKey;

										android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
												getActivity(),
												EpgManager.getInstance(getActivity()).getProgressTheme());
										builder.setTitle(R.string.delete_profile);
										builder.setMessage(MessageFormat
												.format(getString(R.string.delete_profile_question),
														profileName));

										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {

														PreferenceProfiles profiles = PreferenceProfiles.getInstance(getActivity());

														// Finds the chosen key's position among the stored
														// keys by string comparison, removes that position
														// from both the key list and the name list, and
														// writes both back as comma-joined strings in one
														// commit. Example: keys "0,3,5" with key 3 chosen
														// become "0,5", and the name at position 1 is
														// removed with it. If no key matches, nothing is
														// written, but the broadcast and toast below still
														// run.
														int index = 0;
														for (String key : profiles.getProfileKeys()) {
															if (!String
																	.valueOf(
																			profileKey)
																	.equals(key)) {
																index++;
																continue;
															}

															List<String> values = profiles
																	.getProfileNamesWithActive(false);

															List<String> keys = profiles
																	.getProfileKeys();

															keys.remove(index);
															values.remove(index);

															String valueString = "";
															String keyString = "";
															for (String value : values) {
																if (valueString
																		.length() == 0)
																	valueString = value;
																else
																	valueString += ","
																			+ value;
															}
															for (String valueKey : keys) {
																if (keyString
																		.length() == 0)
																	keyString = valueKey;
																else
																	keyString += ","
																			+ valueKey;
															}

															SharedPreferences.Editor edit = PreferenceProfiles
																	.getInstance()
																	.edit();
															edit.putString(
																	"profile_list",
																	valueString);
															edit.putString(
																	"profile_keys",
																	keyString);
															edit.commit();

															break;
														}

														EpgManager.logDebug("Profile delete: " + profileKey);

														EpgManager.getInstance(profiles.context).notifyListeners("PROFILE_LIST_CHANGED", null);

														Toast toast = Toast
																.makeText(
																		getActivity(),
																		getString(R.string.deleted_profile)
																				+ " "
																				+ profileName,
																		Toast.LENGTH_LONG);
														try {
															toast.show();
														} catch (Exception e) {

														}

														// Deleting the active profile switches to profile 0
														// after the lists have been saved.
														if (wasActive) {
															PreferenceProfiles
																	.getInstance(
																			getActivity())
																	.setActiveProfile(
																			0);
														}

													}
												});
										builder.setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {

													}
												});
										android.app.AlertDialog confirmDialog = builder.create();
										try {
											confirmDialog.show();
										} catch (Exception e) {
										}

									}
								});

						builderItems.setPositiveButton(R.string.cancel, null);

						android.app.AlertDialog alert = builderItems.create();

						alert.show();
					}
					return true;
				}
			});

		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Home starts a new SettingsActivity, as on the other screens.
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}
	
	/**
	 * Loads the same profile resource as ConnectionProfilesFragment but attaches no handlers and
	 * leaves the shared title as it is.
	 */
	public static class ProfilesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_profiles);
			setHasOptionsMenu(true);		
		}

						

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}
	
	/**
	 * Data update settings: a button opens the update content dialog, and changes to the interval
	 * and the time are broadcast as ALARM_CHANGED_INTERVAL and ALARM_CHANGED_TIME with the new
	 * value.
	 */
	public static class DataUpdateFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_dataupdate);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.dataupdate_title);
			
			Preference dataupdate = findPreference("edittext_dataupdate_content");
			if (dataupdate != null) {
				dataupdate
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


							@Override
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							public boolean onPreferenceClick(Preference preference) {

								// The dialog is given the activity and marked firstRun before it
								// is shown; returning false leaves the click unhandled so the
								// framework can still act on it.
								FragmentManager fm = getFragmentManager();
								DataUpdateDialog dlg = new DataUpdateDialog();
								dlg.activity = getActivity();
								dlg.firstRun = true;
								dlg.show(fm, "fragment_dataupdate_dialog");
								return false;


							}
						});
			}
			
			Preference updateinterval = findPreference("update_interval");
			if (updateinterval != null) {
				EpgManager.fixPreferenceClick(updateinterval);
				// Set the summary to reflect the new value.
				updateinterval
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								EpgManager.fixPreferenceClick(preference);
								
								// The broadcast goes out before the summary is updated, and
								// returning true lets the framework store the new interval.
								EpgManager.getInstance(getActivity())
										.notifyListeners("ALARM_CHANGED_INTERVAL",
												newValue);

								String stringValue = newValue.toString();

								EpgManager.fixPreferenceClick(preference);
								
								if (preference instanceof ListPreference) {
									ListPreference listPreference = (ListPreference) preference;
									int index = listPreference
											.findIndexOfValue(stringValue);

									// Set the summary to reflect the new value.
									preference
											.setSummary(index >= 0 ? listPreference
													.getEntries()[index] : null);

								} else if (preference instanceof TimePreference) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTimeInMillis((Long)newValue);
									preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
								} else {
									preference.setSummary(stringValue);
								}

								return true;
							}
						});

				// initSummary calls the shared listener directly, so no alarm broadcast is sent at
				// start-up.
				SettingsActivity.initSummary(updateinterval);
			}

			Preference updatetime = findPreference("update_time");
			if (updatetime != null) {
				EpgManager.fixPreferenceClick(updatetime);
				// Set the summary to reflect the new value.
				updatetime
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								EpgManager.fixPreferenceClick(preference);
								
								// Same pattern as the interval: ALARM_CHANGED_TIME is broadcast
								// first, then the summary follows the new value.
								EpgManager.getInstance(getActivity())
										.notifyListeners("ALARM_CHANGED_TIME",
												newValue);

								String stringValue = newValue.toString();

								EpgManager.fixPreferenceClick(preference);
								
								if (preference instanceof ListPreference) {
									ListPreference listPreference = (ListPreference) preference;
									int index = listPreference
											.findIndexOfValue(stringValue);

									// Set the summary to reflect the new value.
									preference
											.setSummary(index >= 0 ? listPreference
													.getEntries()[index] : null);

								} else if (preference instanceof TimePreference) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTimeInMillis((Long)newValue);
									preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
								} else {
									preference.setSummary(stringValue);
								}

								return true;
							}
						});

				SettingsActivity.initSummary(updatetime);
			}


			// zap_before gains the shared listener; update_interval and update_time already have
			// custom ones and are only logged.
			setupPreference(findPreference("zap_before"));			
			setupPreference(findPreference("update_interval"));
			setupPreference(findPreference("update_time"));

		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Chooses which external apps open IMDb, YouTube and streaming links; a choice whose app is
	 * not installed is refused with a notice and the previous value stays.
	 */
	public static class ApplicationsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_applications);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.apps);
			
			Preference preference = findPreference("imdb_app");
			if (preference != null) {
				EpgManager.fixPreferenceClick(preference);
				
				// Set the summary to reflect the new value.
				preference
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// For value "0" at least one of the two IMDb packages must be
								// installed; otherwise a notice is shown and returning false keeps
								// the previous value. Other values pass without a check.
								if (newValue != null && newValue.toString().equals("0")) {
									if (!EpgManager.getInstance(getActivity())
											.isPackageInstalled("com.imdb.mobile") && !EpgManager.getInstance(getActivity())
											.isPackageInstalled("com.imdb.mobile.kindle")) {
										android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
												getActivity(),
												EpgManager.getInstance(getActivity()).getProgressTheme());
										builder.setTitle(R.string.app_not_installed_title);
										builder.setMessage(R.string.app_not_installed_imdb);
										builder.setPositiveButton(R.string.close,
												null);
										android.app.AlertDialog alert = builder.create();
										alert.show();
										
										return false;
									}	
								} 
								
								String stringValue = newValue.toString();

								EpgManager.fixPreferenceClick(preference);
								
								if (preference instanceof ListPreference) {
									ListPreference listPreference = (ListPreference) preference;
									int index = listPreference
											.findIndexOfValue(stringValue);

									// Set the summary to reflect the new value.
									preference
											.setSummary(index >= 0 ? listPreference
													.getEntries()[index] : null);

								} else if (preference instanceof TimePreference) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTimeInMillis((Long)newValue);
									preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
								} else {
									preference.setSummary(stringValue);
								}

								return true;
							}
						});

				SettingsActivity.initSummary(preference);
			}
			
			Preference preference2 = findPreference("youtube_app");
			if (preference2 != null) {
				EpgManager.fixPreferenceClick(preference2);
				
				// Set the summary to reflect the new value.
				preference2
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// Same rule for YouTube: value "0" needs one of the two YouTube
								// packages installed.
								if (newValue != null && newValue.toString().equals("0")) {
									if (!EpgManager.getInstance(getActivity())
											.isPackageInstalled("com.google.android.youtube") && !EpgManager.getInstance(getActivity())
											.isPackageInstalled("com.amazon.youtube_apk")) {
										android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
												getActivity(),
												EpgManager.getInstance(getActivity()).getProgressTheme());
										builder.setTitle(R.string.app_not_installed_title);
										builder.setMessage(R.string.app_not_installed_youtube);
										builder.setPositiveButton(R.string.close,
												null);
										android.app.AlertDialog alert = builder.create();
										alert.show();
										
										return false;
									}	
								} 
								
								String stringValue = newValue.toString();

								EpgManager.fixPreferenceClick(preference);
								
								if (preference instanceof ListPreference) {
									ListPreference listPreference = (ListPreference) preference;
									int index = listPreference
											.findIndexOfValue(stringValue);

									// Set the summary to reflect the new value.
									preference
											.setSummary(index >= 0 ? listPreference
													.getEntries()[index] : null);

								} else if (preference instanceof TimePreference) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTimeInMillis((Long)newValue);
									preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
								} else {
									preference.setSummary(stringValue);
								}

								return true;
							}
						});

				SettingsActivity.initSummary(preference2);
			}

			Preference preference3 = findPreference("streaming_app");
			if (preference3 != null) {
				EpgManager.fixPreferenceClick(preference3);
				
				// Set the summary to reflect the new value.
				preference3
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {


								// The new value's position in the streaming value array also picks
								// the label at the same position in the label array, so both
								// arrays must line up. Positions 0 and 1 need no installed app;
								// from position 2 on, the value is taken as a package name that
								// must be installed, and if it is not, the result of
								// showAppNotInstalled decides whether the change is kept. A value
								// not in the array leaves count at the array length and the label
								// empty, so with more than one entry it is checked as a package as
								// well.
								String[] array = getResources().getStringArray(R.array.pref_streaming_value);
								String[] array2 = getResources().getStringArray(R.array.pref_streaming_label);
								int count = 0;
								String label = "";
								for (String val : array) {
									if (val.equals(newValue)) {
										label = array2[count];
										break;
									}
									
									count++;
								}

								if (count > 1) {
									if (!EpgManager.getInstance(getActivity())
											.isPackageInstalled((String)newValue)) {
										return EpgManager.showAppNotInstalled(getActivity(), label, count);
									}	
								} 
								
								String stringValue = newValue.toString();

								EpgManager.fixPreferenceClick(preference);
								
								if (preference instanceof ListPreference) {
									ListPreference listPreference = (ListPreference) preference;
									int index = listPreference
											.findIndexOfValue(stringValue);

									// Set the summary to reflect the new value.
									preference
											.setSummary(index >= 0 ? listPreference
													.getEntries()[index] : null);

								} else if (preference instanceof TimePreference) {
									Calendar cal = GregorianCalendar.getInstance();
									cal.setTimeInMillis((Long)newValue);
									preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
								} else {
									preference.setSummary(stringValue);
								}

								return true;
							}
						});

				SettingsActivity.initSummary(preference3);
			}
			
			// All three keys already have custom listeners, so these calls only log.
			setupPreference(findPreference("youtube_app"));
			setupPreference(findPreference("imdb_app"));
			setupPreference(findPreference("streaming_app"));
		}
		

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Theme, search and start-up settings. The theme choices write theme_id and related keys
	 * straight into the profile store and return false, so the framework stores nothing itself,
	 * and then request an activity restart or restart the app.
	 */
	public static class MiscFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_misc);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.misc_prefs);
			

			Preference checkthemes = findPreference("button_theme");
			if (checkthemes != null) {
				checkthemes
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {

								// Opens CustomSearchDialog under the theme dialog tag; a failure
								// to show it is ignored and the click is still handled.
								FragmentManager fm = getFragmentManager();
								CustomSearchDialog dlg = new CustomSearchDialog();
								try {
									dlg.show(fm, "fragment_theme_dialog");
								} catch (Exception e) {
									
								}
								return true;
							}
						});
			}
			
			Preference search = findPreference("button_customsearch");
			if (search != null) {
				search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {
								FragmentManager fm = getFragmentManager();
								CustomSearchDialog2 dlg = new CustomSearchDialog2();
								try {
									dlg.selectedFile = null;
									dlg.show(fm, "fragment_search_dialog");
								} catch (Exception e) {

								}
								return true;
							}
						});
			}

			Preference themeType = findPreference("theme_id_type");
			
			if (themeType != null)
			{
				// Set the summary to reflect the new value.
				themeType.setOnPreferenceChangeListener(summaryChangeListener);

				themeType
						.getOnPreferenceChangeListener()
						.onPreferenceChange(
								themeType,
								PreferenceManager
										.getDefaultSharedPreferences(themeType
												.getContext()).getString(
												themeType.getKey(), ""));
				
				
				themeType
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Stores the chosen type and derives theme_id from its prefix: "light..."
						// gives "light", "amoled..." gives "amoled", and anything else gives
						// "dark". The custom colours for both families are cleared before
						// RESTART_ACTIVITY is broadcast.
						String val = (String)newValue;
						PreferenceProfiles.getInstance().putString("theme_id_type", val);
						if (val.startsWith("light"))
							PreferenceProfiles.getInstance()
							.putString("theme_id", "light");
						else if (val.startsWith("amoled"))
							PreferenceProfiles.getInstance()
							.putString("theme_id", "amoled");
						else
							PreferenceProfiles.getInstance()
							.putString("theme_id", "dark");
						
						PreferenceProfiles.getInstance(getActivity()).remove("theme_color_light");
						PreferenceProfiles.getInstance(getActivity()).remove("theme_color_dark");
						
						EpgManager.getInstance(getActivity()).notifyListeners("RESTART_ACTIVITY", null);

						return false;

					}
				});
			}
			
			
			setupPreference(findPreference("theme_id_type"));
			
			setupPreference(findPreference("starttab"));
			setupPreference(findPreference("use_volumekeys"));

			// Only the colour picker of the current theme family stays on screen: AMOLED themes
			// remove both pickers, light themes remove the dark picker, and every other theme
			// removes the light picker.
			String themeName = PreferenceProfiles.getInstance(MiscFragment.this.getActivity()).getString("theme_id", "light");
			
			if (themeName.startsWith("amoled")) {
				Preference theme = findPreference("theme_color_dark");
				if (theme != null) {
					getPreferenceScreen().removePreference(theme);
				}
				theme = findPreference("theme_color_light");
				if (theme != null) {
					getPreferenceScreen().removePreference(theme);
				}
			}  else {
				Preference theme;
				Preference theme2;
				
				if (PreferenceProfiles.getInstance(MiscFragment.this.getActivity())
						.getString("theme_id", "light").startsWith("light")) {
					theme = findPreference("theme_color_dark");
					theme2 = findPreference("theme_color_light");
				} else {				
					theme = findPreference("theme_color_light");
					theme2 = findPreference("theme_color_dark");
				}
	
				if (theme != null) 
					getPreferenceScreen().removePreference(theme);
				
				if (theme2 != null) {
					theme2
							.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
								@Override
								public boolean onPreferenceChange(Preference preference,
										Object newValue) {
	
									// A picked colour is stored for the current family, and its
									// position in that family's colour array then picks the theme
									// id, for example position 2 in the light array gives
									// "light_teal" and position 1 in the dark array gives
									// "dark_holo". A colour not in the array, or at a position not
									// listed, leaves theme_id unchanged, and non-Integer values
									// skip all of this. RESTART_ACTIVITY is sent in every case,
									// and returning false means the framework does not store the
									// value itself.
									if (newValue instanceof Integer) {
										
	
										if (PreferenceProfiles.getInstance(MiscFragment.this.getActivity())
												.getString("theme_id", "light").startsWith("light")) {
											PreferenceProfiles
											.getInstance(getActivity())
											.putInt("theme_color_light", (Integer) newValue);
										} else {
											PreferenceProfiles
											.getInstance(getActivity())
											.putInt("theme_color_dark", (Integer) newValue);
										}
										
										String theme = "";
										
										if (PreferenceProfiles.getInstance(MiscFragment.this.getActivity())
												.getString("theme_id", "light").startsWith("light")) {
											int[] values = getResources().getIntArray(R.array.picker_colors_light); 
											if (indexOfColor(values, (Integer) newValue) == 0)
												theme = "light";
											else if (indexOfColor(values, (Integer) newValue) == 2)
												theme = "light_teal";
											else if (indexOfColor(values, (Integer) newValue) == 3)
												theme = "light_cyan";
											else if (indexOfColor(values, (Integer) newValue) == 1)
												theme = "light_grey";
											else if (indexOfColor(values, (Integer) newValue) == 4)
												theme = "light_indigo";
											else if (indexOfColor(values, (Integer) newValue) == 5)
												theme = "light_yellow";									
											else if (indexOfColor(values, (Integer) newValue) == 6)
												theme = "light_red";		
											else if (indexOfColor(values, (Integer) newValue) == 7)
												theme = "light_orange";					
											else if (indexOfColor(values, (Integer) newValue) == 8)
												theme = "light_gmail";		
											else if (indexOfColor(values, (Integer) newValue) == 9)
												theme = "light_brown";		
											else if (indexOfColor(values, (Integer) newValue) == 10)
												theme = "light_green";		
											else if (indexOfColor(values, (Integer) newValue) == 11)
												theme = "light_dgrey";																	
										} else {
											int[] values = getResources().getIntArray(R.array.picker_colors_dark); 
											if (indexOfColor(values, (Integer) newValue) == 0)
												theme = "dark";
											else if (indexOfColor(values, (Integer) newValue) == 1)
												theme = "dark_holo";
											else if (indexOfColor(values, (Integer) newValue) == 2)
												theme = "dark_indigo";
											else if (indexOfColor(values, (Integer) newValue) == 3)
												theme = "dark_grey";											
											else if (indexOfColor(values, (Integer) newValue) == 4)
												theme = "dark_dgrey";													
										}
										
										if (theme.length() > 0)	
											PreferenceProfiles
												.getInstance(getActivity())
												.putString("theme_id", theme);
									} 
																		
									EpgManager.getInstance(getActivity()).notifyListeners("RESTART_ACTIVITY", null);
	
									return false;
								}
	
								// Returns the first position of colorCode in hexArray, or -1 when
								// it is not there.
								private int indexOfColor(int[] hexArray,
										Integer colorCode) {
									int count = 0;
									for (int val : hexArray) {
										if (val == colorCode)
											return count;
											
										count++;
									}
									return -1;
								}
							});
				}
			}
				
			Preference theme = findPreference("theme_id");
			
			if (theme != null) {
				theme
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {
								// Stores the theme id and restarts the app at once; returning
								// false leaves storing to the profile store.
								String theme = (String)newValue;

								PreferenceProfiles.getInstance()
										.putString("theme_id", theme);

								EpgManager.restartApp(MiscFragment.this.getActivity());
			
								return false;
							}
						});
				}
						
			
			EpgManager.fixPreferenceClick(findPreference("theme_color_light"));
			EpgManager.fixPreferenceClick(findPreference("theme_color_dark"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Timer settings: VPS checks, the default recording location, automatic timers, and summaries
	 * for timer_before and timer_after.
	 */
	public static class TimerFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_timer);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.tab_timer);
			

			Preference vpscheck = findPreference("check_timer_vps");
			if (vpscheck != null) {
				vpscheck
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// Only switching the VPS check on opens the VPS dialog; switching
								// it off just lets the framework store false.
								if ((Boolean) newValue) {
									FragmentManager fm = getFragmentManager();
									VpsCheckDialog dlg = new VpsCheckDialog();
									dlg.activity = getActivity();
									try {									
									dlg.show(fm, "fragment_vps_dialog");
									} catch (Exception e) {
										
									}
								}
								
								return true;
							}
						});
			}
			
			vpscheck = findPreference("button_vps_services");
			if (vpscheck != null) {
				vpscheck
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {

								FragmentManager fm = getFragmentManager();
								VpsCheckDialog dlg = new VpsCheckDialog();
								dlg.activity = getActivity();
								try {
								dlg.show(fm, "fragment_vps_dialog");
								} catch (Exception e) {
									
								}
								
								
								return true;
							}
						});
			}
			
			Preference defaultLocation = findPreference("default_movie_location");
			if (defaultLocation != null) {
				// The choice list is built once when the fragment is created: position 0 is the
				// localized default label, followed by each path of the location history in order.
				// Locations added later only appear after the fragment is created again.
				RecentPaths rp = EpgManager.getInstance(getActivity()).loadLocations(true, false, null);

				String[] choiceItems = new String[rp.history.size() + 1];
				choiceItems[0] = this.getActivity().getString(R.string.location_default);
				int count = 1;
				for (String s : rp.history) {
					choiceItems[count] = s;
					count++;
				}
			
				defaultLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						// The stored location is matched against the list to preselect it; an
						// empty or unmatched location preselects position 0, the default entry.
						String dir = PreferenceProfiles.getInstance().getString("default_movie_location", "");
						
						int checkedItem = 0;
						if (dir != null && dir.length() > 0) {						
							int count = 0;
							for (String date : choiceItems) {
								if (dir.equals(date)) {
									checkedItem = count;
									break;
								}
								count++;
							}
						}
		
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								getActivity(), EpgManager.getInstance(getActivity()).getProgressTheme());
						builder.setTitle(getString(R.string.default_location_timer_title));
		
						// The OK button has no action of its own because a choice is saved the
						// moment an item is tapped, and cancel does not undo that.
						builder.setNegativeButton(R.string.cancel, null);
		
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
		
						builder.setSingleChoiceItems(choiceItems, checkedItem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Position 0 stores an empty string for the default
										// location and shows an empty summary; any other position
										// stores that path and shows it as the summary.
										if (which == 0) {
											PreferenceProfiles.getInstance().putString("default_movie_location", "");

											String stringValue = "";

											EpgManager.fixPreferenceClick(preference);
											
											if (preference instanceof ListPreference) {
												ListPreference listPreference = (ListPreference) preference;
												int index = listPreference
														.findIndexOfValue(stringValue);

												// Set the summary to reflect the new value.
												preference
														.setSummary(index >= 0 ? listPreference
																.getEntries()[index] : null);

											} else if (preference instanceof TimePreference) {
												Calendar cal = GregorianCalendar.getInstance();
												cal.setTimeInMillis((Long)(Object)stringValue);
												preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
											} else {
												preference.setSummary(stringValue);
											}
										} else {
											PreferenceProfiles.getInstance().putString("default_movie_location", choiceItems[which]);
											
											String stringValue =choiceItems[which];

											EpgManager.fixPreferenceClick(preference);
											
											if (preference instanceof ListPreference) {
												ListPreference listPreference = (ListPreference) preference;
												int index = listPreference
														.findIndexOfValue(stringValue);

												// Set the summary to reflect the new value.
												preference
														.setSummary(index >= 0 ? listPreference
																.getEntries()[index] : null);

											} else if (preference instanceof TimePreference) {
												Calendar cal = GregorianCalendar.getInstance();
												cal.setTimeInMillis((Long)(Object)stringValue);
												preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
											} else {
												preference.setSummary(stringValue);
											}
										}
										
									}
								});

						android.app.AlertDialog alert = builder.create();
		
						try {
							alert.show();
						} catch (Exception e) {
		
						}
		 
						return true;
					}
				});
			}
			
			
			Preference autoTimer = findPreference("check_autotimer");
			if (autoTimer != null) {
				autoTimer
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference,
									Object newValue) {

								// The flag is written to the profile store before
								// AUTOTIMER_USE_CHANGED is sent, so listeners reading the store
								// see the new state.
								PreferenceProfiles.getInstance(getActivity())
										.putBoolean("check_autotimer", (Boolean)newValue);

								EpgManager.getInstance(getActivity())
										.notifyListeners("AUTOTIMER_USE_CHANGED",
												null);
								
								return true;
							}
						});
			}
	
			EpgManager.fixPreferenceClick(findPreference("timer_before"));
			EpgManager.fixPreferenceClick(findPreference("timer_after"));
			

			// timer_before and timer_after gain the shared summary listener.
			setupPreference(findPreference("timer_before"));			
			setupPreference(findPreference("timer_after"));		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Recording and movie list settings: a directory change queues a timer flag refresh, the HQ
	 * cover switch clears or reloads covers, and buttons open the tag and recording path editors.
	 */
	public static class MovieFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_movie);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.tab_movies2);
			

			Preference moviedir = findPreference("edittext_movie_dir");
			if (moviedir != null) {
				// Set the summary to reflect the new value.
				moviedir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
					
						// Each change of the movie directory queues a TimerFlagAction at
						// NORMAL_BEFORE priority before the summary is updated.
						TaskManager.getInstance(getActivity()).addTask(new TimerFlagAction("Location Update", TaskPriority.NORMAL_BEFORE, false, null, false));

						String stringValue = newValue.toString();

						EpgManager.fixPreferenceClick(preference);
						
						if (preference instanceof ListPreference) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference
									.findIndexOfValue(stringValue);

							// Set the summary to reflect the new value.
							preference
									.setSummary(index >= 0 ? listPreference
											.getEntries()[index] : null);

						} else if (preference instanceof TimePreference) {
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis((Long)newValue);
							preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
						} else {
							preference.setSummary(stringValue);
						}

						return true;
					}
				});

				SettingsActivity.initSummary(moviedir);
			}
			
			Preference checkhq = findPreference("check_use_cover_hq");
			if (checkhq != null) {
				checkhq.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						
						// Switching HQ covers on returns true at once, so the framework stores
						// true before the user answers. Yes clears the cover data and queues a
						// background cover update; No writes false and unchecks the switch or
						// checkbox by hand to undo the stored true. Switching it off deletes every
						// row of the cover table and sends MOVIE_DATA_AVAILABLE.
						if ((Boolean) newValue) {

							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
									getActivity(), EpgManager.getInstance(getActivity()).getProgressTheme());
							builder.setTitle(R.string.coverupdate_title);
							builder.setMessage(R.string.coverupdate_msg);

							builder.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											EpgManager.getInstance(getActivity()).database.clearCovers();
											
											TaskManager.getInstance(getActivity()).addTask(new CoverUpdateTask("Cover Update", TaskPriority.BACKGROUND));
										}
									});

							builder.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											PreferenceProfiles.getInstance().putBoolean("check_use_cover_hq", false);

											if (preference instanceof SwitchPreference) {
												SwitchPreference dlg = (SwitchPreference)preference;
												dlg.setChecked(false);
											} else if (preference instanceof CheckBoxPreference) {
												CheckBoxPreference dlg = (CheckBoxPreference)preference;
												dlg.setChecked(false);
											}
										}
									});

							android.app.AlertDialog alert = builder.create();

							try {
								alert.show();
							} catch (Exception e) {

							}
						} else {
							EpgManager.getInstance(getActivity()).database.database.delete("cover", null,
							null);
							EpgManager.getInstance(getActivity()).notifyListeners("MOVIE_DATA_AVAILABLE", null);
							
						}
						
						return true;
					}
				});
			}
	
			// These keys have no custom listener at this point, so each gains the shared summary
			// listener.
			setupPreference(findPreference("edittext_movie_dir"));
			setupPreference(findPreference("edittext_trash_dir"));
			setupPreference(findPreference("movie_sort"));
			setupPreference(findPreference("movie_freespace"));
			setupPreference(findPreference("movie_skip_short"));
			setupPreference(findPreference("movie_skip_long"));
		
			EpgManager.fixPreferenceClick(findPreference("edittext_movie_dir"));
			 

			Preference autoupdatedirs = findPreference("check_autoupdatedirs");
			if (autoupdatedirs != null) {
				autoupdatedirs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Switching automatic directory updates on only shows an information
						// dialog, posted to the UI thread, and a failure to post it is logged;
						// switching off does nothing extra.
						if ((Boolean) newValue) {

							final AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity(), EpgManager.getInstance(getActivity()).getDialogTheme());
							builder.setTitle(R.string.autoupdate_dirs);
							builder.setMessage(R.string.autoupdate_dirs_msg);

							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int arg1) {

											dialog.dismiss();
										}
									});

							try {

								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {

										builder.create().show();
									}
								});
							} catch (Exception e) {
								EpgManager.logError("Exception", e);
							}
						}
						
						return true;
					}
				});
			}
			

			Preference tageditor = findPreference("button_edit_tags");
			if (tageditor != null) {
				tageditor
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


							@Override
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							public boolean onPreferenceClick(Preference preference) {

								// Opens the tag editor bound to this activity; returning false
								// leaves the click unhandled for the framework.
								FragmentManager fm = getFragmentManager();
								TagEditorDialog dlg = new TagEditorDialog();
								dlg.activity = getActivity();
								dlg.show(fm, "fragment_tag_editor");
								return false;


							}
						});
			}
			
			tageditor = findPreference("button_recording_paths");
			if (tageditor != null) {
				tageditor
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


							@Override
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							public boolean onPreferenceClick(Preference preference) {

								FragmentManager fm = getFragmentManager();
								// Opens the recording path editor bound to this activity, in the
								// same way.
								RecordingPathDialogFragment dlg = new RecordingPathDialogFragment();
								dlg.activity = getActivity();
								dlg.show(fm, "fragment_recordingpath_dialog");
								return false;


							}
						});
			}
			
			
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Magazine view sizes; font, height and width only get the shared summary listener.
	 */
	public static class MagazineFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_magazine);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.magazine);
			

			setupPreference(findPreference("magazine_font"));
			setupPreference(findPreference("magazine_height"));
			setupPreference(findPreference("magazine_width"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Picon settings: a button starts the picon update dialog, another opens the wizard in picon
	 * mode, and the picon directory, click actions and FTP fields show summaries.
	 */
	public static class PiconFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_picon);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.picons_title);
			

			Preference updatepicons = findPreference("button_updatepicons");
			if (updatepicons != null) {
				updatepicons
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


							@Override
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							public boolean onPreferenceClick(Preference preference) {

								// Starting an update turns check_usepicons on if it was off. When
								// FTP is disabled and download_picons is false, only a notice is
								// shown; otherwise UpdatePiconsDialog opens. Example: ftp_disabled
								// true with download_picons at its default true still opens the
								// dialog.
								if (!PreferenceProfiles.getInstance(getActivity())
										.getBoolean("check_usepicons", false)) {
									PreferenceProfiles
											.getInstance(
													getActivity())
											.putBoolean(
													"check_usepicons", true);
								}

								Boolean ftpDisabled = PreferenceProfiles.getInstance(getActivity())
										.getBoolean("ftp_disabled", false);
								
								if (ftpDisabled && !PreferenceProfiles.getInstance(getActivity())
										.getBoolean("download_picons", true)) {
									android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
											getActivity(), EpgManager.getInstance(getActivity()).getProgressTheme());
									builder.setMessage(getResources().getText(
											R.string.picons_ftp_disabled));
									builder.setNeutralButton(R.string.ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int arg1) {
													dialog.dismiss();
												}
											});

									builder.show();
								} else {
									FragmentManager fm = getFragmentManager();
									UpdatePiconsDialog dlg = new UpdatePiconsDialog();
									dlg.activity = getActivity();
									try {
										dlg.show(fm, "fragment_piconupdate_dialog");
									} catch (Exception e) {

									}
								}
								return false;

							}

						});
			}

			
			Preference wizards = findPreference("button_playerpicons");
			if (wizards != null) {
				wizards.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {

								// Opens the wizard in profile and picon mode, with neither a new
								// profile nor streaming mode.
								Intent intent = new Intent(getActivity(), ((SettingsActivity)getActivity()).getWizardClass());
								intent.putExtra("Settings", true);
								intent.putExtra("NewProfile", false);
								intent.putExtra("ProfileMode", true);
								intent.putExtra("StreamMode", false);
								intent.putExtra("PiconMode", true);

								startActivity(intent);
								return true;
							}
						});
			}

			setupPreference(findPreference("edittext_picon_dir"));
			setupPreference(findPreference("picon_short_click"));
			setupPreference(findPreference("picon_long_click"));
			setupPreference(findPreference("edittext_user_ftp"));
			setupPreference(findPreference("edittext_host_ftp"));
			setupPreference(findPreference("edittext_portftp"));

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Connection, language and maintenance settings, edited against the active profile's data
	 * store on API 26 and later. Several listeners copy a changed internal host, port or password
	 * into related fields that are still empty or at a default value, then recreate the activity
	 * so the screen shows the copies.
	 */
	public static class AdminFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The connection fields show and save the active profile's values
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				getPreferenceManager().setPreferenceDataStore(PreferenceProfiles.getInstance(getActivity()).getDataStore());
			// The data store is set before the resource is inflated so the inflated preferences
			// read and write through it; below API 26 they use the manager's shared preferences.
			addPreferencesFromResource(R.xml.pref_admin);
			setHasOptionsMenu(true);		

			SettingsActivity.title = this.getString(R.string.admin_title);
			
			Preference language = findPreference("language_id");		
			if (language != null) {
				// Set the summary to reflect the new value.
				language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The language is stored directly and time_format is set to match it: "pt"
						// gets "6", "de", "it", "fr", "pl" and "es" get "0", and every other value
						// gets "1". The restart question is then asked in the chosen language,
						// with yes restarting the app. Returning false keeps the framework from
						// storing the value; the summary is still updated by hand below.
						PreferenceProfiles.getInstance().putString("language_id", (String)newValue);

						String title;
						String msg;
						String yes;
						String no;
						
						if ("de".equals((String) newValue)) {
							PreferenceProfiles.getInstance().putString(
									"time_format", "0");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_de);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_de);
							yes = AdminFragment.this.getString(R.string.yes_de);
							no = AdminFragment.this.getString(R.string.no_de);
						} else if ("it".equals((String) newValue)) {
							PreferenceProfiles.getInstance().putString(
									"time_format", "0");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_it);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_it);
							yes = AdminFragment.this.getString(R.string.yes_it);
							no = AdminFragment.this.getString(R.string.no_it);
						} else if ("fr".equals((String) newValue)) {
							PreferenceProfiles.getInstance().putString(
									"time_format", "0");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_fr);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_fr);
							yes = AdminFragment.this.getString(R.string.yes_fr);
							no = AdminFragment.this.getString(R.string.no_fr);
						} else if ("pt".equals((String) newValue)) {
							PreferenceProfiles.getInstance().putString(
									"time_format", "6");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_pt);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_pt);
							yes = AdminFragment.this.getString(R.string.yes_pt);
							no = AdminFragment.this.getString(R.string.no_pt);
						} else if ("pl".equals((String) newValue)) {
							PreferenceProfiles.getInstance().putString(
									"time_format", "0");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_pl);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_pl);
							yes = AdminFragment.this.getString(R.string.yes_pl);
							no = AdminFragment.this.getString(R.string.no_pl);
						} else if ("es".equals((String) newValue)) {
							PreferenceProfiles.getInstance().putString(
									"time_format", "0");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_es);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_es);
							yes = AdminFragment.this.getString(R.string.yes_es);
							no = AdminFragment.this.getString(R.string.no_es);
						} else {
							PreferenceProfiles.getInstance().putString(
									"time_format", "1");
							
							title = AdminFragment.this.getString(R.string.app_restart_title_en);
							msg = AdminFragment.this.getString(R.string.app_restart_msg_en);
							yes = AdminFragment.this.getString(R.string.yes_en);
							no = AdminFragment.this.getString(R.string.no_en);
						}
						
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								getActivity(), EpgManager.getInstance(getActivity()).getProgressTheme());
						builder.setTitle(title);
						builder.setMessage(msg);
						builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								EpgManager.restartApp(getActivity());
							}
						});

						builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						android.app.AlertDialog alert = builder.create();
						alert.show();
										
						String stringValue = newValue.toString();

						EpgManager.fixPreferenceClick(preference);
						
						if (preference instanceof ListPreference) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference
									.findIndexOfValue(stringValue);

							// Set the summary to reflect the new value.
							preference
									.setSummary(index >= 0 ? listPreference
											.getEntries()[index] : null);

						} else if (preference instanceof TimePreference) {
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis((Long)newValue);
							preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
						} else {
							preference.setSummary(stringValue);
						}

						return false;
				
					}
				});

				SettingsActivity.initSummary(language);
			}	

			
			Preference timeFormat = findPreference("time_format");		
			if (timeFormat != null) {
				timeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// TIME_FORMAT_CHANGED is broadcast at once; answering yes to the restart
						// question ends the process with System.exit(0), and no leaves the app
						// running. Returning true lets the framework store the new format.
						EpgManager.getInstance(getActivity()).notifyListeners("TIME_FORMAT_CHANGED", newValue);
						
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								getActivity(), EpgManager.getInstance(getActivity()).getProgressTheme());
						builder.setTitle(R.string.app_restart_title);
						builder.setMessage(R.string.app_restart_msg);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								System.exit(0);
							}
						});

						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						android.app.AlertDialog alert = builder.create();
						try {
							alert.show();
						} catch (Exception e) {
									
						}

						

						String stringValue = newValue.toString();

						EpgManager.fixPreferenceClick(preference);
						
						if (preference instanceof ListPreference) {
							ListPreference listPreference = (ListPreference) preference;
							int index = listPreference
									.findIndexOfValue(stringValue);

							// Set the summary to reflect the new value.
							preference
									.setSummary(index >= 0 ? listPreference
											.getEntries()[index] : null);

						} else if (preference instanceof TimePreference) {
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis((Long)newValue);
							preference.setSummary(EpgDatabase.getLocalTimeFormat().format(cal.getTime()));
						} else {
							preference.setSummary(stringValue);
						}

						return true;
					}
				});

				SettingsActivity.initSummary(timeFormat);
			}	

			
			
			Preference button = findPreference("button_delete_data");
			if (button != null) {			
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {					
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public boolean onPreferenceClick(Preference preference) {
						// Opens the data deletion dialog bound to this activity.
						FragmentManager fm = getFragmentManager();
						DeleteDataDialog dlg = new DeleteDataDialog();
						dlg.activity = getActivity();
						dlg.show(fm, "fragment_datadelete_dialog");
						return false;
					}
				});
			}
			
			button = findPreference("button_restore");
			if (button != null) {			
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {					
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public boolean onPreferenceClick(Preference preference) {
						EpgManager.getInstance(getActivity()).importData(getActivity(), true);						
						return false;
					}
				});
			}
			
			button = findPreference("button_backup");
			if (button != null) {			
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {					
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public boolean onPreferenceClick(Preference preference) {

						// Opens the backup dialog in backup mode with no result shown afterwards;
						// any error while showing it is ignored.
						BackupRestoreDialog dlg = new BackupRestoreDialog();
						dlg.backupMode = true;
						dlg.showResult = false;
						dlg.setActivity(getActivity());
						try { 
						dlg.show(getActivity().getFragmentManager(), "fragment_import_export");
						} catch (Exception e) {
							
						}
						return false;
					}
				});
			}
			
			button = findPreference("button_androidtv");
			if (button != null) {			
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {					
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public boolean onPreferenceClick(Preference preference) {
						// Opens the Android TV wizard as a run started from the settings.
						Intent intent = new Intent(getActivity(), WizardActivityTV.class);
						intent.putExtra("Settings", true);

						startActivity(intent);
						return true;
					}
				});
			}
			
			button = findPreference("button_checkconnection");
			if (button != null) {
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// A progress dialog is shown first and handed to the connection check
							// task, which closes it when the check ends. ConnectionCheckTask is an
							// inner class, so it is created through the activity instance.
							final SettingsActivity activity = (SettingsActivity)getActivity();

							ProgressDialog dialog = null;
							dialog = ProgressDialog.show(activity, activity
									.getString(R.string.please_wait), activity
									.getString(R.string.check_connection));

							activity.new ConnectionCheckTask(activity, dialog).execute(new String[] { });

							return true;
						}
					});
			}

			button = findPreference("button_wizard");
			if (button != null) {			
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {					
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(), ((SettingsActivity)getActivity()).getWizardClass());
						intent.putExtra("Settings", true);

						startActivity(intent);
						return true;
					}
				});
			}
			
			Preference check_https = findPreference("check_https_internal");
			if (check_https != null) {
				check_https.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Switching HTTPS on moves the internal port from "80" to "443", and
						// switching it off moves "443" back to "80"; any other port is left alone.
						// The activity is recreated only when a port changed, so the port field
						// shows the new value.
						if (newValue.equals(true)) {
							if ("80".equals(PreferenceProfiles.getInstance().getString("edittext_port_internal", "80"))) {
								PreferenceProfiles.getInstance().putString("edittext_port_internal", "443");
								getActivity().recreate();
							}
						} else {
							if ("443".equals(PreferenceProfiles.getInstance().getString("edittext_port_internal", "443"))) {
								PreferenceProfiles.getInstance().putString("edittext_port_internal", "80");
								getActivity().recreate();
							}
						}
					
						return true;
					}
				});
			}
			
			if (check_https != null) {
				Preference host_external = findPreference("edittext_host_internal");
				host_external.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						boolean reboot = false;

						String host = PreferenceProfiles.getInstance().getString("edittext_host_external", "");
						if (host.length() == 0) {
							host = (String)newValue;
							if (host != null) {
								host = host.replace("http://", "").replace("https://", "");
							}

							PreferenceProfiles.getInstance().putString("edittext_host_external", host);
							reboot = true;
						}
						
						host = PreferenceProfiles.getInstance().getString("edittext_host_ftp", "");
						if (host.length() == 0) {
							PreferenceProfiles.getInstance().putString("edittext_host_ftp", (String)newValue);
							reboot = true;
						}							

						host = PreferenceProfiles.getInstance().getString("edittext_host_streaming", "");
						if (host.length() == 0) {
							host = (String)newValue;
							if (host != null) {
								host = host.replace("http://", "").replace("https://", "");
							}
							
							PreferenceProfiles.getInstance().putString("edittext_host_streaming", host);
							reboot = true;
						}							
						
						if (reboot)
							getActivity().recreate();

						
						return true;
					}
				});
			}
	
			Preference port_external = findPreference("edittext_port_internal");
			if (port_external != null) {
				port_external.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						
						// The movie streaming port follows a new internal port only while it is
						// still "80" and HTTPS is off; the activity is then recreated to show it.
						String port = PreferenceProfiles.getInstance().getString("edittext_port_streaming_movie", "");
						if ("80".equals(port)) {
							if (!PreferenceProfiles.getInstance().getBoolean("check_https_internal", false)) {
								PreferenceProfiles.getInstance().putString("edittext_port_streaming_movie", (String)newValue);
								getActivity().recreate();
							}
						}						
						
						return true;
					}
				});
			}

			Preference pwd_external = findPreference("edittext_password_internal");
			if (pwd_external != null) {
				pwd_external.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// A new internal password is copied into the external and FTP password
						// fields when they are still empty, and the activity is recreated if
						// either was filled.
						boolean reboot = false;
						
						String pwd = PreferenceProfiles.getInstance().getString("edittext_password_external", "");
						if (pwd.length() == 0) {
							PreferenceProfiles.getInstance().putString("edittext_password_external", (String)newValue);
							reboot = true;
						}
						
						pwd = PreferenceProfiles.getInstance().getString("edittext_password_ftp", "");
						if (pwd.length() == 0) {
							PreferenceProfiles.getInstance().putString("edittext_password_ftp", (String)newValue);
							reboot = true;
						}							
						
						if (reboot)
							getActivity().recreate();

						return true;
					}
				});
			}
			
			Preference check_dataupdate = findPreference("check_dataupdate");
			if (check_dataupdate != null) {
				check_dataupdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						
						// Toggling data updates broadcasts ALARM_CHANGED_CHECK with the new state.
						EpgManager.getInstance(getActivity()).notifyListeners("ALARM_CHANGED_CHECK", newValue);
						
						return true;
					}
				});
			}
			
			// language_id and time_format already carry custom listeners and are only logged;
			// number_tuners gains the shared one.
			setupPreference(findPreference("language_id"));
			setupPreference(findPreference("time_format"));
			setupPreference(findPreference("number_tuners"));
	
		
			EpgManager.fixPreferenceClick(findPreference("language_id"));
			EpgManager.fixPreferenceClick(findPreference("time_format"));

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Checks the connection off the UI thread and reports the outcome in a dialog; the success
	 * field carries the result from the background step to the UI step.
	 */
	public final class ConnectionCheckTask extends AsyncTask<Object, Object, Object> {
		private final SettingsActivity activity;
		private boolean success = false;
		private final DialogInterface progressDialog;

		public ConnectionCheckTask(SettingsActivity activity, DialogInterface progressDialog) {
			this.activity = activity;
			this.progressDialog = progressDialog;			
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Success needs a non-null fetch result and then a passing directory check; the
			// directory check runs only when the fetch succeeded.
			success = DeviceClient.getInstance().fetch()!=null;

			if (success) {
				success = DeviceClient.getInstance().checkHddDirectories();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			  // Runs on the UI thread: the progress dialog closes first, then a non-cancelable
			  // message shows either the OK text or the error text followed by DeviceClient's
			  // result message. Its OK button is the only way to close it.
			  progressDialog.dismiss();
			  if (success) {
				  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							activity, EpgManager.getInstance(activity).getProgressTheme());
					builder.setCancelable(false);
					builder.setMessage(activity.getResources().getText(R.string.TextOK));
					builder.setNeutralButton(R.string.ok,
							new DismissOnClickListener(activity));

					builder.show();		  
			  } else {
				  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							activity, EpgManager.getInstance(activity).getProgressTheme());
					builder.setCancelable(false);
					builder.setMessage(activity.getResources().getText(R.string.TextError) + " "
							+ DeviceClient.getInstance().resultMessage);
					builder.setNeutralButton(R.string.ok,
							new DismissOnClickListenerB(activity));
					builder.show();	  
			  }					    
		}
	};
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is swapped for the one applyLanguage returns before anything else uses
		// it, so the activity's resources come from that context.
		super.attachBaseContext(EpgManager.applyLanguage(newBase));
	}
	
	/**
	 * Target of every wizard intent started from the profile, picon and admin screens; overriding
	 * this changes that target for all of them.
	 */
	protected  Class<?> getWizardClass() {
		return WizardActivityMaterial.class;
	}
}
