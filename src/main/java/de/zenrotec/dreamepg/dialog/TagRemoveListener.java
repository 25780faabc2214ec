/*
 * Handles a tag row's remove button. It removes the row view from its container and drops the
 * first holder in the owner's tagRows whose label equals the row's value, so that tag is left out
 * when the dialog saves.
 */
package de.zenrotec.dreamepg.dialog;

import android.view.View;
import android.widget.LinearLayout;

import de.zenrotec.dreamepg.autotimer.AutoTimerViewHolder;

final class TagRemoveListener implements View.OnClickListener {

    final TagEditorDialog owner;

    final LinearLayout container;

    final LinearLayout row;

    final String value;

    TagRemoveListener(TagEditorDialog parent, LinearLayout layout, LinearLayout row, String value) {
        owner = parent;
        this.container = layout;
        this.row = row;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        container.removeView(row);
        // Matches by label, not by row, so when two rows share a value the first matching holder
        // is the one removed.
        for (AutoTimerViewHolder holder : owner.tagRows)
            if (holder.label != null && holder.label.equals(value)) {
                owner.tagRows.remove(holder);
                // Returning right after removal stops the for-each loop, which would otherwise
                // throw ConcurrentModificationException on the changed ArrayList.
                return;
            }
    }
}
