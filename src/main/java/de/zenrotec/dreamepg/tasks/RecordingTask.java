/*
 * Task holding a recording's file name, directory, title, size and notification builder for other
 * code to read. Its execute does nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.support.v4.app.NotificationCompat;

public final class RecordingTask extends Task {
    private final String fileName;
    private String path;
    private String title;
    private long size;
    private NotificationCompat.Builder notification;

    public RecordingTask(final String name, final TaskPriority priority, final String fileName, final String path, final String title, final long size,
                         final NotificationCompat.Builder notification) {
        super(name, priority);
        this.fileName = fileName;
        this.path = path;

        // Unlike DownloadTask, there is no "Downloads" mapping here; the path only gets a trailing
        // slash. For example, "/hdd/movie" becomes "/hdd/movie/". A null path stays null.
        if (this.path != null && !this.path.endsWith("/")) {
            this.path = this.path + "/";
        }

        this.title = title;
        this.size = size;
        this.notification = notification;
    }

    @Override
    public final void execute(final Activity src) {
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final String getPath() {
        return this.path;
    }

    public final long getSize() {
        return this.size;
    }
}
