/*
 * Reuses the recording path picker to move recordings: it supplies its own title and close-button
 * text, and when the user picks a directory it queues background move tasks targeting that
 * directory's key. The setters must be called before a location is picked. A list given to
 * setMovies takes precedence, and each movie in it is moved separately. Otherwise the single movie
 * is moved using the source path, directory, id and file name given through the other setters.
 */
package de.zenrotec.dreamepg.dialog;

import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.tasks.MovieMoveSshAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class MoveFileDialog extends RecordingPathSelectDialog {
	private String sourcePath;
	private String targetDirectory;
	private String targetFileName;
	private EpgEvent movie;
	private Long targetId;
	private List<EpgEvent> movies;

	public void setSourcePath(final String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setTargetFileName(final String targetFileName) {
		this.targetFileName = targetFileName;
	}

	public void setTargetDirectory(final String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public void setMovie(final EpgEvent movie) {
		this.movie = movie;
	}

	public void setTargetId(final Long targetId) {
		this.targetId = targetId;
	}

	public void setMovies(final List<EpgEvent> movies) {
		this.movies = movies;
	}

	@Override
	public int getTitleResId(){
		return R.string.move_movie;
	}

	@Override
	public int getCloseButtonResId(){
		return R.string.cancel;
	}
	
	@Override
	public void selectLocation(final IconTreeItemHolderDialog.IconTreeItemDialog directory) {

		String targetPath = directory.key;
		
		// In list mode each task takes that movie's thumbnail, name, record id and poster as its
		// move arguments, one task per movie.
		if (movies != null) {

			for (EpgEvent movie : movies) {
				TaskManager.getInstance(getHostActivity()).addTask(
						new MovieMoveSshAction("Move file " + movie.thumbnail, Task.TaskPriority.BACKGROUND, movie.thumbnail, targetPath, movie.getName(), movie.recordId, movie.poster, movie));
			}

		} else {
			TaskManager.getInstance(getHostActivity()).addTask(
					new MovieMoveSshAction("Move file " + movie.thumbnail, Task.TaskPriority.BACKGROUND, sourcePath, targetPath, targetDirectory, targetId, targetFileName, movie));
		}
	}

}
