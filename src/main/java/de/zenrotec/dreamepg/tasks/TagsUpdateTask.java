/*
 * Carries the label list to save. On success it queues a HIGH-priority TagsUpdatedTask that
 * broadcasts the change, and on failure it shows a save-failed message with an empty body.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dvbc.player.R;

import java.util.List;

public final class TagsUpdateTask extends Task {
	private List<Label> tags;

	public TagsUpdateTask(String name, TaskPriority priority, List<Label> tags) {
		super(name, priority);
		this.tags = tags;
	}

	@Override
	public final void execute(Activity Activity) {
		if (this.success) {
			TaskManager.getInstance(Activity).addTask(new TagsUpdatedTask("Update tags", TaskPriority.HIGH));
		} else {
			EpgManager.getInstance(Activity).showMessage(Activity, Activity.getString(R.string.tags_save_failed), "", true);
		}
	}

	public final List<Label> getTags() {
		return this.tags;
	}
}
