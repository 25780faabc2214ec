/*
 * Asks for a new movie name and, on OK, queues a high-priority MovieRenameAction with the movie
 * path, directory, old name and the typed name. The value given to setNewName is the starting text
 * in the field and also becomes the old name, so setNewName must be called before the dialog is
 * created.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.MovieRenameAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class RenameMovieDialog extends BaseDialogFragment
{
	private String moviePath;
	private String directory;
	private String newName;
	private String oldName;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		final View rootView = factory.inflate(R.layout.fragment_dialog_rename, null);
		final EditText editText = (EditText) rootView.findViewById(R.id.editTextNewName);

		// Keeps the starting value as oldName before newName is overwritten by the typed text on
		// OK. For example, starting with "a.ts" and typing "b.ts" renames "a.ts" to "b.ts".
		oldName = newName;
		editText.setText(oldName);

		return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme()).setTitle(R.string.movie_rename_title).setView(rootView)
				.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						newName = editText.getText().toString();

						// Empty text queues nothing, and the dialog still closes.
						if (newName.length() > 0)
						{
							TaskManager.getInstance(getHostActivity()).addTask(
									new MovieRenameAction("Rename movie", Task.TaskPriority.HIGH, moviePath, directory, oldName, newName));
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}).create();
	}

	public final void setDirectory(String directory)
	{
		this.directory = directory;
	}

	public final void setNewName(String newName)
	{
		this.newName = newName;
	}

	public final void setMoviePath(String moviePath)
	{
		this.moviePath = moviePath;
	}
}
