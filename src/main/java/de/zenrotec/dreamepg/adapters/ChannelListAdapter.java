/*
 * Lists the playable services of one bouquet in a dialog. The constructor starts ChannelLoadTask.
 * In the background it looks up the matching bouquet among those loaded for the other profile. On
 * the UI thread it replaces the adapter's rows and its items field with that bouquet's playable
 * list. The adapter stays empty until the task finishes. When no bouquet is given or none matches,
 * it stays empty and items becomes null.
 */
package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class ChannelListAdapter extends ArrayAdapter<Service2>
{
	/**
	 * Holds the same list as the rows after a load, or null when no bouquet matched, so readers
	 * must check for null.
	 */
	List<Service2> items;

	private Bouquet bouquet;

	/**
	 * Initializes the list and loads the services of the bouquet asynchronously.
	 *
	 * @param context Context
	 * @param bouquet Bouquet whose services are listed
	 */
	public ChannelListAdapter(final Context context, final Bouquet bouquet)
	{
		super(context, R.layout.dialog_select_item);
		this.bouquet = bouquet;
		new ChannelLoadTask(this, getContext(), bouquet).execute();
	}

	static final class ChannelLoadTask extends AsyncTask<Object, Object, Object>
	{
		private List<Service2> result;

		private final ChannelListAdapter owner;

		private final Context context;

		private Bouquet target;

		ChannelLoadTask(final ChannelListAdapter owner, final Context context, final Bouquet target)
		{
			this.context = context;
			this.owner = owner;
			this.target = target;
		}

		@Override
		protected final Object doInBackground(final Object... args)
		{
			EpgManager epgManager = EpgManager.getInstance(context);
			if (target != null)
			{
				Bouquet found = null;
				// Bouquets come from the profile returned by getOtherProfileId, not from the
				// active one.
				List<Bouquet> profileBouquets = epgManager.loadLimitedBouquets(PreferenceProfiles.getInstance(epgManager.getContext()).getOtherProfileId(), false);
				for (Bouquet profileBouquet : profileBouquets)
				{
					// Matching uses Bouquet.equals, and the first equal bouquet wins.
					if (target.equals(profileBouquet))
					{
						found = profileBouquet;
						break;
					}
				}

				if (found != null)
				{
					result = found.playable;
				}
				else
				{
					result = null;
				}
			}
			else
			{
				result = null;
			}
			return null;
		}

		@Override
		protected final void onPostExecute(final Object unused)
		{
			ChannelListAdapter adapter = owner;
			List<Service2> result2 = result;
			// Rows are cleared before adding, so a repeated load replaces rows instead of
			// duplicating them.
			adapter.clear();
			if (result2 != null)
			{
				adapter.addAll(result2);
			}
			adapter.items = result2;
			adapter.notifyDataSetChanged();
		}

		@Override
		protected final void onPreExecute()
		{

		}
	}

}
