/*
 * Immutable task payload: the constructor passes name and priority to Task and keeps the title,
 * text and id, which the getters only return; getMessage returns the text.
 */
package de.zenrotec.dreamepg.tasks;

/**
 * Starts a progress notification with the given id, title and text; the worker shows it and
 * RequestCodeAction cancels it again by its id.
 */
public final class ProgressNotificationTask extends Task {
	private final String title;
	private final String text;
	private final int notificationId;

	public ProgressNotificationTask(String name, TaskPriority priority, String title, String text, int notificationId) {
		super(name, priority);
		this.title = title;
		this.text = text;
		this.notificationId = notificationId;
	}

	public final int getNotificationId() {
		return this.notificationId;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getMessage() {
		return this.text;
	}
}
