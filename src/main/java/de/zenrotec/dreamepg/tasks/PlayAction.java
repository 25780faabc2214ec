/*
 * Shows a toast that playback started, with the channel name, when the task succeeded; otherwise
 * execute does nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;

public final class PlayAction extends Task
{
	public final String  getPath()
	{
		return this.path;
	}


	private String path;

	private String                name3;

	public final String getName2()
	{
		return this.name3;
	}

	/**
	 * Task receives a null name and a null priority; the channel name is kept in name3 and
	 * returned by getName2.
	 */
	protected PlayAction(final String path, final String channelName)
	{
		super(null, null);
		this.path = path;
		this.name3 = channelName;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
			showToast(activity, activity.getString(R.string.play_started) + ": " + this.name3, -1);
	}
}
