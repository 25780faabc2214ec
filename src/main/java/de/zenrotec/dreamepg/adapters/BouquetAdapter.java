/*
 * Fills a list adapter with bouquets that are fetched in the background. The constructor starts
 * LoadBouquetsTask, whose doInBackground asks EpgManager for the bouquet list. Its onPostExecute
 * runs back on the UI thread, replaces the adapter's rows and stores the same list in the bouquets
 * field. Until the task finishes, the adapter is empty and bouquets stays null.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class BouquetAdapter extends ArrayAdapter<Bouquet>
{
  List<Bouquet> bouquets;

  public BouquetAdapter(final Context context)
  {
    super(context, R.layout.dialog_select_item);
    new LoadBouquetsTask(this, getContext()).execute();
  }

  static final class LoadBouquetsTask extends AsyncTask<Object, Object, Object> {
    private final Context context;
    private final BouquetAdapter adapter;
    private List<Bouquet> loadedBouquets;

    private LoadBouquetsTask(final BouquetAdapter adapter, final Context context) {
          this.context = context;
          this.adapter = adapter;
        }

    @Override
    protected final void onPostExecute(final Object result)
    {
      final BouquetAdapter adapter = this.adapter;
      final List<Bouquet> bouquets = this.loadedBouquets;

      adapter.clear();
      // A null result from getBouquets leaves the adapter cleared and empty, and null is still
      // stored into bouquets below.
      if (bouquets != null)
      {
        adapter.addAll(bouquets);
      }

      adapter.bouquets = bouquets;
      adapter.notifyDataSetChanged();
    }

    @Override protected final Object doInBackground(final Object[] parms)
    {
      loadedBouquets = EpgManager.getInstance(context).getBouquets();
      return null;
    }

    @Override
    protected final void onPreExecute()
    {

    }
  }
}
