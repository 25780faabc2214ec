/*
 * Reports a movie move. On success it moves the entry in the local database with moveMovie and
 * sends location refreshes for the source directory and for fileName. It then stores the returned
 * path in the movie's thumbnail and broadcasts MOVIE_FILE_MOVED. On failure it shows a dialog and
 * queues a MovieUpdateAction for the source directory.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

/**
 * Move Movie
 *
 */
public class MovieMoveAction extends Task
{

	private final String	 path;
	private final String	 fileName;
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

	public MovieMoveAction(final String name, final TaskPriority priority, final String path, final String fileName, final Long movieId, final String serviceRef, final EpgEvent movie)
	{
		super(name, priority);
		this.path = path;
		this.fileName = fileName;
		this.movieId = movieId;
		this.serviceRef = serviceRef;
		this.movie = movie;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			showToast(activity, activity.getString(R.string.movie_moved_successfully), -1);

			// The source directory keeps the trailing slash, so '/hdd/a/b.ts' gives '/hdd/a/'.
			String s = this.path.substring(0, this.path.lastIndexOf("/") + 1);
			// The path returned by moveMovie is stored below as the movie's thumbnail before
			// MOVIE_FILE_MOVED is sent.
			String newFilePath = EpgManager.getInstance(activity).database.moveMovie(this.path, this.fileName);

			// Refresh both locations
			EpgManager.getInstance(activity).notifyListeners("MOVIE_LOCATION_CURSOR_REFRESH", s);
			EpgManager.getInstance(activity).notifyListeners("MOVIE_LOCATION_CURSOR_REFRESH", this.fileName);

			// movie is dereferenced here, so a null movie throws after the database move and both
			// refresh notifications have run.
			this.movie.thumbnail = newFilePath;
			EpgManager.getInstance(activity).notifyListeners("MOVIE_FILE_MOVED", this.movie);

			return;
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
		alert.setTitle(R.string.movie_move_failed);
		alert.setMessage(R.string.movie_move_failed_msg);
		alert.setPositiveButton(R.string.close, null);

		final AlertDialog dialog = alert.create();
		try
		{
			dialog.show();
		}
		catch (final Exception e)
		{
		}

		// The directory is derived the same way as on success; with no slash in path it is the
		// empty string.
		String s = this.path.substring(0, this.path.lastIndexOf("/") + 1);

		// Update the source location
		TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie update source", TaskPriority.NORMAL, s, false));
	}

	public final Long getMovieId()
	{
		return this.movieId;
	}

	public final EpgEvent getMovie()
	{
		return this.movie;
	}
}
