/*
 * Runs the scheduled automatic update. onReceive remembers the active profile, switches to profile
 * 0, takes a wake lock and starts UpdateTask. The task queries the device through DeviceClient on
 * a worker thread, recording whether it is in standby and reachable at the internal host. Then, on
 * the main thread, it restarts the background service (player or regular variant) with those
 * results and the profile ids as extras.
 */
package de.zenrotec.dreamepg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Set by each onReceive and read later by UpdateTask when it builds the service intent.
	 */
	Context context;
	String profileBefore;

	final class UpdateTask extends AsyncTask {
		/**
		 * Written by doConnectionCheck on the worker thread and read in onPostExecute, which
		 * AsyncTask runs only after doInBackground has finished.
		 */
		private boolean connected;
		private boolean standby;
		private AlarmReceiver receiver;

		public UpdateTask(AlarmReceiver p_receiver) {
			receiver = p_receiver;
		}

		@Override
		protected final Object doInBackground(final Object... args) {
			return doConnectionCheck();
		}

		@Override
		protected final void onPostExecute(final Object result) {
			AlarmReceiver r = receiver;
			boolean connected = this.connected;
			boolean standby = this.standby;

			try {
				EpgManager.logDebug("Starting service BackgroundService from AlarmReceiver");
				Intent i = new Intent(r.context, EpgManager.isDreamPlayer() ? BackgroundServicePlayer.class : BackgroundService.class);
				i.putExtra("AUTO_UPDATE", "true");

				// PROFILE_BEFORE is the profile that was active before onReceive set profile 0.
				i.putExtra("PROFILE_BEFORE", r.profileBefore);
				EpgManager.logDebug("AlarmReceiver isConnected: " + connected);
				i.putExtra("CONNECTED", connected);
				i.putExtra("STANDBY", standby);

				// Profile 0 is set again just before the service starts, so it is the one reported
				// in PROFILE_USED.
				PreferenceProfiles.getInstance(r.context).setActiveProfileId(0);
				PreferenceProfiles.getInstance(r.context).hideActiveMarker = false;

				EpgManager.logDebug("Active profile used: " + PreferenceProfiles.getInstance(r.context).activeProfile);
				i.putExtra("PROFILE_USED", PreferenceProfiles.getInstance(r.context).activeProfile + "");

				// Make shure we start a new service
				r.context.stopService(new Intent(r.context, EpgManager.isDreamPlayer() ? BackgroundServicePlayer.class : BackgroundService.class));
				r.context.startService(i);
			} catch (Exception se) {
				EpgManager.logDebug("ERROR: Alarmreceiver " + se.getMessage());
			}
		}

		private Boolean doConnectionCheck() {
			EpgManager.logDebug("Checking network connection");
			boolean receivedInfo = DeviceClient.getInstance().fetchDeviceInfo() != null;

			if (!receivedInfo) {
				EpgManager.logDebug("No device info..");
				// Without device info the check waits 5 seconds before probing standby and
				// reachability.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			} else {
				EpgManager.logDebug("Got device info..");
			}

			standby = DeviceClient.getInstance().isInStandby();
			connected = DeviceClient.getInstance().isReachableInternal(PreferenceProfiles.getInstance().getString("edittext_host_internal", ""));
			// The results travel through the standby and connected fields, not through the return
			// value.
			return null;
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		EpgManager.getInstance(context);
		EpgManager.logDebug("Alarmreceiver starting");

		PreferenceProfiles.getInstance(context);
		profileBefore = PreferenceProfiles.getInstance(context).activeProfile + "";

		// Use the first profile for the update
		PreferenceProfiles.getInstance(context).setActiveProfileId(0);
		PreferenceProfiles.getInstance(context).hideActiveMarker = false;
		EpgManager.getInstance(context).acquireWakeLock(context, true);

		new UpdateTask(this).execute(new String[0]);
	}
}
