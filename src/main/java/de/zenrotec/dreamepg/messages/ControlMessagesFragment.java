/*
 * Builds a form for sending a message to the connected receiver, with a type spinner, a duration
 * field and a text field. The send button queues a MessageSentTask through TaskManager. For type 0
 * on a receiver whose firmware string contains "open", it also shows a progress dialog and starts
 * SendMessageTask. That task fetches the answer in the background, then closes the progress dialog
 * and shows the result in an alert. The remaining DreamFragment overrides return empty or null
 * values.
 */
package de.zenrotec.dreamepg.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.MessageSentTask;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public class ControlMessagesFragment extends DreamFragment
{
	/**
	 * Kept so getContentView can return the inflated layout.
	 */
	private View				rootView		= null;
	public boolean				waitingForAnswer	= false;
	public boolean				isSending		= false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_control_messages, container, false);

		final Spinner smsType = (Spinner) rootView.findViewById(R.id.spinner_sms_type);
		// Index 1 is preselected, so the answer-waiting branch for type 0 runs only after the user
		// changes the spinner.
		smsType.setSelection(1);
		final EditText duration = (EditText) rootView.findViewById(R.id.editTextDuration);
		final EditText description = (EditText) rootView.findViewById(R.id.editTextDescription);

		final Button buttonSendMessage = (Button) rootView.findViewById(R.id.buttonSendMessage);
		buttonSendMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Fallback when the field is empty or not an integer. The exception is swallowed,
				// so "abc" sends with duration 10 while "30" sends with 30.
				int durationInt = 10;
				try
				{
					durationInt = Integer.valueOf(duration.getText().toString());
				}
				catch (Exception e)
				{

				}

				int type = smsType.getSelectedItemPosition();

				// Create send task
				TaskManager.getInstance(mainActivity).addTask(new MessageSentTask("Send message", Task.TaskPriority.NORMAL, description.getText().toString(),
						type, durationInt));

				// Handle answer
				final Receiver r = DeviceClient.getInstance().connection;

				// The firmware check ignores case. A null connection skips waiting, although the
				// message task has already been queued.
				if (type == 0 && r != null && r.firmware.toLowerCase().contains("open"))
				{
					final ProgressDialog mProgress = ProgressDialog.show(mainActivity, mainActivity.getString(R.string.please_wait),
							mainActivity.getString(R.string.waiting_for_answer));
					// The parsed duration goes in as the task's answer field and is later handed
					// to getMessageAnswer.
					final SendMessageTask sendMessageTask = new SendMessageTask(mainActivity, ControlMessagesFragment.this, mProgress, durationInt);
					sendMessageTask.execute(new String[0]);

				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final String getTitle()
	{
		return mainActivity.getString(R.string.actionbar_message);
	}

	@Override
	public final List<EpgEvent> getEvents()
	{
		return new ArrayList<EpgEvent>();
	}

	@Override
	public final View getContentView()
	{
		return this.rootView;
	}

	public static void showAnswerDialog(final int result)
	{
		// Static, so it depends on the static mainActivity being set. A result below 0 means
		// timeout, 0 means no and 1 means yes. Any value above 1 shows only the title and the
		// close button.
		final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
		builder.setTitle(mainActivity.getString(R.string.send_sms_hint));
		if (result < 0)
			builder.setMessage(mainActivity.getString(R.string.answer_timeout));
		else if (result == 0)
			builder.setMessage(mainActivity.getString(R.string.answer_no));
		else if (result == 1)
			builder.setMessage(mainActivity.getString(R.string.answer_yes));
		builder.setPositiveButton(R.string.close, null);
		final Dialog d = builder.create();
		d.show();

	}

	@Override
	public final EpgEvent getEvent()
	{
		return null;
	}

	@Override
	public final void onUpdateSkipped()
	{

	}

	@Override
	public final void onActionDone()
	{

	}

	/**
	 * doInBackground stores the answer in the result field. onPostExecute runs on the UI thread
	 * afterwards and reads that field, ignoring the null it is passed.
	 */
	final class SendMessageTask extends AsyncTask
	{
		private final ControlMessagesFragment	fragment;
		private final Activity					activity;
		private final DialogInterface			dialog;
		private final int						answer;
		private int								result;

		public SendMessageTask(final Activity activity, final ControlMessagesFragment fragment, final DialogInterface dialog, final int answer)
		{
			this.fragment = fragment;
			this.activity = activity;
			this.dialog = dialog;
			this.answer = answer;

		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// The progress dialog closes before the answer dialog opens, so the two never stack.
			dialog.dismiss();
			ControlMessagesFragment.showAnswerDialog(this.result);
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			EpgManager.getInstance(activity);
			result = EpgManager.getMessageAnswer(answer);
			return null;
		}

	}

}
