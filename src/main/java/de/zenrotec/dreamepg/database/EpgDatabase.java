/*
 * Stores and queries everything the app keeps locally in one SQLite database: guide events,
 * bouquets and their services, timers, autotimers, recordings, picons, covers, saved searches and
 * per-service playback defaults. The open helper creates or migrates the schema. Callers then use
 * the public database handle through save methods, which replace a profile's rows inside
 * transactions, and query methods, which return cursors or small model objects. Almost every table
 * has a pid column: profile id 0 is always stored as NULL and selected with "pid IS NULL", and any
 * other id is stored as its number. Times are stored as text in one fixed pattern, so SQL string
 * comparisons order them chronologically, while a separate set of static display formats follows
 * the user's preferences.
 */
package de.zenrotec.dreamepg.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.TimerMatch;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.TrackSettings;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventDetails;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.Option;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.search.SearchRequest;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dvbc.player.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class EpgDatabase extends SQLiteOpenHelper {

	/**
	 * Fixed locale for the storage and query formats, so stored text never depends on the device
	 * language.
	 */
	private static final Locale locale = new Locale("de");

	// Date Formats
	public static final FastDateFormat dateTimeFormat = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss", locale);
	/**
	 * The digits 59 are literal text, not a pattern letter, so this prints the last second of the
	 * given minute: 20:15:00 and 20:15:40 both become "... 20:15:59". When stored start times are
	 * compared against it, an event that begins anywhere in the current minute already counts as
	 * started.
	 */
	private static final FastDateFormat endTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:59",
			locale);

	/**
	 * Used for preferences, EpgManager lookups and resource strings; it may be null, because the
	 * constructor only logs that case.
	 */
	public final Context context;

	private final int maxSqlParams = 999;
	/**
	 * Open database handle used by nearly every method. Nothing in this class assigns it, so it
	 * must be set before the first save or query, and most methods dereference it without a null
	 * check.
	 */
	public SQLiteDatabase database;

	/**
	 * Cache filled by getBouquets; a null or empty list makes the next getBouquets call rebuild it
	 * from the tables.
	 */
	public ArrayList<Bouquet> bouquets = null;

	/**
	 * Decoded picon bitmaps keyed by service reference. The map may hold null values, which
	 * getPicon returns as a cache hit.
	 */
	private Map<String, Bitmap> piconCache = new HashMap<String, Bitmap>();
	/**
	 * Insertion order of the piconCache keys; getPicon evicts from the front, so the oldest entry
	 * goes first once the cache holds maxPiconCache entries.
	 */
	private List<String> piconCacheKeys = new ArrayList<String>();

	/**
	 * Storage and query format "yyyy-MM-dd HH:mm:ss". Unlike the display formats it never changes,
	 * so SQL text comparisons of stored times stay valid.
	 */
	public static FastDateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}

	public static FastDateFormat getEndTimeFormat() {
		return endTimeFormat;
	}

	/**
	 * The display time format, which updateDateFormats can switch to 12-hour; timeFormat below
	 * stays "HH:mm" because the autotimer and search builders parse time-of-day values with its
	 * pattern.
	 */
	public static FastDateFormat getLocalTimeFormat() {
		return localTimeFormat;
	}
	public static FastDateFormat getTimeFormat() {
		return timeFormat;
	}
	public static FastDateFormat getDateFormat() {
		return dateFormat;
	}
	public static FastDateFormat getDateTimeWeekdayFormat() {
		return dateTimeWeekdayFormat;
	}
	public static FastDateFormat getDateWeekdayFormat() {
		return dateWeekdayFormat;
	}
	public static FastDateFormat getLongDateWeekdayFormat() {
		return longDateWeekdayFormat;
	}

	public static FastDateFormat getShortWeekdayDateFormat() {
		return shortWeekdayDateFormat;
	}
	public static FastDateFormat getShortDateTimeFormat() {
		return shortDateTimeFormat;
	}
	public static FastDateFormat getLongWeekdayDateFormat() {
		return longWeekdayDateFormat;
	}
	public static FastDateFormat getWeekdayFormat() {
		return weekdayFormat;
	}
	public static FastDateFormat getDayMonthFormat() {
		return dayMonthFormat;
	}

	/**
	 * Fixed "HH:mm" used to normalise the from/to times of autotimer and search windows;
	 * updateDateFormats never replaces it.
	 */
	private static FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm", locale);
	/**
	 * The display formats below start as German-style day-first patterns and are reassigned by
	 * updateDateFormats.
	 */
	private static FastDateFormat localTimeFormat = FastDateFormat.getInstance("HH:mm", locale);
	private static FastDateFormat dateFormat = FastDateFormat.getInstance("dd.MM.yyyy", locale);
	private static FastDateFormat dateWeekdayFormat = FastDateFormat.getInstance(
			"EEE dd.MM.yyyy", locale);
	private static FastDateFormat longDateWeekdayFormat = FastDateFormat.getInstance(
			"EEEE dd.MM.yyyy", locale);
	private static FastDateFormat dateTimeWeekdayFormat = FastDateFormat.getInstance(
			"EEE dd.MM.yyyy HH:mm", locale);
	private static FastDateFormat shortDateTimeFormat = FastDateFormat.getInstance("dd.MM. HH:mm",
			locale);

	private static FastDateFormat shortWeekdayDateFormat = FastDateFormat.getInstance("EEE dd.MM.",
			locale);
	private static FastDateFormat shortWeekdayFormat = FastDateFormat.getInstance("EE dd.MM.", locale);
	private static FastDateFormat longWeekdayDateFormat = FastDateFormat
			.getInstance("EEEE dd.MM.", locale);
	private static FastDateFormat weekdayFormat = FastDateFormat.getInstance("EEE", locale);
	private static FastDateFormat dayMonthFormat = FastDateFormat.getInstance("dd.MM.", locale);
	/**
	 * Used only by getDayHeaders and not switched by updateDateFormats.
	 */
	private static FastDateFormat dayOfMonthFormat = FastDateFormat.getInstance("dd", locale);

	/**
	 * Cached result of getDayHeaders; clearDayHeaders and every branch of updateDateFormats reset
	 * it to null so new formats take effect.
	 */
	private static List<String> dayHeaders = null;

	/**
	 * Returns 20 labels. The first seven are two-letter weekday names, starting at the first date
	 * on or after today that falls on firstDayOfWeek. The other 13 are the day-of-month numbers
	 * that follow that week. The argument only counts while the cache is empty: later calls return
	 * the cached list whatever weekday they pass.
	 */
	public static List<String> getDayHeaders(int firstDayOfWeek) {
		if (dayHeaders != null)
			return dayHeaders;

		dayHeaders = new ArrayList<String>();
		Calendar c = GregorianCalendar.getInstance();
		// Steps forward one day at a time, at most six steps, until the weekday matches; the
		// argument uses the Calendar constants, where SUNDAY is 1 and SATURDAY is 7.
		while (c.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek)
			c.add(Calendar.DAY_OF_WEEK, 1);
		// Two-letter weekday names for the first week, then days of month
		for (int i = 0; i < 7; i++) {
			String tmpheader = weekdayFormat.format(c);
			// Keeps only the first two characters of the short weekday name, so a name such as Mon
			// becomes Mo.
			dayHeaders.add(tmpheader.substring(0, 2));
			c.add(Calendar.DAY_OF_WEEK, 1);
		}
		// Continues from the day after the header week, so the numbers cover offsets 7 to 19
		// counted from the first header day.
		for (int i = 0; i < 13; i++) {
			String tmpheader = dayOfMonthFormat.format(c);
			dayHeaders.add(tmpheader);
			c.add(Calendar.DAY_OF_WEEK, 1);
		}

		return dayHeaders;
	}

	public static void clearDayHeaders() {
		dayHeaders = null;
	}

	/**
	 * Opens "database.db" at schema version 131. SQLiteOpenHelper calls onCreate for a new file
	 * and onUpgrade when the stored version is lower, so a schema change means raising this number
	 * and adding a matching "oldVersion <" block.
	 */
	public EpgDatabase(Context context) {
		super(context, "database.db", null, 131);

		// A null context is only logged; preference and resource lookups through context fail
		// later.
		if (context == null)
			EpgManager.logDebug("!!!!!!!!!! Context for database is NULL !!!!!!!");
		this.context = context;
	}

	/**
	 * Builds the complete current schema in one pass. Any column added here must also be added by
	 * an onUpgrade step, so that migrated and fresh databases match. All statements share one try,
	 * so the first failure skips every later table and is only logged.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {

		try {

			// One row per stored picon, found by the service reference in serviceid. savePicon
			// only appends, so one reference can have several rows.
			db.execSQL("create table picons(_id integer primary key autoincrement, "
					+ "timestamp text, " + "serviceid text," + "picon blob);");
			db.execSQL("CREATE INDEX picons_serviceref_idx ON picons(serviceid);");

			// Timer columns are filled by saveTimers from TimerEntry fields with different names,
			// and parseTimers reads the same pairing back.
			db.execSQL("create table timer(_id integer primary key autoincrement, "
					+ "timestamp text, "
					+ "start text,"
					+ "startprepare text,"
					+ "end text,"
					+ "duration integer,"
					+ "eit text,"
					+ "title text,"
					+ "description text,"
					+ "description_extended text,"
					+ "serviceref text,"
					+ "servicename text,"
					+ "location text,"
					+ "tags text,"
					+ "logentries text,"
					+ "filename text,"
					+ "nextactivation text,"
					+ "firsttryprepare text,"
					+ "cancelled text,"
					+ "toggledisabledimg text,"
					+ "disabled integer,"
					+ "justplay integer,"
					+ "alwayszap integer,"
					+ "newmarker integer,"
					+ "afterevent integer,"
					+ "backoff integer,"
					+ "state integer,"
					+ "repeated integer,"
					+ "dontsave integer,"
					+ "toggledisabled integer, "
					+ "vps integer,"
					+ "vpsoverwrite integer,"
					+ "vpstime text,"
					+ "autotimer text,"
					+ "movie integer,"
					+ "pid integer"
					+ ");");

			db.execSQL("create table autotimer(_id integer primary key autoincrement, "
					+ "timestamp text, "
					+ "aid text,"
					+ "title text,"
					+ "after text,"
					+ "afterevent text,"
					+ "before text,"
					+ "counter text,"
					+ "counterformat text,"
					+ "encoding text,"
					+ "timerfrom text,"
					+ "lastactivation text,"
					+ "lastbegin text,"
					+ "left text,"
					+ "location text,"
					+ "offset text,"
					+ "searchcase text,"
					+ "searchtype text,"
					+ "timerto text,"
					+ "avoidduplicate integer,"
					+ "justplay integer,"
					+ "maxduration integer,"
					+ "overridealtern integer,"
					+ "searchduplicatedesc integer,"
					+ "endtime integer,"
					+ "bouquets text,"
					+ "exclude text,"
					+ "enabled integer,"
					+ "series integer,"
					+ "vps integer,"
					+ "include text," + "servicerefs text," + "tags text, "
					+ "match text,"
					+ "link integer,"
					+ "pid integer"
					+ ");");

			// Bouquets and services have no primary key. saveBouquets writes _id itself as the
			// bouquet's position in the saved list, and services.bqid refers to that _id.
			db.execSQL("create table bouquets(_id integer, bouquetid text, title text,pid integer, pos integer);");
			db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");
			db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");

			// altserviceref holds Service2.getEscapedName(); getBouquets turns its single quotes
			// back into double quotes.
			db.execSQL("create table services(_id integer primary key autoincrement, serviceref text, servicename text, bqid integer, "
					+ "bouquet text, pid integer, altserviceref text, pos integer);");
			// saveEpgEvents writes one events row per event and per bouquet that holds the
			// service, with sortorder set to the service's index in that bouquet. currenttime
			// receives EpgEvent.genre, duration is in whole minutes, sr carries a flag over from
			// earlier rows with the same start, and saveNowEvents writes rows with pid 999.
			db.execSQL("create table events(_id integer primary key autoincrement, "
					+ "timestamp text, "
					+ "start text,"
					+ "end text,"
					+ "duration integer,"
					+ "currenttime text,"
					+ "title text,"
					+ "description text,"
					+ "serviceref text,"
					+ "eventid text,"
					+ "servicename text,"
					+ "bouquet text,"
					+ "nextevent_title text,"
					+ "description_extended text,"
					+ "nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");

			db.execSQL("CREATE INDEX events_serviceref_idx ON events(serviceref);");
			db.execSQL("CREATE INDEX events_sort_idx ON events(sortorder);");

			db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
			db.execSQL("create table search(_id integer primary key autoincrement, "
					+ "timestamp text, "
					+ "start text,"
					+ "end text,"
					+ "duration integer,"
					+ "currenttime text,"
					+ "title text,"
					+ "description text,"
					+ "serviceref text,"
					+ "eventid text,"
					+ "servicename text,"
					+ "nextevent_title text,"
					+ "bouquet text,"
					+ "description_extended text,"
					+ "nextevent integer);");

			// Joins each service to its events by reference. It keeps only event copies from the
			// service's own bouquet, plus services with no event at all (start is NULL after the
			// outer join). The column order matters: getEpgOverviewCursor unions a SELECT with
			// this view, and that SELECT must list the same 23 columns in the same order.
			db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,"
					+ "services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,"
					+ "events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,"
					+ "services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer FROM services "
					+ " LEFT OUTER JOIN events ON services.serviceref = events.serviceref "
					+ "WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

			db.execSQL("CREATE INDEX events_start_idx ON events(start);");
			db.execSQL("CREATE INDEX events_end_idx ON events(end);");
			db.execSQL("CREATE INDEX services_serviceref_idx ON services(serviceref);");

			db.execSQL("create table movies(_id integer primary key autoincrement, "
					+ "timestamp text, "
					+ "title text,"
					+ "serviceref text,"
					+ "servicereffile text,"
					+ "servicename text,"
					+ "description text,"
					+ "tags text, "
					+ "descriptionext text,"
					+ "newmarker integer,"
					+ "seen integer,"
					+ "seenpercent integer,"
					+ "time text," + "length integer," + "file text,location text,size integer,pid2 integer,pid integer, cover blob);");

			db.execSQL("create table tags(_id integer primary key autoincrement, "
					+ "timestamp text, " + "tagname text);");

			db.execSQL("create table searchrequests(_id integer primary key autoincrement, "
					+ "timestamp text, "
					+ "fulltext integer,"
					+ "title text,"
					+ "dt_from text,"
					+ "lastbegin text,"
					+ "dt_to text,"
					+ "endtime integer,"
					+ "bouquets text,"
					+ "exclude text,"
					+ "enabled integer,"
					+ "type integer,"
					+ "include text,"
					+ "servicerefs text,"
					+ "match text,"
					+ "pid integer" + ");");

			db.execSQL("create table servicechannels(_id integer primary key autoincrement, "
					+ "serviceid text, "
					+ "servicename text,channel text, "
					+ "bqid integer" + ");");
			db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");

			db.execSQL("CREATE INDEX movies_title_idx ON movies(title);");
			db.execSQL("CREATE INDEX movies_time_idx ON movies(time);");
			db.execSQL("CREATE INDEX movies_location_idx ON movies(location);");

			db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");
			db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
			db.execSQL("CREATE INDEX epg_title_idx ON events(title);");

			db.execSQL("create table cover(_id integer primary key autoincrement, "
					+ "timestamp text, " + "serviceref text," + "coverhq blob);");
			db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");
			db.execSQL("create table searchhistory(_id integer, title text);");

			db.execSQL("create table default_services(_id integer primary key autoincrement, "
					+ "serviceref text,player text,aspect integer,audio integer,subtitle integer);");
			db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");

			// UNION removes duplicates across the six sources. The title doubles as _id because
			// Android cursor adapters require an _id column.
			db.execSQL("create view view_search_suggestions AS"
					+ " SELECT DISTINCT(title) as _id, title FROM events"
					+ " WHERE title IS NOT NULL"
					+ " UNION SELECT DISTINCT(title) as _id, title FROM movies"
					+ " WHERE title IS NOT NULL"
					+ " UNION SELECT DISTINCT(title) as _id, title FROM timer"
					+ " WHERE title IS NOT NULL"
					+ " UNION SELECT DISTINCT(title) as _id, title FROM provider_services"
					+ " WHERE title IS NOT NULL"
					+ " UNION SELECT DISTINCT(title) as _id, title FROM searchhistory"
					+ " WHERE title IS NOT NULL"
					+ " UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services"
					+ " WHERE servicename IS NOT NULL;");

			// Provider services without a provider id get the fixed bqid 1000 and no bouquet; the
			// bouquet services follow with their own bqid.
			db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL "
					+ "UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");

			db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");

			// Generic type, key and value rows.
			db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, value text);");

		} catch (Exception e) {
			EpgManager.logDebug("ERROR on creating database "
					+ e.getMessage());
		}

	}

	/**
	 * Migrations are cumulative: every block whose threshold is above oldVersion runs, in
	 * ascending order, so a database at version 90 gets every step from 92 on. New steps go at the
	 * end with the new version as threshold, and onCreate must receive the same change.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		EpgManager
				.logDebug("DatabaseHelper: Upgrading database from version "
						+ oldVersion + " to " + newVersion);
		try {
			// DROP followed by create discards the table's existing rows; later saves refill it.
			if (oldVersion < 63) {
				db.execSQL("DROP TABLE IF EXISTS tags");
				db.execSQL("create table tags(_id integer primary key autoincrement, "
						+ "timestamp text, " + "tagname text);");
			}

			if (oldVersion < 73) {
				db.execSQL("DROP TABLE IF EXISTS locations");
				db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
			}

			if (oldVersion < 74) {
				// ALTER TABLE ADD appends the column with NULL in all existing rows.
				db.execSQL("ALTER TABLE services ADD altserviceref text");
			}

			if (oldVersion < 75) {
				// The table is recreated with every autotimer column. This is why later autotimer
				// ALTER steps check oldVersion >= 75: below 75 the columns already exist here, and
				// adding one again raises a duplicate-column error that aborts the rest of the
				// upgrade.
				db.execSQL("DROP TABLE IF EXISTS autotimer");
				db.execSQL("create table autotimer(_id integer primary key autoincrement, "
						+ "timestamp text, "
						+ "aid text,"
						+ "title text,"
						+ "after text,"
						+ "afterevent text,"
						+ "before text,"
						+ "counter text,"
						+ "counterformat text,"
						+ "encoding text,"
						+ "timerfrom text,"
						+ "lastactivation text,"
						+ "lastbegin text,"
						+ "left text,"
						+ "location text,"
						+ "offset text,"
						+ "searchcase text,"
						+ "searchtype text,"
						+ "timerto text,"
						+ "avoidduplicate integer,"
						+ "justplay integer,"
						+ "maxduration integer,"
						+ "overridealtern integer,"
						+ "searchduplicatedesc integer,"
						+ "endtime integer,"
						+ "bouquets text,"
						+ "exclude text,"
						+ "enabled integer,"
						+ "series integer,"
						+ "vps integer,"
						+ "include text,"
						+ "servicerefs text,"
						+ "tags text, "
						+ "match text,"
						+ "link integer,"
						+ "pid integer" + ");");
			}

			if (oldVersion < 76) {
				db.execSQL("ALTER TABLE movies ADD tags text");
			}

			if (oldVersion < 77) {
				db.execSQL("ALTER TABLE events ADD movie text");
			}

			if (oldVersion < 80) {
				db.execSQL("ALTER TABLE timer ADD movie text");
			}

			if (oldVersion < 81) {
				// CREATE INDEX without IF NOT EXISTS fails when the index exists, so each such
				// block may run only for versions that lack it.
				db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");
				db.execSQL("CREATE INDEX epg_title_idx ON events(title);");
			}

			if (oldVersion < 83) {
				db.execSQL("ALTER TABLE events ADD timer text");
			}

			if (oldVersion < 84) {
				db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
			}

			if (oldVersion < 86) {
				db.execSQL("create table cover(_id integer primary key autoincrement, "
						+ "timestamp text, "
						+ "serviceref text,"
						+ "coverhq blob);");
				db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");
			}

			if (oldVersion < 87) {
				db.execSQL("ALTER TABLE timer ADD vps integer");
				db.execSQL("ALTER TABLE timer ADD vpsoverwrite integer");
				db.execSQL("ALTER TABLE timer ADD vpstime text");
			}

			if (oldVersion < 88) {
				db.execSQL("ALTER TABLE services ADD pid integer");
			}

			if (oldVersion < 92) {
				db.execSQL("ALTER TABLE movies ADD pid2 integer");
			}

			if (oldVersion < 93) {
				// SQLite views cannot be altered, so a changed definition is applied by dropping
				// and recreating the view.
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");

				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,"
						+ "services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,"
						+ "events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,"
						+ "services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer FROM services "
						+ " LEFT OUTER JOIN events ON services.serviceref = events.serviceref "
						+ "WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

			}

			// Skipped below 75 because the recreated autotimer table already has pid.
			if (oldVersion < 94 && oldVersion >= 75) {
				db.execSQL("ALTER TABLE autotimer ADD pid integer");
			}

			if (oldVersion < 95) {
				db.execSQL("ALTER TABLE search ADD bouquet text");
			}

			// These tables and the two helper views arrive together, and the views read from
			// provider_services and searchhistory, which are created just above.
			if (oldVersion < 98) {
				db.execSQL("create table searchrequests(_id integer primary key autoincrement, "
						+ "timestamp text, "
						+ "fulltext integer,"
						+ "title text,"
						+ "dt_from text,"
						+ "lastbegin text,"
						+ "dt_to text,"
						+ "endtime integer,"
						+ "bouquets text,"
						+ "exclude text,"
						+ "enabled integer,"
						+ "type integer,"
						+ "include text,"
						+ "servicerefs text,"
						+ "match text,"
						+ "pid integer" + ");");

				db.execSQL("ALTER TABLE events ADD sr integer");
				db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");
				db.execSQL("ALTER TABLE bouquets ADD pos integer");
				db.execSQL("ALTER TABLE services ADD pos integer");
				db.execSQL("create table searchhistory(_id integer, title text);");
				db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");

				db.execSQL("create view view_search_suggestions AS"
						+ " SELECT DISTINCT(title) as _id, title FROM events"
						+ " WHERE title IS NOT NULL"
						+ " UNION SELECT DISTINCT(title) as _id, title FROM movies"
						+ " WHERE title IS NOT NULL"
						+ " UNION SELECT DISTINCT(title) as _id, title FROM timer"
						+ " WHERE title IS NOT NULL"
						+ " UNION SELECT DISTINCT(title) as _id, title FROM provider_services"
						+ " WHERE title IS NOT NULL"
						+ " UNION SELECT DISTINCT(title) as _id, title FROM searchhistory"
						+ " WHERE title IS NOT NULL"
						+ " UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services"
						+ " WHERE servicename IS NOT NULL;");

				db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL "
						+ "UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");
			}

			if (oldVersion < 114) {
				db.execSQL("ALTER TABLE timer ADD newmarker integer");
				db.execSQL("ALTER TABLE timer ADD alwayszap integer");
				db.execSQL("ALTER TABLE movies ADD newmarker integer");
				db.execSQL("ALTER TABLE movies ADD seen integer");
			}

			if (oldVersion < 115) {
				db.execSQL("ALTER TABLE movies ADD seenpercent integer");
			}

			if (oldVersion < 116) {
				db.execSQL("ALTER TABLE timer ADD autotimer text");
				// Same guard as for pid: below 75 the recreated table already has link.
				if (oldVersion >= 75)
					db.execSQL("ALTER TABLE autotimer ADD link integer");
			}

			if (oldVersion < 118 && oldVersion >= 75) {
				db.execSQL("ALTER TABLE autotimer ADD tags text");
			}

			if (oldVersion < 119) {
				db.execSQL("create table servicechannels(_id integer primary key autoincrement, "
						+ "serviceid text, "
						+ "servicename text,channel text, "
						+ "bqid integer" + ");");
				db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");
			}

			if (oldVersion < 120) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");

				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,"
						+ "services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,"
						+ "events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,"
						+ "services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer FROM services "
						+ " LEFT OUTER JOIN events ON services.serviceref = events.serviceref "
						+ "WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

			}

			if (oldVersion < 121) {
				db.execSQL("create table default_services(_id integer primary key autoincrement, "
						+ "serviceref text,player text,aspect integer,audio integer,subtitle integer);");
				db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");
			}

			if (oldVersion < 123) {
				db.execSQL("DROP VIEW IF EXISTS view_events_overview");

				db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,"
						+ "services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,"
						+ "events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,"
						+ "services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer FROM services "
						+ " LEFT OUTER JOIN events ON services.serviceref = events.serviceref "
						+ "WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");

			}

			// Below 121 the create statement above already includes player, so only databases
			// created at versions 121 to 123 need the column added.
			if (oldVersion < 124 && oldVersion >= 121) {
				db.execSQL("ALTER TABLE default_services ADD player text");
			}

			if (oldVersion < 125) {
				db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");
			}

			if (oldVersion < 130) {
				db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, value text);");
			}

			if (oldVersion < 131) {
				db.execSQL("ALTER TABLE events ADD genre integer");
			}

		} catch (Exception e) {
			// A failing step stops all later steps. Because the exception is caught,
			// SQLiteOpenHelper still records newVersion, and the skipped steps are not retried on
			// the next open.
			EpgManager.logError("Exception onUpgrade DB", e);
		}
	}

	/**
	 * Returns the references from services that have no row with a non-null image in the picons
	 * cursor, each mapped to its service name (null if no name is found). Duplicate references
	 * collapse into one key. The cursor is rewound first, so a second call can scan it again.
	 */
	private static Map<String, String> findMissingPicons(Cursor picons,
			List<Service2> services) {
		Map<String, String> result = new HashMap<String, String>();

		List<String> serviceRefs = new ArrayList<String>();
		List<String> piconServices = new ArrayList<String>();

		for (Service2 b : services) {
			serviceRefs.add(b.getServiceRef());
		}

		int indexId = picons.getColumnIndex("serviceid");
		int indexPicon = picons.getColumnIndex("picon");
		picons.moveToFirst();
		while (!picons.isAfterLast()) {
			String id = picons.getString(indexId);
			// A row with a null blob does not count as present, so that service is requested
			// again.
			if (serviceRefs.indexOf(id) >= 0 && picons.getBlob(indexPicon) != null)
				piconServices.add(id);
			picons.moveToNext();
		}

		// The service list is searched again for each missing reference; the first service with
		// that reference supplies the name.
		for (String s : serviceRefs) {
			if (!piconServices.contains(s)) {
				String svcName = null;
				for (Service2 b : services) {
					if (s.equals(b.getServiceRef())) {
						svcName = b.getServiceName();
						break;
					}
				}
				result.put(s, svcName);
			}
		}

		return result;
	}

	/**
	 * Joins the sanitized references as a comma-separated list of double-quoted SQL strings for an
	 * IN clause. For example, the list a and b"c becomes "a","bc", because sanitizeServiceRef
	 * drops double quotes. An empty list yields an empty string.
	 */
	private static String quoteAndJoin(List<String> list) {
		String result = "";
		for (String s : list) {
			s = sanitizeServiceRef(s);

			if (result.length() == 0)
				result = "\"" + s + "\"";
			else
				result += ",\"" + s + "\"";
		}
		return result;
	}

	/**
	 * Prepares a reference for use inside a double-quoted SQL literal. Text from "FROM BOUQUET"
	 * onward is cut off and square brackets are removed, then every double quote is deleted. For
	 * example, x FROM BOUQUET "y" becomes "x " with its trailing space kept. Null becomes the
	 * empty string.
	 */
	public static String sanitizeServiceRef(String serviceRef) {
		if (serviceRef != null) {
			// Cut off a trailing "FROM BOUQUET" part and remove quotes
			if (serviceRef.contains("FROM BOUQUET")) {
				serviceRef = serviceRef.substring(0, serviceRef.indexOf("FROM BOUQUET")).replace("[", "").replace("]", "");
			}
			return serviceRef.replace("\"", "");
		}
		else
			return "";
	}

	/**
	 * Doubles each double quote so the value can sit between double quotes in SQL; say "hi"
	 * becomes say ""hi"". Null and non-String arguments both become the empty string.
	 */
	public static String escapeQuotes(Object input) {
		if (input != null && input instanceof String)
			return ((String) input).replace("\"", "\"\"");
		else
			return "";
	}

	/**
	 * Checks which of the given services already have a stored picon. If some are missing, it asks
	 * the receiver and/or the download path to fetch them, passing this helper so they can store
	 * the results with savePicon.
	 */
	public final void updatePicons(List<Service2> services) {
		try {
			List<String> queryParams = new ArrayList<String>();
			for (Service2 b : services) {
				queryParams.add(b.getServiceRef());
			}
			
			String queryString = quoteAndJoin(queryParams);

			Cursor searchData = database
					.query("picons",
							new String[] { "serviceid", "picon" },
							"serviceid IN(" + queryString + ")",
							null, null, null, null);

			try {
				// Reset to 0 on every call, even when nothing is missing.
				DeviceClient.installedCount = 0;


				// If the row count equals the number of requested references, nothing is fetched.
				// Any difference, including extra rows for a repeated reference, starts the
				// missing-picon scan.
				if (searchData.getCount() != queryParams.size()) {
					Map<String, String> missingIds = findMissingPicons(
							searchData, services);
					EpgManager
							.logDebug("DatabaseHelper: Get picons for services "
									+ missingIds.size());
					
					// Preference use_receiver defaults to true and download_picons to false, so by
					// default only the receiver is asked.
					if (PreferenceProfiles.getInstance(context).getBoolean(
							"use_receiver", true))
						DeviceClient.getInstance().updatePicons(missingIds,
								context, missingIds.size(), this);
					
					if (PreferenceProfiles.getInstance(context).getBoolean(
							"download_picons", false)) {
						
						// Recomputed from the same cursor, which findMissingPicons rewinds, into a
						// separate map for the download path.
						Map<String, String> missingIdsDownload = findMissingPicons(
								searchData, services);

						DeviceClient.getInstance();
						DeviceClient.downloadPicons(missingIdsDownload,
								context, missingIdsDownload.size(), this);
					}

					// Set whenever missing picons were detected, whichever fetch actually ran.
					PreferenceProfiles.getInstance(context).putBoolean("maxPiconWidthUpdated", true);
				}
			} finally {
				if (searchData != null)
					searchData.close();
			}
		} catch (OutOfMemoryError o) {
			// Decoding or holding many images can exhaust memory; the error is logged and the
			// method simply returns.
			EpgManager.logDebug("OutOfMemory while loading picons");
		} catch (Exception e) {
			EpgManager.logDebug("Exception while loading picons "
					+ e.getMessage());
		}
	}

	/**
	 * Removes the picons of every reference; any failure is silently ignored.
	 */
	public final void deletePicons() {
		try {
			database.delete("picons", null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the stored search results of one bouquet, or all results when bouquet is null, with
	 * items, inside one transaction.
	 */
	public final void saveSearchResults(List<EpgEvent> items, String bouquet) {
		database.beginTransactionNonExclusive();

		String where = null;
		if (bouquet != null) {
			where = "bouquet = \"" + escapeQuotes(bouquet) + "\"";
		}

		database.delete("search", where, null);

		Date timestamp = new Date();

		List<ContentValues> valueList = new ArrayList<ContentValues>();
		for (EpgEvent epgdata : items) {

			ContentValues values = new ContentValues();
			values.put("timestamp", dateTimeFormat.format(timestamp));
			values.put("eventid", epgdata.eventId);
			if (epgdata.startTime != null)
				values.put("start", dateTimeFormat.format(epgdata.startTime));
			if (epgdata.endTime != null)
				values.put("end", dateTimeFormat.format(epgdata.endTime));
			// Integer division drops leftover seconds, so 5399 seconds is stored as 89 minutes.
			values.put("duration", epgdata.durationSeconds / 60);
			values.put("currenttime", epgdata.genre);
			values.put("title", epgdata.getName());
			values.put("description", epgdata.shortText);
			values.put("description_extended", epgdata.longText);
			values.put("serviceref", epgdata.getServiceRef());
			values.put("servicename", epgdata.getServiceName());

			if (bouquet != null)
				values.put("bouquet", bouquet);

			// The follow-up event is stored only when its id parses as an integer; "none" or a
			// non-numeric id leaves both nextevent and nextevent_title empty.
			if (epgdata.linked != null) {
				String nextEventId = epgdata.linked.eventId;
				if (nextEventId != null
						&& !nextEventId.equalsIgnoreCase("none")) {
					try {
						values.put("nextevent",
								Integer.parseInt(nextEventId));
						values.put("nextevent_title", epgdata.linked.getName());
					} catch (NumberFormatException e) {
					}
				}
			}
			valueList.add(values);
		}

		for (ContentValues value : valueList) {
			database.insert("search", null, value);
		}

		database.setTransactionSuccessful();
		database.endTransaction();

	}

	/**
	 * Deletes every event, across profiles and bouquets, that ended more than epg_data_days days
	 * before now. The preference is a string defaulting to "1", and a non-numeric value throws
	 * NumberFormatException here.
	 */
	public final void deleteOldEpgData() {

		int maxNumberDays = Integer.valueOf(PreferenceProfiles.getInstance(
				context).getString("epg_data_days", "1"));

		// Works as a text comparison because stored end values use the same fixed-width pattern:
		// with 1 day at 20:15 today, everything that ended before 20:15 yesterday is removed.
		String whereClause = "end < \""
				+ dateTimeFormat.format(DateUtils.addDays(new Date(),
						-maxNumberDays)) + "\"";

		database.beginTransactionNonExclusive();
		EpgManager.logDebug("Deleted old EPG data "
				+ database.delete("events", whereClause, null));
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Replaces the guide events of one service with items, writing one row per event for each
	 * bouquet that contains the service. deleteUnseen sorts items by start and enables overlap
	 * logging; deleteId limits deletion to rows whose eventid occurs in items. An event that
	 * starts before the previously kept event ends is cropped or skipped, so events given in start
	 * order are stored without overlap.
	 */
	public final void saveEpgEvents(List<EpgEvent> items, Service2 service,
									boolean deleteUnseen, boolean deleteId) {

		if (deleteUnseen) {
			// A null list is replaced only when deleteUnseen is set; otherwise items must be
			// non-null.
			if (items == null) {
				items = new ArrayList<EpgEvent>();
			}
			if (items.size() > 0) {

				Collections.sort(items, new Comparator<EpgEvent>() {
					@Override
					public int compare(EpgEvent e1, EpgEvent e2) {
						return Long.valueOf(e1.getStartMillis()).compareTo(
								Long.valueOf(e2.getStartMillis()));
					}

				});
			}
		}

		// Same retention preference and default as deleteOldEpgData.
		int maxNumberDays = Integer.valueOf(PreferenceProfiles.getInstance(
				context).getString("epg_data_days", "1"));

		String now = dateTimeFormat.format(new Date());

		// Selects this service's rows that are current or in the future, or older than the
		// retention limit, so past events still inside the window are kept. With 1 day, an event
		// that ended two hours ago survives and one that ended two days ago is deleted.
		String whereClause1 = "serviceref=\""
				+ EpgDatabase.sanitizeServiceRef(service.getServiceRef())
				+ "\" AND (end >= \"" + now
				+ "\" OR end < \""
				+ dateTimeFormat.format(DateUtils.addDays(new Date(),
						-maxNumberDays)) + "\")";

		// Events stored with pid 999 are left untouched
		whereClause1 += " AND (pid != 999 OR pid IS NULL)";

		String whereClause = whereClause1;

		List<String> existingStartDates = new ArrayList<String>();

		// The start texts of sr = 1 rows in that selection are remembered, so the flag can be
		// copied to new rows with the same start.
		String whereClauseExisting = whereClause1 + " AND sr = 1";

		Cursor existingEpg = database.query("events", null,
				whereClauseExisting, null, null, null, null);
		try {
			existingEpg.moveToFirst();
			while (!existingEpg.isAfterLast()) {
				String startDate = existingEpg.getString(existingEpg
						.getColumnIndex("start"));
				existingStartDates.add(startDate);

				existingEpg.moveToNext();
			}
		} finally {
			if (existingEpg != null)
				existingEpg.close();
		}

		database.beginTransactionNonExclusive();

		try {
			// Deletes only the rows whose event ids are rewritten; sqlEscapeString wraps each id
			// in single quotes and doubles any quote inside it.
			if (deleteId && items.size() > 0) {
				whereClause = whereClause1
						+ " AND eventid IN (";

				for (int i = 0; i < items.size(); i++) {

					whereClause += DatabaseUtils.sqlEscapeString(String.valueOf(items.get(i).eventId));

					if (i < items.size() - 1)
						whereClause += ",";
				}

				whereClause += ")";

				database.delete("events", whereClause, null);
			} else if (deleteUnseen && items.size() == 1) {
				whereClause += " AND eventid = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(items.get(0).eventId));
				database.delete("events", whereClause, null);
			} else {
				database.delete("events", whereClause, null);
			}
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		Date timestamp = new Date();

		// Maps each bouquet that holds the service to the service's index there, which becomes
		// sortorder. A service in no bouquet gets no rows at all.
		Map<Bouquet, Integer> bq_names = new HashMap<Bouquet, Integer>();
		for (Bouquet b : EpgManager.getInstance(context).getBouquets()) {
			int pos = b.indexOfService(service);
			if (pos >= 0)
				bq_names.put(b, pos);
		}

		List<ContentValues> valueList = new ArrayList<ContentValues>();
		long lastendtime = 0;
		boolean skipEvent = false;

		for (int i = 0; i < items.size(); i++) {
			EpgEvent epgdata = items.get(i);

			ContentValues values = new ContentValues();

			// lastendtime is the end of the last kept event and starts at 0, so the first event is
			// never cropped. An event ending before it is skipped; one ending later is moved to
			// start at lastendtime. Example: after 20:00-20:15, an event from 20:10 to 21:00 is
			// stored as 20:15-21:00 with 2700 seconds, which is 45 minutes, while an event from
			// 20:05 to 20:12 is skipped.
			if (epgdata.getStartMillis() < lastendtime) {
				if (epgdata.getEndMillis() < lastendtime) {
					skipEvent = true;
					if (deleteUnseen && i > 0)
						EpgManager
								.logDebug("Skipping event because it overlaps: "
										+ epgdata.toDebugString()
										+ " Previous event: "
										+ items.get(i - 1)
										.toDebugString()
										+ " SVC: "
										+ service.getServiceName());
				} else {
					// Overlapping start is moved to the end of the previous event
					if (deleteUnseen && i > 0)
						EpgManager
								.logDebug("Cropping event because it overlaps: "
										+ epgdata.toDebugString()
										+ " Previous event: "
										+ items.get(i - 1)
										.toDebugString()
										+ " SVC: "
										+ service.getServiceName());
					epgdata.startTime = new Date(lastendtime);
					epgdata.startMinute = EpgEvent
							.truncateToMinute(epgdata.startTime);

					if (epgdata.endTime != null && epgdata.startTime != null) {
						epgdata.durationSeconds = (int) ((epgdata.endTime.getTime() - epgdata.startTime.getTime()) / 1000L);
					}
				}
			}

			// An event of zero length placed exactly at lastendtime is skipped as well.
			if (epgdata.getStartMillis() == lastendtime && epgdata.getEndMillis() == lastendtime) {
				skipEvent = true;
				if (deleteUnseen && i > 0)
					EpgManager.logDebug("Skipping event because it is same: "
							+ epgdata.toDebugString() + " Previous event: "
							+ items.get(i - 1).toDebugString() + " SVC: "
							+ service.getServiceName());
			}

			if (!skipEvent) {

				values.put("timestamp", dateTimeFormat.format(timestamp));
				values.put("eventid", epgdata.eventId);
				if (epgdata.startTime != null)
					values.put("start", dateTimeFormat.format(epgdata.startTime));
				else if (deleteUnseen)
					EpgManager.logDebug("Event with empty start: "
							+ epgdata.toDebugString());

				// lastendtime advances only for kept events that have an end time.
				if (epgdata.endTime != null) {
					values.put("end", dateTimeFormat.format(epgdata.endTime));
					lastendtime = epgdata.getEndMillis();
				}
				values.put("duration", epgdata.durationSeconds / 60);
				values.put("currenttime", epgdata.genre);
				values.put("title", epgdata.getName());
				values.put("description", epgdata.shortText);
				values.put("description_extended", epgdata.longText);
				values.put("serviceref", service.getServiceRef());
				values.put("servicename", epgdata.getServiceName());
				values.put("genre", epgdata.genre);

				// Uses the possibly cropped start, so a cropped event does not inherit sr from a
				// row stored at its original start.
				String fmtStart = dateTimeFormat.format(epgdata.startTime);
				if (existingStartDates.contains(fmtStart)) {
					values.put("sr", 1);
				}

				// Next-event fields come from the following item in the list, even if that item is
				// skipped later.
				if (i < items.size() - 1) {
					EpgEvent tmpev = items.get(i + 1);
					String nextEventId = tmpev.eventId;
					if (nextEventId != null
							&& !nextEventId.equalsIgnoreCase("none")) {
						try {
							values.put("nextevent",
									Integer.parseInt(nextEventId));
							values.put("nextevent_title", tmpev.getName());
						} catch (NumberFormatException e) {
						}
					}
				}
			}

			// Reset so the skip decision applies to this item only.
			skipEvent = false;

			// Each bouquet gets its own copy with its sortorder and bouquet name;
			// view_events_overview later keeps only the copy whose bouquet matches the service
			// row.
			for (Bouquet b : bq_names.keySet()) {
				ContentValues clone = new ContentValues(values);
				clone.put("sortorder", bq_names.get(b));
				clone.put("bouquet", b.getName());
				valueList.add(clone);
			}
		}

		for (ContentValues value : valueList) {
			database.insert("events", null, value);
		}

		EpgManager.logDebug("Saved " + valueList.size()
				+ " events to database for service " + service.getServiceName());

		// The inserts belong to the transaction opened before the delete, so the deletion and the
		// new rows commit together.
		try {
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
			EpgManager.logError("Exception", e);
		}

	}

	/**
	 * Stores timers from the receiver for profile pid. Unless keepOldData is set, earlier timers
	 * are deleted first: those ending after now or disabled, except rows with state -100. With
	 * onlyTimers, every timer row is deleted instead. Autotimer link flags are recomputed at the
	 * end.
	 */
	public final void saveTimers(List<TimerEntry> timerEntries, boolean keepOldData,
								 boolean onlyTimers, int pid) {
		database.beginTransactionNonExclusive();

		if (!keepOldData) {
			String now = dateTimeFormat.format(new Date());
			// Enabled timers that have already ended are kept, as are rows with state -100.
			String whereClause = "(end > \"" + now + "\" OR (disabled = 1))"
					+ " AND state != -100";

			if (onlyTimers)
				whereClause = null;

			EpgManager.logDebug("Deleted old timer data: " + database.delete(
					"timer", whereClause, null));
		}

		Date timestamp = new Date();

		List<ContentValues> valueList = new ArrayList<ContentValues>();

		for (TimerEntry timerEntry : timerEntries) {
			ContentValues values = new ContentValues();
			values.put("timestamp", dateTimeFormat.format(timestamp));
			if (timerEntry.begin != null)
				values.put("start", dateTimeFormat.format(timerEntry.begin));
			if (timerEntry._date != null)
				values.put("startprepare",
						dateTimeFormat.format(timerEntry._date));
			if (timerEntry.end != null)
				values.put("end", dateTimeFormat.format(timerEntry.end));
			// Columns are filled from TimerEntry fields with different names, for example retries
			// into justplay and folder into title. parseTimers reads each column back into the
			// same field, so the two methods must change together.
			values.put("afterevent", timerEntry.padding);
			values.put("backoff", timerEntry.backoff);
			values.put("cancelled", timerEntry.cancelled);
			values.put("description", timerEntry.shortDescription);
			values.put("description_extended", timerEntry.extendedDescription);
			values.put("disabled", timerEntry.status);
			values.put("dontsave", timerEntry.priority);
			values.put("duration", timerEntry.durationMinute);
			values.put("eit", timerEntry.serviceRef);
			values.put("filename", timerEntry.fileName);
			values.put("firsttryprepare", timerEntry.firstTryPrepare);
			values.put("justplay", timerEntry.retries);
			// Booleans are stored as 1 or 0.
			values.put("alwayszap", timerEntry.enabled ? 1 : 0);
			values.put("location", timerEntry.location);
			values.put("logentries", timerEntry.logEntries);
			values.put("nextactivation", timerEntry.nextActivation);
			values.put("repeated", timerEntry.sort);
			values.put("servicename", timerEntry.name);
			values.put("serviceref", timerEntry.serviceRef);
			values.put("state", timerEntry.result);
			values.put("tags", timerEntry.path);
			values.put("title", timerEntry.folder);
			values.put("toggledisabled", timerEntry.duration);
			values.put("toggledisabledimg", timerEntry.toggleDisabledImg);
			values.put("vps", timerEntry.manual ? 1 : 0);
			// endedAt is stored as seconds since the epoch, or 0 when unset; the same instant also
			// goes into vpstime as formatted text.
			values.put("vpsoverwrite", timerEntry.endedAt != null ? timerEntry.endedAt.getTime() / 1000 : 0);

			values.put("autotimer", timerEntry.autoTimerName);
			if (timerEntry.endedAt != null)
				values.put("vpstime",
						dateTimeFormat.format(timerEntry.endedAt));

			// Profile 0 leaves pid NULL, which matches the "pid IS NULL" filter the query methods
			// use for it.
			if (pid != 0)
				values.put("pid", pid);

			valueList.add(values);
		}

		for (ContentValues value : valueList) {
			database.insert("timer", null, value);
		}

		database.setTransactionSuccessful();
		database.endTransaction();

		// Runs after the commit, so the link update sees the new timer rows.
		updateAutotimerLinks();
	}

	/**
	 * Marks each autotimer whose title appears in the autotimer column of an enabled timer that
	 * has not yet ended. Returns at once when EpgManager reports any of the four player modes
	 * checked below.
	 */
	private void updateAutotimerLinks() {

		if (EpgManager.getInstance().isDreamPlayer()
				|| EpgManager.getInstance().isAndroidTv()
				|| EpgManager.getInstance().isDvbPlayer()
				|| EpgManager.getInstance().isDvbPlayerAlt())
			return;

		EpgManager.logDebug("DB Update Autotimer Timer Link - Start");

		// First clears link on every autotimer row of every profile, in a transaction of its own.
		StringBuilder set = new StringBuilder();
		set.append("UPDATE ");
		set.append(DatabaseSetup.TABLE_AUTOTIMER);
		set.append(" SET ");
		set.append(DatabaseSetup.KEY_AUTOTIMER_LINK);
		set.append(" = NULL ");

		try {
			database.beginTransactionNonExclusive();
			database.execSQL(set.toString());
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		// A second transaction sets link to 1; if the statement fails, it is logged and the empty
		// transaction still commits.
		database.beginTransactionNonExclusive();

		StringBuilder update = new StringBuilder();

		String now = dateTimeFormat.format(new Date());

		update.append("UPDATE ");
		update.append(DatabaseSetup.TABLE_AUTOTIMER);
		update.append(" SET ");
		update.append(DatabaseSetup.KEY_AUTOTIMER_LINK);
		update.append(" = 1 ");
		update.append(" WHERE ");
		update.append(DatabaseSetup.KEY_AUTOTIMER_TITLE);
		update.append(" IN (");
		update.append("SELECT DISTINCT(");
		update.append(DatabaseSetup.KEY_TIMER_AUTOTIMER);
		update.append(") FROM ");
		update.append(DatabaseSetup.TABLE_TIMER);
		update.append(" WHERE ");
		update.append(DatabaseSetup.KEY_TIMER_DISABLED + " = 0 ");
		// Only timers ending after now count, so finished timers do not keep an autotimer linked.
		update.append(" AND "
				+ DatabaseSetup.KEY_TIMER_END + " > \"" + now + "\" ");
		update.append(")");

		try {
			database.execSQL(update.toString());
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		database.setTransactionSuccessful();
		database.endTransaction();

		EpgManager.logDebug("DB Update Autotimer Timer Link End");
	}

	/**
	 * Replaces the autotimer rows of every profile with the given list, tagging the new rows with
	 * pid, then refreshes the link flags.
	 */
	public final void saveAutotimers(List<AutoTimer> autotimers, int pid) {

		database.beginTransactionNonExclusive();

		database.delete(DatabaseSetup.TABLE_AUTOTIMER, null, null);

		List<ContentValues> valueList = new ArrayList<ContentValues>();

		for (AutoTimer autoTimer : autotimers) {
			ContentValues values = new ContentValues();

			fillAutotimerValues(autoTimer, values, pid);

			valueList.add(values);
		}

		for (ContentValues value : valueList) {
			database.insert(DatabaseSetup.TABLE_AUTOTIMER, null, value);
		}

		database.setTransactionSuccessful();
		database.endTransaction();

		updateAutotimerLinks();
	}

	/**
	 * Maps an AutoTimer onto the autotimer columns. Several columns receive fields with different
	 * names; for example, afterevent gets getFirstServiceName() and location gets getServiceRef().
	 * Code that turns these rows back into AutoTimer objects must use the same pairing. Flags are
	 * stored as 1 or 0, and pid only when it is non-zero.
	 */
	public static void fillAutotimerValues(AutoTimer autoTimer,
										   ContentValues values, int pid) {

		// The timestamp is taken per call, so rows of one save differ only by the time the mapping
		// took.
		values.put(DatabaseSetup.KEY_TIMESTAMP,
				dateTimeFormat.format(new Date()));
		values.put(DatabaseSetup.KEY_AUTOTIMER_AID, autoTimer.label);
		values.put(DatabaseSetup.KEY_AUTOTIMER_TITLE, autoTimer.getName());
		values.put(DatabaseSetup.KEY_AUTOTIMER_MATCH, autoTimer.getDescription());
		values.put(DatabaseSetup.KEY_AUTOTIMER_AFTER, autoTimer.getStartTime2());
		values.put(DatabaseSetup.KEY_AUTOTIMER_AFTEREVENT,
				autoTimer.getFirstServiceName());
		values.put(DatabaseSetup.KEY_AUTOTIMER_BEFORE, autoTimer.getBefore());
		values.put(DatabaseSetup.KEY_AUTOTIMER_COUNTER, autoTimer.durationLimit);
		values.put(DatabaseSetup.KEY_AUTOTIMER_COUNTERFORMAT,
				autoTimer.folder);
		values.put(DatabaseSetup.KEY_AUTOTIMER_ENCODING, autoTimer.getEncoding());
		values.put(DatabaseSetup.KEY_AUTOTIMER_FROM, autoTimer.getCategory());
		values.put(DatabaseSetup.KEY_AUTOTIMER_LASTACTIVATION,
				autoTimer.tags);
		values.put(DatabaseSetup.KEY_AUTOTIMER_LASTBEGIN,
				autoTimer.getExtraText());
		values.put(DatabaseSetup.KEY_AUTOTIMER_LEFT, autoTimer.location);
		values.put(DatabaseSetup.KEY_AUTOTIMER_LOCATION,
				autoTimer.getServiceRef());
		values.put(DatabaseSetup.KEY_AUTOTIMER_OFFSET, autoTimer.nameSpec);
		values.put(DatabaseSetup.KEY_AUTOTIMER_SEARCHCASE,
				autoTimer.getCaseMode());
		values.put(DatabaseSetup.KEY_AUTOTIMER_SEARCHTYPE,
				autoTimer.getSearchType());
		values.put(DatabaseSetup.KEY_AUTOTIMER_TO, autoTimer.getDayFilter());
		values.put("avoidduplicate", autoTimer.matchMode);
		values.put("maxduration", autoTimer.offset);
		values.put("overridealtern", autoTimer.action);
		values.put("searchduplicatedesc", autoTimer.priority);
		values.put("endtime", autoTimer.version);
		values.put("bouquets", autoTimer.getExcludeWordsText());
		values.put("tags", autoTimer.getSubtitle());
		values.put("exclude", autoTimer.getIncludeMatchesText());
		values.put("include", autoTimer.getExcludeMatchesText());
		values.put("servicerefs", autoTimer.getIncludeWordsText());

		if (pid != 0)
			values.put("pid", pid);

		if (autoTimer.isEnabled()) {
			values.put(DatabaseSetup.KEY_AUTOTIMER_ENABLED, 1);
		} else {
			values.put(DatabaseSetup.KEY_AUTOTIMER_ENABLED, 0);
		}
		if (autoTimer.active) {
			values.put(DatabaseSetup.KEY_AUTOTIMER_JUSTPLAY, 1);
		} else {
			values.put(DatabaseSetup.KEY_AUTOTIMER_JUSTPLAY, 0);
		}
		if (autoTimer.forceNew) {
			values.put(DatabaseSetup.KEY_AUTOTIMER_SERIES, 1);
		} else {
			values.put(DatabaseSetup.KEY_AUTOTIMER_SERIES, 0);
		}
		if (autoTimer.skipRunning) {
			values.put(DatabaseSetup.KEY_AUTOTIMER_VPS, 1);
		} else {
			values.put(DatabaseSetup.KEY_AUTOTIMER_VPS, 0);
		}
	}

	/**
	 * Returns the enabled, not yet ended timers of the current profile, ordered by start.
	 */
	public final List<TimerEntry> getTimers() {
		Cursor searchData = getTimersCursor(0);
		return parseTimers(searchData);
	}

	/**
	 * Turns each timer row into a TimerEntry and always closes the cursor, so callers hand over
	 * ownership. A row whose setters throw is logged and left out.
	 */
	public static List<TimerEntry> parseTimers(Cursor searchData) {

		List<TimerEntry> timerList = new ArrayList<TimerEntry>();

		try {

			searchData.moveToFirst();
			while (!searchData.isAfterLast()) {

				TimerEntry timerEntry = new TimerEntry();

				try {
					// Dates parse in the order begin, end, startprepare. The first null or
					// malformed value throws and leaves the later ones unset; a missing start
					// leaves end and _date null too.
					timerEntry.begin = DateUtils.parseDate(
							searchData.getString(searchData
									.getColumnIndex("start")),
							dateTimeFormat.getPattern());
					timerEntry.beginMillis = TimerEntry
							.truncateToMinute(timerEntry.begin);

					timerEntry.end = DateUtils.parseDate(
							searchData.getString(searchData
									.getColumnIndex("end")), dateTimeFormat.getPattern());
					timerEntry.endMillis = TimerEntry
							.truncateToMinute(timerEntry.end);

					timerEntry._date = DateUtils.parseDate(
							searchData.getString(searchData
									.getColumnIndex("startprepare")),
							dateTimeFormat.getPattern());
				} catch (Exception e) {
				}

				try {
					timerEntry
							.setPadding(searchData.getString(searchData
									.getColumnIndex("afterevent")));
					timerEntry.cancelled = searchData
							.getString(searchData
									.getColumnIndex("cancelled"));
					timerEntry.setShortDescription(searchData
							.getString(searchData
									.getColumnIndex("description")));
					timerEntry.setExtendedDescription(searchData
							.getString(searchData
									.getColumnIndex("description_extended")));
					timerEntry.setStatus(searchData.getString(searchData
							.getColumnIndex("disabled")));
					timerEntry
							.setPriority(searchData.getString(searchData
									.getColumnIndex("dontsave")));
					timerEntry
							.setDurationMinutes(searchData.getString(searchData
									.getColumnIndex("duration")));
					// serviceRef is read from eit and then overwritten from serviceref a few lines
					// below, so the serviceref column decides the value.
					timerEntry.serviceRef = searchData
							.getString(searchData
									.getColumnIndex("eit"));
					timerEntry.fileName = searchData
							.getString(searchData
									.getColumnIndex("filename"));
					timerEntry.firstTryPrepare = searchData
							.getString(searchData
									.getColumnIndex("firsttryprepare"));
					timerEntry.setRetries(searchData.getString(searchData
							.getColumnIndex("justplay")));
					timerEntry.setLocation(searchData.getString(searchData
							.getColumnIndex("location")));
					timerEntry.logEntries = searchData
							.getString(searchData
									.getColumnIndex("logentries"));
					timerEntry.nextActivation = searchData
							.getString(searchData
									.getColumnIndex("nextactivation"));
					timerEntry.setWeight(searchData.getString(searchData
							.getColumnIndex("repeated")));
					timerEntry.setName(searchData.getString(searchData
							.getColumnIndex("servicename")));
					timerEntry.serviceRef = searchData
							.getString(searchData
									.getColumnIndex("serviceref"));
					timerEntry.setEnabled(searchData.getString(searchData
							.getColumnIndex("alwayszap")));
					timerEntry.setResult(searchData.getString(searchData
							.getColumnIndex("state")));
					timerEntry.path = searchData
							.getString(searchData.getColumnIndex("tags"));
					timerEntry.setFolder(searchData.getString(searchData
							.getColumnIndex("title")));
					timerEntry
							.setDuration(searchData.getString(searchData
									.getColumnIndex("toggledisabled")));
					timerEntry.toggleDisabledImg = searchData
							.getString(searchData
									.getColumnIndex("toggledisabledimg"));
					timerEntry.setManual(searchData.getString(searchData
							.getColumnIndex("vps")));
					timerEntry.setEndedAt(searchData.getString(searchData
							.getColumnIndex("vpsoverwrite")));

					// The entry is added before endedAt is parsed, so a bad vpstime keeps the
					// entry with the value setEndedAt gave it.
					timerList.add(timerEntry);

					try {
						timerEntry.endedAt = DateUtils.parseDate(
								searchData.getString(searchData
										.getColumnIndex("vpstime")),
								dateTimeFormat.getPattern());
					} catch (Exception e) {
					}

				} catch (Exception e) {
					EpgManager.logDebug("Parseexception timer");
				}
				searchData.moveToNext();
			}
		} finally {
			if (searchData != null)
				searchData.close();
		}

		return timerList;
	}

	/**
	 * Syncs the stored recordings at one location with items for profile pid. Rows for files no
	 * longer listed are deleted, files already stored are updated in place, and new files are
	 * inserted.
	 */
	public final void saveMovies(List<EventDetails> items, String location, int pid) {
		List<String> fileNames = new ArrayList<String>();
		for (EventDetails i : items) {
			fileNames.add(i.url);
		}

		List<String> existingFiles = new ArrayList<String>();

		// Reads the rows already stored at this location; a file counts as existing only if it is
		// both stored and listed in items.
		Cursor searchData = queryMovies(location, 0, null, pid);
		try {
			searchData.moveToFirst();
			while (!searchData.isAfterLast()) {

				String fileName = searchData.getString(searchData.getColumnIndex("file"));
				if (fileNames.indexOf(fileName) >= 0)
					existingFiles.add(fileName);
				searchData.moveToNext();
			}

		} finally {
			if (searchData != null)
				searchData.close();
		}

		EpgManager.getInstance(context);
		// When EpgManager.isTvhPlayer() is true, a trailing slash is removed from the location
		// before comparing. Rows with no location are always included in the deletion.
		String whereClause = "(location = \"" + escapeQuotes(EpgManager.isTvhPlayer() && location != null && location.endsWith("/") ? location.substring(0, location.length() - 1): location) + "\" OR location IS NULL)";

		// The pid2 filter is added only when some files are kept. With none kept, every row at the
		// location or without a location is deleted, whatever its pid2.
		if (existingFiles.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String f : existingFiles) {
				if (sb.length() == 0)
					sb.append("\"" + escapeQuotes(f) + "\"");
				else
					sb.append("," + "\"" + escapeQuotes(f) + "\"");
			}
			whereClause += " AND file NOT IN (" + sb.toString() + ")";
			if (pid == 0)
				whereClause += " AND pid2 IS NULL";
			else
				whereClause += " AND pid2 = " + pid + "";
		}

		database.beginTransactionNonExclusive();

		try {
			EpgManager.logDebug("Deleted "
					+ database.delete("movies", whereClause, null));
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		Date timestamp = new Date();

		List<ContentValues> insertValues = new ArrayList<ContentValues>();
		List<ContentValues> updateValues = new ArrayList<ContentValues>();
		for (EventDetails movie : items) {
			ContentValues values = new ContentValues();
			values.put("timestamp", dateTimeFormat.format(timestamp));
			if (movie.getStartDate() != null)
				values.put("time", dateTimeFormat.format(movie.getStartDate()));
			values.put("description", movie.shortText);
			values.put("descriptionext", movie.longText);
			values.put("file", movie.url);
			values.put("size", movie.getDurationMillis());
			values.put("length", movie.getDurationMinutes());
			values.put("location", movie.category);

			// seen is getDurationMinutes() scaled by getAgeRating() as a percentage, divided by 60
			// and truncated; the values 5400 and 50 give 5400 * 0.5 / 60 = 45.
			double minutes = movie.getDurationMinutes() * (movie.getAgeRating() * 0.01) / 60;

			values.put("seen", (int) minutes);
			values.put("servicename", movie.description);
			values.put("serviceref", EventDetails.translate(context, movie.description));
			values.put("servicereffile", movie.subtitle);
			values.put("title", movie.title);
			// pid is always 0 here; the profile goes into pid2, which the movie queries filter on.
			values.put("pid", 0);

			try {
				if (movie.getAgeRating() > 0)
					values.put("seenpercent", movie.getAgeRating());
			} catch (Exception e) {
			}

			if (pid != 0)
				values.put("pid2", pid);

			values.put("tags", movie.channel);

			// Membership is checked by file path, the same key the update below matches on.
			if (existingFiles.indexOf(movie.url) >= 0)
				updateValues.add(values);
			else
				insertValues.add(values);
		}

		EpgManager.logDebug("Movies values to insert: " + insertValues.size());
		EpgManager.logDebug("Movies values to update: " + updateValues.size());

		for (ContentValues value : insertValues) {
			database.insert("movies", null, value);
		}

		for (ContentValues value : updateValues) {
			// The update matches by file only, across all locations and profiles.
			database.update("movies", value,
					"file = \"" + escapeQuotes(value.get("file")) + "\"", null);
		}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Deletes movies whose location equals an entry exactly; a failed delete is logged and the
	 * loop continues.
	 */
	public final void deleteMovies(List<String> locations) {
		database.beginTransactionNonExclusive();

		for (String ref : locations) {
			String whereClause = "location = \"" + escapeQuotes(ref) + "\"";
			try {
				database.delete("movies", whereClause, null);
			} catch (Exception e) {
				EpgManager.logDebug(e.getMessage());
			}
		}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Replaces the bouquets and services of profile pid. The delete commits first in its own
	 * transaction, and the finally marks it successful even if a delete throws. The rows are then
	 * inserted in batches through insertAll. An empty list does nothing, so existing bouquets
	 * stay.
	 */
	public final void saveBouquets(List<Bouquet> bouquets, int pid) {

		if (bouquets.size() > 0) {
			database.beginTransactionNonExclusive();

			try {
				String where = null;

				if (pid != 0)
					where = "pid = " + pid;
				else
					where = "pid IS NULL";

				database.delete("bouquets", where, null);
				database.delete("services", where, null);
			} finally {
				database.setTransactionSuccessful();
				database.endTransaction();
			}

			List<ContentValues> valueList = new ArrayList<ContentValues>();
			List<ContentValues> serviceValues = new ArrayList<ContentValues>();
			int bq_count = 0;

			for (Bouquet b : bouquets) {

				ContentValues values = new ContentValues();
				// _id is the bouquet's index in this list, starting at 0, and each service's bqid
				// repeats it; getBouquets joins services to bouquets on exactly this pair.
				values.put("_id", bq_count);
				// pos takes Bouquet.count as given, while _id follows list order.
				values.put("pos", b.count);
				values.put("bouquetid", b.reference);
				values.put("title", b.getName());

				if (pid != 0)
					values.put("pid", pid);

				valueList.add(values);

				int svc_count = 0;
				int counter = 0;

				for (Service2 s : b.all) {

					// Entries flagged isSpecial are left out and use up no position.
					if (s.isSpecial) {
						continue;
					}
					values = new ContentValues();
					// Service positions restart at 0 in each bouquet.
					values.put("pos", svc_count);
					values.put("bqid", bq_count);

					if (pid != 0)
						values.put("pid", pid);

					values.put("bouquet", b.getName());
					values.put("servicename", s.getServiceName());
					values.put("serviceref", s.getServiceRef());
					values.put("altserviceref", s.getEscapedName());
					serviceValues.add(values);
					svc_count++;

					// batch insert
					counter++;
					// counter is not reset per bouquet, so a flush happens after every 101
					// services overall; the remainder is written after the loop.
					if (counter > 100) {
						counter = 0;
						insertAll("services", serviceValues);
						serviceValues.clear();
					}
				}

				bq_count++;
			}

			// Bouquet rows are written only after all services.
			insertAll("bouquets", valueList);
			insertAll("services", serviceValues);
		}
	}

	/**
	 * Builds and runs the events query that previews what an autotimer would record. The WHERE
	 * text combines the match text, time-of-day window, date range, maximum duration, service and
	 * bouquet lists, and both match lists. A final rule keeps only events starting after the
	 * current minute. Results are grouped by matchMode and ordered by title and start.
	 */
	public final Cursor buildAutotimerQuery(AutoTimer autoTimer) {
		StringBuilder sb = new StringBuilder();

		String timerName = autoTimer.getDescription();
		timerName = escapeQuotes(timerName);

		// searchType "description" searches both description columns instead of the title and adds
		// no end-time condition; the closing start rule still applies.
		boolean searchDesc = autoTimer.searchType != null
				&& autoTimer.searchType.equals("description");

		if (searchDesc) {
			sb.append("(");
			sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
			sb.append(" LIKE \"%");
			sb.append(escapeQuotes(timerName));
			sb.append("%\" OR ");
			sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
			sb.append(" LIKE \"%");
			sb.append(escapeQuotes(timerName));
			sb.append("%\") ");
		} else {

			// Null, empty or "partial" means a substring match on the title; any other value means
			// the title must equal the text.
			boolean searchPartial = autoTimer.searchType == null
					|| autoTimer.searchType.length() == 0
					|| autoTimer.searchType.equals("partial");

			if (searchPartial) {
				sb.append(DatabaseSetup.KEY_EPG_TITLE);
				if (autoTimer.isCaseSensitive())
					sb.append(" COLLATE BINARY ");
				sb.append(" LIKE \"%");
				sb.append(escapeQuotes(timerName));
				sb.append("%\" AND ");
				sb.append(DatabaseSetup.KEY_EPG_ENDTIME);
				sb.append(" >= \"" + dateTimeFormat.format(new Date())
						+ "\"");
			} else {
				sb.append(DatabaseSetup.KEY_EPG_TITLE);
				if (autoTimer.isCaseSensitive())
					sb.append(" COLLATE BINARY ");
				sb.append(" = \"");
				sb.append(escapeQuotes(timerName));
				sb.append("\" AND ");
				sb.append(DatabaseSetup.KEY_EPG_ENDTIME);
				sb.append(" >= \"" + dateTimeFormat.format(new Date())
						+ "\"");
			}
		}

		// getCategory() and getDayFilter() hold the from and to times as HH:mm and are parsed and
		// reformatted before comparing. If from is earlier than to, the start time must lie
		// between them. Otherwise the window wraps past midnight and only starts strictly between
		// to and from are excluded: 22:00 to 02:00 lets 23:30 and 01:00 through but not 12:00.
		if (autoTimer.hasCategory()) {
			try {
				String timeFrom = timeFormat.format(DateUtils.parseDate(
						autoTimer.getCategory(), timeFormat.getPattern()));
				String timeTo = timeFormat.format(DateUtils.parseDate(
						autoTimer.getDayFilter(), timeFormat.getPattern()));

				if (timeFrom.compareTo(timeTo) < 0) {
					sb.append(" AND TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") >= \"");
					sb.append(timeFrom);
					sb.append("\" AND TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") <= \"");
					sb.append(timeTo);
					sb.append("\"");
				} else {
					sb.append(" AND NOT (TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") > \"");
					sb.append(timeTo);
					sb.append("\" AND TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") < \"");
					sb.append(timeFrom);
					sb.append("\")");
				}
			} catch (Exception e) {
				// An unparsable time drops the window filter instead of failing the query.
				EpgManager.logDebug("Time formatting problem TIME: "
						+ e.getMessage() + "Values: " + autoTimer.getCategory()
						+ " / " + autoTimer.getDayFilter());
			}
		}

		// getStartDate() is the lower bound on the event start, and getEndDate(), when set, the
		// upper bound.
		if (autoTimer.hasStartTime()) {
			try {
				String dateFrom = dateTimeFormat.format(autoTimer.getStartDate());
				if (autoTimer.getEndDate() != null) {
					String dateTo = dateTimeFormat.format(autoTimer.getEndDate());
					sb.append(" AND ");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(" <= \"");
					sb.append(dateTo);
					sb.append("\"");
				}
				sb.append(" AND ");
				sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
				sb.append(" >= \"");
				sb.append(dateFrom);
				sb.append("\"");
			} catch (Exception e) {
				EpgManager.logDebug("Time formatting problem DATE: "
						+ e.getMessage() + "Values: " + autoTimer.getEndDate()
						+ " / " + autoTimer.getStartDate());
			}
		}

		// offset is compared with the duration column, which the save methods store in whole
		// minutes.
		if (autoTimer.offset > 0) {
			sb.append(" AND ");
			sb.append(DatabaseSetup.KEY_EPG_DURATION);
			sb.append(" <= " + autoTimer.offset);
		}

		// getIncludeWords() holds service references, which quoteAndJoin sanitizes and quotes.
		if (autoTimer.getIncludeWords().size() > 0) {
			sb.append(" AND ");
			sb.append(DatabaseSetup.KEY_EPG_SERVICE_REF);
			sb.append(" IN (");

			sb.append(quoteAndJoin(autoTimer.getIncludeWords()));

			sb.append(")");
		}

		// getExcludeWords() holds bouquet references, which are turned into bouquet names because
		// events store the name. Unknown references are dropped, and no filter is added if none
		// resolve.
		if (autoTimer.getExcludeWords().size() > 0) {
			List<String> bouquetNames = new ArrayList<String>();
			for (String bouquetName : autoTimer.getExcludeWords()) {
				Bouquet b = EpgManager.getInstance(context)
						.findBouquetByRef(bouquetName);
				if (b != null)
					bouquetNames.add(b.getName());
			}

			if (bouquetNames.size() > 0) {
				sb.append(" AND ");
				sb.append(DatabaseSetup.KEY_EPG_BOUQUET);
				sb.append(" IN (");
				sb.append(quoteAndJoin(bouquetNames));
				sb.append(")");
			}
		}

		// Entries of getExcludeMatches() become positive conditions that must all hold. Type codes
		// 0, 1 and 2 test the title, extended description and short description for a substring,
		// and 3 names a weekday. Weekday entries are collected and joined with OR in a group of
		// their own.
		if (autoTimer.getExcludeMatches().size() > 0) {
			sb.append(" AND (");
			int matches = 0;
			List<TimerMatch> daysOfWeek = new ArrayList<TimerMatch>();
			for (TimerMatch match : autoTimer.getExcludeMatches()) {

				// Weekday matches are combined separately with OR
				if (matches > 0 && match.getTypeCode() != 3)
					sb.append(" AND ");

				if (match.getTypeCode() == 0) {
					sb.append(DatabaseSetup.KEY_EPG_TITLE);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
					matches++;
				} else if (match.getTypeCode() == 1) {
					sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
					matches++;
				} else if (match.getTypeCode() == 2) {
					sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
					matches++;
				} else if (match.getTypeCode() == 3) {
					daysOfWeek.add(match);
				}
			}

			// When text conditions exist, the weekday group gets its own parentheses; otherwise it
			// stands alone inside the outer ones.
			if (daysOfWeek.size() > 0) {
				if (matches > 0)
					sb.append(" AND (");
				int dayMatches = 0;
				for (TimerMatch match : daysOfWeek) {
					if (dayMatches > 0)
						sb.append(" OR ");

					String dayClause = buildWeekdayClause(match.getValue());
					if (dayClause != null && dayClause.trim().length() > 0) {
						sb.append(dayClause);
					} else {
						// A weekday value that yields no clause becomes the always-true 1==1, so
						// it neither restricts nor excludes anything.
						sb.append("1==1 ");
					}
					dayMatches++;
				}
				if (matches > 0)
					sb.append(")");
			}

			// If no entry produced any text, the result is " AND ( )", which the query below
			// strips.
			sb.append(" )");
		}

		// Entries of getIncludeMatches() become negated conditions: the event must not contain any
		// listed text and must not fall on a listed weekday.
		if (autoTimer.getIncludeMatches().size() > 0) {
			int excludes = 0;
			sb.append(" AND (");
			for (TimerMatch match : autoTimer.getIncludeMatches()) {
				if (excludes > 0)
					sb.append(" AND ");

				if (match.getTypeCode() == 0) {
					sb.append(DatabaseSetup.KEY_EPG_TITLE);
					sb.append(" NOT LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
				} else if (match.getTypeCode() == 1) {
					sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
					sb.append(" NOT LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
				} else if (match.getTypeCode() == 2) {
					sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
					sb.append(" NOT LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
				} else if (match.getTypeCode() == 3) {

					String dayClause = buildWeekdayClause(match.getValue());
					if (dayClause != null && dayClause.trim().length() > 0) {
						sb.append(" NOT ");
						sb.append(dayClause + " ");
					} else {
						sb.append("1==1 ");
					}
				}

				excludes++;
			}

			sb.append(" )");
		}

		// Uses the end-of-minute format, so an event starting within the current minute is already
		// excluded.
		sb.append(" AND start > \"" + endTimeFormat.format(new Date())
				+ "\" ");

		// matchMode 0 collapses the per-bouquet copies of an event into one row by eventid, 1
		// keeps one row per service and description pair, and 2 keeps one row per description pair
		// across services.
		String groupBy = "eventid";
		if (autoTimer.matchMode == 1)
			groupBy = "serviceref,description,description_extended";
		else if (autoTimer.matchMode == 2)
			groupBy = "description,description_extended";

		EpgManager.logDebug("Autotimer preview SQL: "
				+ sb.toString().replace("AND ( )", "") + " Group By: "
				+ groupBy);

		// replace removes an empty match group left by the builder; the logged SQL gets the same
		// treatment.
		Cursor cursor = database.query(DatabaseSetup.TABLE_EVENTS,
				null,
				sb.toString().replace("AND ( )", ""), null, groupBy, null,
				"title,start");

		return cursor;
	}

	/**
	 * Turns a weekday selector into an OR of start-date prefixes for today and the next 29 days.
	 * "weekend" and "weekday" expand to Saturday-Sunday and Monday-Friday, and a number from 0 to
	 * 6 counts from Monday. Events further ahead never match. Returns "" when parsing fails or no
	 * date qualifies.
	 */
	private static String buildWeekdayClause(String dayName) {
		StringBuilder clause = new StringBuilder();


		try {
			int dayNumber = 0;
			List<Integer> daysOfWeek = new ArrayList<Integer>();

			if ("weekend".equals(dayName)) {

				daysOfWeek.add(Calendar.SATURDAY);
				daysOfWeek.add(Calendar.SUNDAY);

			} else if ("weekday".equals(dayName)) {
				daysOfWeek.add(Calendar.MONDAY);
				daysOfWeek.add(Calendar.TUESDAY);
				daysOfWeek.add(Calendar.WEDNESDAY);
				daysOfWeek.add(Calendar.THURSDAY);
				daysOfWeek.add(Calendar.FRIDAY);

			} else {
				// Values 0 to 4 become Calendar.MONDAY to FRIDAY (2 to 6) by adding 2, 5 becomes
				// SATURDAY (7) and 6 becomes SUNDAY (1); so "2" yields WEDNESDAY. Non-numeric text
				// throws and leaves the clause empty.
				dayNumber = Integer.parseInt(dayName);

				// Value 0 is Monday
				if (dayNumber < 5)
					dayNumber = dayNumber + 2;
				else if (dayNumber == 5)
					dayNumber = Calendar.SATURDAY;
				else if (dayNumber == 6)
					dayNumber = Calendar.SUNDAY;

				daysOfWeek.add(dayNumber);
			}

			Calendar currentCalendar = GregorianCalendar.getInstance();

			int clauseCount = 0;
			// Each matching date adds one LIKE term on the first ten characters of the stored
			// start, the yyyy-MM-dd part. With "2" and today a Monday, the Wednesdays at offsets
			// 2, 9, 16 and 23 give four terms.
			for (int i = 0; i < 30; i++) {
				if (daysOfWeek.contains(currentCalendar
						.get(Calendar.DAY_OF_WEEK))) {
					if (clauseCount > 0)
						clause.append(" OR ");
					clause.append(EpgDatabase.DatabaseSetup.KEY_EPG_STARTTIME);
					clause.append(" LIKE \"");
					clause.append(dateTimeFormat.format(currentCalendar).substring(0,
							10));
					clause.append("%\"");
					clauseCount++;
				}

				currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}



		} catch (Exception e) {

		}

		if (clause.toString().length() > 0)
			return "(" + clause.toString() + ")";
		else
			return "";
	}




	/**
	 * Finds the current profile's enabled timers that overlap the event, ordered by start; both
	 * event times must be set. The bounds are inclusive, so a timer ending exactly when the event
	 * begins counts: an event from 20:00 to 21:00 and a timer from 19:00 to 20:00 match through
	 * the third branch.
	 */
	public final Cursor findConflictingTimers(EpgEvent epgData) {
		String beginDate = dateTimeFormat.format(epgData.startTime);
		String endDate = dateTimeFormat.format(epgData.endTime);

		String where = DatabaseSetup.KEY_TIMER_DISABLED + " = 0 AND ("
				+ "(" + DatabaseSetup.KEY_TIMER_START + " <= \"" + beginDate + "\" AND "
				+ DatabaseSetup.KEY_TIMER_END + " >= \"" + endDate + "\") OR "
				+ "(" + DatabaseSetup.KEY_TIMER_START + " >= \"" + beginDate + "\" AND "
				+ DatabaseSetup.KEY_TIMER_START + " <= \"" + endDate + "\") OR "
				+ "(" + DatabaseSetup.KEY_TIMER_END + " >= \"" + beginDate + "\"" + " AND "
				+ DatabaseSetup.KEY_TIMER_END + " <= \"" + endDate + "\")"
				+ ")";

		// getOtherProfileId() selects the profile, and 0 maps to pid IS NULL.
		if(PreferenceProfiles.getInstance(context).getOtherProfileId() == 0)
			where += " AND " + DatabaseSetup.KEY_PID + " IS NULL";
		else
			where += " AND " + DatabaseSetup.KEY_PID + " = "
					+ PreferenceProfiles.getInstance(context).getOtherProfileId();

		return database.query(DatabaseSetup.TABLE_TIMER, null,
				where, null, null, null, DatabaseSetup.KEY_TIMER_START);
	}

	// ///////////// QUERY FUNCTIONS ////////////////////

	public final Cursor getEpgOverviewCursor(Date date, Bouquet bouquet) {
		// Returns one row per service of the bouquet: its event running at date, or a row titled
		// ***** for a service without one. Returns null if the query fails or the database handle
		// is null.
		try {
			int bouquetId = 0;

			List<Bouquet> limitedBouquets = EpgManager.getInstance(context).getLimitedBouquets(
					PreferenceProfiles.getInstance(context).getOtherProfileId()
			);

			// bouquetId is the bouquet's position in the limited bouquet list and is compared with
			// services.bqid; a bouquet missing from the list gives the list size.
			for (Bouquet bq : limitedBouquets) {
				if (bouquet != null && bouquet.reference != null
						&& bouquet.reference.equals(bq.reference))
					break;
				bouquetId++;
			}

			// The end-of-minute text makes an event that starts at any second of date's minute
			// count as running.
			String dateFormated = endTimeFormat.format(date);

			String whereClause = "bqid=\""
					+ bouquetId
					+ "\" AND ((start <= \""
					+ dateFormated
					+ "\" AND end > \"" + dateFormated + "\") OR start IS NULL)";

			// This filters on the services' pid; the event rows' own pid appears separately as
			// pid_events.
			if (PreferenceProfiles.getInstance(context).getOtherProfileId() == 0)
				whereClause += " AND pid IS NULL";
			else
				whereClause += " AND pid = "
						+ PreferenceProfiles.getInstance(context).getOtherProfileId();


			// The same time filter qualified with the view name, used in the union's subquery to
			// find services that do have a running event.
			String whereClauseChannelCount = "view_events_overview"
					+ ".bqid=\"" + bouquetId + "\" AND ("
					+  "(view_events_overview.start <= \"" + dateFormated
					+ "\" AND view_events_overview.end > \"" + dateFormated
					+ "\") OR view_events_overview.start IS NULL)";

			// Services without a current event are added with a placeholder title
			String unionQuery = whereClause
					+ " UNION SELECT serviceref,pos,servicename,bqid,pid,null as start,null as end,null as duration,null as currenttime,"
					+ "'*****' as title,null as description,"
					+ "null as eventid,servicename,bouquet,null as nextevent_title,"
					+ "description_extended,nextevent,sortorder,_id,serviceref,pid_events,movie,timer FROM view_events_overview "
					+ "WHERE view_events_overview.bqid = \"" + bouquetId
					+ "\" AND view_events_overview.serviceref NOT IN (" +
					"SELECT view_events_overview.serviceref"+
					" FROM view_events_overview LEFT OUTER JOIN services ON "
					+ "services.serviceref = view_events_overview.serviceref AND "
					+ "(services.bouquet = view_events_overview.bouquet) OR view_events_overview.start IS NULL WHERE "
					+ whereClauseChannelCount + ")";

			// The UNION text is passed as the selection, so query() produces SELECT * ... WHERE
			// <first filter> UNION SELECT ..., appends GROUP BY serviceref to the second SELECT,
			// and applies ORDER BY pos to the whole result. UNION pairs columns by position, so
			// the second SELECT must list the view's columns in the view's order.
			if (this.database != null) {
				Cursor searchData = this.database.query("view_events_overview", null,
						unionQuery,
						null,
						"serviceref", null, "pos");

				return searchData;
			}
		} catch (Exception e) {
			EpgManager.logError("Exception in getCursorEPGOverview()", e);
		}
		return null;
	}

	/**
	 * Returns view rows for the given services of the bouquet whose events overlap the window,
	 * plus service rows without events, ordered by the services' _id. Returns null on failure or
	 * without a database handle.
	 */
	public final Cursor getEpgTimelineCursor(Date starttime,
											 Date endtime, Bouquet bouquet, List<String> serviceRefs) {

		EpgManager.logDebug("DB: getCursorEPGTimeline START " + starttime
				+ " - " + endtime);

		try {
			int bouquetId = 0;

			// Without a bouquet, bqid 0 is used. Otherwise the position is counted in the limited
			// list, and a bouquet missing from it gives the list size.
			if (bouquet != null) {
				List<Bouquet> limitedBouquets = EpgManager
						.getInstance(context).getLimitedBouquets(
								PreferenceProfiles.getInstance(context)
										.getOtherProfileId());
				for (Bouquet b : limitedBouquets) {
					if (bouquet.reference.equals(b.reference)) {
						EpgManager.logDebug("Bouquet ID: " + bouquetId);
						break;
					} else
						bouquetId++;
				}
			}

			// The overlap test: the event ends at or after starttime and starts no later than the
			// last second of endtime's minute. An event from 19:30 to 20:05 overlaps a window that
			// starts at 20:00.
			String whereClause = "bqid=\""
					+ bouquetId
					+ "\" AND ((end >= \""
					+dateTimeFormat.format(starttime)
					+ "\" AND start <= \""
					+ endTimeFormat.format(endtime)
					+ "\") OR start IS NULL)";

			EpgManager.getInstance();
			// In Android TV mode, rows stored with pid 999 by saveNowEvents are hidden from the
			// timeline.
			if (EpgManager.isAndroidTv())
				whereClause = "(pid_events IS NULL OR pid_events != 999) AND "
						+ whereClause;

			// serviceRefs limits the rows to the services passed in, after quoteAndJoin has
			// sanitized them.
			whereClause += " AND serviceref IN (" + quoteAndJoin(serviceRefs)
					+ ")";

			if (this.database != null) {
				Cursor searchData = this.database.query("view_events_overview",
						null, whereClause,
						null, null, null, "_id");

				EpgManager.logDebug("DB: getCursorEPGTimeline END");
				return searchData;

			}
		} catch (Exception e) {
			EpgManager.logError("Exception in getCursorEPGTimeline()", e);
		}
		return null;
	}

	/**
	 * orderBy 0 or any unknown value sorts by start ascending and 1 descending; 2 and 3 sort by
	 * title ascending and descending; 4 sorts by service name then title, and 5 the same with
	 * title descending. Only enabled timers of the current profile that have not ended are
	 * returned.
	 */
	public final Cursor getTimersCursor(int orderBy) {
		String sorting = DatabaseSetup.KEY_TIMER_START;
		if (orderBy == 1)
			sorting += " DESC";
		else if (orderBy == 2)
			sorting = DatabaseSetup.KEY_TIMER_TITLE;
		else if (orderBy == 3)
			sorting = DatabaseSetup.KEY_TIMER_TITLE + " DESC";
		else if (orderBy == 4)
			sorting = DatabaseSetup.KEY_TIMER_SERVICENAME + "," + DatabaseSetup.KEY_TIMER_TITLE;
		else if (orderBy == 5)
			sorting = DatabaseSetup.KEY_TIMER_SERVICENAME + "," + DatabaseSetup.KEY_TIMER_TITLE + " DESC";

		String now = dateTimeFormat.format(new Date());

		String whereClause = DatabaseSetup.KEY_TIMER_DISABLED
				+ " = 0 " + " AND " + DatabaseSetup.KEY_TIMER_END + " > \""
				+ now + "\"";

		if (PreferenceProfiles.getInstance(context).getOtherProfileId() == 0)
			whereClause += " AND " + DatabaseSetup.KEY_PID
					+ " IS NULL";
		else
			whereClause += " AND " + DatabaseSetup.KEY_PID + " = "
					+ PreferenceProfiles.getInstance(context).getOtherProfileId();

		return database.query(DatabaseSetup.TABLE_TIMER, null,
				whereClause, null, null, null, sorting);
	}

	/**
	 * Returns a copy of the cached bouquet list, building it from the tables when the cache is
	 * null or empty. The cache is not keyed by pid: once filled, later calls return it whatever
	 * pid they pass until the field is cleared. Synchronized so that concurrent callers do not
	 * build it twice.
	 */
	public final synchronized List<Bouquet> getBouquets(int pid) {
		if (bouquets == null || bouquets.size() == 0) {

			EpgManager.logDebug("Recreating bouquet list");
			bouquets = new ArrayList<Bouquet>();
			Cursor cursor = null;
			try {
				if (this.database != null) {
					String where = null;
					if (pid != 0)
						where = "pid = " + pid;
					else
						where = "pid IS NULL";

					// Bouquets are read in _id order, the order saveBouquets wrote them.
					cursor = this.database
							.query(DatabaseSetup.TABLE_BOUQUETS, null,
									where, null, null, null, "_id");
					try {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							Bouquet b = new Bouquet(EpgManager
									.getInstance(context).getMaxServices());
							b.reference = cursor
									.getString(cursor
											.getColumnIndex(DatabaseSetup.KEY_BOUQUET_ID));
							b.count = cursor
									.getInt(cursor
											.getColumnIndex(DatabaseSetup.KEY_BOUQUET_POSITION));
							// Names are made unique against the bouquets read so far, so a
							// repeated title becomes "Title (2)".
							b.setName(uniqueBouquetName(cursor
									.getString(cursor
											.getColumnIndex(DatabaseSetup.KEY_BOUQUET_TITLE)),
									bouquets));
							// index keeps the stored _id, which is the bqid of the bouquet's
							// services and the key moveService and replaceBouquets use.
							b.index = cursor
									.getInt(cursor
											.getColumnIndex(DatabaseSetup.KEY_ID));

							where = DatabaseSetup.KEY_SERVICE_BOUQUET_ID
									+ " = " + b.index;
							if (pid != 0)
								where += " AND " + DatabaseSetup.KEY_PID
										+ " = " + pid;
							else
								where += " AND " + DatabaseSetup.KEY_PID
										+ " IS NULL";

							Cursor servicesData = this.database
									.query(DatabaseSetup.TABLE_SERVICES,
											null, where, null,
											null, null, "_id");
							try {
								servicesData.moveToFirst();
								List<Service2> servicesList = new ArrayList<Service2>();

								while (!servicesData.isAfterLast()) {

									Service2 s = new Service2();
									s.setServiceName(servicesData
											.getString(servicesData
													.getColumnIndex(DatabaseSetup.KEY_SERVICE_NAME)));

									s.setServiceRef(servicesData
											.getString(servicesData
													.getColumnIndex(DatabaseSetup.KEY_SERVICE_SERVICEREF)));
									String altServiceRef = servicesData
											.getString(servicesData
													.getColumnIndex(DatabaseSetup.KEY_ALTSERVICE_SERVICEREF));
									// Single quotes stored in altserviceref become double quotes
									// again for displayName.
									if (altServiceRef != null)
										altServiceRef = altServiceRef
												.replace("'",
														"\"");
									s.displayName = altServiceRef;

									// Rows without a reference are left out of the bouquet.
									if (s.getServiceRef() != null)
										servicesList.add(s);

									servicesData.moveToNext();
								}
								b.setServices(servicesList);
								bouquets.add(b);
							} finally {
								if (servicesData != null)
									servicesData.close();
							}

							cursor.moveToNext();
						}
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}
			} catch (Exception e) {
				// On failure the partly filled cache itself is returned instead of a copy, and it
				// stays cached.
				return bouquets;
			}
		}
		List<Bouquet> bq = new ArrayList<Bouquet>();
		bq.addAll(bouquets);
		return bq;
	}

	/**
	 * Returns base if no existing bouquet has that name, ignoring case; otherwise the first free
	 * "base (n)" with n counting from 2. With "News" and "news (2)" present, base "News" gives
	 * "News (3)".
	 */
	private static String uniqueBouquetName(String base,
											ArrayList<Bouquet> existing) {
		int num = 2;
		String bouquetName = base;
		boolean bouquetExists = false;
		do {
			for (Bouquet b : existing) {
				if (b.getName().equalsIgnoreCase(bouquetName)) {
					bouquetExists = true;
					break;
				}
			}

			if (bouquetExists) {
				bouquetName = base + " (" + num + ")";
				num++;
				bouquetExists = false;
			} else {
				return bouquetName;
			}
		} while (true);
	}

	/**
	 * Returns the current profile's movies at one location, or at all enabled locations when
	 * location is null.
	 */
	public final Cursor getMoviesCursor(final String location, int sortBy, String tags) {
		return queryMovies(location, sortBy, tags,PreferenceProfiles.getInstance(context).getOtherProfileId());
	}

	private Cursor queryMovies(String location, int sortBy, String tags, int pid) {
		return buildMoviesQuery(location, sortBy, tags, pid);
	}

	/**
	 * sortBy 0 to 11 selects title, time, size, service name, length or seen percent, with even
	 * codes ascending and odd codes descending; any other value leaves the order unspecified.
	 */
	private Cursor buildMoviesQuery(String location, int sortBy, String tags,
									int pid) {

		if (location == null)
			EpgManager.logDebug("CURSOR Movies ALL");
		else
			EpgManager.logDebug("CURSOR Movies: " + location);

		String sorting = "";
		if (sortBy == 0)
			sorting = DatabaseSetup.KEY_MOVIE_TITLE + " ASC";
		else if (sortBy == 1)
			sorting = DatabaseSetup.KEY_MOVIE_TITLE + " DESC";
		else if (sortBy == 2)
			sorting = DatabaseSetup.KEY_MOVIE_TIME + " ASC";
		else if (sortBy == 3)
			sorting = DatabaseSetup.KEY_MOVIE_TIME + " DESC";
		else if (sortBy == 4)
			sorting = DatabaseSetup.KEY_MOVIE_SIZE + " ASC";
		else if (sortBy == 5)
			sorting = DatabaseSetup.KEY_MOVIE_SIZE + " DESC";
		else if (sortBy == 6)
			sorting = DatabaseSetup.KEY_MOVIE_SERVICENAME + " ASC";
		else if (sortBy == 7)
			sorting = DatabaseSetup.KEY_MOVIE_SERVICENAME + " DESC";
		else if (sortBy == 8)
			sorting = DatabaseSetup.KEY_MOVIE_LENGTH + " ASC";
		else if (sortBy == 9)
			sorting = DatabaseSetup.KEY_MOVIE_LENGTH + " DESC";
		else if (sortBy == 10)
			sorting = DatabaseSetup.KEY_MOVIE_PERCENT_SEEN + " ASC";
		else if (sortBy == 11)
			sorting = DatabaseSetup.KEY_MOVIE_PERCENT_SEEN + " DESC";

		// Profile 0 selects rows whose pid2 is NULL; other profiles select pid2 equal to the id.
		String whereClause = DatabaseSetup.KEY_MOVIE_PID2
				+ " IS NULL";

		if (pid != 0)
			whereClause = DatabaseSetup.KEY_MOVIE_PID2
					+ " = " + pid;

		if (location != null) {
			whereClause += " AND "
					+ DatabaseSetup.KEY_MOVIE_LOCATION
					+ " = \"" + escapeQuotes(location) + "\"";
		} else {
			// With no location, rows without a location are included, and rows at a location
			// marked disabled in the locations table are left out.
			whereClause += " AND ("
					+ DatabaseSetup.KEY_MOVIE_LOCATION + " IS NULL OR "
					+ DatabaseSetup.KEY_MOVIE_LOCATION + " NOT IN "
					+ "(SELECT " + DatabaseSetup.KEY_LOCATION_TITLE
					+ " FROM " + DatabaseSetup.TABLE_LOCATIONS + " WHERE "
					+ DatabaseSetup.KEY_LOCATION_ENABLED + " = 0)) ";
		}

		// The tags column holds space-separated tags, and the four patterns match the tag as the
		// whole value or as the first, last or an inner word. "news sport hd" matches the tag
		// "sport" through "% sport %", but "news sports hd" does not.
		if (tags != null && tags.length() > 0) {
			String tagWherePart = "("
					+ DatabaseSetup.KEY_MOVIE_TAGS + " = \"" + escapeQuotes(tags)
					+ "\" OR " + DatabaseSetup.KEY_MOVIE_TAGS + " LIKE \"" + escapeQuotes(tags) + " %\""
					+ " OR " + DatabaseSetup.KEY_MOVIE_TAGS + " LIKE \"% " + escapeQuotes(tags) + "\""
					+ " OR " + DatabaseSetup.KEY_MOVIE_TAGS + " LIKE \"% " + escapeQuotes(tags) + " %\""
					+ ")";
			whereClause += " AND " + tagWherePart;
		}

		return database.query(DatabaseSetup.TABLE_MOVIES, null,
				whereClause, null, null, null, sorting);
	}

	/**
	 * Searches all stored movies by title. exactMatch selects a substring match, otherwise a
	 * prefix match; searchExt adds substring matches in both descriptions. A given caller excludes
	 * the movie whose file equals caller.thumbnail, the field getMovieByTitle fills from the file
	 * column. groupByTitle returns one row per title.
	 */
	public final Cursor searchMovies(String title,
									 EpgEvent caller, boolean exactMatch, boolean searchExt, int sortedby,
									 boolean groupByTitle) {

		String orderBy = DatabaseSetup.KEY_MOVIE_TITLE + ","
				+ DatabaseSetup.KEY_MOVIE_TIME;
		// sortedby 1 sorts by title descending, 2 and 3 by time ascending and descending, 6 and 7
		// by service name ascending and descending; other values sort by title then time.
		if (sortedby == 1)
			orderBy = DatabaseSetup.KEY_MOVIE_TITLE
					+ " DESC" + ","
					+ DatabaseSetup.KEY_MOVIE_TIME;
		else if (sortedby == 2)
			orderBy = DatabaseSetup.KEY_MOVIE_TIME
					+ " ASC";
		else if (sortedby == 3)
			orderBy = DatabaseSetup.KEY_MOVIE_TIME
					+ " DESC";
		else if (sortedby == 6)
			orderBy = DatabaseSetup.KEY_MOVIE_SERVICENAME
					+ " ASC" + ","
					+ DatabaseSetup.KEY_MOVIE_TIME;
		else if (sortedby == 7)
			orderBy = DatabaseSetup.KEY_MOVIE_SERVICENAME
					+ " DESC" + ","
					+ DatabaseSetup.KEY_MOVIE_TIME;

		title = escapeQuotes(title);

		String newTimer = "(";

		String exactMatchTitle = "title LIKE \"%" + title + "%\"";
		String partMatchTitle = "title LIKE \"" + title + "%\"";

		String searchTitle = exactMatch ? exactMatchTitle : partMatchTitle;

		newTimer += searchTitle;
		if (searchExt) {
			newTimer += " OR ";
			newTimer += DatabaseSetup.KEY_MOVIE_DESCRIPTION;
			newTimer += " LIKE \"%" + title + "%\" OR ";
			newTimer += DatabaseSetup.KEY_MOVIE_DESCRIPTIONEXT;
			newTimer += " LIKE \"%" + title + "%\" ";
		}

		if (caller != null)
			newTimer += ") AND "
					+ DatabaseSetup.KEY_MOVIE_FILE + " != \"" + escapeQuotes(caller.thumbnail)
					+ "\"";
		else
			newTimer += ")";

		String groupBy = null;
		if (groupByTitle)
			groupBy = DatabaseSetup.KEY_MOVIE_TITLE;

		return database.query(DatabaseSetup.TABLE_MOVIES, null,
				newTimer, null, groupBy, null, orderBy);
	}

	/**
	 * Adds up the size column over all rows and divides by 1024 cubed, so 2147483648 gives 2.0.
	 * The cursor is left after the last row.
	 */
	public static double sumMovieSizeGb(Cursor movies) {
		int indexFileSize = movies.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_SIZE);
		movies.moveToFirst();
		double gigaBytes = 0.0;
		while (!movies.isAfterLast()) {

			long bytes = movies.getLong(indexFileSize);
			gigaBytes += bytes / (1024.0 * 1024 * 1024);
			movies.moveToNext();
		}
		return gigaBytes;
	}

	/**
	 * Looks for a current or upcoming event whose title matches by LIKE, so ASCII case is ignored,
	 * and that starts more than 10 minutes before and less than 10 minutes after the given start;
	 * 20:15 accepts starts from 20:05:01 to 20:24:59. Returns the first row only, or null.
	 */
	public final EpgEvent findMatchingEvent(EpgEvent epgdata) {
		String query = "title LIKE \"" + escapeQuotes(epgdata.getName())
				+ "\" AND end >= \""

				+ dateTimeFormat.format(new Date()) + "\"";

		Calendar cal = GregorianCalendar.getInstance();

		if (epgdata.startTime != null) {
			cal.setTime(epgdata.startTime);
			int minutes = -10;
			// cal moves back 10 minutes and then forward 20, ending 10 minutes after the start.
			cal.add(Calendar.MINUTE, minutes);
			query += " AND (start > \"" + dateTimeFormat.format(cal.getTime())
					+ "\"";
			minutes = 20;
			cal.add(Calendar.MINUTE, minutes);
			query += " AND start < \"" + dateTimeFormat.format(cal.getTime())
					+ "\")";
		}

		Cursor matches = database.query(DatabaseSetup.TABLE_EVENTS,
				null, query, null, null, null, null);
		try {
			if (matches.getCount() > 0) {
				EpgEvent epgData = new EpgEvent();
				matches.moveToFirst();
				epgData.genre = matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_CURRENTTIME));
				epgData.setName(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_TITLE)));
				epgData.setShortText(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION)));
				epgData.setLongText(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION)));
				epgData.eventId = matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_EVENT_ID));
				// flags also receives the eventid.
				epgData.flags = matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_EVENT_ID));
				epgData.linked = null;
				epgData.setServiceName(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_SERVICENAME)));
				epgData.setServiceRef(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_SERVICE_REF)));
				try {
					epgData.setStartTime(parseDateTime(matches.getString(matches
							.getColumnIndex(DatabaseSetup.KEY_EPG_STARTTIME))));
				} catch (ParseException e) {
				}
				epgData.setDurationMinutes(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_DURATION)));
				return epgData;
			}
			return null;
		} finally {
			if (matches != null)
				matches.close();
		}
	}

	/**
	 * Parses stored datetime text. Null or empty throws ParseException, which the callers swallow,
	 * so the start time stays unset.
	 */
	private static Date parseDateTime(String value)
			throws ParseException {
		if (value != null && value.length() > 0)
			return DateUtils.parseDate(value, dateTimeFormat.getPattern());
		else
			throw new ParseException("Null value", 0);
	}

	// ///////////// MUTATORS AND DELETE ///////////////////////

	public final void saveLocations(List<Option> locations,
									int pid) {
		// Replaces all location rows with the given list; the delete has no pid condition, so rows
		// of every profile go. Each value gets a trailing slash, which changes the Option objects
		// passed in, and _id numbers them from 0.
		database.beginTransactionNonExclusive();
		database.delete(DatabaseSetup.TABLE_LOCATIONS, null, null);

		List<ContentValues> valueList = new ArrayList<ContentValues>();
		int count = 0;
		for (Option location : locations) {
			ContentValues values = new ContentValues();
			values.put(DatabaseSetup.KEY_ID, count);
			if (location.value != null && !location.value.endsWith("/"))
				location.value += "/";
			values.put(DatabaseSetup.KEY_LOCATION_TITLE, location.value);
			values.put(DatabaseSetup.KEY_LOCATION_NAME, "");
			values.put(DatabaseSetup.KEY_LOCATION_ENABLED, location.enabled);
			if (pid != 0)
				values.put(DatabaseSetup.KEY_PID, pid);
			valueList.add(values);
			count++;
		}

		for (ContentValues value : valueList) {
			database.insert(DatabaseSetup.TABLE_LOCATIONS, null, value);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Adds the paths from locationList that are not yet stored for profile pid, all enabled. Paths
	 * already present are removed from locationList.history itself, so the caller's list changes.
	 */
	public final void saveLocationList(RecentPaths locationList, int pid) {

		if (database != null && locationList.history.size() > 0) {

			int count = 0;

			ArrayList<String> existing = getLocationList(false, pid).history;
			ArrayList<String> fromDevice = locationList.history;
			// Walks backwards so that removing by index does not skip entries.
			for (int i = fromDevice.size() - 1; i >= 0; i--) {
				// The device path is compared before a trailing slash is added below, against
				// stored paths that getLocationList returns with a slash.
				if (existing.contains(fromDevice.get(i))) {
					fromDevice.remove(i);
				}
			}

			database.beginTransactionNonExclusive();
			List<ContentValues> valueList = new ArrayList<ContentValues>();
			for (String location : fromDevice) {

				ContentValues values = new ContentValues();

				if (location != null && !location.endsWith("/"))
					location += "/";

				// _id counts from 0 again, for the new rows only.
				values.put(DatabaseSetup.KEY_ID, count);
				values.put(DatabaseSetup.KEY_LOCATION_TITLE, location);
				values.put(DatabaseSetup.KEY_LOCATION_NAME, "");
				values.put(DatabaseSetup.KEY_LOCATION_ENABLED, 1);
				if (pid != 0)
					values.put(DatabaseSetup.KEY_PID, pid);
				valueList.add(values);
				count++;
			}

			for (ContentValues value : valueList) {
				database.insert(DatabaseSetup.TABLE_LOCATIONS, null, value);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * Reads the stored locations of profile pid, optionally only the enabled ones, ordered by
	 * path. Backslashes become forward slashes and every path ends in a slash; the history then
	 * goes through updateHistory and pruneHistory with the context.
	 */
	public final RecentPaths getLocationList(boolean onlyEnabled,
									   int pid) {
		String where = "pid IS NULL";
		if (pid != 0)
			where = "pid = " + pid;

		if (onlyEnabled)
			where += " AND " + DatabaseSetup.KEY_LOCATION_ENABLED
					+ " = 1";

		RecentPaths result = new RecentPaths();

		if (this.database != null) {
			Cursor locations = this.database.query(DatabaseSetup.TABLE_LOCATIONS,
					null, where, null, null, null, DatabaseSetup.KEY_LOCATION_TITLE);
			try {
				locations.moveToFirst();
				while (!locations.isAfterLast()) {
					String loc = locations.getString(
							locations.getColumnIndex(DatabaseSetup.KEY_LOCATION_TITLE))
							.replace("\\", "/");
					if (!loc.endsWith("/"))
						loc += "/";
					result.history.add(loc);
					locations.moveToNext();
				}

				if (result.history.size() > 0) {
					result.updateHistory(context);
					result.pruneHistory(context);
				}
			} finally {
				if(locations != null)
					locations.close();
			}
		}
		return result;
	}

	/**
	 * Returns a Calendar for the smallest end text in the cursor, compared as text, which works
	 * because of the fixed storage format. If that text cannot be parsed, the Calendar keeps the
	 * current time. Returns null when no row has an end or any exception occurs. The cursor is
	 * left after the last row.
	 */
	public static Calendar getEarliestEnd(Cursor dataCursor) {
		Calendar earliestEnd = null;

		try {
			int i = dataCursor.getColumnIndex(DatabaseSetup.KEY_EPG_ENDTIME);
			String minVal = null;

			dataCursor.moveToFirst();
			while (!dataCursor.isAfterLast()) {
				String v = dataCursor.getString(i);
				// A null first value is replaced by the next value, and later nulls are ignored.
				if (minVal == null
						|| (v != null && v.compareTo(minVal) < 0))
					minVal = v;
				dataCursor.moveToNext();
			}

			if (minVal != null) {
				earliestEnd = GregorianCalendar.getInstance();
				try {
					Date origDate = DateUtils.parseDate(minVal,
							dateTimeFormat.getPattern());
					earliestEnd.setTime(origDate);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		return earliestEnd;
	}

	/**
	 * Same as getEarliestEnd for the start column, except that exceptions are not caught here.
	 */
	public static Calendar getEarliestStart(Cursor dataCursor) {
		Calendar earliestStart = null;

		int i = dataCursor.getColumnIndex(DatabaseSetup.KEY_EPG_STARTTIME);
		String minVal = null;

		dataCursor.moveToFirst();
		while (!dataCursor.isAfterLast()) {
			String v = dataCursor.getString(i);
			if (minVal == null || (v != null && v.compareTo(minVal) < 0))
				minVal = v;
			dataCursor.moveToNext();
		}

		if (minVal != null) {
			earliestStart = GregorianCalendar.getInstance();
			try {
				Date origDate = DateUtils.parseDate(minVal,
						dateTimeFormat.getPattern());
				earliestStart.setTime(origDate);
			} catch (Exception e) {
			}
		}
		return earliestStart;
	}

	/**
	 * Deletes the timers of every profile.
	 */
	public final void deleteAllTimers() {
		EpgManager.logDebug("Database delete timer data");
		database.beginTransactionNonExclusive();

		database.delete(DatabaseSetup.TABLE_TIMER, null, null);

		database.setTransactionSuccessful();
		database.endTransaction();
		EpgManager.logDebug("Database delete timer data finished");
	}



	/**
	 * Deletes the events of every profile and bouquet, including pid 999 rows.
	 */
	public final void deleteAllEpg() {
		EpgManager.logDebug("Database delete EPG data");

		database.beginTransactionNonExclusive();

		database.delete(DatabaseSetup.TABLE_EVENTS, null, null);

		database.setTransactionSuccessful();

		database.endTransaction();

		EpgManager.logDebug("Database delete EPG data finished");
	}

	/**
	 * Deletes the locations of every profile.
	 */
	public final void deleteAllLocations() {
		database.beginTransactionNonExclusive();

		database.delete(DatabaseSetup.TABLE_LOCATIONS, null, null);

		database.setTransactionSuccessful();

		database.endTransaction();
	}

	/**
	 * Deletes each path both as given and followed by a backslash, across profiles; the Java text
	 * ending the clause puts a backslash before the closing SQL quote.
	 */
	public final void deleteLocations(List<String> locations) {

		database.beginTransactionNonExclusive();

		for (String location : locations) {
			String where = DatabaseSetup.KEY_LOCATION_TITLE + "=\""
					+ escapeQuotes(location) + "\" OR "
					+ DatabaseSetup.KEY_LOCATION_TITLE + "=\""
					+ escapeQuotes(location) + "\\\"";
			database.delete(DatabaseSetup.TABLE_LOCATIONS, where, null);
		}

		database.setTransactionSuccessful();

		database.endTransaction();
	}

	/**
	 * Loads the cover image for a recording reference, but only if exactly one movie row has that
	 * servicereffile. A high-resolution cover wins when exactly one such row exists and its image
	 * is not null; otherwise the movie's own cover blob is used. Returns null when nothing is
	 * found or BitmapFactory cannot decode the bytes.
	 */
	public final Bitmap getCover(String reference) {
		if (reference != null) {
			reference = reference.replace("\"", "");
			Cursor dataCoverCursor = database.query(DatabaseSetup.TABLE_MOVIES,
					new String[] { DatabaseSetup.KEY_MOVIE_COVER },
					DatabaseSetup.KEY_MOVIE_SERVICEREF_FILEPATH + " = \"" + sanitizeServiceRef(reference)
							+ "\"", null, null, null, null);

			// Both cursors are opened up front and closed together in the finally.
			Cursor dataCoverHqCursor = database.query(
					DatabaseSetup.TABLE_COVER, new String[] { DatabaseSetup.KEY_COVER_HIGHRES }, DatabaseSetup.KEY_COVER_SERVICEREF + " = \"" + sanitizeServiceRef(reference) + "\"",
					null, null, null, null);

			try {
				if (dataCoverCursor.getCount() == 1) {
					dataCoverCursor.moveToFirst();
					byte[] result = null;
					if (dataCoverHqCursor.getCount() == 1) {
						dataCoverHqCursor.moveToFirst();
						result = dataCoverHqCursor
								.getBlob(dataCoverHqCursor
										.getColumnIndex(DatabaseSetup.KEY_COVER_HIGHRES));
					}
					if (result == null) {
						result = dataCoverCursor
								.getBlob(dataCoverCursor
										.getColumnIndex(DatabaseSetup.KEY_MOVIE_COVER));
					}
					if (result != null) {
						ByteArrayInputStream imageStream = new ByteArrayInputStream(
								result);
						Bitmap picon = BitmapFactory.decodeStream(imageStream);
						return picon;
					}
				}
			} finally {
				if (dataCoverCursor != null)
					dataCoverCursor.close();

				if (dataCoverHqCursor != null)
					dataCoverHqCursor.close();
			}
		}

		return null;
	}

	/**
	 * Appends one picon row for ref and returns the image width, or 0 for a null bitmap, which
	 * stores a row with a null image. Earlier rows for the same reference are not removed. The
	 * bitmap is recycled afterwards, so the caller must not draw it again.
	 */
	public final int savePicon(String ref, Bitmap picon) {

		// An exclusive transaction, unlike the non-exclusive ones used elsewhere.
		database.beginTransaction();
		int width = 0;

		ContentValues values = new ContentValues();

		byte[] rawImage = null;

		if (picon != null) {
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			picon.compress(Bitmap.CompressFormat.PNG, 100, blob);
			rawImage = blob.toByteArray();
			width = picon.getWidth();
		}

		values.put(DatabaseSetup.KEY_TIMESTAMP, dateTimeFormat.format(new Date()));
		values.put(DatabaseSetup.KEY_PICON, rawImage);
		values.put(DatabaseSetup.KEY_PICON_SERVICEREF, ref);

		database.insert(DatabaseSetup.TABLE_PICONS, null, values);
		database.setTransactionSuccessful();
		database.endTransaction();

		if (picon != null && !picon.isRecycled())
			picon.recycle();
		return width;
	}

	/**
	 * Deletes timers with the event's title, start and sanitized service reference, across
	 * profiles; each IN list holds a single value.
	 */
	public final void deleteTimer(EpgEvent timer) {
		String titles = "\""
				+ escapeQuotes(timer.getName())
				+ "\"";
		String beginTimes = "\""
				+ dateTimeFormat.format(timer.startTime) + "\"";
		String where = DatabaseSetup.KEY_TIMER_TITLE + " IN("
				+ titles + ") AND " + DatabaseSetup.KEY_TIMER_START
				+ " IN (" + beginTimes + ") AND "
				+ DatabaseSetup.KEY_TIMER_SERVICE_REF + " = \""
				+ sanitizeServiceRef(timer.getServiceRef()) + "\"";

		database.beginTransactionNonExclusive();

		try {
			database.delete(DatabaseSetup.TABLE_TIMER, where, null);
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Clears the movie cover blobs and empties the cover table. Returns true only when some movie
	 * row had a cover; high-resolution covers are deleted either way but do not affect the result.
	 */
	public final boolean clearCovers() {
		Cursor dataCursor = database
				.query(DatabaseSetup.TABLE_MOVIES,
						new String[] { DatabaseSetup.KEY_MOVIE_COVER },
						DatabaseSetup.KEY_MOVIE_COVER + " IS NOT NULL",
						null, null, null, null);

		boolean someDeleted = false;

		try {
			if (dataCursor.getCount() > 0) {
				someDeleted = true;
				database.beginTransactionNonExclusive();

				ContentValues values = new ContentValues();
				values.putNull(DatabaseSetup.KEY_MOVIE_COVER);

				database.update(DatabaseSetup.TABLE_MOVIES, values, null, null);

				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} finally {
			if (dataCursor != null)
				dataCursor.close();
		}

		database.delete(DatabaseSetup.TABLE_COVER, null, null);

		return someDeleted;
	}

	// ////////////// STATIC UTILITY FUNCTIONS //////////

	public static void updateDateFormats() {
		// Rebuilds every display format from the preferences language_id (default "de") and
		// time_format (default "0"). Codes 0 to 6 choose day-first, month-first or year-first
		// dates with 24-hour or 12-hour times, and any other code leaves the formats unchanged.
		// The storage and query formats and timeFormat are never touched, so stored text and SQL
		// comparisons stay valid.
		String myLanguageId = PreferenceProfiles.getInstance().getString("language_id", "de");
		Locale myLocale = new Locale(myLanguageId);
		String myTimeFormate = PreferenceProfiles.getInstance().getString("time_format", "0");
		// Code 0 gives day.month.year dates with 24-hour times and clears the cached day headers.
		if ("0".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("HH:mm",
					myLocale);
			dateFormat = FastDateFormat.getInstance("dd.MM.yyyy",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE dd.MM.yyyy",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance("EEEE dd.MM.yyyy",
					myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance("EEE dd.MM.yyyy HH:mm",
					myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("dd.MM. HH:mm",
					myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance("EEE dd.MM.",
					myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE dd.MM.",
					myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance("EEEE dd.MM.",
					myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("dd.MM.",
					myLocale);
			dayHeaders = null;
			return;
		} else if ("1".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("hh:mm a",
					myLocale);
			dateFormat = FastDateFormat.getInstance("MM/dd/yyyy",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE MM/dd/yyyy",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance(
					"EEEE MM/dd/yyyy", myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance(
					"EEE MM/dd/yyyy hh:mm a", myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("MM/dd hh:mm a",
					myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance("EEE MM/dd",
					myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE MM/dd", myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance("EEEE dd.MM.",
					myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("MM/dd", myLocale);
			dayHeaders = null;
			return;
		} else if ("2".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("hh:mm a",
					myLocale);
			dateFormat = FastDateFormat.getInstance("dd/MM/yyyy",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE dd/MM/yyyy",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance(
					"EEEE dd/MM/yyyy", myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("dd/MM hh:mm a",
					myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance(
					"EEE dd/MM/yyyy hh:mm a", myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance(
					"EEE dd/MM", myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE dd/MM", myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance("EEEE dd.MM.",
					myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("dd/MM",
					myLocale);
			dayHeaders = null;
			return;
		} else if ("3".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("HH:mm",
					myLocale);
			dateFormat = FastDateFormat.getInstance("MM/dd/yyyy",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE MM/dd/yyyy",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance(
					"EEEE MM/dd/yyyy", myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("MM/dd HH:mm",
					myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance(
					"EEE MM/dd/yyyy HH:mm", myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance(
					"EEE MM/dd", myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE MM/dd", myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance(
					"EEEE dd.MM.", myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("dd.MM.",
					myLocale);
			dayHeaders = null;
			return;
		} else if ("4".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("HH:mm",
					myLocale);
			dateFormat = FastDateFormat.getInstance("yyyy-MM-dd",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE yyyy-MM-dd",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance(
					"EEEE yyyy-MM-dd", myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("MM-dd HH:mm",
					myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance(
					"EEE yyyy-MM-dd HH:mm", myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance(
					"EEE MM-dd", myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE MM-dd", myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance(
					"EEEE MM-dd", myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("MM-dd",
					myLocale);
			dayHeaders = null;
			return;
		} else if ("5".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("hh:mm a",
					myLocale);
			dateFormat = FastDateFormat.getInstance("yyyy-MM-dd",
					myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("MM-dd hh:mm a",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE yyyy-MM-dd",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance(
					"EEEE yyyy-MM-dd", myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance(
					"EEE yyyy-MM-dd hh:mm a", myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance(
					"EEE MM-dd", myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE MM-dd", myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance(
					"EEEE MM-dd", myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("MM-dd",
					myLocale);
			dayHeaders = null;
			return;
		} else if ("6".equals(myTimeFormate)) {
			localTimeFormat = FastDateFormat.getInstance("HH:mm",
					myLocale);
			dateFormat = FastDateFormat.getInstance("dd/MM/yyyy",
					myLocale);
			dateWeekdayFormat = FastDateFormat.getInstance("EEE dd/MM/yyyy",
					myLocale);
			longDateWeekdayFormat = FastDateFormat.getInstance(
					"EEEE dd/MM/yyyy", myLocale);
			shortDateTimeFormat = FastDateFormat.getInstance("dd/MM HH:mm",
					myLocale);
			dateTimeWeekdayFormat = FastDateFormat.getInstance(
					"EEE dd/MM/yyyy HH:mm", myLocale);
			shortWeekdayDateFormat = FastDateFormat.getInstance(
					"EEE dd/MM", myLocale);
			shortWeekdayFormat = FastDateFormat.getInstance("EE dd/MM", myLocale);
			longWeekdayDateFormat = FastDateFormat.getInstance(
					"EEEE dd/MM", myLocale);
			weekdayFormat = FastDateFormat.getInstance("EEE", myLocale);
			dayMonthFormat = FastDateFormat.getInstance("dd/MM.",
					myLocale);
			dayHeaders = null;
		}
	}

	/**
	 * Returns the event running now on the service, skipping rows with no title or with the title
	 * eventsTitle. If no other row qualifies, a placeholder carries the reference, serviceTitle
	 * and the no_details string. If an exception occurs, the result is null.
	 */
	public final EpgEvent getNowPlayingEvent(String serviceReference,
					String serviceTitle, String eventsTitle) {
		try {
			String now = endTimeFormat.format(new Date());

			// The reference is sanitized and quoted directly, and rows without a start also
			// qualify. Grouping by eventid collapses the per-bouquet copies, and the rows are
			// ordered by _id.
			String programQuery = "serviceref IN" + " (\"" +
					sanitizeServiceRef(serviceReference) + "\") AND ((start <= \"" + now + "\"" + " AND end > \"" + now
					+ "\") OR start IS NULL)";

			Cursor matchingEvents = this.database.query(DatabaseSetup.TABLE_EVENTS, null,
					programQuery, null, DatabaseSetup.KEY_EPG_EVENT_ID, null,
					DatabaseSetup.KEY_ID);

			try {
				if (matchingEvents.getCount() > 0) {
					matchingEvents.moveToFirst();
					String matchingTitle = matchingEvents.getString(matchingEvents
							.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_TITLE));
					// Skip events without title or with the given title
					while (matchingTitle == null || matchingTitle.equals(eventsTitle)) {

						// Advances until a row with a non-null title different from eventsTitle
						// appears or the rows run out; if the first row already qualifies, the
						// loop is never entered.
						matchingEvents.moveToNext();
						if (!matchingEvents.isAfterLast()) {
							matchingTitle = matchingEvents
									.getString(matchingEvents
											.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_TITLE));

							if (matchingTitle != null
									&& !matchingTitle.equals(eventsTitle)) {
								break;
							}
						} else {
							break;
						}
					}
					// The cursor is past the last row here only when every row was skipped.
					if (!matchingEvents.isAfterLast()) {
						EpgEvent tmpEvent = new EpgEvent();
						tmpEvent.genre = matchingEvents
								.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_CURRENTTIME));
						tmpEvent.setName(matchingEvents
								.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_TITLE)));
						tmpEvent.setShortText(matchingEvents
								.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION)));
						tmpEvent.setLongText(matchingEvents
								.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION)));
						tmpEvent.eventId = matchingEvents
								.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_EVENT_ID));

						EpgEvent nextEvent = new EpgEvent();
						nextEvent
								.setName(matchingEvents.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_NEXT_EVENT_TITLE)));
						tmpEvent.linked = nextEvent;

						tmpEvent
								.setServiceName(matchingEvents.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_SERVICENAME)));

						tmpEvent
								.setServiceRef(matchingEvents.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_SERVICE_REF)));

						// description receives the bouquet column.
						tmpEvent
						.description = matchingEvents.getString(matchingEvents
										.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_BOUQUET));

						try {
							tmpEvent.setStartTime(parseDateTime(matchingEvents
									.getString(matchingEvents
											.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_STARTTIME))));
						} catch (ParseException e) {
						}
						tmpEvent
								.setDurationMinutes(matchingEvents
										.getString(matchingEvents
												.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_DURATION)));

						return tmpEvent;
					}
				}

				EpgManager.logDebug("No event found for query: "
						+ programQuery);
				EpgEvent tmpEvent = new EpgEvent();
				tmpEvent.setServiceRef(serviceReference);
				tmpEvent.setServiceName(serviceTitle);
				tmpEvent.setName(context.getString(R.string.no_details));
				return tmpEvent;
			} finally {
				if (matchingEvents != null)
					matchingEvents.close();
			}
		} catch (Exception e) {
			EpgManager.logError("Exception in getNowPlayingServiceEvent",
					e);
		}
		return null;
	}

	public final EpgEvent getNowPlayingEventInfo(String serviceReference,
											String serviceTitle, String eventsTitle) {
		// Returns the same result as getNowPlayingEvent.
		return getNowPlayingEvent(serviceReference, serviceTitle, eventsTitle);
	}

	/**
	 * Returns the first recording with exactly this title, by time order, as an EpgEvent. If none
	 * exists, a bare event carrying only the title is returned, never null.
	 */
	public final EpgEvent getMovieByTitle(String title) {

		String programQuery = DatabaseSetup.KEY_MOVIE_TITLE + " = " + "\""
				+ escapeQuotes(title) + "\"";

		Cursor matchingEvents = this.database.query(DatabaseSetup.TABLE_MOVIES, null,
				programQuery, null, null, null,
				DatabaseSetup.KEY_MOVIE_TITLE + ","
						+ DatabaseSetup.KEY_MOVIE_TIME);
		try {
			if (matchingEvents.getCount() > 0) {
				matchingEvents.moveToFirst();
				EpgEvent tmpEvent = new EpgEvent();
				try {
					tmpEvent.setStartTime(parseDateTime(matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_TIME))));
				} catch (ParseException e) {
				}

				tmpEvent
						.setName(matchingEvents.getString(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_TITLE)));
				tmpEvent
						.setShortText(matchingEvents.getString(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_DESCRIPTION)));
				tmpEvent
						.setLongText(matchingEvents.getString(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_DESCRIPTIONEXT)));
				tmpEvent.linked = null;
				tmpEvent
						.setServiceName(matchingEvents.getString(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_SERVICENAME)));
				tmpEvent
						.setServiceRef(matchingEvents.getString(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_SERVICEREF)));
				tmpEvent
						.setDurationSeconds(matchingEvents.getInt(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_LENGTH)));
				tmpEvent
						.setPath(matchingEvents.getString(matchingEvents
								.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_LOCATION)));

				// thumbnail receives the file path, poster the servicereffile column and recordId
				// the size column; searchMovies compares thumbnail against file when this event is
				// passed as caller.
				tmpEvent.thumbnail = matchingEvents.getString(matchingEvents
						.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_FILE));

				tmpEvent.poster = matchingEvents.getString(matchingEvents
						.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_SERVICEREF_FILEPATH));
				tmpEvent.recordId = matchingEvents.getLong(matchingEvents
						.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_SIZE));

				return tmpEvent;
			}

			EpgEvent tmpEvent = new EpgEvent();
			tmpEvent.setServiceRef(null);
			tmpEvent.setServiceName(null);
			tmpEvent.setName(title);
			return tmpEvent;
		} finally {
			if(matchingEvents != null)
				matchingEvents.close();
		}
	}

	/**
	 * Returns the current profile's enabled timers that are recording now, meaning started by the
	 * end of the current minute and ending after it, as starred events ordered by start. With
	 * none, the list holds one starred placeholder with null names, so it is never empty.
	 */
	public final List<EpgEvent> getActiveTimers() {
		List<EpgEvent> result = new ArrayList<EpgEvent>();

		String now = endTimeFormat.format(new Date());

		String whereClause = DatabaseSetup.KEY_TIMER_DISABLED
				+ " = 0 " + " AND " + DatabaseSetup.KEY_TIMER_END + " > \""
				+ now + "\"" + " AND " + DatabaseSetup.KEY_TIMER_START + " <= \"" + now + "\"";

		if (PreferenceProfiles.getInstance(context).getOtherProfileId() == 0)
			whereClause += " AND " + DatabaseSetup.KEY_PID
					+ " IS NULL";
		else
			whereClause += " AND " + DatabaseSetup.KEY_PID + " = "
					+ PreferenceProfiles.getInstance(context).getOtherProfileId();

		Cursor matchingEvents = this.database.query(DatabaseSetup.TABLE_TIMER, null,
				whereClause, null, null, null, DatabaseSetup.KEY_TIMER_START);
		try {
			if (matchingEvents.getCount() > 0) {
				matchingEvents.moveToFirst();
				EpgEvent tmpEvent;

				while (!matchingEvents.isAfterLast()) {
					tmpEvent = new EpgEvent();
					tmpEvent.starred = true;
					tmpEvent
							.setName(matchingEvents.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_TITLE)));
					tmpEvent
							.setShortText(matchingEvents.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_SHORTDESCRIPTION)));
					tmpEvent
							.setLongText(matchingEvents.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_EXTENDEDDESCRIPTION)));
					tmpEvent.linked = null;
					tmpEvent
							.setServiceName(matchingEvents.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_SERVICENAME)));
					tmpEvent
							.setServiceRef(matchingEvents.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_SERVICE_REF)));
					try {
						tmpEvent
								.setStartTime(parseDateTime(matchingEvents
										.getString(matchingEvents
												.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_STARTTIME))));
					} catch (ParseException e) {
					}
					tmpEvent
							.setDurationMinutes(matchingEvents
									.getString(matchingEvents
											.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_DURATION)));
					tmpEvent
							.setPath(matchingEvents.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_LOCATION)));
					tmpEvent.summary = matchingEvents.getString(matchingEvents
							.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_TAGS));
					// eventId and flags both receive the eit column, which saveTimers fills from
					// TimerEntry.serviceRef.
					tmpEvent.eventId = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_EIT));

					tmpEvent.flags = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_EIT));
					tmpEvent.liveFlag = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_JUSTPLAY));
					tmpEvent.ownerId = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_ALWAYSZAP));
					tmpEvent.recordType = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_AFTEREVENT));
					tmpEvent.sequence = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_REPEATED));
					tmpEvent.recordingFlag = matchingEvents
							.getString(matchingEvents
									.getColumnIndexOrThrow(DatabaseSetup.KEY_TIMER_DISABLED));

					result.add(tmpEvent);
					matchingEvents.moveToNext();
				}
			} else {
				EpgEvent tmpEvent = new EpgEvent();
				tmpEvent.starred = true;
				tmpEvent.setServiceRef(null);
				tmpEvent.setServiceName(null);
				tmpEvent.setName((String) null);
				result.add(tmpEvent);
			}
		} finally {
			if(matchingEvents != null)
				matchingEvents.close();
		}

		return result;
	}

	/**
	 * Returns the current profile's autotimers ordered by title.
	 */
	public final Cursor getAutotimersCursor() {
		String whereClause = null;

		if (PreferenceProfiles.getInstance(context).getOtherProfileId() != 0)
			whereClause = DatabaseSetup.KEY_PID + " = "
					+ PreferenceProfiles.getInstance(context).getOtherProfileId();
		else
			whereClause = DatabaseSetup.KEY_PID + " IS NULL";

		return database.query(DatabaseSetup.TABLE_AUTOTIMER, null,
				whereClause, null, null, null, DatabaseSetup.KEY_AUTOTIMER_TITLE);
	}

	/**
	 * Replaces all tags with the given labels, removing double quotes from each name.
	 */
	public final void saveTags(List<Label> tags) {
		database.beginTransactionNonExclusive();

		database.delete(DatabaseSetup.TABLE_TAGS, null, null);

		Date timestamp = new Date();

		List<ContentValues> tagValues = new ArrayList<ContentValues>();
		for (Label tag : tags) {
			String tagName = tag.value;
			tagName = tagName.replace("\"", "");
			ContentValues values = new ContentValues();
			values.put(DatabaseSetup.KEY_TIMESTAMP, dateTimeFormat.format(timestamp));
			values.put(DatabaseSetup.KEY_TAG_NAME, tagName);
			tagValues.add(values);
		}

		for (ContentValues value : tagValues) {
			database.insert(DatabaseSetup.TABLE_TAGS, null, value);
		}

		database.setTransactionSuccessful();

		database.endTransaction();
	}

	/**
	 * Enables or disables the given paths, each with a trailing slash added, in every profile; an
	 * empty list does nothing.
	 */
	public final void setLocationsEnabled(List<String> locations, boolean enabled) {
		String locationsList = "";
		if (locations.size() > 0) {
			for (String s : locations) {
				if (s != null && !s.endsWith("/"))
					s += "/";
				if (locationsList.length() == 0)
					locationsList = "\"" + escapeQuotes(s)
							+ "\"";
				else
					locationsList += ",\""
							+ escapeQuotes(s) + "\"";
			}

			String whereClause = DatabaseSetup.KEY_LOCATION_TITLE + " IN ("
					+ locationsList + ")";

			ContentValues values = new ContentValues();

			if (enabled)
				values.put(DatabaseSetup.KEY_LOCATION_ENABLED, 1);
			else
				values.put(DatabaseSetup.KEY_LOCATION_ENABLED, 0);

			database.beginTransactionNonExclusive();
			database.update(DatabaseSetup.TABLE_LOCATIONS, values,
					whereClause, null);
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * Returns, for each service, its earliest event that starts at or after starttime and ends
	 * before endtime, joined back to the full view row and ordered by start. Unless
	 * check_soon_all_bqs is set, only the given bouquet's services take part.
	 */
	public final Cursor getSoonEventsCursor(Date starttime,
											Date endtime, Bouquet bouquet) {

		int bouquetId = 0;

		// The position is counted in the full list from getBouquets(), not the limited list the
		// overview uses, and bouquet must be non-null.
		for (Bouquet b : EpgManager.getInstance(context).getBouquets()) {
			if (bouquet.reference.equals(b.reference))
				break;
			else
				bouquetId++;
		}
		boolean allBouquets = PreferenceProfiles.getInstance().getBoolean("check_soon_all_bqs",
				false);

		String start = dateTimeFormat.format(starttime);
		String end = dateTimeFormat.format(endtime);

		StringBuilder whereclause = new StringBuilder();
		whereclause.append("(");
		whereclause.append(DatabaseSetup.KEY_EPG_STARTTIME);
		whereclause.append(" >= \"");
		whereclause.append(start);
		whereclause.append("\" AND ");
		whereclause.append(DatabaseSetup.KEY_EPG_ENDTIME);
		whereclause.append(" < ");
		whereclause.append("\"");
		whereclause.append(end);
		whereclause.append("\")");

		if (!allBouquets) {
			whereclause.append(" AND ");
			whereclause.append(DatabaseSetup.KEY_EPG_BOUQUET_ID);
			whereclause.append("=\"");
			whereclause.append(bouquetId);
			whereclause.append("\"");
		}

		String clause = whereclause.toString();
		String innerClause = whereclause.toString();

		// The inner query relies on SQLite taking a bare column next to MIN() from the row that
		// holds the minimum, so each service contributes the eventid of its first event. The outer
		// GROUP BY collapses the per-bouquet copies of that event.
		return database
				.rawQuery(
						"SELECT * FROM view_events_overview v INNER JOIN ( SELECT MIN(start) AS mindate, "
								+ DatabaseSetup.KEY_EPG_EVENT_ID
								+ " FROM view_events_overview "
								+ " WHERE "
								+ innerClause
								+ " GROUP BY " +
								DatabaseSetup.KEY_EPG_SERVICE_REF
								+ ") j ON v."
								+ DatabaseSetup.KEY_EPG_EVENT_ID
								+ " = j."
								+ DatabaseSetup.KEY_EPG_EVENT_ID
								+ " WHERE "
								+ clause
								+ " GROUP BY v."
								+ DatabaseSetup.KEY_EPG_EVENT_ID
								+ " ORDER BY v."
								+ DatabaseSetup.KEY_EPG_STARTTIME
								+ " ASC," + DatabaseSetup.KEY_ID, null);
	}


	/**
	 * Points the stored movie at newLocation, keeps the file name, and returns the new path;
	 * "/hdd/a/x.ts" moved to "/hdd/b" becomes "/hdd/b/x.ts". pid is reset to 0 and pid2 is left
	 * unchanged.
	 */
	public final String moveMovie(String oldPath, String newLocation) {
		database.beginTransactionNonExclusive();

		ContentValues values = new ContentValues();
		String oldFile = oldPath.substring(oldPath.lastIndexOf("/") + 1);

		if (!newLocation.endsWith("/"))
			newLocation += "/";

		values.put(DatabaseSetup.KEY_MOVIE_FILE, newLocation + oldFile);
		values.put(DatabaseSetup.KEY_MOVIE_LOCATION, newLocation);
		values.put(DatabaseSetup.KEY_PID, 0);
		database.update(DatabaseSetup.TABLE_MOVIES, values,
				DatabaseSetup.KEY_MOVIE_FILE + " = \""
						+ escapeQuotes(oldPath) + "\"", null);

		database.setTransactionSuccessful();
		database.endTransaction();

		return newLocation + oldFile;
	}

	/**
	 * start must be text in the stored format and is compared exactly. The result's eventId is the
	 * row _id, not the eventid column. Returns null when no row matches.
	 */
	public final EpgEvent getEventByStart(String ref, String start) {
		String query = DatabaseSetup.KEY_EPG_SERVICE_REF + " = \""
				+ sanitizeServiceRef(ref) + "\"" + " AND "
				+ DatabaseSetup.KEY_EPG_STARTTIME + " = " + "\"" + start + "\"";

		Cursor matches = database.query(DatabaseSetup.TABLE_EVENTS,
				null, query, null, null, null, null);
		try {
			matches.moveToFirst();
			if (matches.isAfterLast()) {
				return null;
			}

			EpgEvent epgData = new EpgEvent();
			epgData.genre = matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_CURRENTTIME));
			epgData.setName(matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_TITLE)));
			epgData.setShortText(matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION)));
			epgData.setLongText(matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION)));
			epgData.eventId = matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_ID));
			epgData.linked = null;
			epgData.setServiceName(matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_SERVICENAME)));
			epgData.setServiceRef(matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_SERVICE_REF)));
			try {
				epgData.setStartTime(parseDateTime(matches.getString(matches
						.getColumnIndex(DatabaseSetup.KEY_EPG_STARTTIME))));
			} catch (ParseException e) {
			}
			epgData.setDurationMinutes(matches.getString(matches
					.getColumnIndex(DatabaseSetup.KEY_EPG_DURATION)));
			return epgData;
		} finally {
			if(matches != null)
				matches.close();
		}
	}

	// ////////////////// DB UPDATE ////////////////////

	public final void updateEventMovieFlags(String serviceRef, String title) {

		// Recomputes events.movie: first the flag is cleared, then it is set to 1 wherever a
		// recording with the same title exists. A non-empty serviceRef limits both steps to that
		// service; otherwise a non-null title limits them to that title; otherwise all events are
		// recomputed. Both statements share one transaction, and a failing statement is logged
		// while the other still commits.
		EpgManager.logDebug("DB Update EPG Movie - Start");

		StringBuilder set = new StringBuilder();
		set.append("UPDATE ");
		set.append(DatabaseSetup.TABLE_EVENTS);
		set.append(" SET ");
		set.append(DatabaseSetup.KEY_EPG_MOVIE);
		set.append(" = NULL ");

		if (serviceRef != null && serviceRef.length() > 0) {
			set.append(" WHERE ");
			set.append(DatabaseSetup.TABLE_EVENTS);
			set.append(".");
			set.append(DatabaseSetup.KEY_EPG_MOVIE);
			set.append(" IS NOT NULL ");
			set.append(" AND ");
			set.append(DatabaseSetup.KEY_EPG_SERVICE_REF);
			set.append(" = \"");
			set.append(sanitizeServiceRef(serviceRef));
			set.append("\"");
		} else if (title != null) {
			set.append(" WHERE ");
			set.append(DatabaseSetup.TABLE_EVENTS);
			set.append(".");
			set.append(DatabaseSetup.KEY_EPG_MOVIE);
			set.append(" IS NOT NULL ");
			set.append(" AND ");
			set.append(DatabaseSetup.KEY_EPG_TITLE);
			set.append(" = \"");
			set.append(escapeQuotes(title));
			set.append("\"");
		} else {
			set.append(" WHERE ");
			set.append(DatabaseSetup.TABLE_EVENTS);
			set.append(".");
			set.append(DatabaseSetup.KEY_EPG_MOVIE);
			set.append(" IS NOT NULL ");
		}

		database.beginTransactionNonExclusive();
		try {
			database.execSQL(set.toString());
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		StringBuilder update = new StringBuilder();
		update.append("UPDATE ");
		update.append(DatabaseSetup.TABLE_EVENTS);
		update.append(" SET ");
		update.append(DatabaseSetup.KEY_EPG_MOVIE);
		update.append(" = 1 ");

		update.append("WHERE ");

		if (serviceRef != null && serviceRef.length() > 0) {
			update.append(DatabaseSetup.KEY_EPG_SERVICE_REF);
			update.append(" = \"");
			update.append(sanitizeServiceRef(serviceRef));
			update.append("\" AND ");
		} else if (title != null) {
			update.append(DatabaseSetup.KEY_EPG_TITLE);
			update.append(" = \"");
			update.append(escapeQuotes(title));
			update.append("\" AND ");
		}

		// This correlated subquery sets the flag when any movies row has exactly the event's
		// title; both sides are qualified because both tables have a title column.
		update.append("EXISTS (");
		update.append("SELECT * FROM ");
		update.append(DatabaseSetup.TABLE_MOVIES);
		update.append(" WHERE ");
		update.append(DatabaseSetup.TABLE_EVENTS);
		update.append(".");
		update.append(DatabaseSetup.KEY_EPG_TITLE);
		update.append(" = ");
		update.append(DatabaseSetup.TABLE_MOVIES);
		update.append(".");
		update.append(DatabaseSetup.KEY_EPG_TITLE);
		update.append(")");

		try {
			database.execSQL(update.toString());
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		database.setTransactionSuccessful();
		database.endTransaction();

		EpgManager.logDebug("DB Update EPG Movie - End");
	}

	public final void updateTimerMovieFlags() {

		// Recomputes the movie flag of all timers in the same way, by comparing timer titles with
		// recording titles.
		EpgManager.logDebug("DB Update TIMER Movie - Start");

		StringBuilder set = new StringBuilder();
		set.append("UPDATE ");
		set.append(DatabaseSetup.TABLE_TIMER);
		set.append(" SET ");
		set.append(DatabaseSetup.KEY_TIMER_MOVIE);
		set.append(" = NULL ");

		set.append(" WHERE ");
		set.append(DatabaseSetup.TABLE_TIMER);
		set.append(".");
		set.append(DatabaseSetup.KEY_TIMER_MOVIE);
		set.append(" IS NOT NULL ");

		database.beginTransactionNonExclusive();
		try {
			database.execSQL(set.toString());
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		StringBuilder update = new StringBuilder();
		update.append("UPDATE ");
		update.append(DatabaseSetup.TABLE_TIMER);
		update.append(" SET ");
		update.append(DatabaseSetup.KEY_TIMER_MOVIE);
		update.append(" = 1 ");
		update.append("WHERE EXISTS (");
		update.append("SELECT * FROM ");
		update.append(DatabaseSetup.TABLE_MOVIES);
		update.append(" WHERE ");
		update.append(DatabaseSetup.TABLE_TIMER);
		update.append(".");
		update.append(DatabaseSetup.KEY_TIMER_TITLE);
		update.append(" = ");
		update.append(DatabaseSetup.TABLE_MOVIES);
		update.append(".");
		update.append(DatabaseSetup.KEY_MOVIE_TITLE);
		update.append(")");

		try {
			database.execSQL(update.toString());
		} catch (Exception e) {
			EpgManager.logDebug(e.getMessage());
		}

		database.setTransactionSuccessful();
		database.endTransaction();

		EpgManager.logDebug("DB Update TIMER Movie - End");
	}

	/**
	 * Returns the current profile's saved search requests ordered by title.
	 */
	public final Cursor getSearchRequestsCursor() {
		String whereClause = null;

		if (PreferenceProfiles.getInstance(context).getOtherProfileId() != 0)
			whereClause = DatabaseSetup.KEY_PID + " = "
					+ PreferenceProfiles.getInstance(context).getOtherProfileId();
		else
			whereClause = DatabaseSetup.KEY_PID + " IS NULL";

		return database.query(DatabaseSetup.TABLE_SEARCHREQUESTS, null,
				whereClause, null, null, null,
				DatabaseSetup.KEY_SEARCHREQ_TITLE);

	}

	/**
	 * Runs buildSearchWhereClause on events, grouped by eventid so that each event appears once
	 * across bouquets. orderBy 0 or an unknown value sorts by start then title, 1 by start then
	 * title descending, 2 and 3 by title, and 4 and 5 by service name then title. A null request
	 * returns null.
	 */
	public final Cursor getSearchEventsCursor(SearchRequest param,
											  int orderBy, boolean hideAutotimerItems) {

		if (param == null)
			return null;

		String sorting = DatabaseSetup.KEY_EPG_STARTTIME + ","
				+ DatabaseSetup.KEY_EPG_TITLE;
		if (orderBy == 1)
			sorting = DatabaseSetup.KEY_EPG_STARTTIME + ","
					+ DatabaseSetup.KEY_EPG_TITLE
					+ " DESC";
		else if (orderBy == 2)
			sorting = DatabaseSetup.KEY_EPG_TITLE;
		else if (orderBy == 3)
			sorting = DatabaseSetup.KEY_EPG_TITLE + " DESC";
		else if (orderBy == 4)
			sorting = DatabaseSetup.KEY_EPG_SERVICENAME + ","
					+ DatabaseSetup.KEY_EPG_TITLE;
		else if (orderBy == 5)
			sorting = DatabaseSetup.KEY_EPG_SERVICENAME
					+ ","
					+ DatabaseSetup.KEY_EPG_TITLE
					+ " DESC";

		String searchWherePart = buildSearchWhereClause(param,
				hideAutotimerItems);

		return database.query(DatabaseSetup.TABLE_EVENTS, null,
				searchWherePart, null,
				DatabaseSetup.KEY_EPG_EVENT_ID, null, sorting);
	}

	/**
	 * Builds the events WHERE text for a search request from the same parts as
	 * buildAutotimerQuery, with these differences: type 3 splits the text at commas and joins the
	 * keywords with OR; fullText adds both description columns as alternatives; the date range
	 * applies only when endTime3 is non-empty; and hideAutotimerItems excludes rows flagged sr.
	 */
	public final String buildSearchWhereClause(SearchRequest param,
										   boolean hideAutotimerItems) {
		StringBuilder sb = new StringBuilder();

		String timerName = param.match;
		timerName = escapeQuotes(timerName);

		if (param.type == 3) {
			// Comma separated keywords
			sb.append("(");
			// Each comma-separated part is searched exactly as written, spaces included.
			String[] keywords = timerName.split(",");
			int matches = 0;
			for (String s : keywords) {
				if (matches > 0)
					sb.append(" OR ");
				sb.append("(");
				if (param.fullText) {
					sb.append("(");
					sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(s));
					sb.append("%\" OR ");
					sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(s));
					sb.append("%\") OR ");
				}
				sb.append(DatabaseSetup.KEY_EPG_TITLE);
				sb.append(" LIKE \"%");
				sb.append(escapeQuotes(s));
				sb.append("%\"");
				sb.append(") ");
				matches++;
			}
			sb.append(") AND ");
		} else {

			sb.append("(");
			if (param.fullText) {
				sb.append("(");
				sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
				sb.append(" LIKE \"%");
				sb.append(escapeQuotes(timerName));
				sb.append("%\" OR ");
				sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
				sb.append(" LIKE \"%");
				sb.append(escapeQuotes(timerName));
				sb.append("%\") OR ");
			}

			// Type 0 means the title contains the text, 1 that it starts with it, and 2 that it
			// equals it.
			if (param.type == 0) {

				sb.append(DatabaseSetup.KEY_EPG_TITLE);
				sb.append(" LIKE \"%");
				sb.append(escapeQuotes(timerName));
				sb.append("%\"");

			} else if (param.type == 1) {

				sb.append(DatabaseSetup.KEY_EPG_TITLE);
				sb.append(" LIKE \"");
				sb.append(escapeQuotes(timerName));
				sb.append("%\"");

			} else if (param.type == 2) {

				sb.append(DatabaseSetup.KEY_EPG_TITLE);
				sb.append(" = \"");
				sb.append(escapeQuotes(timerName));
				sb.append("\"");
			}
			sb.append(") AND ");
		}

		// Only events after now
		sb.append(DatabaseSetup.KEY_EPG_ENDTIME);
		// end >= now keeps running events; the start rule at the end then removes those that began
		// before the current minute ended.
		sb.append(" >= \"" + dateTimeFormat.format(new Date()) + "\"");

		if (param.hasCategory()) {
			try {
				String timeFrom = timeFormat.format(DateUtils.parseDate(
						param.dtFrom, timeFormat.getPattern()));
				String timeTo = timeFormat.format(DateUtils.parseDate(
						param.dtTo, timeFormat.getPattern()));
				// The same wrap-around window as in buildAutotimerQuery: from 22:00 to 02:00
				// excludes only starts strictly between 02:00 and 22:00.
				if (timeFrom.compareTo(timeTo) < 0) {
					sb.append(" AND TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") >= \"");
					sb.append(timeFrom);
					sb.append("\" AND TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") <= \"");
					sb.append(timeTo);
					sb.append("\"");
				} else {
					sb.append(" AND NOT (TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") > \"");
					sb.append(timeTo);
					sb.append("\" AND TIME(");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(") < \"");
					sb.append(timeFrom);
					sb.append("\")");
				}
			} catch (Exception e) {
				EpgManager.logDebug("Time formatting problem TIME: "
						+ e.getMessage() + "Values: " + param.dtFrom
						+ " / " + param.dtTo);
			}
		}

		// getStartDate() and getEndDate() bound the start time only when endTime3 is set.
		if (param.endTime3 != null
				&& param.endTime3.length() > 0) {
			try {

				String dateFrom = dateTimeFormat.format(param.getStartDate());
				sb.append(" AND ");
				sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
				sb.append(" >= \"");
				sb.append(dateFrom);
				sb.append("\"");

				if (param.getEndDate() != null) {
					String dateTo = dateTimeFormat.format(param
							.getEndDate());
					sb.append(" AND ");
					sb.append(DatabaseSetup.KEY_EPG_STARTTIME);
					sb.append(" <= \"");
					sb.append(dateTo);
					sb.append("\"");
				}
			} catch (Exception e) {
				EpgManager.logDebug("Time formatting problem DATE: "
						+ e.getMessage() + "Values: " + param.getEndDate()
						+ " / " + param.getStartDate());
			}
		}

		if (param.serviceRefs.size() > 0) {
			sb.append(" AND ");
			sb.append(DatabaseSetup.KEY_EPG_SERVICE_REF);
			sb.append(" IN (");

			sb.append(quoteAndJoin(param.serviceRefs));
			sb.append(")");
		}

		if (param.bouquets.size() > 0) {
			List<String> bouquetNames = new ArrayList<String>();
			for (String bouquetName : param.bouquets) {
				Bouquet b = EpgManager.getInstance(context).findBouquetByRef(bouquetName);

				if (b != null)
					bouquetNames.add(b.getName());
			}

			if (bouquetNames.size() > 0) {
				sb.append(" AND ");
				sb.append(DatabaseSetup.KEY_EPG_BOUQUET);
				sb.append(" IN (");
				sb.append(quoteAndJoin(bouquetNames));
				sb.append(")");
			}
		}

		// excludeList entries become required conditions joined with AND, with weekday entries
		// joined by OR as a group, as in buildAutotimerQuery.
		if (param.excludeList.size() > 0) {
			sb.append(" AND (");
			int matches = 0;
			List<TimerMatch> daysOfWeek = new ArrayList<TimerMatch>();
			for (TimerMatch match : param.excludeList) {

				// Weekday matches are combined separately with OR
				if (matches > 0 && match.getTypeCode() != 3)
					sb.append(" AND ");

				if (match.getTypeCode() == 0) {
					sb.append(DatabaseSetup.KEY_EPG_TITLE);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
					matches++;
				} else if (match.getTypeCode() == 1) {
					sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
					matches++;
				} else if (match.getTypeCode() == 2) {
					sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
					sb.append(" LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
					matches++;
				} else if (match.getTypeCode() == 3) {
					daysOfWeek.add(match);
				}
			}

			if (daysOfWeek.size() > 0) {
				if (matches > 0)
					sb.append(" AND (");
				int dayMatches = 0;
				for (TimerMatch match : daysOfWeek) {
					if (dayMatches > 0)
						sb.append(" OR ");

					String dayClause = buildWeekdayClause(match.getValue());
					if (dayClause != null && dayClause.trim().length() > 0) {
						sb.append(dayClause);
					} else {
						sb.append("1==1 ");
					}
					dayMatches++;
				}
				if (matches > 0)
					sb.append(")");
			}

			sb.append(" )");
		}

		// includeList entries become negated conditions: none of the listed texts and none of the
		// listed weekdays.
		if (param.includeList.size() > 0) {
			sb.append(" AND (");
			int matches = 0;
			for (TimerMatch match : param.includeList) {
				if (matches > 0)
					sb.append(" AND ");

				if (match.getTypeCode() == 0) {
					sb.append(DatabaseSetup.KEY_EPG_TITLE);
					sb.append(" NOT LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
				} else if (match.getTypeCode() == 1) {
					sb.append(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION);
					sb.append(" NOT LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
				} else if (match.getTypeCode() == 2) {
					sb.append(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION);
					sb.append(" NOT LIKE \"%");
					sb.append(escapeQuotes(match.getValue()));
					sb.append("%\"");
				} else if (match.getTypeCode() == 3) {

					String dayClause = buildWeekdayClause(match.getValue());
					if (dayClause != null && dayClause.trim().length() > 0) {
						sb.append(" NOT ");
						sb.append(dayClause);
					} else {
						sb.append("1==1 ");
					}
				}

				matches++;
			}

			sb.append(" )");
		}

		sb.append(" AND start > \"" + endTimeFormat.format(new Date())
				+ "\" ");

		// sr is NULL for rows that saveEpgEvents did not flag.
		if (hideAutotimerItems) {
			sb.append(" AND " + DatabaseSetup.KEY_EPG_SR + " IS NULL ");
		}

		EpgManager.logDebug("Search request preview SQL: " + sb.toString());
		return sb.toString();
	}

	/**
	 * Stores the search requests for profile pid. Unless keepOldData is set, every stored request
	 * of every profile is deleted first. Title and match pass through escapeQuotes, so a double
	 * quote is stored doubled and a null is stored as an empty string; getSearchRequests returns
	 * the stored text as it is.
	 */
	public final void saveSearchRequests(List<SearchRequest> searchRequests,
										 boolean keepOldData, int pid) {
		database.beginTransactionNonExclusive();
		if (!keepOldData) {
			database.delete(DatabaseSetup.TABLE_SEARCHREQUESTS, null, null);
		}

		List<ContentValues> valueList = new ArrayList<ContentValues>();
		for (SearchRequest searchRequest : searchRequests) {

			ContentValues values = new ContentValues();
			values.put(DatabaseSetup.KEY_TIMESTAMP, dateTimeFormat.format(new Date()));

			values.put(DatabaseSetup.KEY_SEARCHREQ_TITLE, escapeQuotes(searchRequest.title));
			values.put(DatabaseSetup.KEY_SEARCHREQ_TIMERMATCH, escapeQuotes(searchRequest.match));
			values.put(DatabaseSetup.KEY_SEARCHREQ_DATEFROM,
					searchRequest.dtFrom);
			values.put(DatabaseSetup.KEY_SEARCHREQ_DATETO,
					searchRequest.dtTo);
			values.put(DatabaseSetup.KEY_SEARCHREQ_FULLTEXT,
					searchRequest.fullText);
			values.put(DatabaseSetup.KEY_SEARCHREQ_BOUQUETS,
					searchRequest.getExcludeWordsText());
			values.put(DatabaseSetup.KEY_SEARCHREQ_EXCLUDE,
					searchRequest.getExcludeMatchesText());
			values.put(DatabaseSetup.KEY_SEARCHREQ_INCLUDE,
					searchRequest.getIncludeMatchesText());
			values.put(DatabaseSetup.KEY_SEARCHREQ_SEARCHTYPE,
					searchRequest.type);
			values.put(DatabaseSetup.KEY_SEARCHREQ_SERVICES,
					searchRequest.getIncludeWordsText());

			if (pid != 0)
				values.put(DatabaseSetup.KEY_PID, pid);

			if (searchRequest.enabled) {
				values.put(DatabaseSetup.KEY_SEARCHREQ_ENABLED, 1);
			} else {
				values.put(DatabaseSetup.KEY_SEARCHREQ_ENABLED, 0);
			}

			values.put(DatabaseSetup.KEY_SEARCHREQ_LASTBEGIN,
					searchRequest.lastBegin);
			values.put(DatabaseSetup.KEY_SEARCHREQ_ENDTIME,
					searchRequest.endTime3);

			valueList.add(values);
		}
		for (ContentValues value : valueList) {
			database.insert(DatabaseSetup.TABLE_SEARCHREQUESTS, null, value);
		}
		database.setTransactionSuccessful();

		database.endTransaction();
	}

	/**
	 * Reads the current profile's search requests back into objects, where fulltext 1 means true;
	 * the cursor is always closed.
	 */
	public final List<SearchRequest> getSearchRequests() {
		List<SearchRequest> result = new ArrayList<SearchRequest>();

		Cursor cursor = getSearchRequestsCursor();

		try {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				SearchRequest b = new SearchRequest();

				b.title = cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_TITLE));
				b.match = cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_TIMERMATCH));
				b.setExcludeWords(cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_BOUQUETS)));
				b.setIncludeWords(cursor
						.getString(cursor
								.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_SERVICES)));
				b.setExcludeMatches(cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_EXCLUDE)));
				b.setIncludeMatches(cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_INCLUDE)));
				b.setEnabledFromText(cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_ENABLED)));
				b.dtFrom = cursor
						.getString(cursor
								.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_DATEFROM));
				b.dtTo = cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_DATETO));
				b.type = cursor.getInt(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_SEARCHTYPE));
				int fulltext = cursor.getInt(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_FULLTEXT));
				b.fullText = fulltext == 1;
				b.lastBegin = cursor.getString(cursor
						.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_LASTBEGIN));
				b.endTime3 = cursor
						.getString(cursor
								.getColumnIndex(DatabaseSetup.KEY_SEARCHREQ_ENDTIME));

				result.add(b);
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Deletes requests with exactly this title, in every profile.
	 */
	public final void deleteSearchRequest(String title) {
		EpgManager.logDebug("Deleting search request: " + title);

		database.beginTransactionNonExclusive();
		database.delete(DatabaseSetup.TABLE_SEARCHREQUESTS,
				DatabaseSetup.KEY_SEARCHREQ_TITLE + " = \"" + escapeQuotes(title)
						+ "\"", null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Searches the current profile's requests linearly for an exact title, returning null when
	 * none matches.
	 */
	public final SearchRequest findSearchRequest(String title) {
		List<SearchRequest> existingRequests = getSearchRequests();
		for (SearchRequest r : existingRequests) {
			if (r.title.equals(title))
				return r;
		}
		return null;
	}

	/**
	 * Returns the bouquet rows of profile pid ordered by pos.
	 */
	public final Cursor getBouquetsCursor(int pid) {
		String where = null;
		if (pid != 0)
			where = "pid = " + pid;
		else
			where = "pid IS NULL";

		return database.query("bouquets",
				null, where, null, null, null, DatabaseSetup.KEY_BOUQUET_POSITION);
	}

	/**
	 * Number of TV bouquets of the profile: radio bouquets carry the "Radio:" title prefix, so the
	 * radio positions start after this count. -1 when it cannot be read.
	 */
	public final int getTvBouquetCount(int pid) {
		Cursor c = null;
		try {
			if (pid != 0)
				c = database.rawQuery("SELECT COUNT(*) FROM bouquets WHERE pid = ? AND title NOT LIKE ?",
						new String[] { String.valueOf(pid), "Radio:%" });
			else
				c = database.rawQuery("SELECT COUNT(*) FROM bouquets WHERE pid IS NULL AND title NOT LIKE ?",
						new String[] { "Radio:%" });
			// COUNT(*) always yields one row, so -1 only comes from an exception.
			if (c.moveToFirst())
				return c.getInt(0);
		} catch (Exception e) {
			EpgManager.logError("Error counting TV bouquets", e);
		} finally {
			if (c != null)
				c.close();
		}
		return -1;
	}

	/**
	 * Returns the pos of the first bouquet, in pos order, whose isDefault is true after its name
	 * is set, or -1 if there is none.
	 */
	public final int getDefaultBouquetPosition(int pid) {
		Cursor bqCursor = getBouquetsCursor(pid);
		try {
			bqCursor.moveToFirst();

			while (!bqCursor.isAfterLast()) {
				Bouquet b = new Bouquet(EpgManager.getInstance(context)
						.getMaxServices());
				b
						.count = bqCursor.getInt(bqCursor
						.getColumnIndex(DatabaseSetup.KEY_BOUQUET_POSITION));
				b.setName(bqCursor.getString(bqCursor.getColumnIndex(DatabaseSetup.KEY_BOUQUET_TITLE)));
				if (b.isDefault)
					return b.count;

				bqCursor.moveToNext();
			}
		} finally {
			bqCursor.close();
		}
		return -1;
	}

	/**
	 * Returns the services of one bouquet for profile pid in position order; bouquetId is the
	 * bouquet's _id.
	 */
	public final Cursor getServicesCursor(int bouquetId, int pid) {
		String where = null;
		if (pid != 0)
			where = "pid = " + pid;
		else
			where = "pid IS NULL";
		where += " AND " + DatabaseSetup.KEY_SERVICE_BOUQUET_ID + " = "
				+ bouquetId;

		return database.query("services", null,
				where, null, null, null, DatabaseSetup.KEY_SERVICE_POSITION);
	}

	/**
	 * Deletes one service entry from one bouquet of profile pid, matched by its exact reference.
	 */
	public final void deleteService(int bouquetId, String serviceRef, int pid) {
		String where = null;
		if (pid != 0)
			where = "pid = " + pid;
		else
			where = "pid IS NULL";
		where += " AND " + DatabaseSetup.KEY_SERVICE_BOUQUET_ID + " = "
				+ bouquetId;
		where += " AND " + DatabaseSetup.KEY_SERVICE_SERVICEREF + " = "
				+ "\"" + escapeQuotes(serviceRef) + "\"";

		database.beginTransactionNonExclusive();
		database.delete(DatabaseSetup.TABLE_SERVICES, where, null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Replaces the providers and provider services of profile pid. Entries with isHidden set are
	 * providers; all others are provider services, linked to the provider whose reference equals
	 * their displayName. An empty list does nothing.
	 */
	public final void saveProviders(List<Service2> providers, int pid) {
		if (providers.size() > 0) {
			Map<String, Integer> indexLookup = new HashMap<String, Integer>();

			database.beginTransactionNonExclusive();
			String where = null;
			if (pid != 0)
				where = DatabaseSetup.KEY_PID + " = " + pid;
			else
				where = DatabaseSetup.KEY_PID + " IS NULL";

			database.delete(DatabaseSetup.TABLE_PROVIDER, where, null);
			database.delete(DatabaseSetup.TABLE_PROVIDER_SERVICES, where, null);
			database.setTransactionSuccessful();
			database.endTransaction();

			List<ContentValues> valueList = new ArrayList<ContentValues>();
			List<ContentValues> serviceValues = new ArrayList<ContentValues>();

			int counter = 0;
			int index = 0;
			for (Service2 b : providers) {

				// The first pass takes only isHidden entries; the second pass below takes the
				// rest.
				if (!b.isHidden)
					continue;

				ContentValues values = new ContentValues();
				// isLocked is stored in the radio column as 1 or 0.
				values.put(DatabaseSetup.KEY_PROVIDER_TITLE, b.getServiceName().trim());
				values.put(DatabaseSetup.KEY_PROVIDER_REF, b.getServiceRef());
				values.put(DatabaseSetup.KEY_PROVIDER_RADIO, b.isLocked ? 1 : 0);

				if (pid != 0)
					values.put(DatabaseSetup.KEY_PID, pid);

				// Providers sharing a reference share one _id, assigned from 0 in order of first
				// appearance.
				Integer current = indexLookup.get(b.getServiceRef());
				if (current == null) {
					current = index;
					indexLookup.put(b.getServiceRef(), current);
					index++;
				}

				values.put(DatabaseSetup.KEY_ID, current);

				valueList.add(values);

				// batch insert
				counter++;
				// Flushes after every 101 rows; the rest is written after the loop.
				if (counter > 100) {
					counter = 0;
					insertAll(DatabaseSetup.TABLE_PROVIDER, valueList);
					valueList.clear();
				}

			}

			insertAll(DatabaseSetup.TABLE_PROVIDER, valueList);
			valueList.clear();

			counter = 0;
			for (Service2 c : providers) {
				if (c.isHidden)
					continue;

				ContentValues values = new ContentValues();
				values.put(DatabaseSetup.KEY_PROVIDER_TITLE, c.getServiceName());
				values.put(DatabaseSetup.KEY_PROVIDER_REF, c.getServiceRef());
				values.put(DatabaseSetup.KEY_PROVIDER_RADIO, c.isLocked ? 1 : 0);

				if (pid != 0)
					values.put(DatabaseSetup.KEY_PID, pid);

				// A displayName that matches no provider reference leaves prov_id NULL, and
				// view_services lists such rows as services with bqid 1000.
				values.put(DatabaseSetup.KEY_PROVIDER_PROVIDER_ID, indexLookup.get(c.displayName));

				serviceValues.add(values);

				// batch insert
				counter++;
				if (counter > 100) {
					counter = 0;
					insertAll(DatabaseSetup.TABLE_PROVIDER_SERVICES, serviceValues);
					serviceValues.clear();
				}
			}

			insertAll(DatabaseSetup.TABLE_PROVIDER_SERVICES, serviceValues);
		}
	}

	/**
	 * Inserts the rows in one transaction. SQLiteDatabase.insert reports a failed row by returning
	 * -1 instead of throwing, and the finally commits whatever was written.
	 */
	private void insertAll(String tableName, List<ContentValues> items) {
		if (items.size() > 0) {
			database.beginTransactionNonExclusive();
			try {
				for (ContentValues value : items) {
					database.insert(tableName, null, value);
				}
			} finally {
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		}
	}

	/**
	 * Lists providers, or provider services when services is true, of profile pid whose title
	 * starts with searchTerm and whose radio flag matches. With parent, the services whose prov_id
	 * equals parent.eventId are returned, so parent.eventId must hold the provider's _id; without
	 * parent, the services with no provider are returned. Results are ordered by _id.
	 */
	public final Cursor getProviderCursor(boolean services, boolean radio, int pid,
								   String searchTerm, Service2 parent) {

		String where = null;
		if (pid != 0)
			where = DatabaseSetup.KEY_PID + " = " + pid;
		else
			where = DatabaseSetup.KEY_PID + " IS NULL";

		where += " AND " + DatabaseSetup.KEY_PROVIDER_RADIO + " = "
				+ (radio ? 1 : 0);
		where += " AND "
				+ DatabaseSetup.KEY_PROVIDER_TITLE
				+ " LIKE \""
				+ escapeQuotes(searchTerm) + "%\"";

		if (!services)
			return database.query(DatabaseSetup.TABLE_PROVIDER, null,
					where, null, null, null, DatabaseSetup.KEY_ID);
		else {
			if (parent != null) {
				where += " AND " + DatabaseSetup.KEY_PROVIDER_PROVIDER_ID + " = " + parent.eventId;
			} else {
				where += " AND " + DatabaseSetup.KEY_PROVIDER_PROVIDER_ID + " IS NULL ";
			}
			return database.query(
					DatabaseSetup.TABLE_PROVIDER_SERVICES, null, where, null,
					null, null, DatabaseSetup.KEY_ID);
		}
	}

	/**
	 * Moves a bouquet to targetPosition among the bouquets of profile pid and rewrites all their
	 * rows. bouquet.count must be its current position, because it is used as the index to remove.
	 * With A, B, C at 0, 1, 2, moving C (count 2) to 0 gives C, A, B, renumbered 0, 1, 2.
	 */
	public final void moveBouquet(Bouquet bouquet,
								  int targetPosition, int pid) {
		List<Bouquet> bq_m = new ArrayList<Bouquet>();

		Cursor bouquetsCursor = getBouquetsCursor(pid);
		try {
			bouquetsCursor.moveToFirst();

			while (!bouquetsCursor.isAfterLast()) {
				Bouquet b = new Bouquet(EpgManager.getInstance(context)
						.getMaxServices());
				b
						.index = bouquetsCursor.getInt(bouquetsCursor
						.getColumnIndex(DatabaseSetup.KEY_ID));
				b
						.reference = bouquetsCursor.getString(bouquetsCursor
						.getColumnIndex(DatabaseSetup.KEY_BOUQUET_ID));
				b
						.count = bouquetsCursor.getInt(bouquetsCursor
						.getColumnIndex(DatabaseSetup.KEY_BOUQUET_POSITION));
				b
						.setName(bouquetsCursor
								.getString(bouquetsCursor
										.getColumnIndex(DatabaseSetup.KEY_BOUQUET_TITLE)));

				// The caller's object replaces the row read for the same reference, so its name
				// and fields are what gets written.
				if (b.reference.equals(bouquet.reference))
					bq_m.add(bouquet);
				else
					bq_m.add(b);

				bouquetsCursor.moveToNext();
			}
		} finally {
			bouquetsCursor.close();
		}

		int oldPos = bouquet.count;
		// remove(int) removes by index, so count must agree with the bouquet's place in the
		// pos-ordered list.
		bq_m.remove(oldPos);
		bq_m.add(targetPosition, bouquet);

		int index = 0;
		for (Bouquet b : bq_m) {
			b.count = index;
			index++;
		}

		replaceBouquets(bq_m, pid);
	}

	/**
	 * Deletes the profile's bouquet rows and reinserts them. _id keeps each bouquet's index, so
	 * services stay attached through bqid, while pos takes the new order.
	 */
	private void replaceBouquets(List<Bouquet> bouquets, int pid) {
		if (bouquets.size() > 0) {
			database.beginTransactionNonExclusive();

			String where = null;
			if (pid != 0)
				where = DatabaseSetup.KEY_PID + " = " + pid;
			else
				where = DatabaseSetup.KEY_PID + " IS NULL";

			database.delete(DatabaseSetup.TABLE_BOUQUETS, where, null);

			List<ContentValues> valueList = new ArrayList<ContentValues>();

			for (Bouquet b : bouquets) {
				ContentValues values = new ContentValues();

				values.put(DatabaseSetup.KEY_ID, b.index);
				values.put(DatabaseSetup.KEY_BOUQUET_POSITION, b.count);
				values.put(DatabaseSetup.KEY_BOUQUET_ID, b.reference);
				values.put(DatabaseSetup.KEY_BOUQUET_TITLE, b.getName());

				if (pid != 0)
					values.put(DatabaseSetup.KEY_PID, pid);

				valueList.add(values);
			}

			for (ContentValues value : valueList) {
				database.insert(DatabaseSetup.TABLE_BOUQUETS, null, value);
			}

			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * Moves a service to targetPosition within targetBouquet and rewrites that bouquet's service
	 * rows; service.channelNumber must be the service's current position in that bouquet.
	 */
	public final void moveService(Service2 service,
								  Bouquet targetBouquet, int targetPosition, int pid) {
		List<Service2> s_list = new ArrayList<Service2>();

		Cursor servicesCursor = getServicesCursor(targetBouquet.index, pid);
		try {
			servicesCursor.moveToFirst();

			while (!servicesCursor.isAfterLast()) {
				Service2 s = new Service2();
				s
						.setServiceName(servicesCursor.getString(servicesCursor
								.getColumnIndex(DatabaseSetup.KEY_SERVICE_NAME)));
				s
						.channelNumber = servicesCursor.getInt(servicesCursor
						.getColumnIndex(DatabaseSetup.KEY_SERVICE_POSITION));
				s.bouquetIndex = servicesCursor.getInt(servicesCursor
						.getColumnIndex(DatabaseSetup.KEY_SERVICE_BOUQUET_ID));
				s
						.provider = servicesCursor.getString(servicesCursor
						.getColumnIndex(DatabaseSetup.KEY_SERVICE_BOUQUET));
				s
						.setServiceRef(servicesCursor.getString(servicesCursor
								.getColumnIndex(DatabaseSetup.KEY_SERVICE_SERVICEREF)));
				s
						.displayName = servicesCursor.getString(servicesCursor
						.getColumnIndex(DatabaseSetup.KEY_ALTSERVICE_SERVICEREF));

				if (service.getServiceRef().equals(s.getServiceRef())) {
					// The moved service gets the target bouquet's name in provider, which
					// replaceServices writes into the bouquet column.
					service.provider = targetBouquet.getName();
					service.setServiceName(service.getServiceName());
					s_list.add(service);
				} else {
					s_list.add(s);
				}
				servicesCursor.moveToNext();
			}
		} finally {
			servicesCursor.close();
		}

		int oldPos = service.channelNumber;
		// Removal by index, as in moveBouquet; positions are then renumbered from 0.
		s_list.remove(oldPos);
		s_list.add(targetPosition, service);

		int index = 0;
		for (Service2 s : s_list) {
			s.channelNumber = index;
			index++;
		}

		replaceServices(s_list, targetBouquet.index, pid);
	}

	/**
	 * Deletes the bouquet's service rows for profile pid and reinserts them in list order, taking
	 * each position from channelNumber.
	 */
	private void replaceServices(List<Service2> services,
								 int bouquetId, int pid) {
		if (services.size() > 0) {

			database.beginTransactionNonExclusive();

			String where = null;
			if (pid != 0)
				where = DatabaseSetup.KEY_PID + " = " + pid;
			else
				where = DatabaseSetup.KEY_PID + " IS NULL";
			where += " AND " + DatabaseSetup.KEY_SERVICE_BOUQUET_ID + " = "
					+ bouquetId;
			database.delete(DatabaseSetup.TABLE_SERVICES, where, null);

			List<ContentValues> valueList = new ArrayList<ContentValues>();

			for (Service2 s : services) {
				ContentValues values = new ContentValues();

				values.put(DatabaseSetup.KEY_SERVICE_BOUQUET_ID, bouquetId);
				values.put(DatabaseSetup.KEY_SERVICE_POSITION, s.channelNumber);
				values.put(DatabaseSetup.KEY_ALTSERVICE_SERVICEREF, s.displayName);
				values.put(DatabaseSetup.KEY_SERVICE_NAME, s.getServiceName());
				values.put(DatabaseSetup.KEY_SERVICE_BOUQUET, s.provider);
				values.put(DatabaseSetup.KEY_SERVICE_SERVICEREF, s.getServiceRef());

				if (pid != 0)
					values.put(DatabaseSetup.KEY_PID, pid);

				valueList.add(values);
			}

			for (ContentValues value : valueList) {
				database.insert(DatabaseSetup.TABLE_SERVICES, null, value);
			}

			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * Renames the bouquet with the given reference for profile pid.
	 */
	public final void renameBouquet(String bouquetId, String newName, int pid) {
		String where = null;
		if (pid != 0)
			where = DatabaseSetup.KEY_PID + " = " + pid;
		else
			where = DatabaseSetup.KEY_PID + " IS NULL";
		where += " AND " + DatabaseSetup.KEY_BOUQUET_ID + " = "
				+ "\"" + escapeQuotes(bouquetId) + "\"";

		ContentValues values = new ContentValues();
		values.put(DatabaseSetup.KEY_BOUQUET_TITLE, newName);

		database.beginTransactionNonExclusive();
		database.update(DatabaseSetup.TABLE_BOUQUETS, values, where,
				null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Renames one service entry inside one bouquet of profile pid.
	 */
	public final void updateServiceName(String serviceRef,
										int bouquetId, String newName, int pid) {
		String where = null;
		if (pid != 0)
			where = DatabaseSetup.KEY_PID + " = " + pid;
		else
			where = DatabaseSetup.KEY_PID + " IS NULL";
		where += " AND " + DatabaseSetup.KEY_SERVICE_BOUQUET_ID + " = "
				+ bouquetId;
		where += " AND " + DatabaseSetup.KEY_SERVICE_SERVICEREF + " = "
				+ "\"" + escapeQuotes(serviceRef) + "\"";

		ContentValues values = new ContentValues();
		values.put(DatabaseSetup.KEY_SERVICE_NAME, newName);

		database.beginTransactionNonExclusive();
		database.update(DatabaseSetup.TABLE_SERVICES, values, where, null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Replaces the now/next events of one bouquet with items. With epgInDvrs, only the bouquet's
	 * rows marked pid 999 are deleted and the new rows get pid 999; saveEpgEvents leaves those
	 * rows alone and the Android TV timeline hides them. A title of "none", in any case, is
	 * replaced by defaultTitle for both the event and its follow-up. An empty list does nothing.
	 */
	public final void saveNowEvents(List<EpgEvent> items,
									Bouquet bouquet, String defaultTitle, boolean epgInDvrs) {

		if (items.size() > 0) {

			EpgManager
					.logDebug("saveEventsNowToDatabase " + items.size()
							+ " for bq " + bouquet.getName());

			String bqName = bouquet.getName();

			// The bouquet name is cleaned like a reference, which drops double quotes for this
			// comparison, while inserted rows keep the plain name.
			String whereClause = DatabaseSetup.KEY_EPG_BOUQUET + "=\""
					+ sanitizeServiceRef(bqName) + "\"";

			if(epgInDvrs){
				// The condition follows the closing quote of the name directly, and SQLite accepts
				// it without a separating space.
				whereClause += "AND " + DatabaseSetup.KEY_PID + " = " + 999;
			}

			database.beginTransactionNonExclusive();

			try {
				EpgManager.logDebug("saveEventsNowToDatabase deleted "
						+ database.delete(DatabaseSetup.TABLE_EVENTS,
						whereClause, null));
			} catch (Exception e) {
				EpgManager.logDebug(e.getMessage());
			}

			Date timestamp = new Date();

			List<ContentValues> valueList = new ArrayList<ContentValues>();

			for (int i = 0; i < items.size(); i++) {
				EpgEvent epgdata = items.get(i);
				ContentValues values = new ContentValues();
				if(epgInDvrs){
					values.put(DatabaseSetup.KEY_PID, 999);
				}
				values.put(DatabaseSetup.KEY_TIMESTAMP, dateTimeFormat.format(timestamp));
				values.put(DatabaseSetup.KEY_EPG_EVENT_ID, epgdata.eventId);
				if (epgdata.startTime != null)
					values.put(DatabaseSetup.KEY_EPG_STARTTIME,
							dateTimeFormat.format(epgdata.startTime));
				if (epgdata.endTime != null)
					values.put(DatabaseSetup.KEY_EPG_ENDTIME,
							dateTimeFormat.format(epgdata.endTime));
				// Whole minutes, with leftover seconds dropped as in saveEpgEvents; sortorder is
				// never set for these rows.
				values
						.put(DatabaseSetup.KEY_EPG_DURATION,
								epgdata.durationSeconds / 60);

				values
						.put(DatabaseSetup.KEY_EPG_CURRENTTIME, epgdata.genre);
				if ("none".equalsIgnoreCase(epgdata.getName()))
					values.put(DatabaseSetup.KEY_EPG_TITLE, defaultTitle);
				else
					values.put(DatabaseSetup.KEY_EPG_TITLE, epgdata.getName());
				values.put(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION,
						epgdata.shortText);
				values.put(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION,
						epgdata.longText);

				values.put(DatabaseSetup.KEY_EPG_SERVICE_REF,
						epgdata.getServiceRef());
				values.put(DatabaseSetup.KEY_EPG_SERVICENAME,
						epgdata.getServiceName());
				values.put(DatabaseSetup.KEY_EPG_BOUQUET, bouquet.getName());

				if (epgdata.linked != null) {
					if ("none".equalsIgnoreCase(epgdata.linked.getName()))
						values.put(DatabaseSetup.KEY_EPG_NEXT_EVENT_TITLE,
								defaultTitle);
					else
						values.put(DatabaseSetup.KEY_EPG_NEXT_EVENT_TITLE,
								epgdata.linked.getName());
				}

				valueList.add(values);
			}

			for (ContentValues value : valueList) {
				database.insert(DatabaseSetup.TABLE_EVENTS, null, value);
			}

			try {
				EpgManager
						.logDebug("saveEventsNowToDatabase before transaction ");
				database.setTransactionSuccessful();
				database.endTransaction();

				EpgManager.logDebug("Written " + valueList.size()
						+ " entries to " + bouquet.getName());
			} catch (Exception e) {
				EpgManager.logDebug("ERROR inserting now and next: "
						+ e.getMessage());
			}

		}
	}

	/**
	 * Reads the cursor's current row into an EpgEvent without moving the cursor. The cursor must
	 * contain every listed column, as the events table and view_events_overview do, or
	 * getColumnIndexOrThrow throws. The next-event title becomes a linked EpgEvent.
	 */
	public static EpgEvent parseEventRow(Cursor dataCursor) {
		EpgEvent tmpEvent = new EpgEvent();

		tmpEvent.genre = dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_CURRENTTIME));
		tmpEvent.setName(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_TITLE)));
		tmpEvent.setShortText(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_SHORTDESCRIPTION)));
		tmpEvent.setLongText(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_EXTENDEDDESCRIPTION)));
		tmpEvent.eventId = dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_EVENT_ID));

		EpgEvent nextEvent = new EpgEvent();
		nextEvent.setName(dataCursor
				.getString(dataCursor
						.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_NEXT_EVENT_TITLE)));
		tmpEvent.linked = nextEvent;
		tmpEvent.setServiceName(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_SERVICENAME)));
		tmpEvent.setServiceRef(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_SERVICE_REF)));
		try {
			tmpEvent
					.setStartTime(parseDateTime(dataCursor.getString(dataCursor
									.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_STARTTIME))));
		} catch (ParseException e) {
		}
		tmpEvent.setDurationMinutes(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow(DatabaseSetup.KEY_EPG_DURATION)));
		return tmpEvent;
	}

	/**
	 * Upper bound on the number of decoded picons kept in piconCache.
	 */
	private static int maxPiconCache = 20;

	/**
	 * Returns the decoded picon for ref and caches it. A cached null counts as a hit; a missing
	 * row or null image returns null without caching. The cache key is ref as given, while the
	 * query uses its sanitized form.
	 */
	public final Bitmap getPicon(String ref) {

		if (piconCache.containsKey(ref)) {
			return piconCache.get(ref);
		}

		Cursor searchData = database.query(
				DatabaseSetup.TABLE_PICONS,
				new String[] { DatabaseSetup.KEY_PICON_SERVICEREF,
						DatabaseSetup.KEY_PICON },
				DatabaseSetup.KEY_PICON_SERVICEREF + " = \"" + sanitizeServiceRef(ref)
						+ "\"", null, null, null, null);

		try {

			searchData.moveToFirst();
			if (searchData.isAfterLast()) {
				return null;
			}
			byte[] piconImage = searchData.getBlob(searchData
					.getColumnIndex(DatabaseSetup.KEY_PICON));
			if (piconImage == null) {
				return null;
			}

			// Keep only a limited number of decoded picons, dropping the oldest
			if (piconCacheKeys.size() > 0 && piconCache.size() >= maxPiconCache) {
				// With 20 entries cached, the first reference ever added is dropped before the new
				// one goes in.
				piconCache.remove(piconCacheKeys.remove(0));
			}

			// A bitmap that fails to decode is cached as null.
			Bitmap picon = BitmapFactory.decodeStream(new ByteArrayInputStream(piconImage));

			piconCache.put(ref, picon);
			piconCacheKeys.add(ref);

			return piconCache.get(ref);
		} finally {
			searchData.close();
		}
	}

	/**
	 * Reports which references have a stored picon. If every reference is already cached, all are
	 * reported true without a query. Otherwise the cache is cleared and refilled: found references
	 * map to true and the others to null, not false. Only references among the first 20 in the
	 * list are decoded, and at most 20 entries are cached. Example: 30 references, 25 with images,
	 * give 25 true, 5 null and at most 20 cached.
	 */
	public final Map<String, Boolean> hasPicons(List<String> serviceRefs) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();

		boolean updateRequired = false;

		for (String service : serviceRefs) {
			if (!piconCache.containsKey(service)) {
				updateRequired = true;
				break;
			}
		}

		if (!updateRequired) {
			for (String s : serviceRefs) {
				result.put(s, true);
			}
			return result;
		}

		String queryString = quoteAndJoin(serviceRefs);

		piconCache.clear();
		piconCacheKeys.clear();
		Cursor searchData = null;
		try {
			searchData = database.query(
					DatabaseSetup.TABLE_PICONS,
					new String[] { DatabaseSetup.KEY_PICON_SERVICEREF,
							DatabaseSetup.KEY_PICON },
					DatabaseSetup.KEY_PICON_SERVICEREF
							+ " IN(" + queryString + ") AND "
							+ DatabaseSetup.KEY_PICON + " IS NOT NULL",
					null, null, null, null);

			searchData.moveToFirst();
			while (!searchData.isAfterLast()) {
				String svcRef = searchData.getString(searchData
						.getColumnIndex(DatabaseSetup.KEY_PICON_SERVICEREF));

				result.put(svcRef, true);

				// Picons beyond the limit, or at position 20 or later in serviceRefs, are reported
				// but not decoded.
				if (piconCache.size() >= maxPiconCache
						|| serviceRefs.indexOf(svcRef) >= maxPiconCache) {
					searchData.moveToNext();
					continue;
				}

				// Only the first picons are decoded and cached
				byte[] piconImage = searchData.getBlob(searchData
						.getColumnIndex(DatabaseSetup.KEY_PICON));
				if (piconImage != null) {
					Bitmap picon = BitmapFactory.decodeStream(new ByteArrayInputStream(
							piconImage));
					piconCache.put(svcRef, picon);
					piconCacheKeys.add(svcRef);
				} else {
					piconCache.put(svcRef, null);
					piconCacheKeys.add(svcRef);
				}
				searchData.moveToNext();
			}

			for (String s : serviceRefs) {
				if (!result.containsKey(s))
					result.put(s, null);
			}

		} finally {
			if (searchData != null && !searchData.isClosed())
				searchData.close();
		}
		return result;
	}

	/**
	 * Empties the picon map and its key-order list together so that they stay consistent.
	 */
	public final void clearPiconCache() {
		piconCache.clear();
		piconCacheKeys.clear();
	}

	/**
	 * Counts all event rows; if counting throws, the result is false.
	 */
	public final boolean isEventsEmpty() {
		Cursor cursor = database.query(DatabaseSetup.TABLE_EVENTS, null,
				null, null, null, null, null);
		try {
			return cursor.getCount() == 0;
		} catch (Exception e) {
			return false;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes the current profile's movie rows that appear under both mount prefixes. With
	 * movieLocation "/media/hdd/movie", the copies under "/hdd/movie" are checked; otherwise the
	 * copies under "/media/hdd/movie" are. A row is removed when the same path with its prefix
	 * replaced by movieLocation also exists, so "/hdd/movie/a.ts" goes when
	 * "/media/hdd/movie/a.ts" is stored.
	 */
	public final void removeDuplicateMovies(String movieLocation) {

		String movieLocationPrefix = "/media/hdd/movie";

		if (movieLocation.equals("/media/hdd/movie"))
			movieLocationPrefix = "/hdd/movie";

		List<Integer> removeIds = new ArrayList<Integer>();

		Cursor movies1 = getMoviesCursor(null, 0, null);
		// A second cursor over the same query lets containsFile scan while movies1 keeps its
		// position; both share column indexes because the queries are identical.
		Cursor movies2 = getMoviesCursor(null, 0, null);
		String currentDataValue = null;

		try {
			movies1.moveToFirst();
			int fileIndex = movies1.getColumnIndexOrThrow(DatabaseSetup.KEY_MOVIE_FILE);
			int idIndex = movies1.getColumnIndexOrThrow(DatabaseSetup.KEY_ID);
			while (!movies1.isAfterLast()) {
				currentDataValue = movies1.getString(fileIndex);
				if (currentDataValue.startsWith(movieLocationPrefix)) {
					String newFileName = currentDataValue.replace(
							movieLocationPrefix, movieLocation);
					// containsFile rescans movies2 from the start for every candidate, so the work
					// grows with the square of the number of rows.
					if (containsFile(movies2, fileIndex, newFileName))
						removeIds.add(movies1.getInt(idIndex));
				}
				movies1.moveToNext();
			}
		} finally {
			movies1.close();
			movies2.close();
		}
		try {
			if (removeIds.size() > 0) {
				EpgManager.logDebug("Deleting duplicate movies: "
						+ removeIds.size());
				database.beginTransactionNonExclusive();
				for (Integer dupId : removeIds) {
					database.delete(DatabaseSetup.TABLE_MOVIES,
							DatabaseSetup.KEY_ID + "=" + dupId, null);
				}
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} catch (Exception e) {
			EpgManager.logError("Exception while deleting movies", e);
		}
	}

	/**
	 * Rewinds the cursor and scans for an exact match, leaving the cursor at the match or after
	 * the last row.
	 */
	private static boolean containsFile(Cursor cursor, int index, String file) {
		boolean contains = false;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String tmpFile = cursor.getString(index);
			if (tmpFile != null && tmpFile.equals(file)) {
				contains = true;
				break;
			} else
				cursor.moveToNext();
		}
		return contains;
	}

	/**
	 * Returns all stored per-service playback defaults.
	 */
	public final Cursor getDefaultServicesCursor() {
		return database.query("default_services", null,
				null, null, null, null, null);
	}

	/**
	 * Stores the playback defaults for a service, replacing any earlier row. If every value is a
	 * default (aspect 0 or -1, audio and subtitle -1, no player), the earlier row is deleted and
	 * nothing is inserted; the finally still commits that deletion.
	 */
	public final void saveDefaultService(TrackSettings param) {
		database.beginTransactionNonExclusive();
		try {
			String whereClause = DatabaseSetup.KEY_DEFAULT_SERVICES_SERVICEREF
					+ " = '" + sanitizeServiceRef(param.serviceRef) + "'";
			database.delete(DatabaseSetup.TABLE_DEFAULT_SERVICES, whereClause, null);

			if ((param.aspectRatio == 0 || param.aspectRatio == -1) && param.audioTrack == -1
					&& param.subtitleTrack == -1 && param.player == null)
				return;

			ContentValues values = new ContentValues();
			values.put(DatabaseSetup.KEY_DEFAULT_SERVICES_SERVICEREF,
					param.serviceRef);
			values.put(DatabaseSetup.KEY_DEFAULT_SERVICES_ASPECT_RATIO,
					param.aspectRatio);
			values.put(DatabaseSetup.KEY_DEFAULT_SERVICES_AUDIO_TRACK,
					param.audioTrack);
			values.put(DatabaseSetup.KEY_DEFAULT_SERVICES_SUBTITLE_TRACK,
					param.subtitleTrack);

			values.put(DatabaseSetup.KEY_DEFAULT_SERVICES_PLAYER, param.player);
			database.insert(DatabaseSetup.TABLE_DEFAULT_SERVICES, null, values);

		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * Deletes events by service name, with single quotes doubled, across bouquets and profiles, so
	 * services sharing a name lose their events together.
	 */
	public final void deleteEventsForService(Service2 service) {
		String serviceName = service.getServiceName() != null
				? service.getServiceName().replace("'", "''") : null;
		String whereClause = DatabaseSetup.KEY_SERVICE_NAME + " = '" + serviceName + "'";

		database.beginTransactionNonExclusive();
		database.delete(DatabaseSetup.TABLE_EVENTS, whereClause, null);
		database.setTransactionSuccessful();
		database.endTransaction();

	}

	/**
	 * Replaces the whole channel table; map keys go to serviceid and values to servicename,
	 * leaving channel and bqid empty.
	 */
	public final void saveServiceChannels(Map<String, String> serviceChannels) {
		database.beginTransactionNonExclusive();
		database.delete(DatabaseSetup.TABLE_SERVICECHANNELS, null, null);

		List<ContentValues> valueList = new ArrayList<ContentValues>();
		for (Map.Entry<String, String> entry: serviceChannels.entrySet()) {
			ContentValues values = new ContentValues();
			values.put(DatabaseSetup.KEY_SERVICECHANNELS_SERVICEREF, entry.getKey());
			values.put(DatabaseSetup.KEY_SERVICECHANNELS_SERVICENAME, entry.getValue());
			valueList.add(values);
		}

		for (ContentValues value : valueList) {
			database.insert(DatabaseSetup.TABLE_SERVICECHANNELS, null, value);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Reads the channel table back into a map; if a reference repeats, the last row read wins.
	 */
	public final Map<String, String> getServiceChannels() {
		Map<String, String> result = new HashMap<String, String>();
		Cursor cursor = database.query(DatabaseSetup.TABLE_SERVICECHANNELS, null,
				null, null, null, null, null);
		try {
			int referenceIdx = cursor.getColumnIndexOrThrow(
					DatabaseSetup.KEY_SERVICECHANNELS_SERVICEREF);
			int serviceNameIdx = cursor.getColumnIndexOrThrow(
					DatabaseSetup.KEY_SERVICECHANNELS_SERVICENAME);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.put(cursor.getString(referenceIdx), cursor.getString(serviceNameIdx));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Table and column names shared by the query code. Several constants name the same column;
	 * KEY_TIMER_START and KEY_TIMER_STARTTIME are both "start", and KEY_PID serves every table.
	 * Changing a value here does not change the schema created in onCreate.
	 */
	public interface DatabaseSetup {

		String TABLE_AUTOTIMER = "autotimer";
		String KEY_AUTOTIMER_TITLE = "title";
		String KEY_AUTOTIMER_AFTER = "after";
		String KEY_AUTOTIMER_AFTEREVENT = "afterevent";
		String KEY_AUTOTIMER_AID = "aid";
		String KEY_AUTOTIMER_BEFORE = "before";
		String KEY_AUTOTIMER_COUNTER = "counter";
		String KEY_AUTOTIMER_COUNTERFORMAT = "counterformat";
		String KEY_AUTOTIMER_ENCODING = "encoding";
		String KEY_AUTOTIMER_FROM = "timerfrom";
		String KEY_AUTOTIMER_LASTACTIVATION = "lastactivation";
		String KEY_AUTOTIMER_LASTBEGIN = "lastbegin";
		String KEY_AUTOTIMER_LEFT = "left";
		String KEY_AUTOTIMER_LOCATION = "location";
		String KEY_AUTOTIMER_OFFSET = "offset";
		String KEY_AUTOTIMER_TO = "timerto";
		String KEY_AUTOTIMER_MATCH = "match";
		String KEY_AUTOTIMER_SEARCHCASE = "searchcase";
		String KEY_AUTOTIMER_SEARCHTYPE = "searchtype";
		String KEY_AUTOTIMER_ENABLED = "enabled";
		String KEY_AUTOTIMER_JUSTPLAY = "justplay";
		String KEY_AUTOTIMER_SERIES = "series";
		String KEY_AUTOTIMER_VPS = "vps";
		String KEY_AUTOTIMER_LINK = "link";

		String TABLE_BOUQUETS = "bouquets";
		/**
		 * _id is written by the app for bouquets, locations and providers, and assigned by
		 * autoincrement in the other tables.
		 */
		String KEY_ID = "_id";
		String KEY_BOUQUET_ID = "bouquetid";
		String KEY_BOUQUET_TITLE = "title";
		String KEY_BOUQUET_POSITION = "pos";

		String TABLE_PROVIDER = "provider";
		String TABLE_PROVIDER_SERVICES = "provider_services";
		String KEY_PROVIDER_TITLE = "title";
		String KEY_PROVIDER_REF = "ref";
		String KEY_PROVIDER_RADIO = "radio";
		String KEY_PROVIDER_PROVIDER_ID = "prov_id";


		String TABLE_EVENTS = "events";
		String KEY_TIMESTAMP = "timestamp";
		String KEY_EPG_STARTTIME = "start";
		String KEY_EPG_ENDTIME = "end";
		String KEY_EPG_DURATION = "duration";
		String KEY_EPG_CURRENTTIME = "currenttime";
		String KEY_EPG_TITLE = "title";
		String KEY_EPG_SHORTDESCRIPTION = "description";
		String KEY_EPG_EVENT_ID = "eventid";
		String KEY_EPG_SERVICE_REF = "serviceref";
		/**
		 * bqid exists in services and view_events_overview, not in the events table, so this key
		 * only works in queries on the view.
		 */
		String KEY_EPG_BOUQUET_ID = "bqid";
		String KEY_EPG_SERVICENAME = "servicename";
		String KEY_EPG_BOUQUET = "bouquet";
		String KEY_EPG_NEXT_EVENT_TITLE = "nextevent_title";
		String KEY_EPG_EXTENDEDDESCRIPTION = "description_extended";
		String KEY_EPG_MOVIE = "movie";
		String KEY_EPG_SR = "sr";

		String TABLE_LOCATIONS = "locations";
		String KEY_LOCATION_TITLE = "title";
		String KEY_LOCATION_NAME = "name";
		String KEY_LOCATION_ENABLED = "enabled";

		String TABLE_TIMER = "timer";
		String KEY_TIMER_ALWAYSZAP = "alwayszap";
		String KEY_TIMER_AFTEREVENT = "afterevent";
		String KEY_TIMER_REPEATED = "repeated";
		String KEY_TIMER_DISABLED = "disabled";
		String KEY_TIMER_DURATION = "duration";
		String KEY_TIMER_EIT = "eit";
		String KEY_TIMER_START = "start";
		String KEY_TIMER_END = "end";
		String KEY_TIMER_LOCATION = "location";
		String KEY_TIMER_SERVICENAME = "servicename";
		String KEY_TIMER_SERVICE_REF = "serviceref";
		/**
		 * Same column as KEY_TIMER_START.
		 */
		String KEY_TIMER_STARTTIME = "start";
		String KEY_TIMER_SHORTDESCRIPTION = "description";
		String KEY_TIMER_EXTENDEDDESCRIPTION = "description_extended";
		String KEY_TIMER_TITLE = "title";
		String KEY_TIMER_TAGS = "tags";
		String KEY_TIMER_JUSTPLAY = "justplay";
		String KEY_TIMER_MOVIE = "movie";
		String KEY_TIMER_AUTOTIMER = "autotimer";

		String TABLE_SERVICES = "services";
		String KEY_SERVICE_NAME = "servicename";
		String KEY_SERVICE_POSITION = "pos";
		String KEY_SERVICE_BOUQUET_ID = "bqid";
		String KEY_SERVICE_BOUQUET = "bouquet";
		String KEY_SERVICE_SERVICEREF = "serviceref";
		String KEY_ALTSERVICE_SERVICEREF = "altserviceref";

		String TABLE_PICONS = "picons";
		/**
		 * The picons table names its reference column serviceid.
		 */
		String KEY_PICON_SERVICEREF = "serviceid";
		String KEY_PICON = "picon";

		String TABLE_MOVIES = "movies";
		String KEY_MOVIE_TIME = "time";
		String KEY_MOVIE_DESCRIPTION = "description";
		String KEY_MOVIE_DESCRIPTIONEXT = "descriptionext";
		String KEY_MOVIE_FILE = "file";
		String KEY_MOVIE_SIZE = "size";
		String KEY_MOVIE_SERVICENAME = "servicename";
		String KEY_MOVIE_SERVICEREF = "serviceref";
		String KEY_MOVIE_SERVICEREF_FILEPATH = "servicereffile";
		String KEY_MOVIE_TITLE = "title";
		String KEY_MOVIE_LOCATION = "location";
		String KEY_MOVIE_LENGTH = "length";
		String KEY_MOVIE_PERCENT_SEEN = "seenpercent";
		/**
		 * Movies keep the profile in pid2; saveMovies and moveMovie write their pid column as 0.
		 */
		String KEY_MOVIE_PID2 = "pid2";
		String KEY_MOVIE_COVER = "cover";
		String KEY_MOVIE_TAGS = "tags";

		String TABLE_COVER = "cover";
		String KEY_COVER_HIGHRES = "coverhq";
		String KEY_COVER_SERVICEREF = "serviceref";

		String TABLE_TAGS = "tags";
		String KEY_TAG_NAME = "tagname";

		String TABLE_SEARCHREQUESTS = "searchrequests";
		String KEY_SEARCHREQ_FULLTEXT = "fulltext";
		String KEY_SEARCHREQ_TITLE = "title";
		String KEY_SEARCHREQ_TIMERMATCH = "match";
		String KEY_SEARCHREQ_DATEFROM = "dt_from";
		String KEY_SEARCHREQ_DATETO = "dt_to";
		String KEY_SEARCHREQ_ENDTIME = "endtime";
		String KEY_SEARCHREQ_BOUQUETS = "bouquets";
		String KEY_SEARCHREQ_SERVICES = "servicerefs";
		String KEY_SEARCHREQ_EXCLUDE = "exclude";
		String KEY_SEARCHREQ_INCLUDE = "include";
		String KEY_SEARCHREQ_ENABLED = "enabled";
		String KEY_SEARCHREQ_SEARCHTYPE = "type";
		String KEY_SEARCHREQ_LASTBEGIN = "lastbegin";

		String TABLE_DEFAULT_SERVICES = "default_services";
		String KEY_DEFAULT_SERVICES_SERVICEREF = "serviceref";
		String KEY_DEFAULT_SERVICES_PLAYER = "player";
		String KEY_DEFAULT_SERVICES_AUDIO_TRACK = "audio";
		String KEY_DEFAULT_SERVICES_SUBTITLE_TRACK = "subtitle";
		String KEY_DEFAULT_SERVICES_ASPECT_RATIO = "aspect";

		String TABLE_SERVICECHANNELS = "servicechannels";
		String KEY_SERVICECHANNELS_SERVICEREF = "serviceid";
		String KEY_SERVICECHANNELS_SERVICENAME = "servicename";

		String KEY_PID = "pid";

	}

}
