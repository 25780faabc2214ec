package de.zenrotec.dreamepg;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.CustomFolderDialog;
import de.zenrotec.dreamepg.tasks.DownloadTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;

/**
 * Positive-button handler of the download target dialog; the chosen index comes from
 * selectedDownloadOption, set by the list listener.
 */
final class MainActivity$62 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    final String[] urls;
    final String path;
    final long size;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Option 0 on Lollipop or later saves through a document picker, so path and size are kept
        // in statics for the picker result.
        if (this.urls != null && this.mainActivity.selectedDownloadOption == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainActivity.pendingDownloadPath = this.path;
            MainActivity.pendingDownloadSize = this.size;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity, EpgManager.getInstance(this.mainActivity).getDialogTheme());
            builder.setTitle(R.string.custom_downloadmanager);
            builder.setMessage(R.string.custom_downloadmanager_help);
            builder.setPositiveButton(R.string.ok, new MainActivity$64(this.mainActivity, this.path));
            final AlertDialog alertDialog = builder.create();

            // Show failures, such as the activity already finishing, are swallowed.
            try {
                alertDialog.show();
            } catch (final Exception ex) {
            }
        } else if (this.urls != null && this.urls.length - 1 == this.mainActivity.selectedDownloadOption) {
            final FragmentManager fm = this.mainActivity.getFragmentManager();
            final CustomFolderDialog editNameDialog = new CustomFolderDialog();
            try {
                editNameDialog.activity2 = this.mainActivity;
                editNameDialog.downloadFolder = MainActivity.pendingDownloadSource;
                editNameDialog.fileSize = this.size;
                editNameDialog.sourcePath = this.path;
                editNameDialog.show(fm, "fragment_folder_dialog");
            } catch (final Exception e5) {
            }
        } else if (this.urls != null && this.urls.length > this.mainActivity.selectedDownloadOption) {
            // Download
            String fileName2 = this.path;
            // Keeps only the last path segment, e.g. "/hdd/movie/a.ts" becomes "a.ts".
            if (fileName2.contains("/")) {
                fileName2 = fileName2.substring(fileName2.lastIndexOf("/") + 1);
            }

            if (EpgManager.getInstance(this.mainActivity).checkFolderWritable(this.urls[this.mainActivity.selectedDownloadOption])) {
                TaskManager.getInstance(this.mainActivity).addTask(new DownloadTask("Download " + fileName2, Task.TaskPriority.BACKGROUND, fileName2, this.urls[this.mainActivity.selectedDownloadOption], MainActivity.pendingDownloadSource,
                        this.size, null));
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity, EpgManager.getInstance(this.mainActivity).getDialogTheme());
                builder.setTitle(R.string.folder_access_error_title);
                // The message is filled with "Android/data/<package name>".
                builder.setMessage(MessageFormat.format(this.mainActivity.getString(R.string.folder_access_error_msg), "Android/data/" + this.mainActivity.getApplication().getPackageName()));
                builder.setNegativeButton(R.string.close, null);
                final AlertDialog alertDialog = builder.create();

                try {
                    alertDialog.show();
                } catch (final Exception ex) {
                }
            }
        }

    }

    MainActivity$62(MainActivity mainActivity,String[] urls,String path,long size){
        this.mainActivity=mainActivity;
        this.urls=urls;
        this.path=path;
        this.size=size;
    }

}
