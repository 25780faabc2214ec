package de.zenrotec.dreamepg.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.zenrotec.dvbc.player.R;

/**
 * Adapter on the given context with the app's spinner row; nothing here gives it rows.
 */
public final class PlaceholderSpinnerAdapter extends ArrayAdapter<String>
{
	/**
	 * Initializes the empty adapter
	 */
	protected PlaceholderSpinnerAdapter(final Context context)
	{
		super(context, R.layout.custom_spinner);
	}
}
