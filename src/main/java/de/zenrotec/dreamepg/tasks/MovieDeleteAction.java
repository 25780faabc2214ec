/*
 * On success, deletes the local movie rows whose servicereffile equals path and notifies
 * MOVIE_DELETED. It then toasts and queues a refresh for name2 plus a BACKGROUND update of the
 * trash directory. On failure, shows a message with the inherited message text.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

public final class MovieDeleteAction extends Task
{
	private final String path;
	private       String name2;
	private boolean        shortToast;

	public MovieDeleteAction(final String name, final TaskPriority priority, final String path, final String name2, final boolean shortToast)
	{
		super(name, priority);
		this.path = path;
		this.name2 = name2;
		this.shortToast = shortToast;
	}

	public final String getPath()
	{
		return this.path;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			final EpgDatabase db = EpgManager.getInstance(activity).database;

			String servicerefFile = this.path;
			if (servicerefFile != null)
			{
				// The path is escaped before it is placed inside the double-quoted IN(...) literal
				// of the where clause.
				servicerefFile = EpgDatabase.escapeQuotes(servicerefFile);
				db.database.beginTransactionNonExclusive();
				try
				{
					db.database.delete("movies", "servicereffile IN(\"" + servicerefFile + "\")", null);
				}
				catch (final Exception e)
				{
					// A failed delete is only logged, so the steps below still run.
					EpgManager.logDebug(e.getMessage());
				}
				// The transaction is marked successful even after a caught delete error, so
				// endTransaction commits whatever ran.
				db.database.setTransactionSuccessful();
				db.database.endTransaction();
			}
			// The notification, toast and queued tasks run on every success, even when path is
			// null and the database step was skipped.
			EpgManager.getInstance(activity).notifyListeners("MOVIE_DELETED", null);

			// Inform the user about the delete
			showToast(activity, activity.getString(R.string.movie_moved) + ": " + this.name2, this.shortToast ? 0 : 1);

			// The last showToast argument is 0 when shortToast is set and 1 otherwise.
			TaskManager.getInstance(activity).addTask(new RefreshAction("Movie Link " + this.name2, TaskPriority.NORMAL, true, this.name2));

			// Refresh trash
			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie Update Trash", TaskPriority.BACKGROUND, EpgManager.getInstance(activity).getTrashDir(), false));

		}
		else
		{
			EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.move_couldnot_moved), this.message, true);
		}
	}
}
