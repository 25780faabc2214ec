/*
 * Asks for a custom download folder and saves the text as custom_download_path. If sourcePath is
 * not empty and the folder is writable, it queues a background download of the last path segment
 * of sourcePath. Otherwise it shows an error naming the app's Android/data directory. Before OK is
 * pressed the caller must set the public fields sourcePath (non-null), activity2, downloadFolder
 * and fileSize.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.tasks.DownloadTask;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.Task.TaskPriority;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

public final class CustomFolderDialog extends BaseDialogFragment {

    public String sourcePath;
    public MainActivity activity2;
    public String downloadFolder;
    public Long fileSize;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_customfolder, null);
        final EditText editText = (EditText) view.findViewById(R.id.editTextNewName);
        // Prefilled with the last saved path, or left empty if none has been saved.
        editText.setText(PreferenceProfiles.getInstance().getString("custom_download_path", ""));

        return new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.custom_folder_name)
                .setView(view).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = editText.getText().toString();

                        // Saved before the writability check, so a rejected path is still offered
                        // the next time.
                        PreferenceProfiles.getInstance().putString("custom_download_path", value);
                        // With an empty sourcePath the value is only saved and nothing is queued.
                        if (sourcePath.length() > 0) {
                            String fileName = sourcePath;
                            // Keeps the text after the last slash, e.g. "/hdd/movie/a.ts" gives
                            // pos 10 and "a.ts"; with no slash the whole string is used, and a
                            // trailing slash gives an empty name.
                            if (sourcePath.contains("/")) {
                                int pos = sourcePath.lastIndexOf("/");
                                fileName = sourcePath.substring(pos + 1);
                            }
                            // Lookups here go through activity2, so that field must be set.
                            if (EpgManager.getInstance(activity2).checkFolderWritable(value))
                                // Create task
                                TaskManager.getInstance(activity2).addTask(new DownloadTask("Download " + fileName, TaskPriority.BACKGROUND, fileName, value,
                                        downloadFolder, fileSize, null));
                            else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity2, EpgManager.getInstance(getHostActivity()).getDialogTheme());
                                alertDialog.setTitle(R.string.folder_access_error_title);
                                // MessageFormat fills the message's first placeholder with
                                // "Android/data/" followed by the package name.
                                alertDialog.setMessage(MessageFormat.format(getString(R.string.folder_access_error_msg),
                                        "Android/data/" + getHostActivity().getApplication().getPackageName()));
                                alertDialog.setNegativeButton(R.string.close, null);
                                AlertDialog a = alertDialog.create();
                                // A failure to show the error dialog is swallowed.
                                try {
                                    a.show();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
    }
}
