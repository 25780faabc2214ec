/*
 * Task exposing a text value through getText. It is created with null name and priority.
 */
package de.zenrotec.dreamepg.tasks;

public final class NameTask extends Task {
    private String text;

    protected NameTask() {
        super(null, null);
    }

    public final String getText() {
        return this.text;
    }
}
