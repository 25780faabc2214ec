/*
 * On success, toasts that local playback of the event started; on failure, shows a play-failed
 * message with the inherited message text.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

public final class PlayLocalAction extends Task
{
	private final EpgEvent file;


	public PlayLocalAction(final String name, final TaskPriority priority, final EpgEvent file)
	{
		super(name, priority);
		this.file = file;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			// The toast text is the localized prefix, a space, then the event's name.
			showToast(activity, activity.getString(R.string.play_started_local) + " " + this.file.getName(), -1);
			return;
		}

		EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.play_failed), this.message, true);
	}

	public final EpgEvent getFile()
	{
		return this.file;
	}
}
