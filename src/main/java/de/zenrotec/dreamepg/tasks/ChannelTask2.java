/*
 * Task describing one channel entry: title, path, label, position and hidden flag. When executed
 * after the base task reports failure, it shows the editor-unavailable dialog.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dvbc.player.R;

public final class ChannelTask2 extends Task {
    final String title;
    final int position;
    private final String label;
    private final String path;
    private final boolean hidden;

    public ChannelTask2(final String name, final TaskPriority priority, final String title, final String path, final String label,
                        final int position, final boolean hidden) {
        super(name, priority);
        this.title = title;
        this.path = path;
        this.label = label;
        this.hidden = hidden;
        this.position = position;
    }

    @Override
    public final void execute(final Activity src) {
        // success and message come from the base Task, and message is passed as the dialog's last
        // argument.
        if (!this.success) {
            showDialog(src, src.getString(R.string.bq_editor_na_title), src.getString(R.string.bq_editor_na_msg), this.message);
        }

    }

    public final boolean isTvService() {
        // A label starting with "Radio: " marks a radio channel. Any other label, including an
        // empty one, counts as TV.
        return !this.label.startsWith("Radio: ");
    }

    public final String getPath() {
        return this.path;
    }
}
