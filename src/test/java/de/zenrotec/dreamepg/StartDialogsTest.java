/*
 * Starts the main activity several times within one test and compares the titles of the dialogs
 * each start opened with string resources. Between starts the previous activity is ended and the
 * singletons are dropped, so each start sees only what was saved. The start counter and flags in
 * PreferenceProfiles are set beforehand to reach each case.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dvbc.player.R;

/** The dialogs the app shows at its start, by start counter and state. */
public class StartDialogsTest extends AppTest {

    /**
     * The current run, or null before the first start.
     */
    private ActivityController<MainActivityPlayer> app;

    /** Starts the app anew (the previous run ends); the titles of the dialogs this start shows. */
    private List<String> start() throws Exception {
        if (app != null) {
            // The old activity goes through its full lifecycle end. Its background work is awaited
            // so that writes land before the singletons are dropped and reloaded by the next
            // start.
            app.pause().stop().destroy();
            awaitBackgroundWork();
            dropSingletons();
        }
        // The list of shown dialogs only grows, so only the entries added by this start are read.
        // Each title is the first text in the dialog's view.
        int before = ShadowDialog.getShownDialogs().size();
        app = Robolectric.buildActivity(MainActivityPlayer.class).setup();
        idle();
        List<String> titles = new ArrayList<String>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(before, shown.size()))
            titles.add(texts(dialog.getWindow().getDecorView()).get(0));
        return titles;
    }

    /**
     * With no ids the result is empty, which stands for a start that shows no dialog.
     */
    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<String>();
        for (int id : ids)
            titles.add(context.getString(id));
        return titles;
    }

    private void acceptDataPolicy() {
        // Confirms the data-policy dialog fragment of the current activity. Until then, every
        // start shows it again.
        press(app.get(), "fragment_data_dialog", DialogInterface.BUTTON_POSITIVE);
    }

    private void startCount(int count) {
        // Each start adds one to this value. With 2 set, the third start after it is the fifth,
        // which is where the nag test expects the buy dialog. With 7 set, the third start is the
        // tenth, where the rate dialog is expected.
        PreferenceProfiles.getInstance(context).putInt("count", count);
    }

    @Test
    public void changeLogOnceAfterUpdateAndDataPolicyUntilAccepted() throws Exception {
        connectToBox(); // an older version's setup: its v20 mark is missing
        assertEquals(titles(R.string.changelog_full_title, R.string.datapolicy), start());
        assertEquals(titles(R.string.datapolicy), start());
        acceptDataPolicy();
        assertEquals(titles(), start());
        // Three starts counted from 0.
        assertEquals(3, PreferenceProfiles.getInstance(context).getInt("count", 0));
    }

    @Test
    public void nagForFreeUsersFromFifthStartOnce() throws Exception {
        connectToBox();
        // With v20 already set, the change log dialog does not appear.
        PreferenceProfiles.getInstance(context).putBoolean("v20", true);
        startCount(2);
        assertEquals(titles(R.string.datapolicy), start());
        acceptDataPolicy();
        assertEquals(titles(), start());
        assertEquals(titles(R.string.premium_buy_title), start());
        assertEquals(titles(), start());
        startCount(9);
        // The counter is set to 9, so this start is the tenth, and the nag dialog does not come
        // again.
        assertEquals(titles(), start());
    }

    @Test
    public void rateForPremiumUsersFromTenthStartOnce() throws Exception {
        connectToBox();
        PreferenceProfiles.getInstance(context).putBoolean("v20", true);
        bindBillingThatOwnsPremium();
        startCount(7);
        assertEquals(titles(R.string.datapolicy), start()); // premium is restored during this start
        assertEquals(titles(), start());
        assertEquals(titles(R.string.rate_title), start());
        assertEquals(titles(), start());
    }

    @Test
    public void tvModeNoteOnceOnTv() throws Exception {
        connectToBox();
        PreferenceProfiles.getInstance(context).putBoolean("v20", true);
        // The leanback feature makes the device report itself as a TV.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(titles(R.string.tvmode_title, R.string.datapolicy), start());
        assertEquals(titles(R.string.datapolicy), start());
    }
}
