/*
 * Player flavour of the settings screen: it loads the player headers and accepts the player's
 * fragment classes. It also names WizardActivityPlayer as the wizard that fragments launch through
 * getWizardClass. The nested fragments inflate XML screens, wire click or change listeners, and
 * some set the shared static SettingsActivity.title. Audio migrates an int "resampler" value to a
 * string, and decoder opens the settings dialog, the stream profile editor and a Chromecast reset.
 * Profiles gates new ones behind premium, admin opens the TV wizard, and misc queues a bouquet
 * update when max_services changes.
 */
package de.zenrotec.dreamepg;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.chromecast.ChromecastManager;
import de.zenrotec.dreamepg.dialog.SettingsDialog;
import de.zenrotec.dreamepg.tasks.BouquetsChangedTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public class PlayerSettingsActivity extends SettingsActivity {

    @Override
    protected boolean isValidFragment(final String fragment) {
        // Fragment class names rejected here and by the base class cannot be opened by this
        // PreferenceActivity, so each nested fragment has to be listed.
        return super.isValidFragment(fragment) ||
                DecoderPreferenceFragment.class.getName().equals(fragment) ||
                PlayerSettingsActivity.ProfileSettingsFragment.class.getName().equals(fragment) ||
                PlayerAdminPreferenceFragment.class.getName().equals(fragment) ||
                PlayerSettingsActivity.ProfileSettingsFragment.class.getName().equals(fragment) ||
                PlayerMiscPreferenceFragment.class.getName().equals(fragment) ||
                AudioPreferenceFragment.class.getName().equals(fragment);
    }

    @Override
    public void onBuildHeaders(final List<Header> target) {
        // The player's screens and the shared ones its update and widgets use
        loadHeadersFromResource(R.xml.pref_headers_player, target);
    }

    @Override
    protected final Class<?> getWizardClass() {
        // Fragments cast their activity to SettingsActivity and call this to choose which wizard
        // to start.
        return WizardActivityPlayer.class;
    }

    public static class AudioPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The migration runs before the preferences are inflated and set up; any exception
            // leaves the stored value unchanged and the screen still loads.
            try {
                // -999 stands for "no int stored"; a stored int, say 2, is removed and written
                // back as "2".
                final Integer i = PreferenceProfiles.getInstance().getInt("resampler", -999);
                if (i != -999) {
                    PreferenceProfiles.getInstance().remove("resampler");
                    PreferenceProfiles.getInstance().putString("resampler", String.valueOf(i));
                }
            } catch (final Exception e) {
            }

            addPreferencesFromResource(R.xml.pref_audio);
            setHasOptionsMenu(true);

            // Static and shared by all settings fragments, so the screen created last sets the
            // title.
            SettingsActivity.title = getString(R.string.tab_audio);

            setupPreference(findPreference("default_vol"));
            setupPreference(findPreference("default_audio"));
            setupPreference(findPreference("subtitle_color"));
            setupPreference(findPreference("subtitle_size"));
            setupPreference(findPreference("audio_device"));
            setupPreference(findPreference("resampler"));
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home starts SettingsActivity instead of finishing this one; returning true marks
                // the item handled. The decoder and misc screens do the same.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows decoder preferences only.
     */
    public static class DecoderPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_decoder);
            setHasOptionsMenu(true);

            SettingsActivity.title = getString(R.string.tab_decoder);

            // Each button is wired only if the decoder screen contains it.
            final Preference pref = findPreference("button_decoder");
            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // The dialog gets the activity through its field before show; an exception
                        // while showing is ignored.
                        final FragmentManager fm = getFragmentManager();
                        final SettingsDialog dialogFragment = new SettingsDialog();
                        try {
                            dialogFragment.activity = getActivity();
                            dialogFragment.show(fm, "fragment_settings_dialog");
                        } catch (final Exception ex) {
                        }
                        // Returning false leaves the click unhandled, so the preference's default
                        // click behaviour still runs.
                        return false;
                    }
                });
            }

            final Preference pref2 = findPreference("button_stream");
            if (pref2 != null) {
                pref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {

                        final List<String> profiles = PreferenceProfiles.getInstance(getActivity()).getProfileNamesWithActive(false);

                        final android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(getActivity(),
                                EpgManager.getInstance((Context) getActivity()).getDialogTheme());

                        builderSingle.setTitle(R.string.choose_profile_edit);

                        // With exactly one profile the editor opens for index 0 at once, without a
                        // choice dialog.
                        if (profiles.size() == 1) {
                            startProfileEditor(0);
                            return true;
                        }

                        // The picked list index maps back to a profile key in startProfileEditor;
                        // for example, picking the second name passes 1 to getProfileKeyAt.
                        builderSingle.setItems(profiles.toArray(new CharSequence[profiles.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                startProfileEditor(which);
                            }
                        });
                        // A positive button labelled cancel with no listener only closes the
                        // dialog.
                        builderSingle.setPositiveButton(R.string.cancel, null);
                        builderSingle.create().show();

                        return true;
                    }

                    private void startProfileEditor(final int profile) {
                        // Opens the activity's wizard in stream-editing mode for an existing
                        // profile, identified by the key at that list position.
                        final Intent i = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardClass());
                        i.putExtra("Settings", true);
                        i.putExtra("NewProfile", false);
                        i.putExtra("ProfileMode", true);
                        i.putExtra("StreamMode", true);
                        i.putExtra("ProfileID",
                                PreferenceProfiles.getInstance(getActivity()).getProfileKeyAt(profile));
                        startActivity(i);
                    }
                });
            }

            setupPreference(findPreference("autohide_time"));
            setupPreference(findPreference("default_bright"));
            setupPreference(findPreference("orientation"));
            setupPreference(findPreference("aspect_ratio"));

            setupPreference(findPreference("cast_quality"));

            // Clears the Chromecast singleton and tells EpgManager listeners to invalidate their
            // options menus; returning true marks the click handled.
            findPreference("use_chromecast").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    ChromecastManager.clearInstance();
                    EpgManager.getInstance((Context) getActivity()).notifyListeners("INVALIDATE_OPTIONS_MENU", null);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows connection profile preferences.
     */
    public static class ProfileSettingsFragment extends ConnectionProfilesFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The result is used without a null check, so the inherited screen must contain
            // button_profile_new.
            final Preference pref4 = findPreference("button_profile_new");
            pref4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    // isPremium is static; the getInstance call before it is made only for its
                    // effect.
                    AdManager.getInstance();
                    // Non-premium users see a notice and no wizard; the click still counts as
                    // handled.
                    if (!AdManager.isPremium()) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                EpgManager.getInstance((Context) getActivity()).getDialogTheme());
                        try {
                            builder.setTitle(R.string.only_premium_title);
                            builder.setMessage(R.string.only_premium_msg);

                            builder.setPositiveButton(R.string.close, null);
                            builder.create().show();
                        } catch (final Exception ex) {
                        }

                        return true;
                    }

                    // Premium: opens the wizard for a new profile whose ID is the current number
                    // of profile names, for example 3 when three exist.
                    final Intent i = new Intent(getActivity(), ((SettingsActivity) getActivity()).getWizardClass());
                    i.putExtra("Settings", true);
                    i.putExtra("ProfileMode", true);
                    i.putExtra("NewProfile", true);
                    i.putExtra("ProfileID",
                            PreferenceProfiles.getInstance(getActivity()).getProfileNames().size());
                    startActivity(i);

                    return true;
                }
            });
        }
    }

    public static class PlayerAdminPreferenceFragment extends AdminFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Preference pref = findPreference("button_androidtv");
            // Wired only when the screen inflated by AdminFragment contains the Android TV button.
            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // Opens the TV setup wizard in settings mode.
                        final Intent i = new Intent(getActivity(), WizardActivityTV.class);
                        i.putExtra("Settings", true);
                        startActivity(i);
                        return true;
                    }
                });
            }
        }

    }

    public static class PlayerMiscPreferenceFragment extends MiscFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            SettingsActivity.title = getString(R.string.misc_prefs);

            final Preference maxSaveWatchedPref = findPreference("max_services");
            if (maxSaveWatchedPref != null) {
                // The listener runs before the new value is saved, so the stored value read below
                // is still the old one unless replaced just before.
                maxSaveWatchedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object stringValue) {

                        try {
                            final int i = Integer.valueOf((String) stringValue);
                            // A value of 0 or less first writes the default "150", so the
                            // comparison below runs against "150".
                            if (i <= 0) {
                                PreferenceProfiles.getInstance().putString("max_services", "150");
                            }

                            final String orig = PreferenceProfiles.getInstance().getString("max_services", "150");
                            // Example: with "150" stored, a new "200" gives 200 > 0 and differs
                            // from "150", so a high-priority bouquet update task is queued; a new
                            // "150" queues nothing.
                            if (stringValue != null && !stringValue.equals(orig)) {
                                final BouquetsChangedTask btask = new BouquetsChangedTask("Bouquet update", Task.TaskPriority.HIGH, false);
                                TaskManager.getInstance(getActivity()).addTask(btask);
                            }

                        } catch (final Exception ex) {
                            // A non-numeric value such as "abc" lands here: "150" is written and
                            // no task is queued.
                            PreferenceProfiles.getInstance().putString("max_services", "150");
                        }

                        // Returning true lets the preference save the new value.
                        return true;
                    }
                });
            }

            setupPreference(findPreference("number_tuners"));
            setupPreference(findPreference("max_services"));
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
