/*
 * Asks whether to stream or transcode either a file (when filePath is set) or a live service, and
 * lets the user choose default or custom transcoding parameters. Two radio buttons toggle the
 * custom settings panel. When custom mode is stored as enabled, the framerate, resolution and
 * bitrate spinners are positioned on the saved values. Stream starts playback without touching
 * preferences; Transcode first saves the radio choice and, in custom mode, the three spinner
 * values, then starts. A non-null filePath routes both buttons to a StreamFailedTask; otherwise
 * EpgManager.zapAndStream receives position, service, isLive and isRecording.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.StreamFailedTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

public final class TranscodingDialog extends BaseDialogFragment
{
	/**
	 * When non-null, the file is played through a StreamFailedTask and the service fields below
	 * are not used.
	 */
	public String filePath = null;

	public Service2 service;
	public int position;
	public boolean isRecording;
	public boolean isLive;
	public String serviceName;
	public EpgEvent epgEvent;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Transcoding dialog
		LayoutInflater factory = LayoutInflater.from(getHostActivity());
		final View alertDialogView = factory.inflate(R.layout.fragment_dialog_transcoding, null);

		final RadioButton checkBoxTranscoding = (RadioButton) alertDialogView.findViewById(R.id.radioButtonCustom);

		Spinner spinnerFramerate = (Spinner) alertDialogView.findViewById(R.id.spinner_wizard_transcode_framerate);
		Spinner spinnerBitrate = (Spinner) alertDialogView.findViewById(R.id.spinner_wizard_transcode_bitrate);
		Spinner spinnerResolution = (Spinner) alertDialogView.findViewById(R.id.spinner_wizard_transcode_resolution);

		final String[] framerates = getSafeResources().getStringArray(R.array.pref_transcoding_framerate_value);
		final String[] bitrates = getSafeResources().getStringArray(R.array.pref_transcoding_bitrate_value);
		final String[] resolutions = getSafeResources().getStringArray(R.array.pref_transcoding_resolution);

		// Both radio listeners update the panel, so it follows whichever button the user taps; the
		// default button passes the negated state.
		checkBoxTranscoding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setTranscodingVisible(isChecked, alertDialogView);
			}
		});

		((RadioButton) alertDialogView.findViewById(R.id.radioButtonDefault)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setTranscodingVisible(!isChecked, alertDialogView);
			}
		});

		// Visibility is also set directly because setChecked only fires the listener when the
		// checked state actually changes, so an unchanged state would leave the panel as inflated.
		if (PreferenceProfiles.getInstance(getHostActivity()).getBoolean("transcoding_params_enabled", false))
		{
			checkBoxTranscoding.setChecked(true);
			setTranscodingVisible(true, alertDialogView);
		}
		else
		{
			checkBoxTranscoding.setChecked(false);
			setTranscodingVisible(false, alertDialogView);
		}

		int i = 0;
		int selectedPos = 0;

		// Spinner positions are only restored in custom mode; in default mode the spinners keep
		// their initial selection.
		if (checkBoxTranscoding.isChecked())
		{
			int fps = PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_framerate", 29970);
			boolean found = false;

			// Linear search for the stored value. For example, if it equals framerates[2],
			// selectedPos becomes 2; with no match the spinner falls back to position 3.
			for (String value : framerates)
			{
				// Integer.valueOf throws NumberFormatException if an array entry is not a plain
				// integer.
				if (Integer.valueOf(value) == fps)
				{
					selectedPos = i;
					found = true;
					break;
				}
				i++;
			}
			if (found)
				spinnerFramerate.setSelection(selectedPos);
			else
				spinnerFramerate.setSelection(3);

			String resolution = PreferenceProfiles.getInstance(getHostActivity()).getString("transcoding_resolution", "1280x720");
			i = 0;
			selectedPos = 0;
			found = false;

			// Resolutions are compared as strings; no match selects the first entry.
			for (String value : resolutions)
			{
				if (value.equals(resolution))
				{
					selectedPos = i;
					found = true;
					break;
				}
				i++;
			}
			if (found)
				spinnerResolution.setSelection(selectedPos);
			else
				spinnerResolution.setSelection(0);

			int bitrate = PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_bitrate", 500000);
			i = 0;
			selectedPos = 0;
			found = false;

			// Same lookup for the bitrate, with a fixed fallback position of 5.
			for (String value : bitrates)
			{
				if (Integer.valueOf(value) == bitrate)
				{
					selectedPos = i;
					found = true;
					break;
				}
				i++;
			}
			if (found)
				spinnerBitrate.setSelection(selectedPos);
			else
				spinnerBitrate.setSelection(5);
		}

		// ask wheter to stream or transcode
		final AlertDialog.Builder streamDialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.stream_or_transcode).setView(alertDialogView).setCancelable(true);
		// Streaming does not save the radio or spinner choices, so only Transcode changes the
		// stored settings.
		streamDialog.setPositiveButton(R.string.stream_or_transcode_stream, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				if (filePath != null)
				{
					TaskManager.getInstance(getHostActivity()).addTask(new StreamFailedTask("Stream file", Task.TaskPriority.HIGH, filePath, false, serviceName, epgEvent));
				}
				else
					EpgManager.getInstance(getHostActivity()).zapAndStream(getHostActivity(), position, service, false, isLive, isRecording, null, epgEvent);
			}
		}).setNeutralButton(R.string.stream_or_transcode_transcode, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				// Stored even when unchecked, so the next opening starts in default mode.
				PreferenceProfiles.getInstance(getHostActivity()).putBoolean("transcoding_params_enabled", checkBoxTranscoding.isChecked());

				// Spinner values are only saved in custom mode; otherwise the earlier custom
				// values stay in place.
				if (checkBoxTranscoding.isChecked())
				{
					// Saved as strings although they are read back with getInt; the spinner
					// position indexes the same arrays the spinners show.
					PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_framerate", framerates[spinnerFramerate.getSelectedItemPosition()]);
					PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_bitrate", bitrates[spinnerBitrate.getSelectedItemPosition()]);
					PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_resolution", resolutions[spinnerResolution.getSelectedItemPosition()]);
				}

				if (filePath != null)
				{
					TaskManager.getInstance(getHostActivity()).addTask(new StreamFailedTask("Transcode file", Task.TaskPriority.HIGH, filePath, true, serviceName, epgEvent));
				}
				else
					EpgManager.getInstance(getHostActivity()).zapAndStream(getHostActivity(), position, service, true, isLive, isRecording, null, epgEvent);

				dialog.cancel();
			}
		});

		return streamDialog.create();
	}

	/**
	 * Shows or collapses the custom transcoding panel; GONE also removes its space from the
	 * layout.
	 */
	private static void setTranscodingVisible(boolean i, View alertDialogView)
	{
		if (i)
			alertDialogView.findViewById(R.id.transcoding_settings).setVisibility(View.VISIBLE);
		else
			alertDialogView.findViewById(R.id.transcoding_settings).setVisibility(View.GONE);

	}
}
