/*
 * Shows details of the current receiver connection: when the view is created the fragment
 * registers with EpgManager, fills the view from DeviceClient's current connection and queues a
 * "DeviceInfo" task with TaskManager. When a DEVICE_INFO_AVAILABLE event arrives, the view is
 * filled again on the UI thread and REFRESH_FINISHED is broadcast to the other listeners. Resuming
 * the fragment or a skipped update queues the same task again. The listener is added in
 * onCreateView and removed in onDestroyView, so it stays registered for as long as the view
 * exists.
 */
package de.zenrotec.dreamepg.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.KeyValue;
import de.zenrotec.dreamepg.model.NetworkEntry;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.StorageInfo;
import de.zenrotec.dreamepg.tasks.BasicTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoFragment extends DreamFragment implements PropertyChangeListener {
	private View infoView = null;
	/**
	 * One-based bouquet position, static so it is shared by every instance of this fragment.
	 */
	public static int selectedIndex = 1;

	public boolean refreshing = false;
	public boolean hasOfflineData = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		EpgManager.getInstance(mainActivity).addListener(this);

		infoView = inflater.inflate(R.layout.fragment_control_info, container, false);

		// The view is filled straight away from whatever connection already exists, so the offline
		// text or the earlier data is visible before the queued task answers.
		showDeviceInfo(infoView);
		TaskManager.getInstance(mainActivity).addTask(new BasicTask("DeviceInfo", Task.TaskPriority.NORMAL));

		return infoView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final Bouquet getBouquet() {

		// The stored index is one-based; if it is beyond the list the first bouquet is used, e.g.
		// with selectedIndex 3 and two bouquets, 2 > 2 is false, so bouquets.get(0) is returned. A
		// null or empty list gives null.
		List<Bouquet> bouquets = EpgManager.getInstance(mainActivity).getBouquets();

		if (bouquets != null) {
			if (bouquets.size() > selectedIndex - 1)
				return bouquets.get(selectedIndex - 1);
			else if (bouquets.size() > 0)
				return bouquets.get(0);
		}

		return null;
	}

	/**
	 * This screen lists no EPG events, so it returns an empty list and no current event.
	 */
	@Override public final List<EpgEvent> getEvents() {
		return new ArrayList<>();
	}

	@Override public final EpgEvent getEvent() {
		return null;
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_info);
	}

	@Override
    public final void onUpdateSkipped() {

        // Queues the same task as onCreateView, so the device data is fetched again.
        TaskManager.getInstance(mainActivity).addTask(new BasicTask("DeviceInfo", Task.TaskPriority.NORMAL));
	}

	@Override
	public final void onActionDone() {
	}

	@Override
	public void onDestroyView() {
		EpgManager.getInstance(mainActivity).removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Static and given the view as a parameter so the listener callback can call it too; a null
	 * view, or a layout without the offline label or the scroll view, leaves everything unchanged.
	 */
	public static void showDeviceInfo(final View infoView) {

		if (infoView != null) {
			Receiver info = DeviceClient.getInstance().connection;

			TextView tvOffline = (TextView) infoView.findViewById(R.id.textViewOffline);
			ScrollView scrollViewDeviceInfo = (ScrollView) infoView.findViewById(R.id.scrollViewDeviceInfo);

			if (tvOffline != null && scrollViewDeviceInfo != null) {
				// With no connection only the offline text is shown and the details are hidden.
				if (info == null) {
					tvOffline.setVisibility(View.VISIBLE);
					scrollViewDeviceInfo.setVisibility(View.GONE);
				} else {
					tvOffline.setVisibility(View.GONE);
					scrollViewDeviceInfo.setVisibility(View.VISIBLE);

					((TextView) infoView.findViewById(R.id.textViewE2Version)).setText(info.hostname);
					((TextView) infoView.findViewById(R.id.textViewImageVersion)).setText(info.model);
					((TextView) infoView.findViewById(R.id.textViewModel)).setText(info.mac);
					((TextView) infoView.findViewById(R.id.textViewWebIfVersion)).setText(info.firmware);

					// Each block is a count line followed by one line per entry, e.g. two packages
					// give the count text, "2", then one "key value" line for each package.
					String tunerText = mainActivity.getString(R.string.count) + info.packages.size() + "\n";
					for (KeyValue tuner : info.packages)
						tunerText += tuner.key + " " + tuner.value + "\n";
					((TextView) infoView.findViewById(R.id.textViewTuner)).setText(tunerText);

					String hddText = mainActivity.getString(R.string.count_hdd) + info.volumes.size() + "\n";
					for (StorageInfo hdd : info.volumes)
						hddText += hdd.mountPoint + " " + hdd.device + " " + mainActivity.getString(R.string.free_space) + hdd.sizeText + "\n";
					((TextView) infoView.findViewById(R.id.textViewHDD)).setText(hddText);

					String netText = mainActivity.getString(R.string.count_net) + info.getActiveInterfaces().size() + "\n";
					for (NetworkEntry credit : info.getActiveInterfaces())
						netText += credit.name + " IP: " + credit.address + " (" + credit.mac + ") MAC: " + credit.type + "\n";
					((TextView) infoView.findViewById(R.id.textViewNetwork)).setText(netText);
				}

			}
		}
	}

	@Override
	public final View getContentView() {
		return infoView;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("DEVICE_INFO_AVAILABLE".equals(event.getPropertyName())) {
			// Property changes may arrive off the UI thread, so the view update is posted to it.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDeviceInfo(infoView);
					// Other listeners are told the refresh is done, with this class's toString as
					// the value.
					EpgManager.getInstance(getMainActivity()).notifyListeners("REFRESH_FINISHED", DeviceInfoFragment.class.toString());
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume requests fresh device data.
		onUpdateSkipped();
	}
}
