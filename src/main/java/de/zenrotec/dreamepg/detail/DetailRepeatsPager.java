/*
 * Configures a search pager to list repeats of one EPG event, passing the event given at
 * construction as the search source. The pager has three tabs, has no services tab, and has pager
 * search turned on and timer search turned off. The selected position is kept in the static
 * repeatMode, so every instance shares it. setPosition also keeps the static
 * SearchPager.currentTab unchanged while it runs.
 */
package de.zenrotec.dreamepg.detail;

import android.app.Activity;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.search.SearchPager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeListener;

public final class DetailRepeatsPager extends SearchPager implements PropertyChangeListener {

    /**
     * Shared by all instances and returned by getPosition, so a new pager opens on the last
     * position chosen; it starts at 1.
     */
    public static int repeatMode = 1;

    private EpgEvent source;

    public DetailRepeatsPager(Activity act, DreamFragment fr, String fragmentTag, EpgEvent source) {
        super(act, fr, fragmentTag);

        this.source = source;
    }

    @Override
    public final String getEpgTabTitle() {
        return activity.getString(R.string.repeats);
    }

    @Override
    public final EpgEvent createSearchSource() {
        return source;
    }

    @Override
    public final void setPosition(int pos) {
        // Captures the tab index before the superclass call and writes it back afterwards, undoing
        // any change super.setPosition makes to the shared currentTab.
        int currentTab = getCurrentTab();
        super.setPosition(pos);
        repeatMode = pos;
        SearchPager.currentTab = currentTab;
    }

    @Override
    public final int getPosition() {
        return repeatMode;
    }

    @Override
    public final boolean isTimerSearchEnabled() {
        return false;
    }

    @Override
    public final boolean isPagerSearchEnabled() {
        return true;
    }

    @Override
    public final TextView getEmptyView(int position) {
        return null;
    }

    @Override
    public final boolean isSearchChangeEnabled() {
        return true;
    }

    @Override
    public final boolean showNewLine() {
        return true;
    }

    @Override
    public final int getTabCount() {
        return 3;
    }

    @Override
    public final int getServicesTabPosition() {
        return -1;
    }

    @Override
    public final int getEmptyViewId() {
        return -1;
    }

    @Override
    public final int getMovieLayout() {
        return R.layout.listitem_movie;
    }

    @Override
    public final String getSearchTag() {
        return "DetailPager";
    }
}
