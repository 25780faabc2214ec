package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventDetails;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.model.StringFlag;
import de.zenrotec.dreamepg.parser.EntryParser;
import de.zenrotec.dreamepg.parser.LocationParser;
import de.zenrotec.dreamepg.parser.PowerStateParser;
import de.zenrotec.dreamepg.parser.ResultParser;
import de.zenrotec.dreamepg.parser.TagParser;
import de.zenrotec.dreamepg.ad.json.RecordingJsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@SuppressLint("DefaultLocale")
public final class DeviceClient {

	// Power actions; setPowerState maps them to the receiver's newstate codes.
	public final static class Kind {

		public final static int TOGGLE_STANDBY = 1;
		public final static int DEEP_STANDBY = 2;
		public final static int REBOOT = 3;
		public final static int RESTART_GUI = 4;
		public final static int WAKEUP = 5;
		public final static int STANDBY = 6;

		/**
		 * VALUES is private and values() returns a copy, so callers cannot change the shared
		 * array.
		 */
		private final static int VALUES[] = { TOGGLE_STANDBY, DEEP_STANDBY, REBOOT, RESTART_GUI, WAKEUP, STANDBY };

		public static int[] values() {
			return VALUES.clone();
		}

		protected Kind() {
		}
	}

	public static String unreachableError = "ENETUNREACH";

	private String sslProtocol = "SSL";

	protected static DeviceClient instance = null;
	public static String lastResult = "";
	public boolean busy = false;
	private List<String> hosts;
	public Receiver receiver;
	private StringBuilder buffer = new StringBuilder();
	public Resources res;

	public final RecentPaths getLocations() {
		RecentPaths locations = null;
		try {
			List<?> list = fetchFor("/web/getlocations", new LocationParser("e2locations"));
			// Only a result with exactly one element is accepted; otherwise null is returned.
			if (list != null && list.size() == 1) {
				locations = (RecentPaths) list.get(0);
			}
		} catch (Exception e) {
		}
		return locations;
	}

	public final RecentPaths getFtpLocations(String path) {
		final RecentPaths locations = new RecentPaths();
		// A trailing slash is added before listing, so "/hdd" and "/hdd/" list the same directory.
		if (!path.endsWith("/"))
			path = path + "/";

		// Returns null when the FTP host is invalid, no client opens or listing fails; an empty
		// RecentPaths means the listing itself was empty.
		if (isValidHost(PreferenceProfiles.getInstance().getString2("edittext_host_ftp", ""))) {
			org.a.a.b.a.c client = openFtp();
			if (client != null) {
				try {
					client.r();
					client.t();
					client.s();
					for (String dir : listFtpDirectories(path, client)) {
						locations.history.add(dir);
					}
					return locations;
				} catch (IOException e) {
					EpgManager.LogError("IOException loading FTP locations", e);
				} catch (OutOfMemoryError e) {
					EpgManager.LogDebug("Exception loading FTP locations: Out of memory");
				} finally {
					try {
						EpgManager.LogDebug("DEBUG: Before disconnect");
						client.b();
						EpgManager.LogDebug("DEBUG: After disconnect");
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	public final RecentPaths listDirectories(final String path,
			final boolean bProcOut) {
		String prfPfad = path;
		final RecentPaths recent = new RecentPaths();
		try {
			final String trashDir = PreferenceProfiles.getInstance()
					.getString2("edittext_trash_dir", "/hdd/movie/.Trash");

			if (!prfPfad.endsWith("/"))
				prfPfad = prfPfad + "/";
			final String prfTPfad = trashDir.endsWith("/") ? trashDir : trashDir
					+ "/";

			// the path is quoted for the remote shell
			String cmd = "find '" + prfPfad.replace("'", "'\\''") + "' -type d";

			// With -follow, find also descends into symbolic links.
			if (bProcOut)
				cmd += " -follow";

			executeSshCommand(cmd);

			final String str = buffer.toString();
			final String[] lines = str.split("\n");
			String pathline = null;
			for (final String line : lines) {
				// Only lines beginning with the normalized path count, which skips any other
				// output in the buffer.
				if (line.startsWith(prfPfad)) {
					pathline = line.trim();
					if (!pathline.endsWith("/"))
						pathline = pathline + "/";
					// The trash directory is compared with a trailing slash on both sides so
					// "/hdd/movie/.Trash" matches its listed form.
					if (pathline != null && pathline.length() > 0
							&& !prfTPfad.equals(pathline))
						recent.history.add(pathline);
				}
			}
		} catch (final Exception e) {
		}

		// On failure or no matches the caller still gets one entry: the path exactly as passed,
		// without the added slash.
		if (recent.history.size() == 0)
			recent.history.add(path);

		return recent;
	}

	public final List<Label> getTags() {
		List<Label> tags = null;
		try {
			tags = (List<Label>) fetchFor("/web/gettags", new TagParser(
					"e2tag"));
		} catch (Exception e) {
		}

		return tags;
	}

	private List<Label> getMovieTags(String sref) {
		List<Label> tags = null;
		final String url = "/web/movietags?sref="
				+ urlEncode(sref);
		try {
			tags = (List<Label>) fetchFor(url, new TagParser(
					"e2tag"));
		} catch (Exception e) {
		}

		return tags;
	}

	private boolean checkApiMovieTags() {
		final String url = "/api/movietags";
		List<?> movies = null;
		try {
			movies = fetchFor(url, new RecordingJsonParser());
		} catch (Exception e) {
			return false;
		}

		// Any non-null list, even empty, means the endpoint answered.
		if (movies != null)
			return true;
		else
			return false;
	}

	private boolean addMovieTag(Label tag, String sref) {
		// Spaces are removed from the tag value before encoding; sref is added only when non-null.
		final String url = "/web/movietags?add="
				+ urlEncode(tag.value.replace(" ", ""))
				+ ((sref != null) ? ("&sref=" + urlEncode(sref)) : "");
		List<?> movies = null;
		try {
			movies = fetchFor(url, new TagParser(
					"e2tag"));
		} catch (Exception e) {
			return false;
		}

		if (movies != null)
			return true;
		else
			return false;
	}

	private boolean removeMovieTag(Label tag, String sref) {
		final String url = "/web/movietags?del="
				+ urlEncode(tag.value.replace(" ", ""))
				+ ((sref != null) ? ("&sref=" + urlEncode(sref)) : "");
		List<?> movies = null;
		try {
			movies = fetchFor(url, new TagParser(
					"e2tag"));
		} catch (Exception e) {
			return false;
		}

		if (movies != null)
			return true;
		else
			return false;
	}

	public final List<EventDetails> getMovies(final String path,
			final boolean apiEditorWasUsed) {
		boolean apiEditor = apiEditorWasUsed;
		List<EventDetails> movies = null;

		while (true) {
			String cpath = (path.endsWith("/") ? path : path + "/");
			String url = "/web/movielist?dirname="
					+ urlEncode(cpath);

			if (usesApiEditor() && !apiEditor)
				url = "/api/movielist?dirname="
						+ urlEncode(cpath);

			// Only the JSON path can fall back: when it yields no movies and no directory,
			// apiEditor is set and the loop runs once more through the XML path, which always
			// breaks, so at most two requests are made.
			if (usesApiEditor() && !apiEditor) {
				RecordingJsonParser jsonParse = new RecordingJsonParser();
				movies = (List<EventDetails>) fetchFor(url, jsonParse);
				// An empty result counts as success only when the parser saw a directory, so an
				// empty folder does not trigger the fallback.
				if (apiEditor || (movies != null && movies.size() != 0)
						|| jsonParse.hasDirectory) {
					break;
				}
				EpgManager
						.LogDebug("ERROR getting movies from API, using fallback");
				apiEditor = true;
			} else {
				movies = (List<EventDetails>) fetchFor(url, new EntryParser("e2movie", cpath));
				break;
			}

		}

		return movies;
	}

	public final boolean isInStandby() {
		try {
			List<?> result = fetchFor("/web/powerstate",
					new PowerStateParser("e2powerstate"));
			if (result != null && result.size() == 1) {
				return ((StringFlag) result.get(0)).isEnabled();
			}
		} catch (Exception e) {
		}
		// Any failure or unexpected result is reported as standby.
		return true;
	}

	/**
	 * Returns 0 when the power state flag is enabled, 1 when it is not, 2 for a missing or
	 * non-single result and -1 on any exception; the profile's own settings are used instead of
	 * the active ones.
	 */
	public final int probePowerState(int profileId) {
		try {
			boolean useHttps = PreferenceProfiles.getInstance().getProfileBoolean("check_https_internal", profileId);
			boolean authenticate = PreferenceProfiles.getInstance().getProfileBoolean("check_useauthentication_internal", profileId);
			String user = PreferenceProfiles.getInstance().getProfileString("edittext_user_internal", "", profileId);
			String password = PreferenceProfiles.getInstance().getProfileString("edittext_password_internal", "", profileId);
			String host = PreferenceProfiles.getInstance().getProfileString("edittext_host_internal", "", profileId);
			String port = PreferenceProfiles.getInstance().getProfileString("edittext_port_internal", "", profileId);
			String sessionToken = PreferenceProfiles.getInstance().getProfileString("session_token", "", profileId);
			List<?> result = fetchWithParams("/web/powerstate", new PowerStateParser(
					"e2powerstate"), useHttps, user, password, host, port, null, authenticate, sessionToken, 10000);
			if (result != null && result.size() == 1) {
				if (((StringFlag) result.get(0)).isEnabled())
					return 0;
				else
					return 1;
			} else
				return 2;
		} catch (Exception e) {
			return -1;
		}
	}

	public final List<EpgEvent> getEventsNowNext(final Bouquet bouquet) {
		List<EpgEvent> events = (List<EpgEvent>) fetchFor("/web/epgnownext"
				+ "?bRef=" + urlEncode(bouquet.ref), new ResultParser(
				"e2event", true));

		// An empty or null now/next result falls back to the now-only list, whose result is
		// returned even if null.
		if (events != null && events.size() != 0)
			return events;

		return (List<EpgEvent>) fetchFor("/web/epgnow" + "?bRef="
				+ urlEncode(bouquet.ref), new ResultParser(
				"e2event", true));
	}

	public final List<EpgEvent> getEventList(final Service2 referenceFilter,
			boolean zapFirst, boolean zapViaStream) {
		// The stream route is tried before zapFirst, so zapFirst is ignored when both flags are
		// set.
		if (zapViaStream) {
			// opening the stream makes the receiver tune to the service
			try {
				URL url = new URL(buildBaseUrl(PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
						PreferenceProfiles.getInstance().getString2("edittext_host_internal", ""),
						PreferenceProfiles.getInstance().getString2("edittext_port_streaming_service", "8001"))
						+ "/" + urlEncode(referenceFilter.getServiceRef()));
				EpgManager.LogDebug("Zap stream before "
						+ referenceFilter.getServiceRef());
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				try {
					con.setConnectTimeout(3000);
					con.setReadTimeout(3000);
					con.connect();

					BufferedInputStream in = new BufferedInputStream(con
							.getInputStream());
					try {
						// The stream is held open for two seconds before closing, and three more
						// seconds pass afterwards, so this route takes about five seconds plus
						// connection time; failures are only logged and the EPG request still
						// runs.
						Thread.sleep(2000);
					} finally {
						in.close();
					}
				} finally {
					con.disconnect();
				}
				Thread.sleep(3000);
			} catch (Exception e) {
				EpgManager.LogError("Exception in getEventList", e);
			}
		} else if (zapFirst) {
			boolean wasStandby = false;
			// The wake-up is tried only when the first zap fails and the box reports standby;
			// after waking, the zap is repeated once and its result is not checked.
			if (!zapTo(referenceFilter) && isInStandby()) {
				EpgManager.LogDebug("Box is in standby. Waking up...");
				setPowerState(Kind.WAKEUP);
				zapTo(referenceFilter);
				wasStandby = true;
			}

			try {
				// The wait runs whether or not a zap succeeded, so a zapFirst call always costs at
				// least five seconds.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}

			// A box woken here is put back to standby so the call leaves the power state as it
			// found it.
			if (wasStandby) {
				EpgManager.LogDebug("Box was in standby. Going to sleep...");
				setPowerState(Kind.STANDBY);
			}
		}

		String epgRef = referenceFilter.getServiceRef();
		String url = "/web/epgservice" + "?sRef=" + urlEncode(epgRef);

		// A non-empty displayName replaces the service reference in the sRef parameter.
		if (referenceFilter.displayName != null
				&& referenceFilter.displayName.length() > 0)
			url = "/web/epgservice" + "?sRef="
					+ urlEncode(referenceFilter.displayName);

		// The 90000 timeout is nine times the 10000 used by probePowerState, as a full service EPG
		// may be large.
		return (List<EpgEvent>) callUrlAndGetObjects(url,
				new ResultParser("e2event", false),
				PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
				PreferenceProfiles.getInstance().getString2("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_port_internal", ""), null,
				PreferenceProfiles.getInstance().getBoolean2("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString2("session_token", ""), 90000);
	}

	public final List<StringFlag> setPowerState(final int action) {
		int nr = 1;
		switch (action) {
		case Kind.TOGGLE_STANDBY:
			nr = 0;
			break;
		case Kind.DEEP_STANDBY:
			break;
		case Kind.REBOOT:
			nr = 2;
			break;
		case Kind.RESTART_GUI:
			nr = 3;
			break;
		case Kind.WAKEUP:
			nr = 4;
			break;
		case Kind.STANDBY:
			nr = 5;
			break;
		default:
			nr = -1;
			break;
		}
		// Each Kind maps to its own newstate code: TOGGLE_STANDBY→0, DEEP_STANDBY keeps the
		// initial 1, REBOOT→2, RESTART_GUI→3, WAKEUP→4, STANDBY→5, and any other value sends -1.
		return (List<StringFlag>) fetchFor("/web/powerstate?newstate="
				.concat(String.valueOf(nr)), new ResultParser("e2powerstate", false));
	}

	public final boolean hasPicons() {
		String picPath = PreferenceProfiles.getInstance().getString2("edittext_picon_dir", "");

		org.a.a.b.a.c client = openFtp();
		if (client != null) {
			try {
				return isPositiveReply(client.c(picPath));
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

}
