/*
 * Shows the services of one bouquet in a list sized to the screen below the action bar, and opens
 * either a service editor or a marker dialog for that bouquet. onCreateView registers the fragment
 * with EpgManager and inflates the layout. refreshView then builds a BouquetServiceAdapter for the
 * current Bouquet and queues a high-priority BouquetsAvailableTask for it. Property-change events
 * from EpgManager reset the adapter or store list positions. getEvent and getEvents prefer the
 * adapter's selection over the base class's, and onActionDone clears that selection before
 * delegating.
 */
package de.zenrotec.dreamepg.adapter;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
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
import de.zenrotec.dreamepg.dialog.AddMarkerDialog;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.tasks.BouquetsAvailableTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * Fragment showing the services of a bouquet
 */
public final class BouquetDetailFragment extends EventDetailFragment {

    /**
     * Set by refreshView from getEvent and read by showEditor and showMarkerDialog; null until
     * refreshView has seen a Bouquet.
     */
    public Bouquet bouquet;
    /**
     * Created anew by each refreshView; the null checks elsewhere cover callbacks that arrive
     * before the first refresh.
     */
    private BouquetServiceAdapter adapter;
    private FloatingActionButton fab2;
    private View rootView2;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed so propertyChange receives the BOUQUET_* events handled below; it runs on every
        // onCreateView call.
        EpgManager.getInstance(mainActivity).addListener(this);


        rootView2 = inflater.inflate(
                R.layout.fragment_bouquet_detail, container, false);

        fab2 = (FloatingActionButton) rootView2.findViewById(R.id.fab_detail);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditor();
            }
        });

        //set the list height to the available content height
        View view = rootView2.findViewById(R.id.ListViewBouquetDetail);
        // The params object is changed in place before the view is attached, so the height takes
        // effect on its first layout.
        int sizeHeight = calculateContentHeight(false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = sizeHeight;


        return rootView2;
    }

    /**
     * Swaps the container to a ProviderServicesFragment for this bouquet and collapses a detail
     * pane if one exists. Any exception is only logged; one thrown before commit leaves the
     * current screen in place.
     */
    public void showEditor() {
        try {
            FragmentTransaction t = mainActivity.getFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            mainActivity.getFragmentManager().findFragmentByTag("FRAGMENT_BOUQUET_ADDSERVICE");


            ProviderServicesFragment fragment = new ProviderServicesFragment();
            fragment.setBouquet(bouquet);
            // Copies the bouquet's radio flag so the editor lists the same kind of services.
            fragment.radioMode = bouquet.radio;

            // Clears the adapter selection before this fragment is left.
            onActionDone();

            // pushToStack gets the outgoing current fragment and this one; currentFragment is a
            // static MainActivity field, so other code sees the editor as current from here on.
            pushToStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragment;
            EpgManager.logDebug("Fragment replace with: " + fragment.toString());

            t.replace(R.id.fragmentContainer, fragment, "FRAGMENT_BOUQUET_ADDSERVICE");
            // With the back-stack entry, Back returns from the editor to this fragment.
            t.addToBackStack(null);
            t.commit();

            if (mainActivity instanceof AppCompatActivity) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
                mainActivity.invalidateOptionsMenu();
                mainActivity.getSupportActionBar().setTitle(fragment.getTitle());


                // Only layouts that contain a detail pane take this path. The pane is shrunk to
                // 0x0 and its separator hidden, and detailVisible records that the pane is closed.
                if (mainActivity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout layout = (FrameLayout) mainActivity.findViewById(R.id.fragmentDetail);
                    if (layout != null) {
                        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, 0);
                        layout.setLayoutParams(par);

                        if (mainActivity.findViewById(R.id.separatorview) != null)
                            mainActivity.findViewById(R.id.separatorview).setVisibility(View.GONE);

                        MainActivity.detailVisible = false;
                    }
                }
            }
        } catch (Exception e) {
            EpgManager.logDebug("ERROR: FragmentBouquetDetail.showEditor");
        }
    }

    @Override
    public void refreshView() {
        // getEvent prefers the adapter's selected event, so a refresh while a row is selected
        // tests that event instead of the fragment's own.
        if (getEvent() instanceof Bouquet) {
            bouquet = (Bouquet) getEvent();
            ListView listView = (ListView) rootView2
                    .findViewById(R.id.ListViewBouquetDetail);
            // A new adapter replaces the old one on each refresh, so selection held by the
            // previous adapter is not carried over.
            adapter = new BouquetServiceAdapter(getActivity(), new String[]{},
                    new int[]{}, getActivity(), this, listView,
                    (Bouquet) getEvent(),
                    (TextView) rootView2
                            .findViewById(R.id.textViewBouquetEmpty), "BQ_DETAIL");
            listView.setAdapter(adapter);
            // The task name carries the bouquet title, and HIGH priority differs from the list
            // screen's BACKGROUND reload.
            TaskManager.getInstance(DreamFragment.mainActivity).addTask(new BouquetsAvailableTask("BQ Update" + bouquet.title, Task.TaskPriority.HIGH, bouquet));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_bouquet_detail;
    }

    @Override
    public String getTitle() {
        return getEvent().getName();
    }

    @Override
    public EpgEvent getEvent() {
        //prefer the adapter's current bouquet
        if (adapter != null && adapter.selectedEvent != null)
            return adapter.selectedEvent;
        else
            return super.getEvent();
    }

    @Override
    public List<EpgEvent> getEvents() {
        // The multi-selection is used only when it is non-empty; otherwise the base class's list
        // is returned.
        if (adapter != null && adapter.getSelectedEvents() != null && adapter.getSelectedEvents().size() > 0)
            return adapter.getSelectedEvents();
        else
            return super.getEvents();
    }

    @Override
    public void onActionDone() {
        if (adapter != null)
            adapter.clearSelection();
        super.onActionDone();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        super.propertyChange(event);

        if ("BOUQUET_SERVICE_LIST_CHANGED".equals(event.getPropertyName())) {
            if (adapter != null)
                adapter.onPositionChanged(0);
        } else if ("BOUQUET_SERVICE_LIST_SCROLL_DOWN".equals(event
                .getPropertyName())) {
            // The new value must be an Integer offset. For example, with 20 rows loaded and an
            // offset of 1, position 21 is stored under the list's id and key.
            Integer eventId = (Integer) event.getNewValue();
            if (adapter != null)
                putListPosition(adapter.listView.getId(), adapter.listView.getCount() + eventId, adapter.listKey);
        } else if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName())) {
            if (adapter != null) {
                // The scroll position is saved before the adapter is reset to 0, so it can be
                // restored once the new data is shown.
                savePosition(adapter.listView, adapter.listKey);
                adapter.onPositionChanged(0);
            }
        }
    }

    @Override
    public int calculateContentHeight(boolean load) {
        EpgManager man = EpgManager.getInstance(DreamFragment.mainActivity);
        Point size = EpgManager.getScreenSize(DreamFragment.mainActivity);
        ActionBar actionBar = DreamFragment.mainActivity.getSupportActionBar();
        int bHeight = actionBar.getHeight();

        // The load flag is ignored. For example, a screen 1920 high with a 168 action bar and a 72
        // status bar gives 1680.
        int maxHeight = size.y - bHeight - getStatusBarHeight();

        return maxHeight;
    }

    /**
     * Opens AddMarkerDialog for this bouquet and sets bouquetRef from the top visible row when it
     * can be read; the dialog still opens without it.
     */
    public void showMarkerDialog() {

        FragmentManager fm = getFragmentManager();
        AddMarkerDialog d = new AddMarkerDialog();
        try {
            d.bouquet = bouquet;

            //get the top entry and use it as reference
            int pos = adapter.listView.getFirstVisiblePosition();
            if (pos >= 0) {
                try {
                    Cursor c = (Cursor) adapter.getItem(pos);
                    // getItem hands back the adapter's cursor; it is read only if it is not past
                    // the end, and any read failure leaves bouquetRef unset.
                    if (!c.isAfterLast())
                        d.bouquetRef = c.getString(c.getColumnIndex("serviceref"));
                } catch (Exception e) {

                }

            }
            d.show(fm, "fragment_add_marker_dialog");
        } catch (Exception e) {
            EpgManager.logDebug("Exception in FragmenBouquetDetail");
        }
    }

}
