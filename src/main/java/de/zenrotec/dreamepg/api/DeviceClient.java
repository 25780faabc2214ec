package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import de.zenrotec.dreamepg.parser.TimerParser;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.Searchable;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dvbc.player.R;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public final class DeviceClient {

	protected static DeviceClient instance;

	public static String unreachableError = "ENETUNREACH";

	public Resources mResources;

	public Receiver connection;

	private StringBuilder mStringBuilder;

	private String mSslProtocol = "SSL";

	// ---- Shared SAX parser, configured once in singleton constructor ----
	private SAXParser mSaxParser = null;

	// ---- State ----
	public static String lastResult = "";
	private final String readException = null;

	public boolean busy = false;

	private boolean mUseSsl = true;

	private String mUserpwd;

	public String errortext = "Unknown";
	public String deviceName = "Unknown";

	private boolean mPancake;

	private List<String> serverList;

	public static int checkInstalledCount;

	protected DeviceClient() {
		mStringBuilder = new StringBuilder();
		// One-time SAX parser configuration
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is set once here for the shared parser; if parser creation fails,
		// mSaxParser stays null and users must allow for that.
		factory.setNamespaceAware(true);
		try {
			mSaxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// parser stays null
		} catch (SAXException e) {
			// parser stays null
		}
	}

	/**
	 * The lazy creation is not synchronized, so concurrent first calls could create separate
	 * instances.
	 */
	public static DeviceClient getInstance() {
		if (null == instance) {
			instance = new DeviceClient();
		}
		return instance;
	}

	/**
	 * Returns the URL encoded representation of the input string.
	 * 
	 * @param toEncode
	 *            the string that should be encoded into URL format
	 * @return the URL valid representation
	 */
	public static String urlEncode(String toEncode) {
		// Null input yields an empty string rather than an exception.
		if (toEncode == null)
			return "";
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < toEncode.length(); i++) {
				char next = toEncode.charAt(i);
				// Only unreserved characters plus ':' pass through unchanged; space becomes %20,
				// never '+'.
				if (next >= 'A' && next <= 'Z' || next >= 'a' && next <= 'z' || next >= '0' && next <= '9' || next == '-'
						|| next == '.' || next == '_' || next == '~' || next == ':')
					sb.append(next);
				else {
					// A non-ASCII char expands to its 2-4 UTF-8 bytes, each written as %XX; e.g.
					// 'ä' becomes %C3%A4. The & 0xF masks keep sign extension of negative bytes
					// out of the hex digits.
					for (byte b : String.valueOf(next).getBytes("UTF-8")) {
						sb.append('%');
						sb.append(Integer.toHexString((b >> 4) & 0xF).toUpperCase(Locale.US));
						sb.append(Integer.toHexString((b >> 0) & 0xF).toUpperCase(Locale.US));
					}
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch is not expected to
			// run.
			throw new RuntimeException("UTF-8 unsupported!?", e);
		}
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int maxScale) {

		// A zero or negative maxScale skips scaling and returns the input as is.
		if (maxScale > 0) {
			try {

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				float scaleWidth = (float) maxScale / (float) width;
				float scaleHeight = (float) maxScale / (float) height;

				// Use the smaller of both factors
				if (scaleWidth > scaleHeight)
					scaleWidth = scaleHeight;

				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth, scaleWidth);

				// "RECREATE" THE NEW BITMAP
				if (width > 0 && height > 0) {
					// Zero-sized bitmaps are not passed here; they fall through and the input is
					// returned. Any exception during scaling also returns the original bitmap.
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);

					resizedBitmap.getWidth();
					resizedBitmap.getHeight();

					return bmd.getBitmap();
				}
			} catch (Exception e) {
			}
		}

		return bitmap;
	}

	public final String getError() {
		return errortext;
	}

	public final void setError(String error) {
		errortext = error;
		// Null or empty messages are stored but not logged.
		if (error != null && error.length() > 0) {
			String msg = "ERROR: DreamEPGConnection " + error;
			EpgManager.log(msg, true, false);
		}
	}

	/**
	 * Returns null on any failure; deviceName then holds the exception message instead of a name.
	 */
	public final de.zenrotec.dreamepg.model.Receiver fetch() {
		try {
			deviceName = "";
			return fetchDeviceInfo();
		} catch (Exception e) {
			setError(e.getMessage());
			deviceName = e.getMessage();
			if (deviceName != null && deviceName.length() > 0) {
				String msg = "ERROR: DreamEPGConnection " + deviceName;
				EpgManager.log(msg, true, false);
			}
		}
		return null;

	}

	public final boolean checkHddDirectories() {

		// Returns false when FTP is disabled or the connection or login failed.
		org.a.a.b.a.c mFtpClient = openFtp();

		if (mFtpClient == null)
			return false;

		try {
			int reply;

			// Each directory probe only ever sets its preference flag to true; a failed probe
			// leaves an earlier stored value unchanged.
			reply = mFtpClient.c("/hdd/movie/");
			if (isSuccessReply(reply)) {
				PreferenceProfiles.getInstance().putBoolean("hddMovieExists", true);
			}
			reply = mFtpClient.c("/media/hdd/movie/");
			if (isSuccessReply(reply)) {
				PreferenceProfiles.getInstance().putBoolean("mediaHddMovieExists", true);
			}
			reply = mFtpClient.c("/hdd/movie/.Trash/");
			if (isSuccessReply(reply)) {
				PreferenceProfiles.getInstance().putBoolean("hddTrashDirExists", true);
			}
			reply = mFtpClient.c("/media/hdd/movie/.Trash/");
			if (isSuccessReply(reply)) {
				PreferenceProfiles.getInstance().putBoolean("mediaHddTrashDirExists", true);
			}
			reply = mFtpClient.c("/hdd/movie/trashcan/");
			if (isSuccessReply(reply)) {
				PreferenceProfiles.getInstance().putBoolean("hddTrashcanDirExists", true);
			}
			reply = mFtpClient.c("/media/hdd/movie/trashcan/");
			if (isSuccessReply(reply)) {
				PreferenceProfiles.getInstance().putBoolean("mediaHddTrashcanDirExists", true);
			}
			mFtpClient.b();
		} catch (IOException e1) {
			this.setError(e1.getMessage());
			return false;
		}

		return true;
	}

	private org.a.a.b.a.c openFtp() {

		if (PreferenceProfiles.getInstance().getBoolean2("ftp_disabled", false))
			return null;

		String host = PreferenceProfiles.getInstance().getString2("edittext_host_ftp", "");

		EpgManager.logDebug("FTP Connection reachable: " + Boolean.TRUE.toString());

		if (host.toLowerCase().startsWith("http://")) {
			host = host.replace("http://", "");
		} else if (host.toLowerCase().startsWith("https://")) {
			host = host.replace("https://", "");
		}

		// We want to connect to the Receiver
		org.a.a.b.a.c mFtpClient = null;

		int port = 21;

		try {
			// A missing or non-numeric port setting leaves the default FTP port 21.
			port = Integer.parseInt(PreferenceProfiles.getInstance().getString2("edittext_portftp", "21"));
		} catch (Exception e) {
		}

		try {
			mFtpClient = new org.a.a.b.a.c();
			mFtpClient.b("UTF-8");
			mFtpClient.a(port);
			mFtpClient.g();
			mFtpClient.a(host);

			// Now we are trying to login
			if (!mFtpClient.c(PreferenceProfiles.getInstance().getString2("edittext_user_ftp", ""),
					PreferenceProfiles.getInstance().getString2("edittext_password_ftp", ""))) {

				// A failed login first reports a wrong password; if the host is also unreachable,
				// that message is replaced by a connection failure.
				setError(mResources.getString(R.string.WrongPasswordFTP));

				// Nope, it is not valid => ERROR
				if (!isReachableInternal(host))
					setError("Connection to server failed");
				return null;
			}
			mFtpClient.r();

		} catch (java.io.IOException e) {
			EpgManager.logDebug(e.getMessage());
			setError(e.getMessage());
			return null;
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
			// mResources may be unset here, in which case no error text is stored.
			if (mResources != null)
				setError(mResources.getString(R.string.ErrorFTP));
			return null;
		}

		return mFtpClient;
	}

	public final boolean isReachableInternal(String host) {

		return checkReachable(host, PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
				PreferenceProfiles.getInstance().getString2("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_port_internal", ""));
	}

	private boolean checkReachable(String host, boolean https, String user, String password, String port) {
		boolean reachable = false;
		try {
			InetAddress address = InetAddress.getByName(host);
			reachable = address.isReachable(2000);
		} catch (Exception e) {
		}

		// When the ICMP probe within 2000 ms fails, a device-info request is tried over HTTP
		// instead, and its result replaces the connection field as a side effect.
		if (!reachable) {
			connection = requestDeviceInfo(https, user, password, host, port);
			return (connection != null);
		} else
			return reachable;
	}

	private boolean isReachableForType(int type) {

		// DVB player builds test the profile's internal host directly instead of querying the
		// power state.
		if (EpgManager.getInstance((Context) null).isDvbPlayer() || EpgManager.getInstance((Context) null).isDvbPlayerAlt()) {
			return isReachableInternal(PreferenceProfiles.getInstance().getProfileString("edittext_host_internal", "", type));
		} else {
			int state = checkPowerState(type);

			// A power state of -1 or 2 counts as not reachable; every other value counts as
			// reachable.
			if (state != -1 && state != 2) {
				EpgManager.logDebug("isReachableFAST TRUE State: " + state);
				return true;
			} else {
				EpgManager.logDebug("isReachableFAST FALSE " + PreferenceProfiles.getInstance().getProfileString("edittext_host_internal", "", type));
				return false;
			}
		}

	}

	public static boolean isHostReachable(String host) {
		boolean reachable = false;
		try {
			InetAddress address = InetAddress.getByName(host);
			reachable = address.isReachable(2000);
		} catch (Exception e) {
		}

		return reachable;
	}

	public static boolean isReachableFast(String host, String port) {

		try {
			final String testUrl = buildUrl(false, host, port);
			// Success means only that the TCP/HTTP connect finished within 5 seconds; no response
			// code is checked.
			HttpURLConnection urlc = (HttpURLConnection) (new URL(testUrl).openConnection());
			try {
				urlc.setConnectTimeout(5000);
				urlc.setReadTimeout(5000);
				urlc.connect();
			} finally {
				urlc.disconnect();
			}

			EpgManager.logDebug("isReachableFast TRUE " + host);

			return true;

		} catch (Exception e) {
			EpgManager.logDebug("ERROR: isReachableFast " + e.getMessage());

			EpgManager.logDebug("isReachableFast FALSE " + host + ":" + port);
			return false;
		}
	}

	public static String getInternalUrl() {

		return buildUrl(PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
				PreferenceProfiles.getInstance().getString2("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_port_internal", ""));
	}

	private static String buildUrl(boolean https, String host, String port) {
		if (https) {
			if (host.toLowerCase().startsWith("http://")) {
				host = host.replace("http://", "https://");
			} else if (!host.toLowerCase().startsWith("https://")) {
				host = "https://" + host;
			}
		} else if (!host.toLowerCase().startsWith("http://")) {
			host = "http://" + host;
		}

		// With HTTPS and an empty port, 443 is used; with HTTP an empty port leaves a trailing ':'
		// after the host.
		if (https)
			return host + ":" + (port.length() == 0 ? "443" : port);
		else
			return host + ":" + port;
	}

	// ========================================================================
	// HTTP Fetch Methods
	// ========================================================================

	private List<?> fetchInternal(String action) {
		return fetchWithParams(action, null, PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
				PreferenceProfiles.getInstance().getString2("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_port_internal", ""), null,
				PreferenceProfiles.getInstance().getBoolean2("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString2("session_token", ""),
				90 * 1000);
	}

	private List<?> fetchFor(String param, Searchable target) {
		// Only timer and JSON parsers are dispatched; any other Searchable yields null.
		if (target instanceof TimerParser)
			return fetchEntries(param, (TimerParser) target);
		if (target instanceof de.zenrotec.dreamepg.ad.json.BaseJsonParser)
			return fetchWithFilter(param, (de.zenrotec.dreamepg.ad.json.BaseJsonParser) target);
		return null;
	}

	public final List<?> fetchEntries(String param, TimerParser parser) {
		return fetchWithParams(param, parser, PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
				PreferenceProfiles.getInstance().getString2("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_port_internal", ""), null,
				PreferenceProfiles.getInstance().getBoolean2("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString2("session_token", ""),
				90 * 1000);
	}

	private List<?> fetchWithFilter(String param, de.zenrotec.dreamepg.ad.json.BaseJsonParser parser) {
		return fetchWithParams(param, null, PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false),
				PreferenceProfiles.getInstance().getString2("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString2("edittext_port_internal", ""), parser,
				PreferenceProfiles.getInstance().getBoolean2("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString2("session_token", ""),
				90 * 1000);
	}

	/**
	 * Synchronized so requests through the singleton run one at a time; every caller above uses a
	 * 90-second timeout.
	 */
	private synchronized List<?> fetchWithParams(String param, TimerParser parser,
			boolean useSsl, String user, String password, String host, String port,
			de.zenrotec.dreamepg.ad.json.BaseJsonParser jsonParser,
			boolean useAuth, String authToken, int timeout) {

		return callUrlAndGetObjects(param, parser, useSsl, user, password, host, port, jsonParser, useAuth, authToken, timeout);
	}

}
