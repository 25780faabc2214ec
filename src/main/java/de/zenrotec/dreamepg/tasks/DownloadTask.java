/*
 * Task that holds the parameters of a download (file name, target directory, URL, size and URI)
 * for other code to read. Its execute does nothing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

public final class DownloadTask extends Task {
    private final String fileName;
    private final Uri uri;
    private String path;
    private String url;
    private long size;

    public DownloadTask(final String name, final TaskPriority priority, final String fileName, final String path, final String url, final long size, final Uri uri) {
        super(name, priority);
        this.fileName = fileName;
        // "Downloads" stands for the public downloads directory
        this.path = "Downloads".equals(path) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() : path;

        // The directory gets a trailing slash so fileName can be appended directly; for example,
        // "/mnt/media" becomes "/mnt/media/". A null path stays null.
        if (this.path != null && !this.path.endsWith("/")) {
            this.path = this.path + "/";
        }

        this.url = url;
        this.size = size;
        this.uri = uri;
    }

    @Override
    public final void execute(final Activity src) {
    }

    public final String getUrl() {
        return this.url;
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

    public final Uri getUri() {
        return this.uri;
    }
}
