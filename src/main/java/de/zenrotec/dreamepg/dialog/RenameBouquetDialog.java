/*
 * Asks for a new bouquet name and, on OK, queues a high-priority "Rename" BqEditorTask that
 * carries the parent and source references, service type, group name and visible flag held in the
 * fields. The caller fills the fields through the setters; setDefaultName must run before
 * onCreateDialog, because the text field is filled only once, when the dialog is built. An empty
 * entry closes the dialog without queuing anything.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.BqEditorTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class RenameBouquetDialog extends BaseDialogFragment
{
	private int serviceType;
	private String groupName;
	private String sourceReference;
	private boolean visibleFlag;
	private String parentReference;
	private String defaultName;

	public final void setParentReference(String parentReference)
	{
		this.parentReference = parentReference;
	}

	public final void setVisibleFlag(boolean visibleFlag)
	{
		this.visibleFlag = visibleFlag;
	}

	public final void clearSourceReference()
	{
		sourceReference = null;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		final View rootView = factory.inflate(R.layout.fragment_dialog_addbouquet, null);
		final EditText editText = (EditText) rootView.findViewById(R.id.editTextBouquet);
		// Hides the radio group in the shared layout so that only the name field is shown.
		rootView.findViewById(R.id.radioGroup).setVisibility(View.GONE);

		AlertDialog dialog =
				new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme()).setTitle(R.string.bq_rename).setView(rootView)
						.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						String newName = editText.getText().toString();
						// An empty name queues no task, and the dialog still closes.
						if (newName != null && newName.length() > 0)
						{
							TaskManager.getInstance(getHostActivity())
									.addTask(new BqEditorTask("Rename", Task.TaskPriority.HIGH, parentReference, sourceReference, serviceType, newName, groupName, visibleFlag));
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}).create();

		// The field is filled once here, so a later setDefaultName call does not change a dialog
		// that is already built.
		editText.setText(defaultName);
		return dialog;
	}

	public final void setDefaultName(String defaultName)
	{
		this.defaultName = defaultName;
	}
}
