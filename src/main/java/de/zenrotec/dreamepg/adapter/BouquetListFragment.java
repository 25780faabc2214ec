/*
 * Lists all bouquets through a BouquetAdapter, with a floating button that opens AddBouquetDialog.
 * After the view is built, onUpdateSkipped marks the list as loading, resets the adapter to
 * position 0 and queues a background BouquetsChangedTask; onResume repeats this while the list
 * still reports loading. BOUQUET_DATA_AVAILABLE refreshes the adapter and broadcasts
 * REFRESH_FINISHED, and SNACK_MESSAGE shows its text as a toast. The EpgManager registration made
 * in onCreateView is removed in onDestroyView.
 */
package de.zenrotec.dreamepg.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.AddBouquetDialog;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.tasks.BouquetsChangedTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Fragment class for Bouquets
 */
public class BouquetListFragment extends DreamFragment implements PropertyChangeListener {

    /**
     * Static, so it is shared by all instances; onViewCreated only resets it to false.
     */
    public static boolean reloadPending;
    public boolean addMode = false;
    public boolean selectMode = false;
    public static EpgEvent currentBouquet2;
    private FloatingActionButton fab3;
    private View rootView;
    private BouquetAdapter adapter;
    private ListView listView;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Paired with removeListener in onDestroyView, so each view lifetime holds one
        // registration.
        EpgManager.getInstance(DreamFragment.mainActivity).addListener(this);

        rootView = inflater.inflate(R.layout.fragment_bouquet, container, false);
        fab3 = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                AddBouquetDialog dialog = new AddBouquetDialog();
                try {
                    // Exceptions from showing the dialog are ignored, so a failed tap does
                    // nothing.
                    dialog.show(fm, "fragment_create_bq_dialog");
                } catch (Exception e) {
                }
            }
        });


        listView = (ListView) rootView.findViewById(R.id.listViewBouquets);

        adapter = new BouquetAdapter(DreamFragment.mainActivity, new String[]{}, new int[]{},
                getActivity(), this, listView, "BouquetList");

        listView.setAdapter(adapter);

        setupScrollListeners(rootView, listView, null, null);

        // Starts the first bouquet load as soon as the list and its adapter exist.
        onUpdateSkipped();

        return rootView;
    }

    @Override
    public void showDetailEPGView(Activity mainActivity, EpgEvent event, ListView listView, String uiId, boolean showMetadata, boolean normalUi) {
        super.showDetailEPGView(mainActivity, event, listView, uiId, showMetadata, normalUi);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the load when the fragment returns and the base class still reports the list as
        // loading.
        if (isListLoading())
            onUpdateSkipped();
    }

    @Override
    public void onUpdateSkipped() {
        loading = true;
        adapter.onPositionChanged(0);
        // BACKGROUND priority, unlike the HIGH-priority task the detail screen queues.
        TaskManager.getInstance(DreamFragment.mainActivity).addTask(new BouquetsChangedTask("Bouquet update", Task.TaskPriority.BACKGROUND));
    }

    @Override
    public EpgEvent getEvent() {
        // Requires onCreateView to have run, since the adapter is created there.
        return adapter.selectedEvent;
    }

    @Override
    public List<EpgEvent> getEvents() {
        // With nothing multi-selected, the single selected bouquet is added to the adapter's own
        // list, changing its state. For example, one tapped and nothing checked returns a list of
        // one.
        if (adapter.getSelectedEvents().size() == 0 && adapter.selectedEvent != null)
            adapter.getSelectedEvents().add(adapter.selectedEvent);
        return adapter.getSelectedEvents();
    }


    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onActionDone() {
        if (adapter != null)
            adapter.clearSelection();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.bq_editor_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (reloadPending) {

            reloadPending = false;
        }
    }


    @Override
    public FloatingActionButton getFab() {
        return fab3;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {


        if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName())) {

            adapter.onPositionChanged(0);
            // The SingleEpgFragment class string is sent as the event's value.
            EpgManager.getInstance(getActivity()).notifyListeners("REFRESH_FINISHED", SingleEpgFragment.class.toString());
        } else if ("SNACK_MESSAGE".equals(event.getPropertyName())) {
            // runOnUiThread shows the toast on the UI thread whatever thread delivered the event;
            // the new value must be a String.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mainActivity, (String) event.getNewValue(),
                            Toast.LENGTH_LONG);
                    try {
                        toast.show();
                    } catch (Exception e2) {
                    }
                }
            });
        }

    }

    @Override
    public void onDestroyView() {

        EpgManager.getInstance(DreamFragment.mainActivity).removeListener(this);


        super.onDestroyView();
    }


}
