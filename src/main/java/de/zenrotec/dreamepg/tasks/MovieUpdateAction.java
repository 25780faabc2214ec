/*
 * Task for a movie location update whose execute, taking a Context, only notifies listeners with
 * DATA_UPDATE_FINISH_OTHER and the fixed text 'Aufnahmen'. The constructor sets path and
 * notifyUser, and done starts false.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

/**
 * Update Movie Details on a Location
 *
 */
public final class MovieUpdateAction extends Task
{
	boolean       notifyUser = false;
	final String  path;
	boolean       done;

	public MovieUpdateAction(final String name, final TaskPriority priority, final String path, final boolean notifyUser)
	{
		super(name, priority);
		this.path = path;
		this.notifyUser = notifyUser;
		this.done = false;
	}

	@Override
	public final void execute(final Context context)
	{
		EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Aufnahmen");
	}
}
