/*
 * A task built with a null message and priority, constructible only within this package and adding
 * no behavior.
 */
package de.zenrotec.dreamepg.tasks;

public final class NullAction extends Task {
    protected NullAction() {
        super(null, null);
    }
}
