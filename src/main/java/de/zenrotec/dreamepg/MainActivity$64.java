package de.zenrotec.dreamepg;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the system create-document picker for a video file, prefilled with the file name from the
 * path.
 */
final class MainActivity$64 implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    final String path;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("video/*");
        String fileName = this.path;
        // Drops the directories, e.g. "/hdd/movie/a.ts" becomes "a.ts".
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // Request code 43 identifies this picker's result in the activity.
        this.mainActivity.startActivityForResult(intent, 43);
    }

    MainActivity$64(MainActivity mainActivity,String path){
        this.mainActivity=mainActivity;

        this.path=path;

    }
}
