/*
 * Shows one EPG event in a popup with its name, its display text and a toolbar of actions. The
 * caller must set event before showing, because onCreateDialog reads it directly. The toolbar menu
 * is inflated and then adjusted for this event by BaseCursorAdapter.prepareMenu. A selected item
 * is forwarded to the host activity's options handling, and the popup closes only when that
 * handler reports the item consumed; the close icon always dismisses it.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

public final class EventPopupDialog extends BaseDialogFragment
{

	/**
	 * Set by the creator before show(); it must not be null when the dialog is built.
	 */
	public EpgEvent event;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());

		View contentView = inflater.inflate(R.layout.fragment_dialog_eventpopup, null);

		AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Event).setView(contentView).setCancelable(true).create();

		TextView textViewTitle = (TextView) contentView.findViewById(R.id.textViewTitle);
		TextView textViewDesc = (TextView) contentView.findViewById(R.id.textViewDesc);
		textViewTitle.setText(event.getName());
		textViewDesc.setText(event.getDisplayText());

		Toolbar toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// With no host activity the item is reported as not handled and the popup stays
				// open.
				if (EventPopupDialog.this.getHostActivity() != null)
				{
					boolean result = EventPopupDialog.this.getHostActivity().onOptionsItemSelected(item);
					if (result)
						EventPopupDialog.this.dismiss();
					return result;
				}
				return false;
			}
		});

		// Runs before prepareMenu below, which works on the menu items this inflation adds.
		toolbar.inflateMenu(R.menu.menu_actionbar_baseepg_popup);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				EventPopupDialog.this.dismiss();
			}
		});

		BaseCursorAdapter.prepareMenu(this, event, toolbar.getMenu(), getHostActivity());

		return dialog;
	}
}
