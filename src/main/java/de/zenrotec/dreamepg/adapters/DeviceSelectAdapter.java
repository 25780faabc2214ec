/*
 * Lists shortcuts as device rows with an enable checkbox, putting enabled entries before disabled
 * ones while each group keeps its input order. getView builds a fresh row on every call. It shows
 * kind as the title with path beneath when kind is non-empty, and path alone otherwise. Toggling
 * the checkbox writes straight into that Shortcut's enabled flag, so countEnabled and the caller's
 * own Shortcut objects reflect the user's edits.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class DeviceSelectAdapter extends ArrayAdapter<Shortcut>
{
  public DeviceSelectAdapter(final Context context, final List<Shortcut> shortcuts)
  {
    super(context, R.layout.listitem_devices);

    final List<Shortcut> list = new ArrayList<>();

    // Add enabled first
    for (final Shortcut shortcut : shortcuts)
    {
      if (shortcut.enabled)
      {
        list.add(shortcut);
      }
    }

    // Show disabled last
    for (final Shortcut shortcut : shortcuts)
    {
      if (!shortcut.enabled)
      {
        list.add(shortcut);
      }
    }

    addAll(list);
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent)
  {
    // convertView is ignored and a new row is inflated every time, so each listener below is
    // attached to a CheckBox belonging to exactly one row.
    final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_devices,
                                                                  parent, false);
    final TextView tvTitle = (TextView) rowView.findViewById(R.id.deviceName);
    final TextView tvIP = (TextView) rowView.findViewById(R.id.deviceIP);

    final String model = getItem(position).kind;
    boolean modelShown = false;

    if (model != null && model.length() != 0)
    {
      tvTitle.setText(model);
      tvIP.setText(getItem(position).path);
      tvIP.setVisibility(View.VISIBLE);
      modelShown = true;
    }

    // Reached when kind is null or empty: path becomes the title and the second line is removed
    // from the layout.
    if (!modelShown)
    {
      tvTitle.setText(getItem(position).path);
      tvIP.setVisibility(View.GONE);
    }

    final CheckBox cbEnabled = ((CheckBox) rowView.findViewById(R.id.checkBoxDeviceEnabled));
    cbEnabled.setChecked(getItem(position).enabled);

    // Attached after setChecked, so restoring the stored state does not fire it. position is
    // captured for this row.
    cbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView,
                                   final boolean isChecked)
      {
        getItem(position).enabled = isChecked;
      }
    });

    return rowView;
  }

  /**
   * Counts the current enabled flags, including checkbox changes; for example, two enabled out of
   * five shortcuts returns 2.
   */
  public final int countEnabled()
  {
    int count = 0;
    for (int i = 0; i < getCount(); i++)
    {
      if (getItem(i).enabled)
      {
        count++;
      }
    }
    return count;
  }
}
