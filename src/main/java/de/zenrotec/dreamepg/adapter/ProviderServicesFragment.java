/*
 * Fragment with two searchable lists: choosing a provider row builds a ServiceCursorAdapter for
 * that entry's services, and checked services can then be queued as BouquetEditorAction tasks. It
 * listens to EpgManager events from onCreateView until onDestroyView. The events PROVIDER_WAIT,
 * PROVIDER_INFO_AVAILABLE, PROVIDER_SERVICES_AVAILABLE and PROVIDER_RELOAD switch which lists,
 * progress bars and rows are visible. The static selectedService and the static checked-reference
 * map in ServiceCursorAdapter are shared across instances. A recreated fragment can therefore
 * reopen the last provider, while the constructor starts each instance with no checked services.
 */
package de.zenrotec.dreamepg.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.BouquetEditorAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ProviderServicesFragment extends DreamFragment implements
        PropertyChangeListener {

    /**
     * Static, so the last chosen provider entry outlives this instance; PROVIDER_INFO_AVAILABLE
     * reuses it to show the same services again after the provider list is rebuilt.
     */
    public static Service2 selectedService;
    private View rootView;
    /**
     * Replaced by a new adapter each time services are shown, so the service search watcher always
     * works on the current one.
     */
    private ServiceCursorAdapter servicesAdapter;
    private ProviderAdapter providersAdapter;
    /**
     * Assigned by reloadProviders; propertyChange checks its first row, so it is only valid once
     * reloadProviders has run in onCreateView.
     */
    private ListView providerList;
    public boolean loaded = false;
    public boolean pending = false;
    /**
     * Read whenever either adapter is built and when showServices picks the fixed reference to
     * compare against; a change only takes effect at the next adapter build.
     */
    public boolean radioMode = false;

    public ProviderServicesFragment() {
        // The checked-reference map is static and shared, so clearing it here drops any selection
        // left by an earlier instance; newInstance also goes through this constructor.
        ServiceCursorAdapter.getCheckedRefs().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Paired with removeListener in onDestroyView, so propertyChange is only called while this
        // view exists.
        EpgManager.getInstance(mainActivity).addListener(this);
        rootView = inflater.inflate(R.layout.fragment_provider_all, container, false);
        final EditText providerSearch = (EditText) rootView
                .findViewById(R.id.editTextQuickSearch);
        // know when the text is modified.
        providerSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The filter is always updated, but a new load only starts when the adapter is not
                // already loading; any exception is caught and ignored.
                try {
                    if (providerSearch != null && providerSearch.getText() != null) {
                        providersAdapter.setFilter(providerSearch
                                .getText().toString());
                        if (!providersAdapter.isLoading())
                            providersAdapter.loadNew();
                    }
                } catch (Exception e) {
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final EditText serviceSearch = (EditText) rootView
                .findViewById(R.id.editTextQuickSearch2);
        // know when the text is modified.
        serviceSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Same scheme as the provider search, applied to whichever services adapter is
                // current.
                try {
                    if (serviceSearch != null && serviceSearch.getText() != null) {
                        servicesAdapter.setFilter(serviceSearch
                                .getText().toString());
                        if (!servicesAdapter.isLoading())
                            servicesAdapter.loadNew();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Builds the provider adapter from rootView, so it must come after inflation; the provider
        // click handler below reads providersAdapter.
        reloadProviders();
        final ListView l = (ListView) rootView.findViewById(R.id.listViewServices);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {

                Object selected = l.getItemAtPosition(position);

                if (selected instanceof Service2) {
                    l.getItemAtPosition(position);
                }
            }
        });

        final ListView l2 = (ListView) rootView.findViewById(R.id.listViewProviders);
        l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {

                // The services list is hidden and its progress bar shown until
                // PROVIDER_SERVICES_AVAILABLE arrives, which reverses both.
                rootView.findViewById(R.id.progressBarLoadingServices)
                        .setVisibility(View.VISIBLE);
                l.setVisibility(View.GONE);


                Cursor cursor = (Cursor) l2.getItemAtPosition(position);

                // The cursor row is turned into a Service2 and stored in the static field before
                // showServices runs, so a later PROVIDER_INFO_AVAILABLE can reopen it.
                selectedService = (Service2) providersAdapter.createEvent(cursor, (Marked) null);
                showServices(selectedService);
            }
        });

        return rootView;
    }

    /**
     * Builds a fresh ServiceCursorAdapter for the services list and attaches it. When the entry's
     * service reference equals the fixed reference for the current mode (the TV one when radioMode
     * is false, the radio one when true), the adapter gets null instead of the entry. That is the
     * same argument used when no provider is selected. For example, the radio reference while
     * radioMode is false leaves showAll false, so the entry itself is passed. The parameter
     * shadows the static field.
     */
    public final void showServices(Service2 selectedService) {
        ListView l = (ListView) rootView.findViewById(R.id.listViewServices);
        boolean showAll = false;

        if (!radioMode && "1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name".equals(selectedService.getServiceRef()))
            showAll = true;
        if (radioMode && "1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name".equals(selectedService.getServiceRef()))
            showAll = true;

        if (showAll)
            servicesAdapter = new ServiceCursorAdapter(mainActivity, getItemLayout(), mainActivity, this, l, null, radioMode, isSwipeRefreshEnabled());
        else
            servicesAdapter = new ServiceCursorAdapter(mainActivity, getItemLayout(), mainActivity, this, l, selectedService, radioMode, isSwipeRefreshEnabled());
        l.setAdapter(servicesAdapter);
    }

    @Override
    public void onUpdateSkipped() {
        // Reports REFRESH_FINISHED tagged with this class's name straight away; onResume calls
        // this on every resume.
        EpgManager.getInstance(DreamFragment.mainActivity).notifyListeners("REFRESH_FINISHED", getClass().toString());
    }

    /**
     * Goes through the constructor, so the returned fragment starts with the shared checked
     * references cleared.
     */
    protected DreamFragment newInstance() {
        return new ProviderServicesFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onActionDone() {

    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Both hooks are public and not final, so a subclass can change them; every adapter built in
     * showServices or propertyChange reads them anew.
     */
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    public int getItemLayout() {
        return R.layout.listitem_service_check;
    }

    /**
     * No single event is represented here, and getEvents returns a new empty list rather than
     * null.
     */
    @Override
    public final EpgEvent getEvent() {
        return null;
    }

    @Override
    public final List<EpgEvent> getEvents() {
        return new ArrayList<>();
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.prov_addservices);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Waiting state: only the empty-view row stays visible, while both lists, both progress
        // bars and the top row are hidden.
        if ("PROVIDER_WAIT".equals(evt.getPropertyName())) {
            rootView.findViewById(R.id.tableRowEmptyView).setVisibility(
                    View.VISIBLE);
            rootView.findViewById(R.id.progressBarLoadingServices)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewServices).setVisibility(
                    View.GONE);
            rootView.findViewById(R.id.progressBarLoadingProvider)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewProviders).setVisibility(
                    View.GONE);
            rootView.findViewById(R.id.tableRowTop).setVisibility(View.GONE);

        } else if ("PROVIDER_INFO_AVAILABLE".equals(evt.getPropertyName())) {
            // Provider data is ready: the provider list and top row replace the provider progress
            // bar and the empty row.
            rootView.findViewById(R.id.progressBarLoadingProvider)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewProviders).setVisibility(
                    View.VISIBLE);
            ((TableRow) rootView.findViewById(R.id.tableRowEmptyView))
                    .setVisibility(View.GONE);
            ((TableRow) rootView.findViewById(R.id.tableRowTop))
                    .setVisibility(View.VISIBLE);

            // Only when the new value is the empty string is the first provider row checked and a
            // services list built. It uses the stored selectedService if there is one, otherwise
            // an adapter given null in place of a service.
            if (evt.getNewValue().equals("")) {
                providerList.setItemChecked(0, true);
                ListView l = (ListView) rootView.findViewById(R.id.listViewServices);
                if (selectedService != null) {
                    showServices(selectedService);
                } else {
                    servicesAdapter = new ServiceCursorAdapter(mainActivity, getItemLayout(), mainActivity, this, l, null, radioMode, isSwipeRefreshEnabled());
                    l.setAdapter(servicesAdapter);
                }
            }
        } else if ("PROVIDER_SERVICES_AVAILABLE".equals(evt.getPropertyName())) {
            // Counterpart to the provider click handler, which hid the services list and showed
            // this progress bar.
            rootView.findViewById(R.id.progressBarLoadingServices)
                    .setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewServices).setVisibility(
                    View.VISIBLE);
        } else if ("PROVIDER_RELOAD".equals(evt.getPropertyName())) {
            // Leaves the waiting state set by PROVIDER_WAIT and rebuilds the provider adapter; the
            // provider list itself stays hidden until PROVIDER_INFO_AVAILABLE.
            rootView.findViewById(R.id.tableRowTop).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tableRowEmptyView).setVisibility(View.GONE);
            reloadProviders();
        }
    }

    @Override
    public void onDestroyView() {
        EpgManager.getInstance(DreamFragment.mainActivity).removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        onUpdateSkipped();
    }

    public void reloadProviders() {
        providerList = (ListView) rootView
                .findViewById(R.id.listViewProviders);
        // The provider list is hidden and its progress bar shown here; PROVIDER_INFO_AVAILABLE
        // reverses both.
        providerList.setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.VISIBLE);
        providersAdapter = new ProviderAdapter(mainActivity, mainActivity, this, providerList, radioMode);
        providerList.setAdapter(providersAdapter);
    }

    /**
     * Queues one BouquetEditorAction per checked service reference, each with the bouquet
     * reference, name and count taken from getBouquet(). The last argument is true whenever more
     * than one reference is checked. For example, three checked refs give three tasks all flagged
     * true, and a single ref gives one task flagged false. With nothing checked, no task is added.
     */
    public final void addSelectedServices() {
        EpgManager.logDebug("Selected services to add: " + ServiceCursorAdapter.getCheckedRefs().size());
        // Add selected services
        for (String servRef : ServiceCursorAdapter.getCheckedRefs().keySet()) {
            TaskManager.getInstance(mainActivity).addTask(
                    new BouquetEditorAction("Add service " + servRef, Task.TaskPriority.NORMAL,
                            getBouquet().getServiceRef(), servRef, getBouquet()
                            .getName(), String.valueOf(getBouquet().count), ServiceCursorAdapter.getCheckedRefs().size() > 1));
        }
    }

    protected String getBouquetName() {
        return "BOUQUET";
    }
}
