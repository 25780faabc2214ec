/*
 * Records the target, duration and retry count of a sent message. On execute it shows a
 * confirmation toast only when sending succeeded, and shows nothing on failure.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;

public final class MessageSentTask extends Task {
	private final String target;
	private final int duration;
	private final int retries;

	public MessageSentTask(String name, TaskPriority priority, String target, int duration, int retries) {
		super(name, priority);
		this.target = target;
		this.duration = duration;
		this.retries = retries;
	}

	@Override
	public final void execute(Activity Activity) {
		if (this.success) {
			// The -1 duration lets Task.showToast choose a snackbar or a long toast.
			showToast(Activity, Activity.getString(R.string.message_sent_successfully), -1);
		}
	}

	public final String getTarget() {
		return this.target;
	}

	public final int getDuration() {
		return this.duration;
	}

	public final int getRetries() {
		return this.retries;
	}

}
