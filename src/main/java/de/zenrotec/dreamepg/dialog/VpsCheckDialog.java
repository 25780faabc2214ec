/*
 * Runs a VPS check and lets the user enable VPS for timers and pick the services to use it with.
 * Opening the dialog queues a "VPS check" BasicAction. Its outcome comes back as a VPS_CHECK
 * property change carrying a Boolean, which on the UI thread sets vpsEnabled, swaps the waiting
 * rows for a result text and, on success, shows the services rows. OK writes vpsEnabled to
 * "check_timer_vps" and mirrors it on the timer editor's VPS switch when an editor is set. The
 * services field opens a TagSelectionDialog over all services, and saveVpsServices stores a chosen
 * list under VPS_SERVICES.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.BasicAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.timer.TimerEditFragment;
import de.zenrotec.dreamepg.ui.TagSelectionDialog;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public final class VpsCheckDialog extends BaseDialogFragment implements PropertyChangeListener
{
	private View dialogView;
	/**
	 * Stays false until a VPS_CHECK event arrives, so pressing OK before the check finishes stores
	 * false.
	 */
	private boolean vpsEnabled = false;
	/**
	 * Optional; when set, OK also updates its switchVPS view.
	 */
	public TimerEditFragment timerEditor;

	public VpsCheckDialog()
	{
		// Registered once at construction and removed when the dialog is destroyed.
		EpgManager.getInstance(getHostActivity()).addListener(VpsCheckDialog.this);
	}

	@Override
	public void onDestroy()
	{
		EpgManager.getInstance(getHostActivity()).removeListener(VpsCheckDialog.this);
		super.onDestroy();
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final LayoutInflater factory = LayoutInflater.from(getHostActivity());
		dialogView = factory.inflate(R.layout.fragment_dialog_vps, null);

		final AlertDialog.Builder startVpsDialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.vps_check).setView(dialogView).setCancelable(true);

		Task task = new BasicAction("VPS check", Task.TaskPriority.NORMAL_BEFORE);
		TaskManager.getInstance(getHostActivity()).addTask(task);

		final EditText editText = (EditText) dialogView.findViewById(R.id.editTextServices);

		// names and refs are parallel lists: index i of each belongs to the same service, which
		// resolveServiceNames and the selector rely on.
		List<Service2> services = EpgManager.getInstance(getHostActivity()).getAllServices();

		final List<String> names = new ArrayList<String>();
		final List<String> refs = new ArrayList<String>();

		for (Service2 service : services)
		{
			names.add(service.serviceName2);
			refs.add(service.getServiceRef());
		}

		// The first tap focuses the field and opens the selector here; later taps on the already
		// focused field go through the click listener below.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public final void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					showServiceSelector(names, refs, EpgManager.getInstance(getHostActivity()).getVpsServices());
				}
			}
		});

		editText.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				if (v.hasFocus())
				{
					showServiceSelector(names, refs, EpgManager.getInstance(getHostActivity()).getVpsServices());
				}
			}
		});

		editText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public final boolean onTouch(View v, MotionEvent arg1)
			{
				// TYPE_NULL keeps the field from being typed into; returning false lets the touch
				// continue to focus and click handling.
				editText.setInputType(InputType.TYPE_NULL);
				return false;
			}
		});
		final List<String> valuesSelected = EpgManager.getInstance(getHostActivity()).getVpsServices();
		// Stored selections are shown as service names joined by slashes.
		editText.setText(EpgManager.joinWithSlash(resolveServiceNames(names, refs, valuesSelected)));

		startVpsDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				if (timerEditor != null)
				{
					PreferenceProfiles.getInstance(TimerEditFragment.getMainActivity()).putBoolean("check_timer_vps", vpsEnabled);
					((Switch) timerEditor.rootView.findViewById(R.id.switchVPS)).setChecked(vpsEnabled);
				}
				else
				{
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_timer_vps", vpsEnabled);
				}
			}
		});

		AlertDialog vpsCheckDialog = startVpsDialog.create();

		return vpsCheckDialog;
	}

	public final void propertyChange(PropertyChangeEvent evt)
	{
		if ("VPS_CHECK".equals(evt.getPropertyName()))
		{
			getHostActivity().runOnUiThread(new Runnable()
			{
				public final void run()
				{
					// dialogView is only set by onCreateDialog, so an event that arrives earlier
					// changes nothing.
					if (dialogView != null)
					{
						final TextView desc = (TextView) dialogView.findViewById(R.id.textViewDesc);
						final TableRow tableRowWait = (TableRow) dialogView.findViewById(R.id.tableRowWait);
						final TableRow tableRowProgessbar = (TableRow) dialogView.findViewById(R.id.tableRowProgessbar);
						final TableRow tableRowServices = (TableRow) dialogView.findViewById(R.id.tableRowServices);
						final TableRow tableRowServicesEdit = (TableRow) dialogView.findViewById(R.id.tableRowServicesEdit);

						if ((Boolean) evt.getNewValue())
						{
							desc.setText(R.string.vps_setup_desc);
							vpsEnabled = true;
							tableRowServices.setVisibility(View.VISIBLE);
							tableRowServicesEdit.setVisibility(View.VISIBLE);
						}
						else
						{
							desc.setText(R.string.vps_setup_error);
							vpsEnabled = false;
						}

						// Both waiting rows are hidden on either outcome.
						tableRowWait.setVisibility(View.GONE);
						tableRowProgessbar.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	public final void showServiceSelector(List<String> names, List<String> refs, List<String> valuesSelected)
	{
		// Any exception while building or showing the selector is swallowed, leaving the field
		// unchanged.
		if (refs != null)
		{
			try
			{
				TagSelectionDialog tagSearchDialog = new TagSelectionDialog();
				tagSearchDialog.callback = this;
				tagSearchDialog.selectedIndex = 1;
				tagSearchDialog.displayNames = new ArrayList<String>(names);
				tagSearchDialog.tags = new ArrayList<String>(refs);
				// The lists are copied, so the selector works on its own instances.
				tagSearchDialog.setSelectedTags(new ArrayList<String>(valuesSelected));
				tagSearchDialog.showNeutral = false;
				tagSearchDialog.isSingleSelection = false;
				tagSearchDialog.showVpsDefault = true;
				// The field's resource id, as a string, serves as the fragment tag.
				tagSearchDialog.show(getFragmentManager(), Integer.valueOf(R.id.editTextServices).toString());
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes refs as one comma-separated string and shows names in the field. Commas inside a ref
	 * are replaced first so that commas only separate entries; for example, refs ["a,b", "c"] give
	 * "a#31#b,c". A separator is only added once the builder has content, so a leading empty ref
	 * adds none.
	 */
	public final void saveVpsServices(List<String> names, List<String> refs)
	{
		StringBuilder valueBuilder = new StringBuilder();

		for (int i = 0; i < refs.size(); i++)
		{
			if (i > 0)
			{
				if (valueBuilder.toString().length() > 0)
					valueBuilder.append(",");
			}

			String key = refs.get(i);
			key = key.replace(",", "#31#");
			valueBuilder.append(key);
		}
		PreferenceProfiles.getInstance(getHostActivity()).putString("VPS_SERVICES", valueBuilder.toString());

		final EditText editText = (EditText) dialogView.findViewById(R.id.editTextServices);
		editText.setText(EpgManager.joinWithSlash(names));
	}

	/**
	 * Maps each stored ref to its service name and keeps unknown refs as they are; for example,
	 * refs ["r1","r2"], names ["A","B"] and values ["r2","x"] give ["B","x"].
	 */
	private static List<String> resolveServiceNames(List<String> names, List<String> refs, List<String> values)
	{
		List<String> result = new ArrayList<String>();

		for (String entry : values)
		{
			if (refs.contains(entry))
				entry = names.get(refs.indexOf(entry));

			result.add(entry);
		}

		return result;
	}
}
