/*
 * Reports a movie copy. On success it toasts and queues two MovieUpdateAction tasks: one for the
 * directory of path and one for the fileName value. On failure it shows a dialog. The getters
 * return the constructor values.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

/**
 * Copy Movie from a Location
 *
 */
public class MovieCopyAction extends Task
{

	private final String	 path;
	private final String	 fileName;
	private EpgEvent         movie;
	private final Long       movieId;

	public final String getPath()
	{
		return this.path;
	}


	public final String getFileName()
	{
		return this.fileName;
	}

	public MovieCopyAction(final String name, final TaskPriority priority, final String path, final String fileName, final Long movieId, final EpgEvent movie)
	{
		super(name, priority);
		this.path = path;
		this.fileName = fileName;
		this.movieId = movieId;
		this.movie = movie;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			showToast(activity, activity.getString(R.string.movie_copied_successfully), -1);

			// Keeps everything up to and including the last slash, so '/hdd/movie/a.ts' gives
			// '/hdd/movie/'. With no slash, lastIndexOf is -1 and the result is the empty string.
			String s = this.path.substring(0, this.path.lastIndexOf("/") + 1);
			// The directory is appended to the task name, so updates for different directories get
			// different names.
			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie update" + s, TaskPriority.NORMAL, s, false));

			// Update UI
			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie update" + this.fileName, TaskPriority.NORMAL, this.fileName, false));

			return;
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
		alert.setTitle(R.string.movie_copy_failed);
		alert.setMessage(R.string.movie_copy_failed_msg);
		alert.setPositiveButton(R.string.close, null);

		final AlertDialog dialog = alert.create();
		// Any exception from showing the failure dialog is swallowed.
		try
		{
			dialog.show();
		}
		catch (final Exception e)
		{
		}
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
