/*
 * Drives the settings activity as a user would, under Robolectric: it taps headers in the list of
 * settings screens, taps preferences by key and answers their dialogs, then checks stored values
 * through PreferenceProfiles and EpgManager. The static helpers work as one path. screen picks a
 * header. tap finds a preference by key in the fragments shown and clicks it. editText, edit,
 * choose and press then act on the dialog that tap left as the latest one. Each step calls idle so
 * that posted work has run before the next assertion.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

/** Settings (drawer item 2): the screens, values per connection profile, profiles, backup and restore. */
public class SettingsTest extends AppTest {

    /**
     * Channel reference passed to buildRtspUrl. The expected URL is the active profile's host on
     * port 554, then "?", then this text unchanged.
     */
    private static final String REF = "1:0:19:283D:3FB:1:C00000:0:0:0:";

    @Test
    public void settingsListTheirScreensAndKeepAValuePerProfile() throws Exception {
        connectToBox();
        bindBillingThatOwnsPremium(); // a second profile is premium
        MainActivityPlayer main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        idle();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        // Selecting the menu item is followed by a direct call to onDrawerClosed, as after a real
        // close. Only after that call is the started intent read.
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        main.drawerToggle.onDrawerClosed(drawer);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerSettingsActivity.class.getName(), open.getComponent().getClassName());
        // Built from the intent that was actually started, so whatever it carries reaches the
        // settings activity.
        ActivityController<PlayerSettingsActivity> settings = Robolectric.buildActivity(PlayerSettingsActivity.class, open).setup();
        // The rows of the header list, in their shown order.
        assertEquals(Arrays.asList("Player", "Audio and subtitles", "Connection profiles", "EPG", "Data update",
                "Miscellaneous", "Administration"), texts(settings.get().getListView()));

        // A new profile: the profile wizard adds it and makes it the active one
        tap(screen(settings.get(), "Connection profiles"), "button_profile_new");
        // The NewProfile extra marks this wizard start as the creation of a profile. The edit path
        // at the end starts the wizard without this check.
        Intent create = shadowOf(settings.get()).getNextStartedActivity();
        assertTrue(create.getBooleanExtra("NewProfile", false));
        WizardActivityPlayer wizard = Robolectric.buildActivity(WizardActivityPlayer.class, create).setup().get();
        ((EditText) wizard.findViewById(R.id.editTextWizardProfileName)).setText("Zweitwohnung");
        // Next stores the profile. The name list grows from one entry to two, and the new name is
        // added after Default.
        wizard.findViewById(R.id.mi_button_next).performClick();
        assertEquals(Arrays.asList("Default", "Zweitwohnung"), PreferenceProfiles.getInstance(context).getProfileNames());

        // Its box host, entered in Administration, is what the player streams from
        assertEquals("", editText(screen(settings.get(), "Administration"), "edittext_host_internal"));
        edit(settings.get(), "edittext_host_internal", "127.0.0.2");
        assertEquals("rtsp://127.0.0.2:554?" + REF, EpgManager.getInstance(context).buildRtspUrl(REF));

        // Back to the default profile (edited through the profile wizard): its own host again
        tap(screen(settings.get(), "Connection profiles"), "button_profile_edit");
        // Item 0 of the profile choice dialog is Default, the first entry in the name list above.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Creating the wizard for the chosen profile is enough to make it active again; no button
        // is clicked before the URL is checked.
        Robolectric.buildActivity(WizardActivityPlayer.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
        assertEquals("rtsp://127.0.0.1:554?" + REF, EpgManager.getInstance(context).buildRtspUrl(REF));
        // screen returns from the Connection profiles screen to the headers first. The
        // Administration dialog then shows Default's own host.
        assertEquals("127.0.0.1", editText(screen(settings.get(), "Administration"), "edittext_host_internal"));
    }

    @Test
    public void aFreeUserCreatingAProfileGetsThePremiumNotice() throws Exception {
        connectToBox();
        PlayerSettingsActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup().get();
        // Without bindBillingThatOwnsPremium, the new-profile button shows the premium dialog
        // instead of starting the wizard.
        tap(screen(settings, "Connection profiles"), "button_profile_new");
        assertEquals(Arrays.asList("Premium feature", "Creating more profiles is a premium feature.", "Close"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // No activity was started and the profile list still has only Default.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(Arrays.asList("Default"), PreferenceProfiles.getInstance(context).getProfileNames());
    }

    @Test
    public void aBackupRestoredBringsBackAChangedSettingButNotPremiumAndRestartsTheApp() throws Exception {
        connectToBox();
        // The backup writes to storage, so the write permission is granted before the backup
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bindBillingThatOwnsPremium(); // the backup is made while premium
        // Starting the main screen lets the app take up the owned purchase that premium() then
        // reports. Its context is used later to reach the AlarmManager that holds the restart.
        MainActivityPlayer main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        ActivityController<PlayerSettingsActivity> settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup();
        PlayerSettingsActivity admin = screen(settings.get(), "Administration");
        // 4 is the value the restore must bring back after it is changed to 1 below.
        choose(admin, "number_tuners", "4");
        assertTrue(premium());
        tap(admin, "button_backup");
        // The Backup dialog must survive the activity being recreated; the latest dialog still has
        // that title.
        settings.recreate(); // turned while the dialog shows
        assertEquals("Backup", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        press(Dialog.BUTTON_POSITIVE); // settings and recording locations
        assertEquals("Backup saved", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        press(Dialog.BUTTON_POSITIVE);
        // settings.get() is now the recreated activity, so the Administration screen is looked up
        // again on it.
        admin = screen(settings.get(), "Administration");
        // Changed after the backup so that the restore has something to undo.
        choose(admin, "number_tuners", "1");
        PreferenceProfiles.getInstance(context).putBoolean(AdManager.PREMIUM_KEY, false); // restored on a free install

        // Two positive presses: the first picks the backup that was found, the second confirms
        // what is restored.
        tap(admin, "button_restore");
        press(Dialog.BUTTON_POSITIVE); // import the backup found
        press(Dialog.BUTTON_POSITIVE); // settings and recording locations
        assertEquals(Arrays.asList("Restore", "The backup was restored. The app restarts.", "OK"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The restart ends the process through System.exit. This manager turns that exit into a
        // SecurityException carrying the status. Its empty checkPermission allows every other
        // call, including putting the old manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() { // the restart ends the process: caught here
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(Dialog.BUTTON_POSITIVE);
            // Reached only if pressing OK returned without exiting.
            fail("the app did not restart");
        } catch (SecurityException exit) {
            // The restart exits with status 2 exactly.
            assertEquals("exit 2", exit.getMessage());
        } finally {
            // The previous manager is restored even if an assertion fails, so later tests and the
            // runner can exit normally.
            System.setSecurityManager(before);
        }
        // Before exiting, the app scheduled an alarm whose PendingIntent opens MainActivityPlayer
        // again.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivityPlayer.class.getName(), restart.getComponent().getClassName());
        // Dropping the singletons makes PreferenceProfiles read from storage again, as a new
        // process would. The value 4 from the backup is back, while premium stays false as it was
        // set before the restore.
        dropSingletons();
        assertEquals(4, PreferenceProfiles.getInstance(context).getInt("number_tuners", 0));
        assertFalse(premium());
    }

    /** Taps the header of a settings screen (from the screen shown: back to the headers first). */
    static PlayerSettingsActivity screen(PlayerSettingsActivity settings, String title) {
        // While a screen's fragment is shown the header list is not, so one back press returns to
        // the headers. This handles a single level only.
        if (!settings.getListView().isShown())
            settings.onBackPressed();
        ListView headers = settings.getListView();
        // Headers are matched by their titles, resolved with the activity's resources, and clicked
        // by position.
        for (int i = 0; i < headers.getAdapter().getCount(); i++)
            if (title.equals(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(settings.getResources()))) {
                shadowOf(headers).performItemClick(i);
                idle();
                return settings;
            }
        throw new AssertionError("no screen " + title);
    }

    /** Taps a preference of the screen shown. */
    static Preference tap(PreferenceActivity activity, String key) {
        // Every fragment in the manager is searched, and each is cast to PreferenceFragment.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            PreferenceScreen screen = ((PreferenceFragment) fragment).getPreferenceScreen();
            // The root adapter lists the screen's preferences flattened, so keys inside categories
            // are found too.
            ListAdapter items = screen.getRootAdapter();
            for (int i = 0; i < items.getCount(); i++)
                if (key.equals(((Preference) items.getItem(i)).getKey())) {
                    // The parent and view are null because the screen looks up the clicked item by
                    // position in its root adapter.
                    screen.onItemClick(null, null, i, 0);
                    idle();
                    // Returns the clicked preference, so a caller can inspect it.
                    return (Preference) items.getItem(i);
                }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The text a text preference shows in its dialog (the dialog is then cancelled). */
    private static String editText(PreferenceActivity activity, String key) {
        // Reads the text the dialog shows, then cancels with the negative button so the stored
        // value stays unchanged.
        tap(activity, key);
        String text = ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).getText().toString();
        press(Dialog.BUTTON_NEGATIVE);
        return text;
    }

    /**
     * Opens the text dialog for key, replaces its text and confirms with the positive button,
     * which stores the value.
     */
    private static void edit(PreferenceActivity activity, String key, String text) {
        tap(activity, key);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
        press(Dialog.BUTTON_POSITIVE);
    }

    private static void choose(PreferenceActivity activity, String key, String entry) {
        tap(activity, key);
        // The entry is found by its shown label (for example "4"), not by its stored value.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = texts(list);
        shadowOf(list).performItemClick(entries.indexOf(entry));
        idle();
    }

    /** Presses a button of the dialog shown. */
    static void press(int which) {
        // Acts on whichever dialog Robolectric recorded last, so it must be called right after the
        // dialog in question opens.
        press(ShadowDialog.getLatestDialog(), which);
    }
}
