/*
 * Holds a timer position with repeat, silent and notify flags for the code that reads them. It
 * adds no execute behavior, and repeat has no getter here.
 */
package de.zenrotec.dreamepg.tasks;

public final class TimerStateAction extends Task {
    private int position;
    private boolean repeat;
    private boolean silent;
    private boolean notify;

    public TimerStateAction(String message, TaskPriority priority, int position, boolean repeat, boolean silent, boolean notify) {
        super(message, priority);
        this.position = position;
        this.repeat = repeat;
        this.silent = silent;
        this.notify = notify;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean getSilent() {
        return this.silent;
    }

    public final boolean getNotify() {
        return this.notify;
    }
}
