/*
 * Shows a dialog with a name field and a TV choice. On OK it queues a high-priority
 * BouquetCreatedAction on the TaskManager with the entered name and whether the TV button is
 * checked. The name is not checked, so an empty name is still queued, and Cancel only cancels the
 * dialog.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.BouquetCreatedAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class AddBouquetDialog extends BaseDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_addbouquet, null);
        final EditText bouquetName = view.findViewById(R.id.editTextBouquet);
        final RadioButton tvButton = view.findViewById(R.id.radioButtonTV);
        return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.create_bq).setView(view).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                String name = bouquetName.getText().toString();
                // The bouquet is not created here; the task manager runs the action later. The
                // last argument is false whenever the TV button is unchecked.
                TaskManager.getInstance(getHostActivity()).addTask(new BouquetCreatedAction("Add bouquet", Task.TaskPriority.HIGH, name, tvButton.isChecked()));
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create();
    }
}
