/*
 * Previews the events a search request would match and lets the user save the request. The caller
 * sets the request, the source fragment and the edit mode through the setters before the dialog is
 * created, because onCreateDialog hands them to SearchPreviewAdapter. While open, the dialog
 * listens to EpgManager, and a SEARCHREQUEST_PREVIEW_COUNT event adds the count to the title.
 * Saving writes the request to the database, broadcasts SEARCHREQUEST_CHANGED and refreshes the
 * host MainActivity's search requests. The listener is removed in onDestroyView.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.search.SearchPreviewAdapter;
import de.zenrotec.dreamepg.search.SearchRequest;
import de.zenrotec.dreamepg.search.SearchRequestEditFragment;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

public final class SearchPreviewDialog extends BaseDialogFragment implements PropertyChangeListener {

    private SearchRequest searchRequest;
    private SearchRequestEditFragment searchSource;
    private AlertDialog dialog;
    /**
     * Defaults to false, and then saving first deletes the stored request under the original
     * title.
     */
    private boolean editMode = false;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {

        // Registered before the dialog exists so that count events sent while the preview loads
        // can update the title.
        EpgManager.getInstance(getHostActivity()).addListener(this);

        View customView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_preview, null);

        String[] backingProperties = new String[0];
        int[] layoutProperties = new int[0];

        ListView listview = (ListView) customView.findViewById(R.id.ListViewSearch);

        TextView empty = (TextView) customView.findViewById(R.id.textViewSearchEmpty);

        SearchPreviewAdapter adapter = new SearchPreviewAdapter(
                getHostActivity(), backingProperties,
                layoutProperties, getHostActivity(), searchSource, listview, searchRequest, empty, "SearchRequestPreview");
        listview.setAdapter(adapter);
        if (empty != null) {
            // The empty view shows the loading text for as long as the list has no rows.
            empty.setText(getHostActivity().getString(R.string.loading_data));
            listview.setEmptyView(empty);
        }
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(getString(R.string.sr_preview)).setView(customView).setCancelable(true).setPositiveButton(R.string.autotimer_preview_save, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // In edit mode the request is saved directly. Otherwise the entry stored under the
                // original request's title is deleted first, so a request whose title changed does
                // not stay stored under its old title.
                if (editMode) {
                    EpgManager.getInstance(getHostActivity()).database.saveSearchRequests(Collections.singletonList(searchRequest), true, PreferenceProfiles.getInstance(getHostActivity()).getOtherProfileId());
                    EpgManager.getInstance(getHostActivity()).notifyListeners("SEARCHREQUEST_CHANGED", searchRequest);
                } else {
                    // Reads the static SearchRequestEditFragment.originalRequest, so that field
                    // must be set before the user confirms, or this line throws
                    // NullPointerException.
                    EpgManager.getInstance(getHostActivity()).database.deleteSearchRequest(SearchRequestEditFragment.originalRequest.title);
                    EpgManager.getInstance(getHostActivity()).database.saveSearchRequests(Collections.singletonList(searchRequest), true, PreferenceProfiles.getInstance(getHostActivity()).getOtherProfileId());
                    EpgManager.getInstance(getHostActivity()).notifyListeners("SEARCHREQUEST_CHANGED", searchRequest);
                }
                // Assumes the host is a MainActivity; any other host throws ClassCastException
                // here.
                MainActivity activity = (MainActivity) getHostActivity();
                activity.refreshSearchRequests(false);
                dialog.cancel();
            }
        }).setNegativeButton(R.string.autotimer_preview_back, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();

        return dialog;
    }

    public final void setSearchRequest(SearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public final void setSearchSource(DreamFragment searchSource) {
        // Only a SearchRequestEditFragment is accepted; any other DreamFragment fails the cast
        // with ClassCastException.
        this.searchSource = (SearchRequestEditFragment) searchSource;
    }

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event) {
        if ("SEARCHREQUEST_PREVIEW_COUNT".equals(event.getPropertyName())) {
            // Events can arrive on any thread, so the title change is posted to the UI thread; for
            // example, a count of 12 gives the title "<preview title> (12)".
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dialog.setTitle(getString(R.string.sr_preview) + " (" + event.getNewValue() + ")");
                }
            });
        }
    }

    @Override
    public final void onDestroyView() {

        // Mirrors the registration in onCreateDialog, so the listener does not outlive the
        // dialog's view.
        EpgManager.getInstance(getHostActivity()).removeListener(this);

        super.onDestroyView();
    }
}
