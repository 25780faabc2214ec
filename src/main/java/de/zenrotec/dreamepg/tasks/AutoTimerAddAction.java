/*
 * Reports the result of adding an autotimer. On failure it shows a dialog; a message naming a
 * file-not-found exception is replaced by a localized text. On success it shows a toast and queues
 * follow-up tasks on the TaskManager. execute reads the success and message fields inherited from
 * Task.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

/**
 * Add autotimer to the system
 *
 */
public final class AutoTimerAddAction extends Task
{
	public final AutoTimer getAutoTimer()
	{
		return this.autoTimer;
	}


	private final AutoTimer autoTimer;

	public AutoTimerAddAction(final String name, final TaskPriority priority, final AutoTimer autoTimer)
	{
		super(name, priority);
		this.autoTimer = autoTimer;
	}

	@Override
	public final void execute(final Activity activity)
	{
		// The failure branch returns early, so the toast and follow-up tasks below run only on
		// success.
		if (!this.success)
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
			alert.setTitle(R.string.autotimer_add_failed);
			String prepMsg = this.message;
			if (prepMsg != null)
			{
				// Matching upper-cases the message first, so any casing of the exception name
				// triggers the replacement. For example, 'java.io.FileNotFoundException: x'
				// becomes the autotimer_filenotfound text. A null message skips this check and
				// leaves the dialog message null.
				if (prepMsg.toUpperCase().contains("FILENOTFOUNDEXCEPTION"))
				{
					prepMsg = activity.getResources().getString(R.string.autotimer_filenotfound);
				}
			}
			alert.setMessage(prepMsg);
			alert.setPositiveButton(activity.getString(R.string.close), null);
			// Any exception thrown while creating or showing the dialog is swallowed, so execute
			// still returns normally.
			try
			{
				alert.create().show();
			}
			catch (final Exception e)
			{
			}

			return;
		}

		// MessageFormat puts the autotimer name into placeholder {0} of the localized toast text.
		showToast(activity, MessageFormat.format(activity.getString(R.string.auttimer_added_toas), this.autoTimer.getName()), -1);

		// Update list
		TaskManager.getInstance(activity).addTask(new AutoTimerRefreshAction("Update autotimer", TaskPriority.HIGH));

		// Update timers
		if (this.autoTimer.isEnabled())
			if (PreferenceProfiles.getInstance().getBoolean("check_autotimer_parse", true))
			{
				// Parsing is queued only for an enabled autotimer and only while the
				// check_autotimer_parse preference is on; it defaults to true. The refresh task
				// above is queued on every success.
				TaskManager.getInstance(activity).addTask(new AutoTimerParseAction("Parse autotimer", TaskPriority.NORMAL, false));
			}
	}
}
