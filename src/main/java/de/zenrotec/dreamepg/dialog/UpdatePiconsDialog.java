/*
 * Confirms and then runs a picon refresh in the background behind a horizontal progress dialog. OK
 * creates and shows a PiconProgressDialog, stores it in progressDialog and starts
 * PiconsUpdateTask. On its worker thread the task deletes all picons unless "only_missingpicons"
 * is set, then clears and updates them through EpgManager. onPostExecute runs on the UI thread and
 * dismisses the progress dialog.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

public final class UpdatePiconsDialog extends BaseDialogFragment
{
	/**
	 * Shared with PiconsUpdateTask through owner, so the task can close it when the update is
	 * done.
	 */
	ProgressDialog progressDialog;

	final class PiconsUpdateTask extends AsyncTask<String, Integer, Boolean>
	{
		private final DialogInterface progressDialog;
		private final Activity activity;
		private final UpdatePiconsDialog owner;

		public PiconsUpdateTask(Activity result, UpdatePiconsDialog owner, DialogInterface progressDialog)
		{
			this.owner = owner;

			this.activity = result;
			this.progressDialog = progressDialog;
		}

		private Boolean updatePicons()
		{
			// With only_missingpicons enabled, the delete step is skipped and existing picons
			// stay.
			if (!PreferenceProfiles.getInstance(activity).getBoolean("only_missingpicons", false))
				EpgManager.getInstance(activity).deleteAllPicons();

			EpgManager.getInstance(activity).clearPicons();
			EpgManager.getInstance(activity).updatePicons();

			return null;
		}

		@Override
		protected final Boolean doInBackground(String... nothing)
		{
			return updatePicons();
		}

		@Override
		protected final void onPostExecute(Boolean success)
		{
			// Any exception from dismissing, such as when the dialog's window is no longer
			// attached, is swallowed so finishing the update cannot throw.
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}

			if (owner.progressDialog != null)
			{
				try
				{
					owner.progressDialog.dismiss();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Activity activity = getHostActivity();

		AlertDialog.Builder picondialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.update_picons_title).setMessage(R.string.update_picons_text)
				.setCancelable(true);
		picondialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				progressDialog = new PiconProgressDialog(getHostActivity(), EpgManager.getInstance(getHostActivity()).getProgressTheme());
				progressDialog.setTitle(getHostActivity().getString(R.string.please_wait));
				progressDialog.setMessage(getHostActivity().getString(R.string.update_picons_title));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// A failing show is ignored and the update still starts.
				try
				{
					progressDialog.show();
				}
				catch (Exception e1)
				{
				}

				// The dialog is passed to the task both directly and through the owner field.
				new PiconsUpdateTask(activity, UpdatePiconsDialog.this, progressDialog).execute();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		AlertDialog selectConflictDialog = picondialog.create();

		return selectConflictDialog;
	}
}
