/*
 * Robolectric tests of the favourites screen. Each test connects to the box, opens drawer item
 * favourites on a new start and reads the rows the list adapter builds. It acts on those rows,
 * then starts the app again to check that the change was kept. A free user can only delete
 * favourites: adding and moving bring the buy dialog. A user whose billing owns premium can do
 * both.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dvbc.player.R;

public class FavoritesTest extends AppTest {

    /** A new start of the app, then drawer item 1: the favourites list once loaded. */
    private MainActivityPlayer startFavourites() throws Exception {
        // Singletons are dropped first so that a second call within a test starts without the
        // first start's objects. That second call is how each test checks that a change was kept.
        dropSingletons();
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        idle();
        tapDrawer(activity, R.id.drawer_favorites);
        // The list fills after background loading, so this waits until at least one row exists and
        // fails if none ever appears.
        assertTrue(idleUntil(() -> favourites(activity).size() > 0));
        return activity;
    }

    /** The channels the favourites list shows (scrolled through), in order. */
    private static List<String> favourites(Activity activity) {
        List<String> names = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(R.id.listViewFavorites);
        // getView with no convertView builds every row, not only those on screen, so the names
        // cover the whole list. A missing list view gives an empty list, and startFavourites keeps
        // waiting on that.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            names.add(texts(list.getAdapter().getView(i, null, list)).get(1));
        return names;
    }

    @Test
    public void listsTheFavoritenBouquetAndDeletesTheSelectedChannels() throws Exception {
        connectToBox();
        MainActivityPlayer activity = startFavourites();
        assertEquals(Arrays.asList("Das Erste HD", "ZDF HD", "RTL Television", "ProSieben", "VOX", "arte HD", "ONE HD",
                "KIKA HD", "ZDF_neo HD", "arte HD"), favourites(activity));

        ListView list = (ListView) activity.findViewById(R.id.listViewFavorites);
        // Rows 1 and 2 are "ZDF HD" and "RTL Television". Deleting them leaves 8 of the 10 entries
        // in their old order, with both "arte HD" duplicates kept.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        idle();
        assertTrue(texts(activity).contains("2 selected"));
        activity.findViewById(R.id.menu_fav_service_delete).performClick();
        List<String> kept = Arrays.asList("Das Erste HD", "ProSieben", "VOX", "arte HD", "ONE HD", "KIKA HD", "ZDF_neo HD", "arte HD");
        assertTrue(idleUntil(() -> favourites(activity).equals(kept)));

        // The new start shows the same 8 channels, so the deletion was stored.
        assertEquals(kept, favourites(startFavourites()));
    }

    @Test
    public void addAndReorderGiveAFreeUserTheBuyDialog() throws Exception {
        connectToBox();
        MainActivityPlayer activity = startFavourites();
        activity.findViewById(R.id.fab).performClick();
        idle();
        // For a free user the floating button opens the buy dialog, not the add dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag("fragment_add_fav"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog"));
        ShadowDialog.getLatestDialog().dismiss();

        ListView list = (ListView) activity.findViewById(R.id.listViewFavorites);
        // Moving a row is premium too: a dialog shows, and after a new start "Das Erste HD" is
        // still first.
        list.getChildAt(0).findViewById(R.id.imageButtonDown).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Das Erste HD", favourites(startFavourites()).get(0));
    }

    @Test
    public void premiumUserAddsAndReordersFavourites() throws Exception {
        connectToBox();
        bindBillingThatOwnsPremium();
        MainActivityPlayer activity = startFavourites();
        activity.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Object> offered = new ArrayList<Object>();
        for (int i = 0; i < add.getListView().getCount(); i++)
            offered.add(add.getListView().getItemAtPosition(i));
        // "ZDF HD", already a favourite, is not offered. "Stadtkanal" is offered.
        assertTrue(offered.contains("Stadtkanal") && !offered.contains("ZDF HD"));
        add.getListView().performItemClick(null, offered.indexOf("Stadtkanal"), 0);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> favourites(activity).contains("Stadtkanal")));

        ((ListView) activity.findViewById(R.id.listViewFavorites)).getChildAt(0).findViewById(R.id.imageButtonDown).performClick();
        // Row 0 down swaps the first two entries, and "Stadtkanal", just added, stays last after
        // the ten old ones.
        List<String> changed = Arrays.asList("ZDF HD", "Das Erste HD", "RTL Television", "ProSieben", "VOX", "arte HD", "ONE HD",
                "KIKA HD", "ZDF_neo HD", "arte HD", "Stadtkanal");
        assertTrue(idleUntil(() -> favourites(activity).equals(changed)));
        assertEquals(changed, favourites(startFavourites()));
    }
}
