/*
 * Shows a checklist of backup parts (settings, search requests unless in player mode, and
 * locations), all ticked by default, and on OK runs a BackupManager export or import limited to
 * the ticked parts. The backupMode flag picks both the title and whether OK exports or imports.
 * showResult decides whether a successful import ends in a dialog that restarts the app when
 * dismissed. Both flags survive recreation through the saved-state bundle, but the tick states do
 * not. Results and failures are reported through EpgManager info dialogs.
 */
package de.zenrotec.dreamepg.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.backup.BackupManager;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class BackupRestoreDialog extends DialogFragment {

	/**
	 * Context used for every dialog and manager call; onCreateDialog fills it from getActivity()
	 * when setActivity was not called.
	 */
	Activity activity;

	/**
	 * Tick state per row, index-aligned with items; the OK handler reads it by position, so what
	 * each index means depends on whether the search-request row was added.
	 */
	private boolean[] checked;

	private AlertDialog dialog;

	private List<String> items = new ArrayList<String>();

	/**
	 * True exports a backup, false restores one; set it before showing, and it is read back from
	 * the saved bundle on recreation.
	 */
	public boolean backupMode = false;

	public boolean showResult = true;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		if (this.activity == null)
			this.activity = getActivity();
		if (savedInstanceState != null) {
			this.backupMode = savedInstanceState.getBoolean("backupMode");
			// A missing key defaults to true, matching the field's initial value.
			this.showResult = savedInstanceState.getBoolean("showResult", true);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());

		this.items.add(getString(R.string.menu_settings));
		// Row order fixes the indices read on OK: in player mode settings is 0 and locations is 1;
		// otherwise settings is 0, search requests 1 and locations 2.
		if (!EpgManager.getInstance(activity).isDreamPlayer())
			this.items.add(getString(R.string.actionbar_searchrequest));
		this.items.add(getString(R.string.locations));

		String[] itemsArray = new String[this.items.size()];
		this.checked = new boolean[this.items.size()];

		int i = 0;
		for (String item : this.items) {
			itemsArray[i] = item;
			this.checked[i] = true;

			i++;
		}

		builder.setMultiChoiceItems(itemsArray, this.checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				BackupRestoreDialog.this.checked[which] = isChecked;
			}
		});

		if (this.backupMode)
			builder.setTitle(getString(R.string.backup_title));
		else
			builder.setTitle(getString(R.string.restore_title));

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The file name depends on the player flag, and the same name appears in the
				// export success message.
				String backupName = "dreamEPGBackup.bkp";

				if (EpgManager.getInstance(activity).isDreamPlayer())
					backupName = "dreamPlayerBackup.bkp";

				BackupManager backupManager = new BackupManager(backupName);

				backupManager.includeSettings = BackupRestoreDialog.this.checked[0];
				// Same isDreamPlayer test as when the rows were built, so index 1 is locations
				// here and search requests otherwise.
				if (EpgManager.getInstance(activity).isDreamPlayer())
					backupManager.includeLocations = BackupRestoreDialog.this.checked[1];
				else {
					backupManager.includeSearchRequests = BackupRestoreDialog.this.checked[1];
					backupManager.includeLocations = BackupRestoreDialog.this.checked[2];
				}

				if (BackupRestoreDialog.this.backupMode) {
					if (backupManager.exportPreferences(activity))
						EpgManager.getInstance(activity).showInfoDialogText(activity.getString(R.string.export_success_title), String.format(activity.getString(R.string.export_success_msg), backupName), activity, EpgManager.getInstance(activity).getDialogTheme());
					else
						EpgManager.getInstance(activity).showInfoDialog(R.string.export_failed_title, R.string.export_failed_msg, activity, EpgManager.getInstance(activity).getDialogTheme());
				} else {
					if (backupManager.importPreferences(activity)) {

						// Only this branch restarts the app, after the success dialog is dismissed
						// in any way, so the restored preferences take effect.
						if (BackupRestoreDialog.this.showResult) {

							AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
							builder.setTitle(R.string.import_success_title);
							builder.setMessage(R.string.import_success_msg);
							builder.setPositiveButton(R.string.ok, null);
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								/* (non-Javadoc)
								 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
								 */
								@Override
								public void onDismiss(DialogInterface dialog) {
									EpgManager.getInstance(activity).restartApp(activity);
								}
							});

							AlertDialog dialog = builder.create();

							// If showing fails, for example because the activity is gone, the
							// exception is swallowed; the import has already been done.
							try {
								dialog.show();
							} catch (Exception e) {
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
							builder.setTitle(R.string.import_success_title);
							builder.setMessage(R.string.import_success_msg_no);
							builder.setPositiveButton(R.string.ok, null);

							AlertDialog dialog = builder.create();

							try {
								dialog.show();
							} catch (Exception e) {
							}
						}
					} else
						EpgManager.getInstance(activity).showInfoDialog(R.string.import_failed_title, R.string.import_failed_msg, activity, EpgManager.getInstance(getActivity()).getDialogTheme());
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		this.dialog = builder.create();
		return this.dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("backupMode", backupMode);
		outState.putBoolean("showResult", showResult);
	}

	/**
	 * A null argument falls back to the activity held by the EpgManager singleton.
	 */
	public final void setActivity(Activity activity) {
		this.activity = activity;
		if (this.activity == null)
			this.activity = EpgManager.getInstance().activity;
	}
}
