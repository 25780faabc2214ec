package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.epg.SingleEpgPagerAdapter;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.favorites.FavoritesFragment;
import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

public class ChannelEpgTest extends AppTest {

    /** Live TV on the given bouquet page, its rows loaded: the page's list. */
    private static ListView livePage(MainActivityPlayer activity, int page) throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager_bouquets)).setCurrentItem(page);
        // Pages are taken from the BouquetFragment that MainActivity.currentFragment holds, so
        // Live TV must be the shown screen. Waiting until the list has child views, not just
        // adapter rows, lets callers use getChildAt(0) safely.
        BaseCursorAdapter rows = ((BouquetFragment) MainActivity.currentFragment).pageController.getCurrentPage();
        assertTrue(idleUntil(() -> rows.getCount() > 0 && rows.listView.getChildCount() > 0));
        return rows.listView;
    }

    @Test
    public void premiumUserOpensEventDetailsAndTheChannelEpg() throws Exception {
        connectToBox();
        // The running and the next title are saved before the activity starts, so its lists read
        // them. dlf[0] is the running title and dlf[1] the next; the get fails here if DLF had no
        // running event.
        String[] dlf = saveBoxProgrammes("Radio").get("DLF");
        // Billing is bound before the activity is built, so the app's restore on bind already sees
        // the entitlement.
        bindBillingThatOwnsPremium();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        idle();

        // Page 3 is Radio, after Favoriten, HD and SD; the detail assertions below expect its
        // first row to be DLF.
        livePage(activity, 3).getChildAt(0).performClick();
        idle();
        assertTrue(MainActivity.currentFragment instanceof EventDetailFragment);
        List<String> details = texts(activity.findViewById(R.id.fragmentContainer));
        // The detail screen's first text is the running title, and the second begins with the
        // channel name and a comma.
        assertEquals(dlf[0], details.get(0));
        assertTrue(details.get(1).startsWith("DLF, "));

        shadowOf(activity).clickMenuItem(R.id.menu_list_svc);
        // The channel EPG loads in the background, so this waits (at most 20 s) until the next
        // title is shown.
        assertTrue(idleUntil(() -> texts(activity.findViewById(R.id.fragmentContainer)).contains(dlf[1])));
        assertTrue(MainActivity.currentFragment instanceof SingleEpgFragment);
        List<String> epg = texts(activity.findViewById(R.id.fragmentContainer));
        assertTrue(epg.toString(), epg.containsAll(Arrays.asList("Radio", "DLF", dlf[0])));

        // the channel's EPG reload plays the channel for its programme
        String ref = EpgManager.getInstance(context).findServiceByName("DLF").getServiceRef();
        assertTrue(activity.menu.findItem(R.id.menu_load).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_load);
        assertTrue(idleUntil(() -> box.getRequests().contains("DESCRIBE " + ref)));

        // left, the channel EPG's pages no longer get the app's events
        activity.onBackPressed();
        idle();
        assertTrue(MainActivity.currentFragment instanceof EventDetailFragment);
        assertFalse(listening(SingleEpgPagerAdapter.class));
    }

    @Test
    public void freeUserGetsTheBuyDialogForDetailsAndChannelEpg() throws Exception {
        connectToBox();
        saveBoxProgrammes("Favoriten");
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        idle();

        // No billing fake is bound here, so the app is free. Programmes were saved for Favoriten
        // (page 0), so its rows load.
        livePage(activity, 0).getChildAt(0).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog"));
        // The tap shows only the dialog: the screen stays Live TV, the drawer indicator stays on
        // and nothing is pushed on the fragment stack.
        assertTrue(MainActivity.currentFragment instanceof BouquetFragment);
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertTrue(MainActivity.fragmentStack.isEmpty());

        DialogFragment buy = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog");
        buy.dismiss();
        // After the dialog is dismissed, drawer item 1 opens the favourites screen.
        activity.selectDrawerItem(1, true);
        idle();
        ListView favourites = (ListView) activity.findViewById(R.id.listViewFavorites);
        assertTrue(idleUntil(() -> favourites.getChildCount() > 0));
        favourites.getChildAt(0).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_list_svc);
        idle();
        assertTrue(MainActivity.currentFragment instanceof FavoritesFragment);
        // A new buy dialog is shown, not the dismissed one, and the screen stays on favourites.
        assertNotSame(buy, activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog"));
    }

    /** Reload EPG saves what it has read every few seconds, often one event: each save replaces the stored event. */
    @Test
    public void anEventReadAgainByReloadIsStoredOnce() throws Exception {
        connectToBox();
        EpgManager manager = EpgManager.getInstance(context);
        Service2 dlf = manager.findServiceByName("DLF");
        EpgEvent event = new EpgEvent();
        event.setName("Der Tag");
        // The start is 600000 ms (10 minutes) ago and the event lasts 30 minutes, so it is on air
        // when saved.
        event.setStartMillis(System.currentTimeMillis() - 600000);
        event.setDurationMinutes("30");
        event.eventId = "4711";
        event.setServiceName("DLF");
        event.setServiceRef(dlf.getServiceRef());
        // The same event, with the same id, is saved twice in the same way.
        for (int save = 0; save < 2; save++)
            manager.database.saveEpgEvents(new ArrayList<EpgEvent>(Arrays.asList(event)), dlf, true, true);
        // Rows are counted by eventid straight in the app's SQLite database, so a duplicate row
        // would give 2.
        Cursor stored = manager.database.database.rawQuery("SELECT COUNT(*) FROM events WHERE eventid = ?", new String[] { "4711" });
        stored.moveToFirst();
        assertEquals(1, stored.getInt(0));
        stored.close();
    }
}
