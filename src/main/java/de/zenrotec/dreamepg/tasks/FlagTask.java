/*
 * Task holding a single package-visible boolean flag, created with null name and priority.
 */
package de.zenrotec.dreamepg.tasks;

public final class FlagTask extends Task {
    boolean flag;

    protected FlagTask() {
        super(null, null);
    }

}
