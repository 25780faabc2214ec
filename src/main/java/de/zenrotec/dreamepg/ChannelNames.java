/*
 * Maps numeric service IDs, held as strings, to channel display names, and converts in both
 * directions. The constructor loads the map from the EPG database and then puts a fixed list of
 * IDs over it. After that the lookup methods only read the map. findServiceRef goes from a name to
 * its ID, getService goes from an ID through its name to EpgManager's Service2, and findService
 * retries a name with its " HD" suffix toggled.
 */
package de.zenrotec.dreamepg;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Service2;

import java.util.Map;

public final class ChannelNames {

	/**
	 * Scans the entries in the map's iteration order and returns the key of the first entry whose
	 * name equals the argument exactly, case included. If several IDs share a name, the iteration
	 * order decides which one comes back. No match gives an empty string, not null.
	 */
	public final String findServiceRef(String Name) {
		for (Map.Entry<String, String> o : channelNames.entrySet()) {
			if (o.getValue().equals(Name))
				return o.getKey();
		}
		return "";
	}

	/**
	 * Turns the ID into its name and asks EpgManager for the service with that name. When a
	 * service is found, its eventId is overwritten with the ID that was used. A miss returns null.
	 */
	public final Service2 getService(String ServiceRef) {
		Service2 s = EpgManager.getInstance(null).findServiceByName(channelNames.get(ServiceRef));
		if (s != null)
			s.eventId = ServiceRef;
		return s;
	}

	/**
	 * Searches only the toggled form of the service's name, never the name itself. Returns
	 * getService's result for the first matching entry, or null when no entry has that form.
	 */
	public final Service2 findService(Service2 sn) {

		// Check with/without " HD"
		String alternateName = sn.serviceName2;

		// The suffix test runs on the trimmed name and is case-sensitive, but the cut point comes
		// from an upper-cased copy. For example, "ZDF HD" is cut at index 4 to "ZDF " and trimmed
		// to "ZDF", while "ZDF" becomes "ZDF HD". A name that is just "HD" becomes empty.
		if (alternateName.trim().endsWith("HD")) {
			alternateName = alternateName.substring(0, alternateName.toUpperCase().lastIndexOf("HD")).trim();
		} else {
			alternateName += " HD";
		}

		// Names are compared ignoring case. The first key that matches returns its getService
		// result at once, even when that result is null.
		for (String k : channelNames.keySet()) {
			if (channelNames.get(k).equalsIgnoreCase(alternateName))
				return this.getService(k);
		}

		return null;
	}

	/**
	 * Service ID to display name, filled from the database and then overlaid by the constructor.
	 */
	Map<String, String> channelNames;
	static ChannelNames instance;
	final Context context;

	/**
	 * Because put replaces the value for an existing key, the names below win over whatever the
	 * database returned for the same IDs.
	 */
	public ChannelNames(Context c) {
		context = c;
		channelNames = EpgManager.getInstance(context).database.getServiceChannels();

		// Keys are strings, so lookups must pass IDs as text, such as "28006".
		channelNames.put("28006", "ZDF");
		channelNames.put("11110", "ZDF HD");
		channelNames.put("28007", "3sat");
		channelNames.put("28011", "ZDFinfo");
		channelNames.put("28008", "KiKa");
		channelNames.put("28014", "ZDF_neo");
		channelNames.put("28013", "DLF");
		channelNames.put("28012", "DKULTUR");
		channelNames.put("28721", "tagesschau24");
		channelNames.put("28722", "ONE");
		channelNames.put("28487", "ARD-alpha");
		channelNames.put("28724", "arte");
		channelNames.put("28725", "PHOENIX");
		channelNames.put("11100", "Das Erste HD");

		channelNames.put("12103", "ProSieben");
		channelNames.put("12102", "SAT.1");
		channelNames.put("12104", "VOX");
		channelNames.put("12113", "ProSieben MAXX");
		channelNames.put("12106", "kabel eins");
		channelNames.put("12105", "RTL2");
		channelNames.put("12107", "Super RTL");
		channelNames.put("12101", "RTL Television");

		channelNames.put("28017", "DRadio Wissen");

		channelNames.put("12109", "n-tv");

		channelNames.put("20116", "SIXX");

		channelNames.put("108", "Sky Sport News HD");

		channelNames.put("11155", "WDR Köln HD");
		channelNames.put("11153", "KIKA HD");

		channelNames.put("25101", "Infokanal");

		channelNames.put("35145", "OHR");
		channelNames.put("35146", "Schwarzwaldradio");
		channelNames.put("35136", "Kraichgau TV");
		channelNames.put("35628", "BadenTV HD");
		channelNames.put("35112", "HD Campus TV");
		channelNames.put("35128", "Baden TV");
		channelNames.put("35114", "bw family");
		channelNames.put("55107", "BR Fernsehen Süd HD");
		channelNames.put("56105", "hr-fernsehen HD");
		channelNames.put("56106", "SWR BW HD");
		channelNames.put("56102", "1-2-3.TV HD");
		channelNames.put("56101", "Sonnenklar TV HD");

		channelNames.put("12115", "Phoenix HD");
		channelNames.put("17113", "arte HD");
		channelNames.put("51103", "Bibel TV HD");
		channelNames.put("44102", "HSE24 HD");
		channelNames.put("29109", "ServusTV HD");
		channelNames.put("44101", "QVC HD");

		channelNames.put("41103", "ZDF_neo HD");
		channelNames.put("41101", "3Sat HD");
		channelNames.put("41102", "ONE HD");
		channelNames.put("41104", "3Sat HD");
		channelNames.put("41102", "ONE HD");
		channelNames.put("41104", "BBC HD");

		channelNames.put("46104", "QVC Plus HD");

		channelNames.put("28419", "hr1");
		channelNames.put("28401", "Bayern 2");
		channelNames.put("28107", "BR Fernsehen Süd");
		channelNames.put("28111", "WDR Köln");
		channelNames.put("28113", "SWR Fernsehen BW");
		channelNames.put("28106", "Das Erste");
		channelNames.put("28461", "SR 1 Europawelle");
		channelNames.put("28424", "hr-iNFO");
		channelNames.put("28481", "1LIVE diggi");
		channelNames.put("28483", "WDR Event");
		channelNames.put("28475", "1LIVE");
		channelNames.put("28476", "WDR 2");
		channelNames.put("28478", "WDR 4");
		channelNames.put("28477", "WDR 3");
		channelNames.put("28480", "COSMO");
		channelNames.put("28400", "Bayern 1");
		channelNames.put("28463", "SR 3 Saarlandwelle");
		channelNames.put("28408", "B5 plus");
		channelNames.put("28405", "BAYERN plus");
		channelNames.put("28422", "hr4");
		channelNames.put("28462", "SR 2 KulturRadio");
		channelNames.put("28404", "B5 aktuell");
		channelNames.put("28421", "hr3");
		channelNames.put("28423", "YOU FM");
		channelNames.put("28479", "WDR 5");
		channelNames.put("28482", "KIRAKA");
		channelNames.put("28420", "hr2");
		channelNames.put("28108", "hr-fernsehen");
		channelNames.put("28403", "BR-KLASSIK");
		channelNames.put("28402", "Bayern 3");
		channelNames.put("28406", "PULS");
		channelNames.put("28110", "BR Fernsehen Nord");

		channelNames.put("22116", "euronews (I)");
		channelNames.put("22125", "euronews (Farsi)");
		channelNames.put("22113", "euronews (ESP)");
		channelNames.put("22114", "euronews (F)");
		channelNames.put("22115", "euronews (E)");
		channelNames.put("22117", "euronews (POR)");
		channelNames.put("22118", "euronews (RUS)");
		channelNames.put("22119", "euronews (D)");
		channelNames.put("22123", "euronews (Arab.)");
		channelNames.put("22124", "euronews (Turk)");

		channelNames.put("23119", "N24 Doku");
		channelNames.put("23117", "Deutsches Musik Fernsehen");
		channelNames.put("23118", "H2D Handshake 2 Deutschland");

		channelNames.put("20124", "RTLplus");

		channelNames.put("44103", "QVC Beauty");

		channelNames.put("17116", "HSE24 TREND");
		channelNames.put("17117", "QVC Plus");
		channelNames.put("17119", "RiC");
		channelNames.put("17121", "SparhandyTV");

		channelNames.put("20108", "Juwelo");
		channelNames.put("24103", "QVC");
		channelNames.put("27102", "DELUXE MUSIC");
		channelNames.put("17112", "Servus TV");
		channelNames.put("24104", "HSE24");
		channelNames.put("30112", "HSE24 EXTRA");
		channelNames.put("12110", "N24");

		channelNames.put("11102", "Disney SD");
		channelNames.put("11107", "EUROSPORT 1");
		channelNames.put("12108", "SPORT1");
		channelNames.put("12111", "Tele 5");
		channelNames.put("11104", "Nickelodeon/Nicknight");

		channelNames.put("27115", "k-tv");

		channelNames.put("15110", "Bibel TV");
		channelNames.put("20125", "ZEE.ONE");
		channelNames.put("29108", "Astro TV");
		channelNames.put("24113", "JAM FM");
		channelNames.put("24114", "Radio Paloma");
		channelNames.put("24120", "XITE");
		channelNames.put("27103", "TLC");
		channelNames.put("24110", "Bloomberg");
		channelNames.put("24115", "RADIO BOB!");
		channelNames.put("24121", "radio B2");
		channelNames.put("24101", "VIVA/COMEDY CENTRAL");
		channelNames.put("24105", "Channel21");
		channelNames.put("24106", "1-2-3.tv");
		channelNames.put("24109", "CNN");
		channelNames.put("25102", "TV5MONDE Europe");
		channelNames.put("29110", "Sat.1 Gold");
		channelNames.put("30114", "RTL NITRO");

		channelNames.put("18112", "ERF (Evangeliums-Rundfunk)");
		channelNames.put("18114", "Radio Sunshine Live");

		channelNames.put("24108", "DMAX");
		channelNames.put("24112", "sonnenklar.TV");

		channelNames.put("18113", "Radio Horeb");
		channelNames.put("18117", "kabel eins Doku");
		channelNames.put("13137", "Videothek");

		channelNames.put("20102", "CGTN");
		channelNames.put("23112", "TRT Türk");
		channelNames.put("20101", "SonLife");
		channelNames.put("26122", "Klassik Radio");

	}
}
