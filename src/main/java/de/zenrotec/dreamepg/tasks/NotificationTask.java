/*
 * Carries a title, a prepared NotificationCompat builder and a notification id, each exposed by a
 * getter. Neither execute overload is overridden, so running the task does nothing by itself.
 */
package de.zenrotec.dreamepg.tasks;

import android.support.v4.app.NotificationCompat;

public final class NotificationTask extends Task {
	String title;
	final NotificationCompat.Builder builder;
	int notificationId;

	public NotificationTask(String name, TaskPriority priority, String title, NotificationCompat.Builder builder, int id) {
		super(name, priority);
		this.title = title;
		this.builder = builder;
		this.notificationId = id;
	}

	public final String getTitle() {
		return this.title;
	}

	public final NotificationCompat.Builder getBuilder() {
		return this.builder;
	}

	public final int getNotificationId() {
		return this.notificationId;
	}

}
