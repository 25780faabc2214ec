/*
 * Shows progress for picon, cover and movie-location updates that EpgManager publishes as
 * property-change events. The constructor registers the dialog as a listener and dismiss
 * unregisters it, so every instance must be dismissed to stop receiving events. START events set
 * the maximum and COUNT events set the current progress, both from the event's Integer value.
 * Message text is posted to the UI thread through the host Activity, and message updates are
 * skipped when the context is not an Activity.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class PiconProgressDialog extends ProgressDialog implements PropertyChangeListener {

    /**
     * Stays null when the dialog was built from a non-Activity context; the max and progress
     * values still update, but the message text does not.
     */
    private Activity activity;

    public PiconProgressDialog(Context context, int style) {
        super(context, style);
        if (context instanceof Activity)
            this.activity = (Activity) context;
        // Registers for progress events until the dialog is dismissed.
        EpgManager.getInstance(context).addListener(this);
    }

    @Override
    public final void dismiss() {
        // Unregisters before the superclass dismiss, so no further progress events reach a closed
        // dialog.
        EpgManager.getInstance(getContext()).removeListener(this);
        super.dismiss();
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        if ("PROGRESS_PICON_START".equals(event.getPropertyName())) {
            // The new value is unboxed from Integer; a null value throws NullPointerException and
            // any other type throws ClassCastException.
            setMax((Integer) event.getNewValue());
            if (this.activity != null)
                this.activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // DeviceClient.lastResult and installedCount are
                                                    // read when the runnable runs on the UI thread, not
                                                    // when the event arrives, so the text shows their
                                                    // latest values.
                                                    setMessage(getContext().getResources().getString(R.string.updating_picons)
                                                            + "\n" + DeviceClient.lastResult + "\n" + getContext().getResources().getString(R.string.picons_found) +
                                                            " " + DeviceClient.installedCount);
                                                }
                                            }
                );
        } else if ("PROGRESS_COVER_START".equals(event.getPropertyName())) {
            setMax((Integer) event.getNewValue());
            if (this.activity != null)
                this.activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    setMessage(getContext().getResources().getString(R.string.updating_cover));
                                                }
                                            }
                );
        } else if ("PROGRESS_PICON_COUNT".equals(event.getPropertyName())) {
            setProgress((Integer) event.getNewValue());
            if (this.activity != null)
                this.activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    setMessage(getContext().getResources().getString(R.string.updating_picons)
                                                            + "\n" + DeviceClient.lastResult + "\n" + getContext().getResources().getString(R.string.picons_found) +
                                                            " " + DeviceClient.installedCount);
                                                }
                                            }
                );
        } else if ("PROGRESS_COVER_COUNT".equals(event.getPropertyName())) {
            // Only the bar moves here; the message keeps the cover text set by the cover START
            // event.
            setProgress((Integer) event.getNewValue());
        } else if ("PROGRESS_MOVIE_START".equals(event.getPropertyName())) {
            // Sets only the maximum; the locations message is first shown by the first movie COUNT
            // event.
            setMax((Integer) event.getNewValue());
        } else if ("PROGRESS_MOVIE_COUNT".equals(event.getPropertyName())) {
            setProgress((Integer) event.getNewValue());
            if (this.activity != null)
                this.activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    setMessage(getContext().getResources().getString(R.string.updating_locations));
                                                }
                                            }
                );
        }
    }
}
