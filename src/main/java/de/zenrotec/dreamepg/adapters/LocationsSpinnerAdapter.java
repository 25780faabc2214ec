/*
 * Spinner adapter for location names, built on the custom_spinner row, with a constructor that
 * only subclasses or same-package code can call. getItem logs and returns an empty string for
 * positions past the end. clear also empties the separate locations list when one is set. Dropdown
 * rows get EpgManager's combo styling once selectedName and spinner are both set.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class LocationsSpinnerAdapter extends ArrayAdapter
{
  public static String BULLET = "•";

  private List<String> locations;
  private String selectedName;
  private Spinner spinner;

  @Override public final View getDropDownView(final int position,
                                              final View convertView,
                                              final ViewGroup parent)
  {
    final View retval = super.getDropDownView(position, convertView, parent);
    // Styling is skipped until both selectedName and spinner are non-null, leaving the default
    // dropdown row.
    if (selectedName != null && spinner != null)
    {
      EpgManager.getInstance(getContext()).styleComboItem(retval, selectedName, position, spinner.getSelectedItemPosition());
    }

    return retval;
  }

  /**
   * Also clears the locations list when that list has been set.
   */
  @Override public final void clear()
  {
    super.clear();
    if (locations != null)
    {
      locations.clear();
    }
  }

  /**
   * Positions at or past the count are logged and return an empty string; other positions are cast
   * to String.
   */
  @Override public final Object getItem(final int position) {
    if (position >= getCount()) {
      EpgManager.logDebug("ERROR: LocationsSpinnerAdapter position: " + position + " size: " + getCount());
      return "";
    } else {
      return (String) super.getItem(position);
    }
  }

  /**
   * Built on the given context with the app's spinner row, as the other spinner adapters are.
   */
  protected LocationsSpinnerAdapter(final Context context) {
    super(context, R.layout.custom_spinner);
  }
}
