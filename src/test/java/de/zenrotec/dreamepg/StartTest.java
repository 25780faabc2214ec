/*
 * Checks where the launcher activity leads. With no setup it finishes at once and starts the
 * wizard. After connectToBox it stays, shows Live TV with the box's bouquets and channels, and
 * counts the start.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dvbc.player.R;

/** The start (launcher MainActivityPlayer): wizard on a fresh start, else Live TV with the box's channels. */
public class StartTest extends AppTest {

    @Test
    public void freshStartOpensTheWizard() {
        MainActivityPlayer main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();

        assertTrue(main.isFinishing());
        // The wizard is the first activity the launcher starts.
        assertEquals(WizardActivityPlayer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setUpStartShowsLiveTvListingTheBoxChannels() throws Exception {
        connectToBox();
        final MainActivityPlayer main = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        // The channel list fills in the background, so the looper runs until a channel name
        // appears.
        idleUntil(() -> texts(main).contains("ZDF HD"));

        // currentFragment is a static field of MainActivity, set to the fragment being shown.
        assertTrue(MainActivity.currentFragment instanceof BouquetFragment);
        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.viewpager_bouquets)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pages.getCount(); i++)
            titles.add(pages.getPageTitle(i).toString());
        // containsAll allows further pages and any order.
        assertTrue(titles.containsAll(Arrays.asList("HD", "SD", "Radio", "Favoriten")));
        assertTrue(texts(main).containsAll(Arrays.asList("Das Erste HD", "ZDF HD")));
        // each start is counted (rate, nag and ad dialogs go by the count)
        assertEquals(1, PreferenceProfiles.getInstance(main).getInt("count", 0));
    }
}
