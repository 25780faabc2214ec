/*
 * Reports a movie rename. On success it toasts the new name, queues a MovieUpdateAction for the
 * movie's folder and notifies MOVIE_RENAMED with the new name. On failure it shows a dialog.
 * oldName and newPath are stored and returned by their getters.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

/**
 * Rename a movie
 *
 */
public final class MovieRenameAction extends Task
{
	private String newName;
	private String path;
	private String oldName;
	private String newPath;

	public MovieRenameAction(final String name, final TaskPriority priority, final String oldName, final String path, final String newPath, final String newName)
	{
		super(name, priority);
		this.oldName = oldName;
		this.path = path;
		this.newName = newName;
		this.newPath = newPath;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			showToast(activity, MessageFormat.format(activity.getString(R.string.movie_renamed_toast), this.newName), -1);

			// Update the folder of the movie
			String s = this.path.substring(0, this.path.lastIndexOf("/") + 1);
			// Drops anything before the first slash, so 'x/hdd/movie/a.ts' gives 'x/hdd/movie/'
			// and then '/hdd/movie/'. A path starting with '/' is unchanged. A path without a
			// slash gives the empty string, which stays empty.
			if (s.contains("/"))
				s = s.substring(s.indexOf("/"));
			TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie update source", TaskPriority.NORMAL, s, false));

			EpgManager.getInstance(activity).notifyListeners("MOVIE_RENAMED", this.newName);

			return;
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
		alert.setTitle(R.string.movie_rename_failed_title);
		alert.setMessage(activity.getString(R.string.movie_rename_failed));
		alert.setPositiveButton(activity.getString(R.string.close), null);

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

	public final String getNewName()
	{
		return this.newName;
	}


	public final String getPath()
	{
		return this.path;
	}


	public final String getOldName()
	{
		return this.oldName;
	}


	public final String getNewPath()
	{
		return this.newPath;
	}
}
