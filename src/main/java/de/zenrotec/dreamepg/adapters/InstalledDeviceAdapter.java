/*
 * Shows each shortcut as a row with a logo and an installed or not-installed caption; the
 * Shortcut's selected flag decides which. Rows are inflated anew for every getView call.
 * countEnabled and countInstalled tally the enabled and the selected flags, respectively, over all
 * entries.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Shortcut;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class InstalledDeviceAdapter extends ArrayAdapter<Shortcut>
{
  public InstalledDeviceAdapter(final Context context, final List<Shortcut> shortcuts)
  {
    super(context, R.layout.listitem_devices_app);
    addAll(shortcuts);
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent)
  {
    final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_devices_app, parent, false);
    final TextView tvTitle = (TextView) rowView.findViewById(R.id.deviceName);
    final ImageButton ib = (ImageButton) rowView.findViewById(R.id.imageButtonLogo);

    final String model = getItem(position).kind;
    String installed;
    // selected drives both the caption and the icon: the TV launcher icon when installed, the grey
    // one otherwise.
    if (getItem(position).selected)
    {
      installed = getContext().getString(R.string.installed);
      ib.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher_tv));
    }
    else
    {
      installed = getContext().getString(R.string.notinstalled);
      ib.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_launcher_grey));
    }

    // A non-empty kind is shown on the first line with the caption in parentheses on the second. A
    // null or empty kind shows the caption alone.
    if (model != null && model.length() != 0)
    {
      tvTitle.setText(model + "\n" + "(" + installed + ")");
    }
    else
    {
      tvTitle.setText(installed);
    }

    return rowView;
  }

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

  /**
   * Counts by selected, the same flag that chooses the installed caption, not by enabled.
   */
  public final int countInstalled()
  {
    int count = 0;
    for (int i = 0; i < getCount(); i++)
    {
      if (getItem(i).selected)
      {
        count++;
      }
    }
    return count;
  }
}
