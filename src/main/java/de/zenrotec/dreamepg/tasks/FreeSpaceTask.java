/*
 * Shows the receiver's storage volumes in a dialog, one line per volume, or an error dialog when
 * the query failed or found no volumes. execute reads only success and the Receiver given to
 * setFreeSpace, so without that call the error dialog appears.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.StorageInfo;
import de.zenrotec.dvbc.player.R;

public final class FreeSpaceTask extends Task {
	public FreeSpaceTask(String name, TaskPriority priority) {
		super(name, priority);
	}

	@Override
	public final void execute(Activity Activity) {
		// Any exception raised while building or showing either dialog is swallowed.
		try {
			// A null receiver or an empty volume list counts as failure even when success is true.
			if (!this.success || this.freeSpace == null || this.freeSpace.volumes.size() <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity, EpgManager.getInstance(Activity).getDialogTheme());
				builder.setTitle((int) R.string.menu_freespace_title);
				builder.setMessage((int) R.string.menu_freespace_error);
				builder.setPositiveButton(Activity.getString(R.string.close), null);
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity, EpgManager.getInstance(Activity).getDialogTheme());
				builder.setTitle((int) R.string.menu_freespace_title);
				StringBuilder sb = new StringBuilder();
				for (StorageInfo currentInfo : this.freeSpace.volumes) {
					// Null entries are skipped. Each remaining entry adds one line shaped as
					// "sizeText / device mountPoint".
					if (currentInfo != null) {
						sb.append(currentInfo.sizeText + " / " + currentInfo.device + " " + currentInfo.mountPoint + "\n");
					}
				}
				builder.setMessage(sb.toString());
				builder.setPositiveButton(Activity.getString(R.string.close), null);
				builder.create().show();
			}
		} catch (Exception ex) {
		}
	}

	private Receiver freeSpace;

	public final void setFreeSpace(Receiver freeSpace) {
		this.freeSpace = freeSpace;
	}
}
