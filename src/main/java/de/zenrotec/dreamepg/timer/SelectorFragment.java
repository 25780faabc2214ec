/*
 * Base fragment for timer screens that lets the user pick a channel from a bouquet, switch
 * bouquets and choose a recording directory. Subclasses supply the current path and receive the
 * chosen channel through onServiceSelected. The channel picker's neutral button opens a bouquet
 * list, and choosing a bouquet reopens the channel picker for it, so the two dialogs can alternate
 * any number of times. A static helper turns a directory into a path relative to the movie
 * directory.
 */
package de.zenrotec.dreamepg.timer;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import de.zenrotec.dreamepg.adapters.BouquetAdapter;
import de.zenrotec.dreamepg.adapters.ChannelListAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.RecordingPathSelectDialog;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

public abstract class SelectorFragment extends DreamFragment {
	/**
	 * Normalizes slashes on both the movie directory and the path, removes the movie directory
	 * prefix through RecentPaths.stripPrefix, then drops a trailing slash. Null input skips every
	 * step and returns null.
	 */
	protected static String normalizePath(String path) {
        if (path != null) {
            final String dir = RecentPaths.normalizeSlash(EpgManager.getInstance(mainActivity).getMovieDir(true), true);
            path = RecentPaths.normalizeSlash(path, true);
            path = RecentPaths.stripPrefix(path, dir, null);
        }

        // Only one trailing slash is removed: "news/" becomes "news", while "/" becomes the empty
        // string.
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    /**
     * Directory that the recording path dialog preselects.
     */
    protected abstract String getCurrentPath();

    /**
     * Called with the channel the user tapped. If it throws, the exception is swallowed and the
     * dismiss after it is skipped, so the picker stays open.
     */
    protected abstract void onServiceSelected(Service2 service);

    public abstract void cleanTitle(String title);

    /**
     * Builds and shows a channel list for the given bouquet through ChannelListAdapter. Tapping a
     * row hands the item to onServiceSelected and then dismisses the list. The neutral button
     * opens the bouquet chooser, and the positive button, labelled cancel, only closes the dialog.
     */
    public final void showBouquetPicker(final Bouquet bouquet) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
        builder.setTitle(R.string.service2);

        final ChannelListAdapter adapter = new ChannelListAdapter(mainActivity, bouquet);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int witch) {
                // The adapter's items are cast to Service2, so it must hold only channel entries.
                Service2 service = (Service2) adapter.getItem(witch);

                try {
                    onServiceSelected(service);
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        builder.setNeutralButton(R.string.change_bouquet, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Captures the outer fragment so the nested listener can reopen the channel picker
                // on it.
                final SelectorFragment selector = SelectorFragment.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgManager
                        .getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.bouquets);

                final BouquetAdapter bouquetAdapter = new BouquetAdapter(getMainActivity());

                builder.setAdapter(bouquetAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int witch) {
                        Bouquet bouquet = (Bouquet) bouquetAdapter.getItem(witch);

                        try {
                            // The chosen bouquet opens a new channel picker before this bouquet
                            // list is dismissed. The first channel dialog was already closed by
                            // its neutral button, since AlertDialog buttons dismiss by default.
                            selector.showBouquetPicker(bouquet);
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                builder.setPositiveButton(R.string.cancel, null);

                AlertDialog alert = builder.create();
                try {
                    // Any exception from show is swallowed, so no dialog appears and nothing is
                    // reported.
                    alert.show();
                } catch (Exception e) {
                }
            }
        });

        builder.setPositiveButton(R.string.cancel, null);

        AlertDialog alert = builder.create();
        try {
            // As with the bouquet list, a failure to show is silently ignored.
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Looks up a view in the fragment's content view. The cast throws if the id refers to a view
     * that is not a TextView.
     */
    public TextView findTextView(int resourceId) {
        return (TextView) getContentView().findViewById(resourceId);
    }

    /**
     * Opens RecordingPathSelectDialog with this fragment as its location controller and
     * getCurrentPath as the preselected location. Its fields are set before show, so they are in
     * place when the dialog is displayed.
     */
    public final void showRecordingPathDialog() {
        FragmentManager fm = getFragmentManager();
        RecordingPathSelectDialog recordingPathDialog = new RecordingPathSelectDialog();
        recordingPathDialog.activity = mainActivity;
        recordingPathDialog.locationController = this;

        recordingPathDialog.selectedLocation = getCurrentPath();

        try {
            recordingPathDialog.show(fm, "fragment_recordingpath_dialog");
        } catch (Exception e) {
        }

    }
}
