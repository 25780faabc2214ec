/*
 * Concrete task that only passes its name and priority on to Task.
 */
package de.zenrotec.dreamepg.tasks;

public final class BasicTask extends Task {
    public BasicTask(final String name, final TaskPriority priority) {
        super(name, priority);
    }
}
