package de.zenrotec.dreamepg.adapters;

import android.widget.ArrayAdapter;

/**
 * Adapter with no context and no layout; nothing here gives it rows.
 */
public final class PlaceholderSpinnerAdapter extends ArrayAdapter<String>
{
	/**
	 * Initializes the empty adapter
	 */
	protected PlaceholderSpinnerAdapter()
	{
		super(null, 0);
	}
}
