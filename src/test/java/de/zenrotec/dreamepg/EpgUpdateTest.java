/*
 * Checks the EPG the app fills in after a start on Live TV. The cases are what its resume check
 * reads for the favourites, what the update data service reads for free and premium users, and how
 * cancelling from the progress notification ends that service. Each test starts the activity
 * connected to the box, compares the shown rows with the box's data file, and looks in the box's
 * request log for DESCRIBE requests made since the start. Notification 1000 carries the progress,
 * the finished text and the cancel action.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.standin.BoxData;

/** The EPG update through libVLC's log (update data, its notification, the missing-EPG check on resume). */
public class EpgUpdateTest extends AppTest {

    /**
     * Kept so the cancel test can deliver an intent to the running activity.
     */
    private ActivityController<MainActivityPlayer> liveTv;
    /**
     * Size of the box's request log before the activity starts; described only looks at requests
     * after it.
     */
    private int asked;

    @Test
    public void missingEpgOnResumeIsReadForEachFavouriteFromTheBox() throws Exception {
        MainActivityPlayer activity = startLiveTv();
        assertNowNext(activity, "Das Erste HD");
        assertNowNext(activity, "ZDF HD");
        // the check covers the channels of Favoriten only
        assertTrue(described("ZDF_neo HD"));
        assertFalse(described("DLF"));
    }

    @Test
    public void updateDataFillsNowNextOfEachBouquetButFiveChannelsEachForFreeUsers() throws Exception {
        MainActivityPlayer activity = startLiveTv();
        // The service is built with the intent that the toolbar tap started, and run with one
        // start command.
        Robolectric.buildService(BackgroundServicePlayer.class, tapUpdateData(activity)).create().startCommand(0, 1);
        awaitBackgroundWork();

        Notification done = notification();
        assertEquals(context.getString(R.string.update_complete), done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        ((ViewPager) activity.findViewById(R.id.viewpager_bouquets)).setCurrentItem(3);
        awaitBackgroundWork();
        assertNowNext(activity, "DLF");
        assertNowNext(activity, "1LIVE");
        assertTrue(described("WDR 2"));
        // a channel that ChannelNames' table does not know: matched under the id its stream reports
        ((BouquetFragment) MainActivity.currentFragment).pageController.getCurrentPage().listView.setSelection(3);
        idle();
        assertNowNext(activity, "Lokalradio");
        // Stadtkanal is the 6th channel of SD
        assertFalse(described("Stadtkanal"));
    }

    @Test
    public void aPremiumUpdateCoversEveryChannel() throws Exception {
        bindBillingThatOwnsPremium();
        MainActivityPlayer activity = startLiveTv();
        Robolectric.buildService(BackgroundServicePlayer.class, tapUpdateData(activity)).create().startCommand(0, 1);
        awaitBackgroundWork();
        assertEquals("OK", PreferenceProfiles.getInstance(context).getString("updateStatus", ""));
        assertTrue(described("Stadtkanal"));
    }

    @Test
    public void cancelInTheProgressNotificationStopsTheUpdate() throws Exception {
        MainActivityPlayer activity = startLiveTv();
        Robolectric.buildService(BackgroundServicePlayer.class, tapUpdateData(activity)).create().startCommand(0, 1);
        Notification progress;
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms, for at most 30 s, until progress above 20 is posted, so the cancel
        // lands in the middle of the update.
        while (((progress = notification()) == null || progress.extras.getInt(Notification.EXTRA_PROGRESS) <= 20)
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 20);
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) < 100);

        Notification.Action cancel = progress.actions[0];
        assertEquals(context.getString(R.string.cancel), cancel.title.toString());
        // The cancel action's saved intent is delivered as the activity's new intent, as tapping
        // the action would do.
        liveTv.newIntent(shadowOf(cancel.actionIntent).getSavedIntent());
        awaitBackgroundWork();
        assertEquals(BackgroundServicePlayer.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNotEquals("OK", PreferenceProfiles.getInstance(context).getString("updateStatus", ""));
        // the radio channels come last
        assertFalse(described("DLF"));
    }

    /** The app on Live TV after its start, with the device's log empty before; waits for the work it starts. */
    private MainActivityPlayer startLiveTv() throws Exception {
        connectToBox();
        asked = box.getRequests().size();
        // waitFor blocks until the clearing has finished, before the activity starts.
        new ProcessBuilder("logcat", "-c").start().waitFor();
        liveTv = Robolectric.buildActivity(MainActivityPlayer.class).setup();
        awaitBackgroundWork();
        return liveTv.get();
    }

    /** Taps "update data" in the toolbar; returns the service intent it starts. */
    private static Intent tapUpdateData(MainActivityPlayer activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_updatedata, 0);
        // Stop records made so far are consumed, so the cancel test's getNextStoppedService sees
        // only a stop after this tap.
        while (shadowOf(activity).getNextStoppedService() != null) {
        }
        return nextStartedService(activity, BackgroundServicePlayer.class);
    }

    private Notification notification() {
        // Null until the app posts notification 1000.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    /** The row of the channel on screen shows the programmes running now and next as the box's data file gives them. */
    private static void assertNowNext(MainActivityPlayer activity, String channel) throws Exception {
        List<String[]> lines = channel(channel).schedule;
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // Lines hold start time and title and are expected in day order; zero-padded HH:mm strings
        // compare in time order. The running line is the last whose start is not after now; if
        // there is none, i keeps the last line. For example, starts 06:00, 12:00 and 20:00 at
        // 13:15 give 12:00 with 20:00 next, while at 05:00 they give 20:00 with next wrapping to
        // 06:00 at index 0.
        int i = lines.size() - 1;
        for (int k = 0; k < lines.size(); k++)
            if (lines.get(k)[0].compareTo(now) <= 0)
                i = k;
        String[] next = lines.get(i + 1 < lines.size() ? i + 1 : 0);
        List<String> texts = texts(activity);
        // The row is found by the channel name. The following texts must be the running title,
        // then "start - next start", and "After:" with the next title within six texts.
        int row = texts.indexOf(channel);
        assertTrue(channel + " in " + texts, row >= 0);
        assertEquals(lines.get(i)[1], texts.get(row + 1));
        assertTrue(texts.get(row + 2), texts.get(row + 2).startsWith(lines.get(i)[0] + " - " + next[0]));
        assertTrue(texts.subList(row, Math.min(texts.size(), row + 6)).contains("After: " + next[1]));
    }

    /** Whether the box was asked for the channel's stream since the app's start. */
    private boolean described(String channel) throws Exception {
        List<String> requests = box.getRequests();
        // Only requests after the app start count, so the import in connectToBox is left out.
        return requests.subList(asked, requests.size()).contains("DESCRIBE " + channel(channel).query);
    }

    /** The channel as the box's data file gives it. */
    private static BoxData.Channel channel(String name) throws Exception {
        return boxData().byName(name);
    }
}
