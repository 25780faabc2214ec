/*
 * Robolectric tests of the Android TV setup wizard and of streaming a channel to the TV. A
 * TvStandIn server on local port 6768 records what the app sends; tvWizard walks the wizard to the
 * device check, then each test presses next and waits on the AsyncTask serial executor before
 * reading what the TV holds.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dreamepg.wizardpager.pages.DeviceDiscoveryPage;
import de.zenrotec.dreamepg.wizardpager.pages.DeviceSetupPage;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.standin.TvStandIn;

/** Android TV (the admin setting's TV wizard, streaming to the TV) against the TV stand-in on 127.0.0.1:6768. */
public class AndroidTvTest extends AppTest {

    /** Das Erste HD: its reference is the query of its rtsp:// address in the box's channel list. */
    private static final String DAS_ERSTE_HD = "freq=330&bw=8&msys=dvbc&mtype=256qam&sr=6900&specinv=0&pids=0,16,17,18,20,5100,5101,5102";

    private TvStandIn tv;

    @Before
    public void startTv() throws Exception {
        // A fresh TV per test, stopped after it so the port is free for the next one.
        tv = TvStandIn.start(6768);
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    @Test
    public void theTvWizardSendsTheSettingsToTheTvThatThenPlaysAChannel() throws Exception {
        connectToBox();
        bindBillingThatOwnsPremium(); // event details are premium
        WizardActivityTV wizard = tvWizard();
        // The check page lists the entered TV as installed before next is pressed.
        assertTrue(texts(wizard).contains("Android/Fire TV\n(installed)"));
        click(wizard, R.id.mi_button_next);
        sent();
        assertTrue(wizard.isFinishing());
        Map<String, String> held = tv.getSettings();
        assertEquals("127.0.0.1", held.get("edittext_host_internal"));
        assertEquals("554", held.get("edittext_port_internal"));

        // Live TV: a channel's details offer the TV set up, which is then sent the channel
        dropSingletons();
        MainActivityPlayer main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        View pager = main.findViewById(R.id.viewpager_bouquets);
        idleUntil(() -> findShown(pager, ListView.class) != null && findShown(pager, ListView.class).getChildCount() > 0);
        ListView channels = findShown(pager, ListView.class);
        assertEquals("Das Erste HD", texts(channels).get(0));
        // a row without its programme yet ("No EPG data") opens nothing
        idleUntil(() -> texts(channels.getChildAt(0)).toString().contains("After"));
        channels.getChildAt(0).performClick();
        idle();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Stream to Android/Fire TV", menu.findItem(4000).getTitle());
        // The option is found by id 4000 and selected directly, not through a menu click.
        main.onOptionsItemSelected(menu.findItem(4000));
        idleUntil(() -> !tv.getPlayed().isEmpty());
        assertEquals("PLAY_SVC", tv.getPlayed().get(0).get("action"));
        // The TV is told to play a service, with the channel's reference as svcref.
        assertEquals(DAS_ERSTE_HD, tv.getPlayed().get(0).get("svcref"));
    }

    @Test
    public void aTvAlreadySetUpKeepsItsSettings() throws Exception {
        connectToBox();
        click(tvWizard(), R.id.mi_button_next);
        sent();
        assertNotNull(tv.getSettings());
        int requests = tv.getReceived().size();
        click(tvWizard(), R.id.mi_button_next); // its /setup now answers TRUE
        sent();
        assertEquals(requests + 2, tv.getReceived().size()); // /available and /setup, no settings
    }

    /** Settings, Administration, Android TV: the TV entered by hand (SSDP finds nothing on loopback), then checked. */
    private WizardActivityTV tvWizard() throws Exception {
        PlayerSettingsActivity settings = Robolectric.buildActivity(PlayerSettingsActivity.class).setup().get();
        SettingsTest.tap(SettingsTest.screen(settings, "Administration"), "button_androidtv");
        WizardActivityTV wizard = Robolectric.buildActivity(WizardActivityTV.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Next starts discovery; finish waits for its task before the TV is entered by hand in the
        // neutral button's dialog.
        click(wizard, R.id.mi_button_next);
        finish(DeviceDiscoveryPage.class, "discoveryTask");
        click(wizard, R.id.neutral_button_right);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextIP)).setText("127.0.0.1");
        SettingsTest.press(Dialog.BUTTON_POSITIVE);
        click(wizard, R.id.mi_button_next);
        // Next again runs the device check; the wizard comes back with its result on screen.
        finish(DeviceSetupPage.class, "checkTask");
        return wizard;
    }

    /** Waits until the settings the wizard sends (an AsyncTask on the serial executor) are sent. */
    private static void sent() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in submission order, so this countdown runs only after
        // the queued sending task; after 20 seconds the test fails.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Waits for the background task a wizard page started, then for its result on the screen. */
    private static void finish(Class<?> page, String name) throws Exception {
        idle();
        // The task sits in a static field of the page class, read by reflection with a null
        // receiver; if none was started, only idle runs.
        Field field = page.getDeclaredField(name);
        field.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(null);
        if (task != null)
            task.get(60, TimeUnit.SECONDS);
        idle();
    }
}
