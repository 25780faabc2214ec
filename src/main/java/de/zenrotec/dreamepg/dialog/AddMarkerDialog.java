/*
 * Reuses the bouquet-creation layout to ask for a marker name, changing the hint and hiding the
 * radio group. On OK a non-empty name is queued as a high-priority BouquetEditorNaAction for the
 * bouquet and reference held in the public fields. An empty name closes the dialog without queuing
 * anything.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.tasks.BouquetEditorNaAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class AddMarkerDialog extends BaseDialogFragment {
    /**
     * The caller fills bouquet and bouquetRef before OK is pressed. Both are handed to the task as
     * they are, without checks.
     */
    public Bouquet bouquet;
    public String bouquetRef;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_addbouquet, null);
        final EditText markerName = view.findViewById(R.id.editTextBouquet);
        markerName.setHint(getHostActivity().getString(R.string.marker_name));
        (view.findViewById(R.id.radioGroup)).setVisibility(View.GONE);
        return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.bq_add_marker).setView(view).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                String name = markerName.getText().toString();
                // Empty input skips the task, but the dialog still closes as usual for a positive
                // button.
                if(name != null && name.length() > 0) {
                    TaskManager.getInstance(getHostActivity()).addTask(new BouquetEditorNaAction("Add marker", Task.TaskPriority.HIGH, bouquet, bouquetRef, name));
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create();
    }
}
