/*
 * Reports the outcome of starting a stream for a channel. It shows an error on failure, notifies
 * listeners with the channel, and may toast the programme now playing. The event is fixed in the
 * constructor, either passed in or looked up as the channel's current event.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.widget.Toast;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

public final class StreamPlayingTask extends Task {
	private final Service2 channel;
	private EpgEvent event;

	/**
	 * The short form passes null for both event and activity. The lookup then receives a null
	 * activity for EpgManager.getInstance and an empty no-details text.
	 */
	public StreamPlayingTask(String name, TaskPriority priority, Service2 channel, boolean shown, boolean showToast) {
		this(name, priority, channel, shown, showToast, null, null);
	}

	public StreamPlayingTask(String name, TaskPriority priority, Service2 channel, boolean shown, boolean showToast, EpgEvent event, Activity Activity) {
		super(name, priority);
		this.channel = channel;
		this.shown = shown;
		this.showToast = showToast;
		if (event != null) {
			this.event = event;
		} else {
			// With neither an event nor a channel, the event stays null and execute never toasts.
			if (channel != null) {
				this.event = EpgManager.getInstance(Activity).database.getNowPlayingEvent(channel.getServiceRef(), channel.serviceName2, Activity != null ? Activity.getString(R.string.no_details) : "");
			}
		}

	}

	public final Service2 getChannel() {
		return this.channel;
	}

	@Override
	public final void execute(Activity Activity) {
		if (!this.success) {
			EpgManager.getInstance(Activity).showMessage(Activity, Activity.getString(R.string.stream_failed), DeviceClient.getInstance().resultMessage, true);
		}
		EpgManager.getInstance(Activity).notifyListeners("CONTROL_STREAM_FINISHED", this.channel);
		// The own-player check is true when the streaming_app preference equals either of the two
		// listed player package names. Its default, the empty string, matches neither.
		boolean isOwnPlayer = "de.zenrotec.dreamepg.player".equals(PreferenceProfiles.getInstance(Activity).getString("streaming_app", "")) || "de.zenrotec.dreamepg.player.amazon".equals(PreferenceProfiles.getInstance(Activity).getString("streaming_app", ""));
		if (this.showToast && this.event != null && !this.event.flagged) {
			// A null name or the five-asterisk name is skipped in the same way.
			if (this.event.getName() != null && !this.event.getName().equals("*****")) {
				// The toast appears only when isDreamPlayer and isAndroidTv are both false and the
				// own player is not selected. It calls Toast directly, so the snackbar path of
				// showToast is not used here.
				if (!EpgManager.getInstance(Activity).isDreamPlayer() && !isOwnPlayer && !EpgManager.getInstance(Activity).isAndroidTv()) {
					Toast toast = Toast.makeText(Activity, Activity.getString(R.string.now_playing_string) + ": " + this.event.getName(), Toast.LENGTH_LONG);
					try {
						toast.show();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	private boolean shown;
	private boolean showToast;

	public final boolean isShown() {
		return this.shown;
	}

	public final EpgEvent getEvent() {
		return this.event;
	}
}
