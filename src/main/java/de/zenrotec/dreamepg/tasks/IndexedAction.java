/*
 * A task carrying a message and a priority plus an index that is set to -1 and not changed
 * anywhere in this class.
 */
package de.zenrotec.dreamepg.tasks;

public final class IndexedAction extends Task {
    private int index = -1;

    private IndexedAction(String message, TaskPriority priority, byte b) {
        super(message, priority);
        this.index = -1;
    }

    public IndexedAction(String message, TaskPriority priority) {
        this(message, priority, (byte) 0);
    }
}
