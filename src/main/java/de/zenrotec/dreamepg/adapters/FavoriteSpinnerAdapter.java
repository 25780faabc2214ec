/*
 * Builds spinner entries for choosing where a new favorite goes: one numbered before-entry per
 * existing favorite, then a closing end entry. Every entry is added in the constructor from
 * FavoritesManager's list.
 */
package de.zenrotec.dreamepg.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.FavoritesManager;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class FavoriteSpinnerAdapter extends ArrayAdapter<String>
{
  private final Spinner spinner;

  public FavoriteSpinnerAdapter(final Spinner spinner, final Context context,
                                final Activity activity)
  {
    super(context, android.R.layout.simple_spinner_item);
    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.spinner = spinner;

    final List<String> files = FavoritesManager.getInstance(activity).getFavorites();
    int i = 1;
    for (final String file : files)
    {
      add(i + " (" + activity.getString(R.string.fav_before) + " " + file + ")");
      i++;
    }

    // With no favorites, the only entry is "1". With three favorites, entries 1 to 3 each name a
    // favorite and a fourth holds the fav_end text.
    if (files.size() == 0)
    {
      add(String.valueOf(i));
    }
    else
    {
      add(activity.getString(R.string.fav_end));
    }

    notifyDataSetChanged();
  }
}
