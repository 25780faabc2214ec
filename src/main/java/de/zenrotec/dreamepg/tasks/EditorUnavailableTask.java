/*
 * Task carrying a bouquet with its name, reference, index and radio flag. When executed after the
 * base task reports failure, it shows the bouquet-editor-unavailable dialog with the base task's
 * message.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dvbc.player.R;

public final class EditorUnavailableTask extends Task {
    private final String bouquetName;
    private final String bouquetRef;
    private final int index;
    private final Bouquet service;
    private final boolean radio;

    public EditorUnavailableTask(final String name, final TaskPriority priority, final Bouquet service, final String bouquetname,
                                 final String bouquetref, final int index, final boolean radio) {
        super(name, priority);
        this.bouquetName = bouquetname;
        this.bouquetRef = bouquetref;
        this.index = index;
        this.service = service;
        this.radio = radio;
    }

    @Override
    public final void execute(final Activity src) {
        // Nothing is shown when the base task reports success.
        if (!this.success) {
            showDialog(src, src.getString(R.string.bq_editor_na_title), src.getString(R.string.bq_editor_na_msg), this.message);
        }

    }

    public final Bouquet getService() {
        return this.service;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getBouquetRef() {
        return this.bouquetRef;
    }

    /**
     * True when the bouquet was marked as radio at construction.
     */
    public final boolean isRadio() {
        return this.radio;
    }
}
