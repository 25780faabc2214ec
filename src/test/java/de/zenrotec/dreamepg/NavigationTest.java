/*
 * Each test starts the main activity connected to the box and waits for the live TV list. It then
 * drives the screen through drawer taps, back presses, toolbar actions and dialogs. It checks
 * which fragment MainActivity.currentFragment holds and which intents were started. The field main
 * holds the running test's activity. Dialogs are found as the latest one shown whose texts contain
 * a given string, and the options menu is rebuilt on demand to read its visible titles.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.favorites.FavoritesFragment;
import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dvbc.player.R;

/** The main screen's navigation: drawer, back, event actions, About and the debug dialog. */
public class NavigationTest extends AppTest {

    private MainActivityPlayer main;

    private void startConnected() throws Exception {
        connectToBox();
        saveBoxProgrammes("Favoriten"); // now/next of the first page, as an EPG update leaves them
        main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        // The result of this wait is not asserted; it only lets the bouquet list load before the
        // test goes on.
        idleUntil(() -> texts(main).contains("ZDF HD"));
    }

    /** Taps the drawer item, then idles: the screen it opens is shown. */
    private void tapDrawer(int itemId) {
        tapDrawer(main, itemId);
        idle();
    }

    /** Titles of the toolbar actions the screen shows now. */
    private List<String> actions() {
        // A fresh RoboMenu filled by onCreateOptionsMenu gives the actions of the fragment shown
        // now, independent of any menu built earlier.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                titles.add(item.getTitle().toString());
        }
        return titles;
    }

    private static Dialog dialogShowing(String text) throws InterruptedException {
        // The result of idleUntil is ignored, so the assert below is what fails when no such
        // dialog appears.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(text));
        return dialog;
    }

    @Test
    public void drawerOpensFavouritesAndSettingsAndBackReturnsToLiveTv() throws Exception {
        startConnected();

        tapDrawer(R.id.drawer_favorites);
        assertTrue(MainActivity.currentFragment instanceof FavoritesFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Favourites", "Das Erste HD")));
        // Back from favourites returns to the bouquet fragment instead of closing the app.
        main.onBackPressed();
        idle();
        assertTrue(MainActivity.currentFragment instanceof BouquetFragment);
        assertTrue(texts(main).contains("ZDF HD"));

        tapDrawer(R.id.drawer_settings);
        // Settings is its own activity, so the fragment stays the bouquet one, and the next back
        // finishes the main activity.
        assertEquals(PlayerSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.currentFragment instanceof BouquetFragment);

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackMailsTheVersionAndHelpOpensTheHelpLink() throws Exception {
        startConnected();

        tapDrawer(R.id.drawer_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.help_link), help.getDataString());

        tapDrawer(R.id.drawer_feedback);
        Dialog contact = dialogShowing(main.getString(R.string.contact_support_title));
        // sending without a message asks for one, then offers the form again
        contact.findViewById(android.R.id.button1).performClick();
        // The prompt's confirm button reopens the form, and no mail activity is started.
        dialogShowing("Please enter a message first.").findViewById(android.R.id.button1).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        contact = dialogShowing(main.getString(R.string.contact_support_title));
        ((EditText) contact.findViewById(R.id.editTextSupportText)).setText("No picture on ZDF HD");
        contact.findViewById(android.R.id.button1).performClick();
        idle();
        // The started activity carries the mail intent as its EXTRA_INTENT, as a chooser does, so
        // the checks read that inner intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject holds the app name and version; the body starts with the typed message.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("DVB-C Player 2.0"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("No picture on ZDF HD"));
    }

    @Test
    public void eventActionsOfTheDetailsAndBack() throws Exception {
        bindBillingThatOwnsPremium(); // details are premium
        startConnected();
        ListView channels = findShown(MainActivity.currentFragment.getView(), ListView.class);
        // a row without its programme yet ("No EPG data") opens nothing
        idleUntil(() -> texts(channels.getChildAt(0)).toString().contains("After"));
        channels.getChildAt(0).performClick();
        idle();
        assertTrue(MainActivity.currentFragment instanceof EventDetailFragment);
        assertEquals(Arrays.asList("Play", "Channel EPG", "Stream to Android TV"), actions());

        shadowOf(main).clickMenuItem(R.id.menu_stream_svc);
        // The player is started after background work, so this waits until an activity start is
        // recorded.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PlayerVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_stream_androidtv);
        assertEquals(WizardActivityTV.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Channel EPG replaces the details with the channel's EPG list. Two backs then step
        // through the details to live TV.
        shadowOf(main).clickMenuItem(R.id.menu_list_svc);
        idle();
        assertTrue(MainActivity.currentFragment instanceof SingleEpgFragment);

        main.onBackPressed();
        idle();
        assertTrue(MainActivity.currentFragment instanceof EventDetailFragment);
        main.onBackPressed();
        idle();
        assertTrue(MainActivity.currentFragment instanceof BouquetFragment);
        // Back on live TV the drawer icon shows again, and the activity stays open because the
        // second back only left the details.
        assertTrue(main.drawerToggle.isDrawerIndicatorEnabled());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndLicencesAndFiveTapsBringTheDebugDialog() throws Exception {
        startConnected();
        assertFalse(actions().contains("Debug"));

        shadowOf(main).clickMenuItem(R.id.menu_about);
        // The About dialog shows the version name with the version code in brackets.
        Dialog about = dialogShowing("2.0 (20)");
        // Five taps on the version text switch debug mode on, which adds the Debug action checked
        // below.
        for (int i = 0; i < 5; i++)
            about.findViewById(R.id.textViewVersion).performClick();
        about.findViewById(android.R.id.button3).performClick(); // Licences
        dialogShowing("Notices");

        assertTrue(actions().contains("Debug"));
        shadowOf(main).clickMenuItem(R.id.menu_debug);
        dialogShowing("Write log to file");
    }

    /** Debug mode is a static flag of the process: later tests start without it. */
    @After
    public void debugOff() throws Exception {
        Field debugMode = EpgManager.class.getDeclaredField("debugMode");
        // getDeclaredField with setAccessible lets the test write the field whatever its
        // visibility; the target is null because the field is static.
        debugMode.setAccessible(true);
        debugMode.set(null, false);
    }
}
