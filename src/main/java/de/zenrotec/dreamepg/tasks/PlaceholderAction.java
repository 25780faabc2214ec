/*
 * A task with a null message and priority that adds nothing to Task and can be constructed only
 * inside this package.
 */
package de.zenrotec.dreamepg.tasks;

public final class PlaceholderAction extends Task {
    protected PlaceholderAction() {
        super(null, null);
    }
}
