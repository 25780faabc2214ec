/*
 * A task with null name and null priority, constructible only from within its package.
 */
package de.zenrotec.dreamepg.tasks;

public final class PlaceholderTask extends Task {

	protected PlaceholderTask() {
		super(null, null);
	}
}
