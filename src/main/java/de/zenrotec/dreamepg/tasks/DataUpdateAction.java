/*
 * Asks the user to confirm an EPG data update. A confirmation queues a new DataUpdateAction, then
 * a DataUpdateFinishedTask, both at NORMAL priority. The dialog appears only when the task has not
 * succeeded, confirmFirst is set and isTvhPlayer is false; otherwise execute does nothing. Every
 * queued copy has confirmFirst false, so it never shows this dialog again.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

/**
 * Data Update Task
 *
 */
public final class DataUpdateAction extends Task
{
	public final Service2 getSource()
	{
		return this.source;
	}


	/**
	 * These values are copied from the constructor; execute itself reads only source and
	 * confirmFirst.
	 */
	final Service2		source;
	final boolean		fullUpdate;
	final boolean		backgroundUpdate;
	final boolean		showProgress;
	final boolean		notifyUser;
	private final boolean confirmFirst;

	public DataUpdateAction(final String name, final TaskPriority priority, final Service2 source, final boolean fullUpdate, final boolean backgroundUpdate,
	                        final boolean showProgress, final boolean notifyUser, final boolean confirmFirst)
	{
		super(name, priority);
		this.source = source;
		this.fullUpdate = fullUpdate;
		this.backgroundUpdate = backgroundUpdate;
		this.showProgress = showProgress;
		this.notifyUser = notifyUser;
		this.confirmFirst = confirmFirst;
	}

	public final boolean isNotifyUser()
	{
		return this.notifyUser;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (!this.success && this.confirmFirst)
		{
			// The returned instance is discarded; only the static isTvhPlayer check that follows
			// decides whether to ask.
			EpgManager.getInstance(activity);
			if (!EpgManager.isTvhPlayer())
			{
				final AlertDialog.Builder alert = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
				alert.setTitle(R.string.menu_dataupdate);
				alert.setMessage(R.string.epg_update_msg);
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int whichButton)
					{
						// Yes queues a full foreground update of the same source: fullUpdate true,
						// backgroundUpdate false, showProgress false, notifyUser true,
						// confirmFirst false.
						TaskManager.getInstance(activity).addTask(new DataUpdateAction("Data update", TaskPriority.NORMAL, DataUpdateAction.this.source, true, false, false, true, false));
						// The finished marker is added right after the update task, with the same
						// NORMAL priority.
						TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", TaskPriority.NORMAL, false, -1));
					}
				});
				alert.setNeutralButton(R.string.background_tuner, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The background-tuner choice differs from Yes only in fullUpdate false
						// and backgroundUpdate true.
						TaskManager.getInstance(activity).addTask(new DataUpdateAction("Data update", TaskPriority.NORMAL, DataUpdateAction.this.source, false, true, false, true, false));
						TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", TaskPriority.NORMAL, false, -1));
					}
				});
				// No closes the dialog without queuing any task.
				alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int whichButton)
					{
					}
				});
				// Any exception from showing the dialog is swallowed.
				try
				{
					alert.create().show();
				}
				catch (final Exception e)
				{
				}
			}
		}
	}
}
