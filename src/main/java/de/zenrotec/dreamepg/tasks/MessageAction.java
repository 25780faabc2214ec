/*
 * A plain task holding a message and a priority, leaving execute behavior to Task.
 */
package de.zenrotec.dreamepg.tasks;

public final class MessageAction extends Task {
    public MessageAction(String message, TaskPriority priority) {
        super(message, priority);
    }
}
