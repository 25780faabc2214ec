/*
 * Handles a movie move in two stages. Before success, it announces the move and sets pid to 1 on
 * the movie rows matching serviceRef, then notifies MOVIE_DELETED. It also toasts a
 * background-move notice and queues a MovieMoveAction with BACKGROUND_MOVE priority. Once success
 * is set, it runs the same database move, refresh notifications and MOVIE_FILE_MOVED broadcast as
 * MovieMoveAction. The whole body sits in a catch-all, so any exception ends execute silently.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.ContentValues;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

/**
 * Move Movie via SSH
 *
 */
public final class MovieMoveSshAction extends Task
{

	private final String	 path;
	private final String	 fileName;
	/**
	 * displayName is used only in the texts of the pre-success stage.
	 */
	private final String     displayName;
	private EpgEvent         movie;
	private final Long       movieId;
	private final String     serviceRef;

	public final String getPath()
	{
		return this.path;
	}


	public final String getFileName()
	{
		return this.fileName;
	}

	public MovieMoveSshAction(final String name, final TaskPriority priority, final String path, final String fileName, final String displayName, final Long movieId, final String serviceRef, final EpgEvent movie)
	{
		super(name, priority);
		this.path = path;
		this.fileName = fileName;
		this.displayName = displayName;
		this.movieId = movieId;
		this.serviceRef = serviceRef;
		this.movie = movie;
	}

	@Override
	public final void execute(final Activity activity)
	{
		try
		{
			if (this.success)
			{
				// The toast calls movie.getName(), so a null movie ends execute through the
				// catch-all before any database step.
				showToast(activity, activity.getString(R.string.movie_moved_successfully) + ": " + this.movie.getName(), -1);

				// The source directory keeps the trailing slash, so '/hdd/a/b.ts' gives '/hdd/a/'.
				String s = this.path.substring(0, this.path.lastIndexOf("/") + 1);
				String newFilePath = EpgManager.getInstance(activity).database.moveMovie(this.path, this.fileName);

				// Refresh both locations
				EpgManager.getInstance(activity).notifyListeners("MOVIE_LOCATION_CURSOR_REFRESH", s);
				EpgManager.getInstance(activity).notifyListeners("MOVIE_LOCATION_CURSOR_REFRESH", this.fileName);

				this.movie.thumbnail = newFilePath;
				EpgManager.getInstance(activity).notifyListeners("MOVIE_FILE_MOVED", this.movie);

				return;
			}

			// The status text is the localized move_file label, a space, then displayName.
			EpgManager.getInstance(activity).notifyListeners("DATA_UPDATE_MOVE_FILE", activity.getString(R.string.move_file) + " " + this.displayName);

			// Update the movie entry in the database
			String servicerefFile = this.serviceRef;
			// With a null serviceRef the database update is skipped, but the notification, toast
			// and queued move still run.
			if (servicerefFile != null)
			{
				servicerefFile = EpgDatabase.escapeQuotes(servicerefFile);
				ContentValues values = new ContentValues();
				// pid is the only column changed, and it is set to 1 on every row whose
				// servicereffile matches.
				values.put("pid", Integer.valueOf(1));
				String where = "servicereffile IN(\"" + EpgDatabase.escapeQuotes(servicerefFile) + "\")";
				EpgManager.getInstance(activity).database.database.beginTransactionNonExclusive();
				EpgManager.getInstance(activity).database.database.update("movies", values, where, null);
				EpgManager.getInstance(activity).database.database.setTransactionSuccessful();
				EpgManager.getInstance(activity).database.database.endTransaction();
			}

			EpgManager.getInstance(activity).notifyListeners("MOVIE_DELETED", null);

			// Inform the user about the background move
			showToast(activity, activity.getString(R.string.move_file_background) + " " + this.displayName, -1);

			// The queued task's name includes the path. It carries every field except displayName,
			// and MovieMoveAction reports the final result.
			TaskManager.getInstance(activity).addTask(new MovieMoveAction("SSH move file " + this.path, TaskPriority.BACKGROUND_MOVE, this.path, this.fileName, this.movieId, this.serviceRef, this.movie));
		}
		catch (final Exception e)
		{
		}
	}
}
