/*
 * Fills a spinner with time slot names: a localized time label as row 0, then the name of each
 * NamedDate that EpgManager.getOverviewEvents returns. TimeLoadTask loads the slots in the
 * background and appends them on the UI thread. It then sends SPINNER_TIME_AVAILABLE to
 * EpgManager's listeners. Drop-down rows are styled against the time label and the spinner's
 * selected position.
 */
package de.zenrotec.dreamepg.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.model.NamedDate;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class TimeSpinnerAdapter extends ArrayAdapter
{
	private final String timeLabel;

	private final Spinner spinner;

	/**
	 * Initializes the spinner and loads the time slots asynchronously.
	 *
	 * @param bouquetSpinner Spinner Layout
	 * @param activity       Activity
	 * @param context        Context
	 * @param bouquetSource  Fragment the spinner belongs to
	 */
	public TimeSpinnerAdapter(final Spinner bouquetSpinner, final Activity activity, final Context context, final DreamFragment bouquetSource)
	{
		super(context, R.layout.custom_spinner);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = bouquetSpinner;
		timeLabel = activity.getString(R.string.time);
		add(timeLabel);
		// The fragment is only null-checked by the task; the slots come from the main activity's
		// EpgManager.
		new TimeLoadTask(this, bouquetSource).execute();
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

		// With no label or no spinner, the row is returned unstyled.
		if (timeLabel == null || spinner == null)
		{
			return rowView;
		}

		EpgManager.getInstance(getContext()).styleComboItem(rowView, timeLabel, position, spinner.getSelectedItemPosition());

		return rowView;
	}

	@Override
	public Object getItem(final int id)
	{

		// Only the upper bound is checked. A position past the end is logged and yields an empty
		// string.
		if (id < getCount())
		{
			return (String) super.getItem(id);
		}
		else
		{
			EpgManager.logDebug("ERROR: TimeSpinnerAdapter position: " + id + " size: " + getCount());
			return "";
		}

	}

	static final class TimeLoadTask extends AsyncTask<Object, Object, Object>
	{
		private final TimeSpinnerAdapter owner;

		private final DreamFragment source;

		/**
		 * Together with includeAll, this is fixed in the constructor, so every load calls
		 * getOverviewEvents(true, true, 0).
		 */
		private final int offset;

		private final boolean includeAll;

		private List<NamedDate> slots;

		TimeLoadTask(final TimeSpinnerAdapter owner, final DreamFragment source)
		{
			this.owner = owner;
			this.source = source;
			includeAll = true;
			offset = 0;
		}

		@Override
		protected final Object doInBackground(final Object... args)
		{
			// Both the fragment and the static main activity must be non-null. Otherwise slots
			// stays null and no rows are added.
			if (source != null && DreamFragment.getMainActivity() != null)
			{
				slots = EpgManager.getInstance(DreamFragment.getMainActivity()).getOverviewEvents(true, includeAll, offset);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(final Object unused)
		{
			TimeSpinnerAdapter adapter = owner;
			List<NamedDate> result2 = slots;
			// A null result leaves only the label row in the spinner.
			if (result2 != null)
			{
				for (NamedDate currentSlot : result2)
				{
					adapter.add(currentSlot.name);
				}
			}

			// Sent even when no slots were loaded, so listeners may see the event with only the
			// label row present.
			EpgManager.getInstance(adapter.getContext()).notifyListeners("SPINNER_TIME_AVAILABLE", "");
		}

		@Override
		protected final void onPreExecute()
		{
		}
	}

}
