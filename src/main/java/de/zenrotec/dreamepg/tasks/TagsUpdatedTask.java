/*
 * Broadcasts two events to EpgManager listeners, DATA_UPDATE_FINISH_OTHER followed by
 * TAGS_UPDATED, each with the payload "Tags".
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

public final class TagsUpdatedTask extends Task {

	public TagsUpdatedTask(String name, TaskPriority priority) {
		super(name, priority);
	}

	@Override
	public final void execute(Context context) {
		EpgManager.getInstance(context).notifyListeners("DATA_UPDATE_FINISH_OTHER", "Tags");
		EpgManager.getInstance(context).notifyListeners("TAGS_UPDATED", "Tags");
	}

}
