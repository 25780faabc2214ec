/*
 * Concrete task that only forwards its name and priority to Task.
 */
package de.zenrotec.dreamepg.tasks;

public final class PlainTask2 extends Task {
    public PlainTask2(final String name, final TaskPriority priority) {
        super(name, priority);
    }

}
