/*
 * Drives the player against the box, whose recorded requests show what was played. A test starts
 * live TV and starts a stream from the first row. It then builds the activity or service the app
 * started, using the captured intent, and waits for the box to get the RTSP DESCRIBE of the
 * channel. Request counts taken before each step let awaitDescribe look only at newer requests.
 * The cast test registers a renderer, picks it in the cast dialog and reads libVLC's log to see
 * the stream go there. It unregisters the renderer in finally so later tests find none.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.player.VlcOptions;
import floating.window.base.ui.PlayerWindow;

/** Watching a channel in the app's own player (its channel list, decoder settings, popup window), and cast. */
public class PlayerTest extends AppTest {

    @Test
    public void streamActionOnLiveTvPlaysTheChannelFromTheBox() throws Exception {
        MainActivityPlayer main = startLiveTv();
        View row = firstRow(main);
        String first = texts(row).get(0);
        String title = ((TextView) row.findViewById(R.id.eventNameLabel)).getText().toString();
        // The movie button's work runs in the background, so awaitBackgroundWork must finish
        // before the started intent is read.
        row.findViewById(R.id.imageButtonMovie).performClick();
        awaitBackgroundWork();
        Intent stream = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerVideoActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:554?" + ref(first), stream.getDataString());

        int before = box.getRequests().size();
        PlayerVideoActivity player = Robolectric.buildActivity(PlayerVideoActivity.class, stream).setup().get();
        awaitDescribe(before, first);
        List<String> shown = texts(player);
        assertEquals(first, shown.get(0));
        // The second text ends with the running title read from the live TV row, after a space.
        assertTrue(shown.get(1), shown.get(1).endsWith(" " + title));

        // another channel from the player's channel list
        final ListView channels = (ListView) player.findViewById(R.id.listViewPlayerChannels);
        // The player's channel list fills in the background. Choosing row 1 sends a DESCRIBE for
        // that channel and puts its name first.
        assertTrue(idleUntil(() -> channels.getChildCount() > 1));
        String second = texts(channels.getChildAt(1)).get(0);
        before = box.getRequests().size();
        channels.getChildAt(1).performClick();
        awaitDescribe(before, second);
        assertEquals(second, texts(player).get(0));

        // decoder settings: a larger buffer restarts libVLC and the stream with it
        player.findViewById(R.id.buttonPlayerSettings).performClick();
        idle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) settings.findViewById(R.id.spinner_buffer)).setSelection(2);
        before = box.getRequests().size();
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // Spinner position 2 gives 3000 ms network caching in the options libVLC was last created
        // with. The DESCRIBE that follows shows the stream restarted.
        assertTrue(VlcOptions.lastOptions, VlcOptions.lastOptions.contains("--network-caching=3000"));
        awaitDescribe(before, second);

        // the popup window takes the stream over; Close in its notification closes it
        player.findViewById(R.id.buttonPlayerPopup).performClick();
        // The player finishes and hands the stream to the VideoWindow service through the intent
        // it started.
        assertTrue(player.isFinishing());
        Intent popup = nextStartedService(player, VideoWindow.class);
        before = box.getRequests().size();
        // startCommand(0, 1) delivers the captured intent with no flags and start id 1, which adds
        // exactly one PlayerWindow.
        ServiceController<VideoWindow> window = Robolectric.buildService(VideoWindow.class, popup).create().startCommand(0, 1);
        assertEquals(1, windows(window.get()));
        awaitDescribe(before, second);
        Notification notification = shadowOf(window.get()).getLastForegroundNotification();
        // The foreground notification must name a notification channel that exists.
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));
        Notification.Action close = notification.actions[0];
        assertEquals(context.getString(R.string.close_window), close.title.toString());
        // Creating the player from Close's saved intent stops the VideoWindow service, and
        // destroying the service removes its window.
        Robolectric.buildActivity(PlayerVideoActivity.class, shadowOf(close.actionIntent).getSavedIntent()).create();
        assertEquals(VideoWindow.class.getName(), shadowOf(player).getNextStoppedService().getComponent().getClassName());
        window.destroy();
        assertEquals(0, windows(window.get()));
    }

    @Test
    public void castMenuChoosesTheRendererTheNextStreamPlaysOnAndDisconnects() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class); // as Android does at the app's start
        MainActivityPlayer main = startLiveTv();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The cast action stays hidden while no renderer is known and shows after one is
        // registered.
        assertFalse(menu.findItem(R.id.menu_cast).isVisible());
        RendererItem renderer = RendererDiscoverer.register("chromecast-1", "Wohnzimmer");
        try {
            idle();
            assertTrue(menu.findItem(R.id.menu_cast).isVisible());
            AlertDialog choose = tapCast(menu);
            assertEquals(Arrays.asList(context.getString(R.string.chromecast_select), "Wohnzimmer"), texts(choose.getWindow().getDecorView()));
            choose.getListView().performItemClick(null, 0, 0);
            idle();
            // The first choice of the renderer shows the cast hint dialog over the chooser.
            assertEquals(context.getString(R.string.cast_hint_title), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
            choose = tapCast(menu); // the hint comes once
            choose.getListView().performItemClick(null, 0, 0);
            idle();
            // Choosing again leaves the chooser as the latest dialog.
            assertSame(choose, ShadowDialog.getLatestDialog());

            // Clearing logcat first means vlcLog only finds lines from the stream started below.
            new ProcessBuilder("logcat", "-c").start().waitFor();
            firstRow(main).findViewById(R.id.imageButtonMovie).performClick();
            awaitBackgroundWork();
            Robolectric.buildActivity(PlayerVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            // The chosen renderer applies to the next stream, which libVLC logs with the
            // renderer's name and id.
            assertTrue(idleUntil(() -> vlcLog().contains("casting to Wohnzimmer (chromecast-1)")));

            press(tapCast(menu), AlertDialog.BUTTON_NEGATIVE);
            // After the negative button disconnects, the reopened chooser hides that button.
            assertEquals(View.GONE, tapCast(menu).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        } finally {
            RendererDiscoverer.unregister(renderer);
            idle();
        }
    }

    /** Live TV after the app's start, with the now/next that the missing-EPG check read from the box. */
    private MainActivityPlayer startLiveTv() throws Exception {
        connectToBox();
        MainActivityPlayer main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        awaitBackgroundWork();
        return main;
    }

    private static View firstRow(MainActivityPlayer main) {
        ViewPager bouquets = (ViewPager) main.findViewById(R.id.viewpager_bouquets);
        return ((ListView) bouquets.findViewById(bouquets.getCurrentItem())).getChildAt(0); // a page's list has its number as id
    }

    private static String ref(String channel) {
        return EpgManager.getInstance().findServiceByName(channel).getServiceRef();
    }

    /** Waits until the box got the DESCRIBE of the channel's stream, after its request number from. */
    private static void awaitDescribe(int from, String channel) throws InterruptedException {
        String describe = "DESCRIBE " + ref(channel);
        // subList(from, size) keeps only requests made after the count taken before the action, so
        // an earlier DESCRIBE of the same channel cannot end the wait.
        assertTrue(describe, idleUntil(() -> box.getRequests().subList(from, box.getRequests().size()).contains(describe)));
    }

    private static AlertDialog tapCast(Menu menu) {
        menu.performIdentifierAction(R.id.menu_cast, 0);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What libVLC logged, read as the app reads it. */
    private static String vlcLog() {
        try {
            // logcat -d prints the buffer and exits, with only the VLC tag at info level or above.
            // The \A delimiter makes Scanner return the whole output as one token.
            return new Scanner(new ProcessBuilder("logcat", "-d", "VLC:I", "*:S").start().getInputStream()).useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int windows(Context service) {
        int count = 0;
        // Counts only PlayerWindow views among all views added through the service's window
        // manager, read from its Robolectric shadow.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews())
            count += view instanceof PlayerWindow ? 1 : 0;
        return count;
    }
}
