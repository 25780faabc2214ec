/*
 * Carries only a message and a priority and passes both to Task, with no behavior of its own.
 */
package de.zenrotec.dreamepg.tasks;

public final class BasicAction extends Task {
    public BasicAction(String message, TaskPriority priority) {
        super(message, priority);
    }
}
