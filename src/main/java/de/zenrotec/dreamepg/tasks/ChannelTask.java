/*
 * Holds a name, a priority and a channel for getChannel. Nothing in this class assigns the
 * channel.
 */
package de.zenrotec.dreamepg.tasks;

import de.zenrotec.dreamepg.model.Service2;

public final class ChannelTask extends Task {
	private Service2 channel;

	public ChannelTask(String name, TaskPriority priority) {
		super(name, priority);
	}

	public final Service2 getChannel() {
		return this.channel;
	}

}
