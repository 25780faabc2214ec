/*
 * Runs one download per start intent on the IntentService worker thread, which handles the queued
 * intents one at a time. The intent extras give the target file and the notification id. The
 * service posts an in-progress notification and lets FileDownloader write the file, updating that
 * same notification as it goes. At the end it replaces the notification with a success or failure
 * entry. A subclass can change the activity the notification opens by overriding
 * getMainActivityClass.
 */
package de.zenrotec.dreamepg;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import de.zenrotec.dvbc.player.R;

/**
 * Downloads the file named by the start intent (extras URI, DIRECTORY, FILENAME, SIZE, ID, as
 * TaskManager puts them) into DIRECTORY and shows the progress in notification ID; tapping the
 * notification opens the main activity.
 */
public class BaseDownloadService extends IntentService {

    public BaseDownloadService() {
        super("DownloadService");
    }

    protected Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URI");
        String directory = intent.getStringExtra("DIRECTORY");
        String fileName = intent.getStringExtra("FILENAME");
        long size = 0;
        int id = 0;
        // ID and SIZE arrive as strings and ID is parsed first. If ID is missing or not a number,
        // both values stay 0. If only SIZE fails, the id is kept. A size of 0 makes FileDownloader
        // use the server's length instead.
        try {
            id = Integer.parseInt(intent.getStringExtra("ID"));
            size = Long.parseLong(intent.getStringExtra("SIZE"));
        } catch (Exception e) {
        }

        String shownName = fileName;
        // Shows only the last path part, e.g. "movies/a.ts" becomes "a.ts".
        if (shownName != null && shownName.contains("/")) {
            shownName = shownName.substring(shownName.lastIndexOf("/") + 1);
        }

        Intent resultIntent = new Intent(this, getMainActivityClass());
        resultIntent.setAction("DOWNLOAD");
        resultIntent.putExtra("DOWNLOAD", true);
        resultIntent.putExtra("ID", id);
        // The notification id doubles as the request code, so each download gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(getString(R.string.downloading_file)).setContentText(shownName).setSmallIcon(R.drawable.ic_save_white_24dp);
        builder.setContentIntent(contentIntent);
        builder.setProgress(100, 0, false);
        notificationManager.notify(id, builder.build());

        boolean success = FileDownloader.download(this, url, directory, fileName, builder, notificationManager, id, size, null);

        // The final state replaces the progress bar and can be swiped away.
        String title = getString(R.string.download_ok_title) + ": " + shownName;
        if (!success) {
            title = getString(R.string.download_failed_title) + ": " + shownName + " - " + FileDownloader.lastError;
        }
        // A 0/0 progress call removes the bar from the notification.
        builder.setProgress(0, 0, false);
        builder.setContentTitle(title).setContentText(shownName);
        builder.setSmallIcon(success ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp);
        builder.setAutoCancel(true);
        notificationManager.notify(id, builder.build());
    }
}
