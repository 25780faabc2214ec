/*
 * On success, toasts the new folder name and saves the created folder path in a location list for
 * the other profile id, then reloads locations. On failure, shows a folder-failed message.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

/**
 * Create a Folder on a Location
 *
 */
public final class FolderCreateAction extends Task
{
	public final String getPath()
	{
		return this.path;
	}


	public final String getFolderName()
	{
		return this.folderName;
	}



	private final String  folderName;
	private String        path;

	public FolderCreateAction(final String name, final TaskPriority priority, final String path, final String folderName)
	{
		super(name, priority);
		this.path = path;
		this.folderName = folderName;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (this.success)
		{
			showToast(activity, MessageFormat.format(activity.getString(R.string.folder_created), this.folderName), -1);

			RecentPaths newList = new RecentPaths();
			// A slash is appended only when missing. Path 'media/hdd' with folder 'new' gives
			// 'media/hdd/new', and a trailing '/' is not doubled. This rewrites the path field,
			// which getPath then returns.
			if (!this.path.endsWith("/"))
				this.path = this.path + "/";
			newList.history.add(this.path + this.folderName);

			// Saves a new RecentPaths whose history holds only the new folder, then reloads
			// locations with true.
			EpgManager.getInstance(activity).database.saveLocationList(newList, PreferenceProfiles.getInstance(activity).getOtherProfileId());
			EpgManager.getInstance(activity).reloadLocations(true);

			return;
		}

		// The failure message has an empty detail text.
		EpgManager.getInstance(activity).showMessage(activity, activity.getString(R.string.folder_failed), "", true);
	}
}
