/*
 * Describes either a numeric power command or a packet addressed by MAC and broadcast address.
 * After running, it shows a toast naming which kind was sent on success, then notifies listeners
 * in every case.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

public final class PowerCommandTask extends Task {
	/**
	 * The MAC constructor leaves command at 0, so its finish notification carries 0.
	 */
	private int command = 0;
	private String mac;
	private String broadcast;

	public PowerCommandTask(String name, TaskPriority priority, int command) {
		super(name, priority);
		this.command = command;
	}

	public PowerCommandTask(String name, TaskPriority priority, String mac, String broadcast) {
		super(name, priority);
		this.mac = mac;
		this.broadcast = broadcast;
	}

	public final int getCommand() {
		return this.command;
	}public final String getMac() {
		return this.mac;
	}public final String getBroadcast() {
		return this.broadcast;
	}

	@Override
	public final void execute(Activity Activity) {
		if (this.success) {
			// A non-empty mac selects the wol_send message, and otherwise the power command
			// message is shown.
			if (this.mac != null && this.mac.length() > 0) {
				showToast(Activity, Activity.getString(R.string.wol_send), -1);
			} else {
				showToast(Activity, Activity.getString(R.string.power_command_send), -1);
			}
		}
		// Listeners are notified whether or not the command succeeded.
		EpgManager.getInstance(Activity).notifyListeners("POWER_TASK_FINISHED", this.command);
	}
}
