/*
 * Queues background copy tasks for one or more recordings to the location picked in the inherited
 * path-selection dialog, and shows a toast for each queued item. Before selectLocation runs, the
 * caller sets either a list through setFiles for a batch, or setSourcePath, setSize and setFile
 * for a single recording.
 */
package de.zenrotec.dreamepg.dialog;

import android.widget.Toast;

import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.tasks.MovieCopyAction;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog.IconTreeItemDialog;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class CopyFileDialog extends RecordingPathSelectDialog {
    private String sourcePath;
    private String fileName;
    private String folderName;
    private Long size;
    private List<EpgEvent> files;
    private EpgEvent file;

    public final void setSourcePath(final String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public final void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public final void setFolderName(final String folderName) {
        this.folderName = folderName;
    }

    public final void setFile(final EpgEvent file) {
        this.file = file;
    }

    public final void setSize(final Long size) {
        this.size = size;
    }

    public final void setFiles(final List<EpgEvent> files) {
        this.files = files;
    }

    @Override
    public final void selectLocation(final IconTreeItemDialog cur) {
        // The selected tree item's key is the destination path, shared by every task queued in
        // this call.
        final String location = cur.key;

        // A non-null list takes precedence and the single-file fields are ignored; an empty list
        // queues nothing and shows no toast.
        if (files != null) {
            Toast t;
            for (final EpgEvent f : files) {
                // In batch mode each event's thumbnail field is the source path, and its recordId
                // fills the argument that single mode fills with size.
                TaskManager.getInstance(getHostActivity()).addTask(
                        new MovieCopyAction("Copy file " + f.thumbnail, TaskPriority.BACKGROUND_MOVE, f.thumbnail, location, f.recordId, f));

                t = Toast.makeText(getHostActivity(), getHostActivity().getString(R.string.copy_file_background) + " " + f.getName(), Toast.LENGTH_LONG);
                // A failing toast is swallowed so that the loop still queues the remaining files.
                try {
                    t.show();
                } catch (Exception e) {
                }
            }
        } else {
            // Single mode needs file to be non-null, because its name is read for the toast below.
            TaskManager.getInstance(getHostActivity()).addTask(
                    new MovieCopyAction("Copy file " + sourcePath, TaskPriority.BACKGROUND_MOVE, sourcePath, location, size, file));

            Toast t = Toast.makeText(getHostActivity(), getHostActivity().getString(R.string.copy_file_background) + " " + file.getName(), Toast.LENGTH_LONG);
            try {
                t.show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final int getTitleResId() {
        return R.string.copy_movie;
    }

    @Override
    public final int getCloseButtonResId() {
        return R.string.cancel;
    }

}
