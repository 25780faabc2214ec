/*
 * Task that pairs a key and a URL with an activity and, optionally, a local file. It only holds
 * data and defines no execute of its own.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import java.io.File;

public final class FileTask extends Task {
    File file;
    final String key;
    final String url;
    private final Activity activity;

    public FileTask(final String name, final TaskPriority priority, final String key, final String url, final Activity src) {
        super(name, priority);
        this.key = key;
        this.url = url;
        this.activity = src;
    }

    /**
     * Use this form when the file is already known. The other constructor leaves file null.
     */
    public FileTask(final String name, final TaskPriority priority, final String key, final String url, final Activity src, final File file) {
        super(name, priority);
        this.key = key;
        this.url = url;
        this.file = file;
        this.activity = src;
    }

    public final Activity getActivity() {
        return this.activity;
    }
}
