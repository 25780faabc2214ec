/*
 * Holds an Android Service for getService. Its Activity execute is empty, so executing the task
 * has no effect of its own.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.app.Service;

public final class ServiceTask extends Task {
	private Service service;

	public ServiceTask(String name, TaskPriority priority, Service service) {
		super(name, priority);
		this.service = service;
	}

	public final Service getService() {
		return this.service;
	}

	@Override
	public final void execute(Activity Activity) {
	}
}
