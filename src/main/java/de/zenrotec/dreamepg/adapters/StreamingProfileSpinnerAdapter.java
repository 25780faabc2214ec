/*
 * Fills a spinner with streaming profile names: a fixed "htsp" entry as row 0, then the text of
 * each TextHolder returned by DeviceClient.newResultList, fetched in a background task. On the UI
 * thread, the profiles field receives the same TextHolder list, so spinner row i+1 corresponds to
 * profiles.get(i). Listeners get SPINNER_STREAMINGPROFILES_AVAILABLE once the rows are in.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.data.json.model.TextHolder;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class StreamingProfileSpinnerAdapter extends ArrayAdapter
{
	/**
	 * Holds the loaded profiles without the htsp row, so indexes here are one less than the
	 * matching spinner positions.
	 */
	public ArrayList<TextHolder> profiles = new ArrayList<TextHolder>();

	final Context context;

	private final String backend;

	private final Spinner spinner;

	/**
	 * Initializes the spinner and loads the streaming profiles asynchronously.
	 *
	 * @param streamingProfileSpinner Spinner Layout
	 * @param context                 Context
	 */
	public StreamingProfileSpinnerAdapter(final Spinner streamingProfileSpinner, final Context context)
	{
		super(context, R.layout.custom_spinner);
		this.context = context;
		spinner = streamingProfileSpinner;
		// Added before loading starts, so it always keeps position 0.
		backend = "htsp";
		add(backend);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		new StreamingProfileLoadTask(this, context).execute();
	}

	@Override
	public Object getItem(final int id)
	{
		// Both bounds are checked, so -1 or any position past the end yields an empty string.
		if (id < this.getCount() && id >= 0)
		{
			return (String) super.getItem(id);
		}
		else
		{
			return "";
		}
	}

	static final class StreamingProfileLoadTask extends AsyncTask<Object, Object, Object>
	{
		private List<TextHolder> profiles;

		private final StreamingProfileSpinnerAdapter owner;

		private final Context context;

		StreamingProfileLoadTask(final StreamingProfileSpinnerAdapter owner, final Context context)
		{
			this.owner = owner;
			this.context = context;
		}

		@Override
		protected final Object doInBackground(final Object... args)
		{
			// The device is queried off the UI thread; the rows and the profiles field are only
			// touched in onPostExecute.
			profiles = DeviceClient.getInstance().newResultList();
			return null;
		}

		@Override
		protected final void onPostExecute(final Object unused)
		{
			StreamingProfileSpinnerAdapter adapter = owner;
			List<TextHolder> result2 = profiles;
			for (TextHolder profileItem : result2)
			{
				// Rows are appended after the htsp row without clearing, in the order DeviceClient
				// returned them.
				adapter.add(profileItem.text);
			}
			// The field is cleared and then refilled, so it holds exactly this load's profiles.
			adapter.profiles.clear();
			adapter.profiles.addAll(result2);
			EpgManager.getInstance(adapter.context).notifyListeners("SPINNER_STREAMINGPROFILES_AVAILABLE", "");
		}

		@Override
		protected final void onPreExecute()
		{

		}
	}

}
