/*
 * Holds the text, anchor view, title and details of a snackbar. Task.showToast creates it with
 * apostrophes removed from the text and with null title and details.
 */
package de.zenrotec.dreamepg.tasks;

import android.view.View;

public final class SnackbarTask extends Task {
	final String text;
	final View anchor;
	String title;
	String details;

	public SnackbarTask(String name, TaskPriority priority, String text, View anchor, String title, String details) {
		super(name, priority);
		this.text = text;
		this.anchor = anchor;
		this.title = title;
		this.details = details;
	}
}
