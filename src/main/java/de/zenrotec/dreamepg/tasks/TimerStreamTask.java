/*
 * Holds the parameters of a timer stream request: channel, label, a Bouquet, a count and a repeat
 * flag. Its Activity execute is empty, so finishing the task triggers nothing itself. Every field
 * except the label has a getter.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;

public final class TimerStreamTask extends Task {
	private final String label;
	private final Bouquet timer;
	private final int count;
	private final Service2 channel;
	private final boolean repeat;

	public final Bouquet getTimer() {
		return this.timer;
	}

	public final int getCount() {
		return this.count;
	}

	public final boolean isRepeat() {
		return this.repeat;
	}

	public final Service2 getChannel() {
		return this.channel;
	}

	public TimerStreamTask(String name, TaskPriority priority, Service2 channel, String label, Bouquet timer, int count, boolean repeat) {
		super(name, priority);
		this.label = label;
		this.timer = timer;
		this.count = count;
		this.channel = channel;
		this.repeat = repeat;
	}

	@Override
	public final void execute(Activity Activity) {
	}
}
