/*
 * Holds the parameters of a bouquet edit (old and new name, display name, reference and enabled
 * flag) for the code that reads them. On failure it shows the bouquet editor error dialog, and
 * success shows nothing here.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;

public final class BouquetEditorAction extends Task {
    private final boolean enabled;
    private final String newName;
    private final String oldName;
    private final String displayName;
    private final String ref;

    public final String getNewName() {
        return this.newName;
    }

    public final String getOldName() {
        return this.oldName;
    }

    public BouquetEditorAction(String message, TaskPriority priority, String oldName, String newName, String displayName, String ref, boolean enabled) {
        super(message, priority);
        this.oldName = oldName;
        this.newName = newName;
        this.displayName = displayName;
        this.enabled = enabled;
        this.ref = ref;
    }

    @Override
    public final void execute(final Activity activity) {
        if (!this.success) {
            showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
        }
    }

    public final boolean isNotRadio() {
        // This is a case-sensitive prefix test: "Radio: News" gives false, while "TV Favourites"
        // or "radio: x" gives true. A null displayName would throw.
        return !this.displayName.startsWith("Radio: ");
    }
}
