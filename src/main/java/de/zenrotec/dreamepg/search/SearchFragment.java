/*
 * Builds the search screen: a tab strip and a view pager both backed by one SearchPager, created
 * from the query held when the view is made. Two listeners keep tabs and pages in step, and every
 * page selection is reported to the adapter. Three checkboxes switch static search options on
 * EventSearchAdapter, and each switch reloads the adjacent pages. The host callbacks delegate to
 * the pager adapter and do nothing, or return null, until onCreateView has created it. The chosen
 * tab is kept in the static tabPosition, which onPageChanged writes and getViewMode returns.
 */
package de.zenrotec.dreamepg.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableRow;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public class SearchFragment extends DreamFragment {

    private ViewPager viewPager;

    /**
     * Set trimmed by cleanTitle and handed to SearchPager in onCreateView; a later cleanTitle call
     * changes this field but not the string the existing adapter already received.
     */
    private String searchQuery = null;

    private SearchPager pagerAdapter;

    private TabLayout tabLayout;

    /**
     * Static, so it is shared by every SearchFragment instance and outlives a re-created view;
     * written by onPageChanged, read by getViewMode.
     */
    public static int tabPosition;

    public static String searchText = "";

    public boolean needsReload = false;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container,
                false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_search);

        // Create the pager adapter
        pagerAdapter = new SearchPager(mainActivity, this, searchQuery);

        // Tabs are built from the adapter's count and page titles; invalidateTitle later re-reads
        // those titles into the same tabs.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Swipes and programmatic moves both land here and pass true; the initial select
                // in onCreateView passes false instead.
                pagerAdapter.select(arg0, true);
            }
        });

        // The pager moves the tab indicator, and a tapped tab moves the pager, so either control
        // drives the other.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // The adapter's stored position is selected before the adapter is attached, then the pager
        // is moved to that same position once it has an adapter.
        pagerAdapter.select(pagerAdapter.getPosition(), false);
        // Keeps up to two pages on each side of the current one alive instead of destroying them
        // when the user swipes away.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pagerAdapter.getPosition());

        TableRow checkboxTable = (TableRow) rootView.findViewById(R.id.tableRowSearchTitle);

        // Initial states come from the static EventSearchAdapter flags, so the boxes show the last
        // choice even after the fragment is re-created.
        final AppCompatCheckBox fullTextBox = createCheckBox(R.string.toolbar_fulltext, EventSearchAdapter.isFullText());
        fullTextBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                // Order: store the new flag first, so the reload that follows already searches
                // with it, then restyle the box for its new state.
                EventSearchAdapter.setFullText(isChecked);

                // Refresh adjacent pages
                pageController.loadAdjacent(true);
                EpgManager.getInstance(getMainActivity()).styleCheckBox(fullTextBox, getMainActivity());
            }
        });
        // 8dp right padding separates this box from the next one in the row; the history box is
        // last and gets none.
        fullTextBox.setPadding(0, 0, de.zenrotec.dreamepg.api.EpgManager.dpToPx(8), 0);
        checkboxTable.addView(fullTextBox);

        // Inverted flag: a checked box means title grouping off; checking it calls
        // setTitleGrouping(false), unchecking calls setTitleGrouping(true).
        final AppCompatCheckBox duplicatesBox = createCheckBox(R.string.toolbar_duplicates, !EventSearchAdapter.isTitleGrouping());
        duplicatesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                EventSearchAdapter.setTitleGrouping(!isChecked);

                // Refresh adjacent pages
                pageController.loadAdjacent(true);
                EpgManager.getInstance(getMainActivity()).styleCheckBox(duplicatesBox, getMainActivity());
            }
        });
        duplicatesBox.setPadding(0, 0, de.zenrotec.dreamepg.api.EpgManager.dpToPx(8), 0);
        checkboxTable.addView(duplicatesBox);

        final AppCompatCheckBox historyBox = createCheckBox(R.string.toolbar_history, EventSearchAdapter.isShowAll());
        historyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                EventSearchAdapter.setShowAll(isChecked);

                // Refresh adjacent pages
                pageController.loadAdjacent(true);
                EpgManager.getInstance(getMainActivity()).styleCheckBox(historyBox, getMainActivity());
            }
        });
        checkboxTable.addView(historyBox);

        return rootView;
    }

    /**
     * Uses the static mainActivity, not a method context, wrapped in the checkbox style.
     * setChecked runs here, before the caller attaches its listener, so the initial state does not
     * trigger a reload.
     */
    private static AppCompatCheckBox createCheckBox(int stringId, boolean checked) {
        Context contextThemeWrapper = new ContextThemeWrapper(DreamFragment.mainActivity,
                R.style.WizardFormLabelCheckboxWizard);
        AppCompatCheckBox check = new AppCompatCheckBox(contextThemeWrapper);
        // Before Lollipop the box is tinted white in both the enabled and disabled states; newer
        // versions rely on the theme and styleCheckBox.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            check.setSupportButtonTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            Color.WHITE,
                            Color.WHITE
                    }
            ));
        }

        check.setText(stringId);
        check.setTextColor(Color.WHITE);
        check.setChecked(checked);
        EpgManager.getInstance(DreamFragment.mainActivity).styleCheckBox(check, DreamFragment.mainActivity);

        return check;
    }

    public final void cleanTitle(String title) {
        // Throws NullPointerException on a null title; an empty or all-blank title is stored as
        // the empty string.
        searchQuery = title.trim();
    }

    public final String isSwipeRefreshEnabled() {
        // Returns the stored query, which is null until cleanTitle has been called.
        return searchQuery;
    }

    private boolean active;

    @Override
    public final void onUpdateSkipped() {
        // The flag is set even when the adapter does not exist yet and the reload is skipped.
        active = true;
        if (pagerAdapter != null) {
            pagerAdapter.reload(true);
        }
    }

    @Override
    public final EpgEvent getEvent() {
        if (pagerAdapter != null) {
            return pagerAdapter.currentItem();
        }

        return null;
    }

    @Override
    public final List<EpgEvent> getEvents() {
        if (pagerAdapter != null) {
            return pagerAdapter.currentItems();
        }

        return null;
    }

    @Override
    public final void onActionDone() {
        if (pagerAdapter != null) {
            pagerAdapter.cancelLoading();
        }
    }

    @Override
    public final String getTitle() {
        return mainActivity.getString(R.string.search);
    }

    @Override
    public final int getViewMode() {
        // Returns the raw tab index, not the mapped type that onPageChanged passes to page 2.
        return tabPosition;
    }

    @Override
    public final void onPageChanged(int position) {
        super.onPageChanged(position);
        tabPosition = position;
        if (pagerAdapter != null) {
            // Mapping for page 2: positions 0 to 5 become 2, 3, 0, 1, 6, 7, and anything else
            // becomes 0; for example, position 4 sends 4 to pages 0 and 1 but 6 to page 2.
            int type = 3;
            // Without a current page nothing is forwarded, although tabPosition has already been
            // updated.
            if (pagerAdapter.getCurrentPage() != null) {
                // The third page gets its own view mode for each position
                switch (position) {
                    case 0:
                        type = 2;
                        break;

                    case 1:
                        type = 3;
                        break;

                    case 2:
                        type = 0;
                        break;

                    case 3:
                        type = 1;
                        break;

                    case 4:
                        type = 6;
                        break;

                    case 5:
                        type = 7;
                        break;

                    default:
                        type = 0;
                        break;
                }

                // Each existing page is told the selection and then its own index; pages not yet
                // created are skipped.
                if (pagerAdapter.getPage(0) != null) {
                    pagerAdapter.getPage(0).onPositionSelected(position);
                    pagerAdapter.getPage(0).onPositionChanged(0);
                }
                if (pagerAdapter.getPage(1) != null) {
                    pagerAdapter.getPage(1).onPositionSelected(position);
                    pagerAdapter.getPage(1).onPositionChanged(1);
                }
                if (pagerAdapter.getPage(2) != null) {
                    pagerAdapter.getPage(2).onPositionSelected(type);
                    pagerAdapter.getPage(2).onPositionChanged(2);
                }

            }
        }
    }

    @Override
    public final void invalidateTitle() {
        if (pagerAdapter != null) {
            // Tab views are changed only on the UI thread; each tab's text is re-read from the
            // adapter by index.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
                    }
                }
            });
        }
    }


    @Override
    public final View getContentView() {
        // Null until onCreateView has run.
        return rootView;
    }
}
