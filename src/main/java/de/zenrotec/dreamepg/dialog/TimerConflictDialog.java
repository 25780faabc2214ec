/*
 * Shows the timer conflicts for one EPG event and lets the user retry adding its timer.
 * onCreateDialog registers the fragment with EpgManager, fills a ListView through a
 * TimerConflictList adapter with a loading text as its empty view, and builds the buttons. Each
 * TIMER_STATE_CHANGED event then refreshes the adapter until onDismiss unregisters it. Try again
 * and the optional Ignore button both queue the same high-priority TimerAddTask, switch
 * MainActivity out of timer conflict mode and rebuild its options menu, so the host activity must
 * be a MainActivity.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerAddTask;
import de.zenrotec.dreamepg.timer.TimerConflictList;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class TimerConflictDialog extends BaseDialogFragment implements PropertyChangeListener
{
	private TimerConflictList adapter;

	/**
	 * Event whose conflicts are listed; it must be set before the dialog is created, because the
	 * adapter and both add-timer buttons read it.
	 */
	public EpgEvent epgEvent;

	/**
	 * When true, a neutral Ignore button is added; it must be set before onCreateDialog runs.
	 */
	public boolean showIgnoreButton = false;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Registered before the list is built; onDismiss holds the matching removal.
		EpgManager.getInstance(getHostActivity()).addListener(TimerConflictDialog.this);

		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		final View view = factory.inflate(R.layout.fragment_timerconflict_view, null);
		final ListView lv = (ListView) view.findViewById(R.id.ListViewSearch);
		final TextView tv = (TextView) view.findViewById(R.id.textViewSearchEmpty);
		adapter = new TimerConflictList(getHostActivity(), new String[]
			{}, new int[]
			{}, getHostActivity(), lv, tv, epgEvent);
		lv.setAdapter(adapter);

		// Without the empty-state text view, the list simply shows nothing until data arrives.
		if (tv != null)
		{
			tv.setText(getHostActivity().getString(R.string.loading_data));
			lv.setEmptyView(tv);
		}
		lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

		AlertDialog.Builder d = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.timer_conflict_detected).setView(view).setCancelable(true);
		d.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				TaskManager.getInstance(getHostActivity()).addTask(new TimerAddTask("Add timer", Task.TaskPriority.HIGH, epgEvent, false));
				((MainActivity) getHostActivity()).setTimerConflictMode(false);
				((MainActivity) getHostActivity()).invalidateOptionsMenu();
				dialog.cancel();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		if (showIgnoreButton)
		{
			d.setNeutralButton(R.string.conflict_ignore, new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					TaskManager.getInstance(getHostActivity()).addTask(new TimerAddTask("Add timer", Task.TaskPriority.HIGH, epgEvent, false));
					((MainActivity) getHostActivity()).setTimerConflictMode(false);
					((MainActivity) getHostActivity()).invalidateOptionsMenu();
					dialog.cancel();
				}
			});
		}

		AlertDialog selectConflictDialog = d.create();

		return selectConflictDialog;
	}

	public final void propertyChange(PropertyChangeEvent evt)
	{
		// adapter is null before onCreateDialog, so events received earlier are ignored.
		if ("TIMER_STATE_CHANGED".equals(evt.getPropertyName()))
		{
			// Refresh view
			if (adapter != null)
				adapter.onPositionChanged(0);
		}
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		// Removal comes before super.onDismiss, so no further refreshes reach the closed dialog's
		// adapter.
		EpgManager.getInstance(getHostActivity()).removeListener(TimerConflictDialog.this);

		super.onDismiss(dialog);
	}
}
