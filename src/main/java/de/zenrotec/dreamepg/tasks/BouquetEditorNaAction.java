/*
 * On failure, shows a dialog with the localized bouquet-editor title and text, passing the
 * inherited message as the last argument. On success, execute does nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dvbc.player.R;

/**
 * Shows an Bouquet NA Dialog
 *
 */
public final class BouquetEditorNaAction extends Task
{

	final Bouquet bouquet;
	final String  title;
	final String  message3;

	/**
	 * The parameter order is message, then title; the message argument is stored in message3.
	 */
	public BouquetEditorNaAction(final String name, final TaskPriority priority, final Bouquet bouquet, final String message, final String title)
	{
		super(name, priority);
		this.bouquet = bouquet;
		this.title = title;
		this.message3 = message;
	}

	@Override
	public final void execute(final Activity activity)
	{
		if (!this.success)
		{
			showDialog(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), this.message);
		}

	}
}
