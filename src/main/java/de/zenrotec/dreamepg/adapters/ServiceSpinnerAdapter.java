/*
 * Fills a spinner with service names and keeps a parallel list, services, holding their service
 * references, so spinner position i maps to services.get(i). Row 0 is the localized service label,
 * paired with an empty reference. ServiceLoadTask collects names and references in the background
 * and appends both on the UI thread before announcing SPINNER_SERVICE_DATA_AVAILABLE. It reads
 * from every bouquet EpgManager holds when favoritesOnly is set, and otherwise from the fragment's
 * current bouquet. As an EpgManager listener, the adapter resets to the label row and reloads the
 * same way when a bouquet is selected or favorites are refreshed.
 */
package de.zenrotec.dreamepg.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public final class ServiceSpinnerAdapter extends ArrayAdapter implements PropertyChangeListener
{
	private final DreamFragment bouquetSource;

	private final Spinner spinner;

	private final boolean favoritesOnly;

	private final Activity activity;

	private final String serviceLabel;

	/**
	 * Index 0 holds an empty reference for the label row. Each load appends references in the same
	 * order the names are added as rows.
	 */
	List<String> services = new ArrayList<String>();

	/**
	 * Initializes the spinner and loads the services asynchronously.
	 *
	 * @param bouquetSpinner    Spinner Layout
	 * @param activity          Activity
	 * @param context           Context
	 * @param resource          Layout of the spinner items
	 * @param bouquetSourceView Fragment providing the bouquet
	 * @param favoritesOnly     Load the services of all bouquets instead of the fragment's bouquet
	 */
	public ServiceSpinnerAdapter(final Spinner bouquetSpinner, final Activity activity, final Context context, final int resource,
	                             final DreamFragment bouquetSourceView, final boolean favoritesOnly)
	{
		super(context, resource);
		EpgManager.getInstance(context).addListener(this);
		this.activity = activity;
		this.favoritesOnly = favoritesOnly;
		bouquetSource = bouquetSourceView;
		spinner = bouquetSpinner;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceLabel = activity.getString(R.string.service2);
		add(serviceLabel);
		// The empty entry pairs with the label row added just before, which keeps both lists
		// aligned from the start.
		services.add("");
		new ServiceLoadTask(this, context, bouquetSourceView, favoritesOnly).execute();
	}

	/**
	 * Initializes the spinner and loads the services asynchronously.
	 *
	 * @param bouquetSpinner    Spinner Layout
	 * @param activity          Activity
	 * @param context           Context
	 * @param bouquetSourceView Fragment providing the bouquet
	 */
	public ServiceSpinnerAdapter(final Spinner bouquetSpinner, final Activity activity, final Context context, final DreamFragment bouquetSourceView)
	{
		this(bouquetSpinner, activity, context, R.layout.custom_spinner, bouquetSourceView, false);
	}

	private String getServiceAt(final int wanted)
	{
		// Positions past the end are logged and yield an empty string instead of throwing. There
		// is no lower bound check, so callers must not pass a negative position.
		if (wanted < getCount())
		{
			String val = (String) super.getItem(wanted);
			return val;
		}
		else
		{
			EpgManager.logDebug("ERROR: ServiceSpinnerAdapter position: " + wanted + " size: " + getCount());
			return "";
		}
	}

	public String getServiceName(final int wanted)
	{
		// Before a load finishes only index 0 exists, so for example getServiceName(3) returns an
		// empty string.
		if (services.size() > wanted)
		{
			return services.get(wanted);
		}
		else
		{
			return "";
		}
	}

	@Override
	public Object getItem(final int id)
	{
		// Spinner lookups go through the bounds check in getServiceAt.
		return getServiceAt(id);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(final int position, final View view, final ViewGroup parent)
	{
		View rowView = super.getDropDownView(position, view, parent);

		if (serviceLabel == null || spinner == null)
		{
			return rowView;
		}

		EpgManager.getInstance(getContext()).styleComboItem(rowView, serviceLabel, position, spinner.getSelectedItemPosition());

		return rowView;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.
	 * PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		// Only these three event names trigger a reset; every other property change is ignored.
		if ("EPG_NOW_BOUQUET_SELECTED".equals(evt.getPropertyName()) || "EPG_SINGLE_BOUQUET_SELECTED".equals(evt.getPropertyName())
				|| "FAVORITES_REFRESHED".equals(evt.getPropertyName()))
		{
			// Until the new task finishes, only the label row and its empty reference remain.
			clear();
			add(getContext().getString(R.string.service2));
			// Keep the service references aligned with the spinner entries
			services.clear();
			services.add("");

			// The reload uses the same mode, fragment's bouquet or favorites, that the adapter was
			// built with.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new ServiceLoadTask(ServiceSpinnerAdapter.this, ServiceSpinnerAdapter.this.getContext(), bouquetSource, favoritesOnly).execute();
				}
			});
		}
	}

	/**
	 * Linear scan comparing display names, not references. It returns 0 when nothing matches,
	 * which is also the label row's position, so a miss and the label look the same to callers.
	 */
	public int findPosition(final String data)
	{
		for (int i = 0; i < this.getCount(); i++)
		{
			if (this.getServiceAt(i).equals(data))
			{
				return i;
			}
		}
		return 0;
	}

	static final class ServiceLoadTask extends AsyncTask<Object, Object, Object>
	{
		private final ServiceSpinnerAdapter owner;

		private final List<String> names = new ArrayList<String>();

		private final List<String> descriptions = new ArrayList<String>();

		private final boolean favoritesMode;

		private final DreamFragment source;

		private final Context context;

		ServiceLoadTask(final ServiceSpinnerAdapter owner, final Context context, final DreamFragment source, final boolean favoritesMode)
		{
			this.owner = owner;
			this.source = source;
			this.favoritesMode = favoritesMode;
			this.context = context;
		}

		@Override
		protected final Object doInBackground(final Object... args)
		{
			if (favoritesMode)
			{
				// Every bouquet is walked, so a service that sits in two bouquets appears twice.
				for (Bouquet bouquet : EpgManager.getInstance(context).getBouquets())
				{
					List<Service2> serviceList = bouquet.playable;
					for (Service2 service2 : serviceList)
					{
						names.add(service2.serviceName2);
						descriptions.add(service2.getServiceRef());
					}
				}
			}
			else if (source != null && source.getBouquet() != null)
			{
				List<Service2> serviceList = source.getBouquet().playable;
				for (Service2 service2 : serviceList)
				{
					names.add(service2.serviceName2);
					descriptions.add(service2.getServiceRef());
				}
			}

			return null;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			ServiceSpinnerAdapter adapter = owner;
			List<String> result2 = names;
			// Both lists grow by the same count in the same order. For example, the first loaded
			// service lands at index 1 in both the rows and services.
			adapter.services.addAll(descriptions);
			adapter.addAll(result2);

			// Sent after the rows are added, so listeners can select a position straight away.
			EpgManager.getInstance(adapter.getContext()).notifyListeners("SPINNER_SERVICE_DATA_AVAILABLE", null);
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

}
