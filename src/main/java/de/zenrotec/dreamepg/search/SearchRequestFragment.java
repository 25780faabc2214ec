/*
 * Pages through saved search requests with a title indicator. Page 0 stands for a new request, and
 * page p for searchRequests.get(p - 1). The floating button opens SearchRequestEditFragment for
 * the request of the current page. Static flags set elsewhere, checked in onViewCreated, reopen a
 * timer, auto-timer or search request editor when the view is rebuilt. The last page position is
 * kept in static state for getViewMode.
 */
package de.zenrotec.dreamepg.search;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.timer.TimerEditFragment;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestFragment extends DreamFragment {

    private ViewPager viewPager;

    private SearchRequestPagerAdapter requestAdapter = null;

    /**
     * Static, so it is shared across instances; written by onPageChanged, returned by getViewMode.
     */
    public static int pagePosition;

    /**
     * Only read in onViewCreated, where a non-null value ends the method early after a return from
     * the editor.
     */
    public static EpgEvent selectedRequest;

    /**
     * Consumed once: onViewCreated resets it to false as soon as it sees it set.
     */
    public static boolean returnedFromEditor;

    private boolean active;

    public boolean filterEnabled = false;

    public boolean sortEnabled = false;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_searchrequest, container,
                false);

        // Stores the inherited fab field, which getFab returns on the next line.
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        getFab().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Page 0 opens a blank request with newInstance true; page p opens request p - 1
                // with false. With 3 requests, page 3 opens get(2); the size check skips a page
                // past the list.
                if (requestAdapter.currentPage == 0) {
                    showEditor(new SearchRequest(), true);
                } else {
                    if (requestAdapter.searchRequests.size() >= requestAdapter.currentPage) {
                        showEditor(requestAdapter.searchRequests
                                .get(requestAdapter.currentPage - 1), false);
                    }
                }
            }
        });

        titleIndicator = (CustomTitlePageIndicator) rootView.findViewById(R.id.titles_searchrequest);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_searchrequest);

        // Create the pager adapter
        requestAdapter = new SearchRequestPagerAdapter(mainActivity, this);

        // Page selections reach the adapter through the indicator's listener rather than one added
        // to the pager directly.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                requestAdapter.select(arg0, true);
            }
        });

        // Selects the adapter's stored page before the adapter is attached, then moves the pager
        // to it; the indicator is bound last, once the pager has its adapter.
        requestAdapter.select(requestAdapter.currentPage, false);
        viewPager.setAdapter(requestAdapter);
        viewPager.setCurrentItem(requestAdapter.currentPage);
        titleIndicator.setViewPager(viewPager);

        return rootView;
    }

    public final void showEditor(SearchRequest e, boolean newInstance) {

        try {

            // A null request is replaced by a blank one, so the editor always opens.
            if (e == null) {
                e = new SearchRequest();
            }
            FragmentManager fm = mainActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            mainActivity.getFragmentManager()
                    .findFragmentByTag("FRAGMENT_SEARCHREQUEST_EDIT");

            // Create new editor
            SearchRequestEditFragment fragmentEdit = new SearchRequestEditFragment();
            SearchRequestEditFragment.setSearchRequest(e);
            // The flag passed in is copied as is; the floating button passes true for the blank
            // request from page 0.
            SearchRequestEditFragment.editingExisting = newInstance;

            // Stops loading, then pushes the fragment that is still current before making the
            // editor current.
            onActionDone();
            pushToStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragmentEdit;

            EpgManager.logDebug("Fragment replace with: "
                    + fragmentEdit.toString());
            // Replace
            ft.replace(R.id.fragmentContainer, fragmentEdit,
                    "FRAGMENT_SEARCHREQUEST_EDIT");
            ft.addToBackStack(null);
            // Commit
            ft.commit();

            if (mainActivity instanceof AppCompatActivity) {
                mainActivity.getSupportActionBar()
                        .setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(
                        false);

                // false shows the sr_edit title, true shows sr_new.
                if (!newInstance) {
                    mainActivity.getSupportActionBar().setTitle(
                            R.string.sr_edit);
                } else {
                    mainActivity.getSupportActionBar()
                            .setTitle(R.string.sr_new);
                }
                mainActivity.invalidateOptionsMenu();

                if (mainActivity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout frame = (FrameLayout) mainActivity
                            .findViewById(R.id.fragmentDetail);
                    if (frame != null) {
                        // Collapses the side detail pane to zero size, hides the separator and
                        // records the pane as hidden.
                        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, 0);
                        frame.setLayoutParams(par);

                        if (mainActivity.findViewById(R.id.separatorview) != null) {
                            mainActivity.findViewById(R.id.separatorview).setVisibility(
                                    View.GONE);
                        }

                        de.zenrotec.dreamepg.MainActivity.detailVisible = false;
                    }
                }

            }

        } catch (Exception e2) {
            // Failures are logged with a fixed message and swallowed; whatever ran before the
            // exception stays applied.
            EpgManager.logDebug("ERROR: FragmentSearch.showEditor");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a list load is in progress, the whole adapter is reloaded; otherwise only adjacent
        // pages are refreshed, and only once the adapter exists.
        if (isListLoading()) {
            onUpdateSkipped();
        } else {
            // Refresh adjacent pages
            if (requestAdapter != null) {
                requestAdapter.loadAdjacent(false);
            }
        }
    }

    @Override
    public final void onUpdateSkipped() {
        active = true;
        // Unlike the other callbacks, there is no null check here, so this needs onCreateView to
        // have created the adapter.
        requestAdapter.reload(true);
    }

    @Override
    public final EpgEvent getEvent() {
        if (requestAdapter != null) {
            return requestAdapter.currentItem();
        }

        return null;
    }

    @Override
    public final List<EpgEvent> getEvents() {
        if (requestAdapter != null) {
            return requestAdapter.currentItems();
        }

        // Returns an empty list, not null, when there is no adapter yet.
        return new ArrayList<>();
    }

    @Override
    public final void onActionDone() {
        if (requestAdapter != null) {
            requestAdapter.cancelLoading();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final String getTitle() {
        return mainActivity.getString(R.string.sr_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first flag that is set is handled, and each flag is cleared before its editor
        // opens so the editor is not reopened when the view is created again.
        if (returnedFromEditor) {
            returnedFromEditor = false;

            if (selectedRequest != null) {
                return;
            }

        } else if (TimerEditFragment.isFromEpg) {
            TimerEditFragment.isFromEpg = false;
            showTimerEditor(mainActivity,
                    TimerEditFragment.isNewTimer,
                    TimerEditFragment.timer);

        } else if (AutoTimerEditFragment.autoTimerStateFlag) {
            AutoTimerEditFragment.autoTimerStateFlag = false;
            showAutoTimerEditor(mainActivity,
                    AutoTimerEditFragment.autoTimer, AutoTimerEditFragment.editing, false);

        } else if (SearchRequestEditFragment.fromEpg) {
            SearchRequestEditFragment.fromEpg = false;
            showEditor(SearchRequestEditFragment.searchRequest, SearchRequestEditFragment.editingExisting);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Unlocks the indicator on every start; the same unlock also runs when the view state is
        // restored.
        if (titleIndicator != null)
            titleIndicator.navigationLocked = false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (titleIndicator != null) {
            titleIndicator.navigationLocked = false;
            // Realigns the indicator with the adapter's page after the framework restores view
            // state.
            int tabPos = requestAdapter.currentPage;
            titleIndicator.setCurrentItem(tabPos);
        }
    }

    @Override
    public final int getViewMode() {
        return pagePosition;
    }

    @Override
    public final void onPageChanged(int position) {
        super.onPageChanged(position);
        pagePosition = position;
        // Only forwarded when the current page is a SearchEventAdapter; pagePosition is updated in
        // every case.
        if (requestAdapter.getCurrentPage() != null && requestAdapter.getCurrentPage() instanceof SearchEventAdapter) {
            requestAdapter.getCurrentPage().onPositionSelected(position);
            requestAdapter.loadAdjacent(false);
        }
    }


    @Override
    public final View getContentView() {
        return rootView;
    }
}
