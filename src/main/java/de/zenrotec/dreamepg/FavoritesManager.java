/*
 * Keeps one shared object that reads, caches and edits the services of the bouquet whose reference
 * is "Favoriten". It also gathers EPG events for one service by briefly playing that service's
 * stream. getFavorites caches a list of names. addFavorite and removeFavorite edit the stored
 * bouquets, save them and call invalidate, so the next read rebuilds both that cache and
 * EpgManager's bouquets.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.TaskManager2;
import de.zenrotec.player.VlcOptions;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public final class FavoritesManager {
	private static FavoritesManager instance = null;
	public Context context;
	private Activity activity;

	private FavoritesManager(Context context) {
		if (context != null) {
			this.context = context;
			if (context instanceof MainActivity)
				activity = (Activity) context;
		}
	}

	/**
	 * The first call creates the instance. Later calls only replace activity when given a
	 * MainActivityPlayer, and only set context if it is still null.
	 */
	public static FavoritesManager getInstance(Context context) {
		if (instance == null)
			instance = new FavoritesManager(context);

		if (context instanceof MainActivityPlayer)
			instance.activity = (MainActivityPlayer) context;

		if (instance.context == null)
			instance.context = context;

		return instance;
	}

	/**
	 * Plays the service's RTSP stream on a private LibVLC with video decoding off while
	 * extractLogCat runs. The finally block then stops and releases the player, media and library
	 * whatever happened. With activeOnly set, a service already in retrievedServices is skipped.
	 * Every path returns false.
	 */
	public final boolean updateEventList(String actionBarTitle, Service2 service, boolean activeOnly) {
		EpgManager.logDebug("Singleton: Start updating eventlist for " + actionBarTitle);

		if (PreferenceProfiles.getInstance() == null)
			EpgManager.logDebug("Null");

		EpgUpdater updater = EpgUpdater.getInstance(context);
		updater.stopRequested = false;
		if (activeOnly && updater.retrievedServices.contains(service.serviceName2)) {
			EpgManager.logDebug("Skipping service because already retrieved " + service.serviceName2);
		} else {
			if (activeOnly)
				EpgManager.logDebug("Get active event for service " + service.serviceName2);
			else
				EpgManager.logDebug("Get eventlist for service " + service.serviceName2);

			LibVLC vlc = new LibVLC(updater.context, VlcOptions.demuxOptions());
			MediaPlayer player = new MediaPlayer(vlc);
			Media m = new Media(vlc, Uri.parse(EpgManager.getInstance(updater.context).buildRtspUrl(service.getServiceRef())));
			VlcOptions.disableVideoDecoding(m);
			player.setMedia(m);
			player.play();

			try {
				updater.cancelledServiceNames.clear();
				updater.pendingServices.clear();
				updater.extractLogCat(service, activeOnly, 15);
			} catch (Exception ex) {
				EpgManager.logError("Exception in updateEventListForService", ex);
			} finally {
				player.stop();
				m.release();
				player.release();
				vlc.release();
				EpgManager.logDebug("Finished getting eventlist for service " + service.serviceName2);
			}
		}

		return false;
	}

	public final boolean isFavorite(String serviceName) {
		for (String favorite : getFavorites()) {
			if (favorite.equals(serviceName))
				return true;
		}

		return false;
	}

	public List<String> favorites = null;

	/**
	 * Built once from the playable services of every Favoriten bouquet, in bouquet order. The list
	 * stays cached, possibly empty, until invalidate sets it to null.
	 */
	public final List<String> getFavorites() {
		if (favorites == null) {

			favorites = new ArrayList<String>();

			for (Bouquet bouquet : EpgManager.getInstance(context).getBouquets()) {
				if ("Favoriten".equals(bouquet.reference)) {
					for (Service2 item : bouquet.playable) {
						favorites.add(item.serviceName2);
					}
				}
			}
		}

		return favorites;
	}

	public final void invalidate() {
		EpgManager.getInstance(activity).clearBouquets();
		favorites = null;
	}

	/**
	 * Removes only the first exact-name match in each Favoriten bouquet. The break also stops the
	 * index loop before removal shifts the later entries. Listeners are notified after the save
	 * and the cache reset.
	 */
	public final void removeFavorite(String serviceName) {
		List<Bouquet> bouquets = EpgManager.getInstance(context).database.getBouquets(0);
		for (Bouquet bouquet : bouquets) {
			if ("Favoriten".equals(bouquet.reference)) {
				List<Service2> services = bouquet.all;
				for (int t = 0; t < services.size(); t++) {
					if (services.get(t).serviceName2.equals(serviceName)) {
						services.remove(t);
						break;
					}
				}
			}
		}

		EpgManager.getInstance(context).database.saveBouquets(bouquets, 0);
		invalidate();
		EpgManager.getInstance(context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
	}

	public final void addFavorite(String serviceName, int position) {

		// A position past the end of any shown list always appends.
		if (position == -1)
			position = Integer.MAX_VALUE;

		List<Bouquet> bouquets = EpgManager.getInstance(context).database.getBouquets(0);
		for (Bouquet bouquet : bouquets) {
			if ("Favoriten".equals(bouquet.reference)) {
				Service2 service = EpgManager.getInstance(context).findServiceByName(serviceName);
				if (service == null)
					continue;

				// For example, with three entries, position 1 inserts before the second entry and
				// moves it to index 2, while position 5 appends at index 3.
				if (position >= bouquet.all.size())
					bouquet.all.add(service);
				else
					bouquet.all.add(position, service);

				TaskManager2.getInstance(activity).cancelAll();
				EpgUpdater.getInstance(activity).stopRequested = true;
				EpgManager.getInstance(context).database.deleteEventsForService(service);
				EpgManager.logDebug("Added service to favorites " + service.serviceName2);
			}
		}
		EpgManager.getInstance(context).database.saveBouquets(bouquets, 0);

		invalidate();
	}
}
