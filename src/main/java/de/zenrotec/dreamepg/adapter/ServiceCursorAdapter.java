/*
 * Lists the services of one provider from the local database and, when checkable, lets the user
 * tick services into a static map of service refs. Each ServiceLoadTask first refreshes the
 * provider_services table from the device when the filter is empty, then queries a cursor in the
 * background. onPostExecute swaps that cursor in, starts another load if the filter changed
 * meanwhile, and announces PROVIDER_SERVICES_AVAILABLE. When not checkable, a row tap broadcasts
 * SERVICE_CLICKED with the row's Service2.
 */
package de.zenrotec.dreamepg.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the services of a provider, optionally with check boxes to select them
 */
public final class ServiceCursorAdapter extends BaseCursorAdapter {
    final Context context;
    /**
     * An empty filter also makes the load sync from the device; setFilter alone starts no load.
     */
    String filter = "";
    Service2 provider;
    final boolean radioMode;
    /**
     * The latest started task; replaced by loadNew and by onPostExecute when the filter moved on.
     */
    ServiceLoadTask loadTask;
    /**
     * Set by loadNew and cleared only when a load finishes whose filter still matches.
     */
    boolean loading = false;
    private final boolean checkable;

    public static HashMap<String, Boolean> getCheckedRefs() {
        return checkedRefs;
    }

    /**
     * Static, so ticks are shared by every instance and outlive the adapter. Keys are service
     * refs, values are always true, and presence alone means checked.
     */
    private static HashMap<String, Boolean> checkedRefs = new HashMap<>();

    public ServiceCursorAdapter(Context context, int layout, Activity activity, DreamFragment act, ListView listView, Service2 provider, boolean radioMode, boolean checkable) {
        super(context, layout, new String[0], new int[0], activity, act, listView);
        this.provider = provider;
        this.context = context;
        this.radioMode = radioMode;
        this.checkable = checkable;
        // The first load runs with the empty filter, so it also syncs from the device when a
        // provider is given.
        loadTask = new ServiceLoadTask(this, context, provider, radioMode,  filter);
        loadTask.execute();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }

    @Override
    public final void clearSelection() {

    }

    @Override
    public final Cursor loadCursor() {
        // Called from ServiceLoadTask.doInBackground, off the UI thread, using the current filter,
        // mode and provider.
        return EpgManager.getInstance(context).database.getProviderCursor(true, radioMode, PreferenceProfiles.getInstance(context).getOtherProfileId(), filter, provider);
    }

    /**
     * While a load runs, its onPostExecute sees the changed filter and loads again; otherwise
     * loadNew must be called.
     */
    public final void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The service loads run on the adapter's own task, so the adapter's own flag tells whether
     * one is running.
     */
    @Override
    public final boolean isLoading() {
        return loading;
    }

    /**
     * Starts a load with the current filter; a load that finishes with an older filter starts
     * another one itself.
     */
    public final void loadNew() {
        loading = true;
        loadTask = new ServiceLoadTask(this, context, provider, radioMode, filter);
        loadTask.execute();
    }

    @Override
    public final int getCount() {

        return super.getCount();
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, Marked holder) {
        // With a holder, the cached column indices are used (sortKey holds the title index,
        // sortOrder the ref index); without one, the columns are looked up by name.
        Service2 service2 = new Service2();
        if (holder == null) {
            service2.setServiceName(cursor.getString(cursor.getColumnIndex("title")));
            service2.setServiceRef(cursor.getString(cursor.getColumnIndex("ref")));
        } else {
            ProviderRowHolder holder2 = (ProviderRowHolder) holder;
            service2.setServiceName(cursor.getString(holder2.sortKey));
            service2.setServiceRef(cursor.getString(holder2.sortOrder));
        }
        return service2;
    }

    @Override
    public final Marked createViewHolder(Cursor cursor, View v) {
        ProviderRowHolder holder = new ProviderRowHolder();
        // With a null view, only the column indices are filled in.
        if (v != null) {
            holder.nameView = (TextView) v.findViewById(R.id.text1);
            holder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxCheck);
        }
        // Fails fast with an exception if the cursor lacks a title or ref column.
        holder.sortKey = cursor.getColumnIndexOrThrow("title");
        holder.sortOrder = cursor.getColumnIndexOrThrow("ref");
        return holder;
    }

    @Override
    public final void bindView(View view, Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);
        final ProviderRowHolder holder = (ProviderRowHolder) holderFor(view, cursor);
        final Service2 s = (Service2) createEvent(cursor, holder);
        updateBackground(view, s);
        if (checkable) {
            holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
            // Recycled row views keep the previous row's state, so the check state and both
            // listeners are set again on every bind.
            holder.checkBox.setChecked(checkedRefs.containsKey(s.getServiceRef()));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        checkedRefs.put(s.getServiceRef(), true);
                    } else {
                        checkedRefs.remove(s.getServiceRef());
                    }
                }
            });
            // A tap anywhere on the row toggles the box and the map, as the box itself does.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(true);
                        checkedRefs.put(s.getServiceRef(), true);
                    } else {
                        holder.checkBox.setChecked(false);
                        checkedRefs.remove(s.getServiceRef());
                    }
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EpgManager.getInstance((Context) ServiceCursorAdapter.this.activity).notifyListeners("SERVICE_CLICKED", s);
                }
            });
        }

        // A null title is shown as empty text.
        String name = nullToEmpty(cursor.getString(holder.sortKey));


        holder.nameView.setText(name);

    }

    /**
     * Captures the filter, provider and mode when created; onPostExecute compares that filter with
     * the adapter's current one.
     */
    static final class ServiceLoadTask extends AsyncTask {
        private final String filter;
        private final ServiceCursorAdapter adapter;
        private final Context context;
        private boolean radioMode;
        private Service2 s;
        private Cursor res;

        ServiceLoadTask(ServiceCursorAdapter adapter, Context context, Service2 service, boolean radioMode, String filter) {
            this.context = context;
            this.adapter = adapter;
            this.s = service;
            this.radioMode = radioMode;
            this.filter = filter;
        }

        @Override
        protected void onPostExecute(Object eventInfo) {
            ServiceCursorAdapter holder = adapter;
            // res stays null only if doInBackground did not finish; failures in changeCursor are
            // ignored.
            if (res != null)
                try {
                    holder.changeCursor(res);
                } catch (Exception e) {

                }
            holder.notifyDataSetChanged();
            // For example, a task started with "" finds the filter now "ab" and starts a task with
            // "ab"; loading stays true until a task ends with a matching filter.
            if (!adapter.filter.equals(filter)) {
                adapter.loadTask = new ServiceLoadTask(adapter, adapter.context, adapter.provider, adapter.radioMode, adapter.filter);
                adapter.loadTask.execute();
            } else
                adapter.loading = false;
            // Sent after every finish, including one that starts a follow-up load.
            EpgManager.getInstance(adapter.context).notifyListeners("PROVIDER_SERVICES_AVAILABLE", null);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The device sync runs only when a provider is set and no filter is applied.
            if (s != null && filter.length() == 0) {
                EpgDatabase db = EpgManager.getInstance(context).database;
                List<Service2> services = DeviceClient.getInstance().getServices(s.getServiceRef());
                int profileId = PreferenceProfiles.getInstance(context).getOtherProfileId();
                // eventId must hold a decimal integer; Integer.valueOf throws otherwise.
                int providerId = Integer.valueOf(s.eventId);
                int radio = (radioMode ? 1 : 0);
                // An empty or null reply from the device keeps the stored rows.
                if (services != null && services.size() > 0) {
                    db.database.beginTransactionNonExclusive();
                    String where = "";
                    // Profile 0 is stored as a NULL pid, so the delete must match it with IS NULL.
                    if (profileId != 0)
                        where = "pid = " + String.valueOf(profileId);
                    else
                        where = "pid IS NULL";
                    where += " AND prov_id = " + String.valueOf(providerId);
                    // The delete and the inserts share one transaction, so this profile and
                    // provider's rows are replaced as a unit.
                    db.database.delete("provider_services", where, null);


                    List<ContentValues> insertion = new ArrayList<>();
                    for (Service2 service2 : services) {
                        ContentValues value = new ContentValues();
                        value.put("title", service2.serviceName2);
                        value.put("ref", service2.getServiceRef());
                        // Every row of one sync gets the same radio flag, taken from the task's
                        // mode.
                        value.put("radio", radio);
                        if (profileId != 0)
                            value.put("pid", profileId);
                        value.put("prov_id", providerId);
                        insertion.add(value);
                    }

                    for (ContentValues cv : insertion) {
                        db.database.insert("provider_services", null, cv);
                    }

                    db.database.setTransactionSuccessful();
                    db.database.endTransaction();

                }
            }
            // The query runs whether or not a sync happened; the cursor reaches onPostExecute
            // through this field.
            res = adapter.loadCursor();
            return null;
        }

        @Override
        protected void onPreExecute() {

        }
    }
}
