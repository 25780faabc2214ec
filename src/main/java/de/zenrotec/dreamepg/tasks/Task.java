/*
 * Base class of the queued tasks: each task has a name, a priority, a success flag and a message,
 * and subclasses override one of two execute overloads to react to them. It also supplies shared
 * UI helpers: an error dialog with a support action, and a toast helper that queues a SnackbarTask
 * instead when a fragment view is available.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.UUID;

public abstract class Task {
	final TaskPriority priority;
	/**
	 * success starts false and message starts empty, so a task never passed to setSuccess(true)
	 * takes its failure branch.
	 */
	boolean success = false;
	final String name;
	String message = "";

	public Task(String name, TaskPriority priority) {
		this.name = name;
		this.priority = priority;
	}

	public final String getName() {
		return this.name;
	}

	public final boolean isSuccess() {
		return this.success;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void showDialog(final Context context, String title, String body, final String details) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, EpgManager.getInstance(context).getDialogTheme());
		builder.setTitle(title);
		// The details follow a "Details" label only when they are non-null.
		if (details != null) {
			builder.setMessage(body + "\n" + "Details" + ": " + details);
		} else {
			builder.setMessage(body);
		}
		builder.setPositiveButton(context.getString(R.string.ok), null);
		// The neutral support button queues a FileTask carrying the same details at NORMAL_BEFORE
		// priority.
		builder.setNeutralButton(R.string.menu_support, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TaskManager.getInstance(context).addTask(new FileTask("Contact", Task.TaskPriority.NORMAL_BEFORE, null, details, null));
			}
		});
		// Any exception raised while showing the dialog is caught and dropped.
		try {
			builder.create().show();
		} catch (Exception ex) {
		}
	}

	/**
	 * Declared from REALTIME to BACKGROUND_PARALLEL. The shown tasks pass HIGH, NORMAL_BEFORE and
	 * NORMAL.
	 */
	public enum TaskPriority {
		REALTIME,
		HIGH,
		NORMAL_BEFORE,
		NORMAL,
		BACKGROUND,
		BACKGROUND_MOVE,
		BACKGROUND_CUSTOM,
		BACKGROUND_PARALLEL
	}

	/**
	 * Both overloads are empty by default. The shown subclasses that only notify listeners
	 * override the Context form, and those that touch the UI override the Activity form.
	 */
	public void execute(Activity Activity) {
	}

	public void execute(Context context) {
	}

	static void showToast(Activity act, String text, int duration) {
		boolean snackbar = false;

		// A snackbar replaces the toast only for a MainActivity whose current fragment has a view,
		// and only when isAndroidTv is false on the no-argument EpgManager instance.
		if (act != null && act instanceof MainActivity) {
			MainActivity main = (MainActivity) act;
			if (main.getCurrentFragment() != null && main.getCurrentFragment().getView() != null) {

				if (!EpgManager.getInstance().isAndroidTv()) {
					snackbar = true;
					// A random UUID in each name keeps snackbar task names distinct, and
					// apostrophes are stripped from the text.
					TaskManager.getInstance(act).addTask(new SnackbarTask("Snackbar " + UUID.randomUUID().toString(), TaskPriority.NORMAL, text.replace("'", ""), main.getCurrentFragment().getView(), null, null));
				}
			}
		}

		if (!snackbar) {
			// A duration of -1 maps to LENGTH_LONG, and any other value is passed straight to
			// Toast as the duration.
			Toast toast = Toast.makeText(act, text, duration == -1 ? Toast.LENGTH_LONG : duration);
			try {
				toast.show();
			} catch (Exception ex) {
			}
		}
	}
}
