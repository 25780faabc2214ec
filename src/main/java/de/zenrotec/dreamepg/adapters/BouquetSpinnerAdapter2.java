/*
 * Fills a spinner with the profile names from PreferenceProfiles and a final offline entry, then
 * styles each drop-down row through EpgManager.styleComboItem against the spinner's current
 * selection. The label used for styling is the active profile name, or the offline title whenever
 * the shared hideActiveMarker flag is set. PowerStateSpinnerAdapter writes that flag, so its state
 * changes how rows here are styled.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class BouquetSpinnerAdapter2 extends ArrayAdapter<String>
{

	private final Spinner spinner;

	private final Context context;

	/**
	 * Initializes the spinner with the profile names and an offline entry.
	 *
	 * @param tabLayout Spinner Layout
	 * @param context   Context
	 */
	public BouquetSpinnerAdapter2(final Spinner tabLayout, final Context context)
	{
		super(context, R.layout.custom_spinner);
		spinner = tabLayout;
		this.context = context;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The offline title is appended after the profile names, so it is always the last row.
		List<String> profileNames = PreferenceProfiles.getInstance(context).getProfileNamesWithActive(false);
		profileNames.add(context.getString(R.string.offline_title));
		addAll(profileNames);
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
		String label = PreferenceProfiles.getInstance(context).getActiveProfileName();
		// When hideActiveMarker is set, the offline title replaces the active profile name.
		if (PreferenceProfiles.getInstance(context).hideActiveMarker)
		{
			label = context.getString(R.string.offline_title);
		}
		View rowView = super.getDropDownView(position, view, parent);

		// With no label or no spinner, the row is returned exactly as the base adapter built it.
		if (label == null || spinner == null)
		{
			return rowView;
		}

		EpgManager.getInstance(getContext()).styleComboItem(rowView, label, position, spinner.getSelectedItemPosition());

		return rowView;
	}

}
