/*
 * Lets the user enter a folder path plus scan options and then adds it as a recording location.
 * The path field starts from the edittext_movie_dir preference, forced to end in "/". Ticking the
 * keep-updated box only shows an information dialog, which differs depending on whether
 * ftp_disabled is set. On OK, the three checkbox states are saved and the path is stored in
 * selectedPath. With neither symlinks nor subdirectories ticked, the path is added and reloaded
 * directly. Otherwise, if FTP is disabled, only a warning is shown; if it is enabled, a
 * search-start event is sent and a TimerFlagAction is queued to scan the path.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerFlagAction;
import de.zenrotec.dvbc.player.R;

public final class UpdateRecordingPathsDialog extends BaseDialogFragment
{
    private EditText pathEditText;
    /**
     * Static, so the path from the last OK stays readable by other code after this dialog is gone.
     */
    public static String selectedPath = null;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater factory = LayoutInflater.from(getHostActivity());
        final View fragmentDialogBq = factory.inflate(R.layout.fragment_dialog_recordingpath_additional, null);
        pathEditText = (EditText) fragmentDialogBq.findViewById(R.id.editTextDefaultPath);

        // Trims the saved directory and appends a slash when it is missing. For example, the
        // default "/hdd/movie" becomes "/hdd/movie/", while "/media/hdd/x/ " is only trimmed.
        String defaultPath = PreferenceProfiles.getInstance().getString("edittext_movie_dir", "/hdd/movie").trim();
        if (!defaultPath.endsWith("/"))
            defaultPath = defaultPath + "/";

        pathEditText.setText(defaultPath);

        final CheckBox cb5 = ((CheckBox) fragmentDialogBq.findViewById(R.id.checkBoxKeepUpdated));
        // Starts from the saved value, but a change is written back only on OK, so toggling the
        // box and then cancelling leaves the preference as it was.
        cb5.setChecked(PreferenceProfiles.getInstance().getBoolean("check_autoupdatedirs", false));
        cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unchecking the box shows nothing; only checking it opens an information dialog.
                if (isChecked)
                    if (PreferenceProfiles.getInstance(getActivity()).getBoolean("ftp_disabled", false))
                    {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme());
                        dialog.setTitle(R.string.ftp_recommended);
                        dialog.setMessage(getResources().getText(R.string.folder_ftp_disabled));
                        dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dlg, int sumthin)
                            {
                                dlg.dismiss();

                            }
                        });

                        // A failure to show the warning is ignored, and the box stays checked.
                        try
                        {
                            dialog.create().show();

                        }
                        catch (Exception ex)
                        {

                        }
                    }
                    else
                    {
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme());
                        dialog.setTitle(R.string.autoupdate_dirs);
                        dialog.setMessage(R.string.autoupdate_dirs_msg);

                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dlg, int sumthin)
                            {
                                dlg.dismiss();

                            }
                        });

                        try
                        {
                            // Shown through runOnUiThread; any exception from posting it is
                            // logged, not thrown.
                            getHostActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    dialog.create().show();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            EpgManager.logError("Exception", e);
                        }

                    }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme()).setTitle(R.string.update_recording_paths)
                .setView(fragmentDialogBq).setCancelable(true).setPositiveButton(R.string.add_now, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // These two boxes are not set from the saved preferences here; the states
                        // they have when OK is pressed are what get stored.
                        CheckBox checkBoxFollowSymlinks = (CheckBox) fragmentDialogBq.findViewById(R.id.checkBoxSymlinks);
                        CheckBox checkBoxIncludeSubdirs = (CheckBox) fragmentDialogBq.findViewById(R.id.checkBoxSubdirs);
                        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("follow_symlinks", checkBoxFollowSymlinks.isChecked());
                        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("include_subdirs", checkBoxIncludeSubdirs.isChecked());
                        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_autoupdatedirs", cb5.isChecked());

                        // Stored before any branch runs, so it is set even when the FTP-disabled
                        // warning stops the scan.
                        selectedPath = pathEditText.getText().toString();

                        // With no recursion and no symlinks, the single folder is added straight
                        // away, the locations are reloaded, and LOCATIONS_FOLDER_FINISHED is sent
                        // with value 1.
                        if (!checkBoxFollowSymlinks.isChecked() && !checkBoxIncludeSubdirs.isChecked())
                        {
                            EpgManager.getInstance((Context) getHostActivity()).addLocation(pathEditText.getText().toString());
                            EpgManager.getInstance((Context) getHostActivity()).reloadLocations(false);
                            EpgManager.getInstance((Context) getHostActivity()).notifyListeners("LOCATIONS_FOLDER_FINISHED", 1);
                        }
                        else
                        {
                            // When FTP is disabled, a subdirectory or symlink scan is not started;
                            // the user only sees the warning, and the preferences saved above
                            // remain changed.
                            if (PreferenceProfiles.getInstance(getActivity()).getBoolean("ftp_disabled", false))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance((Context) getHostActivity()).getDialogTheme());
                                builder.setTitle(R.string.ftp_recommended);
                                builder.setMessage(getResources().getText(R.string.folder_ftp_disabled));
                                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dlg, int sumthin)
                                    {
                                        dlg.dismiss();

                                    }
                                });

                                try
                                {
                                    builder.create().show();

                                }
                                catch (Exception ex)
                                {

                                }
                            }
                            else
                            {

                                // Listeners are told the search has started before the task is
                                // queued. The task gets the untrimmed text exactly as it was
                                // typed.
                                EpgManager.getInstance((Context) getHostActivity()).notifyListeners("LOCATIONS_DATA_SEARCH_STARTED", null);

                                TimerFlagAction task = new TimerFlagAction("Location Update FTP", Task.TaskPriority.NORMAL_BEFORE, false, pathEditText.getText().toString(), false);
                                TaskManager.getInstance(getHostActivity()).addTask(task);
                            }
                        }

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                }).create();

        return dialog;
    }

}
