/*
 * Builds the debug dialog. It shows the recent in-memory log and a device summary, lets the user
 * switch file logging on or off, and queues a support report that can carry the log file. Once
 * extended debugging is unlocked, it can also copy the app database into the public Downloads
 * folder. Everything is wired in onCreateDialog, and the listeners read and write shared settings
 * through PreferenceProfiles and the static EpgManager flags. The database button's visibility is
 * decided only when the dialog is built, so an unlock shows up the next time the dialog is opened.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.FileTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class DebugDialog extends BaseDialogFragment
{

	/**
	 * Counts checkbox changes for this fragment instance only and starts at zero each time, so the
	 * unlock below needs six changes within one opening of the dialog.
	 */
	private int logToggleCount = 0;

	/**
	 * Snapshot of the "debug_ext" setting taken while the dialog is built; it decides whether the
	 * database copy button is shown.
	 */
	private boolean debugExtEnabled;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{

		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		View view = inflater.inflate(R.layout.fragment_dialog_debug, null);

		CheckBox checkBoxLogToFile = (CheckBox) view.findViewById(R.id.checkBoxLogToFile);

		TextView textViewLogEntries = (TextView) view.findViewById(R.id.textViewLogEntries);

		// Turns a bracketed, comma-separated rendering such as "[a, b, c]" into one entry per line
		// ("a\nb\nc"); an entry that itself contains ", " is split across lines as well.
		textViewLogEntries.setText(EpgManager.logLines.toString().replace(", ", "\n").replace("[", "").replace("]", ""));

		checkBoxLogToFile.setVisibility(View.VISIBLE);
		// The checkbox starts from the stored "logToFileNew" setting, which defaults to off when
		// never saved.
		checkBoxLogToFile.setChecked(PreferenceProfiles.getInstance().getBoolean("logToFileNew", false));
		checkBoxLogToFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				logToggleCount++;
				// Persists the choice and updates the static EpgManager flag at once, so logging
				// and the send report's attachment check follow the new state without reopening
				// anything.
				PreferenceProfiles.getInstance().putBoolean("logToFileNew", isChecked);
				EpgManager.logToFile = isChecked;
				// Only switching logging on asks for storage access, and only from API 23, where
				// runtime permissions exist.
				if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					EpgManager.getInstance(getHostActivity()).requestStoragePermission(getHostActivity());

				// Toggling the checkbox often unlocks the extended debug options
				if (logToggleCount > 5)
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("debug_ext", true);
			}
		});

		Button sendAll = (Button) view.findViewById(R.id.buttondebug1);

		sendAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view)
			{
				StringBuilder builder = new StringBuilder();
				// The report opens with the screen width and height and the Build device, model,
				// product, manufacturer and brand strings.
				builder.append("Device info: Width: " + EpgManager.getInstance(getHostActivity()).getScreenWidth() + " Height:" + EpgManager.getInstance(getHostActivity()).getScreenHeight() + " Device info: " + android.os.Build.DEVICE + " - " + android.os.Build.MODEL + " - " + android.os.Build.PRODUCT + " - " + android.os.Build.MANUFACTURER + " - " + android.os.Build.BRAND);

				if (EpgManager.getInstance(getHostActivity()).isDreamPlayer())
				{
					builder.append("Hardware setting: "
						+ PreferenceProfiles.getInstance(getHostActivity()).getInt("settings_hardware", 0) + " " + PreferenceProfiles.getInstance(getHostActivity()).getString("settings_hardware_sub", "")
						+ " / " + PreferenceProfiles.getInstance(getHostActivity()).getString("hardware_device", ""));
					builder.append("\n");
				}

				try
				{
					// Adds the installer package name; any exception from this lookup is ignored
					// so the rest of the report is still built and sent.
					builder.append("Installed: " + getHostActivity().getApplication().getPackageManager().getInstallerPackageName(getHostActivity().getApplication().getPackageName()));
				}
				catch (Exception e)
				{
				}
				;

				builder.append("\n");

				boolean autobackup = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("autoBackup", false);
				boolean setup = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("setup_complete", false);
				// True when a separate set of backup preferences exists; only then is that set's
				// own "setup_complete" value appended next to the main one.
				boolean prefnbs = PreferenceProfiles.getInstance(getHostActivity()).getBackupPreferences() != null;
				builder.append("Autobackup: " + autobackup + " Setup: " + setup + " Prefs: " + prefnbs);

				if (prefnbs)
				{
					builder.append(" Setup complete nonbackup: " + PreferenceProfiles.getInstance(getHostActivity()).getBackupPreferences().getBoolean("setup_complete", false));
				}

				builder.append("\n");

				builder.append("Last log entries:");

				builder.append("\n");

				builder.append(EpgManager.logLines.toString().replace(", ", "\n").replace("[", "").replace("]", ""));

				// The log file is looked for at dreamEPG.log in the public Downloads directory.
				File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "dreamEPG.log");

				// The file is attached only while file logging is on and the file exists;
				// otherwise null is passed and the report carries just the text.
				if (!EpgManager.logToFile || !logFile.exists())
				{
					logFile = null;
				}

				// Sending is handed to the task manager as a high-priority FileTask instead of
				// being done inside the click handler.
				TaskManager.getInstance(getHostActivity()).addTask(new FileTask("Contact", Task.TaskPriority.HIGH, null, builder.toString(), getHostActivity(), logFile));
			}
		});

		debugExtEnabled = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("debug_ext", false);

		Button buttonDbDebug = (Button) view.findViewById(R.id.buttondebug2);

		// GONE rather than INVISIBLE, so the hidden button takes no layout space until extended
		// debugging is unlocked.
		if (debugExtEnabled)
			buttonDbDebug.setVisibility(View.VISIBLE);
		else
			buttonDbDebug.setVisibility(View.GONE);

		buttonDbDebug.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("resource")

			@Override
			public void onClick(final View view)
			{
				// Asks for storage access on API 23 and later before a file is written to
				// Downloads.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					EpgManager.getInstance(getHostActivity()).requestStoragePermission(getHostActivity());

				// Closes the app database before copying, so the file is not being written while
				// it is read.
				EpgManager.getInstance(getHostActivity()).database.close();

				File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

				// The source is the app's database.db under /data/data/<package>/databases.
				File currentDB = new File("/data/data/" + getHostActivity().getPackageName() + "/databases/database.db");
				String backupDBPath = "dreamepg.db";
				File backupDB = new File(sd, backupDBPath);

				// With no database file there is nothing to copy, so a toast reports it and the
				// handler returns.
				if (!currentDB.exists())
				{
					Toast.makeText(getHostActivity(), "Database doesn't exists", Toast.LENGTH_SHORT).show();
					return;
				}

				try
				{
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// Copies the whole file in one channel transfer, from position 0 for
					// src.size() bytes; FileOutputStream truncates any earlier dreamepg.db first.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();

					// Asks the media scanner to index the new file so it becomes visible to file
					// browsers and other apps.
					MediaScannerConnection.scanFile(getHostActivity(), new String[] { backupDB.toString() }, null, null);

					Toast.makeText(getHostActivity(), "Database successfully copied to external storage", Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					// Any failure during the copy is reported as a toast with the exception text
					// instead of propagating.
					Toast.makeText(getHostActivity(), "Got exception" + e, Toast.LENGTH_SHORT).show();
				}

			}
		});

		TextView textViewResolution = (TextView) view.findViewById(R.id.textViewResolution);

		StringBuilder res = new StringBuilder();

		// The on-screen summary puts two further height values from EpgManager after the width and
		// height, then the same Build strings as the report.
		res.append("Resolution: Width:" + EpgManager.getInstance(getHostActivity()).getScreenWidth() + "Height:" + EpgManager.getInstance(getHostActivity()).getScreenHeight() + "/" + EpgManager.getInstance(getHostActivity()).getScreenSize(getHostActivity()).y + "/" + EpgManager.getInstance(getHostActivity()).getHeight2(true, null, getHostActivity()) + " Device info: "
				+ android.os.Build.DEVICE + " - " + android.os.Build.MODEL + " - " + android.os.Build.PRODUCT + " - " + android.os.Build.MANUFACTURER + " - " + android.os.Build.BRAND);

		// Hardware settings are appended only when isDreamPlayer() returns true, as in the report.
		if (EpgManager.getInstance(getHostActivity()).isDreamPlayer())
		{
			res.append("\n");
			res.append("Hardware setting: "
				+ PreferenceProfiles.getInstance(getHostActivity()).getInt("settings_hardware", 0) + " " + PreferenceProfiles.getInstance(getHostActivity()).getString("settings_hardware_sub", "")
				+ " / " + PreferenceProfiles.getInstance(getHostActivity()).getString("hardware_device", ""));
		}

		textViewResolution.setText(res.toString());

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme());

		// OK has an empty listener because AlertDialog already dismisses on a button press; Cancel
		// calls cancel(), which also triggers any cancel listener.
		builder.setTitle("Debug").setView(view).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
