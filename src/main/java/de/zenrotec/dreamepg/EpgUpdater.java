/*
 * Builds channel bouquets from M3U playlists on a streaming host and collects EPG events by
 * reading logcat output while a player logs programme data. updateBouquets fetches three playlists
 * through parsePlaylist and readLines, derives a favourites list and saves everything to the
 * database. startEpgUpdate starts a thread running extractLogCat, which turns log lines into
 * events with parseEvent and passes them to saveEvents; saveEvents stores them and notifies
 * EpgManager listeners, this updater among them, so propertyChange records the names.
 * pendingServices and cancelledServiceNames are shared across these threads so that a newer update
 * stops older ones.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EpgUpdater implements PropertyChangeListener
{
	/**
	 * Shared ChannelNames registry that maps service numbers to names; used to resolve the service
	 * ref being watched and to find equivalent services when saving.
	 */
	private ChannelNames	  serviceRegistry;
	/**
	 * Created by the first getInstance call; the context passed in later calls is ignored.
	 */
	private static EpgUpdater instance          = null;
	/**
	 * Names of services reported through SERVICE_EPG_RETRIEVED; saveEvents checks it so an
	 * equivalent service that was already retrieved is not written again.
	 */
	public final CopyOnWriteArrayList<String> retrievedServices = new CopyOnWriteArrayList<String>();
	final Context	  context;
	/**
	 * One flag shared by every run; it is reset to false when a worker thread starts and again in
	 * extractLogCat's finally block.
	 */
	boolean	          stopRequested	  = false;
	/**
	 * May hold the same name more than once; extractLogCat removes every copy at once with
	 * removeAll.
	 */
	List<String>	  cancelledServiceNames	= new CopyOnWriteArrayList<String>();
	/**
	 * Holds one entry per started run that has not finished, so a name can appear twice if the
	 * same service is started again.
	 */
	List<String>	  pendingServices	= new CopyOnWriteArrayList<String>();

	private EpgUpdater(Context context)
	{
		this.context = context;
		// Registering here means the SERVICE_EPG_RETRIEVED notifications fired by saveEvents come
		// back to propertyChange.
		EpgManager.getInstance(context).addListener(this);
		if (ChannelNames.instance == null) ChannelNames.instance = new ChannelNames(context);
		serviceRegistry = ChannelNames.instance;

	}

	public static EpgUpdater getInstance(Context context)
	{
		if (instance == null) instance = new EpgUpdater(context);
		return instance;
	}

	/**
	 * Update bouquets from the streaming URL
	 */
	public final void updateBouquets(Activity activity)
	{
		// Step 1: Fetch bouquets from streaming host
		EpgManager.logDebug("Start updating bouquets and channels...");
		PreferenceProfiles pp = PreferenceProfiles.getInstance(activity);
		// The host is prefixed to each playlist path, so it must hold only host and optional port.
		String host = pp.getString("edittext_host_internal", "");
		List<Bouquet> bouquets = new ArrayList<Bouquet>();

		Bouquet b = new Bouquet(500);
		b.setName("HD");
		b.reference = "HD";
		// parsePlaylist catches its own errors, so a failed fetch gives an empty bouquet instead
		// of aborting the update.
		b.setServices(parsePlaylist("http://" + host + "/dvb/m3u/tvhd.m3u"));
		bouquets.add(b);

		b = new Bouquet(500);
		b.setName("SD");
		b.reference = "SD";
		b.setServices(parsePlaylist("http://" + host + "/dvb/m3u/tvsd.m3u"));
		bouquets.add(b);

		b = new Bouquet(500);
		b.setName("Radio");
		b.reference = "Radio";
		b.setServices(parsePlaylist("http://" + host + "/dvb/m3u/radio.m3u"));
		bouquets.add(b);

		// Step 2: Logic to select services for "Favoriten"
		List<Service2> favoritenServices = selectPreferredServices(bouquets);

		// Step 3: Add "Favoriten" as first bouquet
		Bouquet bouquetFavoritens = new Bouquet(500);
		bouquetFavoritens.setName(context.getString(R.string.favorites));
		bouquetFavoritens.reference = "Favoriten";
		bouquetFavoritens.setServices(favoritenServices);
		bouquets.add(0, bouquetFavoritens);

		// Step 4: Save to database
		EpgManager.getInstance(activity).database.saveBouquets(bouquets, 0);
		// Counts the playable entries of all four bouquets, favourites included; with 40 HD, 60
		// SD, 50 radio and 10 favourites it logs 160.
		int count = 0;
		for (Bouquet bouquet : bouquets)
			for (Object service : bouquet.playable)
				count++;

		EpgManager.logDebug("Saved " + count + " channels...");
	}

	/**
	 * Fills the list in two phases: up to five fixed names, each looked up with findService, then
	 * up to five extras. Only the extras are counted by added, so the result can hold up to ten
	 * services. Example: if three priority channels are found, added is 3 and the HD phase adds
	 * the first two HD services other than Das Erste HD and ZDF HD.
	 */
	private static List<Service2> selectPreferredServices(List<Bouquet> bouquets)
	{
		List<Service2> favoritenServices = new ArrayList<Service2>();

		// First 5 logical favorites
		Service2 service = findService(bouquets, "Das Erste HD");
		if (service != null) favoritenServices.add(service);

		service = findService(bouquets, "ZDF HD");
		if (service != null) favoritenServices.add(service);

		service = findService(bouquets, "RTL Television");
		if (service != null) favoritenServices.add(service);

		service = findService(bouquets, "ProSieben");
		if (service != null) favoritenServices.add(service);

		service = findService(bouquets, "VOX");
		if (service != null) favoritenServices.add(service);

		// Add up to 5 further services
		int added = 0;

		// Priority channels for remaining positions
		for (Bouquet bouquet : bouquets)
		{
			for (Service2 s : bouquet.playable)
			{
				if (s.serviceName2.equalsIgnoreCase("arte HD") || s.serviceName2.equalsIgnoreCase("one HD") || s.serviceName2.equalsIgnoreCase("sky sport news hd") || s.serviceName2.equalsIgnoreCase("kika hd") || s.serviceName2.equalsIgnoreCase("ZDF_neo HD"))
				{
					favoritenServices.add(s);
					added++;
					// Returns as soon as the fifth extra is added, even in the middle of a
					// bouquet.
					if (added == 5) return favoritenServices;
				}
			}
		}

		// If still not full, add other channels from the HD bouquet
		if (added < 5)
		{
			for (Bouquet bouquet : bouquets)
			{
				// Only the bouquet titled HD is scanned here; the SD and radio bouquets give no
				// fallback entries.
				if (bouquet.title.equalsIgnoreCase("HD"))
				{
					for (Service2 s : bouquet.playable)
					{
						if (!s.serviceName2.equalsIgnoreCase("Das Erste HD") && !s.serviceName2.equalsIgnoreCase("ZDF HD"))
						{
							favoritenServices.add(s);
							added++;
							if (added == 5) return favoritenServices;
						}
					}
				}
			}
		}

		return favoritenServices;
	}

	/**
	 * Returns the first case-insensitive name match in bouquet order, or null if no bouquet has
	 * it.
	 */
	private static Service2 findService(List<Bouquet> bouquets, String name)
	{
		for (Bouquet bouquet : bouquets)
		{
			for (Service2 s : bouquet.playable)
			{
				if (s.serviceName2.equalsIgnoreCase(name)) return s;
			}
		}
		return null;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		if ("SERVICE_EPG_RETRIEVED".equals(evt.getPropertyName()))
		{
			// The new value is cast to Service2, so this event name must carry a Service2.
			retrievedServices.add(((Service2) evt.getNewValue()).serviceName2);
			EpgManager.logDebug("Retrieved Service " + ((Service2) evt.getNewValue()).serviceName2);
		}
	}

	/**
	 * Start to get EPG information from logcat.
	 */
	public final void startEpgUpdate(final Service2 service)
	{
		EpgManager.logDebug("Starting EPG update for " + service.serviceName2);
		// Every update still pending is marked cancelled before the new one is queued, so only the
		// newest service keeps reading logcat. A cancelled name is removed from
		// cancelledServiceNames once no run for it is pending, so a later update for it reads again.
		for (String s : pendingServices)
		{
			cancelledServiceNames.add(s);
			EpgManager.logDebug("Cancelling EPG update for " + s);
		}
		// The new name is added after the loop, so this run is not cancelled by itself. If the
		// same service was already pending, its name is now in the cancelled list, so both the old
		// and the new run stop.
		pendingServices.add(service.serviceName2);

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Clears any stop request left from earlier runs before this run starts reading.
				stopRequested = false;
				extractLogCat(service, true, 60); // stop after 60 seconds
			}
		});
		t.start();
	}

	/**
	 * Reads logcat until one of these happens: a stop request, a cancel for this service name, a
	 * timeout, or (in cancelIfAllFound mode) two events for the service, one of them on air.
	 * Without cancelIfAllFound, only the fixed 600-second limit ends the run, and partial results
	 * are saved every five seconds.
	 */
	final void extractLogCat(Service2 service, boolean cancelIfAllFound, int secondsToCancel)
	{
		String logcat = "logcat d VLC:W *:S";

		try
		{
			// Returning here still runs the outer finally block, so the pending and cancelled
			// bookkeeping is cleaned up.
			if (!PreferenceProfiles.getInstance().getBoolean("background_epg", true))
			{
				EpgManager.logDebug("Skipped EPG background update");
				return;
			}
			Process logcatProc = null;
			BufferedReader reader = null;

			try
			{
				List<String> loggedLines = new ArrayList<String>();
				Map<String, List<EpgEvent>> eventListMap = new HashMap<String, List<EpgEvent>>();

				String currentLine = "";
				EpgEvent currentEvent = null;
				EpgManager.logDebug("Start LogCat [" + service.serviceName2 + "]");

				logcatProc = Runtime.getRuntime().exec(logcat);
				reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

				Date startTime = new Date();
				// Map keys come from the svcid field of event lines; they are compared with this
				// ref to find the watched service's events.
				service.eventId = serviceRegistry.findServiceRef(service.serviceName2);

				currentLine = reader.readLine();
				while (!stopRequested && !cancelledServiceNames.contains(service.serviceName2))
				{
					boolean currentProcessed = true;
					// Whole seconds since the start; 61.9 s counts as 61.
					int timeElapsed = (int) ((((new Date()).getTime() - startTime.getTime()) / 1000));

					// With nothing collected, a run leaves without saving. Example: at 61 s with
					// secondsToCancel 60 and an empty map, it breaks at once.
					if (((timeElapsed > secondsToCancel && cancelIfAllFound) || timeElapsed > 600) && eventListMap.isEmpty()) break; // EXIT #1

					// Enters the branch when a line is waiting or a timeout has been reached, so a
					// timeout is handled even when logcat is silent.
					if (currentLine != null || (cancelIfAllFound && timeElapsed > secondsToCancel) || timeElapsed > 600)
					{
						if (currentLine != null && currentLine.contains("EsOutProgramEpg:"))
						{
							// Program lines announce service numbers. An unknown number is
							// registered only if EpgManager knows the name; the map is then saved
							// and reloaded from the database.
							String serviceName = TextExtractor.extractBetween(currentLine, " name=", " [");
							String serviceId = TextExtractor.extractBetween(currentLine, " number=", " ");
							if (serviceRegistry.getService(serviceId) == null)
							{
								EpgEvent event = EpgManager.getInstance(context).findServiceByName(serviceName);
								if (event != null)
								{
									loggedLines.add("New service found " + serviceName + " ID: " + serviceId);
									EpgManager.logDebug("DEBUG: Added NEW service to map \"" + serviceId + "\",\"" + serviceName + "\"");
									serviceRegistry.channelNames.put(serviceId, serviceName);
									EpgManager.getInstance(serviceRegistry.context).database.saveServiceChannels(serviceRegistry.channelNames);
									serviceRegistry.channelNames = EpgManager.getInstance(serviceRegistry.context).database.getServiceChannels();
									event.eventId = serviceId;
								}
							}

							currentProcessed = true;
						}
						else if (currentLine != null && currentLine.contains("EPG_EIT event id="))
						{
							// The event line starts a new event. The lines after it, up to the
							// next event or program line, are scanned and each EPG_EIT_EXT text is
							// appended to shortText. currentProcessed stays false so the line that
							// ends the scan is handled on the next pass instead of being skipped.
							currentEvent = parseEvent(currentLine, loggedLines);
							currentProcessed = false;
							if (reader.ready()) currentLine = reader.readLine();
							else currentLine = null;
							while (currentLine != null && !currentLine.contains("EPG_EIT event id=") && !currentLine.contains("EsOutProgramEpg:"))
							{
								if (currentLine.contains("EPG_EIT_EXT event id="))
									if (currentEvent.shortText != null && currentEvent.shortText.trim().length() > 0) currentEvent.setShortText(currentEvent.shortText + TextExtractor.extractExtendedText(currentLine));
									else currentEvent.setShortText(TextExtractor.extractExtendedText(currentLine));
								currentLine = reader.readLine();
							}

							// Events are grouped by the svcid parsed from their own line.
							if (!eventListMap.containsKey(currentEvent.getServiceRef())) eventListMap.put(currentEvent.getServiceRef(), new ArrayList<EpgEvent>());
							eventListMap.get(currentEvent.getServiceRef()).add(currentEvent);
						}

						boolean foundActiveEvent = false;
						for (String key : eventListMap.keySet())
						{
							boolean foundActive = false;
							for (EpgEvent serviceEvent : eventListMap.get(key))
								if (serviceEvent.isOnAir())
								{
									foundActive = true;
									break;
								}
							// Only an on-air event under the watched service's ref counts; on-air
							// events of other services do not end the run.
							if (foundActive && service.eventId.equals(key))
							{
								foundActiveEvent = true;
								break;
							}
						}

						// Stop after finding active events
						if (cancelIfAllFound && foundActiveEvent && eventListMap.get(service.eventId) != null && eventListMap.get(service.eventId).size() >= 2)
						{
							loggedLines.add("Found active event for channel: " + service.serviceName2);
							saveEvents(service, eventListMap.get(service.eventId), false);
							break; // EXIT #4
						}
						else if ((cancelIfAllFound && timeElapsed > secondsToCancel) || timeElapsed > 600)
						{
							if (cancelIfAllFound) loggedLines.add("Found NOT all active events for channel: " + service.serviceName2);
							// Stop for missing active events after the timeout
							if (currentEvent != null)
							{
								if (!eventListMap.containsKey(currentEvent.getServiceRef())) eventListMap.put(currentEvent.getServiceRef(), new ArrayList<EpgEvent>());
								if (!eventListMap.get(currentEvent.getServiceRef()).contains(currentEvent)) eventListMap.get(currentEvent.getServiceRef()).add(currentEvent);
							}

							for (String key : eventListMap.keySet())
							{
								boolean foundActive = false;
								List<EpgEvent> eventList2 = eventListMap.get(key);
								for (EpgEvent serviceEvent : eventList2)
									if (serviceEvent.isOnAir())
									{
										foundActive = true;
										break;
									}
								if (foundActive)
								{
									Service2 ml = serviceRegistry.getService(key);
									if (ml != null) saveEvents(ml, eventList2, false);
								}
								else loggedLines.add("Missing active events for: " + serviceRegistry.getService(key));
							}
							break;
						}
					}
					else
					{
						// No log output available yet
						try
						{
							Thread.sleep(100);
						}
						catch (final InterruptedException e)
						{}
					}

					// The loop can pass through the same fifth second many times, so the list is
					// cleared after each save to avoid writing the same events again.
					if (!cancelIfAllFound && timeElapsed % 5 == 0)
					{
						// Temporary save current state
						if (eventListMap.get(service.eventId) != null && eventListMap.get(service.eventId).size() > 0)
						{
							saveEvents(service, eventListMap.get(service.eventId), true);
							eventListMap.get(service.eventId).clear();
						}
					}

					// A new line is read only after the current one is consumed. ready() keeps the
					// read from blocking when no output is buffered, so the timeouts are still
					// checked.
					if (currentProcessed || currentLine == null)
						if (reader.ready()) currentLine = reader.readLine();
						else currentLine = null;
				}

				// Debug lines are written only when the loop ends normally; an exception skips
				// them.
				for (String logLine : loggedLines)
					EpgManager.logDebug(logLine);

			}
			catch (final Exception e)
			{
				EpgManager.logError("Exception in extractLogCat", e);
			}
			finally
			{
				try
				{
					if (reader != null) reader.close();
					// Destroying the process stops the logcat child, which would otherwise keep
					// running after the reader is closed.
					if (logcatProc != null) logcatProc.destroy();
				}
				catch (final Exception e)
				{
					EpgManager.logError("Exception in extractLogCat close", e);
				}

				stopRequested = false;
			}
		}
		finally
		{
			// Removes one occurrence. The cancel markers are cleared only when no other run for
			// the same name is still pending, so a later update for it can read again.
			if (pendingServices.contains(service.serviceName2)) pendingServices.remove(service.serviceName2);
			if (!pendingServices.contains(service.serviceName2)) cancelledServiceNames.removeAll(Collections.singletonList(service.serviceName2));
		}
	}

	/**
	 * Fields are cut out of the line by their markers. start_time is in seconds and is stored in
	 * milliseconds, so start_time:1200 becomes 1200000.
	 */
	private static EpgEvent parseEvent(String currentLine, List<String> loggedLines)
	{
		EpgEvent event = new EpgEvent();
		try
		{
			String name = null;
			String startTimeMillis = "";
			String duration = "";
			String eventId = "";
			String serviceRef = "";
			String shortText = null;

			startTimeMillis = TextExtractor.extractBetween(currentLine, "start_time:", " ");
			duration = TextExtractor.extractBetween(currentLine, "duration=", " ");
			eventId = TextExtractor.extractBetween(currentLine, "event id=", " ");
			serviceRef = TextExtractor.extractBetween(currentLine, "svcid=", " -");

			String[] nameAndShortText = new String[2];
			// The name and short text come from the text after the first apostrophe, split on the
			// quoted separator; quotes and null markers are stripped.
			if (currentLine.indexOf("- short event") > 0)
			{
				nameAndShortText = currentLine.substring(currentLine.indexOf("'")).split("' : '");
				name = nameAndShortText[0].replace("'", "").replace("(null)", "").replace("null", "").trim();
				shortText = nameAndShortText[1].replace("'", "").replace("(null)", "").replace("null", "").trim();
			}

			event.setName(name);
			event.setShortText(shortText);
			if (duration.length() > 0) event.setDuration(Integer.parseInt(duration));
			if (startTimeMillis.length() > 0) event.setStartMillis(Long.parseLong(startTimeMillis) * 1000);
			event.eventId = eventId;

			event.setServiceRef(serviceRef);
		}
		catch (final Exception e)
		{
			// A parse failure still returns the event with only the fields set before the error. A
			// bad duration, for example, leaves the start time, eventId and serviceRef unset.
			loggedLines.add("ERROR: Exception parsing " + e.getMessage());
		}

		return event;
	}

	/**
	 * Overwrites each event's service name and ref, saves them and fires three notifications. If
	 * the registry reports an equivalent service that is not yet retrieved, the same event objects
	 * are relabelled and saved again for it.
	 */
	private void saveEvents(Service2 service, List<EpgEvent> eventList, boolean onTheFly)
	{
		EpgManager.logDebug("DEBUG: Saving event " + eventList.size() + " for service " + service.serviceName2);
		try
		{
			// Set other fields
			for (EpgEvent event : eventList)
			{
				event.setServiceName(service.serviceName2);
				event.setServiceRef(service.getServiceRef());
			}
			EpgManager.getInstance(context).database.saveEpgEvents(eventList, service, true, onTheFly);
			EpgManager.getInstance(context).notifyListeners("SERVICE_EPG_RETRIEVED", service);
			EpgManager.getInstance(context).notifyListeners("EPG_SINGLE_DATA_AVAILABLE", service);
			EpgManager.getInstance(context).notifyListeners("EVENTLIST_NOW_NEXT", service);

			Service2 service2 = serviceRegistry.findService(service);
			if (service2 != null && !retrievedServices.contains(service2.serviceName2))
			{
				EpgManager.logDebug("DEBUG: Equiv service found: " + service2.serviceName2);
				// Set other fields
				for (EpgEvent event : eventList)
				{
					event.setServiceName(service2.serviceName2);
					event.setServiceRef(service2.getServiceRef());
				}
				EpgManager.getInstance(context).database.saveEpgEvents(eventList, service2, true, onTheFly);
				EpgManager.getInstance(context).notifyListeners("SERVICE_EPG_RETRIEVED", service2);
				EpgManager.getInstance(context).notifyListeners("EPG_SINGLE_DATA_AVAILABLE", service2);
			}
		}
		catch (Exception e)
		{
			EpgManager.logError("Exception in saveEvents", e);
		}
	}

	private static List<Service2> parsePlaylist(String urlstr)
	{
		List<Service2> eventList = new ArrayList<Service2>();
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(urlstr).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(90000);

			InputStream in = null;

			in = new BufferedInputStream(connection.getInputStream());
			List<String> lines = readLines(in, "UTF-8");

			String description = "Unknown";
			for (String line : lines)
				if (line.startsWith("#"))
				{
					if (line.startsWith("#EXTINF") && line.contains(","))
					{
						// Takes the text after the last comma, so a title that itself contains
						// commas is cut.
						description = line.substring(line.lastIndexOf(",") + 1).trim().replace("\u0086", "").replace("\u0087", "");
					}
				}
				else if (line.trim().length() > 0 && line.startsWith("rtsp://"))
				{
					Service2 s = new Service2();
					s.setServiceName(description);
					if (line.contains("?")) line = line.substring(line.indexOf("?") + 1);

					s.setServiceRef(line);

					eventList.add(s);
				}
		}
		catch (Exception e)
		{
			EpgManager.logError("Exception", e);
		}

		return eventList;
	}

	/**
	 * Reports true once the HD playlist stream opens, without reading any of it; any exception,
	 * including a timeout, gives false.
	 */
	public static boolean isHostReachable(String host)
	{
		InputStream in = null;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/dvb/m3u/tvhd.m3u").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			in = connection.getInputStream();

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (IOException e)
			{}

		}
	}

	private static List<String> readLines(InputStream is, String encoding) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		while ((line = reader.readLine()) != null && lines.size() < 500)
			lines.add(line);
		return lines;
	}
}
