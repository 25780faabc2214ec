/*
 * Shows the events found by one SearchRequest in a list and can open that request in an editor.
 * Each refreshView picks the request, preferring staticEvent, and binds a new SearchEventAdapter
 * to the list. getEvents prefers the list's current selection, and onActionDone clears it.
 * showEditor swaps the main container for a SearchRequestEditFragment, records this screen on the
 * app's fragment stack and collapses the side detail pane.
 */
package de.zenrotec.dreamepg.search;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class SearchRequestDetailFragment extends EventDetailFragment {

    /**
     * Replaced by a new adapter on every refreshView call; getEvents and onActionDone use
     * whichever adapter was built last.
     */
    private SearchEventAdapter detailAdapter;

    private int listId;

    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // Registers this fragment with EpgManager each time its view is created, before the layout
        // is inflated.
        EpgManager.getInstance(DreamFragment.mainActivity).addListener(this);
        rootView = inflater.inflate(R.layout.fragment_searchrequest_detail, container,
                false);
        return rootView;
    }

    /**
     * Empty and without a super call, so the parent's onViewCreated work does not run here; the
     * list is bound in refreshView.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public final void refreshView() {
        ListView lv_search = (ListView) rootView.findViewById(R.id.ListViewSearchRequestDetail);

        SearchRequest e = null;
        // A request is chosen only if getEvent() is a SearchRequest, and staticEvent wins when it
        // is one too; otherwise e stays null and the adapter gets a null request.
        if (getEvent() != null && getEvent() instanceof SearchRequest) {
            if (staticEvent != null && staticEvent instanceof SearchRequest) {
                e = (SearchRequest) staticEvent;
            } else {
                e = (SearchRequest) getEvent();
            }
            setCurrentEvent(e);
        }

        listId = lv_search.getId();

        // The adapter gets empty column arrays, the list, the chosen request, the text view shown
        // when there are no results, and the tag "SEARCH_DETAIL".
        detailAdapter = new SearchEventAdapter(getActivity(), new String[0], new int[0],
                getActivity(), this, lv_search, e, (TextView) rootView
                .findViewById(R.id.textViewSearchRequestEmpty), "SEARCH_DETAIL");
        lv_search.setAdapter(detailAdapter);

        if (getEvent() != null) {
            mainActivity.getSupportActionBar().setTitle(getEvent().getName());
        }
    }

    @Override
    public final String getTitle() {
        return getEvent().getName();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_searchrequest_detail;
    }

    /**
     * Unlike the list screen's version, a null request is ignored here rather than replaced by a
     * new one, and editingExisting is always set to false.
     */
    public final void showEditor(SearchRequest e) {
        try {

            if (e == null) {
                return;
            }
            FragmentManager fm = mainActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            mainActivity.getFragmentManager()
                    .findFragmentByTag("FRAGMENT_SEARCHREQUEST_EDIT");

            // Create new editor
            SearchRequestEditFragment fragmentEdit = new SearchRequestEditFragment();
            // The editor is created with no arguments, so the request is handed over through
            // static state that it reads later.
            SearchRequestEditFragment.setSearchRequest(e);
            SearchRequestEditFragment.editingExisting = false;

            // Clears the list selection and runs the parent's action-done step before this screen
            // is replaced.
            onActionDone();

            // Arguments are evaluated before the next line, so the fragment that is current now,
            // not the editor, is pushed with this one.
            pushToStack(MainActivity.currentFragment, this);

            MainActivity.currentFragment = fragmentEdit;
            EpgManager.logDebug("Fragment replace with: "
                    + fragmentEdit.toString());
            // Replace
            ft.replace(R.id.fragmentContainer, fragmentEdit,
                    "FRAGMENT_SEARCHREQUEST_EDIT");

            // A null back-stack name lets the back key undo the replace and bring this detail view
            // back.
            ft.addToBackStack(null);
            // Commit
            ft.commit();

            if (mainActivity instanceof AppCompatActivity) {
                mainActivity.getSupportActionBar()
                        .setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(
                        false);

                mainActivity.getSupportActionBar().setTitle(R.string.sr_edit);

                mainActivity.invalidateOptionsMenu();
                // Overrides the sr_edit title set just above, so the bar ends up showing whatever
                // the editor's getTitle returns.
                mainActivity.getSupportActionBar().setTitle(
                        fragmentEdit.getTitle());

                if (mainActivity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout frame = (FrameLayout) mainActivity
                            .findViewById(R.id.fragmentDetail);
                    if (frame != null) {
                        // Collapses the side detail pane to zero size and hides its separator,
                        // then records it as hidden in the static flag.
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
            // Any exception is logged with a fixed message and dropped; steps done before the
            // failure, such as a committed transaction, stay in effect.
            EpgManager.logDebug("ERROR: FragmentSearch.showEditor");
        }
    }

    @Override
    public final List<EpgEvent> getEvents() {
        if (detailAdapter != null) {
            // A non-empty selection wins; a null or empty one falls back to the parent's events.
            if (detailAdapter.getSelectedEvents() != null && detailAdapter.getSelectedEvents().size() > 0) {
                return detailAdapter.getSelectedEvents();
            }
        }

        return super.getEvents();
    }

    @Override
    public final void onActionDone() {
        if (detailAdapter != null) {
            detailAdapter.clearSelection();
        }

        super.onActionDone();
    }

    @Override
    public final View getContentView() {
        return rootView;
    }
}
