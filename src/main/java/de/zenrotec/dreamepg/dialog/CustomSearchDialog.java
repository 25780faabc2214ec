/*
 * Lets the user enter a free-text search query for an EPG event and remembers it between uses. The
 * field is prefilled from the "customsearch" preference. OK stores the typed text back under that
 * key and, when epgEvent is set, passes query and event to EpgManager.openInBrowser. Cancel just
 * closes the dialog.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

public final class CustomSearchDialog extends BaseDialogFragment
{
	/**
	 * Event the query is run against; while it is null, OK only saves the query.
	 */
	private EpgEvent epgEvent;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		final View alertDialogView = factory.inflate(R.layout.fragment_dialog_customsearch, null);

		final EditText editTextSearchQuery = (EditText) alertDialogView.findViewById(R.id.editTextSearchQuery);

		final AlertDialog.Builder editDialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.custom_search).setView(alertDialogView).setCancelable(true);

		editDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				String query = editTextSearchQuery.getText().toString();

				// Saved before the null check, so the query is remembered even when no browser
				// search follows.
				PreferenceProfiles.getInstance(getHostActivity()).putString("customsearch", query);

				if (epgEvent != null)
				{
					EpgManager.getInstance(getHostActivity()).openInBrowser(query, epgEvent, getHostActivity());
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		AlertDialog selectConflictDialog = editDialog.create();

		// Prefilling after create() still works because the dialog shows the same inflated view;
		// an empty stored value leaves the field blank.
		String searchQuery = PreferenceProfiles.getInstance(getHostActivity()).getString("customsearch", "");
		if (searchQuery != null && searchQuery.length() > 0)
			editTextSearchQuery.setText(searchQuery);

		return selectConflictDialog;
	}
}
