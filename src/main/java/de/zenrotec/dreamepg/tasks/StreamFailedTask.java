/*
 * Carries the service name, URL, event and retry flag of a stream that could not start. On
 * execute, when success is false, it shows the device client's last result message, then notifies
 * CONTROL_STREAM_FINISHED with a null payload.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

public final class StreamFailedTask extends Task {
	private final String serviceName;

	public final String getServiceName() {
		return this.serviceName;
	}

	public StreamFailedTask(String name, TaskPriority priority, String serviceName, boolean retry, String url, EpgEvent event) {
		super(name, priority);
		this.serviceName = serviceName;
		this.retry = retry;
		this.url = url;
		this.event = event;
	}

	@Override
	public final void execute(Activity Activity) {
		if (!this.success) {
			// The body comes from DeviceClient's shared resultMessage, not from this task's
			// message field.
			EpgManager.getInstance(Activity).showMessage(Activity, Activity.getString(R.string.stream_failed), DeviceClient.getInstance().resultMessage, true);
		}
		EpgManager.getInstance(Activity).notifyListeners("CONTROL_STREAM_FINISHED", null);
	}

	private boolean retry;

	public final boolean isRetry() {
		return this.retry;
	}

	private String url;

	public final String getUrl() {
		return this.url;
	}

	private final EpgEvent event;

	public final EpgEvent getEvent() {
		return this.event;
	}
}
