/*
 * Asks for a new 1-based position for a bouquet or a service and queues a move task. Positions
 * from firstPosition on hold radio entries and those before it hold TV entries, so a radio
 * bouquet's number is taken relative to firstPosition and a TV bouquet's number is clamped below
 * it. The caller sets the public fields first; bouquet must be non-null even when moving a
 * service, since its radio flag is always read.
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
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.EditorUnavailableTask;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dreamepg.tasks.TimerStreamTask;
import de.zenrotec.dvbc.player.R;

public final class MovePositionDialog extends BaseDialogFragment {
    /**
     * Boundary index between TV entries (below it) and radio entries (at or after it).
     */
    public int firstPosition;
    public int position;
    public Bouquet bouquet;
    public Service2 service;
    public boolean isBouquet;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_position, null);
        final EditText editText = (EditText) view.findViewById(R.id.editTextPosition);

        final AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme())
                .setTitle(R.string.svc_change_pos)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = editText.getText().toString();
                        // Empty input does nothing; text that is not a number makes
                        // Integer.valueOf throw NumberFormatException.
                        if (value != null && value.length() > 0)
                        {
                            // Converts the typed 1-based number to a 0-based index.
                            Integer num = Integer.valueOf(editText.getText().toString()) - 1;
                            if (isBouquet) {
                                // Radio numbers are relative: with firstPosition 20, typing 3
                                // gives num 2 and then 22.
                                if (bouquet.radio)
                                    num += firstPosition;

                                // Keeps the index on the right side of the boundary: a radio entry
                                // of 0 gives 19 and is raised to 20, while a TV entry of 25 with
                                // firstPosition 20 gives 24 and is lowered to 19.
                                if (bouquet.radio && num < firstPosition)
                                    num = firstPosition;
                                else if (!bouquet.radio && num >= firstPosition)
                                    num = firstPosition -1;

                                // Create task
                                TaskManager.getInstance(getHostActivity()).addTask(new EditorUnavailableTask(
                                        "Move bq " + bouquet.getServiceRef() + " to " + num, TaskPriority.NORMAL, bouquet, bouquet.title, bouquet.getServiceRef(), num, !bouquet.radio));

                            } else {
                                // Create task
                                TaskManager.getInstance(getHostActivity()).addTask(new TimerStreamTask(
                                    "Move svc " + service.getServiceRef() + " to " + num, TaskPriority.NORMAL, service, service.displayName, bouquet, num, !bouquet.radio));
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        // Radio bouquets show the current position relative to firstPosition, e.g. position 22
        // with firstPosition 20 shows "2"; all other cases show the raw position.
        if (bouquet.radio)
            editText.setText(position - firstPosition + "");
        else
            editText.setText(position + "");
        return dialog;
    }

}
