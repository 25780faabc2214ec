/*
 * Handles every exchange the app has with a receiver. It sends HTTP requests to the receiver's web
 * interface and parses the answers with a shared namespace-aware SAX parser or with JSON parsers.
 * It moves picons, covers, meta files and config files over FTP through commons-net, runs SSH
 * commands through JSch to list, copy and delete recordings, and sends wake-on-LAN UDP packets.
 * Connection settings are read from PreferenceProfiles at request time, so a changed profile
 * applies to the next request. Web requests go through fetchFor into the synchronized
 * callUrlAndGetObjects, and failures are reported through resultMessage. SSH output lands in
 * buffer, which callers read right after executeSshCommand, and each FTP download must be finished
 * with completePendingCommand before the same connection issues another command.
 */
package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.ContentValues;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import de.zenrotec.dreamepg.parser.BaseXmlHandler;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.Searchable;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventDetails;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.model.StringFlag;
import de.zenrotec.dreamepg.parser.MovieInfoHandler;
import de.zenrotec.dreamepg.parser.NetworkInfoHandler;
import de.zenrotec.dreamepg.parser.ReceiverInfoHandler;
import de.zenrotec.dreamepg.parser.LocationListHandler;
import de.zenrotec.dreamepg.parser.StandbyHandler;
import de.zenrotec.dreamepg.parser.EpgEventHandler;
import de.zenrotec.dreamepg.parser.TagHandler;
import de.zenrotec.dreamepg.ad.json.RecordingJsonParser;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.parser.ServiceListHandler;
import de.zenrotec.dreamepg.parser.ServiceNameHandler;
import de.zenrotec.dreamepg.parser.ServiceNameHandler2;
import de.zenrotec.dreamepg.parser.ServiceReferenceHandler;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.parser.TimerListParser;
import de.zenrotec.dreamepg.ad.json.TimerJsonParser;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dreamepg.parser.RemoteControlParser;
import de.zenrotec.dreamepg.ad.json.MessageJsonParser;
import de.zenrotec.dreamepg.model.Range;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.model.ExtraKeys;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.TimerMatch;
import de.zenrotec.dreamepg.parser.TimerXmlHandler;
import de.zenrotec.dreamepg.parser.FrontendStatusParser;
import de.zenrotec.dreamepg.ad.json.ResultJsonParser;
import de.zenrotec.dreamepg.data.json.model.TextHolder;
import de.zenrotec.dreamepg.model.Box;
import de.zenrotec.dreamepg.model.Progress;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.xml.sax.SAXException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Talks to the receiver's web interface.
 * <p>
 * Also sends wake-on-LAN packets.
 */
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

		/** Sleep. */
		public final static int SLEEP = 7;

		/**
		 * Listed in declaration order, so index 0 is TOGGLE_STANDBY and index 6 is SLEEP.
		 */
		private final static int VALUES[] = { TOGGLE_STANDBY, DEEP_STANDBY, REBOOT, RESTART_GUI, WAKEUP, STANDBY, SLEEP };

		/**
		 * Hands out a clone, so a caller that writes into the returned array cannot change this
		 * table.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		/**
		 * The class holds only constants. The protected constructor keeps it from being
		 * instantiated except from its package or a subclass.
		 */
		protected Kind() {
		}
	}

	/**
	 * Created on the first getInstance call and reused afterwards, so every caller shares the same
	 * resultMessage, buffer, connection and SAX parser.
	 */
	protected static DeviceClient instance;

	/**
	 * Stored by playService through setError when the zap request gives no single parsed answer.
	 */
	public static String unreachableError = "ENETUNREACH";

	/**
	 * Read by openFtp for its FTP error texts and by getProviders for the names of the "all
	 * services" entries. Nothing here assigns it, so it must be set from outside before
	 * getProviders runs, because that method reads it without a null check.
	 */
	public Resources resources;

	/**
	 * Holds the Receiver from the last fetchDeviceInfo call, or from checkReachable's HTTP
	 * fallback. A failed request sets it to null, and usesApiEditor can replace it as a side
	 * effect.
	 */
	public Receiver connection;

	/**
	 * Holds the output of the last executeSshCommand. That method installs a new empty builder
	 * before it tries to connect, so listDirectories and getFreeSpace, which read it right after
	 * their command, see empty text when the command could not run.
	 */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * Protocol name passed to SSLContext.getInstance. disableCertificateChecks switches it to
	 * "TLS" when "SSL" fails, and it then stays "TLS" for every later call.
	 */
	private String sslProtocol = "SSL";

	// ---- Shared SAX parser, configured once in singleton constructor ----
	private SAXParser saxParser = null;

	// ---- State ----
	public static String lastResult = "";
	private final String readException = null;

	public boolean busy = false;

	private boolean mUseSsl = true;

	private String mUserpwd;

	/**
	 * Last error or receiver message. It is set by setError and directly by the methods that parse
	 * an e2simplexmlresult, and read back through getError.
	 */
	public String resultMessage = "Unknown";
	/**
	 * Cleared by fetch and replaced with the exception message when fetchDeviceInfo throws there.
	 */
	public String deviceName = "Unknown";

	private boolean mPancake;

	/**
	 * Device model names for which sendRemoteCommand sends key 164 for play/pause. The list is
	 * filled on first use and then kept.
	 */
	private List<String> hosts;

	/**
	 * Number of picons saved. updatePicons resets it to 0, while both updatePicons and
	 * downloadPicons add to it.
	 */
	public static int installedCount = 0;

	public static String statusInfo = "";
	private boolean stateFlag;
	/**
	 * Holds the last key code sent through the virtual-keyboard path of sendRemoteCommand, so a
	 * repeat of the same key can be detected.
	 */
	private String credentials;
	/**
	 * Chooses the route in loadAutotimers and saveAutotimer: true uses the receiver's autotimer
	 * web pages, false reads and writes the XML file over FTP.
	 */
	private boolean secure = true;
	private boolean authPending = false;

	/**
	 * Protected, so instances are normally obtained through getInstance.
	 */
	protected DeviceClient() {
		// One-time SAX parser configuration
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is set once here for the shared parser; if parser creation fails,
		// saxParser stays null and users must allow for that.
		factory.setNamespaceAware(true);
		try {
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// parser stays null
		} catch (SAXException e) {
			// parser stays null
		}
	}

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
		// Letters, digits and - . _ ~ : pass unchanged. Every other character is converted to its
		// UTF-8 bytes, each written as % plus two uppercase hex digits; for example "a b:ä"
		// becomes "a%20b:%C3%A4". A null input gives an empty string. Because ':' is kept, service
		// references stay colon-separated inside URLs.
		if (toEncode == null)
			return "";
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < toEncode.length(); i++) {
				char next = toEncode.charAt(i);
				if (next >= 'A' && next <= 'Z' || next >= 'a' && next <= 'z' || next >= '0' && next <= '9' || next == '-'
						|| next == '.' || next == '_' || next == '~' || next == ':')
					sb.append(next);
				else {
					for (byte b : String.valueOf(next).getBytes("UTF-8")) {
						sb.append('%');
						// Masking with 0xF after the shift keeps the negative bytes of non-ASCII
						// characters to one hex digit per half, so byte 0xC3 prints as "C"
						// followed by "3".
						sb.append(Integer.toHexString((b >> 4) & 0xF).toUpperCase(Locale.US));
						sb.append(Integer.toHexString((b >> 0) & 0xF).toUpperCase(Locale.US));
					}
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 unsupported!?", e);
		}
	}

	/**
	 * Scales by a single factor so that the larger side becomes maxScale, keeping the aspect
	 * ratio; it can enlarge as well as shrink. For example, 400x200 with maxScale 100 gives
	 * factors 0.25 and 0.5, and the smaller, 0.25, yields 100x50. A maxScale of 0 or less, a zero
	 * width or height, or any exception returns the input bitmap unchanged.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxScale) {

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
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

					// The drawable only wraps the resized bitmap, and getBitmap hands back that
					// same resized bitmap.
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
		return resultMessage;
	}

	/**
	 * Stores the message for getError and logs it only when it is non-empty. setError("")
	 * therefore clears the previous error silently, which several methods do before a request.
	 */
	public final void setError(String error) {
		resultMessage = error;
		if (error != null && error.length() > 0) {
			String msg = "ERROR: DreamEPGConnection " + error;
			EpgManager.log(msg, true, false);
		}
	}

	/**
	 * Returns the receiver info, or null on failure. On an exception its message is kept both as
	 * the error and in deviceName. Because callUrlAndGetObjects catches its own exceptions, a
	 * failed request normally arrives here as a null return rather than an exception.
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

	/**
	 * Probes six fixed movie and trash directories over FTP and sets a profile flag to true for
	 * each one the server lets it enter. No flag is set to false here, so a flag set earlier stays
	 * set. Returns false only when no FTP connection is available or an IOException occurs.
	 */
	public final boolean checkHddDirectories() {

		FTPClient mFtpClient = openFtp();

		if (mFtpClient == null)
			return false;

		try {
			int reply;

			// cwd returns the FTP reply code. isHttpSuccess works for it because FTP positive
			// completion replies also lie in 200–299. All paths are absolute, so the order of the
			// checks does not matter.
			reply = mFtpClient.cwd("/hdd/movie/");
			if (isHttpSuccess(reply)) {
				PreferenceProfiles.getInstance().putBoolean("hddMovieExists", true);
			}
			reply = mFtpClient.cwd("/media/hdd/movie/");
			if (isHttpSuccess(reply)) {
				PreferenceProfiles.getInstance().putBoolean("mediaHddMovieExists", true);
			}
			reply = mFtpClient.cwd("/hdd/movie/.Trash/");
			if (isHttpSuccess(reply)) {
				PreferenceProfiles.getInstance().putBoolean("hddTrashDirExists", true);
			}
			reply = mFtpClient.cwd("/media/hdd/movie/.Trash/");
			if (isHttpSuccess(reply)) {
				PreferenceProfiles.getInstance().putBoolean("mediaHddTrashDirExists", true);
			}
			reply = mFtpClient.cwd("/hdd/movie/trashcan/");
			if (isHttpSuccess(reply)) {
				PreferenceProfiles.getInstance().putBoolean("hddTrashcanDirExists", true);
			}
			reply = mFtpClient.cwd("/media/hdd/movie/trashcan/");
			if (isHttpSuccess(reply)) {
				PreferenceProfiles.getInstance().putBoolean("mediaHddTrashcanDirExists", true);
			}
			mFtpClient.disconnect();
		} catch (IOException e1) {
			this.setError(e1.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Opens and logs in an FTP connection with the FTP settings of the active profile. It returns
	 * null, with the reason in resultMessage, when FTP is disabled, login fails or connecting
	 * throws. The caller owns the returned client and has to disconnect it.
	 */
	private FTPClient openFtp() {

		if (PreferenceProfiles.getInstance().getBoolean("ftp_disabled", false))
			return null;

		String host = PreferenceProfiles.getInstance().getString("edittext_host_ftp", "");

		EpgManager.logDebug("FTP Connection reachable: " + Boolean.TRUE.toString());

		if (host.toLowerCase().startsWith("http://")) {
			host = host.replace("http://", "");
		} else if (host.toLowerCase().startsWith("https://")) {
			host = host.replace("https://", "");
		}

		// We want to connect to the Receiver
		FTPClient mFtpClient = null;

		int port = 21;

		try {
			// A missing or non-numeric port setting leaves the default port 21.
			port = Integer.parseInt(PreferenceProfiles.getInstance().getString("edittext_portftp", "21"));
		} catch (Exception e) {
		}

		try {
			mFtpClient = new FTPClient();
			mFtpClient.setControlEncoding("UTF-8");
			mFtpClient.setDefaultPort(port);
			// Passive mode is requested before connecting and again after login. commons-net
			// resets the data connection mode to active when it connects, so the call after login
			// is the one that applies to later transfers.
			mFtpClient.enterLocalPassiveMode();
			mFtpClient.connect(host);

			// Now we are trying to login
			if (!mFtpClient.login(PreferenceProfiles.getInstance().getString("edittext_user_ftp", ""),
					PreferenceProfiles.getInstance().getString("edittext_password_ftp", ""))) {

				// A failed login first records the wrong-password text. If the host also fails the
				// reachability check, that text is replaced by "Connection to server failed".
				setError(resources.getString(R.string.WrongPasswordFTP));

				// Nope, it is not valid => ERROR
				if (!isReachableInternal(host))
					setError("Connection to server failed");
				return null;
			}
			mFtpClient.enterLocalPassiveMode();

		} catch (java.io.IOException e) {
			EpgManager.logDebug(e.getMessage());
			setError(e.getMessage());
			return null;
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
			// resources may be unset here, in which case no error text is stored.
			if (resources != null)
				setError(resources.getString(R.string.ErrorFTP));
			return null;
		}

		return mFtpClient;
	}

	/**
	 * Checks the given host with the web-interface settings of the active profile (HTTPS flag,
	 * user, password, port), even when the host is the FTP host.
	 */
	public final boolean isReachableInternal(String host) {

		return checkReachable(host, PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
				PreferenceProfiles.getInstance().getString("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_port_internal", ""));
	}

	/**
	 * First tries InetAddress.isReachable with a 2-second limit. Only if that fails does it
	 * request /web/deviceinfo over HTTP within 10 seconds, and that fallback also overwrites
	 * connection with the answer or null. A host name that cannot be resolved fails the first
	 * step.
	 */
	private boolean checkReachable(String host, boolean https, String user, String password, String port) {
		boolean reachable = false;
		try {
			InetAddress address = InetAddress.getByName(host);
			reachable = address.isReachable(2000);
		} catch (Exception e) {
		}

		if (!reachable) {
			connection = requestDeviceInfo(https, user, password, host, port);
			return (connection != null);
		} else
			return reachable;
	}

	/**
	 * For the two player variants it checks the profile's host directly. Otherwise it asks for the
	 * power state: 0 (standby) and 1 (running) count as reachable, while 2 (no usable answer) and
	 * -1 (exception) do not.
	 */
	private boolean isReachableForType(int type) {

		if (EpgManager.getInstance((Context) null).isDvbPlayer() || EpgManager.getInstance((Context) null).isDvbPlayerAlt()) {
			return isReachableInternal(PreferenceProfiles.getInstance().getProfileString("edittext_host_internal", "", type));
		} else {
			int state = probePowerState(type);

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

	/**
	 * Only opens a plain HTTP connection within 5 seconds. Any response, including an HTTP error
	 * status, counts as reachable because the status is never read. The HTTPS setting is not used
	 * here.
	 */
	public static boolean isReachableFast(String host, String port) {

		try {
			final String testUrl = buildUrl(false, host, port);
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

		return buildUrl(PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
				PreferenceProfiles.getInstance().getString("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_port_internal", ""));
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

		if (https)
			return host + ":" + (port.length() == 0 ? "443" : port);
		else
			return host + ":" + port;
	}

	// ========================================================================
	// HTTP Fetch Methods
	// ========================================================================

	private List<?> fetchInternal(String action) {
		// Sends a request with the active profile's web-interface settings and no parser, so the
		// body is read and discarded. The result is an empty list for a 2xx answer and null
		// otherwise, with a 90-second connect and read timeout.
		return fetchWithParams(action, null, PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
				PreferenceProfiles.getInstance().getString("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_port_internal", ""), null,
				PreferenceProfiles.getInstance().getBoolean("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString("session_token", ""),
				90 * 1000);
	}

	/**
	 * Chooses the XML or the JSON request path by the parser's type. A Searchable that is neither
	 * gets null without any request being made.
	 */
	private List<?> fetchFor(String param, Searchable target) {
		if (target instanceof BaseXmlHandler)
			return fetchEntries(param, (BaseXmlHandler) target);
		if (target instanceof de.zenrotec.dreamepg.ad.json.BaseJsonParser)
			return fetchWithFilter(param, (de.zenrotec.dreamepg.ad.json.BaseJsonParser) target);
		return null;
	}

	/**
	 * Public XML entry point using the active profile's internal settings and a 90-second connect
	 * and read timeout.
	 */
	public final List fetchEntries(String param, BaseXmlHandler parser) {
		return fetchWithParams(param, parser, PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
				PreferenceProfiles.getInstance().getString("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_port_internal", ""), null,
				PreferenceProfiles.getInstance().getBoolean("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString("session_token", ""),
				90 * 1000);
	}

	private List<?> fetchWithFilter(String param, de.zenrotec.dreamepg.ad.json.BaseJsonParser parser) {
		return fetchWithParams(param, null, PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
				PreferenceProfiles.getInstance().getString("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_port_internal", ""), parser,
				PreferenceProfiles.getInstance().getBoolean("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString("session_token", ""),
				90 * 1000);
	}

	/**
	 * Synchronized like callUrlAndGetObjects, so web requests through here run one at a time on
	 * the single instance.
	 */
	private synchronized List<?> fetchWithParams(String param, BaseXmlHandler parser,
			boolean useSsl, String user, String password, String host, String port,
			de.zenrotec.dreamepg.ad.json.BaseJsonParser jsonParser,
			boolean useAuth, String authToken, int timeout) {

		return callUrlAndGetObjects(param, parser, useSsl, user, password, host, port, jsonParser, useAuth, authToken, timeout);
	}

	/**
	 * Public JSON entry point; it uses the same settings as the XML overload.
	 */
	public final List fetchEntries(String param, de.zenrotec.dreamepg.ad.json.BaseJsonParser parser) {
		return fetchWithFilter(param, parser);
	}

	/**
	 * GETs param from the given web interface and parses the answer with the XML handler or the
	 * JSON parser (with neither, the body is read and an empty list returned). Returns null on
	 * failure, with the reason in resultMessage: "code/message" for an HTTP error, otherwise the
	 * exception's class and message. Synchronized because the SAX parser is shared.
	 */
	private synchronized List<?> callUrlAndGetObjects(String param, BaseXmlHandler parser,
			boolean useSsl, String user, String password, String host, String port,
			de.zenrotec.dreamepg.ad.json.BaseJsonParser jsonParser,
			boolean useAuth, String authToken, int timeout) {

		HttpURLConnection con = null;
		try {
			// Callers pass paths with or without the leading slash, for example "web/zap?..." and
			// "/web/timerlist"; both end up as "/web/...".
			String path = param.startsWith("/") ? param : "/" + param;
			// The default SSL socket factory and hostname verifier are installed before the
			// connection object is created, because an HttpsURLConnection takes the defaults that
			// are current when it is constructed.
			if (useSsl)
				disableCertificateChecks();

			con = openUrl(buildUrl(useSsl, host, port), path, authToken, false, useAuth, user, password, false, timeout, timeout);
			// getResponseCode performs the connect and sends the request. A non-2xx status is
			// stored in the form "401/Unauthorized" and gives null.
			int code = con.getResponseCode();
			if (code < 200 || code >= 300) {
				setError(code + "/" + con.getResponseMessage());
				return null;
			}

			InputStream in = new BufferedInputStream(con.getInputStream());
			try {
				// JSON takes priority: when both a JSON parser and an XML handler are given, only
				// the JSON parser runs. The body is read as UTF-8.
				if (jsonParser != null)
					return jsonParser.parse(new android.util.JsonReader(new InputStreamReader(in, "UTF-8")));
				if (parser != null) {
					// Uses the parser created in the constructor. If creating it failed, saxParser
					// is null, the resulting exception is caught below and the call reports
					// failure. The handler collects its results in items.
					XMLReader reader = saxParser.getXMLReader();
					reader.setContentHandler(parser);
					reader.parse(new InputSource(in));
					return parser.items;
				}
				// Without any parser the body is drained in 4 KB chunks, and an empty list signals
				// success.
				byte[] chunk = new byte[4096];
				while (in.read(chunk) != -1) {
					// the answer is not used
				}
				return new ArrayList<Object>();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Every exception, including parse errors and timeouts, ends as null, with the
			// exception's class name followed by its message in resultMessage.
			setError(e.getClass().getName() + " " + e.getMessage());
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Opens (without connecting) baseUrl + path with the given timeouts, sending basic
	 * authentication when useAuth is set. No session is sent (nothing in the app obtains a token);
	 * the two flags have no meaning any caller relies on.
	 */
	private HttpURLConnection openUrl(String baseUrl, String path, String sessionToken, boolean flagA, boolean useAuth,
			String user, String password, boolean flagB, int connectTimeout, int readTimeout) throws IOException {

		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		if (useAuth) {
			// Credentials are sent up front as a Basic header holding Base64 of "user:password"
			// without line wraps. A null user or password becomes an empty part, so user "root"
			// with a null password encodes "root:".
			String login = (user == null ? "" : user) + ":" + (password == null ? "" : password);
			con.setRequestProperty("Authorization",
					"Basic " + android.util.Base64.encodeToString(login.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
		}
		return con;
	}

	/**
	 * Reads /web/deviceinfo of the active profile and keeps it in connection; null on failure.
	 */
	public final Receiver fetchDeviceInfo() {
		List<?> list = fetchFor("/web/deviceinfo", new NetworkInfoHandler("e2deviceinfo"));
		// Only the first parsed element is kept. An empty list, like a failed request, leaves
		// connection null.
		connection = (list != null && list.size() > 0) ? (Receiver) list.get(0) : null;
		return connection;
	}

	/**
	 * Reads /web/deviceinfo from the given host within 10 seconds; null on failure.
	 */
	private Receiver requestDeviceInfo(boolean https, String user, String password, String host, String port) {
		List<?> list = fetchWithParams("/web/deviceinfo", new NetworkInfoHandler("e2deviceinfo"), https, user, password, host, port, null,
				PreferenceProfiles.getInstance().getBoolean("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString("session_token", ""), 10000);
		return (list != null && list.size() > 0) ? (Receiver) list.get(0) : null;
	}

	/**
	 * Reads /web/about (tuners, disks, the service playing now); null on failure.
	 */
	public final Box getDeviceAbout() {
		List<?> list = fetchFor("/web/about", new ReceiverInfoHandler("e2about"));
		return (list != null && list.size() > 0) ? (Box) list.get(0) : null;
	}

	/**
	 * Returns the name of the service the box plays now (a recording's title while one plays), or
	 * null when the box does not answer.
	 */
	public final String getDeviceName() {
		List<?> list = fetchFor("/web/subservices", new ServiceNameHandler2("e2service"));
		return (list != null && list.size() > 0) ? ((Service2) list.get(0)).getServiceName() : null;
	}

	private static boolean isValidHost(String host) {
		// A host counts as usable when it has at least one non-blank character.
		return host != null && host.trim().length() > 0;
	}


	/**
	 * Returns the receiver's recording locations only when the handler produced exactly one entry.
	 * A failed request or any other count gives null.
	 */
	public final RecentPaths getLocations() {
		RecentPaths locations = null;
		try {
			List<?> list = fetchFor("/web/getlocations", new LocationListHandler("e2locations"));
			if (list != null && list.size() == 1) {
				locations = (RecentPaths) list.get(0);
			}
		} catch (Exception e) {
		}
		return locations;
	}

	/**
	 * Returns the given path followed by every directory below it, listed depth first over FTP. It
	 * returns null when no FTP host is configured, the connection fails, or the listing throws an
	 * IOException or runs out of memory. The finally block disconnects also after the successful
	 * return.
	 */
	public final RecentPaths getFtpLocations(String path) {
		final RecentPaths locations = new RecentPaths();
		// A trailing slash is needed so getDirsRecursive can build child paths such as
		// "/hdd/movie/" + "a".
		if (!path.endsWith("/"))
			path = path + "/";

		if (isValidHost(PreferenceProfiles.getInstance().getString("edittext_host_ftp", ""))) {
			FTPClient client = openFtp();
			if (client != null) {
				try {
					client.enterLocalPassiveMode();
					client.setFileType(FTP.BINARY_FILE_TYPE);
					client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
					for (String dir : getDirsRecursive(path, client)) {
						locations.history.add(dir);
					}
					return locations;
				} catch (IOException e) {
					EpgManager.logError("IOException loading FTP locations", e);
				} catch (OutOfMemoryError e) {
					EpgManager.logDebug("Exception loading FTP locations: Out of memory");
				} finally {
					try {
						EpgManager.logDebug("DEBUG: Before disconnect");
						client.disconnect();
						EpgManager.logDebug("DEBUG: After disconnect");
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Lists the directories below path by running find over SSH, then keeps the lines of buffer
	 * that start with the normalized path, each given a trailing slash, except the trash
	 * directory. For example, path "/hdd/movie" and an output line "/hdd/movie/series" give
	 * "/hdd/movie/series/". A single quote in the path is sent as '\'' so the path stays one
	 * quoted shell word. If nothing matches, including when the SSH command fails, the result
	 * holds only the path as passed in.
	 */
	public final RecentPaths listDirectories(final String path,
			final boolean bProcOut) {
		String prfPfad = path;
		final RecentPaths recent = new RecentPaths();
		try {
			final String trashDir = PreferenceProfiles.getInstance()
					.getString("edittext_trash_dir", "/hdd/movie/.Trash");

			if (!prfPfad.endsWith("/"))
				prfPfad = prfPfad + "/";
			final String prfTPfad = trashDir.endsWith("/") ? trashDir : trashDir
					+ "/";

			// the path is quoted for the remote shell
			String cmd = "find '" + prfPfad.replace("'", "'\\''") + "' -type d";

			// -follow makes find also descend into directories reached through symbolic links.
			if (bProcOut)
				cmd += " -follow";

			executeSshCommand(cmd);

			final String str = buffer.toString();
			final String[] lines = str.split("\n");
			String pathline = null;
			for (final String line : lines) {
				// Lines that do not start with the path, such as error text, are ignored.
				if (line.startsWith(prfPfad)) {
					pathline = line.trim();
					if (!pathline.endsWith("/"))
						pathline = pathline + "/";
					// Comparing against the normalized trash path excludes exactly the trash
					// directory; its subdirectories still pass this test.
					if (pathline != null && pathline.length() > 0
							&& !prfTPfad.equals(pathline))
						recent.history.add(pathline);
				}
			}
		} catch (final Exception e) {
		}

		if (recent.history.size() == 0)
			recent.history.add(path);

		return recent;
	}

	/**
	 * Returns the receiver's global tag list, or null when the request fails.
	 */
	public final List<Label> getTags() {
		List<Label> tags = null;
		try {
			tags = (List<Label>) fetchFor("/web/gettags", new TagHandler(
					"e2tag"));
		} catch (Exception e) {
		}

		return tags;
	}

	/**
	 * Reads the tags of one recording, identified by its service reference.
	 */
	private List<Label> getMovieTags(String sref) {
		List<Label> tags = null;
		final String url = "/web/movietags?sref="
				+ urlEncode(sref);
		try {
			tags = (List<Label>) fetchFor(url, new TagHandler(
					"e2tag"));
		} catch (Exception e) {
		}

		return tags;
	}

	/**
	 * Probes whether the receiver offers the JSON movie-tags API. Any parsed list, even an empty
	 * one, means the API is present. An HTTP error or parse failure becomes null inside the
	 * request path, and so false here.
	 */
	private boolean checkApiMovieTags() {
		final String url = "/api/movietags";
		List<?> movies = null;
		try {
			movies = fetchFor(url, new RecordingJsonParser());
		} catch (Exception e) {
			return false;
		}

		if (movies != null)
			return true;
		else
			return false;
	}

	/**
	 * Spaces are removed from the tag first, so "My Tag" is sent as add=MyTag. Without sref the
	 * tag goes into the receiver's global list. True only means that some list was parsed from the
	 * answer.
	 */
	private boolean addMovieTag(Label tag, String sref) {
		final String url = "/web/movietags?add="
				+ urlEncode(tag.value.replace(" ", ""))
				+ ((sref != null) ? ("&sref=" + urlEncode(sref)) : "");
		List<?> movies = null;
		try {
			movies = fetchFor(url, new TagHandler(
					"e2tag"));
		} catch (Exception e) {
			return false;
		}

		if (movies != null)
			return true;
		else
			return false;
	}

	/**
	 * Mirrors addMovieTag with del= and the same space removal.
	 */
	private boolean removeMovieTag(Label tag, String sref) {
		final String url = "/web/movietags?del="
				+ urlEncode(tag.value.replace(" ", ""))
				+ ((sref != null) ? ("&sref=" + urlEncode(sref)) : "");
		List<?> movies = null;
		try {
			movies = fetchFor(url, new TagHandler(
					"e2tag"));
		} catch (Exception e) {
			return false;
		}

		if (movies != null)
			return true;
		else
			return false;
	}

	/**
	 * Loads the recordings of a directory in at most two passes. With an OWIF web interface and
	 * apiEditorWasUsed false, it first asks the JSON /api/movielist. If that gives null or an
	 * empty list and the parser saw no directory entry, it logs the failure and repeats with the
	 * XML /web/movielist. Passing true skips the JSON attempt. The dirname always gets a trailing
	 * slash.
	 */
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

			if (usesApiEditor() && !apiEditor) {
				RecordingJsonParser jsonParse = new RecordingJsonParser();
				movies = (List<EventDetails>) fetchFor(url, jsonParse);
				// A non-empty list, or a directory seen in the answer, ends the loop. Only an
				// empty or failed JSON answer leads to the XML retry.
				if (apiEditor || (movies != null && movies.size() != 0)
						|| jsonParse.hasDirectory) {
					break;
				}
				EpgManager
						.logDebug("ERROR getting movies from API, using fallback");
				apiEditor = true;
			} else {
				movies = (List<EventDetails>) fetchFor(url, new MovieInfoHandler("e2movie", cpath));
				break;
			}

		}

		return movies;
	}

	/**
	 * Reports true unless the receiver answers with exactly one power-state element, so an
	 * unreachable box is treated as being in standby.
	 */
	public final boolean isInStandby() {
		try {
			List<?> result = fetchFor("/web/powerstate",
					new StandbyHandler("e2powerstate"));
			if (result != null && result.size() == 1) {
				return ((StringFlag) result.get(0)).isEnabled();
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Asks the power state of the given profile within 10 seconds. It returns 0 for standby and 1
	 * for running. It returns 2 when the answer is missing or is not exactly one element, which
	 * includes a failed request because the request path catches its own errors. It returns -1
	 * when reading the settings or the cast throws.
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
			List<?> result = fetchWithParams("/web/powerstate", new StandbyHandler(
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

	/**
	 * Prefers the combined now/next list. A null or empty answer falls back to the now-only list
	 * for the same bouquet.
	 */
	public final List<EpgEvent> getEventsNowNext(final Bouquet bouquet) {
		List<EpgEvent> events = (List<EpgEvent>) fetchFor("/web/epgnownext"
				+ "?bRef=" + urlEncode(bouquet.reference), new EpgEventHandler(
				"e2event", true));

		if (events != null && events.size() != 0)
			return events;

		return (List<EpgEvent>) fetchFor("/web/epgnow" + "?bRef="
				+ urlEncode(bouquet.reference), new EpgEventHandler(
				"e2event", true));
	}

	/**
	 * Returns the EPG of one service, optionally making the receiver tune to it first. With
	 * zapViaStream it opens the service's stream URL on the streaming port, keeps it open 2
	 * seconds and then waits 3 more. With zapFirst it zaps over the web interface, wakes the box
	 * if the zap fails while in standby, and waits 5 seconds. Errors while tuning are only logged,
	 * and the EPG request is made in every case.
	 */
	public final List<EpgEvent> getEventList(final Service2 referenceFilter,
			boolean zapFirst, boolean zapViaStream) {
		if (zapViaStream) {
			// opening the stream makes the receiver tune to the service
			try {
				URL url = new URL(buildUrl(PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
						PreferenceProfiles.getInstance().getString("edittext_host_internal", ""),
						PreferenceProfiles.getInstance().getString("edittext_port_streaming_service", "8001"))
						+ "/" + urlEncode(referenceFilter.getServiceRef()));
				EpgManager.logDebug("Zap stream before "
						+ referenceFilter.getServiceRef());
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				try {
					con.setConnectTimeout(3000);
					con.setReadTimeout(3000);
					con.connect();

					BufferedInputStream in = new BufferedInputStream(con
							.getInputStream());
					try {
						Thread.sleep(2000);
					} finally {
						in.close();
					}
				} finally {
					con.disconnect();
				}
				// An extra wait after the stream has been closed, before the EPG is requested.
				Thread.sleep(3000);
			} catch (Exception e) {
				EpgManager.logError("Exception in getEventList", e);
			}
		} else if (zapFirst) {
			boolean wasStandby = false;
			// The box is woken only when the zap fails and the box reports standby. The zap is
			// then repeated, and the box is sent back to standby after the wait.
			if (!zapTo(referenceFilter) && isInStandby()) {
				EpgManager.logDebug("Box is in standby. Waking up...");
				setPowerState(Kind.WAKEUP);
				zapTo(referenceFilter);
				wasStandby = true;
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}

			if (wasStandby) {
				EpgManager.logDebug("Box was in standby. Going to sleep...");
				// STANDBY is sent as newstate 0, a toggle, which switches the box that was just
				// woken back to standby.
				setPowerState(Kind.STANDBY);
			}
		}

		String epgRef = referenceFilter.getServiceRef();
		String url = "/web/epgservice" + "?sRef=" + urlEncode(epgRef);

		// When resolveBouquetRefs has replaced an alternative's reference, displayName holds the
		// original "FROM BOUQUET" reference, and that original is used for the EPG request.
		if (referenceFilter.displayName != null
				&& referenceFilter.displayName.length() > 0)
			url = "/web/epgservice" + "?sRef="
					+ urlEncode(referenceFilter.displayName);

		// Calls the synchronized request method directly, with the active profile's settings and a
		// 90-second timeout; the result is null on failure.
		return (List<EpgEvent>) callUrlAndGetObjects(url,
				new EpgEventHandler("e2event", false),
				PreferenceProfiles.getInstance().getBoolean("check_https_internal", false),
				PreferenceProfiles.getInstance().getString("edittext_user_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_password_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_host_internal", ""),
				PreferenceProfiles.getInstance().getString("edittext_port_internal", ""), null,
				PreferenceProfiles.getInstance().getBoolean("check_useauthentication_internal", false),
				PreferenceProfiles.getInstance().getString("session_token", ""), 90000);
	}

	/**
	 * Sends the chosen power action and returns the parsed answer, or null when the request fails.
	 */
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
			nr = 0;
			break;
		case Kind.SLEEP:
			nr = 5;
			break;
		default:
			nr = -1;
			break;
		}
		// Each Kind maps to its newstate code: TOGGLE_STANDBY and STANDBY→0 (toggle), DEEP_STANDBY keeps
		// the initial 1, REBOOT→2, RESTART_GUI→3, WAKEUP→4, SLEEP→5, and any other value sends -1.
		return (List<StringFlag>) fetchFor("/web/powerstate?newstate="
				.concat(String.valueOf(nr)), new EpgEventHandler("e2powerstate", false));
	}

	/**
	 * Checks over FTP whether the configured picon directory can be entered.
	 */
	public final boolean hasPicons() {
		String picPath = PreferenceProfiles.getInstance().getString("edittext_picon_dir", "");

		FTPClient client = openFtp();
		if (client != null) {
			try {
				return isHttpSuccess(client.cwd(picPath));
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}


	/**
	 * Downloads picons over FTP from the configured picon directory and all its subdirectories,
	 * and stores one per service key in the database. Keys are service references carrying one
	 * trailing character, and values are service names. For each key it tries, in order, file
	 * names built from the reference, names matched against the directory listing, and reference
	 * variants from buildPiconName. Progress goes to listeners as PROGRESS_PICON_START and
	 * PROGRESS_PICON_COUNT, and the widest saved picon is kept in maxPiconWidth.
	 */
	public final void updatePicons(Map<String, String> picons,
	                         Context applicationContext, int numPicons, EpgDatabase epgdb) {
		FTPClient dcm = null;
		InputStream inStream = null;
		// Target decode width: 100 pixels, or 220 on HD displays. calculateSampleSize has fixed
		// tables for exactly these two widths.
		int iconWidth = 100;


		EpgManager.logDebug("Updating picons from receiver... ");


		String folder = PreferenceProfiles.getInstance().getString(				"edittext_picon_dir", "");
		if (!folder.endsWith("/")) {
			folder += "/";
		}

		// Both fields are static and read elsewhere. They are reset on every run, and lastResult
		// is later set to the directory being scanned.
		lastResult = "";
		installedCount = 0;

		// The FTP host is tested with the web-interface settings. If it is unreachable, the update
		// ends before anything is deleted.
		if (isReachableInternal(PreferenceProfiles.getInstance().getString(				"edittext_host_ftp", "")) == false) {
			return;
		}

		dcm = openFtp();


		if (dcm == null) {
			return;
		}

		List<String> extraPiconDirs;
		int i = 0;
		int p = 0;

		int maxPiconWidth = 0;


		try {

			dcm.enterLocalPassiveMode();
			dcm.setFileType(FTP.BINARY_FILE_TYPE);
			dcm.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

			if (EpgManager.getInstance(applicationContext).isHdDisplay()) {
				EpgManager.logDebug("Using XXHDPI picons if available");
				iconWidth = 220;
			}

			// Limit passed to getSafeBitmap as maxHeight: 400 on HD displays, 200 otherwise.
			int displayHDPico = 400;

			EpgManager.getInstance(applicationContext).notifyListeners("PROGRESS_PICON_START", numPicons);

			HashMap<String, String> available = new HashMap<String, String>();

			extraPiconDirs = getDirsRecursive(folder, dcm);

			if (extraPiconDirs.size() == 0) {
				extraPiconDirs.add(folder);
			}

			// Unless only missing picons are requested, all stored picons are deleted before the
			// first download.
			if (PreferenceProfiles.getInstance().getBoolean(					"only_missingpicons", false) == false) {
				epgdb.deletePicons();
			}

			for (String d : extraPiconDirs) {
				lastResult = d;

				String localFolder = d;

				if (localFolder.endsWith("/") != true) {

					localFolder += "/";
				}

				EpgManager.logDebug("Scanning dir: " + localFolder);

				// Maps each .png file to an uppercase key with spaces turned into underscores,
				// keeping the real file name as the value; "Das Erste HD.png" becomes
				// "DAS_ERSTE_HD.PNG". The map is created once, before the loop over directories.
				for (FTPFile sFile : dcm.listFiles(localFolder)) {

					if (sFile.isDirectory() == false) {

						if (sFile.getName().toLowerCase().endsWith(".png")) {
							available.put(sFile.getName().toUpperCase().replace(" ", "_"), sFile.getName());
						}
					}
				}

				List<String> uploaded = new ArrayList<String>();

				// The stored maximum is removed for each directory and written again below from
				// maxPiconWidth, which keeps growing across directories.
				PreferenceProfiles.getInstance(applicationContext).remove(				"maxPiconWidth");

				p = 0;


				for (String key : picons.keySet()) {
					EpgManager.getInstance(applicationContext).notifyListeners("PROGRESS_PICON_COUNT", p++);

					if (key == null) {
						continue;
					}

					if (uploaded.contains(key)) {
						continue;
					}

					// The key's last character is dropped. For key "1:0:1:AB:CD:1:0:0:0:0:" the
					// first file tried is "1_0_1_AB_CD_1_0_0_0_0.png".
					String sRef = key.substring(0, key.length() - 1);
					String compare = sRef.replace(":", "_") + ".png";
					String compare2 = null;
					String comparePart;

					// For references containing "::", the part before it gives the alternative
					// name; "1:0:1:AB::X" gives "1_0_1_AB.png".
					if (sRef.contains("::")) {

						comparePart = sRef.substring(0, sRef.indexOf("::"));
						compare2 = comparePart.replace(":", "_") + ".png";
					}
					// For stream references the part before "http" is used, and an underscore
					// right before .png is dropped; "4097:0:1:0:0:0:0:0:0:0:http%3a//x" gives
					// "4097_0_1_0_0_0_0_0_0_0.png".
					if (sRef.contains("http")) {

						comparePart = sRef.substring(0, sRef.indexOf("http"));

						compare2 = comparePart.replace(":", "_") + ".png";
						if (compare2.contains("_.png")) {
							compare2 = compare2.replace("_.png", ".png");
						}
					}

					String searchName = localFolder + compare;

					// retrieveFileStream returns null when the server does not start the transfer,
					// for example for a missing file. Each null moves on to the next candidate
					// name.
					inStream = dcm.retrieveFileStream(searchName);

					try {

						if (inStream == null && compare2 instanceof String) {
							searchName = localFolder + "/" + compare2;
							inStream = dcm.retrieveFileStream(searchName);
						}
						if (inStream == null) {


							// Name-based matching only consults the listing map, so no request is
							// made until a listed name matches or the final fallback is reached. A
							// null name throws here; the catch below logs it and the key ends
							// without a picon.
							String rawName = picons.get(key);
							// First tries the name with spaces as underscores, then with spaces
							// removed, so "Das Erste" matches "DAS_ERSTE.PNG" or "DASERSTE.PNG".
							if (available.containsKey(rawName.toUpperCase().replace(" ", "_") + ".PNG")) {
								compare = available.get(rawName.toUpperCase().replace(" ", "_") + ".PNG");
							} else if (available.containsKey(rawName.toUpperCase().replace(" ", "") + ".PNG")) {
								compare = available.get(rawName.toUpperCase().replace(" ", "") + ".PNG");
							} else {
								// Complex transformations only if simple ones fail
								// Build compare with transformations chained
								compare = rawName.toUpperCase()
										.replace(" ", "_")
										.replace("Ä", "AE")
										.replace("Ö", "OE")
										.replace("Ü", "UE")
										.replace("ß", "SS")
										.replace("&", "_")
										.replace("!", "")
										.replace(".", "")
										.replace("É", "E")
										.replace("é", "e")
										.replace("à", "a")
										.replace("À", "A")
										.replace("È", "E")
										.replace("è", "e")
										+ ".PNG";
								// Continue checking in available map with single check per transformation
								if (available.containsKey(compare)) {
									// The third attempt transliterates umlauts and ß, turns & into
									// _ and drops ! and dots; "Sat.1 Gold!" becomes
									// "SAT1_GOLD.PNG".
									compare = available.get(compare);
								} else {
									// Build cascade of nested transformations
									String tempCompare = compare;

									// Each following step works on the result of the previous one,
									// so the replacements accumulate, and the first result found
									// in the listing wins. For example, "N-TV" reaches "NTV.PNG"
									// when hyphens are removed.
									tempCompare = tempCompare.replace("/", "");
									if (available.containsKey(tempCompare)) {
										compare = available.get(tempCompare);
									} else {
										tempCompare = tempCompare.replace("[HD+]", "").trim();
										if (available.containsKey(tempCompare)) {
											compare = available.get(tempCompare);
										} else {
											tempCompare = tempCompare.replace("(06-20)", "").trim();
											if (available.containsKey(tempCompare)) {
												compare = available.get(tempCompare);
											} else {
												// Replace single characters
												tempCompare = tempCompare.replace("_", " ");
												if (available.containsKey(tempCompare)) {
													compare = available.get(tempCompare);
												} else {
													tempCompare = tempCompare.replace(" ", "");
													if (available.containsKey(tempCompare)) {
														compare = available.get(tempCompare);
													} else {
														tempCompare = tempCompare.replace(" ", "_");
														if (available.containsKey(tempCompare)) {
															compare = available.get(tempCompare);
														} else {
															tempCompare = tempCompare.replace("_", "");
															if (available.containsKey(tempCompare)) {
																compare = available.get(tempCompare);
															} else {
																tempCompare = tempCompare.replace("-", "");
																if (available.containsKey(tempCompare)) {
																	compare = available.get(tempCompare);
																} else {
																	tempCompare = tempCompare.replace("+", "PLUS");
																	if (available.containsKey(tempCompare)) {
																		compare = available.get(tempCompare);
																	} else {
																		tempCompare = tempCompare.replace("*", "STAR");
																		if (available.containsKey(tempCompare)) {
																			compare = available.get(tempCompare);
																		} else {
																			tempCompare = tempCompare.replace("&", "AND");
																			if (available.containsKey(tempCompare)) {
																				compare = available.get(tempCompare);
																			} else {
																				// Removes every digit 1 anywhere in the name, not
																				// only a trailing one.
																				tempCompare = tempCompare.replace("1", "");
																				if (available.containsKey(tempCompare)) {
																					compare = available.get(tempCompare);
																				} else {
																					// Final fallback - use raw name
																					compare = rawName + ".png";
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}

							if (compare != null) {

								searchName = localFolder + "/" + compare;
								inStream = dcm.retrieveFileStream(searchName);
							}
						}
						// The last text-based attempt uses the part of the full key before "::".
						if (inStream == null) {

							if (key == null || !key.contains("::")) {
							} else {

								String refPart = key.substring(0, key.indexOf("::"));
								compare2 = refPart.replace(":", "_") + ".png";
								if (compare2 != null) {

									searchName = localFolder + "/" + compare2;
									inStream = dcm.retrieveFileStream(searchName);
								}
							}
						}

						// The remaining four attempts use buildPiconName with the third reference
						// field set to 1 or 2, each with and without the part after "::".
						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, false, false);
							inStream = dcm.retrieveFileStream(searchName);
						}

						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, true, false);
							inStream = dcm.retrieveFileStream(searchName);
						}
						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, false, true);
							inStream = dcm.retrieveFileStream(searchName);
						}
						if (inStream == null) {


							searchName = localFolder + "/" + buildPiconName(sRef, true, true);
							inStream = dcm.retrieveFileStream(searchName);
						}


					} catch (Exception ex) {

						// A failure for one key is logged and the loop continues with the next
						// key; inStream keeps whatever value it held.
						EpgManager.logError("Exception retrieving file", ex);

					}
					if (inStream != null) {
						i++;

						// getSafeBitmap reopens the file by name, so searchName must be the name
						// of the stream that was just found. savePicon's return value is treated
						// as the stored width and tracked for maxPiconWidth.
						int res = epgdb.savePicon(key, getSafeBitmap(inStream, dcm, searchName, iconWidth, !PreferenceProfiles.getInstance(applicationContext).getBoolean(						"alwaysHDIcon", false), EpgManager.getInstance(applicationContext).isHdDisplay() ? displayHDPico : 200));

						if (res > maxPiconWidth) {
							maxPiconWidth = res;
						}

						// Ends the transfer that getSafeBitmap opened last. commons-net requires
						// this after each retrieveFileStream before the connection issues the next
						// command.
						dcm.completePendingCommand();

						uploaded.add(key);

						installedCount++;
					} else {
						EpgManager.logDebug("No picon found for: " + picons.get(key) + " / " + key + " Folder: " + localFolder);
					}

				}

				// The stored value is only replaced by a larger width.
				if (maxPiconWidth > PreferenceProfiles.getInstance(applicationContext).getLong(					"maxPiconWidth", 0L)) {
					PreferenceProfiles.getInstance(applicationContext).putLong(					"maxPiconWidth", maxPiconWidth);
				}

			}

		} catch (IOException ex) {
			// An IOException or running out of memory ends the whole update. The finally block
			// disconnects and logs how many picons were found out of the total.
			EpgManager.logError("IOException loading picons", ex);

		} catch (OutOfMemoryError ex) {
			EpgManager.logDebug("Exception loading picons: Out of memory");

		} finally {
			try {
				EpgManager.logDebug("DEBUG: Before disconnect");
				dcm.disconnect();
				EpgManager.logDebug("DEBUG: After disconnect");

				EpgManager.logDebug("Picons found: " + i + " / " + picons.size());
			} catch (IOException ex) {
			}
		}


	}

	
	/**
	 * Download all picons of a list
	 */
	public static void downloadPicons(Map<String, String> piconIds, Context context, int piconCount, EpgDatabase database)
	{
		// Takes picons from EpgManager's online list instead of the receiver: for each entry the
		// file is looked up by service name, downloaded and saved under the key. installedCount is
		// increased but not reset here, and maxPiconWidth only grows.
		EpgManager.logDebug("Downloading picons...");
		EpgManager.getInstance(context).notifyListeners("PROGRESS_PICON_START", piconCount);
		EpgManager.getInstance(context);
		List<String> piconList = EpgManager.fetchPiconList();
		int count = 0;
		int max = 0;
		
		for (Map.Entry<String, String> piconId : piconIds.entrySet())
		{
			// The count is sent before the entry is processed, so the first value reported is 0.
			EpgManager.getInstance(context).notifyListeners("PROGRESS_PICON_COUNT", count);
			EpgManager.getInstance(context);
			String piconUrl = EpgManager.findPiconFile(piconList, piconId.getValue());
			if (piconUrl != null)
			{
				EpgManager.getInstance(context);
				Bitmap bitmap = EpgManager.downloadPicon(piconUrl);
				if (bitmap != null)
				{
					int currentMax = database.savePicon(piconId.getKey(), bitmap);
					if (currentMax > max)
						max = currentMax;
					installedCount++;
				}
			}
			count++;
		}
		
		if ((long)max > PreferenceProfiles.getInstance(context).getLong("maxPiconWidth", 0L))
			PreferenceProfiles.getInstance(context).putLong("maxPiconWidth", (long)max);
	}
	
	/**
	 * Get a list of all directories
	 */
	private List<String> getDirsRecursive(String path, FTPClient client)
	{
		// Builds a depth-first list: the path itself, then each subdirectory followed by its own
		// subtree. For example, "/picon" with a subdirectory "a" that contains "b" yields
		// "/picon/", "/picon/a/", "/picon/a/b/". "." and ".." are skipped, and a listing error is
		// logged while the directories collected so far are returned.
		List<String> folders = new ArrayList<String>();
		if (!path.endsWith("/") && !path.endsWith("\\"))
			path = path + "/";
        folders.add(path);

		try
		{	
		    for (FTPFile file : client.listFiles(path))
		    {
		        if (file.isDirectory() && !file.getName().toLowerCase().equals(".") && !file.getName().toLowerCase().equals(".."))
		        {
		        	List<String> list = getDirsRecursive(path + file.getName(), client);
		        	folders.addAll(list);
		        }
		    }

		} 
		catch (Exception e)
		{
			EpgManager.logError("Exception in getDirsRecursive " + path, e);
        }
		
		return folders;
	}
	
	/**
	 * Build picon filename from picon reference
	 */
	private static String buildPiconName(String channelId, boolean small, boolean removeApp)
	{
		// Rewrites the third field of the reference to "1", or to "2" when small is set, and turns
		// the result into a file name; "1:0:19:AB:CD:1:0:0:0:0" becomes
		// "1_0_1_AB_CD_1_0_0_0_0.png". split drops trailing empty fields but keeps an inner empty
		// field, so "::" survives. A reference with two fields or fewer yields just ".png".
		String[] tab = channelId.split(":");
		
		StringBuilder name = new StringBuilder();
		if (tab != null && tab.length > 2)
		{
			int i = 0;
			for (String element : tab)
			{
				if (i == 2)
				{
					if (small)
						name.append("2");
					else
						name.append("1");
				}
				else
					name.append(element);
				
				if (i < tab.length - 1)
					name.append(":");
				
				i++;
			}
		}

		// With removeApp the name is cut before the first "::", dropping the appended part.
		String picString = name.toString();
		
		if (removeApp && picString.contains("::"))
			picString = picString.substring(0, picString.indexOf("::"));
		
		picString = picString.replace(":", "_") + ".png";
		
		return picString;
	}
	
	/**
	 * Calculate the sample size for resizing the bitmap
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean keepAspectRatio, int maxWidth)
    {
		// Returns the power-of-two factor that BitmapFactory uses to shrink while decoding. Widths
		// 100 and 220 have fixed tables; a 400-pixel picon requested at 100 gives 4 and decodes
		// 100 wide. Widths not listed there use the halving loop, and at the end the factor
		// doubles once more if the width would still exceed maxWidth.
		int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        
        if (reqWidth == 220)
        {
        	if (width <= 220)
        		return 1;
        	else if (width == 300)
        		return 1;
        	else if (width == 400)
        		return 1;
        	else if (width == 800)
        		return 2;
        }

        if (reqWidth == 100)
        {
        	if (width <= 100)
        		return 1;
        	else if (width == 220)
        		return 2;
        	else if (width == 400)
        		return 4;
        	else if (width == 800)
        		return 8;
        }

        // Wenn das Bild groesser ist als erlaubt => Downsampling
        if (height > reqHeight || width > reqWidth)
        {	
        	int halfHeight = height / 2;
        	int halfWidth = width / 2;

            // Doubles the factor while both halves, divided by it, still reach the requested size.
            // For 1000x600 requested at 500x300: 300/1 ≥ 300 and 500/1 ≥ 500 gives 2, then 150 <
            // 300 stops, so the bitmap decodes at 500x300. With keepAspectRatio the factor is
            // doubled again whenever the half width divided by it differs from the requested
            // width.
            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth)
                sampleSize *= 2;
            
            // Might still be too big here
            if (keepAspectRatio && (halfWidth / sampleSize != reqWidth))
            	sampleSize *= 2;
        }
        
        // maxWidth is compared with the width; getSafeBitmap passes its maxHeight argument into
        // this slot.
        if ((width / sampleSize) > maxWidth)
        	sampleSize *= 2;

        return sampleSize;
    }
	
	/**
	 * Returns the timer list without EPGRefresh entries, in at most two passes. The first pass
	 * uses the JSON /api/timerlist on OWIF web interfaces, or the VPS plugin's list when
	 * checkVpsPlugin is set. A null or empty result repeats with the plain /web/timerlist XML. In
	 * that fallback pass an empty list becomes null when an error message is present, so callers
	 * can tell "no timers" from a failed request.
	 */
	public final List<TimerEntry> getTimers(boolean checkVpsPlugin, boolean alwaysUseFallback)
	{
		while (true)
		{
			// Clearing the message at the start of each pass lets the check below react only to
			// errors from the current pass.
			setError("");
	        String url = "/web/timerlist";
	        
	        if (usesApiEditor() && !alwaysUseFallback)
	        {
	        	url = "/api/timerlist";
	        }
	        else
	        {
	        	if (checkVpsPlugin && !alwaysUseFallback)
	        		url = "/vpsplugin/web/timerlist";
	        }
	
	        List<TimerEntry> list;
	        if (usesApiEditor() && !alwaysUseFallback)
	        {
	        	list = (List<TimerEntry>)fetchFor(url, new TimerJsonParser());
	        }
	        else
	        	list = (List<TimerEntry>)fetchFor(url, new TimerListParser("e2timer"));
	    
	        // Remove EPGRefresh
	        if (list != null)
	        {
	        	// Walking backwards keeps the remaining indices valid while entries are removed.
	        	for (int i = list.size() - 1; i >= 0; i--)
	        	{
	        		if (list.get(i).name != null && "EPGRefresh".equalsIgnoreCase(list.get(i).name))
	        			list.remove(i);
	        	}
	        }
		
	        if ((list != null && list.size() != 0) || alwaysUseFallback)
	        {
	        	if (list != null && list.size() == 0 && resultMessage != null && resultMessage.length() > 0)
	        		list = null;
	        
				return list;
	        }
	        else
			{
				EpgManager.logDebug("ERROR getting timer from API, using fallback");
				
				// Use fallback
				checkVpsPlugin = false;
				alwaysUseFallback = true;
			}
		}
	}
	
	/**
	 * Loads the TV bouquets and then their services, with one request per bouquet. If there are no
	 * bouquets or all are empty, it uses the all-services listing instead. Radio bouquets are
	 * appended with a "Radio: " prefix when check_radio_bq is on, empty bouquets are removed
	 * unless keepEmpty is set, and alternative references are resolved. Errors in the later steps
	 * are only logged, and the returned list is never null.
	 */
	public final List<Bouquet> getBouquets(Context context, boolean keepEmpty)
	{
		EpgManager.logDebug("Get bouquets");
		String url = "/web/getservices";
		List<Bouquet> map = (List<Bouquet>)fetchFor(url, new ServiceNameHandler("e2service", EpgManager.getInstance(context).getMaxServices()));
		if (map == null)
			map = new ArrayList<Bouquet>();
		
		for (Bouquet bouquet : map)
		{
			List<Service2> res = (List<Service2>)fetchFor("/web/getservices?sRef=" + urlEncode(bouquet.reference), new ServiceNameHandler2("e2service"));
			if (res != null)
				bouquet.setServices(res);
		}
		
		if (map == null)
			map = new ArrayList<Bouquet>();
		
		int countChans = 0;
		for (Bouquet bouquet : map)
		{
			countChans += bouquet.shown.size();
		}
		
		// countChans sums the visible services of all bouquets; zero means the per-bouquet
		// requests gave nothing usable.
		if (map.size() == 0 || countChans == 0)
		{
			EpgManager.logDebug("Workaround: Using alternative bouquet listing");
			map = (List<Bouquet>)fetchFor("/web/getallservices", new ServiceListHandler("e2bouquet", EpgManager.getInstance(context).getMaxServices()));
		}

		if (map == null)
			map = new ArrayList<Bouquet>();
		
		try
		{
			// Radio bouquets are only added when TV bouquets exist. Their query reference is
			// already percent-encoded and is sent without urlEncode.
			if (map.size() > 0 && PreferenceProfiles.getInstance().getBoolean("check_radio_bq", true))
			{
				// Radio
				List<Bouquet> radio = (List<Bouquet>)fetchFor("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet", new ServiceNameHandler("e2service", EpgManager.getInstance(context).getMaxServices()));
				
				if (radio == null)
					radio = new ArrayList<Bouquet>();
				
				for (Bouquet r : radio)
				{
					List<Service2> res = (List<Service2>)fetchFor("/web/getservices?sRef=" + urlEncode(r.reference), new ServiceNameHandler2("e2service"));
					if (res != null)
					{
						r.setServices(res);
						r.setName("Radio: " + r.title);
						r.radio = true;
						map.add(r);
					}
				}
			}
			
			// Remove empty bouquets
			if (!keepEmpty && map != null)
			{
				// Backwards removal keeps the remaining indices valid.
				for (int i = map.size() - 1; i >= 0; i--)
				{
					if (map.get(i).shown.size() == 0)
						map.remove(i);
				}
			}
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error getting bqs: " + e.getMessage());
		}
		
		try
		{
			resolveBouquetRefs(map);
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error replacing bqs: " + e.getMessage());
		}
		
		return map;
	}
	
	/**
	 * Fills one bouquet from the given reference and resolves its alternatives. A failed request
	 * leaves its services unchanged.
	 */
	public final Bouquet loadBouquetServices(Bouquet bouquet, String serviceRef)
	{
		EpgManager.logDebug("Get services for bouquets");
		String url = "/web/getservices?sRef=";
		
		List<Service2> res = (List<Service2>)fetchFor(url + urlEncode(serviceRef), new ServiceNameHandler2("e2service"));
		if (res != null)
			bouquet.setServices(res);
		
		resolveBouquetRef(bouquet);
		
		return bouquet;
	}
	
	/**
	 * Works like getBouquets but skips the per-bouquet service requests. It returns null when the
	 * first request fails, because the later steps then throw and are only logged. A failed radio
	 * request throws inside the loop, which also skips the removal of empty bouquets.
	 */
	public final List<Bouquet> getBouquetsWithoutServices(Context context, boolean keepEmpty)
	{
		EpgManager.logDebug("Get bouquets without services");
		
		String url = "/web/getservices";
		List<Bouquet> map = (List<Bouquet>)fetchFor(url, new ServiceNameHandler("e2service", EpgManager.getInstance(context).getMaxServices()));
		
		try
		{
			if (PreferenceProfiles.getInstance().getBoolean("check_radio_bq", true))
			{
				// Radio
				List<Bouquet> radio = (List<Bouquet>)fetchFor("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet", new ServiceNameHandler("e2service", EpgManager.getInstance(context).getMaxServices()));
				
				for (Bouquet r : radio)
				{
					r.setName("Radio: " + r.title);
					r.radio = true;
					map.add(r);
				}
			}
			
			// Remove empty bouquets
			if (!keepEmpty && map != null)
			{
				for (int i = map.size() - 1; i >= 0; i--)
				{
					if (map.get(i).shown.size() == 0)
						map.remove(i);
				}
			}
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error getting bqs: " + e.getMessage());
		}
		
		try
		{
			resolveBouquetRefs(map);
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Error replacing bqs: " + e.getMessage());
		}
		
		return map;
	}
	
	/**
	 * Lists the TV or radio providers and inserts an "all services" entry at the top whose
	 * reference selects every service of that kind. Returns null when the request fails. The entry
	 * names require resources to be set.
	 */
	private List<Service2> getProviders(boolean radio)
	{
		EpgManager.logDebug("Get providers");
		String url = "/web/getservices?sRef=1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		
		if (radio)
		{
			url = "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		}
		
		List<Service2> retList = (List<Service2>)fetchFor(url, new ServiceNameHandler2("e2service"));
		
		Service2 allServices = new Service2();
		if (radio)
		{
			allServices.setServiceName(resources.getString(R.string.all_services_radio));
			allServices.setServiceRef("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");
		}
		else
		{
			allServices.setServiceName(resources.getString(R.string.all_services_tv));
			allServices.setServiceRef("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");
		}
		
		if (retList != null)
			retList.add(0, allServices);
		
		return retList;
	}
	
	public final List<Service2> getServices(String parentService)
	{
		EpgManager.logDebug("Get services");
		String url = "/web/getservices?sRef=";
		
		return (List<Service2>)fetchFor(url + urlEncode(parentService), new ServiceNameHandler2("e2service"));
	}

	/**
	 * For each service whose reference contains "FROM BOUQUET", keeps the original in displayName
	 * and replaces the reference with the first one the receiver returns for it, at one request
	 * per such service. zapTo and getEventList then prefer displayName.
	 */
	private void resolveBouquetRefs(List<Bouquet> map)
	{
		for (Bouquet bq : map)
		{
			for (Service2 srv : bq.shown)
			{
				if (srv.getServiceRef().contains("FROM BOUQUET"))
				{
					srv.displayName = srv.getServiceRef();
					srv.setServiceRef(getAlternativeServiceRef(srv.getServiceRef()));
				}
			}
		}
	}

	private void resolveBouquetRef(Bouquet bq)
	{
		for (Service2 srv : bq.shown)
		{
			if (srv.getServiceRef().contains("FROM BOUQUET"))
			{
				srv.displayName = srv.getServiceRef();
				srv.setServiceRef(getAlternativeServiceRef(srv.getServiceRef()));
			}
		}
	}
	
	/**
	 * Returns the given reference unchanged when the receiver returns no entry.
	 */
	private String getAlternativeServiceRef(String ref)
	{
		EpgManager.logDebug("Get alternative service ref");
		List<Service2> list = (List<Service2>)fetchFor("/web/getservices?sRef=" + urlEncode(ref), new ServiceReferenceHandler("e2service"));
		if (list != null && list.size() > 0)
			return list.get(0).getServiceRef();
		
		return ref;
	}

	/**
	 * Replaces the process-wide default socket factory and hostname verifier of
	 * HttpsURLConnection. The trust manager accepts any certificate chain and the verifier accepts
	 * any host name. This affects every HTTPS connection created afterwards in the process, not
	 * only those to the receiver. If both the "SSL" and "TLS" contexts fail, the defaults stay as
	 * they were.
	 */
	private void disableCertificateChecks()
	{
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager()
				{
					public java.security.cert.X509Certificate[] getAcceptedIssuers()
					{
						return new java.security.cert.X509Certificate[]
						{};
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) { }

					public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				}
		};

		HostnameVerifier hostnameVerifier = new HostnameVerifier()
		{
			public boolean verify(String hostname, SSLSession session)
			{
				return true;
			}
		};

		try
		{
			SSLContext sc = SSLContext.getInstance(sslProtocol);
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		}
		catch (Exception e)
		{
			try
			{
				sslProtocol = "TLS";
				
				SSLContext sc = SSLContext.getInstance(sslProtocol);
				sc.init(null, trustAllCerts, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

			}
			catch (Exception e2)
			{
			}
		}
	}
	
	/**
	 * Asks the receiver to switch to the service and returns its success flag, with the receiver's
	 * message in resultMessage. A null service or a failed request gives false.
	 */
	public final boolean zapTo(Service2 serviceRef)
	{
		if (serviceRef != null)
		{
			String url = "web/zap?sRef=" + urlEncode(serviceRef.getServiceRef());
			
			// Prefer the original service reference if one was stored
			if (serviceRef.displayName != null)
			{
				if (serviceRef.displayName.length() > 0)
					url = "web/zap?sRef=" + urlEncode(serviceRef.displayName);
			}
			
			List<ApiResult> list = (List<ApiResult>)fetchFor(url, new SimpleXmlParser("e2simplexmlresult"));
	
			if (list != null && list.size() == 1)
			{
				resultMessage = list.get(0).message;
				EpgManager.logDebug("Zapped to: " + serviceRef.serviceName2 + " -> " + resultMessage);
				
				return list.get(0).success;
			}
		}
			
		return false;
	}
	
	/**
	 * Deletes a recording through the web interface; the result and message follow the same
	 * e2simplexmlresult pattern as zapTo.
	 */
	public final boolean deleteRecording(String serviceRef)
	{
		String url = "web/moviedelete?sRef=" + urlEncode(serviceRef);
		
		List<ApiResult> list = (List<ApiResult>)fetchFor(url, new SimpleXmlParser("e2simplexmlresult"));
			
		if (list != null && list.size() == 1)
		{
			resultMessage = list.get(0).message;
			EpgManager.logDebug("Aufnahme geloescht: " + serviceRef + " -> " + resultMessage);
			
			return list.get(0).success;
		}
			
		return false;
	}

	/**
	 * Changes a recording's title or tags. Without tags it renames through the web interface; with
	 * tags it uses the movie-tags API when one answers. If that fails or is missing, it edits the
	 * recording's .meta file over FTP: the second line is the title and the fifth holds the tags.
	 */
	public final boolean updateMovieMeta(String moviePath, String serviceRef, String oldTitle, String title, String tags, boolean overwrite, boolean mergeTags)
	{
		// Try to use API
		if (tags == null)
		{
			// Rename file
			if (!serviceRef.toLowerCase().endsWith(".ts") && title.indexOf(".") > 0)
			{
				// Strips an extension from the new title unless the recording is a .ts file; title
				// "Show.mkv" for a .mkv reference becomes "Show". A dot at position 0 does not
				// count.
				title = title.substring(0, title.lastIndexOf("."));
			}
			
			List<ApiResult> list = (List<ApiResult>)fetchFor("web/movierename?sRef=" + urlEncode(serviceRef) + "&newname=" + urlEncode(title), new SimpleXmlParser("e2simplexmlresult"));
			
			boolean res = false;
			
			if (list != null && list.size() == 1)
			{
				resultMessage = list.get(0).message;
				res = list.get(0).success;
			}
			
			if (res)
				return true;
			
			EpgManager.logDebug("Movie renaming using API failed, try with FTP.");
		}
		else
		{
			// The tag route runs only when the JSON movie-tags API answered.
			if (checkApiMovieTags())
			{
				// Update tags
				List<Label> origTags = getMovieTags(serviceRef);
				List<Label> deleteTags = new ArrayList<Label>();
				List<Label> addTags = new ArrayList<Label>();
				
				// Find out which tags are not there any more
				String[] arrNew = tags.split(" ");
				List<Label> newList = new ArrayList<Label>();
				for (String element : arrNew)
				{
					Label nextLab = new Label();
					nextLab.value = element;
					newList.add(nextLab);
				}
				
				// Find out which tags should be added
				for (String element : arrNew)
				{
					Label nextLab = new Label();
					nextLab.value = element;
					// The tags are not already there
					if (!containsMovieTag(origTags, nextLab))
					{
						// Tags from the new string that the recording lacks go to addTags, or to
						// deleteTags when mergeTags is set.
						if (mergeTags)
							deleteTags.add(nextLab);
						else
							addTags.add(nextLab);
					}
				}
				
				// Existing tags missing from the new string are deleted only when neither
				// overwrite nor mergeTags is set.
				for (Label orig : origTags)
				{
					// The tag is not there any more, delete it
					if (!containsMovieTag(newList, orig) && !overwrite && !mergeTags)
						deleteTags.add(orig);
				}
				
				// Now add and delete
				for (Label l : addTags)
				{
					addMovieTag(l, serviceRef);
				}
				
				for (Label l : deleteTags)
				{
					removeMovieTag(l, serviceRef);
				}
				
				// Returns true whatever the individual add and remove requests answered.
				return true;
			}
			
			EpgManager.logDebug("Movie tags using API failed, try with FTP.");
		}
		
		// Store with FTP
		String metaPath = moviePath + ".meta";
		// moviePath must contain a slash. The directory is the part before the last slash, and the
		// meta name is the full file name plus ".meta"; "/hdd/movie/a.ts" gives "/hdd/movie" and
		// "a.ts.meta".
		String directory = moviePath.substring(0, moviePath.lastIndexOf("/"));
		String metaName = metaPath.substring(metaPath.lastIndexOf("/") + 1);
		InputStream inputStream = null;
		
		FTPClient client = openFtp();
		if (client != null)
		{
			try
			{
				// Get old meta content
				client.enterLocalPassiveMode();
				client.setFileType(FTP.BINARY_FILE_TYPE);
				client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				inputStream = client.retrieveFileStream(metaPath);
				
				if (inputStream == null)
					return false;
				
				// Get original tags, change and upload
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				
				String line;
				int i = 0;
				
				StringBuilder total = new StringBuilder();
				String newline = System.getProperty("line.separator");
				
				while ((line = br.readLine()) != null)
				{
					// The tags line: overwrite appends the new tags after the old ones, and
					// mergeTags removes the given tags from the line ("a b c" with tags "b" gives
					// "a c"). Otherwise the line is replaced by tags.
					if (tags != null && i == 4)
					{
						if (overwrite)
						{
							total.append(line + " " + tags);
						}
						else
						{
							if (mergeTags)
							{
								StringBuilder mergedLine = new StringBuilder();
								String[] arrOld = tags.split(" ");
								String[] arrNew = line.split(" ");
								
								List<String> remove = new ArrayList<String>();
								for (String element : arrOld)
								{
									remove.add(element);
								}

								for (String element : arrNew)
								{
									if (!remove.contains(element))
									{
										if (mergedLine.toString().length() > 0)
											mergedLine.append(" ");
										mergedLine.append(element);
									}
								}
								
								total.append(mergedLine.toString());
							}
							else
								total.append(tags);
						}
					}
					else
					{
						// The title line is replaced only when it equals oldTitle exactly.
						if (oldTitle != null && title != null && i == 1)
						{
							if (line.equals(oldTitle))
								total.append(title);
							else
								total.append(line);
						}
						else
							total.append(line);
					}
					
					total.append(newline);
					i++;
				}

				// The download is finished before disconnecting, and the upload then uses a fresh
				// connection.
				if (client != null)
					client.completePendingCommand();
				
				if (inputStream != null)
				{
					inputStream.close();
				}
				
				client.disconnect();
				
				client = openFtp();
				client.setFileType(FTP.BINARY_FILE_TYPE);
				client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				// The rewritten file is encoded with the platform's default charset.
				InputStream uploadStream = new ByteArrayInputStream(total.toString().getBytes());
				
				try
				{
					// The file is stored by its bare name relative to the directory entered here.
					client.cwd(directory);
					boolean resultFtp = client.storeFile(metaName, uploadStream);
					EpgManager.logDebug("FTP result: " + resultFtp);
					return resultFtp;
				}
				finally
				{
					uploadStream.close();
				}
			}
			catch (Exception e)
			{
				EpgManager.logDebug("Exception saving movie tags");
				EpgManager.logDebug(e.getClass().toString());
				EpgManager.logDebug(e.getMessage()); 
			}
			finally
			{
				try
				{
					if (inputStream != null)
						inputStream.close();

					client.disconnect();
				}
				catch (IOException e)
				{
				}
			}
		}
		return false;
	}

	/**
	 * Identifies the timer by service reference plus begin and end in seconds. An answer starting
	 * with "No matching" also counts as success, since the timer is then already gone.
	 */
	public final boolean deleteTimer(final EpgEvent eventDelete) {
		if (eventDelete != null) {
			long begin = eventDelete.getStartSeconds();
			long end = eventDelete.getEndSeconds();
			String url = "/web/timerdelete?sRef="
					+ urlEncode(eventDelete.getServiceRef()) + "&begin=" + begin + "&end=" + end;
			List<?> result = this.fetchEntries(url, new SimpleXmlParser("e2simplexmlresult"));
			if (result != null && result.size() == 1) {
				this.resultMessage = ((ApiResult) result.get(0)).message;
				EpgManager.logDebug("Delete Timer: " + eventDelete.getName() + " -> " + this.resultMessage);
				boolean success = ((ApiResult) result.get(0)).success;
				return !success && this.resultMessage != null && this.resultMessage.startsWith("No matching") || success;
			}
		}
		return false;
	}

	/**
	 * Chooses between changing and re-creating the timer. When the old timer (sTime) lacks times
	 * or is not running now, it is deleted and the new one (list) is added. When it is running, it
	 * is changed in place, and only a failed change leads to delete and re-add. For example, at
	 * 20:30 an old timer running 20:00–21:00 takes the change path.
	 */
	public final boolean saveTimer(final EpgEvent list, final EpgEvent sTime, final Context context) {
		final Date toDate = new Date();
		if (sTime == null || sTime.startTime == null || sTime.endTime == null
				|| !(toDate.after(sTime.startTime) && toDate.before(sTime.endTime))) {
			this.deleteTimer(sTime);
			return this.sendTimer(list, context, null, false, false);
		}
		final boolean send = this.sendTimer(list, context, sTime, false, false);
		if (!send) {
			this.deleteTimer(sTime);
			return this.sendTimer(list, context, null, false, false);
		}
		return send;
	}

	/**
	 * Adds a timer, or changes one when oldEvent is given, and returns the receiver's success
	 * flag. On failure it calls itself once with repeat set, which cuts the description to 250
	 * characters plus "..." (a 400-character text becomes 253). resultMessage becomes "OFFLINE"
	 * when no single answer is parsed.
	 */
	public final boolean sendTimer(final EpgEvent selectedEvent, final Context context, final EpgEvent oldEvent, boolean changeEventIdWasTried,
			boolean repeat) {
		if (selectedEvent != null) {
			// enabled becomes "1" when isRecording() is true and is sent as the disabled
			// parameter.
			String enabled = "0";
			if (selectedEvent.isRecording()) {
				enabled = "1";
			}

			String decscription = selectedEvent.shortText;
			if (decscription == null || decscription.length() == 0) {
				decscription = selectedEvent.longText;
			}

			if (repeat && decscription != null) {
				if (decscription.length() > 250) {
					decscription = decscription.substring(0, 250) + "...";
				}
			}

			// dirname is left out when the path is null, empty or equal to the default movie
			// directory. Both get a trailing slash before the comparison, so "/hdd/movie" and
			// "/hdd/movie/" match.
			String dirname = "&dirname=" + urlEncode(selectedEvent.path);
			String movieDir = PreferenceProfiles.getInstance().getString("edittext_movie_dir", "/hdd/movie").trim();
			if (!movieDir.endsWith("/")) {
				movieDir += "/";
			}

			String eventPath = selectedEvent.path;
			if (eventPath != null) {
				if (!eventPath.endsWith("/")) {
					eventPath += "/";
				}

				if (movieDir.equals(eventPath) || eventPath.length() == 0) {
					dirname = "";
				}
			} else {
				dirname = "";
			}

			String service_ref = selectedEvent.getServiceRef();
			// A missing reference is looked up by service name; if that also fails, nothing is
			// sent.
			if (service_ref == null || service_ref.length() == 0) {
				final EpgManager epg = EpgManager.getInstance(context);
				service_ref = epg.findServiceNameByRef(selectedEvent.getServiceName());
				if (service_ref == null || service_ref.length() == 0) {
					this.resultMessage = "Selected service is empty";
					return false;
				}
			}
			String add_timer = "/web/timeradd?sRef=" + urlEncode(service_ref);
			// A given old event switches the request from timeradd to timerchange with the same
			// parameters.
			if (oldEvent != null) {
				add_timer = "/web/timerchange?sRef=" + urlEncode(service_ref);
			}

			boolean vpsCheckTimers = PreferenceProfiles.getInstance().getBoolean("check_timer_vps", false);
			add_timer +=
					"&begin=" + selectedEvent.getStartSeconds()
							+ "&end=" + selectedEvent.getEndSeconds()
							+ "&name=" + urlEncode(selectedEvent.getName())
							+ "&description=" + urlEncode(decscription) + dirname
							+ "&tags=" + urlEncode(selectedEvent.getSubtitle()) + "&disabled=" + enabled + "&justplay="
							+ selectedEvent.getLiveFlag() + "&afterevent="
							+ selectedEvent.getRecordType() + "&repeated=" + selectedEvent.getSequenceNumber()
							+ "&always_zap=" + selectedEvent.ownerId;
			if (oldEvent != null) {
				// For a change, the old timer is identified by its channel, begin and end, and
				// deleteOldOnSave=1 is sent with it.
				add_timer +=
						"&eit=" + oldEvent.flags + "&channelOld=" + urlEncode(oldEvent.getServiceRef())
								+ "&beginOld=" + oldEvent.getStartSeconds() + "&endOld=" + oldEvent.getEndSeconds()
								+ "&deleteOldOnSave=1";
			} else {
				// New timers send eit=0.
				add_timer += "&eit=0";
			}

			List<?> result = null;
			boolean success = false;
			// VPS handling runs first: 0 ends with false, 1 ends with true, and -1 continues with
			// the normal request.
			if (vpsCheckTimers) {
				int res = this.handleVpsTimer(selectedEvent, oldEvent, changeEventIdWasTried, service_ref, context);
				if (res == 0) {
					return false;
				}
				if (res == 1) {
					return true;
				}
			}
			// With VPS through OWIF, the JSON /api/timer... endpoints are used and three vpsplugin
			// flags are appended: enabled follows isCopied and overwrite follows locked.
			if (vpsCheckTimers && PreferenceProfiles.getInstance().getBoolean("vps_openwebif", false)
					&& this.usesApiEditor()) {
				add_timer = add_timer.replace("/web/timer", "/api/timer");
				if (selectedEvent.locked) {
					if (selectedEvent.isCopied()) {
						add_timer += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
					} else {
						add_timer += "&vpsplugin_enabled=0&vpsplugin_time=-1&vpsplugin_overwrite=1";
					}
				} else {
					if (selectedEvent.isCopied()) {
						add_timer += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
					} else {
						add_timer += "&vpsplugin_enabled=0&vpsplugin_time=-1&vpsplugin_overwrite=0";
					}
				}
				result = this.fetchEntries(add_timer, new MessageJsonParser());
			} else {
				result = this.fetchEntries(add_timer, new SimpleXmlParser("e2simplexmlresult"));
			}
			if (result != null && result.size() == 1) {
				this.resultMessage = ((ApiResult) result.get(0)).message;
				if (oldEvent != null) {
					EpgManager.logDebug(
							"Change Timer: " + selectedEvent.getName() + " -> " + this.resultMessage);
				} else {
					EpgManager.logDebug(
							"Add Timer: " + selectedEvent.getName() + " -> " + this.resultMessage);
				}
				success = ((ApiResult) result.get(0)).success;
			} else {
				this.resultMessage = "OFFLINE";
			}

			// The retry passes repeat=true, so at most one extra attempt is made.
			if (!success && !repeat) {
				EpgManager.logDebug("Timer failed, trying workaround");
				success = this.sendTimer(selectedEvent, context, oldEvent, changeEventIdWasTried, true);
				if (success) {
					EpgManager.logDebug("Workaround successful");
				}
			}

			return success;
		}
		this.resultMessage = "Selected event is null";
		return false;
	}

	/**
	 * Returns 0 for failure, 1 when the timer was fully handled here, and -1 to let sendTimer go
	 * on. A change is refused with 0 when the VPS-related flags differ and changeEventIdWasTried
	 * is false. A new timer for a copied event is added by EPG event id, read back from the timer
	 * list and then changed with the descriptions the receiver stored. That change may fail
	 * without affecting the result 1.
	 */
	private int handleVpsTimer(final EpgEvent selectedEvent, final EpgEvent oldEvent, boolean changeEventIdWasTried,
			final String service_ref, final Context context) {
		if (oldEvent != null) {
			if (!changeEventIdWasTried) {
				if (oldEvent.isCopied() != selectedEvent.isCopied() || oldEvent.locked != selectedEvent.locked) {
					EpgManager.logDebug("VPS Timer needs to be deleted and recreated");
					return 0;
				}
			}
		} else {
			// Try addTimer by event id for VPS plugin timers if it is copied (addByEventId)
			if (selectedEvent.isCopied()) {
				// Loads the service's EPG without zapping, only to find the event id.
				final List<EpgEvent> eventList = this.getEventList(selectedEvent.toService(), false, false);
				final String eventId = findEventId(selectedEvent, eventList);
				if (eventId == null) {
					this.resultMessage = "VPS";
					return 0;
				}

				selectedEvent.eventId = eventId;
				selectedEvent.flags = eventId;
				List<?> result = null;
				if (PreferenceProfiles.getInstance().getBoolean("vps_openwebif", false) && this.usesApiEditor()) {
					String eitCommand = "/api/timeraddbyeventid?sRef=" + urlEncode(service_ref) + "&eventid="
							+ eventId + "&eit=" + eventId;
					if (selectedEvent.locked) {
						eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
					} else {
						eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
					}
					result = this.fetchEntries(eitCommand, new MessageJsonParser());
				} else {
					String eitCommand = "/vpsplugin/web/timeraddbyeventid?sRef=" + urlEncode(service_ref)
							+ "&eventid=" + eventId + "&eit=" + eventId;
					if (selectedEvent.locked) {
						eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=1";
					} else {
						eitCommand += "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=0";
					}
					result = this.fetchEntries(eitCommand, new SimpleXmlParser("e2simplexmlresult"));
				}
				if (result != null && result.size() == 1) {
					if (((ApiResult) result.get(0)).success) {
						this.resultMessage = ((ApiResult) result.get(0)).message;

						EpgManager.logDebug(
								"Add Timer By Event ID for VPS: " + selectedEvent.getName() + " -> " + this.resultMessage);

						// Read the added timer back by its EIT
						final TimerEntry te = findEpgEvent(eventId, this.getTimers(false, false));
						// te is the timer whose serviceRef field equals the event id.
						if (te != null) {
							// Change the timer with the descriptions read back
							selectedEvent.setName(te.shortDescription);
							selectedEvent.setShortText(te.extendedDescription);
							// Passing changeEventIdWasTried=true keeps handleVpsTimer from
							// refusing this change.
							if (!this.sendTimer(selectedEvent, context, te.toEvent(), true, false)) {
								EpgManager.logDebug("VPS Timer change failed. Ignoring it");
							}
						} else {
							// Ignore it if timer data could not be read again
							EpgManager.logDebug("VPS Timer EIT not found. Ignoring it");
						}
						return 1;
					}
					this.resultMessage = "VPS " + ((ApiResult) result.get(0)).message;
					EpgManager.logDebug(((ApiResult) result.get(0)).message);
					return 0;
				}
				this.resultMessage = "VPS";
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Returns the first timer whose serviceRef equals eventId, or null, also for a null list.
	 */
	private static TimerEntry findEpgEvent(final String eventId, final List<TimerEntry> eventList) {
		if (eventList != null) {
			for (final TimerEntry e : eventList) {
				if (eventId.equals(e.serviceRef)) {
					return e;
				}
			}
		}
		EpgManager.logDebug("EIT " + eventId + " not found");
		return null;
	}

	/**
	 * First looks for an event whose start, formatted with the database's end-time format, equals
	 * the formatted lastModified of the selected event. Then it takes the first event lying
	 * completely within the selected start and end. For example, selected 20:15–22:00 with events
	 * 20:00–20:15 and 20:15–21:45 gives the second. Returns null if neither pass finds one.
	 */
	private static String findEventId(final EpgEvent selectedEvent, final List<EpgEvent> eventList) {
		if (selectedEvent != null && eventList != null && eventList.size() > 0) {
			// 1. Match by the formatted time
			for (final EpgEvent e : eventList) {
				if (e.startTime != null && selectedEvent.lastModified != null) {
					if (EpgDatabase.getEndTimeFormat().format(selectedEvent.lastModified.getTime())
							.equals(EpgDatabase.getEndTimeFormat().format(e.startTime.getTime()))) {
						EpgManager.logDebug("EIT found: " + e.eventId + " EIT name: " + e.getName());
						return e.eventId;
					}
				}
			}

			// 2. Fall back to an event within the selected event's time range
			for (final EpgEvent e : eventList) {
				if (e.startTime != null && e.endTime != null && selectedEvent.startTime != null && selectedEvent.endTime != null) {
					if (selectedEvent.startTime.getTime() <= e.startTime.getTime()
							&& selectedEvent.endTime.getTime() >= e.endTime.getTime()) {
						EpgManager.logDebug("EIT found (fallback): " + e.eventId + " EIT name: " + e.getName());
						return e.eventId;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Moves a recording and every file sharing its base name to destination with FTP RNFR and
	 * RNTO; "/hdd/movie/rec.ts" gives base "rec." and moves "rec.ts", "rec.ts.meta", "rec.eit" and
	 * so on. The path must contain a dot, or the extension lookup throws. It stops at the first
	 * failed rename, leaving the files already moved at the destination, and returns true only
	 * when at least one file was moved.
	 */
	public final boolean moveFiles(final String path, final String destination) {
		this.resultMessage = "";

		// Collect the files that share the same start name
		final ArrayList<String> ftpFiles = new ArrayList<String>();
		String ftpDir = path;
		ftpDir = ftpDir.substring(0, ftpDir.lastIndexOf("/") + 1);
		String ftpFile = path;
		ftpFile = ftpFile.substring(ftpFile.lastIndexOf("/") + 1);
		// Replaces the extension, taken from the last dot, with a single dot: "rec.ts" becomes
		// "rec.".
		ftpFile = ftpFile.replace(path.substring(path.lastIndexOf(".")), ".");
		String fixedDestination = destination;
		if (!fixedDestination.endsWith("/")) {
			fixedDestination += "/";
		}

		final FTPClient client = this.openFtp();
		if (client != null) {
			try {
				if (isHttpSuccess(client.cwd(ftpDir))) {
					// A null argument lists the current directory, which cwd has just set.
					final FTPFile[] files = client.listFiles(null);
					for (final FTPFile file : files) {
						if (!file.isDirectory()) {
							if (sanitizeFileName(file.getName()).startsWith(sanitizeFileName(ftpFile))) {
								ftpFiles.add(file.getName());
							}
						}
					}
					for (final String file : ftpFiles) {
						ftpFile = ftpDir + file;
						final String targetFile = fixedDestination + file;
						EpgManager.logDebug("Moving file: " + ftpFile + " -> " + targetFile);
						// RNFR must get a 3xx "pending" reply and RNTO a 2xx reply.
						if (!FTPReply.isPositiveIntermediate(client.sendCommand(FTPCmd.RNFR, ftpFile))) {
							EpgManager.logDebug("Rename failed");
							return false;
						}
						if (!FTPReply.isPositiveCompletion(client.sendCommand(FTPCmd.RNTO, targetFile))) {
							EpgManager.logDebug("Rename failed");
							return false;
						}
					}

					return ftpFiles.size() > 0;
				}
			} catch (final IOException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Keeps letters, digits, dot, underscore, space, parentheses and square brackets; "Film: Teil
	 * 2.ts" becomes "Film Teil 2.ts". Because both sides of the comparison are cleaned, characters
	 * outside that set do not affect the match.
	 */
	private static String sanitizeFileName(final String filename) {
		if (filename == null) {
			return "";
		}
		return filename.replaceAll("[^A-Za-z0-9._ ()\\[\\]]", "");
	}

	/**
	 * Sends either one key or, for a virtual-keyboard character, the multi-tap key sequence that
	 * types it. A single key returns the receiver's success flag, while the keyboard path ends
	 * with false.
	 */
	public final boolean sendRemoteCommand(final Context context, final Range key, final boolean longpress,
			final String virtualKeyboard_entry) {
		List<?> result = null;

		// The character is looked up in the groups of keys 2–11, and the German layout adds
		// umlauts. The key is pressed index+1 times; "b" sits at index 1 of "abcä2ABCÄ", so key 3
		// is sent twice.
		if (virtualKeyboard_entry != null) {
			// Convert entered characters in rc commands
			final List<String> rcCommands = new ArrayList<String>();
			final Map<String, String> keyMap = new HashMap<String, String>();

			if (PreferenceProfiles.getInstance().getString("language_id", "de").equals("de")) {
				keyMap.put("2", " 1.:;/-_^#§%");
				keyMap.put("3", "abcä2ABCÄ");
				keyMap.put("4", "def3DEF");
				keyMap.put("5", "ghi4GHI");
				keyMap.put("6", "jkl5JKL");
				keyMap.put("7", "mnoö6MNOÖ");
				keyMap.put("8", "pqrsß7PQRSß");
				keyMap.put("9", "tuvü8TUVÜ");
				keyMap.put("10", "wxyz9WXYZ");
				keyMap.put("11", "0,?!&@=*'+\"()$~<>");
			} else {
				keyMap.put("2", " 1.:;/-_^#§%");
				keyMap.put("3", "abc2ABC");
				keyMap.put("4", "def3DEF");
				keyMap.put("5", "ghi4GHI");
				keyMap.put("6", "jkl5JKL");
				keyMap.put("7", "mno6MNO");
				keyMap.put("8", "pqrsß7PQRSß");
				keyMap.put("9", "tuv8TUV");
				keyMap.put("10", "wxyz9WXYZ");
				keyMap.put("11", "0,?!&@=*'+\"()$~<>");
			}

			String search = null;
			int offset = 0;
			// If the character occurs in more than one group, the last match in HashMap iteration
			// order wins.
			for (final Map.Entry<String, String> entry : keyMap.entrySet()) {
				if (entry.getValue().contains(virtualKeyboard_entry)) {
					search = entry.getKey();
					offset = entry.getValue().indexOf(virtualKeyboard_entry);
				}
			}
			for (int i = 0; i < offset + 1; i++) {
				rcCommands.add(search);
			}

			if (rcCommands.size() > 0) {
				if (this.credentials != null && rcCommands.get(0).equals(this.credentials)) {
					// Pause before pressing the previous key again
					try {
						Thread.sleep(1000);
					} catch (final InterruptedException e) {
						// Ignore
					}
				}
				for (final String command : rcCommands) {
					String tmp = "/web/remotecontrol?command=" + command;
					this.fetchEntries(tmp, new RemoteControlParser("e2remotecontrol"));
					this.credentials = command;
				}
			}
		} else {
			String command = key.value;

			// Exit key: 102 or 174, depending on settings and device model
			if (command != null && (command.equals("174") || command.equals("102"))) {
				// Exit key: remote_exit_102 set to "2" forces 174; "1", or a device model starting
				// with the fixed prefix, forces 102; anything else gives 174.
				if (!PreferenceProfiles.getInstance().getString("remote_exit_102", "").equals("2")) {
					if (PreferenceProfiles.getInstance().getString("remote_exit_102", "").equals("1")
							|| PreferenceProfiles.getInstance(context).getString("devicemodel", "").toLowerCase()
									.startsWith("spark")) {
						command = "102";
					} else {
						command = "174";
					}
				} else {
					command = "174";
				}
			} else if (command != null && (command.equals("164") || command.equals("207"))) {
				if (!PreferenceProfiles.getInstance().getString("remote_playpause_164", "").equals("2")) {
					if (!PreferenceProfiles.getInstance().getString("remote_playpause_164", "").equals("1")) {
						// Device models that use 164 for play/pause
						if (this.hosts == null) {
							this.hosts = new ArrayList<String>();
							hosts.add("xp1000");
							hosts.add("dm8000");
							hosts.add("dm7080");
							hosts.add("dm7020hd");
							hosts.add("dm7020hdv2");
							hosts.add("dm800sev2");
							hosts.add("dm500hdv2");
							hosts.add("dm820");
							hosts.add("et7000mini");
							hosts.add("et7x00");
							hosts.add("et7000");
							hosts.add("et7500");
							hosts.add("et8x00");
							hosts.add("et8000");
							hosts.add("et8500");
							hosts.add("et8500s");
							hosts.add("et1x000");
							hosts.add("et10000");
							hosts.add("gbquadplus");
							hosts.add("hd1100");
							hosts.add("hd1200");
							hosts.add("hd1265");
							hosts.add("hd51");
							hosts.add("hd500c");
							hosts.add("hd2400");
							hosts.add("wetekplay");
							hosts.add("vg2000");
						}

						String devicemodel = PreferenceProfiles.getInstance(context).getString("devicemodel", "").toLowerCase();
						if (hosts.contains(devicemodel)) {
							command = "164";
						} else {
							command = "207";
						}
					} else {
						command = "164";
					}
				} else {
					command = "207";
				}
			}

			String tmp = "/web/remotecontrol?command=" + command;

			// A long press adds type=long to the same request.
			if (longpress) {
				tmp += "&type=long";
			}

			result = this.fetchEntries(tmp, new RemoteControlParser("e2remotecontrol"));
			if (result != null && result.size() == 1) {
				this.resultMessage = ((ApiResult) result.get(0)).message;

				EpgManager.logDebug("RC command: " + key.key + " -> " + this.resultMessage);

				return ((ApiResult) result.get(0)).success;
			}
		}
		return false;
	}

	/**
	 * Enters path, then creates path + folder, so path needs its trailing slash; "/hdd/movie/" +
	 * "new" creates "/hdd/movie/new".
	 */
	public final boolean createDirectory(final String path, final String folder) {
		final FTPClient client = this.openFtp();
		if (client != null) {
			try {
				if (isHttpSuccess(client.cwd(path))) {
					final String ftpDir = path + folder;
					return FTPReply.isPositiveCompletion(client.sendCommand(FTPCmd.MKD, ftpDir));
				}
			} catch (final IOException e) {
				// Ignore
			}
		}

		return false;
	}

	/**
	 * Zaps the receiver to the service. When no single answer is parsed, the generic unreachable
	 * error is stored.
	 */
	public final boolean playService(final String service) {
		List<?> result = null;

		// Play service on E2 device
		String playUrl = "web/zap?sRef=" + urlEncode(service);

		result = this.fetchEntries(playUrl, new SimpleXmlParser("e2simplexmlresult"));
		if (result != null && result.size() == 1) {
			this.resultMessage = ((ApiResult) result.get(0)).message;

			EpgManager.logDebug("Play started " + this.resultMessage);

			return ((ApiResult) result.get(0)).success;
		} else {
			this.setError(unreachableError);
		}

		return false;
	}

	/**
	 * Builds the stream URL, with credentials embedded, and opens it in a player. transcodePort is
	 * passed as buildStreamUrl's fileRef, so a non-null value builds a file URL, and as
	 * launchStream's recRef; extension becomes the player title. Variant three hands the intent to
	 * a fixed player package, variant two opens the plain URL, and all others go through
	 * launchStream.
	 */
	public final boolean startStream(final Activity activityContext, final String service, final String transcodePort,
			final boolean withTranscoding, final String extension, final EpgEvent eventLocalMpegName) {
		final Intent mpegIntent = new Intent(Intent.ACTION_VIEW);

		if (eventLocalMpegName != null) {
			eventLocalMpegName.prepareForPlayback();
		}

		// Start stream for video
		final String credentialsPrefix = getCredentialsPrefix(activityContext, withTranscoding);
		String url = this.buildStreamUrl(credentialsPrefix, service, transcodePort, withTranscoding,
				EpgManager.getInstance(activityContext).isVariantTwo());

		// Apply the transcoding parameters
		if (withTranscoding && PreferenceProfiles.getInstance().getBoolean("transcoding_enabled", false)) {
			// Transcoding parameters are sent to the receiver before the player opens the stream.
			this.applyTranscodingParams();
		}

		// Continue stream at the saved progress
		if (eventLocalMpegName != null && eventLocalMpegName.priorityValue != 0) {
			url += "&progress=" + eventLocalMpegName.priorityValue;
		}

		// Log the URL without the user name and password
		EpgManager.logDebug("Stream URL: " + url.replace(credentialsPrefix, ""));

		// Start in external player
		mpegIntent.setDataAndType(Uri.parse(url), "video/*");

		// Start in VLC
		if (EpgManager.getInstance(activityContext).isVariantThree()) {
			return this.startVlc(mpegIntent, activityContext, extension);
		} else if (EpgManager.getInstance(activityContext).isVariantTwo()) {
			// Open the stream URL directly
			activityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} else {
			String serviceName = "";
			if (eventLocalMpegName != null) {
				serviceName = eventLocalMpegName.getServiceName();
			}

			return this.launchStream(mpegIntent, activityContext, extension, url, service, transcodePort, eventLocalMpegName, withTranscoding,
					null, serviceName, false);
		}
	}

	/**
	 * Runs only for transcoding type 0 with parameters enabled. It sends bitrate, framerate and
	 * resolution, mapped to labels such as 720p for 1280x720 (other sizes pass unchanged), then
	 * the same request without the resolution. The answers are not checked.
	 */
	public final void applyTranscodingParams() {
		if (PreferenceProfiles.getInstance().getBoolean("transcoding_params_enabled", false)) {
			String framerate = PreferenceProfiles.getInstance().getString("transcoding_framerate", "29970");
			String bitrate = PreferenceProfiles.getInstance().getString("transcoding_bitrate", "500000");
			int transcoding_type = PreferenceProfiles.getInstance().getInt("transcoding_type", 0);

			// Set transcoding params (e.g. 720p)
			if (transcoding_type == 0) {
				String resolution = PreferenceProfiles.getInstance().getString("transcoding_resolution", "1280x720");
				if ("1280x720".equals(resolution)) {
					resolution = "720p";
				} else if ("768x576".equals(resolution)) {
					resolution = "576p";
				} else if ("640x480".equals(resolution)) {
					resolution = "480p";
				}
				// Set parameter
				String url =
						"transcoding?bitrate=" + bitrate + "&framerate=" + framerate
								+ "&resolution=" + resolution;
				fetchInternal(url);
				// Set bitrate and framerate again without the resolution
				url = "transcoding?bitrate=" + bitrate + "&framerate=" + framerate;
				fetchInternal(url);
			}
		}
	}

	/**
	 * Returns "user:password@" URL-encoded for the transcoding or the streaming port, or an empty
	 * string when authentication is off or on variant two. Each specific setting falls back to the
	 * internal one, and the user finally falls back to "root".
	 */
	public static String getCredentialsPrefix(final Activity activityContext, boolean withTranscoding) {
		String credentialsPrefix = "";

		if (withTranscoding && PreferenceProfiles.getInstance().getBoolean("transcoding_enabled", false)) {
			if (PreferenceProfiles.getInstance(activityContext).getBoolean("check_useauthentication_transcode",
					PreferenceProfiles.getInstance(activityContext).getBoolean("check_useauthentication_internal", false))) {
				if (!EpgManager.getInstance(activityContext).isVariantTwo()) {
					String user = PreferenceProfiles.getInstance(activityContext).getString("edittext_user_transcode",
							PreferenceProfiles.getInstance(activityContext).getString("edittext_user_internal", "root"));
					String password = PreferenceProfiles.getInstance(activityContext).getString("edittext_password_transcode",
							PreferenceProfiles.getInstance(activityContext).getString("edittext_password_internal", ""));
					credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
				}
			}
		} else {
			if (PreferenceProfiles.getInstance(activityContext).getBoolean("check_useauthentication_stream",
					PreferenceProfiles.getInstance(activityContext).getBoolean("check_useauthentication_internal", false))) {
				if (!EpgManager.getInstance(activityContext).isVariantTwo()) {
					String user = PreferenceProfiles.getInstance(activityContext).getString("edittext_user_stream",
							PreferenceProfiles.getInstance(activityContext).getString("edittext_user_internal", "root"));
					String password = PreferenceProfiles.getInstance(activityContext).getString("edittext_password_stream",
							PreferenceProfiles.getInstance(activityContext).getString("edittext_password_internal", ""));
					credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
				}
			}
		}
		return credentialsPrefix;
	}


	public static String buildStreamUrl(String urlPrefix, String sRef, String fileRef, boolean transcode, boolean useWebInterface) {
		
		String port = "";
		String ip = "";
		String host = PreferenceProfiles.getInstance().getString("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
		
		if (host == null || host.length() == 0) {
			host = PreferenceProfiles.getInstance().getString("edittext_host_internal", "").replace("http://", "").replace("https://", "");
			EpgManager.logDebug("Fallback host: " + host);
		}
		
		if (fileRef != null)
			port = PreferenceProfiles.getInstance().getString("edittext_port_streaming_movie", "80");
		else
			port = PreferenceProfiles.getInstance().getString("edittext_port_streaming_service", "8001");
			
		if (useWebInterface)
			port = PreferenceProfiles.getInstance().getString("edittext_port_internal", "80");
		
		String params = "";
		String separator = "";
		String sep2= "";
		if (transcode && PreferenceProfiles.getInstance().getBoolean("transcoding_enabled", false)) {
			port = PreferenceProfiles.getInstance().getString("port_transcoding", "8002");
			int transcoding_type = PreferenceProfiles.getInstance().getInt("transcoding_type", 0); 

			
			// Type 1 streams services over RTSP and returns at once. The bitrate goes out in
			// kbit/s (500000 becomes 500) alongside a fixed audio value.
			if (transcoding_type == 1 && fileRef == null) {
				
				String url = "rtsp://" + urlPrefix + host + ":" + port + "/stream?ref=" + urlEncode(sRef);
				
				
				if (PreferenceProfiles.getInstance().getBoolean("transcoding_params_enabled", false)) {
					String audiorate = "90";
					String videobitrate = PreferenceProfiles.getInstance().getString("transcoding_bitrate", "500000");
					// The bitrate setting must be numeric; otherwise Integer.valueOf throws and
					// the exception leaves this method.
					Integer int_videorate = Integer.valueOf(videobitrate);
					int_videorate = int_videorate / 1000;
					url += "&video_bitrate=" + int_videorate + "&audio_bitrate=" + audiorate;
				
				}
				return url;
			} else if (transcoding_type == 1 && fileRef != null) {
				  // Type 1 files are served over HTTP on the movie port instead of the transcoding
				  // port.
				  port = PreferenceProfiles.getInstance().getString("edittext_port_streaming_movie", "80");
			} else if (transcoding_type == 2) {
				String hwbitrate = PreferenceProfiles.getInstance().getString("transcoding_bitrate", "500000");
				Integer int_bitrate = Integer.valueOf(hwbitrate);
				
				String hwwidth = "1280";
				String hwheight = "720";
				String transcoding_resolution = PreferenceProfiles.getInstance().getString("transcoding_resolution", "1280x720");
				
				if (transcoding_resolution != null && transcoding_resolution.contains("x")) {
					
					
					hwwidth = transcoding_resolution.substring(0, transcoding_resolution.indexOf("x"));
					hwheight = transcoding_resolution.substring(transcoding_resolution.indexOf("x") + 1);
				}
				

				String hwframerate = PreferenceProfiles.getInstance().getString("transcoding_framerate", "25000");
				
				// Type 2 joins every parameter with "?":
				// "bitrate=500000?width=1280?height=720?aspectratio=0?framerate=25000".
				params = "bitrate=" + int_bitrate + "?width=" + hwwidth + "?height=" + hwheight + "?aspectratio=0?framerate=" + hwframerate;
				separator = "?";
				sep2 = "?";
			} else if (transcoding_type == 3) {
					String hwbitrate = PreferenceProfiles.getInstance().getString("transcoding_bitrate", "500000");
					Integer int_bitrate = Integer.valueOf(hwbitrate);
					String hwsize = "480p";
					String transcoding_resolution = PreferenceProfiles.getInstance().getString("transcoding_resolution", "1280x720");
					
					if (transcoding_resolution != null && transcoding_resolution.contains("x")) {
						
						String hwheight = transcoding_resolution.substring(transcoding_resolution.indexOf("x")+1);
						
						if (hwheight.equals("480")) hwsize = "480p";
						else if (hwheight.equals("576")) hwsize= "576p";
						else if (hwheight.equals("720")) hwsize = "720p";
						else if (hwheight.equals("1080")) hwsize = "1080p";
					}
				
				// Type 3 uses a normal query, "bitrate=500000&size=720p". Heights other than 480,
				// 576, 720 and 1080 keep "480p".
				params = "bitrate=" + int_bitrate + "&size=" + hwsize;
				separator = "?";
				sep2 = "&";
			}
		}

			
		ip = "http://";

		// HTTPS is used for file streams with check_https_stream, and for any transcode request
		// with check_https_transcoding, even when transcoding itself is switched off.
		if (fileRef != null && PreferenceProfiles.getInstance().getBoolean("check_https_stream", false))
			ip = "https://";

		if (transcode && PreferenceProfiles.getInstance().getBoolean("check_https_transcoding", false))
			ip = "https://";

		ip += urlPrefix;
		ip += host;
		ip += ":";
		ip += port;
		

		if (useWebInterface) {
			if (fileRef != null) {
				return ip + "/web/ts.m3u?file=" + urlEncode(fileRef);
			} else {
				return ip + "/web/stream.m3u?ref=" + sRef;
			}
		} else {
				if (fileRef != null) {
					// File URLs encode the path. sep2 and params stay empty without transcoding,
					// so nothing else is appended; the web-interface form passes the raw reference
					// after "stream.m3u?ref=".
					return ip + "/file?file=" + urlEncode(fileRef) + sep2 + params;
				} else {
					return ip + "/" + urlEncode(sRef) + separator + params;
				}
			}
		
	}
	
	/**
	 * Treats references starting with 4097, http, rts or rtm, or containing ":http" or ":rts", as
	 * stream references.
	 */
	public static boolean isStreamUrl(String ref) {
		return (ref != null && (ref.startsWith("4097") || ref.startsWith("http")  || ref.startsWith("rts")  || ref.startsWith("rtm") || ref.contains(":http") || ref.contains(":rts")));
	}
	
	public static String extractIptvUrl(String ref, String port) {

		String returnUrl = ref;
		
		try {
			if (ref == null)
				return ref;
	
			if (ref.startsWith("4097"))
				returnUrl = URLDecoder.decode(ref.substring(23), "UTF-8");
			else 
				returnUrl = URLDecoder.decode(ref, "UTF-8");
	
			// Cut to original url without enigma2 stuff
			if (returnUrl.contains(":http"))
				returnUrl = returnUrl.substring(returnUrl.indexOf(":http") + 1);
			else if (returnUrl.contains(":rts"))
				returnUrl = returnUrl.substring(returnUrl.indexOf(":rts") + 1);
	
			// Cut again if there is other stuff at the end
			if (returnUrl.contains(".ts:"))
				returnUrl = returnUrl.substring(0, returnUrl.lastIndexOf(".ts:") + 3);
			
			// Finally remove port from url
			if (port != null && returnUrl.endsWith(":" + port)) {
				returnUrl = returnUrl.substring(0, returnUrl.lastIndexOf(":" + port));
			}
		} catch (Exception e) {
			EpgManager.logDebug("getIPTVURL Error" + e.getMessage());
		}
	
		return returnUrl;

	}
	
	
	/**
	 * On the app's own player variant the stream is handed to listeners as "STREAM_PLAYER" with 13
	 * values, starting with title, url, the kind and the reference. Otherwise an intent is started
	 * in the configured app, the system default or a chooser. Any failure falls back to a chooser,
	 * and the method returns false only when that also fails.
	 */
	public static boolean launchStream(Intent intent, Activity context, String title, String url, String sRef, String recRef,
			EpgEvent event, boolean force, String group, String iptvUrl, boolean isIPTV) {

		try {
			
			if (EpgManager.getInstance(context).isDreamPlayer()) {
				try {
					String duration = "";
					String start = "";
					String end = "";
					String titleNext = "";
					String bouquet = "";
					
					if (event != null) {
						duration = "" + (event.durationSeconds / 60);
						start = "" + event.getStartMillis();
						end = "" + event.getEndMillis();
						if (event.linked != null)
							titleNext = event.linked.getName();
					}
					
					if (event != null) {
						
						if (event.description != null)
							bouquet = event.description;
						else {
							Bouquet foundBouquet = EpgManager.getInstance(context).findBouquetByRef(event.subtitle);
							if (foundBouquet != null)
								bouquet = foundBouquet.title;
						}
					} else if (group != null) {
						Bouquet foundBouquet = EpgManager.getInstance(context).findBouquetOfServiceRef(group);
						if (foundBouquet != null)
							bouquet = foundBouquet.title;
					}
					
					String progress = "0";
					
					if (event != null)
						progress = "" + event.priorityValue;
					// The kind follows the references: a non-empty recRef means "movie", otherwise
					// a non-null sRef means "svc", otherwise "iptv".
					if (recRef != null && recRef.length() > 0)
						EpgManager.getInstance(context).notifyListeners("STREAM_PLAYER", Arrays.asList(title, url, "movie", recRef, iptvUrl, duration, start, end, titleNext, bouquet, Boolean.valueOf(force).toString(), group, progress));
					else if (sRef != null)
						EpgManager.getInstance(context).notifyListeners("STREAM_PLAYER", Arrays.asList(title, url, "svc", sRef, iptvUrl, duration, start, end, titleNext, bouquet, Boolean.valueOf(force).toString(), group, progress));
					else 
						EpgManager.getInstance(context).notifyListeners("STREAM_PLAYER", Arrays.asList(title, url, "iptv", null, iptvUrl, duration, start, end, titleNext, bouquet, Boolean.valueOf(force).toString(), group, progress));
	
					return true;
	
				} catch (Exception e) {
					// Fall back to the chooser below
				}
	
			} else {
	
				try {
					// Generic
					putStreamExtras(intent, title, sRef, recRef, event, url, isIPTV);
					// iSessionToken == 1 overrides this setting with "Ask", which forces the
					// chooser.
					String streamApp = PreferenceProfiles.getInstance(context).getString("streaming_app", "");

					// Force?
					if (MainActivity.iSessionToken == 1)
						streamApp = "Ask";


					// "System" leaves the intent as it is. "Ask", an empty value or an app that is
					// not installed wraps it in a chooser, and any other value is used as the
					// package to open.
					if (!"System".equals(streamApp)) {

						if ("Ask".equals(streamApp) || streamApp == null || streamApp.length() == 0 || !EpgManager.getInstance(context).isPackageInstalled(streamApp))
						{
							intent = Intent.createChooser(intent, context.getString(R.string.stream_with));
						} else {

							intent.setPackage(streamApp);
						}

					}
					
					// Extras are set again because the intent may have been replaced by the
					// chooser, so they end up on the intent that is actually started.
					putStreamExtras(intent, title, sRef, recRef, event, url, isIPTV);
					if (context != null && intent != null)
						context.startActivity(intent);

					return true;
				} catch (Exception e) {
					// Fall back to the chooser below
				}
			}

		} catch (Exception e) {
			// Fallback
		}

		try {
			intent = Intent.createChooser(intent, context.getString(R.string.stream_with));
			putStreamExtras(intent, title, sRef, recRef, event, url, isIPTV);
			context.startActivity(intent);
			return true;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Adds only the values that exist: duration in minutes when positive, start and end in
	 * milliseconds when positive, and the next title and progress only when a linked event exists.
	 * The bouquet comes from the event's description or, failing that, from the bouquet found for
	 * its subtitle.
	 */
	private static void putStreamExtras(Intent intent, String title, String sRef, String recRef, EpgEvent event,
			String url, boolean isIPTV) {
		
		if (intent == null)
			return;
		
		if (title != null)
			intent.putExtra(ExtraKeys.titleKey, title);
		
		if (url != null)
			intent.putExtra(ExtraKeys.urlKey, url);

		if (sRef != null) {
			intent.putExtra(ExtraKeys.serviceRefKey, sRef);
			EpgManager.logDebug("Stream intent sRef " + sRef);
		} else if (event != null && event.getServiceRef() != null) {
			intent.putExtra(ExtraKeys.serviceRefKey, event.getServiceRef());
			EpgManager.logDebug("Stream intent sRef2 " + event.getServiceRef());
		}

		if (recRef != null)
			intent.putExtra(ExtraKeys.fileKey, recRef);
		
		if (event!= null && (event.durationSeconds / 60) > 0)
			intent.putExtra(ExtraKeys.durationKey, "" + (event.durationSeconds / 60));

		if (event != null && event.getStartMillis() > 0)
			intent.putExtra(ExtraKeys.startKey, "" + event.getStartMillis());

		if (event != null && event.getEndMillis() > 0)
			intent.putExtra(ExtraKeys.endKey, "" + event.getEndMillis());

		if (event != null && event.getServiceName() != null)
			intent.putExtra(ExtraKeys.serviceNameKey, event.getServiceName());

		if (event != null && event.linked != null)
			intent.putExtra(ExtraKeys.titleNextKey, event.linked.getName());

		if (event != null && event.linked != null)
			intent.putExtra(ExtraKeys.progressKey, "" + event.priorityValue);
		
		if (isIPTV)
			intent.putExtra(ExtraKeys.iptvKey, "1");

		if (event != null && event.description != null) {
			intent.putExtra(ExtraKeys.bouquetKey, event.description);
			EpgManager.logDebug("Stream intent bouquet " + event.description);

		} else if (event != null) {
			Bouquet foundBouquet = EpgManager.getInstance((Context) null).findBouquetByRef(event.subtitle);
			if (foundBouquet != null) {
				intent.putExtra(ExtraKeys.bouquetKey, foundBouquet.title);
				EpgManager.logDebug("Stream intent 2 " + foundBouquet.title);
			}
		}


	}
	

	/**
	 * Returns true without starting anything when context is null. Returns false when starting
	 * throws, for example because the package is not installed.
	 */
	private static boolean startVlc(Intent intent, Activity context, String title) {
		try {
			intent.setPackage("org.videolan.vlc");
			if (context != null) {
				if (title != null)
					intent.putExtra("title", title);
				context.startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	

	/**
	 * For each recording reference, fetches a cover over FTP by trying base.jpg and base.png, then
	 * both again with double-encoded umlauts. The image is stored as PNG in the movies table, with
	 * a copy in the cover table when check_use_cover_hq is set. An exception for one recording
	 * reconnects FTP and the loop continues; progress goes out as PROGRESS_COVER_START and
	 * PROGRESS_COVER_COUNT.
	 */
	public void saveCovers(List<String> serviceRefs, Context context, EpgDatabase db) {
		
		FTPClient client = DeviceClient.this.openFtp();
		
		if (client != null) {
			String lastRecording = "";
			try {
			
				client.enterLocalPassiveMode();
		
				client.setFileType(FTP.BINARY_FILE_TYPE);
	
				client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				
				int i = 0;
	
				EpgManager.getInstance(context).notifyListeners("PROGRESS_COVER_START", serviceRefs.size());
	
				for (String serviceRef : serviceRefs) {
					Bitmap bitmap2 = null;
					InputStream is = null;
					try {
						EpgManager.getInstance(context).notifyListeners("PROGRESS_COVER_COUNT", i);
	
						i++;
						
						// The file path starts at the slash after ":":
						// "1:0:0:0:0:0:0:0:0:0:/hdd/movie/a.ts" gives "/hdd/movie/a.ts" and base
						// "/hdd/movie/a". A reference without ":/" is used whole.
						lastRecording = serviceRef.substring(serviceRef.indexOf(":/") + 1);
						
	
						if (lastRecording.lastIndexOf(".") > 0) {
							String base = lastRecording.substring(0, lastRecording.lastIndexOf("."));
							String checkFile = base + ".jpg";
	
							is = client.retrieveFileStream(checkFile);
	
							if (is == null) {
								checkFile = base + ".png";
								is = client.retrieveFileStream(checkFile);
							}
	
							// Retry with the umlauts of the name double encoded
							if (is == null) {
								checkFile = doubleEncodeUmlauts(base) + ".jpg";
								is = client.retrieveFileStream(checkFile);
							}
	
							if (is == null) {
								checkFile = doubleEncodeUmlauts(base) + ".png";
								is = client.retrieveFileStream(checkFile);
							}
	
	
							if (is != null) {
								// Decodes at most 500 pixels wide. getSafeBitmap has reopened the
								// file, so the following completePendingCommand ends that second
								// transfer.
								bitmap2 = getSafeBitmap(is, client, checkFile, 500, false, 500); 
								
								client.completePendingCommand();
	
								ContentValues update = new ContentValues();
	
								// The update and the optional insert share one transaction. When
								// decoding failed, a null image is stored.
								db.database.beginTransaction();
	
								byte[] imageByteArray = null;
	
								if (bitmap2 != null) {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
									bitmap2.compress(Bitmap.CompressFormat.PNG, 100, stream);
	
									imageByteArray = stream.toByteArray();
								}
								update.put("cover", imageByteArray);
								// The sanitized reference is quoted inline in the where clause.
								String whereClause = "servicereffile = \""
										+ EpgDatabase.sanitizeServiceRef(serviceRef) + "\"";
								db.database.update("movies", update, whereClause, null);
								
								if (PreferenceProfiles.getInstance().getBoolean("check_use_cover_hq", false)) {
									ContentValues children = new ContentValues();
									children.put("serviceref", EpgDatabase.sanitizeServiceRef(serviceRef));
									children.put("coverhq", imageByteArray);
									db.database.insert("cover", null, children);
									
								}
									
	
								db.database.setTransactionSuccessful();
								db.database.endTransaction();
								if (bitmap2 != null && !bitmap2.isRecycled())
									bitmap2.recycle();
							}
						}
	
					} catch (Exception e) {
						EpgManager.logDebug("Exception loading cover: " + lastRecording);
						// Reconnect before the next cover
						try { client.disconnect(); } catch (IOException e2) { }
						client = DeviceClient.this.openFtp();
					} catch (OutOfMemoryError e) {
						EpgManager.logDebug("Exception loading cover: Out of memory " + lastRecording);
					}
				}
				
			} catch (Exception e) {
				EpgManager.logDebug("Exception loading cover: " + lastRecording);
			} catch (OutOfMemoryError e) {
				EpgManager.logDebug("Exception loading cover: Out of memory " + lastRecording);
			} finally {
				try { client.disconnect(); } catch (IOException e) { }
			}

		}
		
	}
	
	/**
	 * Decodes in two reads because the FTP stream cannot be rewound. The first read only gets the
	 * size, then the transfer is finished and the file requested again for the real decode, and a
	 * null result gets one more attempt. A 400-pixel picon with defaultSize 100 gets factor 4 from
	 * the table and decodes 100 wide. Returns null on exceptions; finally closes the last stream,
	 * while completing its transfer is left to the caller.
	 */
	private static Bitmap getSafeBitmap(InputStream is, FTPClient client, String checkFile, int defaultSize, boolean square, int maxHeight) throws IOException {
		
		InputStream is2 = is;

		try {
			// Get size first
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			int imageWidth = options.outWidth;

			if (imageWidth > defaultSize) {
				// The requested height is scaled by the integer ratio: 1000x600 with defaultSize
				// 500 gives ratio 2 and a requested height of 300.
				int inSampleSize = imageWidth / defaultSize;
				int imageHeight = options.outHeight;
				imageHeight = imageHeight / inSampleSize;

				options.inSampleSize = calculateSampleSize(options,
						defaultSize, imageHeight, square, maxHeight);

				options.inJustDecodeBounds = false;

				
				// The transfer of the first stream must be completed with client.completePendingCommand() before the
				// same file can be requested again.
				is.close();

				client.completePendingCommand();

				is2 = client.retrieveFileStream(checkFile);

				Bitmap result = BitmapFactory.decodeStream(is2, null, options);

				if (result == null) {
					EpgManager.logDebug("Error in getSafeBitmap, result was null, using fallback " + checkFile);

					is2.close();

					client.completePendingCommand();

					is2 = client.retrieveFileStream(checkFile);
					return BitmapFactory.decodeStream(is2, null, options);
				} else
					return result;
			} else {
				// No scaling
				options.inJustDecodeBounds = false;

				is.close();

				client.completePendingCommand();

				is2 = client.retrieveFileStream(checkFile);

				Bitmap result = BitmapFactory.decodeStream(is2, null, options);

				if (result == null) {
					EpgManager.logDebug("Error in getSafeBitmap, result was null, using fallback " + checkFile);

					is2.close();

					client.completePendingCommand();

					is2 = client.retrieveFileStream(checkFile);

					return BitmapFactory.decodeStream(is2, null, options);

				} else
					return result;

			}

		} catch (Exception e) {
			EpgManager.logError("Error getSafeBitmap", e);
		} finally {
			is2.close();
		}
		
		return null;
	}
	
	
	/**
	 * Replaces each of the seven characters ä ü ö ß Ä Ü Ö with a fixed two-character sequence,
	 * giving an alternative candidate file name. A null input gives an empty string.
	 */
	private static String doubleEncodeUmlauts(String original) {

		if (original == null)
			return "";

		String firstUTF = original.replace("\u00e4", "\u00c3\u00a4").replace("\u00fc", "\u00c3\u00bc").replace("\u00f6", "\u00c3\u00b6").replace("\u00df", "\u00c3\u0178")
				.replace("\u00c4", "\u00c3\u201e").replace("\u00dc", "\u00c3\u0153").replace("\u00d6", "\u00c3\u2013");

		return firstUTF;
	}

	
	
	

	/**
	 * With secure set it reads the receiver's /autotimer page. Otherwise it downloads
	 * autotimer.xml over FTP and parses it with the shared SAX parser, outside the synchronized
	 * request path. Returns the parsed timers or null.
	 */
	public final List<?> loadAutotimers()
	{
		if (secure)
		{
			resultMessage = "";
			return fetchEntries("/autotimer", new TimerXmlHandler("timer"));
		}
		else
		{
			// Download XML
			FTPClient ftpClient = openFtp();
			if (ftpClient == null)
			{
				return null;
			}

			InputStream is = null;
			try
			{
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				is = ftpClient.retrieveFileStream("/etc/enigma2/autotimer.xml");
				if (is != null)
				{
					BaseXmlHandler handler = new TimerXmlHandler("timer");
					XMLReader xr = saxParser.getXMLReader();
					InputSource in = new InputSource(is);
					xr.setContentHandler(handler);
					xr.parse(in);

					return handler.items;
				}
				else
				{
					return null;
				}
			}
			catch (IOException e)
			{
				EpgManager.logDebug("IOException loading autotimer.xml");
			}
			catch (SAXException e)
			{
				EpgManager.logDebug("SAXException loading autotimer.xml");
			}
			finally
			{
				try
				{
					if (ftpClient != null)
					{
						// The transfer is completed and the stream closed before disconnecting,
						// also after a parse error.
						ftpClient.completePendingCommand();
					}

					if (is != null)
					{
						is.close();
					}

					ftpClient.disconnect();
				}
				catch (IOException e)
				{
				}
			}
		}
		return null;
	}

	/**
	 * With secure set, every field is sent as a parameter of autotimer/edit. Otherwise only name,
	 * match and enabled of the matching timer element in autotimer.xml are changed, and the result
	 * is uploaded over FTP as autotimer_test.xml in the same directory.
	 */
	public final boolean saveAutotimer(AutoTimer at, AutoTimer oldAt)
	{
		if (secure)
		{
			String request = "autotimer/edit?name=" + DeviceClient.urlEncode(at.getName());
			if (at.label != null && at.label.length() > 0)
			{
				request += "&id=" + DeviceClient.urlEncode(at.label);
			}

			request += "&match=" + DeviceClient.urlEncode(at.getDescription());
			request += "&enabled=" + DeviceClient.urlEncode(at.getEnabledText());
			request += "&timespanFrom=" + DeviceClient.urlEncode(at.getCategory());
			request += "&timespanTo=" + DeviceClient.urlEncode(at.getDayFilter());

			long start = at.getStartTimestamp();
			// A start of 0 sends an empty after value; an end of 0 sends a fixed before value.
			if (start == 0L)
			{
				request += "&after=";
			}
			else
			{
				request += "&after=" + start;
			}

			long end = at.getEndTimestamp();
			if (end == 0L)
			{
				request += "&before=2145913200";
			}
			else
			{
				request += "&before=" + end;
			}

			request += "&searchType=" + DeviceClient.urlEncode(at.getSearchType());
			request += "&searchCase=" + DeviceClient.urlEncode(at.getCaseMode());
			request += "&encoding=" + DeviceClient.urlEncode(at.getEncoding());
			request += "&justplay=" + DeviceClient.urlEncode(at.active ? "1" : "0");
			request += "&overrideAlternatives=" + at.action;
			request += "&maxduration=" + at.getOffsetText();
			request += "&counter=" + at.durationLimit;
			request += "&offset=" + DeviceClient.urlEncode(at.nameSpec);
			request += "&afterevent=" + DeviceClient.urlEncode(at.getFirstServiceName().replace("shutdown", "deepstandby"));

			// The location gets a trailing slash, and a null or "/" location is sent empty.
			String path = at.getServiceRef();
			if (path != null && path.length() > 0 && ! path.trim().endsWith("/"))
			{
				path = path.trim() + "/";
			}

			request += "&location=" + DeviceClient.urlEncode(path == null || path.trim().equals("/") ? "" : path);
			request += "&avoidDuplicateDescription=" + at.matchMode;
			request += "&vps_enabled=" + (at.skipRunning ? "1" : "0");
			request += "&series_labeling=" + (at.forceNew ? "1" : "0");
			request += "&tag=" + DeviceClient.urlEncode(at.getSubtitle());
			request += "&services=" + DeviceClient.urlEncode(at.getIncludeWordsText());
			request += "&bouquets=" + DeviceClient.urlEncode(at.getExcludeWordsText());

			// Type codes: 0 title, 1 description, 2 short description, 3 day of week
			boolean title = false;
			boolean description = false;
			boolean shortDescription = false;
			boolean dayOfWeek = false;
			// Each exclude match becomes "&type=value". For every code 0–3 without a match, an
			// empty parameter such as "&title=" is added below.
			for (TimerMatch match : at.getExcludeMatches())
			{
				request += "&" + match.type + "=" + DeviceClient.urlEncode(match.getValue());
				if (match.getTypeCode() == 0)
				{
					title = true;
				}
				else if (match.getTypeCode() == 1)
				{
					description = true;
				}
				else if (match.getTypeCode() == 2)
				{
					shortDescription = true;
				}
				else if (match.getTypeCode() == 3)
				{
					dayOfWeek = true;
				}
			}

			if (!title)
			{
				request += "&title=";
			}

			if (!description)
			{
				request += "&description=";
			}

			if (!shortDescription)
			{
				request += "&shortdescription=";
			}

			if (!dayOfWeek)
			{
				request += "&dayofweek=";
			}

			title = false;
			description = false;
			shortDescription = false;
			dayOfWeek = false;
			// Include matches carry "!" before the type, with the same empty parameters for the
			// codes that have no match.
			for (TimerMatch match : at.getIncludeMatches())
			{
				request += "&!" + match.type + "=" + DeviceClient.urlEncode(match.getValue());
				if (match.getTypeCode() == 0)
				{
					title = true;
				}
				else if (match.getTypeCode() == 1)
				{
					description = true;
				}
				else if (match.getTypeCode() == 2)
				{
					shortDescription = true;
				}
				else if (match.getTypeCode() == 3)
				{
					dayOfWeek = true;
				}
			}

			if (!title)
			{
				request += "&!title=";
			}

			if (!description)
			{
				request += "&!description=";
			}

			if (!shortDescription)
			{
				request += "&!shortdescription=";
			}

			if (!dayOfWeek)
			{
				request += "&!dayofweek=";
			}

			List<?> results = fetchEntries(request, new SimpleXmlParser("e2simplexmlresult"));
			if (results != null && results.size() == 1)
			{
				resultMessage = ((ApiResult) results.get(0)).message;
				if (oldAt != null)
				{
					EpgManager.logDebug("Change Autotimer: " + at.getName() + " -> " + resultMessage);
				}
				else
				{
					EpgManager.logDebug("Add Autotimer: " + at.getName() + " -> " + resultMessage);
				}

				return ((ApiResult) results.get(0)).success;
			}

			return false;
		}
		else
		{
			// Download XML
			FTPClient ftpClient = openFtp();
			if (ftpClient == null)
			{
				return false;
			}

			InputStream is = null;
			try
			{
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				is = ftpClient.retrieveFileStream("/etc/enigma2/autotimer.xml");
				if (is != null)
				{
					// Create Document
					org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);

					// Save into doc
					Node timer = findAutotimerNode(doc.getDocumentElement(), oldAt);
					// Without a matching element, a new timer element is appended to the first
					// autotimer element.
					if (timer == null)
					{
						timer = doc.createElement("timer");
						doc.getElementsByTagName("autotimer").item(0).appendChild(timer);
					}

					Node oldNode = getOrCreateAttribute(doc, timer, "name");
					oldNode.setNodeValue(at.getName());
					oldNode = getOrCreateAttribute(doc, timer, "match");
					oldNode.setNodeValue(at.getDescription());
					oldNode = getOrCreateAttribute(doc, timer, "enabled");
					oldNode.setNodeValue(at.getEnabledText());

					// Create Transformer
					Transformer transformer = TransformerFactory.newInstance().newTransformer();

					// Create string writer
					StringWriter sw = new StringWriter();
					StreamResult sresult = new StreamResult(sw);
					transformer.transform(new DOMSource(doc), sresult);
					String newXml = sw.toString();

					if (ftpClient != null)
					{
						ftpClient.completePendingCommand();
					}

					if (is != null)
					{
						is.close();
					}

					ftpClient.disconnect();
					ftpClient = openFtp();
					// The upload uses a new connection because the first one was closed after the
					// download.
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

					InputStream uploadStream = new ByteArrayInputStream(newXml.getBytes());

					try
					{
						ftpClient.cwd("/etc/enigma2/");
						return ftpClient.storeFile("autotimer_test.xml", uploadStream);
					}
					finally
					{
						uploadStream.close();
					}
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				EpgManager.logDebug("Exception saving autotimer.xml");
				EpgManager.logDebug(e.getClass().toString());
				EpgManager.logDebug(e.getMessage());
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.close();
					}

					ftpClient.disconnect();
				}
				catch (IOException e)
				{
				}
			}
		}
		return false;
	}

	/**
	 * With the tags API it makes the receiver's global tag list equal to tags by adding the
	 * missing and removing the extra entries, and returns true whatever those requests answer.
	 * Otherwise it writes one tag per line to /etc/enigma2/movietags over FTP and returns the
	 * store result.
	 */
	public final boolean saveMovieTags(List<Label> tags)
	{
		if (checkApiMovieTags())
		{
			// Download tags
			List<Label> savedTags = getTags();
			List<Label> addTags = new ArrayList<>();
			List<Label> removeTags = new ArrayList<>();
			for (Label l : tags)
			{
				if (!containsMovieTag(savedTags, l))
				{
					addTags.add(l);
				}
			}

			for (Label l : savedTags)
			{
				if (!containsMovieTag(tags, l))
				{
					removeTags.add(l);
				}
			}

			for (Label l : addTags)
			{
				addMovieTag(l, null);
			}

			for (Label l : removeTags)
			{
				removeMovieTag(l, null);
			}

			return true;
		}
		else
		{
			// Save list on FTP
			StringBuilder sb = new StringBuilder();
			for (Label l : tags)
			{
				sb.append(l.value);
				sb.append("\n");
			}

			FTPClient ftpClient = openFtp();

			if (ftpClient == null)
			{
				return false;
			}

			try
			{
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				InputStream is = new ByteArrayInputStream(sb.toString().getBytes());
				try
				{
					ftpClient.cwd("/etc/enigma2/");
					return ftpClient.storeFile("movietags", is);
				}
				finally
				{
					is.close();
				}
			}
			catch (Exception e)
			{
				EpgManager.logDebug("Exception saving movietags");
				EpgManager.logDebug(e.getClass().toString());
				EpgManager.logDebug(e.getMessage());
			}
			finally
			{
				try
				{
					ftpClient.disconnect();
				}
				catch (IOException e)
				{
				}
			}
		}
		return false;
	}

	/**
	 * Compares tag values with equals, so tags differing only in case count as different.
	 */
	private static boolean containsMovieTag(List<Label> tags, Label tag)
	{
		for (Label l : tags)
		{
			if (l.value.equals(tag.value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The autotimer to remove is identified by its label.
	 */
	public final boolean removeAutotimer(AutoTimer at)
	{
		// Remove autotimer
		String request = "autotimer/remove?id=" + DeviceClient.urlEncode(at.label);

		List<?> results = fetchEntries(request, new SimpleXmlParser("e2simplexmlresult"));
		if (results != null && results.size() == 1)
		{
			resultMessage = ((ApiResult) results.get(0)).message;
			EpgManager.logDebug("Remove Autotimer: " + at.getName() + " -> " + resultMessage);

			return ((ApiResult) results.get(0)).success;
		}

		return false;
	}

	/**
	 * setNamedItem returns the node it replaced, which is null for a new attribute, so the new
	 * attribute is then read back by name.
	 */
	private static Node getOrCreateAttribute(org.w3c.dom.Document doc, Node n, String name)
	{
		Node temp = n.getAttributes().getNamedItem(name);
		if (temp == null)
		{
			Attr newNode = doc.createAttribute(name);
			temp = n.getAttributes().setNamedItem(newNode);

			if (temp == null)
			{
				temp = n.getAttributes().getNamedItem(name);
			}
		}
		return temp;
	}

	/**
	 * Looks only at direct children of the document element whose name and match attributes equal
	 * the timer's. A single candidate is returned directly. Several candidates are narrowed by
	 * searchType, searchCase, from, enabled and encoding, returning the first that fits. No
	 * candidate, or several with none fitting, gives null, and saveAutotimer then creates a new
	 * element.
	 */
	private static Node findAutotimerNode(Element docElm, AutoTimer a)
	{
		Node timer = null;
		if (a == null)
		{
			return timer;
		}

		NodeList timerNodes = docElm.getChildNodes();
		List<Node> nodes = new ArrayList<>();

		for (int i = 0; i < timerNodes.getLength(); i++)
		{
			Node next = timerNodes.item(i);
			if (next.getAttributes() != null)
			{
				if (attributeEquals(next, "name", a.getName()) && attributeEquals(next, "match", a.getDescription()))
				{
					nodes.add(next);
				}
			}
		}

		if (nodes.size() > 1)
		{
			EpgManager.logDebug("Autotimer: Found more than 1 autotimer, choosing the right one");
			for (Node n : nodes)
			{
				if (attributeEquals(n, "name", a.getName()) && attributeEquals(n, "match", a.getDescription()) && attributeEquals(n, "searchType", a.getSearchType()) && attributeEquals(n, "searchCase", a.getCaseMode()) && attributeEquals(n, "from", a.getCategory()) && attributeEquals(n, "enabled", a.getEnabledText()) && attributeEquals(n, "encoding", a.getEncoding()))
				{
					return n;
				}
			}
		}

		if (nodes.size() == 1)
		{
			return nodes.get(0);
		}

		if (timer == null)
		{
			EpgManager.logDebug("Autotimer: No timer node found, creating a new one.");
		}

		return timer;
	}

	/**
	 * False when the attribute is missing or compare is null.
	 */
	private static boolean attributeEquals(Node timer, String attr, String compare)
	{
		if (timer.getAttributes().getNamedItem(attr) != null && compare != null && compare.equals(timer.getAttributes().getNamedItem(attr).getNodeValue()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Wraps the stream path and channel name into a 4097 reference and asks the receiver's media
	 * player to play it.
	 */
	public final boolean playStream(String streampath, String channelName, Activity a)
	{
		String path = "4097:0:1:0:0:0:0:0:0:0:" + streampath + ":" + channelName;
		String request = "/web/mediaplayerplay?file=" + DeviceClient.urlEncode(path);

		if (PreferenceProfiles.getInstance(a) != null)
		{
			List<?> results = fetchEntries(request, new SimpleXmlParser("e2simplexmlresult"));
			if (results != null && results.size() == 1)
			{
				resultMessage = ((ApiResult) results.get(0)).message;
				EpgManager.logDebug("Played stream on receiver: " + path + " -> " + resultMessage);

				return ((ApiResult) results.get(0)).success;
			}
		}

		return false;
	}

	/**
	 * Runs one command as root over SSH, using the FTP password, and collects its standard output
	 * in buffer. Port 22 is first tested with a 5-second connect, and host keys are not checked.
	 * The result is false on any exception or an exit status of 1; any other status counts as
	 * success, including -1 when the channel reports none.
	 */
	public final boolean executeSshCommand(String command)
	{
		boolean result = false;

		EpgManager.logDebug("Executing SSH command! " + command);
		buffer = new StringBuilder();

		try
		{
			String host = PreferenceProfiles.getInstance().getString("edittext_host_internal", "");

			// Check that port 22 is reachable first
			Socket socket = new Socket();
			int timeout = (int) TimeUnit.SECONDS.toMillis(5);
			SocketAddress socketAddress = new InetSocketAddress(host, 22);
			socket.connect(socketAddress, timeout);
			socket.close();

			JSch jsch = new JSch();
			Session session = jsch.getSession("root", host, 22);

			String password = PreferenceProfiles.getInstance().getString("edittext_password_ftp", "");
			if (password != null)
			{
				session.setPassword(password);
			}
			Properties config = new Properties(); 
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);

			session.connect();

			// SSH Channel
			ChannelExec channelssh = (ChannelExec) session.openChannel("exec");
			channelssh.setCommand(command);
			channelssh.setErrStream(System.err);

			InputStream inputStream = channelssh.getInputStream();
			InputStream errStream = channelssh.getErrStream();

			channelssh.connect(0);

			String out = null;
			// Polls while the channel is open, appending each non-blank chunk plus a newline; a
			// final read after the close picks up the rest.
			while (!channelssh.isClosed())
			{
				out = readStream(inputStream);
				if (out != null && out.trim().length() > 0)
				{
					buffer.append(out);
					buffer.append("\n");
				}
			}

			out = readStream(inputStream);
			if (out != null && out.trim().length() > 0)
			{
				buffer.append(out);
			}

			int exitStatus = channelssh.getExitStatus();
			channelssh.disconnect();
			session.disconnect();

			if (exitStatus == 1)
			{
				EpgManager.logDebug("ERROR: Executing SSH command finished with exit status 1! " + command + " Response: " + buffer.toString().trim() + readStream(errStream));
			}
			else
			{
				EpgManager.logDebug("Executing SSH command finished successfully! " + command + " Response: " + buffer.toString());
				result = true;
			}
		}
		catch (Exception e)
		{
			EpgManager.logDebug("Exception SSH: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Reads only the bytes available right now and turns each byte into one char, so a multi-byte
	 * UTF-8 character appears as several characters.
	 */
	private static String readStream(InputStream inputStream) throws IOException
	{
		String result = "";
		while (inputStream != null && inputStream.available() > 0)
		{
			result = result + (char) inputStream.read();
		}
		return result;
	}

	/**
	 * Copies first and deletes the source only when the copy succeeded and the directories differ;
	 * the result is then that of the delete. The delete removes every file starting with the base
	 * name: "/hdd/movie/rec.ts" gives rm '/hdd/movie/rec.'*.
	 */
	public final boolean moveFile(String source, String dest, Long fileSize)
	{
		boolean success = copyWithRetries(source, dest, fileSize);
		if (success)
		{
			String sourceDir = source.substring(0, source.lastIndexOf("/") + 1);
			String sourceFilename = source.substring(source.lastIndexOf("/") + 1);
			sourceFilename = sourceFilename.replace(source.substring(source.lastIndexOf(".")), ".");

			if (!dest.endsWith("/"))
			{
				dest = dest + "/";
			}

			if (!sourceDir.endsWith("/"))
			{
				sourceDir = sourceDir + "/";
			}

			if (!sourceDir.equalsIgnoreCase(dest))
			{
				// Single-quote the path so the shell does not interpret it
				String target = (sourceDir + sourceFilename).replace("'", "'\\''");
				return executeSshCommand("rm '" + target + "'*");
			}
		}

		return success;
	}

	/**
	 * Makes up to four attempts, logging each retry.
	 */
	public final boolean copyWithRetries(String source, String dest, Long fileSize)
	{
		boolean success = copyRecording(source, dest, fileSize);
		if (!success)
		{
			EpgManager.logDebug("COPY FAILED: RETRY 1");
			success = copyRecording(source, dest, fileSize);
		}
		if (!success)
		{
			EpgManager.logDebug("COPY FAILED: RETRY 2");
			success = copyRecording(source, dest, fileSize);
		}
		if (!success)
		{
			EpgManager.logDebug("COPY FAILED: RETRY 3");
			success = copyRecording(source, dest, fileSize);
		}

		return success;
	}

	/**
	 * Copies all files starting with the base name to dest with cp, as in cp "/hdd/movie/rec."*
	 * "/media/usb/". It refuses only when the size is given, the free space is known (not -1) and
	 * the size exceeds it.
	 */
	private boolean copyRecording(String ref, String dest, Long filesize) {

		// Remove filename and extension from path

		String filePath = ref.substring(0, ref.lastIndexOf("/") + 1);
		String fileName = ref.substring(ref.lastIndexOf("/") + 1);
		fileName = fileName.replace(ref.substring(ref.lastIndexOf(".")), ".");

		if (!dest.endsWith("/"))
			dest = dest + "/";

		if (!filePath.endsWith("/"))
			filePath = filePath + "/";

		long freeSpace = getFreeSpace(dest);

		EpgManager.logDebug("Free space in destination is " + freeSpace + " " + dest);
		
		if (filesize != null)
			EpgManager.logDebug("Moviesize is " + filesize + " " + ref );

		if (filesize != null && (filesize > freeSpace) && (freeSpace >= 0))
			return false;

		return executeSshCommand("cp \"" + escapeShellArg(filePath + fileName) + "\"* \"" + escapeShellArg(dest) + "\"");

	}

	// Escapes the characters that keep their meaning inside double quotes in a shell
	private static String escapeShellArg(String value) {
		// For example, a$b becomes a\$b and a"b becomes a\"b.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	/**
	 * Runs df on the path. In the lines after the header it finds the first field containing "%",
	 * takes the nearest non-blank field before it and multiplies it by 1000. "/dev/sda1 900000
	 * 400000 500000 45% /media/hdd" gives 500000000. Returns -1 when df fails or nothing parses.
	 */
	private long getFreeSpace(String destPath) {

		try {
			executeSshCommand("df \"" + escapeShellArg(destPath) + "\"");

			String lines[] = buffer.toString().split("\n");

			if (lines.length > 1) {
				for (int i = 1; i < lines.length; i++) {
					String temp[] = lines[i].split(" ");
					for (int j = 0; j < temp.length; j++) {
						if (temp[j].contains("%")) {
							// The available space is the last value before the usage percentage

							int index = j - 1;

							while (index >= 0) {
								if (temp[index].trim().length() > 0)
									break;
								index--;
							}

							// If no non-blank field precedes the "%" field, index reaches -1, the
							// array access throws and the outer catch returns -1.
							String value = temp[index].trim();

							try {
								return Long.parseLong(value) * 1000;
							} catch (Exception ex) {
								// Try next
							}
						}
					}
				}
			}

		} catch (Exception e) {
			EpgManager.logDebug("getFreeSpace Exception " + e.getMessage());
		}

		return -1;

	}

	/**
	 * @return a screenshot from the STB, if available. Otherwise null.
	 */
	public Bitmap getScreenshot(boolean mVideo, boolean mOsd, int mRes, int mFormat) {

		// Builds the grab request: format jpg for 1 and png otherwise, mode video or osd only when
		// exactly one of the two is set, and the resolution capped at 1920. (true, false, 2500, 1)
		// gives "/grab?format=jpg&v=&mode=video&r=1920". Connect timeout is 15 s, read timeout 60
		// s, and redirects are followed. Returns null on errors or when the image cannot be
		// decoded.
		Bitmap bitmap = null;
		HttpURLConnection con = null;
		String uri;

		try {

			uri = "/grab?";

			if (mFormat == 1)
				uri = uri + "format=jpg";

			else
				uri = uri + "format=png";

			if (mVideo && mOsd)
				;
			else if (mVideo)
				uri = uri + "&v=&mode=video";
			else if (mOsd)
				uri = uri + "&o=&mode=osd";

			if (mRes > 1920)
				mRes = 1920;
			uri = uri + "&r=" + mRes;

			if (PreferenceProfiles.getInstance().getBoolean("check_https_internal", false)) {
				disableCertificateChecks();
			}

			con = openUrl(getInternalUrl(), uri, PreferenceProfiles.getInstance().getString("session_token", ""), false, PreferenceProfiles.getInstance()
					.getBoolean("check_useauthentication_internal", false), PreferenceProfiles.getInstance().getString("edittext_user_internal", ""),
					PreferenceProfiles.getInstance().getString("edittext_password_internal", ""), true, 15000, 60000);
			con.setInstanceFollowRedirects(true);
			EpgManager.logDebug("Calling Screenshot URL: " + getInternalUrl() + uri);
			con.connect();
			bitmap = BitmapFactory.decodeStream(con.getInputStream());

		} catch (final Exception e) {
			setError(e.getClass() + " " + e.getMessage());
			EpgManager.logDebug("Exception getScreenshot: " + e.getMessage());
		} catch (OutOfMemoryError er) {
			EpgManager.logDebug("Exception loading screenshot: Out of memory");
		} finally {
			if (con != null)
				con.disconnect();
		}

		return bitmap;

	}

	/**
	 * Sends the magic packet to UDP port 9 of the IP with its last octet replaced by 255, so
	 * a.b.c.d becomes a.b.c.255. Returns false when the MAC cannot be parsed or sending fails.
	 */
	public static boolean sendWakeOnLan(String ip, String mac) {

		EpgManager.logDebug("Sending wake on LAN to IP " + ip + " MAC " + mac);

		if (ip != null && ip.contains("."))
			ip = ip.substring(0, ip.lastIndexOf(".")) + ".255";
		try {
			String macStr = normalizeMacAddress(mac);

			String[] macBytes = parseMacAddress(macStr);

			byte[] bytes = new byte[6];

			// Each of the six parts is parsed as hexadecimal into one byte.
			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) Integer.parseInt(macBytes[i], 16);
			}

			byte[] magicPacket = new byte[102];

			for (int i = 0; i < 6; i++) {
				magicPacket[i] = (byte) 0xff;
			}

			// After the six 0xFF bytes, the MAC is copied at offsets 6, 12, … 96, sixteen times,
			// giving 6 + 96 = 102 bytes.
			for (int i = 6; i < magicPacket.length; i += 6) {
				System.arraycopy(bytes, 0, magicPacket, i, 6);
			}

			InetAddress address = InetAddress.getByName(ip);
			DatagramPacket packet = new DatagramPacket(magicPacket, magicPacket.length, address, 9);
			DatagramSocket socket = new DatagramSocket();
			socket.send(packet);
			socket.close();
			EpgManager.logDebug("Sent WOL to IP " + ip + " MAC: " + macStr);

			return true;

		} catch (Exception e) {
			EpgManager.logDebug("Exception sending WOL" + e.getMessage());
			return false;
		}

	}

	/**
	 * Accepts ";", ":" or "-" as separators, or 12 characters without separators, which get a
	 * colon after every pair. The first group of six hex pairs found is split into its parts;
	 * anything else throws IllegalArgumentException.
	 */
	private static String[] parseMacAddress(String macAddress) {

		String strippedMacAddress = macAddress.replace(";", ":");

		if (strippedMacAddress.matches("([a-zA-Z0-9]){12}")) {
			// No separators at all, adding :
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < strippedMacAddress.length(); i++) {
				if (i > 1 && i % 2 == 0) {
					builder.append(":");
				}
				builder.append(strippedMacAddress.charAt(i));
			}
			strippedMacAddress = builder.toString();
		}

		// Take the first MAC address with "-" or ":" separators
		Pattern pattern = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})");
		Matcher matcher = pattern.matcher(strippedMacAddress);
		if (matcher.find()) {
			strippedMacAddress = matcher.group();
		} else {
			throw new IllegalArgumentException("Invalid MAC address");
		}

		return strippedMacAddress.split("(\\:|\\-)");
	}

	/**
	 * Rejoins the six parts with colons, lowercasing them only when the address mixes upper- and
	 * lowercase letters.
	 */
	private static String normalizeMacAddress(String macAddress) {

		String[] macAddressParts = parseMacAddress(macAddress);

		// Convert to colon separated format
		StringBuffer finalMacBuffer = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			finalMacBuffer.append(macAddressParts[i]);
		}

		String finalMacAddress = finalMacBuffer.toString();

		// Is this MAC in mixed case? Then convert to lowercase
		boolean lowerCaseAscii = !finalMacAddress.toLowerCase().equals(finalMacAddress);
		boolean upperCaseAscii = !finalMacAddress.toUpperCase().equals(finalMacAddress);
		boolean nonAscii = lowerCaseAscii && upperCaseAscii;

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			if (nonAscii) {
				buf.append(macAddressParts[i].toLowerCase());
			} else {
				buf.append(macAddressParts[i]);
			}
			if (i < 5) {
				buf.append(':');
			}
		}

		macAddress = buf.toString();

		return macAddress;

	}

	/**
	 * Lets the receiver parse the autotimers and returns its message, if successful. Otherwise null.
	 */
	public String parseAutotimer() {

		// Returns the receiver's message on success. On failure it stores that message in
		// resultMessage and returns null, as it does for a failed request.
		List<ApiResult> results = (List<ApiResult>) fetchFor("autotimer/parse", new SimpleXmlParser("e2simplexmlresult"));

		if (results != null && results.size() == 1) {
			EpgManager.logDebug("Autotimer parse result: " + resultMessage);
			if (results.get(0).success)
				return results.get(0).message;
			else
				resultMessage = results.get(0).message;
		}

		return null;
	}

	/**
	 * Detects the VPS plugin and stores whether it is reached through OpenWebIf. Returns false if it was not found.
	 */
	public boolean enableVpsOpenWebif(Activity context) {

		// A non-empty timer list from the VPS plugin's own page means the plugin is present, and
		// vps_openwebif is set to false. Otherwise a non-empty OWIF timer list in which the parser
		// saw VPS data sets it to true. A receiver without any timers is reported as not found on
		// both routes.
		boolean retval = false;

		// Try the VPS plugin's web interface
		List<?> results = fetchFor("/vpsplugin/web/timerlist", new TimerListParser("e2timer"));

		if (results != null && results.size() > 0)
			retval = true;

		if (!retval) {
			// Fall back to the OpenWebIf API
			TimerJsonParser p = new TimerJsonParser();
			List<?> timerListJson = fetchFor("/api/timerlist", p);

			if (timerListJson != null && timerListJson.size() > 0)
				retval = true;

			if (retval && p.vpsPluginUsed)
				PreferenceProfiles.getInstance(context).putBoolean("vps_openwebif", true);
			else
				// VPS was not detected
				return false;

		} else {
			PreferenceProfiles.getInstance(context).putBoolean("vps_openwebif", false);

		}

		return retval;

	}

	/**
	 * Gets the current tuner signal
	 * 
	 * @return a list of current signal for tuners, or null
	 */
	public List<Progress> getSignal() {

		// Returns null unless exactly one frontend status is parsed. A zero endPercent with the
		// box in standby marks the result finished; otherwise the name of the service playing now
		// is attached from the about page, at the cost of a second request.
		setError("");
		List<Progress> results = (List<Progress>) fetchFor("/web/signal", new FrontendStatusParser("e2frontendstatus"));

		if (results != null && results.size() == 1) {
			if (results.get(0).endPercent == 0 && isInStandby()) {
				results.get(0).finished = true;
			} else {
				Box about = getDeviceAbout();

				if (about != null)
					results.get(0).statusText = about.serviceName;
			}

		} else
			return null;

		return results;
	}

	/**
	 * Mode 0 selects TV and 1 radio. The editor path and the result parser both follow
	 * usesApiEditor, and a failed answer's message goes to resultMessage.
	 */
	public boolean addBouquet(String name, boolean isTv) {

		setError("");
		String uri = getBouquetEditorBase() + "addbouquet?name=" + DeviceClient.urlEncode(name);

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	public boolean removeBouquet(String bouquetRef, boolean isTv) {

		setError("");
		String uri = getBouquetEditorBase() + "removebouquet?sBouquetRef=" + DeviceClient.urlEncode(bouquetRef);

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	/**
	 * Reads all radio, TV and hidden bouquets
	 */
	public List<Service2> getAllBouquets() {

		List<Service2> bouquets = new ArrayList<Service2>();

		// Get hidden TV bouquets

		List<Service2> tempList = getProviders(false);

		if (tempList == null)
			return new ArrayList<Service2>();
		for (Service2 service : tempList) {
			service.isHidden = true;
			bouquets.add(service);
		}

		// Get hidden radio bouquets

		tempList = getProviders(true);

		if (tempList == null)
			return new ArrayList<Service2>();
		for (Service2 service : tempList) {
			service.isHidden = true;
			service.isLocked = true;
			bouquets.add(service);
		}

		// Get TV bouquets
		tempList = getServices("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");

		if (tempList == null)
			return new ArrayList<Service2>();
		for (Service2 service : tempList)
			bouquets.add(service);

		// Get Radio bouquets
		tempList = getServices("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");

		if (tempList == null)
			return new ArrayList<Service2>();
		for (Service2 service : tempList) {
			service.isLocked = true;
			bouquets.add(service);
		}

		return bouquets;
	}

	public boolean removeService(String bouquetRef, String serviceRef, boolean isTv) {

		setError("");

		String uri = getBouquetEditorBase() + "removeservice?sBouquetRef=" + DeviceClient.urlEncode(bouquetRef) + "&sRef="
				+ DeviceClient.urlEncode(serviceRef);

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	/**
	 * An answer whose message contains "already exists" counts as success.
	 */
	public boolean addServiceToBouquet(String bouquetRef, String serviceRef, boolean isTv) {

		setError("");
		String uri = getBouquetEditorBase() + "addservicetobouquet?sBouquetRef=" + DeviceClient.urlEncode(bouquetRef) + "&sRef="
				+ DeviceClient.urlEncode(serviceRef);

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success) {
				String message = results.get(0).message;

				if (message != null && message.contains("already exists"))
					return true;

				setError(message);
			}
			return results.get(0).success;
		} else
			return false;

	}

	public boolean moveBouquet(String bouquetRef, int newPosition, boolean isTv) {

		setError("");
		String uri = getBouquetEditorBase() + "movebouquet?sBouquetRef=" + DeviceClient.urlEncode(bouquetRef) + "&position=" + newPosition;

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	public boolean moveService(String bouquetRef, String ref, int position, boolean isTv) {

		setError("");
		String uri = getBouquetEditorBase() + "moveservice?sBouquetRef=" + DeviceClient.urlEncode(bouquetRef) + "&sRef=" + DeviceClient.urlEncode(ref)
				+ "&position=" + position;

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	/**
	 * Renames a service. Sref needs the service reference for a bouquet and the original bouquet reference, if bouquedref is null, it is expected to be
	 * a real bouquet.
	 */
	public boolean renameService(String name, String bouquetRef, String sref, String sRefBefore, boolean isTv) {

		// With bouquetRef null, only sRef and newName are sent, besides the mode.
		setError("");
		String uri = getBouquetEditorBase() + "renameservice?";

		if (bouquetRef == null)
			uri = uri + "&sRef=" + DeviceClient.urlEncode(sref);
		else
			uri = uri + "sBouquetRef=" + DeviceClient.urlEncode(bouquetRef) + "&sRef=" + DeviceClient.urlEncode(sref) + "&sRefBefore="
					+ DeviceClient.urlEncode(sRefBefore);

		uri = uri + "&newName=" + DeviceClient.urlEncode(name);

		uri = isTv ? uri + "&mode=0" : uri + "&mode=1";

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	/**
	 * Adds a marker to the selected bouquet
	 */
	public boolean addMarker(Bouquet bouquet, String name, String sRefBefore) {

		// Inserts before sRefBefore when one is given; no mode parameter is sent.
		setError("");
		String uri = getBouquetEditorBase() + "addmarkertobouquet?sBouquetRef=" + DeviceClient.urlEncode(bouquet.reference) + "&Name="
				+ DeviceClient.urlEncode(name);

		if (sRefBefore != null)
			uri = uri + "&sRefBefore=" + DeviceClient.urlEncode(sRefBefore);

		List<ApiResult> results = (List<ApiResult>) fetchFor(uri, createResultParser());

		if (results != null && results.size() == 1) {
			if (!results.get(0).success)
				setError(results.get(0).message);
			return results.get(0).success;
		} else
			return false;

	}

	/**
	 * Reads the cached webif version. When it is empty, it asks deviceinfo for the firmware and
	 * then the about page, storing the first non-blank value. It returns true when the version
	 * contains "owif", ignoring case. Nothing is stored when both requests fail, so the next call
	 * asks again, and the deviceinfo request also replaces connection.
	 */
	private boolean usesApiEditor() {

		String webifVersion = PreferenceProfiles.getInstance().getString("webif", "");

		if (webifVersion == null || webifVersion.length() == 0) {
			// WebIf is not yet set, retrieve version from device
			EpgManager.logDebug("Retrieving webif version");
			Receiver info = fetchDeviceInfo();

			if (info != null && info.firmware != null && info.firmware.trim().length() > 0) {
				PreferenceProfiles.getInstance().putString("webif", info.firmware);
				webifVersion = info.firmware;
			} else {
				// Fall back to the about info
				Box about = getDeviceAbout();
				if (about != null) {
					if (about.webifVersion != null && about.webifVersion.trim().length() > 0) {
						PreferenceProfiles.getInstance().putString("webif", about.webifVersion);
						webifVersion = about.webifVersion;
					}
				}

			}

			EpgManager.logDebug("Webif version: " + webifVersion);
		}

		if (webifVersion != null || webifVersion.length() > 0)
			if (webifVersion.toLowerCase().contains("owif"))
				return true;

		return false;

	}

	/**
	 * Together with createResultParser, picks the API path with the JSON parser, or the web path
	 * with the XML parser, from the same usesApiEditor decision.
	 */
	private String getBouquetEditorBase() {

		if (usesApiEditor())
			return "/bouqueteditor/api/";
		else

			return "/bouqueteditor/web/";

	}

	private Searchable createResultParser() {

		if (usesApiEditor())
			return new ResultJsonParser();
		else
			return new SimpleXmlParser("e2simplexmlresult");

	}

	/**
	 * Checks whether the MAC address starts with one of the known receiver vendor prefixes.
	 */
	private static boolean isKnownVendorMac(String mac) {

		// Compares the start of the MAC, case-insensitively, with a fixed list of colon-separated
		// prefixes. A null MAC, or one in another format, does not match.
		if (mac == null)
			return false;

		List<String> macs = new ArrayList<String>();

		macs.add("00:1D:EC");
		macs.add("00:16:B4");
		macs.add("00:09:34");
		macs.add("AC:DB:EF");
		macs.add("00:15:C0");
		macs.add("00:1E:A0");
		macs.add("44:70:0B");
		macs.add("90:98:64");
		macs.add("EC:F0:0E");
		macs.add("98:2F:3C");
		macs.add("98:2F:3C");

		macs.add("00:0A:E3");
		macs.add("00:09:34");
		macs.add("00:16:B4");
		macs.add("28:F3:67");
		macs.add("00:1E:B8");
		macs.add("00:1A:B0");
		macs.add("7C:C7:09");
		macs.add("30:00:0A");
		macs.add("00:16:C0");
		macs.add("0C:8C:8F");
		macs.add("00:0D:81");
		macs.add("E0:B9:4E");
		macs.add("78:44:76");
		macs.add("00:0B:81");
		macs.add("BC:14:EF");
		macs.add("F4:28:53");

		for (String vendorMac : macs)
			if (mac.toUpperCase().startsWith(vendorMac))
				return true;

		return false;

	}

	/**
	 * Check whether a system with given IP is a set-top-box within our LAN. Detect by MAC address and by hostname.
	 */
	public static boolean isSetTopBox(String ipString, InetAddress addr) {

		// Checks the MAC from the ARP table first, then the host name, which may need a reverse
		// DNS lookup, against three fixed prefixes.
		String mac = DeviceClient.getMacFromArp(ipString);

		EpgManager.logDebug("Mac: " + mac + " Host: " + addr.getHostName());

		getInstance();

		if (DeviceClient.isKnownVendorMac(mac))
			return true;

		getInstance();

		String hostName = addr.getHostName();
		if (hostName != null && (hostName.toLowerCase().startsWith("dm") || hostName.toLowerCase().startsWith("vu") || hostName.toLowerCase().startsWith("giga")))
			return true;

		return false;

	}

	public static List<TextHolder> newResultList() {
		return new ArrayList<TextHolder>();
	}

	/**
	 * Returns a local IPv4 address of the device, or null.
	 */
	public static String getLocalIp() {

		// Collects the non-loopback IPv4 addresses of all interfaces. A single one is returned
		// directly; otherwise the first that is not one of the two excluded below. Returns null
		// when there is none or on error.
		List<InetAddress> addrs = new ArrayList<InetAddress>();

		try {

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface interf = interfaces.nextElement();
				Enumeration<InetAddress> adresses = interf.getInetAddresses();
				while (adresses.hasMoreElements()) {
					InetAddress addr = adresses.nextElement();

					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						addrs.add(addr);

				}
			}

			if (addrs.size() == 1)
				return addrs.get(0).getHostAddress();

			if (addrs.size() > 0) {
				for (InetAddress a : addrs) {

					// Skip these two addresses
					if (!a.getHostAddress().equals("192.168.1.49"))
						if (!a.getHostAddress().equals("192.168.49.1"))
							return a.getHostAddress();
				}

			}
		} catch (Exception ex) {

		}

		return null;
	}

	/**
	 * Returns the MAC address from ARP cache.
	 */
	private static String getMacFromArp(String ip) {

		// Reads the kernel ARP table, splitting each line on runs of spaces, with the IP in column
		// 0 and the MAC in column 3; the header line does not match an IP. A matching entry whose
		// MAC is not six colon-separated pairs gives null.
		if (ip == null)
			return null;

		try {

			final BufferedReader buffer = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;

			try {

				while ((line = buffer.readLine()) != null) {
					String[] splitted = line.split(" +");

					if ((splitted != null) && (splitted.length >= 4)) {
						// Basic sanity check
						if (ip.equals(splitted[0])) {

							// Masks away lines with bad MAC
							if (splitted[3].matches("..:..:..:..:..:..")) {
								buffer.close();
								return splitted[3];
							}

							buffer.close();
							return null;
						}

					}

				}

			} catch (Exception ex) {

			} finally {

				try {
					buffer.close();
				} catch (Exception e) {

				}
			}

		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * Also applied to FTP reply codes, whose positive completion replies fall in the same 200–299
	 * range.
	 */
	private static boolean isHttpSuccess(int code) {
		return code >= 200 && code < 300;
	}

}
