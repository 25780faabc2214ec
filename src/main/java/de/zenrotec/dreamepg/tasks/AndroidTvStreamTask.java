/*
 * Carries the channel, stream URL, tuner string and programme event for a stream sent to Android
 * TV. On execute it reports the outcome: it shows a failure message when success is false, then
 * notifies listeners for the channel and may toast what is now playing.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

public final class AndroidTvStreamTask extends Task {

	private final Service2 channel;
	private final EpgEvent event;

	public final Service2 getChannel() {
		return this.channel;
	}

	/**
	 * This field is private and set to true only in the constructor, so the toast depends only on
	 * the event that is looked up.
	 */
	private boolean showNowPlaying;

	public AndroidTvStreamTask(String name, TaskPriority priority, Service2 channel, String url, String tuner, EpgEvent event) {
		super(name, priority);
		this.channel = channel;
		this.showNowPlaying = true;
		// The URL is kept as the reference and the tuner string as the title, and getReference and
		// getTitle return them.
		this.reference = url;
		this.title = tuner;
		this.event = event;
	}

	@Override
	public final void execute(Activity Activity) {
		if (!this.success) {
			EpgManager.getInstance(Activity).showMessage(Activity, Activity.getString(R.string.stream_androidtv_failed_title), Activity.getString(R.string.stream_androidtv_failed_msg), true);
		}
		// Without a channel, the notification and toast are skipped, but the failure message above
		// still appears.
		if (this.channel != null) {
			EpgManager.getInstance(Activity).notifyListeners("CONTROL_STREAM_ANDROIDTV_FINISHED", this.channel);
			// Looks up the event airing now by service reference and service name, passing the
			// localized no-details text. A null result or a flagged event suppresses the toast.
			EpgEvent nextEvent = EpgManager.getInstance(Activity).database.getNowPlayingEvent(this.channel.getServiceRef(), this.channel.serviceName2, Activity.getString(R.string.no_details));
			if (this.showNowPlaying && nextEvent != null && !nextEvent.flagged) {
				showToast(Activity, Activity.getString(R.string.now_playing_androidtv) + ": " + nextEvent.getName(), -1);
			}
		}
	}

	private final String reference;
	private final String title;

	public final String getReference() {
		return this.reference;
	}

	public final String getTitle() {
		return this.title;
	}

	public final EpgEvent getEvent() {
		return this.event;
	}
}
