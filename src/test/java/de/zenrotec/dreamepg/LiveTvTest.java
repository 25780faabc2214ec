/*
 * Checks the live TV start screen against the box. The bouquets appear as pager pages, and each
 * row of the HD page shows the running and next programme that saveBoxProgrammes returned. After
 * the data policy is accepted, a free user sees the ad banner and the buy entry in the menu.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dvbc.player.R;

public class LiveTvTest extends AppTest {

    @Test
    public void showsEachChannelWithItsNowAndNextOnTheBouquetPages() throws Exception {
        connectToBox();
        Map<String, String[]> nowNext = saveBoxProgrammes("HD");
        MainActivityPlayer activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager_bouquets);
        List<CharSequence> pages = new ArrayList<CharSequence>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            pages.add(pager.getAdapter().getPageTitle(i));
        assertEquals(Arrays.asList("Favoriten", "HD", "SD", "Radio"), pages);

        pager.setCurrentItem(1);
        // MainActivity.currentFragment is static and holds the bouquet fragment. Its page
        // controller gives the adapter of the page just selected, which loads its six channels in
        // the background.
        BaseCursorAdapter hd = ((BouquetFragment) MainActivity.currentFragment).pageController.getCurrentPage();
        assertTrue(idleUntil(() -> hd.getCount() == 6));
        // each row as the list shows it when scrolled to: channel, running title, times, text, next title
        for (int i = 0; i < hd.getCount(); i++) {
            List<String> row = texts(hd.getView(i, null, hd.listView));
            // Each row's channel name keys the saved programmes, and removing the entry means a
            // channel shown twice would get null. The map being empty at the end proves every
            // saved channel had a row.
            String[] expected = nowNext.remove(row.get(0));
            assertEquals(row.toString(), expected[0], row.get(1));
            // The last text of a row is the next title with an "After: " prefix, while the running
            // title is the second text.
            assertEquals("After: " + expected[1], row.get(row.size() - 1));
        }
        assertTrue(nowNext.isEmpty());

        // a free user gets the banner once the data policy is accepted; the menu offers update and purchase
        press(activity, "fragment_data_dialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Anzeige"), texts(activity.findViewById(R.id.adViewLayout)));
        List<CharSequence> menu = new ArrayList<CharSequence>();
        for (int i = 0; i < activity.menu.size(); i++)
            if (activity.menu.getItem(i).isVisible())
                menu.add(activity.menu.getItem(i).getTitle());
        assertEquals(Arrays.asList("Update EPG", "Buy premium", "About"), menu);
    }
}
