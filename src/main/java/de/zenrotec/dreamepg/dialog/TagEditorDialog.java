/*
 * Edits the list of tags. On creation the dialog registers with EpgManager and queues a tag update
 * task, and the first TAGS_DATA_AVAILABLE event turns the loaded tags into editable rows. The add
 * button builds a row from the text field, and each row's remove button uses TagRemoveListener to
 * drop the row and its holder from tagRows. OK gathers the field's pending text and every row's
 * current text, queues a save task, and, when targetFragment is set, passes the names to it and
 * shows it again.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimerViewHolder;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TagsUpdateTask;
import de.zenrotec.dreamepg.tasks.TagsUpdatedTask;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.TagSelectionDialog;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public final class TagEditorDialog extends BaseDialogFragment implements PropertyChangeListener {

    /**
     * Set by the caller; when it is null, OK only saves the tags.
     */
    public TagSelectionDialog targetFragment;
    /**
     * Holds one holder per visible row, and TagRemoveListener removes from it directly. Each
     * holder's label is the text the row was created with, so later edits do not change it.
     */
    List<AutoTimerViewHolder> tagRows = new ArrayList<>();
    private View contentView;
    /**
     * Ensures the rows are built at most once, even if TAGS_DATA_AVAILABLE fires repeatedly.
     */
    private boolean tagsLoaded = false;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        EpgManager.getInstance(getHostActivity()).addListener(this);

        contentView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_tag_editor, null);
        // Rows for stored tags appear only through the TAGS_DATA_AVAILABLE handler below, not from
        // this call.
        TaskManager.getInstance(getHostActivity()).addTask(new TagsUpdatedTask("Update tags", Task.TaskPriority.NORMAL));
        ImageButton addButton = (ImageButton) contentView.findViewById(R.id.imageButtonAdd);
        final EditText addEditText = (EditText) contentView.findViewById(R.id.editTextAdd);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Every space is removed, not just the outer ones, so "my tag" becomes "mytag";
                // text made only of spaces adds nothing.
                String value = addEditText.getText().toString().replace(" ", "");
                if (value.length() > 0) {

                    LinearLayout inner = (LinearLayout) contentView.findViewById(R.id.linearLayoutInner);
                    LinearLayout row = new LinearLayout(getHostActivity());
                    LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    marginParams.weight = 7.0F;
                    // With a weight sum of 5, the edit text (weight 4) takes four fifths of the
                    // row and the remove button (weight 1) takes one fifth.
                    row.setWeightSum(5.0F);
                    row.setLayoutParams(marginParams);

                    EditText et = new EditText(getHostActivity());
                    et.setText(value);
                    LinearLayout.LayoutParams test = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    test.weight = 4.0F;
                    et.setLayoutParams(test);
                    row.addView(et);

                    ImageButton b = new ImageButton(getHostActivity());
                    b.setImageDrawable(EpgManager.getInstance(EpgManager.getInstance(getHostActivity()).context).getThemeDrawable(R.attr.icon_autotimer_remove));
                    b.setBackgroundColor(Color.TRANSPARENT);
                    test = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    test.weight = 1.0F;
                    b.setLayoutParams(test);

                    // The listener is keyed by this value, which is also stored as the holder's
                    // label below.
                    b.setOnClickListener(new TagRemoveListener(TagEditorDialog.this, inner, row, value));

                    row.addView(b);

                    inner.addView(row);

                    AutoTimerViewHolder holder = new AutoTimerViewHolder();
                    holder.label = value;
                    holder.editText = et;
                    holder.clearButton = b;

                    tagRows.add(holder);

                    // Clearing the field keeps OK from saving this value a second time as pending
                    // text.
                    addEditText.setText("");
                }
            }

        });

        return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.tag_editor_title).setView(contentView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                List<Label> labels = new ArrayList<>();

                // Text typed but not yet added is still saved, with spaces removed the same way as
                // in the add button.
                String value = addEditText.getText().toString().replace(" ", "");
                if (value != null && value.length() > 0) {
                    Label l = new Label();
                    l.value = value;
                    labels.add(l);
                }
                for (AutoTimerViewHolder holder : tagRows) {
                    Label l = new Label();
                    // The row's current text is used as it is, spaces included, so edits made in a
                    // row are saved; holder.label is not read here.
                    l.value = holder.editText.getText().toString();
                    labels.add(l);
                }

                TaskManager.getInstance(getHostActivity()).addTask(new TagsUpdateTask("Save tags", Task.TaskPriority.HIGH, labels));

                if (targetFragment != null && targetFragment instanceof TagSelectionDialog) {
                    List<String> strings = new ArrayList<>();
                    for (Label l : labels) {
                        strings.add(l.value);
                    }

                    // The same list is used for both the displayed names and the tag values of the
                    // selection dialog.
                    targetFragment.displayNames = strings;
                    targetFragment.tags = strings;

                    // Any exception from show is ignored, and the save task is already queued by
                    // that point.
                    try {
                        targetFragment.show(getFragmentManager(), "fragment_edit_tags2");
                    } catch (Exception e) {
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        if ("TAGS_DATA_AVAILABLE".equals(event.getPropertyName()))
            if (!tagsLoaded) {
                tagsLoaded = true;
                // Creating views needs the UI thread, so loading and row building run in this
                // posted runnable.
                getHostActivity().runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {

                        // Each returned label becomes one row laid out exactly like the rows built
                        // by the add button.
                        List<Label> labels = EpgManager.getInstance(getHostActivity()).loadTags();

                        for (Label label : labels) {

                            String value = label.value;
                            LinearLayout inner = (LinearLayout) contentView.findViewById(R.id.linearLayoutInner);
                            LinearLayout row = new LinearLayout(getHostActivity());
                            LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            marginParams.weight = 7.0F;
                            row.setWeightSum(5.0F);
                            row.setLayoutParams(marginParams);

                            EditText et = new EditText(getHostActivity());
                            et.setText(value);
                            LinearLayout.LayoutParams test = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            test.weight = 4.0F;
                            et.setLayoutParams(test);
                            row.addView(et);

                            ImageButton b = new ImageButton(getHostActivity());
                            b.setImageDrawable(EpgManager.getInstance(EpgManager.getInstance(getHostActivity()).context).getThemeDrawable(R.attr.icon_autotimer_remove));
                            b.setBackgroundColor(Color.TRANSPARENT);
                            test = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            test.weight = 1.0F;
                            b.setLayoutParams(test);

                            b.setOnClickListener(new TagRemoveListener(TagEditorDialog.this, inner, row, value));

                            row.addView(b);

                            inner.addView(row);

                            AutoTimerViewHolder holder = new AutoTimerViewHolder();
                            holder.label = value;
                            holder.editText = et;
                            holder.clearButton = b;

                            tagRows.add(holder);
                        }
                    }
                });
            }
    }

    @Override
    public final void onDestroy() {
        // Registration happens in onCreateDialog, and removal waits for onDestroy.
        EpgManager.getInstance(getHostActivity()).removeListener(this);
        super.onDestroy();
    }
}
