package de.zenrotec.dreamepg.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.parser.FrontendStatusParser;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.parser.TimerListParser;
import de.zenrotec.dreamepg.ad.json.ResultJsonParser;
import de.zenrotec.dreamepg.ad.json.TimerJsonParser;
import de.zenrotec.dreamepg.data.json.model.TextHolder;
import de.zenrotec.dreamepg.model.Box;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Progress;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.model.Searchable;
import de.zenrotec.dreamepg.model.Service2;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.SAXParser;

/**
 * Talks to the receiver's web interface.
 * <p>
 * Also sends wake-on-LAN packets.
 */

@SuppressLint("DefaultLocale")
public final class DeviceClient {

	static public String unreachableError = "ENETUNREACH";

	private SAXParser saxParser = null;

	protected static DeviceClient instance;

	public String resultMessage = "Unknown";
	public String deviceName = "Unknown";
	public static String lastResult = "";
	public Receiver connection;
	private List<String> hosts;
	private String credentials;
	private StringBuilder buffer = new StringBuilder();
	public Resources resources;
	public boolean busy = false;

	/**
	 * Kind constants.
	 */
	public static final class Kind {
		/** Deep standby. */
		public static final int DEEP_STANDBY = 1;

		/** Standby. */
		public static final int STANDBY = 5;

		/** Sleep. */
		public static final int SLEEP = 6;

		/** Reboot. */
		public static final int REBOOT = 2;

		/** Restart GUI. */
		public static final int RESTART_GUI = 3;

		public static final int VALUE_FOUR = 4;

		protected Kind() {
			return;
		}

		private static final int[] VALUES = { DEEP_STANDBY, REBOOT, RESTART_GUI, VALUE_FOUR, STANDBY, SLEEP };

		/**
		 * Returns the kind values.
		 * 
		 * @return values
		 */
		public static int[] copyValues() {
			return VALUES.clone();
		}
	}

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
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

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

			if (PreferenceProfiles.getInstance().getBoolean2("check_https_internal", false)) {
				disableCertificateChecks();
			}

			con = openUrl(getInternalUrl(), uri, PreferenceProfiles.getInstance().getString2("session_token", ""), false, PreferenceProfiles.getInstance()
					.getBoolean2("check_useauthentication_internal", false), PreferenceProfiles.getInstance().getString2("edittext_user_internal", ""),
					PreferenceProfiles.getInstance().getString2("edittext_password_internal", ""), true, 15000, 60000);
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

	public static boolean sendWakeOnLan(String ip, String mac) {

		EpgManager.logDebug("Sending wake on LAN to IP " + ip + " MAC " + mac);

		if (ip != null && ip.contains("."))
			ip = ip.substring(0, ip.lastIndexOf(".")) + ".255";
		try {
			String macStr = normalizeMacAddress(mac);

			String[] macBytes = parseMacAddress(macStr);

			byte[] bytes = new byte[6];

			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) Integer.parseInt(macBytes[i], 16);
			}

			byte[] magicPacket = new byte[102];

			for (int i = 0; i < 6; i++) {
				magicPacket[i] = (byte) 0xff;
			}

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

		setError("");
		List<Progress> results = (List<Progress>) fetchFor("/web/signal", new FrontendStatusParser("e2frontendstatus"));

		if (results != null && results.size() == 1) {
			if (results.get(0).endPercent == 0 && isPoweredOn()) {
				results.get(0).finished = true;
			} else {
				Box about = getDeviceAbout();

				if (about != null)
					results.get(0).statusText = about.signalText;
			}

		} else
			return null;

		return results;
	}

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

		for (Service2 service : tempList) {
			service.isHidden = true;
			bouquets.add(service);
		}

		// Get hidden radio bouquets

		tempList = getProviders(true);

		for (Service2 service : tempList) {
			service.isHidden = true;
			service.isLocked = true;
			bouquets.add(service);
		}

		// Get TV bouquets
		tempList = getServices("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");

		for (Service2 service : tempList)
			bouquets.add(service);

		// Get Radio bouquets
		tempList = getServices("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");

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

		setError("");
		String uri = getBouquetEditorBase() + "addmarkertobouquet?sBouquetRef=" + DeviceClient.urlEncode(bouquet.ref) + "&Name="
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

	private boolean usesApiEditor() {

		String webifVersion = PreferenceProfiles.getInstance().getString2("webif", "");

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
					if (about.webif != null && about.webif.trim().length() > 0) {
						PreferenceProfiles.getInstance().putString("webif", about.webif);
						webifVersion = about.webif;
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

	private static boolean isHttpSuccess(int code) {
		return code >= 200 && code < 300;
	}

}
