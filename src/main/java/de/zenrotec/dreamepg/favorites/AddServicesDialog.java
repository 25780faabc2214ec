/*
 * Builds a multi-choice dialog of playable services that can be added to the favorites. It
 * collects the services of every bouquet whose reference is not "Favoriten", drops names already
 * in the favorites and sorts the rest alphabetically. The activity field must be set before the
 * dialog is shown, because onCreateDialog uses it for the managers and the builder. Ticked rows
 * are tracked in a boolean array that shares indexes with the sorted names. On OK each ticked name
 * is added as a favorite, picons are reloaded and listeners receive BOUQUET_DATA_AVAILABLE.
 */
package de.zenrotec.dreamepg.favorites;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.FavoritesManager;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddServicesDialog extends DialogFragment {
	private AlertDialog dialog;
	private List<String> services;
	private boolean[] selected;
	Activity activity;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		FavoritesManager favoritesManager = FavoritesManager.getInstance(activity);

		// The return value is discarded; the favorites field is read directly in the loop below,
		// after this call.
		favoritesManager.getFavorites();

		ArrayList<String> servicesAdd = new ArrayList<String>();

		List<Bouquet> bqs = EpgManager.getInstance(favoritesManager.context).getBouquets();
		for (Bouquet b : bqs) {
			if (!"Favoriten".equals(b.reference)) {
				List<Service2> servs = b.playable;

				for (Service2 service : servs) {
					// A name found in several bouquets is added once per occurrence, so the list
					// can hold the same name more than once.
					if (!favoritesManager.favorites.contains(service.serviceName2))
						servicesAdd.add(service.serviceName2);
				}
			}
		}

		services = servicesAdd;

		Collections.sort(services);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());

		// Both arrays share indexes with the sorted services list; three names give three slots,
		// all false, so no row starts ticked.
		final String[] servicesIds = new String[services.size()];
		selected = new boolean[services.size()];
		int i = 0;
		for (String s : services) {
			servicesIds[i] = s;
			selected[i] = false;
			i++;
		}
		builder.setMultiChoiceItems(servicesIds, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Keeps selected in step with each checkbox so the OK handler can read the ticked
				// indexes.
				selected[which] = isChecked;
			}
		});
		builder.setTitle(getString(R.string.menu_add_services));

		// Add a button
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < services.size(); i++) {
					if (selected[i]) {
						String name = services.get(i);
						FavoritesManager.getInstance(activity).addFavorite(name, -1);
					}

					// This runs inside the loop, once per service, so with zero services nothing
					// is reloaded or broadcast.
					EpgManager.getInstance(activity).loadPiconList(FavoritesManager.getInstance(activity).getFavorites());
					EpgManager.getInstance(activity).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialog = builder.create();

		return dialog;
	}
}
