/*
 * A task with a null message and priority and no behavior of its own, which only code in this
 * package can construct.
 */
package de.zenrotec.dreamepg.tasks;

public final class EmptyAction extends Task {
    protected EmptyAction() {
        super(null, null);
    }
}
