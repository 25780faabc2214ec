/*
 * Reports a change to a movie's tags. On success it builds and shows a toast, and when
 * updateSource is set it queues a MovieUpdateAction for the directory of path and notifies
 * MOVIE_TAGS_CHANGED with the tags. On failure it shows a dialog.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

/**
 * Movie Tags Action
 *
 */
public final class MovieTagsAction extends Task
{

	private String	 path;
	private String	 movieRef;
	private String   tags;
	private boolean  removed;
	private boolean  added;
	private boolean  updateSource;
	private boolean  silent;

	public final String getPath()
	{
		return this.path;
	}


	public final String getTags()
	{
		return this.tags;
	}


	public final String getMovieRef()
	{
		return this.movieRef;
	}


	public MovieTagsAction(final String name, final TaskPriority priority, final String path, final String movieRef, final String tags, final boolean updateSource, final boolean silent,
	                       final boolean added, final boolean removed)
	{
		super(name, priority);
		this.path = path;
		this.tags = tags;
		this.added = added;
		this.removed = removed;
		this.updateSource = updateSource;
		this.silent = silent;
		this.movieRef = movieRef;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			String toast = "";
			// The text is chosen in order: removed first, then added, then non-blank tags. When
			// removed and added are both true, the removed text wins. With neither set, tags that
			// are null or only whitespace, such as '  ', select the tags-removed text.
			if (this.removed)
				toast = MessageFormat.format(activity.getString(R.string.movie_tags_toast_removed), this.tags);
			else if (this.added)
				toast = MessageFormat.format(activity.getString(R.string.movie_tags_toast_added), this.tags);
			else if ((this.tags != null) && (this.tags.trim().length() != 0))
				toast = MessageFormat.format(activity.getString(R.string.movie_tags_toast), this.tags);
			else
				toast = activity.getString(R.string.movie_tags_removed_toast);

			// silent changes only the last showToast argument, from 1 to 0; the toast appears in
			// both cases.
			if (this.silent)
				showToast(activity, toast, 0);
			else
				showToast(activity, toast, 1);

			// Re-read the list
			if (this.updateSource)
			{
				// The directory keeps the trailing slash, so '/hdd/m/a.ts' gives '/hdd/m/'.
				String s = this.path.substring(0, this.path.lastIndexOf("/") + 1);
				TaskManager.getInstance(activity).addTask(new MovieUpdateAction("Movie update source", TaskPriority.NORMAL, s, false));
				EpgManager.getInstance(activity).notifyListeners("MOVIE_TAGS_CHANGED", this.tags);
			}
		}
		else
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(activity, EpgManager.getInstance(activity).getDialogTheme());
			alert.setTitle(R.string.movie_tags_failed_title);
			alert.setMessage(activity.getString(R.string.movie_tags_failed));
			alert.setPositiveButton(activity.getString(R.string.close), null);
			// show() is not wrapped in a try here, so an exception from it leaves execute.
			alert.create().show();
		}
	}

	public final boolean isAdded()
	{
		return this.added;
	}

	public final boolean isRemoved()
	{
		return this.removed;
	}
}
