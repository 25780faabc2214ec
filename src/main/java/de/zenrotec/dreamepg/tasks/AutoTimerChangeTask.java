/*
 * Handles the result of changing an autotimer. On failure it either queues the updated timer as a
 * fresh add when the message reports that the timer could not be found, or shows an error dialog.
 * On success it overwrites the original timer's row in the local autotimer table with the updated
 * values, notifies listeners, shows a toast, and may queue a parse.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

public final class AutoTimerChangeTask extends Task {
	private final AutoTimer updatedTimer;
	private final AutoTimer originalTimer;

	public AutoTimerChangeTask(String name, TaskPriority priority, AutoTimer updatedTimer, AutoTimer originalTimer) {
		super(name, priority);
		this.updatedTimer = updatedTimer;
		this.originalTimer = originalTimer;
	}

	@Override
	public final void execute(Activity Activity) {
		if (!this.success) {
			// The match ignores case. A null message falls through to the dialog branch, which
			// then shows no text.
			if (this.message != null && this.message.toLowerCase().contains("unable to find timer")) {
				// The label is what the update below matches as aid, so it is cleared before the
				// timer is queued as a new add.
				this.updatedTimer.label = "";
				TaskManager.getInstance(Activity).addTask(new AutoTimerAddAction("Add autotimer", TaskPriority.NORMAL, this.updatedTimer));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity, EpgManager.getInstance(Activity).getDialogTheme());
				builder.setTitle((int) R.string.autotimer_couldnot_changed);
				String inMessage = this.message;
				// A message containing FileNotFoundException in any letter case is replaced by a
				// localized explanation. Any other message is shown unchanged.
				if (this.message != null && this.message.toUpperCase().contains("FILENOTFOUNDEXCEPTION")) {
					inMessage = Activity.getResources().getString(R.string.autotimer_filenotfound);
				}
				builder.setMessage(inMessage);
				builder.setPositiveButton(Activity.getString(R.string.close), null);
				// Any exception from showing the dialog is caught and dropped, so the task returns
				// normally.
				try {
					builder.create().show();
				} catch (Exception ex) {
				}
			}
		} else {
			String message = MessageFormat.format(Activity.getString(R.string.autotimer_changed), this.updatedTimer.getName());
			// Store the changed autotimer under the id of the original one
			EpgDatabase database = EpgManager.getInstance(Activity).database;
			// The row values carry the profile id that getOtherProfileId returns.
			int profileId = PreferenceProfiles.getInstance(Activity).getOtherProfileId();
			// The single update runs inside a non-exclusive transaction, committed by
			// setTransactionSuccessful followed by endTransaction.
			database.database.beginTransactionNonExclusive();
			ContentValues values = new ContentValues();
			EpgDatabase.fillAutotimerValues(this.updatedTimer, values, profileId);
			// Matches aid against the original timer's label after escapeQuotes, so an edit that
			// renames the label still overwrites the old row.
			String where = "aid = \"" + EpgDatabase.escapeQuotes((Object) this.originalTimer.label) + "\"";
			database.database.update("autotimer", values, where, null);
			database.database.setTransactionSuccessful();
			database.database.endTransaction();
			EpgManager.getInstance(Activity).notifyListeners("AUTOTIMER_CONTENT_CHANGED", this.updatedTimer);
			showToast(Activity, message, -1);
			// A parse is queued only for an enabled timer and only while check_autotimer_parse is
			// on, which defaults to true.
			if (this.updatedTimer.isEnabled() && PreferenceProfiles.getInstance().getBoolean("check_autotimer_parse", true)) {
				TaskManager.getInstance(Activity).addTask(new AutoTimerParseAction("Parse autotimer", TaskPriority.NORMAL, false));
			}
		}
	}

	public final AutoTimer getUpdatedTimer() {
		return this.updatedTimer;
	}

	public final AutoTimer getOriginalTimer() {
		return this.originalTimer;
	}
}
