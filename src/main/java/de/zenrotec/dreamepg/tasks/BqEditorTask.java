/*
 * Holds the inputs of an editor request: title, selection, index, body, extra text and an enabled
 * flag. On execute it reacts only to failure, showing a not-available dialog.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;

public final class BqEditorTask extends Task {
	private final String body;

	public final String getBody() {
		return this.body;
	}

	private final String title;

	public final String getTitle() {
		return this.title;
	}

	final boolean enabled;

	public BqEditorTask(String name, TaskPriority priority, String title, String selection, int index, String body, String extra, boolean enabled) {
		super(name, priority);
		this.title = title;
		this.body = body;
		this.enabled = enabled;
		this.selection = selection;
		this.index = index;
		this.extra = extra;
	}

	@Override
	public final void execute(Activity Activity) {
		if (!this.success) {
			// showDialog appends this task's message as details and adds a support button that
			// passes those details into a queued FileTask.
			showDialog(Activity, Activity.getString(R.string.bq_editor_na_title), Activity.getString(R.string.bq_editor_na_msg), this.message);
		}
	}

	private String selection;

	public final String getSelection() {
		return this.selection;
	}

	private int index;

	public final int getIndex() {
		return this.index;
	}

	String extra;
}
