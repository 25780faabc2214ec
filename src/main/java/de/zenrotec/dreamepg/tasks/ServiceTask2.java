/*
 * Task created with null name and priority that exposes a Bouquet through getService.
 */
package de.zenrotec.dreamepg.tasks;

import de.zenrotec.dreamepg.model.Bouquet;

public final class ServiceTask2 extends Task {
    private Bouquet service;

    protected ServiceTask2() {
        super(null, null);
    }

    public final Bouquet getService() {
        return this.service;
    }
}
