/*
 * Builds a spinner for the receiver's power state, which is read from ProfileAutoSwitcher. The
 * state picks a string array of action entries and a caption. The caption is inserted as row 0
 * above the actions and is also used as the styling label for drop-down rows. The constructor also
 * writes PreferenceProfiles.hideActiveMarker: true for the offline states and false for standby or
 * on. BouquetSpinnerAdapter2 reads that flag when styling its rows.
 */
package de.zenrotec.dreamepg.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.ProfileAutoSwitcher;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.Arrays;

public final class PowerStateSpinnerAdapter extends ArrayAdapter<String>
{

	/**
	 * Codes as handled in the constructor: 0 standby, 1 on, 2 web interface offline. -1 and any
	 * other value give the offline list and caption.
	 */
	public int powerState;

	/**
	 * Static and shared by all instances. It is set only when the state is 1, from the switcher's
	 * connectionInfo, and keeps its earlier value otherwise.
	 */
	public static String selectedProfile;

	private final Spinner spinner;

	private String label;

	/**
	 * Static, so every adapter starts from the last caption any instance chose. It falls back to
	 * the standby caption before the first one.
	 */
	private static String currentLabel;

	/**
	 * Initializes the spinner with the entries for the current power state.
	 *
	 * @param tabLayout Spinner Layout
	 * @param context   Context
	 * @param activity  Activity
	 */
	public PowerStateSpinnerAdapter(final Spinner tabLayout, final Context context, final Activity activity)
	{
		super(context, R.layout.custom_spinner);
		powerState = -2;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (currentLabel == null)
		{
			currentLabel = context.getString(R.string.powerstate_standby);
		}
		label = currentLabel;
		spinner = tabLayout;
		powerState = ProfileAutoSwitcher.getInstance(activity).powerState;
		if (powerState == 1)
		{
			selectedProfile = ProfileAutoSwitcher.getInstance(activity).connectionInfo;
		}
		String[] arrayResource = null;
		String caption = "";
		// The flag is tested before the state. While it is set, the offline list is used whatever
		// the switcher reports, and this constructor leaves the flag set.
		if (PreferenceProfiles.getInstance().hideActiveMarker || powerState == -1)
		{
			arrayResource = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
			caption = getContext().getString(R.string.powerstate_offline);
			PreferenceProfiles.getInstance(getContext()).hideActiveMarker = true;
		}
		else
		{

			if (powerState == 0)
			{
				arrayResource = getContext().getResources().getStringArray(R.array.powerstate_standby_values);
				caption = getContext().getString(R.string.powerstate_standby);
				PreferenceProfiles.getInstance(getContext()).hideActiveMarker = false;
			}
			else if (powerState == 1)
			{
				arrayResource = getContext().getResources().getStringArray(R.array.powerstate_on_values);
				caption = getContext().getString(R.string.powerstate_on);
				PreferenceProfiles.getInstance(getContext()).hideActiveMarker = false;
			}
			else if (powerState == 2)
			{
				arrayResource = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
				caption = getContext().getString(R.string.powerstate_webif_offline);
				PreferenceProfiles.getInstance(getContext()).hideActiveMarker = true;
			}
			else
			{
				arrayResource = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
				caption = getContext().getString(R.string.powerstate_offline);
				PreferenceProfiles.getInstance(getContext()).hideActiveMarker = true;
			}
		}
		// The caption becomes both the stored static label and this adapter's styling label for
		// row 0.
		currentLabel = caption;
		label = currentLabel;
		addAll(Arrays.asList(arrayResource));
		// The caption is inserted after the array is added. A three-entry array therefore gives
		// the caption at position 0 and the actions at positions 1 to 3.
		insert(caption, 0);

		notifyDataSetChanged();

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
		if (label == null || spinner == null)
		{
			return rowView;
		}

		EpgManager.getInstance(getContext()).styleComboItem(rowView, label, position, spinner.getSelectedItemPosition());

		return rowView;
	}

}
