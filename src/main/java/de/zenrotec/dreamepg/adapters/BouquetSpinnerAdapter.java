/*
 * Supplies bouquet titles to a spinner, optionally headed by an all-bouquets label row. The
 * constructor adds that label at once when show is true, then starts BouquetNamesTask. The task
 * collects each bouquet's title off the UI thread and appends them in onPostExecute. It then
 * broadcasts SPINNER_BQ_AVAILABLE, so listeners know the names can be looked up. getItem goes
 * through getNameAt, so a position outside the list yields an empty string instead of an
 * exception.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class BouquetSpinnerAdapter extends ArrayAdapter
{
  final Context context;
  private final Spinner spinner;
  private final String allBouquetsLabel;

  public BouquetSpinnerAdapter(final Spinner spinner, final Context context, final int itemLayout,
                               final boolean show)
  {
    super(context, itemLayout);

    this.context = context;
    this.spinner = spinner;

    // The label, when present, always sits at index 0, ahead of every title that the task appends
    // later.
    if (show)
    {
      allBouquetsLabel = context.getString(R.string.bouquets);
      add(allBouquetsLabel);
    }
    else
    {
      allBouquetsLabel = null;
    }

    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    new BouquetNamesTask(this, context).execute();
  }

  /**
   * Guards both ends: with 3 entries, positions -1 and 3 are logged and return an empty string.
   * The cast holds because only String labels and titles are added here.
   */
  public final String getNameAt(final int position) {
    if (position >= getCount() || position < 0) {
      EpgManager.logDebug("ERROR: BouquetSpinnerAdapter position: " + position + " size: " + getCount());
      return "";
    } else {
      return (String) super.getItem(position);
    }
  }

  @Override public final Object getItem(final int position) {
    return getNameAt(position);
  }

  @Override public final View getDropDownView(final int position, final View convertView,
                                        final ViewGroup parent)
  {
    final View retval = super.getDropDownView(position, convertView, parent);
    // Styling needs both the label and the spinner; when show was false, the rows keep the default
    // dropdown look.
    if (allBouquetsLabel != null && spinner != null)
    {
      EpgManager.getInstance(getContext()).styleComboItem(retval, allBouquetsLabel,
                                                          position, spinner.getSelectedItemPosition());
    }

    return retval;
  }

  /**
   * Returns the first index whose name equals the given one. An unmatched or null name falls back
   * to 0, which is the label row when show was true, so a miss looks the same as a match at index
   * 0.
   */
  public final int positionOf(final String name)
  {
    for (int i = 0; i < getCount(); i++)
    {
      final String thisName = getNameAt(i);

      if (thisName.equals(name))
      {
        return i;
      }
    }

    return 0;
  }

  static final class BouquetNamesTask extends AsyncTask<Object, Object, Object> {
    private final List<String> names = new ArrayList<>();
    private final BouquetSpinnerAdapter adapter;

    private final Context context;

    BouquetNamesTask(final BouquetSpinnerAdapter adapter, final Context context) {
      this.adapter = adapter;
      this.context = context;
    }

    @Override
    protected final void onPostExecute(final Object result)
    {
      final BouquetSpinnerAdapter adapter = this.adapter;
      final List<String> names = this.names;

      adapter.addAll(names);

      // Sent after addAll, so listeners that call positionOf or getNameAt already see the titles.
      EpgManager.getInstance(adapter.context).notifyListeners("SPINNER_BQ_AVAILABLE", "");
    }

    @Override protected final Object doInBackground(final Object[] parms)
    {
      // getBouquets is called twice. A null result skips the loop, so only the label (if any)
      // remains, and the notification is still sent.
      if (EpgManager.getInstance(context).getBouquets() != null)
      {
        for (final Bouquet b : EpgManager.getInstance(context).getBouquets())
        {
          names.add(b.title);
        }
      }

      return null;
    }

    @Override
    protected final void onPreExecute()
    {
    }
  }
}
