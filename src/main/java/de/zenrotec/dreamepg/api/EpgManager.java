/*
 * Acts as the single app-wide hub between the receiver client, the local SQLite store and the
 * screens. Update methods run on the caller's background thread: they ask DeviceClient for
 * bouquets, events, timers, movies, locations or tags, save the result through EpgDatabase, and
 * refresh in-memory caches (limitedBouquets and bouquetsCopy, cachedTimers, locations,
 * overviewCache, piconAvailable, trackSettings). They then announce the change by calling
 * notifyListeners with a property name such as "BOUQUET_DATA_AVAILABLE". The first getInstance
 * call should pass a context, because the constructor opens the database and sets the static
 * flavor, debug and file-logging flags that most other methods branch on. Alongside this sit
 * process-wide helpers for logging, timer-notification alarms, theming and dialogs, wake and Wi-Fi
 * locks, small network lookups and picon file matching.
 */
package de.zenrotec.dreamepg.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Toast;

import de.zenrotec.dreamepg.AppConfig;
import de.zenrotec.dreamepg.CustomDialogPreference;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.NotificationAlarmReceiver;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.TimePreference;
import de.zenrotec.dreamepg.adapters.PlaceholderSpinnerAdapter;
import de.zenrotec.dreamepg.backup.BackupManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.dialog.DataPolicyDialog;
import de.zenrotec.dreamepg.dialog.TranscodingDialog;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Box;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventDetails;
import de.zenrotec.dreamepg.model.Folder;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.NamedDate;
import de.zenrotec.dreamepg.model.Range;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.model.Settings2;
import de.zenrotec.dreamepg.model.StringFlag;
import de.zenrotec.dreamepg.model.TrackSettings;
import de.zenrotec.dreamepg.parser.ApiResult;
import de.zenrotec.dreamepg.parser.EpgEventHandler;
import de.zenrotec.dreamepg.parser.SimpleXmlParser;
import de.zenrotec.dreamepg.search.SearchRequest;
import de.zenrotec.dreamepg.tasks.AndroidTvStreamTask;
import de.zenrotec.dreamepg.tasks.FileTask;
import de.zenrotec.dreamepg.tasks.MovieDeleteAction;
import de.zenrotec.dreamepg.tasks.RefreshAction;
import de.zenrotec.dreamepg.tasks.StreamPlayingTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dreamepg.ui.BackupRestoreDialog;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static members are shared by the whole process: the flavor flags, the log state, activeTimers,
 * ignoredTimerIds and trackSettings. The caches limitedBouquets, cachedTimers, locations and
 * overviewCache live on the one instance. Only the bouquet load takes a lock; the other caches are
 * replaced or cleared without synchronization.
 */
public class EpgManager {

    /**
     * Formats the time-of-day prefix of each in-memory log line. FastDateFormat can be shared
     * between threads, unlike SimpleDateFormat, so logging from several workers needs no lock
     * here.
     */
    private static final org.apache.commons.lang3.time.FastDateFormat timeFormat = org.apache.commons.lang3.time.FastDateFormat.getInstance("HH:mm:ss", new Locale("de"));
    /**
     * Cleared by restartApp right before it schedules the relaunch alarm and ends the process.
     */
    public static boolean restarting = false;
    /**
     * Ring of recent log lines kept only while isDebug() is true. log removes the oldest entry
     * once there are more than 200, then appends, so the list peaks at 201 lines. The
     * copy-on-write list lets getLogText iterate while other threads keep logging.
     */
    public static CopyOnWriteArrayList<String> logLines = new CopyOnWriteArrayList<>();
    public static boolean enabledFlag = false;
    public static PlaceholderSpinnerAdapter profile = null;
    /**
     * Created by the first getInstance or getInstanceForActivity call and returned by every later
     * call, so all state below is per process rather than per screen.
     */
    protected static EpgManager instance = null;
    /**
     * Maps a search request title to the notification id it was first shown with. A later hit for
     * the same title then replaces its old notification instead of adding another one.
     */
    private static Map<String, Integer> notificationIds = new HashMap<>();
    /**
     * Holds the last id handed out. A reused title sets it to that title's stored id, and a
     * brand-new title takes this value plus one, so the first new title gets 1001.
     */
    private static int notificationId = 1000;
    /**
     * Set up lazily by the first log call that reaches the file branch, then reused for the life
     * of the process; logger is fetched right after the configuration.
     */
    private static de.mindpipe.android.logging.log4j.LogConfigurator logFileWriter = null;
    private static Logger logger = null;
    /*
     * Listener list
     */
    protected final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Jump-target lists built by buildOverview, keyed by profile id; resetProfileData clears them
     * so a profile switch rebuilds them.
     */
    public final Map<Integer, ArrayList<NamedDate>> overviewCache = new HashMap<>();
    /**
     * Guard flag for updateTimers; a second call that arrives while one is running returns at once
     * instead of fetching again.
     */
    public boolean timerUpdateRunning = false;
    public EpgDatabase database = null;
    public Context context = null;
    /**
     * Start of the first full hour after the overview was last built, written by buildOverview.
     */
    public Date nextHour = null;
    public Activity activity = null;
    public DreamTimelineView timelineView;
    public DreamMagazineView magazineView;
    /**
     * True while loadLimitedBouquets is filling the list. clearBouquets, refreshBouquets and
     * updateBouquets check it so they do not clear or reload the list in the middle of that load.
     */
    private boolean limitedLoading;
    /**
     * The stream check in flight. startStreamCheck replaces it, and StreamCheckTask.onPostExecute
     * sets it back to null.
     */
    StreamCheckTask streamCheckTask;
    private Bouquet currentBouquet;
    /**
     * Null until getTimers first loads from the database. updateTimers and refreshTimers replace
     * it with a new list rather than changing it in place, so readers iterating the old list are
     * not disturbed.
     */
    private CopyOnWriteArrayList<TimerEntry> cachedTimers;
    /**
     * Last location list read by loadLocations; locationsRecursive records which recursive flag
     * produced it, so a call with the other flag reloads from the database.
     */
    private RecentPaths locations;
    private boolean locationsRecursive;
    /**
     * Held from acquireWakeLock until removeWakeLock; acquireWakeLock releases any earlier pair
     * before taking new locks.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Per instance, so createNotificationChannel registers the "default" channel at most once per
     * process.
     */
    private boolean channelCreated = false;
    private boolean debugBuild = false;
    /**
     * The list handed out by getBouquets. For variant one it may be cut to its first entry, and
     * excluded bouquets are removed from it. Clearing it is what makes the next
     * loadLimitedBouquets read again.
     */
    private final CopyOnWriteArrayList<Bouquet> limitedBouquets = new CopyOnWriteArrayList<>();
    /**
     * Full bouquet list taken before any trimming or exclusion. getLimitedBouquets and
     * findServiceNameByRef read this one, so they still see every bouquet.
     */
    private final CopyOnWriteArrayList<Bouquet> bouquetsCopy = new CopyOnWriteArrayList<>();

    /**
     * Opens the writable database, records context and activity, then derives the static debug and
     * flavor flags from resources. Because those flags are static, they describe the whole process
     * once the first instance is built with a non-null context. An instance built with a null
     * context leaves them all false.
     */
    private EpgManager(Context con, boolean fromActivity) {

        this.database = new EpgDatabase(con);
        EpgDatabase db = this.database;
        try {
            // getWritableDatabase may create or upgrade the schema. A failure is only logged, and
            // construction goes on.
            db.database = db.getWritableDatabase();
            if (Build.VERSION.SDK_INT >= 16) {
                // Write-ahead logging lets readers run while a writer is active, which matters
                // because UI queries and background saves share this one database; the setter
                // exists from API 16.
                db.setWriteAheadLoggingEnabled(true);
            }
        } catch (Exception e) {
            logError("Exception getting writable database", e);
        }

        if (con != null) {
            context = con;

            // getInstanceForActivity passes fromActivity true, so the context must then really be
            // an Activity or the cast throws.
            if (con instanceof MainActivity || fromActivity) {
                activity = (Activity) con;
            }
        }

        if (con != null && con.getResources() != null && con.getApplicationInfo() != null) {
            // Debug mode is on when the dbg resource is "1", or failing that when the installed
            // versionName ends in "_debug". Any package lookup failure is swallowed and leaves
            // debugBuild false.
            debugMode = "1".equals(con.getString(R.string.dbg));
            try {
                debugBuild = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName.endsWith("_debug");

                if (!debugMode) {
                    debugMode = debugBuild;
                }

            } catch (Exception e) {
            }
        }

        if (con != null && con.getResources() != null && con.getApplicationInfo() != null) {
            // Each flavor flag is set by comparing the R.string.app_version_code resource with
            // fixed values. dreamPlayerMode also covers the dvbPlayer and tvhPlayer cases, and
            // androidTvMode covers the two Alt flags plus isVariantThree(). Logging, alarms and
            // locks all branch on these flags later.
            dvbPlayer = "10".equals(getString(R.string.app_version_code));
            dvbPlayerAlt = "15".equals(getString(R.string.app_version_code)) || "16".equals(getString(R.string.app_version_code));
            tvhPlayer = "11".equals(getString(R.string.app_version_code));
            tvhPlayerAlt = "12".equals(getString(R.string.app_version_code)) || "14".equals(getString(R.string.app_version_code)) || "17".equals(getString(R.string.app_version_code));
            dreamPlayerMode = ("7".equals(getString(R.string.app_version_code)) || dvbPlayer || tvhPlayer);
            // isVariantThree() reads resources through getString, which works here only because
            // context was assigned a few lines above.
            androidTvMode = "8".equals(getString(R.string.app_version_code)) || "9".equals(getString(R.string.app_version_code)) || isVariantThree() || tvhPlayerAlt || dvbPlayerAlt;
        }
        // Reads the file-logging switch last, once context is known; until then log() writes to a
        // file only if another path has set logToFile.
        logToFile = PreferenceProfiles.getInstance(context).getBoolean("logToFileNew", false);
    }

    private EpgManager(Context con) {
        this(con, false);
    }

    /*
     * A singleton to access data
     */
    public static EpgManager getInstance() {
        return EpgManager.getInstance(null);
    }

    /**
     * Creates the instance on first use. Later calls only update the references: a MainActivity
     * always becomes the current activity, while context is filled only if still null. For
     * example, getInstance(null) followed by getInstance(service) gives the instance the service
     * as its context, but the flavor flags stay unset because the constructor already ran.
     */
    public static EpgManager getInstance(Context con) {
        if (instance == null) {
            instance = new EpgManager(con);
        }

        // Change of main activity
        if (con != null && con instanceof MainActivity) {
            instance.activity = (MainActivity) con;
        }

        if (instance.context == null) {
            instance.context = con;
        }

        return instance;
    }

    /**
     * Unlike getInstance, this always replaces activity with the given context, whatever its type,
     * so the caller must pass an Activity.
     */
    public static EpgManager getInstanceForActivity(Context con) {
        if (instance == null) {
            instance = new EpgManager(con, true);
        }

        instance.activity = (Activity) con;

        if (instance.context == null) {
            instance.context = con;
        }


        return instance;
    }

    /**
     * Non-error message without force, so it appears only when debug or file logging is on.
     */
    public static void logDebug(String message) {
        log(message, false, false);
    }

    /**
     * Appends both toString() and getMessage(), so the exception class shows even when the message
     * is null. Logcat receives it at error level only when an exception was given.
     */
    public static void logError(String message, Throwable e) {
        if (e != null) {
            message = message + " - Exception: " + e.toString() + " " + e.getMessage();
        }
        log(message, false, e != null);
    }

    /**
     * Logs only when file logging is on, debug is on, or forceAdd is set. The message goes to
     * logcat under a flavor-specific tag, to the in-memory ring when in debug mode, and to a
     * rolling file when logToFile is set. Failures in the file branch are swallowed, so logging
     * itself never throws.
     */
    public static void log(String message, boolean forceAdd, boolean error) {
        if (!logToFile && !EpgManager.isDebug() && !forceAdd) {
            return;
        }

        // A null or empty message skips logcat and the ring, but it still reaches the file branch
        // below.
        if (message != null && message.length() > 0) {
            String logTag = "dreamEPG";
            if (EpgManager.dreamPlayerMode) {
                logTag = "dreamPlayer";
            } else if (EpgManager.dvbPlayer || EpgManager.dvbPlayerAlt) {
                logTag = "dvbPlayer";
            } else if (EpgManager.tvhPlayer) {
                logTag = "tvhPlayer";
            }

            if (error) {
                Log.e(logTag, message);
            } else {
                Log.i(logTag, message);
            }

            // The ring keeps lines only while isDebug() holds; forceAdd alone reaches logcat but
            // not the ring.
            if (EpgManager.isDebug()) {
                if (logLines.size() > 200) {
                    logLines.remove(0);
                }

                logLines.add(timeFormat.format(new Date()) + " " + message);
            }
        }

        if (EpgManager.logToFile) {
            try {
                // The file sits in the public Downloads directory with a name chosen by flavor. It
                // is capped at 1 MiB per file, and the root level is DEBUG so every message is
                // written.
                if (logFileWriter == null) {

                    logFileWriter = new de.mindpipe.android.logging.log4j.LogConfigurator();
                    String logFileName = "dreamEPG.log";

                    if (EpgManager.dreamPlayerMode || EpgManager.androidTvMode) {
                        logFileName = "dreamPlayer.log";
                    } else if (EpgManager.dvbPlayer || EpgManager.dvbPlayerAlt) {
                        logFileName = "dvbPlayer.log";
                    }

                    logFileWriter.setFileName(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + logFileName);
                    logFileWriter.setRootLevel(Level.DEBUG);
                    logFileWriter.setMaxFileSize(1024 * 1024);
                    logFileWriter.configure();

                    logger = Logger.getLogger(EpgManager.class);
                }

                logger.debug(message);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Set by the constructor from the "logToFileNew" preference. Because isDebug() also returns
     * true while this is set, file logging fills the in-memory ring as well.
     */
    public static boolean logToFile = false;

    /**
     * Joins two texts with a space, leaves b out when it is empty or equal to a, then cuts to max
     * characters; max 0 means no limit. Example: a "Tatort", b "Folge 5", max 10 gives "Tatort
     * Folge 5", which is 14 characters and is cut to "Tatort Fol". Both null give "", and "N/A" in
     * any letter case also gives "".
     */
    public static String joinTrimmed(String a, String b, int max) {
        String value = a;
        if (value == null || value.length() == 0) {
            value = b;
        } else if (b != null && b.length() > 0 && !b.equals(a)) {
            value += " " + b;
        }

        if (value != null && value.length() > max && max != 0) {
            value = value.substring(0, max);
        }

        if (value == null) {
            return "";
        }

        if (value.equalsIgnoreCase("N/A")) {
            return "";
        }

        return value;
    }

    /**
     * Replaces a message that contains the client's unreachable marker with the localized
     * no-connection text. It prefers the given context, then the main activity, and gives "" if
     * neither exists. Any other message comes back unchanged, and null becomes "".
     */
    public static String localizeError(Context con, String errorMessage) {
        if (errorMessage == null) {
            return "";
        }
        if (errorMessage.toUpperCase().contains(DeviceClient.unreachableError)) {
            if (con != null) {
                return con.getString(R.string.no_connection_msg);
            } else {
                if (DreamFragment.mainActivity != null) {
                    return DreamFragment.mainActivity.getString(R.string.no_connection_msg);
                }
                return "";
            }
        } else {
            return errorMessage;
        }
    }

    /**
     * Puts one space between entries only, never at the ends; an empty list gives "".
     */
    public static String joinWithSpace(List<String> s) {
        StringBuilder sb = new StringBuilder();
        for (String value : s) {
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * Same joining as joinWithSpace but with " / " between entries; for example ["A", "B"] becomes
     * "A / B".
     */
    public static String joinWithSlash(List<String> s) {
        StringBuilder sb = new StringBuilder();
        for (String value : s) {
            if (sb.length() != 0) {
                sb.append(" / ");
            }
            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * File logging counts as debug too, so switching it on also enables the in-memory ring and
     * verbose logcat output.
     */
    public static boolean isDebug() {
        return debugMode || logToFile;
    }

    public static boolean isLogToFile() {
        return logToFile;
    }

    public static void enableDebug() {
        debugMode = true;
    }

    /**
     * Cuts an episode title at its first "SnnEnn" tag, which must be an upper-case S and E with
     * exactly two digits each. Example: "Show S01E02 Pilot" becomes "Show". The last character
     * before the tag is dropped too, on the assumption that it is a separator.
     */
    public static String stripSeasonEpisode(String val) {
        if (val == null) {
            return "";
        }
        try {
            Pattern p = Pattern.compile("S[0-9][0-9]E[0-9][0-9]");
            Matcher m = p.matcher(val);
            if (!m.find()) {
                return val;
            }
            // All tags are first turned into a fixed marker so indexOf can find the first one; the
            // text before it, minus one character, is returned.
            val = m.replaceAll("XXXXXX");

            return val.substring(0, val.indexOf("XXXXXX") - 1);
        } catch (Exception e) {
            return val;
        }
    }

    /**
     * Variant two only shows a dialog asking the user to restart. Otherwise it relaunches
     * MainActivity's own intent through an alarm 200 ms later and ends the process. Any other
     * activity cancels the restart and logs why.
     */
    public static void restartApp(Activity activity) {
        if (getInstance(activity).isVariantTwo()) {
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity,
                        getInstance(activity).getDialogTheme());
                builder.setTitle(R.string.chrome_restart_title);
                builder.setMessage(R.string.chrome_restart_msg);
                builder.setPositiveButton(R.string.ok, null);

                final AlertDialog alert = builder.create();
                alert.setCancelable(false);

                alert.show();

            } catch (Exception e) {
            }
            return;
        }

        // Found better activity?
        Activity currentActivity = EpgManager.getInstance().activity;
        if (currentActivity != null) {
            activity = currentActivity;
        }

        if (activity != null) {
            if (activity instanceof MainActivity) {
                // CLEAR_TOP is added to the live intent before it is copied, so the relaunched
                // activity starts with a clean back stack.
                activity.getIntent().addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        activity,
                        0,
                        new Intent(activity.getIntent()),
                        0);
                restarting = false;

                AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                // The alarm has to be set before System.exit, since nothing in this process runs
                // after that call.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
                System.exit(2);
            } else {
                EpgManager.log("Restart cancelled, not right activity", false, false);
            }
        } else {
            EpgManager.log("Restart cancelled, no activity", false, false);
        }

    }

    /**
     * Uses the system display metrics rather than an activity's, and the cast truncates. Example:
     * 10 dp at density 2.625 gives 26.25, which becomes 26 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Includes the user's font-size setting, unlike density.
     */
    public static float getScaledDensity() {
        return Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    /**
     * Turns one control character into a space and deletes two others; any other text, and null,
     * passes through unchanged.
     */
    public static String cleanControlChars(String txt) {
        if (txt != null) {
            txt = txt.replace(Character.toString((char) 0x008A), " ");
            txt = txt.replace("" + (char) 0x0087 + "", "");
            txt = txt.replace("" + (char) 0x0086 + "", "");
        }
        return txt;
    }

    /**
     * Iterates a snapshot of the copy-on-write list and ends every line, including the last, with
     * a newline.
     */
    public static String getLogText() {
        StringBuilder sb = new StringBuilder();
        for (String line : logLines) {
            sb.append(line);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Prefers the stored context over the activity; null only if neither has been set yet.
     */
    public final Context getContext() {
        if (context != null) {
            return context;
        }

        if (activity != null) {
            return activity;
        }

        return null;
    }

    /**
     * Returns the stored picon image, or null when availability for the key is unknown. With
     * forceLoad, availability is queried first, but loadPiconList skips keys it already knows, so
     * a known key is not re-checked. A key mapped to false still reaches database.getPicon; only
     * an absent or null entry returns null here.
     */
    public final Bitmap getPicon(String key, boolean forceLoad) {
        if (forceLoad) {
            ArrayList<String> keys = new ArrayList<>();
            keys.add(key);
            loadPiconList(keys);
        }
        Boolean result = piconAvailable.get(key);
        if (result == null) {
            return null;
        }

        return database.getPicon(key);
    }

    /**
     * True for any key with a non-null entry, including one mapped to false.
     */
    public final boolean hasPicon(String key) {
        return piconAvailable.containsKey(key) && piconAvailable.get(key) != null;
    }

    /**
     * Only the bouquet's playable services are checked, not every service in it.
     */
    public final void loadPiconsForBouquet(Bouquet bq) {
        List<String> refs = new ArrayList<String>();
        if (bq != null) {
            for (Service2 service : bq.playable) {
                refs.add(service.getServiceRef());
            }

            loadPiconList(refs);
        }
    }

    /**
     * Batch-fills piconAvailable when picons are enabled (preference "check_usepicons", default
     * true). It skips keys already known, duplicates, and null or empty keys, then asks the
     * database once for all the rest. Errors are swallowed and leave the map as it was.
     */
    public final void loadPiconList(List<String> keys) {
        // Load from database
        if (PreferenceProfiles.getInstance(context).getBoolean("check_usepicons", true)) {
            try {
                List<String> pKeys = new ArrayList<String>();

                for (String key : keys) {
                    if (!piconAvailable.containsKey(key)
                            && !pKeys.contains(key)
                            && key != null && key.length() > 0) {
                        pKeys.add(key);
                    }
                }

                if (pKeys.size() > 0) {
                    Map<String, Boolean> piconsAvailable = database.hasPicons(pKeys);
                    piconAvailable.putAll(piconsAvailable);
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Clears both the in-memory availability map and the database image cache, so the next lookup
     * asks the database again.
     */
    public final void clearPicons() {
        piconAvailable.clear();
        database.clearPiconCache();
    }

    /**
     * Skipped until setup is complete and while picons are disabled. The service list comes from
     * getBouquets (trimmed) by default. Variant one and the two tvh flavors use getLimitedBouquets
     * instead, which returns bouquetsCopy with every bouquet. Services are de-duplicated through
     * Service2.equals before the database refresh.
     */
    public final void updatePicons() {
        if (!PreferenceProfiles.getInstance().getBoolean("check_usepicons", true) || !PreferenceProfiles.getInstance().getBoolean("setup_complete", false)) {
            return;
        }

        List<Service2> services = new ArrayList<Service2>();
        List<Bouquet> bouquets = getBouquets();

        if (isVariantOne()) {
            bouquets = getLimitedBouquets(PreferenceProfiles.getInstance(context).getOtherProfileId());
        } else if (EpgManager.getInstance(context).tvhPlayer) {
            bouquets = getLimitedBouquets(PreferenceProfiles.getInstance(context).getOtherProfileId());
        } else if (EpgManager.getInstance(context).tvhPlayerAlt) {
            bouquets = getLimitedBouquets(PreferenceProfiles.getInstance(context).getOtherProfileId());
        }

        if (bouquets != null) {
            for (Bouquet bq : bouquets) {
                List<Service2> list = bq.playable;

                // Variant one takes every service of a bouquet, not just the playable ones.
                if (isVariantOne()) {
                    list = bq.all;
                }

                for (Service2 service : list) {
                    if (!services.contains(service)) {
                        services.add(service);
                    }
                }
            }

            database.updatePicons(services);
        }
    }

    public final void deleteAllPicons() {
        EpgManager.log("Deleting all picons", false, false);
        database.deletePicons();
    }

    /**
     * Closes the database when the collector finalizes this object; in-memory caches are not
     * touched.
     */
    @Override
    protected void finalize() throws Throwable {
        // Close database
        database.close();

        super.finalize();
    }

    public final EpgDatabase getDatabase() {
        return database;
    }

    // Bouquets
    public final void clearBouquets() {
        if (!limitedLoading) {
            limitedBouquets.clear();
            database.bouquets = null;
        }
    }

    /**
     * Always goes through loadLimitedBouquets with forceRefresh, so an empty cache can lead to a
     * database read and even a device fetch on the calling thread. The returned list is the
     * trimmed one.
     */
    public final List<Bouquet> getBouquets() {
        return loadLimitedBouquets(PreferenceProfiles.getInstance(getContext()).getOtherProfileId(), true);
    }

    /**
     * Drops and reloads the cache unless a load is already running. Listeners are notified in both
     * cases.
     */
    public final void refreshBouquets() {
        if (!limitedLoading) {
            limitedBouquets.clear();
            database.bouquets = null;
            loadLimitedBouquets(PreferenceProfiles.getInstance(getContext()).getOtherProfileId(), true);
        }
        EpgManager.getInstance(context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
    }

    /**
     * The id matters only when the cache is empty and must be reloaded; otherwise bouquetsCopy
     * from the last load comes back whatever the id.
     */
    public final List<Bouquet> getLimitedBouquets(int id) {
        loadLimitedBouquets(id, true);

        return bouquetsCopy;
    }

    public final List<Bouquet> loadBouquets(int id) {
        return loadLimitedBouquets(id, true);
    }

    /**
     * Does real work only when limitedBouquets is empty; otherwise it returns the cached list
     * whatever the id. It reads the stored bouquets for the profile. If none are stored and
     * forceRefresh is set, it fetches them from the device, then copies the stored list into the
     * cache, fills bouquetsCopy, trims for variant one and removes excluded bouquets.
     */
    public final List<Bouquet> loadLimitedBouquets(int id, boolean forceRefresh) {
        limitedLoading = true;

        try {
            // The lock stops two threads from filling the list at the same time; limitedLoading
            // stays true until the finally block, even if an exception is thrown.
            synchronized (limitedBouquets) {
                if (limitedBouquets.size() == 0) {
                    EpgManager.log("Limited bq size 0 Refreshing", false, false);

                    List<Bouquet> storedBouquets = null;
                    try {
                        storedBouquets = database.getBouquets(id);
                    } catch (Exception e) {
                        EpgManager.logError("ERROR: BQ Update error 1", e);
                    }

                    try {
                        if ((storedBouquets == null || storedBouquets.size() == 0) && forceRefresh) {
                            EpgManager.log("Updating bqs: ", false, false);
                            // Because limitedLoading is true, updateBouquets only writes the
                            // fetched bouquets to the database. storedBouquets still holds the
                            // earlier read, so the new bouquets reach limitedBouquets on a later
                            // call that again finds the list empty.
                            this.updateBouquets(id, false, false);
                        }
                    } catch (Exception e) {
                        EpgManager.logError("ERROR: BQ Update error 2", e);
                    }


                    if (limitedBouquets.size() == 0 && storedBouquets != null) {
                        EpgManager.log("Using offline limitedBouquets with size " + storedBouquets.size(), false, false);
                        limitedBouquets.clear();
                        limitedBouquets.addAll(storedBouquets);
                    }

                    // Copied before trimming and exclusion, so bouquetsCopy keeps every bouquet.
                    bouquetsCopy.clear();
                    bouquetsCopy.addAll(limitedBouquets);

                    if (isVariantOne() && limitedBouquets.size() > 1) {
                        try {
                            // Removes from the end down to index 1, so variant one keeps only the
                            // first bouquet; going backwards keeps the remaining indexes valid.
                            for (int i = limitedBouquets.size() - 1; i > 0; i--) {
                                limitedBouquets.remove(i);
                            }
                        } catch (Exception e) {
                        }
                    }

                    removeExcludedBouquets();
                }
            }
        } finally {
            limitedLoading = false;
        }

        return limitedBouquets;
    }

    /**
     * Applies only to the dream player and Android TV flavors. It removes bouquets whose reference
     * is in the profile's "excluded_bouquets" string set. Going from the end means each removal
     * leaves the not-yet-visited indexes unchanged. Any error is swallowed and leaves the list as
     * it was.
     */
    private void removeExcludedBouquets() {
        if (!dreamPlayerMode && !androidTvMode) {
            return;
        }

        try {
            PreferenceProfiles prefs = PreferenceProfiles.getInstance(activity);

            String profileKey = prefs.getProfiledKey("excluded_bouquets");
            Set<String> excludes = prefs.getPreferences().getStringSet(profileKey, null);

            if (excludes != null && excludes.size() > 0) {
                for (int i = limitedBouquets.size() - 1; i >= 0; i--) {
                    if (excludes.contains(limitedBouquets.get(i).reference)) {
                        limitedBouquets.remove(i);
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Reloads one bouquet's services and puts it back at its old position.
     */
    public final void updateBouquet(int id, Bouquet updateBouquet) {
        updateBouquets(id, true, false, updateBouquet);
    }

    /**
     * Reloads every bouquet; with backup set, the device list is merged into the current one
     * instead of replacing it.
     */
    public final void updateBouquets(int id, boolean forceRefresh, boolean backup) {
        updateBouquets(id, forceRefresh, backup, null);
    }

    /**
     * Does nothing when the profile's hideActiveMarker is set. Otherwise it builds the new list in
     * one of three ways: replace one bouquet, merge the device list, or replace everything. It
     * saves a non-empty result, reloads the cache unless a load is in progress, and announces
     * BOUQUET_DATA_AVAILABLE.
     */
    private void updateBouquets(int id, boolean forceRefresh, boolean backup, Bouquet updateBouquet) {
        try {
            List<Bouquet> newBouquets = new ArrayList<>();

            if (limitedBouquets != null) {
                newBouquets.addAll(limitedBouquets);
            }

            // Do not load bouquets from url if hide
            if (!PreferenceProfiles.getInstance(context).hideActiveMarker) {

                // Update only one bouquet
                if (updateBouquet != null) {

                    // Remove current item and replace with newly loaded
                    boolean found = false;
                    int i = 0;

                    // Records the match's position in count and index i; a reference that is not
                    // found leaves the list unchanged.
                    for (Bouquet bq : newBouquets) {
                        if (bq.reference.equals(updateBouquet.reference)) {
                            bq.count = i;
                            found = true;
                            break;
                        }

                        i++;
                    }

                    if (found) {
                        newBouquets.remove(i);
                        newBouquets.add(i, DeviceClient.getInstance().loadBouquetServices(updateBouquet, updateBouquet.reference));
                    }
                } else if (backup) {
                    // Get all bouquets from backup
                    int i = 0;

                    // Merge: a bouquet already present keeps its entry and only gets its device
                    // position as count. A missing one is inserted at that position. Example:
                    // current [A, B] and device [A, C, B] give [A, C, B] with counts 0, 1, 2.
                    for (Bouquet bq : DeviceClient.getInstance().getBouquetsWithoutServices(context, forceRefresh)) {
                        boolean found = false;

                        for (Bouquet bq2 : newBouquets) {
                            if (bq2.reference.equals(bq.reference)) {
                                bq2.count = i;
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // Add loaded at this position
                            bq.count = i;
                            newBouquets.add(i, bq);
                        }
                        i++;
                    }
                } else {
                    // Force refresh
                    List<Bouquet> refreshedBouquets = DeviceClient.getInstance().getBouquets(context, forceRefresh);

                    // Replace old
                    if (refreshedBouquets != null && refreshedBouquets.size() > 0) {
                        int i = 0;
                        newBouquets.clear();
                        newBouquets.addAll(refreshedBouquets);

                        for (Bouquet bq : refreshedBouquets) {
                            bq.count = i;
                            i++;
                        }

                    }
                }

                if (newBouquets.size() > 0) {
                    EpgManager.log("Saving " + limitedBouquets.size() + " to database. Profile: " + id, false, false);
                    database.saveBouquets(newBouquets, id);

                    // Skipped when called from loadLimitedBouquets, which fills the cache itself;
                    // otherwise the cache is dropped and rebuilt from what was just saved.
                    if (!limitedLoading) {
                        limitedBouquets.clear();
                        bouquetsCopy.clear();
                        clearBouquets();
                        getBouquets();
                    }

                    EpgManager.getInstance(context).notifyListeners("BOUQUET_DATA_AVAILABLE", null);
                }


            }
        } catch (Exception e) {
            // forceAdd makes this error visible in logcat even with debug logging off.
            EpgManager.log("ERROR: BQ: Update error" + e.getMessage(), true, false);
        }
    }

    /**
     * Falls back to the first bouquet of the trimmed list the first time; stays null when there
     * are no bouquets.
     */
    public final Bouquet getCurrentBouquet() {
        if (currentBouquet == null) {
            List<Bouquet> l = getBouquets();
            if (l != null && l.size() > 0) {
                currentBouquet = l.get(0);
            }
        }

        return currentBouquet;
    }

    public final void setCurrentBouquet(Bouquet bouquet) {
        currentBouquet = bouquet;
    }

    /**
     * Fetches now and next of the bouquet from the device, saves them and fires
     * EVENTLIST_NOW_NEXT; references of alternatives are mapped to the known service first. The
     * bouquet's picons are loaded too. Runs on the caller's (background) thread.
     */
    public final void getEventsNowNext(Bouquet bq) {
        // Called before the null check; loadPiconsForBouquet checks for null itself.
        loadPiconsForBouquet(bq);
        if (bq == null) {
            return;
        }

        List<EpgEvent> lEvents = DeviceClient.getInstance().getEventsNowNext(bq);
        if (lEvents != null) {
            for (EpgEvent lEvent : lEvents) {
                String lServiceRef = lEvent.getServiceRef();
                // Events for alternative groups are stored under the real service's reference,
                // found through findServiceByRef, which also matches display names.
                if (lServiceRef != null && lServiceRef.contains("alternatives")) {
                    Service2 lEntry = findServiceByRef(lServiceRef);
                    if (lEntry != null) {
                        lEvent.setServiceRef(lEntry.getServiceRef());
                    }
                }
            }

            database.saveNowEvents(lEvents, bq, getString(R.string.no_details), isAndroidTv() || isTvhPlayer());
            notifyListeners("EVENTLIST_NOW_NEXT", bq);
        } else {
            logDebug("Empty resultlist for " + bq.getName());
        }
    }

    /**
     * Forgets everything cached for the previous receiver (bouquets, timers, locations, overview,
     * picons, track settings, day headers) so it is read again for the new profile.
     */
    public final void resetProfileData() {
        clearBouquets();
        bouquetsCopy.clear();
        currentBouquet = null;
        cachedTimers = null;
        locations = null;
        overviewCache.clear();
        clearPicons();
        trackSettings = null;
        EpgDatabase.clearDayHeaders();
    }

    /**
     * Keeps the window out of screenshots and the recent-apps preview (the settings show
     * passwords).
     */
    public static void setSecureWindow(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Eventlist
    public final boolean updateEventList(String serviceName, Service2 service, boolean zapping, boolean streampreview,
                                         boolean updateAll) {
        boolean result = false;

        EpgManager.log("Singleton: Start updating eventlist for " + serviceName, false, false);
        String zapBefore = PreferenceProfiles.getInstance().getString("zap_before", "0");
        if ("3".equals(zapBefore)) {
            zapping = true;
        }

        if ("7".equals(zapBefore)) {
            streampreview = true;
        }

        List<EpgEvent> allEvents = DeviceClient.getInstance().getEventList(service, zapping, streampreview);

        if (allEvents != null) {
            // Try again with zapping
            if ("1".equals(zapBefore) && allEvents.size() < 2 && !zapping) {
                EpgManager.log("Singleton: Received empty eventlist for " + serviceName + " Trying with zapping.", false, false);

                allEvents = DeviceClient.getInstance().getEventList(service, true, false);
            } else if ("5".equals(zapBefore) && allEvents.size() < 2 && !zapping) {
                EpgManager.log("Singleton: Received empty eventlist for " + serviceName + " Trying with zapping (stream).", false, false);

                allEvents = DeviceClient.getInstance().getEventList(service, false, true);
            }

            // Checked again because the retry may have returned null.
            if (allEvents != null) {
                EpgManager.log("Singleton: Received eventlist for " + serviceName + " #events: " + allEvents.size(), false,
                        false);
                result = allEvents.size() != 0;

                // Save to database. No movies!
                database.saveEpgEvents(allEvents, service, false, false);

                if (updateAll) {
                    database.updateEventMovieFlags(service.getServiceRef(), null);
                }

                notifyListeners(
                        "EPG_SINGLE_DATA_AVAILABLE",
                        service);
                EpgManager.log("Singleton: Done saving eventlist for " + serviceName, false, false);

                // Search now
                if (updateAll) {
                    executeSearchRequests(context);
                }
            } else {
                EpgManager.log("Singleton: Empty eventlist for " + serviceName, false, false);
                notifyListeners("ERROR_OCCURED", "Singleton: Empty eventlist for " + serviceName);
            }
        } else {
            EpgManager.log("Singleton: Empty eventlist for " + serviceName, false, false);
            notifyListeners("ERROR_OCCURED", "Singleton: Empty eventlist for " + serviceName);
        }

        // When AppConfig.delayEnabled is set, consecutive per-service calls from a loop are spaced
        // 100 ms apart.
        try {
            if (AppConfig.delayEnabled) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }

        return result;
    }

    // Create notifications
    public final void executeSearchRequests(Context context) {
        EpgManager.log("Singleton: ExecuteSearchRequests", false, false);

        for (SearchRequest request : database.getSearchRequests()) {
            if (request.enabled) {
                Cursor c = database.getSearchEventsCursor(request, 0, true);

                if (c != null) {
                    try {
                        int count = c.getCount();
                        EpgManager.log(
                                MessageFormat.format(
                                        context.getString(R.string.sr_found_msg),
                                        count), false,
                                false);

                        if (count > 0) {
                            String content = MessageFormat.format(
                                    context.getString(R.string.sr_found_msg),
                                    count);
                            // A single hit uses its own singular text instead of the formatted
                            // count.
                            if (count == 1) {
                                content = context
                                        .getString(R.string.sr_found1_msg);
                            }

                            String channelName = "default";
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                    context,
                                    channelName).setSmallIcon(
                                    R.drawable.ic_find_in_page_white_18dp)
                                    .setContentTitle(
                                            context.getString(R.string.sr_title_inbox)
                                                    + " "
                                                    + request.title)
                                    .setContentText(content);
                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle
                                    .setBigContentTitle(context
                                            .getString(R.string.sr_result)
                                            + " '"
                                            + request.title
                                            + "'");

                            c.moveToFirst();
                            for (int i = 0; i < count; i++) {
                                // At most five event lines are shown, then one line with the
                                // number not shown. Example: 8 hits give rows 0 to 4 and a "more"
                                // line for 3.
                                if (i >= 5) {
                                    inboxStyle
                                            .addLine(MessageFormat.format(
                                                    context.getString(R.string.sr_found_more),
                                                    count - i)
                                            );
                                    break;
                                }

                                String name = c.getString(c
                                        .getColumnIndex("title"));
                                String serviceName = c.getString(c
                                        .getColumnIndex("servicename"));
                                try {

                                    // The start column is parsed with the database's full format
                                    // and shown in the short format. A row whose date fails to
                                    // parse just gets no line, but the cursor still moves on.
                                    String line = EpgDatabase.getShortDateTimeFormat()
                                            .format(
                                                    EpgDatabase.getDateTimeFormat()
                                                            .parse(c.getString(c
                                                                    .getColumnIndex("start"))))
                                            + " - "
                                            + name
                                            + " ("
                                            + serviceName
                                            + ")";

                                    inboxStyle.addLine(line);
                                } catch (ParseException e) {

                                }
                                c.moveToNext();
                            }

                            inboxStyle.setSummaryText(content);
                            mBuilder.setStyle(inboxStyle);

                            // Reusing the id of an earlier notification for the same title makes
                            // notify() replace it instead of stacking a second one.
                            if (notificationIds.containsKey(request.title)) {
                                log("Using existing notfication ID "
                                        + notificationId, false, false);
                                notificationId = notificationIds
                                        .get(request.title);
                            } else {
                                notificationId++;
                                notificationIds.put(request.title,
                                        notificationId);
                                log("Using new notfication ID " + notificationId,
                                        false, false);
                            }

                            // Creates an explicit intent for an Activity in
                            // your app
                            Intent resultIntent = new Intent(context,
                                    MainActivity.class);
                            resultIntent.setAction("INTENT_SEARCHREQUEST");
                            // The current timestamp makes each intent's extras differ from the
                            // last one; FLAG_UPDATE_CURRENT below then puts these extras into the
                            // existing PendingIntent.
                            resultIntent.putExtra("INTENTID",
                                    EpgDatabase.getDateTimeFormat()
                                            .format(new Date())
                            );
                            resultIntent
                                    .putExtra("INTENT_SEARCHREQUEST", true);
                            resultIntent.putExtra("title",
                                    request.title);
                            resultIntent.putExtra("title2",
                                    "TEST");
                            log("Adding search request title "
                                    + request.title, false, false);

                            PendingIntent resultPendingIntent = PendingIntent
                                    .getActivity(
                                            context,
                                            notificationId,
                                            resultIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);
                            mBuilder.setAutoCancel(true);
                            NotificationManager mNotificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.notify(notificationId,
                                    mBuilder.build()
                            );

                            if (request != null) {
                                // Mark the found events as notified
                                EpgDatabase db = this.database;
                                // A non-exclusive transaction lets readers keep querying while the
                                // sr flag is written.
                                db.database.beginTransactionNonExclusive();
                                ContentValues values = new ContentValues();
                                values.put("sr", 1);
                                db.database.update("events", values, db.buildSearchWhereClause(request, false), null);
                                db.database.setTransactionSuccessful();
                                db.database.endTransaction();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        c.close();
                    }
                }
            }
        }
    }

    // Movielist
    public final void updateMovieLocations(boolean refresh) {
        RecentPaths loadedLocations = EpgManager.getInstance(context).loadLocations(true, true, null);
        EpgManager.log("Singleton: Start updating all movie locations: #" + loadedLocations.history.size(), false, false);

        EpgManager.getInstance(context).notifyListeners("PROGRESS_MOVIE_START", loadedLocations.history.size());
        int count = 1;

        for (String location : loadedLocations.history) {
            // Folders are stored and queried with a trailing slash, so the same folder is not
            // treated as two.
            if (!location.endsWith("/")) {
                location += "/";
            }
            updateMovieList(location, refresh);

            EpgManager.getInstance(context).notifyListeners("PROGRESS_MOVIE_COUNT", count);

            count++;

            try {
                if (AppConfig.delayEnabled) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        }

        if (!(EpgManager.getInstance(context).tvhPlayer) && !(EpgManager.getInstance(context).tvhPlayerAlt)) {
            updateMovieList(getTrashDir(), refresh);
        }

        notifyListeners("MOVIE_DATA_AVAILABLE", null);
        EpgManager.log("Singleton: Done updating all movie locations: #" + loadedLocations.history.size(), false, false);
    }

    /**
     * Saves the folder's movies under the current profile. With refresh, listeners get
     * MOVIE_DATA_AVAILABLE for this folder; a null answer sends ERROR_OCCURED instead.
     */
    public final void updateMovieList(String location, boolean refresh) {
        EpgManager.log("Movies: Start updating movielist for "
                + location, false, false);
        List<EventDetails> movieList = DeviceClient.getInstance().getMovies(location, false);

        if (movieList != null) {
            EpgManager.log("Movies: Received movieList for "
                    + location + " #movies: " + movieList.size(), false, false);

            database.saveMovies(movieList, location,
                    PreferenceProfiles.getInstance(context).getOtherProfileId());

            EpgManager.log("Movies: Done saving movielist for "
                    + location, false, false);

            if (refresh) {
                notifyListeners("MOVIE_DATA_AVAILABLE", location);
            }
        } else {
            EpgManager.log("Movies: Empty eventlist for "
                    + location, false, false);
            notifyListeners("ERROR_OCCURED", "Singleton: Empty movielist for "
                    + location);
        }

        try {
            if (AppConfig.delayEnabled) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs the search on the receiver through its epgsearch endpoint and stores the hits. No
     * listener is notified, so the caller reads the results from the database afterwards.
     */
    public final void searchEvents(String query) {
        EpgManager.log("Singleton: Start search for " + query, false, false);
        String searchurl = "/web/epgsearch?search=" + DeviceClient.urlEncode(query);
        List<EpgEvent> allEvents = DeviceClient.getInstance().fetchEntries(searchurl, new EpgEventHandler("e2event", false));

        if (allEvents != null) {
            EpgManager.log("Singleton: Received eventlist for search " + query + " #events: " + allEvents.size(), false,
                    false);

            // Save to database
            database.saveSearchResults(allEvents, null);

            EpgManager.log("Singleton: Done saving search eventlist for query " + query, false, false);
        } else {
            EpgManager.log("Singleton: Empty search eventlist for query " + query, false, false);
        }
    }

    // Timer
    public final boolean updateTimers(boolean notify, boolean check) {
        if (timerUpdateRunning) {
            EpgManager.log("Skipping timer update because already running", false, false);
            return false;
        }

        timerUpdateRunning = true;
        boolean timerNew = false;

        try {
            EpgManager.log("Singleton: Start updating timerlist", false, false);

            List<TimerEntry> timers = null;

            // The extra VPS data is skipped in the cheap first fetch; it is requested only for the
            // list that is actually saved.
            boolean vps = PreferenceProfiles.getInstance(activity).getBoolean("check_timer_vps", false)
                    && !(PreferenceProfiles.getInstance(getContext()).getBoolean("vps_openwebif", false));

            if (!check || !vps) {
                timers = DeviceClient.getInstance().getTimers(
                        PreferenceProfiles.getInstance(activity).getBoolean("check_timer_vps", false),
                        false
                );
            } else {
                // The cheap list is fetched first; when nothing changed the method returns here,
                // and the finally block still clears the running flag.
                List<TimerEntry> checkTimer = DeviceClient.getInstance().getTimers(false, false);

                timerNew = timersChanged(checkTimer);

                if (!timerNew) {
                    return false;
                }

                timers = DeviceClient.getInstance().getTimers(
                        PreferenceProfiles.getInstance(activity).getBoolean(
                                "check_timer_vps",
                                false), false
                );
            }

            if (timers == null) {
                EpgManager.log("Singleton: Empty timerlist", false,
                        false);

                if (notify) {
                    notifyListeners("ERROR_OCCURED", "Singleton: Empty timerlist"
                    );
                }
            } else {
                if (check) {
                    // Without VPS, check mode reaches this point after a single fetch and compares
                    // that list instead.
                    timerNew = timersChanged(timers);
                } else {
                    timerNew = true;
                }

                EpgManager.log("Singleton: Received timerlist #events: " + timers.size(), false,
                        false);

                if (!check || timerNew) {
                    database.saveTimers(
                            timers,
                            false,
                            dreamPlayerMode || androidTvMode,
                            PreferenceProfiles.getInstance(context).getOtherProfileId()
                    );
                    // Rebuilt from the database rather than from timers, so the cache matches what
                    // saveTimers stored.
                    cachedTimers = new CopyOnWriteArrayList<>();
                    cachedTimers.addAll(database.getTimers());
                    EpgManager.log("Singleton: Done saving timerlist",
                            false, false
                    );

                    if (check) {
                        TaskManager.getInstance(activity)
                                .addTask(
                                        new RefreshAction(
                                                "Movie Link",
                                                Task.TaskPriority.NORMAL,
                                                true,
                                                false, false));
                    }
                }

                // Alarms are re-armed after every successful fetch, even when the list did not
                // change.
                addAlarmsForTimers(null);

                if (notify) {
                    notifyListeners("TIMER_DATA_AVAILABLE", currentBouquet);
                }
            }
        } catch (Exception e) {
        } finally {
            timerUpdateRunning = false;
        }

        return timerNew;
    }

    /**
     * Keeps notification alarms in step with the timer list; it does nothing in the dream player
     * and Android TV flavors. First it cancels every tracked alarm whose notification is not
     * showing, except ignoreId. Then, when timer notifications are enabled, it schedules the next
     * upcoming timer and every later timer that begins before the previous one ends.
     */
    public final void addAlarmsForTimers(Integer ignoreId) {
        if (dreamPlayerMode || androidTvMode) {
            return;
        }

        int ignore = -1;
        if (ignoreId != null) {
            ignore = ignoreId;
        }

        log("addAlarmForNextTimerEvents() Ignore: " + ignore, false, false);

        List<Integer> activeNotifications = new ArrayList<Integer>();

        try {
            final NotificationManager mgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Below API 23 the active-notification list stays empty, so every tracked alarm except
            // ignoreId is cancelled and scheduled again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i = 0; i < mgr.getActiveNotifications().length; i++) {
                    activeNotifications.add(mgr.getActiveNotifications()[i].getId());
                    log("Active notifications ignored " + mgr.getActiveNotifications()[i].getId(), false, false);
                }
            }

            AlarmManager am = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);

            List<Integer> removeKeys = new ArrayList<Integer>();
            for (Integer key : activeTimers.keySet()) {
                if (!activeNotifications.contains(key) && key.intValue() != ignore) {
                    log("Cancelling timer because it is not active " + key, false, false);

                    Intent timerAlarmIntent = new Intent(context,
                            NotificationAlarmReceiver.class);

                    PendingIntent pi = PendingIntent.getBroadcast(context,
                            key,
                            timerAlarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    mgr.cancel(key);
                    // Both request codes are cancelled: the timer's own key and key + 1000.
                    am.cancel(pi);

                    PendingIntent pi2 = PendingIntent.getBroadcast(context,
                            key + 1000,
                            timerAlarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(pi2);

                    removeKeys.add(key);
                }
            }

            for (Integer key : removeKeys) {
                activeTimers.remove(key);
            }
        } catch (Exception e) {
            log("Exception cancelling timers " + e.getMessage(), false, false);
        }

        // Timer notification enabled?
        if (PreferenceProfiles.getInstance(context).getBoolean("check_timer_notification", true)) {
            getTimers();

            // Search cached timers
            if (cachedTimers == null || cachedTimers.size() == 0) {
                return;
            }

            TimerEntry previousTimer = null;

            Date now = new Date();
            // This relies on cachedTimers being ordered by start, as database.getTimers() returns
            // them. Example: A 20:00-21:00, B 20:30-22:00, C 22:30-23:00 schedules A, then B
            // because it begins before A ends, then stops at C.
            for (TimerEntry timer : cachedTimers) {
                // Ignore inactive timers or already set alarms
                if (isTimerActive(timer, ignoredTimerIds) || isTimerInMap(timer, activeTimers)) {
                    continue;
                }

                // If previous is overlapping, skip this
                if (previousTimer != null
                        && (timer.end == null || !timer.end.after(now)
                        || timer.begin == null || previousTimer.end == null || !timer.begin
                        .before(previousTimer.end))) {
                    break;
                }

                if (timer.end == null || !timer.end.after(now)) {
                    continue;
                }

                // A notification already showing, or the ignored id, is not scheduled again, but
                // the timer still becomes previousTimer for the overlap test.
                if (!activeNotifications.contains(timer.hashKey()) && timer.hashKey() != ignore) {
                    EpgManager.log(
                            "Add timer notification "
                                    + timer.hashKey(), false, false
                    );
                    scheduleTimerAlarm(timer, timer.hashKey());
                }

                previousTimer = timer;
            }

        }
    }

    /**
     * Matches by name, by service when the timer has one, and by start millisecond when it has
     * one. A timer whose hashKey changed but whose identity is the same still counts as scheduled.
     * Entries in the map are assumed to have a begin date.
     */
    private static boolean isTimerInMap(TimerEntry timer, Map<Integer, TimerEntry> activeTimers) {
        for (Integer key : activeTimers.keySet()) {
            TimerEntry newTimer = activeTimers.get(key);
            if (timer != null && timer.name != null && timer.name.equals(newTimer.name)
                    && (timer.getServiceName() == null || (timer.getServiceName().equals(newTimer.getServiceName())))
                    && (timer.begin == null || (timer.begin.getTime() == newTimer.begin.getTime()))
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the timer's hashKey was added through registerTimerId; addAlarmsForTimers skips
     * such timers.
     */
    private static boolean isTimerActive(TimerEntry timer, List<Integer> ignoredTimerIds2) {
        for (Integer ignored : ignoredTimerIds2) {
            if (timer.hashKey() == ignored) {
                return true;
            }
        }

        return false;
    }

    /**
     * A start that has already passed is moved to five seconds from now, so a running timer still
     * gets its notification. The timer id is also the PendingIntent request code, so scheduling
     * the same id again replaces the earlier alarm's extras.
     */
    private void scheduleTimerAlarm(TimerEntry timer, int timerId) {
        Date n = new Date();

        Date begin = timer.begin;
        if (begin.before(n)) {
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, 5);
            begin = cal.getTime();
        }

        Intent timerAlarmIntent = new Intent(context,
                NotificationAlarmReceiver.class);
        timerAlarmIntent.putExtra("timerid", "ID:" + timerId);
        timerAlarmIntent.putExtra("action", "NOTIFY");
        log("Adding title " + timer.name, false, false);
        timerAlarmIntent.putExtra("title", timer.name);
        timerAlarmIntent.putExtra("desc",
                timer.getDisplayName());
        timerAlarmIntent.putExtra("start", EpgDatabase.getDateTimeFormat().format(
                begin.getTime())
        );
        if (timer.end != null) {
            timerAlarmIntent
                    .putExtra(
                            "end",
                            EpgDatabase.getDateTimeFormat().format(
                                    timer.end.getTime()));
        }

        PendingIntent timerAlarmPendingIntent = PendingIntent
                .getBroadcast(context,
                        timerId,
                        timerAlarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Recorded before the alarm is set, so the next addAlarmsForTimers pass sees it in
        // activeTimers.
        activeTimers.put(timerId, timer);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        log("Adding notification alarm ID "
                + timerId + " Timer: "
                + timer.name + " Time: "
                + EpgDatabase.getDateTimeFormat().format(
                begin.getTime()), false, false);
        setAlarm(alarmManager, begin, timerAlarmPendingIntent);
    }

    /**
     * Picks the strongest exact wake-up alarm the API level offers. From API 23 the alarm may also
     * fire in Doze. From API 19 setExact is needed because set() became inexact there. Older
     * devices use set(), which is still exact.
     */
    public static void setAlarm(AlarmManager alarmManager, Date time,
                                PendingIntent timerAlarmPendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setAlarmExactIdle(alarmManager, time, timerAlarmPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setAlarmExact(alarmManager, time, timerAlarmPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(),
                    timerAlarmPendingIntent);
        }
    }

    @TargetApi(23)
    private static void setAlarmExactIdle(AlarmManager alarmManager2, Date time,
                                          PendingIntent timerAlarmPendingIntent) {
        alarmManager2.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTime(),
                timerAlarmPendingIntent);
    }

    @TargetApi(19)
    private static void setAlarmExact(AlarmManager alarmManager2, Date time,
                                      PendingIntent timerAlarmPendingIntent) {
        alarmManager2.setExact(AlarmManager.RTC_WAKEUP, time.getTime(),
                timerAlarmPendingIntent);
    }

    /**
     * Request code to scheduled timer; shared by the cancel pass and isTimerInMap, and it survives
     * as long as the process.
     */
    public static Map<Integer, TimerEntry> activeTimers = new HashMap<>();

    /**
     * Builds a key from name, begin and end milliseconds for each fetched timer whose isActive()
     * is false and that ends in the future. It reports a change when the number of such keys
     * differs from the stored timer count, or when a stored key is missing. A null or empty fetch,
     * or a null stored list, reports no change. Example: stored [X] and fetched [X, Y], where Y
     * has already ended, gives one key, matching counts, and X found, so the result is false.
     */
    private boolean timersChanged(List<TimerEntry> newTimers) {
        if (newTimers != null && newTimers.size() > 0) {
            List<String> newTimerKeys = new ArrayList<>();
            List<String> oldtimerKeys = new ArrayList<>();

            List<TimerEntry> oldTimers = database.getTimers();

            if (oldTimers != null) {
                Date now = new Date();

                for (TimerEntry t : newTimers) {
                    if (!t.isActive() && t.end.after(now)) {
                        newTimerKeys.add(t.name + t.begin.getTime()
                                + t.end.getTime());
                    }
                }

                if (newTimerKeys.size() != oldTimers.size()) {
                    return true;
                }

                for (TimerEntry entry : oldTimers) {
                    oldtimerKeys.add(entry.name + entry.begin.getTime()
                            + entry.end.getTime());
                }

                for (String key : oldtimerKeys) {
                    if (!newTimerKeys.contains(key)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Autotimer
    public final boolean updateAutoTimers() {
        try {
            EpgManager.log("Singleton: Start updating autotimerlist", false, false);

            List allTimers = new ArrayList<>();

            List loadedTimers = DeviceClient.getInstance().loadAutotimers();
            if (loadedTimers != null) {
                allTimers.addAll(loadedTimers);

                EpgManager.log("Singleton: Received autotimerlist #events: " + allTimers.size(), false,
                        false);

                database.saveAutotimers(allTimers, PreferenceProfiles.getInstance(context).getOtherProfileId());

                notifyListeners("AUTOTIMER_DATA_AVAILABLE", currentBouquet);

                EpgManager.log("Singleton: Done saving autotimerlist",
                        false, false);

                return true;
            } else {

                notifyListeners("AUTOTIMER_DATA_AVAILABLE", currentBouquet);

                return !(DeviceClient.getInstance().resultMessage != null && DeviceClient.getInstance().resultMessage.length() > 0);
            }


        } catch (Exception e) {
            return false;
        }
    }

    // Playback
    public static boolean playService(Service2 service, boolean standbyCheck) {
        // With standbyCheck, a power-state request is sent before zapping.
        if (standbyCheck) {
            DeviceClient.getInstance().setPowerState(DeviceClient.Kind.STANDBY);
        }

        return DeviceClient.getInstance().zapTo(service);
    }

    /**
     * Keeps at most one listener per concrete class: a new instance replaces an older instance of
     * the same class, while adding the same instance twice changes nothing.
     */
    public final void addListener(PropertyChangeListener l) {
        if (!listeners.contains(l)) {

            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i).getClass().equals(l.getClass())) {
                    listeners.remove(i);
                }
            }

            listeners.add(l);
        }
    }

    // Listener handling

    public final void removeListener(PropertyChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Runs the listeners right away on the calling thread; the Runnable is called directly, not
     * posted. Listeners that touch views must switch to the UI thread themselves. The event source
     * is the anonymous Runnable, and the old value is always null.
     */
    public final void notifyListeners(final String property,
                                      final Object newValue) {
        new Runnable() {
            @Override
            public void run() {
                for (PropertyChangeListener l : listeners) {
                    l.propertyChange(new PropertyChangeEvent(this, property,
                            null, newValue));
                }
            }
        }.run();
    }

    /**
     * Searches the shown services of the trimmed bouquet list and returns the first bouquet that
     * contains the reference; errors give null.
     */
    public final Bouquet findBouquetOfService(Service2 service) {
        if (service == null) {
            return null;
        }
        try {
            for (Bouquet bq : getBouquets()) {
                for (Service2 svc : bq.shown) {
                    if ((service.getServiceRef()).equals(svc
                            .getServiceRef())) {
                        return bq;
                    }

                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public final Bouquet findBouquetOfServiceRef(String serviceRef) {
        if (serviceRef == null) {
            return null;
        }
        try {
            for (Bouquet bq : getBouquets()) {
                for (Service2 svc : bq.shown) {
                    if (serviceRef.equals(svc
                            .getServiceRef())) {
                        return bq;
                    }

                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Exact, case-sensitive match on reference; the first hit in list order wins.
     */
    public final Bouquet findBouquetByRef(String ref) {
        if (ref == null) {
            return null;
        }

        for (Bouquet bq : getBouquets()) {
            if (ref.equals(bq.reference)) {
                return bq;
            }
        }

        return null;
    }

    public final Bouquet findBouquetByName(String name) {
        if (name == null) {
            return null;
        }

        for (Bouquet bq : getBouquets()) {
            if (name.equals(bq.title)) {
                return bq;
            }
        }

        return null;
    }

    /**
     * Matches the argument against each service's serviceName2, ignoring case, and returns that
     * service's reference. getBouquets() is called only to make sure bouquetsCopy is filled; the
     * search then covers every service of every bouquet, including ones trimmed from the shown
     * list.
     */
    public final String findServiceNameByRef(String ref) {
        if (ref == null) {
            return null;
        }

        getBouquets();

        if (bouquetsCopy != null) {
            for (Bouquet bq : bouquetsCopy) {
                for (Service2 svc : bq.all) {

                    if (ref.equalsIgnoreCase(svc.serviceName2)) {
                        return svc
                                .getServiceRef();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches on reference or display name, within the shown services of the trimmed list only.
     */
    public final Service2 findServiceByRef(String serviceRef) {
        if (serviceRef == null) {
            return null;
        }

        for (Bouquet bq : getBouquets()) {
            for (Service2 svc : bq.shown) {

                if (serviceRef.equals(svc
                        .getServiceRef()) || serviceRef.equals(svc.displayName)) {
                    return svc;
                }
            }
        }

        return null;
    }

    public final Service2 findServiceByName(String serviceName) {
        if (serviceName == null) {
            return null;
        }

        for (Bouquet bq : getBouquets()) {
            for (Service2 svc : bq.shown) {

                if (serviceName.equalsIgnoreCase(svc.serviceName2)) {
                    return svc;
                }
            }
        }

        return null;
    }

    public final boolean hasTimerFor(EpgEvent event) {
        TimerEntry timer = findTimerFor(event);

        return timer != null;
    }

    /**
     * A timer matches when its isActive() is false, its service equals the event's reference, and
     * its begin and end millis enclose the event's start and end minutes. The loop walks
     * cachedTimers, which getTimers just filled. It returns the second match as soon as one is
     * found, otherwise the first, otherwise null.
     */
    public final TimerEntry findTimerFor(EpgEvent event) {
        List<TimerEntry> timers = getTimers();
        TimerEntry last = null;

        if (timers != null && event != null) {
            for (final TimerEntry timer : cachedTimers) {
                if (!timer.isActive() && timer.getServiceName() != null
                        && event.getServiceRef() != null
                        && timer.getServiceName().equals(
                        event.getServiceRef()) && event.startTime != null
                        && event.endTime != null && timer.begin != null
                        && timer.end != null
                        && timer.beginMillis <= event.startMinute
                        && timer.endMillis >= event.endMinute) {
                    if (last == null) {
                        last = timer;
                    } else {
                        return timer;
                    }
                }
            }
        }

        return last;
    }

    /**
     * Lazily fills the cache from the database; the returned list is the live cache, which later
     * refreshes replace.
     */
    public final List<TimerEntry> getTimers() {
        if (cachedTimers == null) {
            cachedTimers = new CopyOnWriteArrayList<>();
            cachedTimers.addAll(database.getTimers());
        }

        return cachedTimers;
    }

    /**
     * Unlike getTimers, always re-reads the database, even when a cache exists.
     */
    public final void refreshTimers() {
        log("Refresh cached timer list", false, false);
        cachedTimers = new CopyOnWriteArrayList<>();
        cachedTimers.addAll(database.getTimers());
    }

    /**
     * Collects the distinct values of column in cursor order. With refColumn, each row's mapped
     * reference from findServiceNameByRef is placed right after that row's value. A missing column
     * throws from getColumnIndexOrThrow. A read error stops the loop and keeps what was collected.
     * The cursor is not closed here.
     */
    public final List<String> readColumns(Cursor cursor, String column, String refColumn) {
        List<String> result = new ArrayList<>();

        int colNo = cursor.getColumnIndexOrThrow(column);
        int refNo = -1;

        if (refColumn != null) {
            refNo = cursor.getColumnIndexOrThrow(refColumn);
        }

        if (cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();

                String str = cursor.getString(colNo);
                if (!result.contains(str)) {
                    result.add(str);
                }

                if (refNo >= 0) {
                    String sn = this.findServiceNameByRef(cursor.getString(refNo));
                    if (sn != null && !result.contains(sn)) {
                        result.add(sn);
                    }
                }

                while (cursor.moveToNext()) {
                    str = cursor.getString(colNo);

                    if (!result.contains(str)) {
                        result.add(str);
                    }

                    if (refNo >= 0) {
                        String sn = this.findServiceNameByRef(cursor.getString(refNo));
                        if (sn != null && !result.contains(sn)) {
                            result.add(sn);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final List<NamedDate> getOverviewEvents(boolean useCache, boolean showPrime, int profileId) {
        return buildOverview(useCache, showPrime, profileId, false, false);
    }

    /**
     * Builds the list of jump targets for the overview and caches it per profile. It adds "Soon"
     * and "Prime" (with showPrime), then "Now", then hourly entries for up to two weeks, plus a
     * prime-time entry for each later day. With useCache set, a cached list is returned as it is;
     * otherwise a new list is placed in the cache before it is filled.
     */
    public final List<NamedDate> buildOverview(boolean useCache, boolean showPrime, int profileId, boolean forceAll, boolean plusOneHour) {

        ArrayList<NamedDate> overview = overviewCache.get(profileId);

        if (!useCache || overview == null) {
            overview = new ArrayList<NamedDate>();

            if (overviewCache.containsKey(profileId)) {
                overviewCache.remove(profileId);
            }

            overviewCache.put(profileId, overview);
        } else {
            return overview;
        }

        long primeTime = PreferenceProfiles.getInstance(context).getLong("prime_time", 0);
        // && binds tighter than ||, so this reads (preference and showPrime) or forceAll.
        boolean onlyPrime = PreferenceProfiles.getInstance(context).getBoolean("check_overview_onlyprime", true) && showPrime || forceAll;

        int primeHour = 20;
        int primeMinute = 15;
        // The preference holds a timestamp, and only its hour and minute are used; when it is
        // unset, prime time is 20:15.
        if (primeTime > 0) {
            GregorianCalendar primeTimeDate = new GregorianCalendar();
            primeTimeDate.setTimeInMillis(primeTime);
            primeHour = primeTimeDate.get(Calendar.HOUR_OF_DAY);
            primeMinute = primeTimeDate.get(Calendar.MINUTE);
        }

        GregorianCalendar primeDate = new GregorianCalendar();
        primeDate.set(Calendar.HOUR_OF_DAY, primeHour);
        primeDate.set(Calendar.MINUTE, primeMinute);
        primeDate.set(Calendar.SECOND, 0);
        primeDate.set(Calendar.MILLISECOND, 0);
        int primeDay = primeDate.get(Calendar.DAY_OF_YEAR);

        if (showPrime && !forceAll) {
            overview.add(new NamedDate(getString(R.string.soon), new Date()));
            overview.add(new NamedDate(getString(R.string.prime), primeDate.getTime()));
        }

        overview.add(new NamedDate(getString(R.string.now), new Date()));

        GregorianCalendar dateFrom = new GregorianCalendar();
        dateFrom.set(Calendar.MINUTE, 0);
        dateFrom.set(Calendar.SECOND, 0);
        dateFrom.set(Calendar.MILLISECOND, 0);

        // Calendar.HOUR is the 12-hour field, so this rewinds to midnight before noon and to noon
        // after it. Example: 15:40 becomes 12:00, and the first entry is then 13:00 instead of
        // 16:00.
        if (plusOneHour) {
            dateFrom.set(Calendar.HOUR, 0);
        }

        // Next two weeks
        boolean firstLoop = true;
        // 14 × 24 = 336 one-hour steps, which is two weeks of hours.
        for (int i = 0; i < 14 * 24; i++) {
            dateFrom.add(Calendar.HOUR_OF_DAY, 1);

            if (firstLoop) {
                nextHour = dateFrom.getTime();
                firstLoop = false;
            }

            int currentDay = dateFrom.get(Calendar.DAY_OF_YEAR);
            // Hourly entries are skipped entirely with forceAll. With onlyPrime they cover only
            // today and tomorrow before 04:00. Example: at 15:40 they run from 16:00 to 03:00,
            // which is 12 entries.
            if ((!onlyPrime || (currentDay == primeDay) || (currentDay == primeDay + 1 && dateFrom.get(Calendar.HOUR_OF_DAY) < 4)) && !forceAll) {
                overview.add(
                        new NamedDate(EpgManager.getInstance(context).formatDate(
                                dateFrom.getTime(), true)
                                + " "
                                + EpgDatabase.getLocalTimeFormat().format(dateFrom.getTime()),
                                dateFrom.getTime()));
            }

            // Add prime time
            if (showPrime && dateFrom.get(Calendar.HOUR_OF_DAY) == primeHour && (currentDay != primeDay || forceAll)) {

                dateFrom.set(Calendar.MINUTE, primeMinute);
                overview.add(
                        new NamedDate(
                                EpgManager.getInstance(context).formatDate(
                                        dateFrom.getTime(), true)
                                        + " "
                                        + getString(R.string.prime),
                                dateFrom.getTime()));
                dateFrom.set(Calendar.MINUTE, 0);
            }


        }

        return overview;
    }

    /**
     * Falls back from context to activity to the main activity, and gives "" when none is set, so
     * callers never receive null.
     */
    final String getString(int resId) {
        if (context != null) {
            return context.getString(resId);
        }

        if (activity != null) {
            return activity.getString(resId);
        }

        if (DreamFragment.mainActivity != null) {
            return DreamFragment.mainActivity.getString(resId);
        }

        return "";
    }

    /**
     * With a rootDir, scans that folder and merges new subfolders; otherwise it reloads the
     * top-level locations from the device. It announces the result and returns how many locations
     * there are.
     */
    public final int updateLocations(
            String rootDir) {
        // Now we have new locations
        EpgManager.log("Updating locations from " + rootDir, false, false);
        RecentPaths loadedLocations = EpgManager.getInstance(context).loadLocations(true, true, rootDir);
        EpgManager.log("Singleton: Received locations #" + loadedLocations.history.size(), false, false);
        notifyListeners("LOCATIONS_DATA_AVAILABLE", loadedLocations);

        return loadedLocations.history.size();
    }

    /**
     * Returns the stored tags when the fetch fails, without any notification; fetched tags are
     * saved and announced.
     */
    public final List<Label> updateTags() {
        List<Label> tags = null;

        EpgManager.log("Singleton: Start updating tags", false, false);
        tags = DeviceClient.getInstance().getTags();
        if (tags == null) {
            return loadTags();
        } else {
            EpgManager.log("Singleton: Received tags #" + tags.size(), false,
                    false);
            database.saveTags(tags);
            notifyListeners("TAGS_DATA_AVAILABLE", tags);
        }

        return tags;
    }

    public static boolean moveFile(String oldPath, String newPath) {
        boolean success = false;

        EpgManager.log("Singleton: Start moving file: " + oldPath + " to " + newPath, false, false);

        success = DeviceClient.getInstance().moveFiles(oldPath, newPath);
        EpgManager.log("Singleton: Move result " + Boolean.valueOf(success).toString(), false, false);

        return success;
    }

    /**
     * The log shows the key when given, else the raw command; both are passed on.
     */
    public static boolean sendRemoteControl(
            Context context2, Range key, boolean longKey, String rcCommand) {
        if (key != null) {
            EpgManager.log("Singleton: Remote control: "
                    + key.key, false, false);
        } else if (rcCommand != null) {
            EpgManager.log("Singleton: Remote control: "
                    + rcCommand, false, false);
        }
        return DeviceClient.getInstance().sendRemoteCommand(context2,
                key, longKey, rcCommand
        );
    }

    /**
     * Asks the receiver's API to create the folder. If that fails, it runs mkdir over SSH on the
     * joined path with a slash added between the parts. The SSH result is returned.
     */
    public static boolean createFolder(String path, String newFolder) {
        boolean success = false;
        EpgManager.log("Singleton: Start creating folder: " + path + newFolder, false, false);
        success = DeviceClient.getInstance().createDirectory(path, newFolder);
        EpgManager.log("Singleton: Creation result " + Boolean.valueOf(success).toString(), false, false);
        if (!success) {
            String ourPath = path;
            if (!ourPath.endsWith("/")) {
                ourPath = ourPath + "/";
            }
            return DeviceClient.getInstance().executeSshCommand("mkdir " + quoteShellArg(ourPath + newFolder));
        }

        return success;
    }

    /**
     * Wraps the value in single quotes and writes each inner quote as '\'' (close quote, escaped
     * quote, reopen). Example: a'b becomes 'a'\''b', so the shell sees one literal argument.
     */
    private static String quoteShellArg(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * First checks that the stored internal host answers and records the unreachable error if not.
     * Success means the service could be played or the box is not in standby; isInStandby is asked
     * only when playing failed. Otherwise a power-state request is sent and playing is tried once
     * more.
     */
    public static boolean isBoxReachable(String serviceName) {
        String lastHost = PreferenceProfiles.getInstance().getString(
                "edittext_host_internal", "");

        // Check if reachable
        if (!DeviceClient.getInstance().isReachableInternal(lastHost)) {
            DeviceClient.getInstance().setError(DeviceClient.unreachableError);
            return false;
        }

        if ((DeviceClient.getInstance().playService(serviceName))
                || !(DeviceClient.getInstance().isInStandby())) {
            return true;
        } else {
            // Power on
            EpgManager.log("Box is in standby. Waking up...", false, false);
            DeviceClient.getInstance().setPowerState(DeviceClient.Kind.STANDBY);

            return (DeviceClient.getInstance().playService(serviceName));
        }
    }

    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size;
    }

    /**
     * A missing package gives false, but any other failure gives true, so an unexpected error
     * counts as installed. A null context gives false.
     */
    public final boolean isPackageInstalled(String packageName) {
        try {
            if (context == null) {
                return false;
            }
            PackageManager pm = context.getPackageManager();

            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Notifies with the service whose name matches the device's answer; that value is null when no
     * service matches.
     */
    public final String getActiveServiceInfo(boolean notify) {
        String deviceName = DeviceClient.getInstance().getDeviceName();
        if (notify) {
            notifyListeners("ACTIVE_SERVICE_INFORMATION", findServiceByName(deviceName));
        }

        return deviceName;
    }

    public static boolean playStream(String streamUrl, Activity activity,
                                     boolean vlc, String serviceName, EpgEvent event) {
        return DeviceClient.getInstance().startStream(activity, null,
                streamUrl, vlc, serviceName, event
        );
    }

    /**
     * References that hold a stream URL bypass the receiver and open the URL directly as video. A
     * trailing ":" plus the service name is cut off first; for example "stream.ts:News" becomes
     * "stream.ts". Other references go through DeviceClient.startStream.
     */
    public static boolean playServiceOnActivity(Service2 streamService,
                                                Activity activity, boolean vlc, EpgEvent event) {
        DeviceClient deviceClient = DeviceClient.getInstance();
        String myRef = streamService.getServiceRef();

        if (DeviceClient.isStreamUrl(myRef)) {
            String serviceName = streamService.serviceName2;
            Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW);
            String url = DeviceClient.extractIptvUrl(myRef, serviceName);
            String str2 = ":" + serviceName;
            if (serviceName != null && url.endsWith(str2)) {
                url = url.substring(0, url.lastIndexOf(str2));
            }
            log("Stream URL: " + url + "'", false, false);

            intent.setDataAndType(Uri.parse(url),
                    "video/*");

            return DeviceClient.launchStream(intent, activity,
                    null, url, null, null, null,
                    vlc, myRef,
                    serviceName,
                    true);
        } else {
            return deviceClient.startStream(activity, myRef, null, vlc,
                    streamService.serviceName2, event
            );
        }
    }

    // Locations
    public final RecentPaths loadLocations(boolean recursive,
                                           boolean fromUrl, String folder) {
        if (folder != null && folder.length() > 0) {
            RecentPaths ftpLocations = null;
            // With symlinks followed, folders found only over SSH are added to the FTP result, but
            // only names that pass isSimplePath.
            if (PreferenceProfiles.getInstance(context).getBoolean("follow_symlinks", false)) {
                DeviceClient client = DeviceClient.getInstance();
                boolean followSymLinks = PreferenceProfiles.getInstance(context).getBoolean("follow_symlinks", false);
                boolean recursiveSSH = PreferenceProfiles.getInstance(context).getBoolean("include_subdirs", true);
                ftpLocations = client.getFtpLocations(folder);
                if (ftpLocations == null) {
                    ftpLocations = new RecentPaths();
                }
                EpgManager.log("Singleton: Received locations from FTP #: " + ftpLocations.history.size(), false, false);

                RecentPaths sshLocations = DeviceClient.getInstance().listDirectories(
                        folder,
                        PreferenceProfiles.getInstance(context).getBoolean("follow_symlinks", false)
                );

                EpgManager.log("Singleton: Received locations from SSH #: " + ftpLocations.history.size(), false, false);

                for (String addItem : sshLocations.history) {
                    if (!ftpLocations.history.contains(addItem) && isSimplePath(addItem)) {
                        EpgManager.log("SSH only location: " + addItem, false, false);
                        ftpLocations.history.add(addItem);
                    }
                }
            } else {
                DeviceClient client = DeviceClient.getInstance();
                boolean followSymLinks = PreferenceProfiles.getInstance(context).getBoolean("follow_symlinks", false);
                boolean recursiveSSH = PreferenceProfiles.getInstance(context).getBoolean("include_subdirs", true);
                ftpLocations = client.getFtpLocations(folder);
                if (ftpLocations == null) {
                    ftpLocations = new RecentPaths();
                }
                EpgManager.log("Singleton: Received locations from FTP #: " + ftpLocations.history.size(), false, false);
            }

            // Collect data of already present items
            RecentPaths oldAll = loadLocations(false, false, null);
            RecentPaths oldRecursive = loadLocations(true, false, null);

            int newItems = 0;
            // Counts folders not yet stored; the count goes into newLocationCount, and saving
            // happens only when it is above 0.
            for (String addItem : ftpLocations.history) {
                if (!oldAll.history.contains(addItem)) {
                    newItems++;
                }
            }

            newLocationCount = newItems;
            EpgManager.log("Singleton: New locations: " + newItems, false, false);

            newLocationCount = newItems;

            if (newItems > 0) {
                database.saveLocationList(
                        ftpLocations,
                        PreferenceProfiles.getInstance(getContext()).getOtherProfileId());

                locations = database.getLocationList(
                        recursive, PreferenceProfiles.getInstance(getContext()).getOtherProfileId());
                locationsRecursive = recursive;

                // Find out allActive
                List<String> missingLocations = new ArrayList<>();

                // Keeps a new folder enabled only when its direct parent is already a stored
                // folder or another folder in this scan. Example: known "/hdd/movie/" keeps
                // "/hdd/movie/a/". "/hdd/movie/a/b/" stays enabled only if "/hdd/movie/a/" was
                // also found; otherwise it is disabled.
                for (String itemToCheck : ftpLocations.history) {
                    // Deeper than one folder?
                    boolean ok = false;

                    for (String oldRec : oldRecursive.history) {
                        if (!itemToCheck.startsWith(oldRec)) {
                            continue;
                        }

                        String remainingFolder = itemToCheck.replace(oldRec, "");
                        // split("/") on "a/" gives one part and on "a/b/" gives two, so at most
                        // one part means exactly one folder level deeper.
                        if (remainingFolder.split("/").length <= 1) {
                            ok = true;
                        }
                    }

                    // Not found, look into new collection
                    if (!ok) {
                        for (String newRec : ftpLocations.history) {
                            // Ignore itself
                            if (itemToCheck.equals(newRec)) {
                                continue;
                            }

                            if (!itemToCheck.startsWith(newRec)) {
                                continue;
                            }

                            String remainingFolder = itemToCheck.replace(newRec, "");
                            if (remainingFolder.split("/").length <= 1) {
                                ok = true;
                            }
                        }
                    }

                    if (!ok) {
                        missingLocations.add(itemToCheck);
                    }
                }

                getInstance(activity).database.setLocationsEnabled(missingLocations, false);
            }
        } else if (fromUrl) {

            // Must not be on Main-thread! Check
            if (Looper.myLooper() == Looper.getMainLooper()) {
                EpgManager.log("You are on the main thread. Avoid network connection here", false, false);

                // When calling Network in MainThread, use this:
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Only the root directories
            RecentPaths topLocations = DeviceClient.getInstance().getLocations();
            // An empty or failed device answer leaves the stored list untouched and does not set
            // defaults; the list is still re-read from the database below.
            if (topLocations != null && topLocations.history.size() > 0) {
                locations = topLocations;
                EpgManager.log("Singleton: Received locations #: " + locations.history.size(), false, false);

                // Check movie folders
                ensureMovieDirs(topLocations);

                database.saveLocationList(locations, PreferenceProfiles.getInstance(getContext()).getOtherProfileId());
            }

            locations = database.getLocationList(
                    recursive, PreferenceProfiles.getInstance(getContext()).getOtherProfileId());
            locationsRecursive = recursive;
        } else if (locations == null || recursive != locationsRecursive) {
            locations = database.getLocationList(
                    recursive, PreferenceProfiles.getInstance(getContext()).getOtherProfileId());

            if (locations == null || locations.history.size() == 0) {
                // The recursive call passes the same empty folder, so it goes down the fromUrl
                // path and fetches from the device.
                locations = loadLocations(
                        recursive, true, folder);
            }

            locationsRecursive = recursive;
        }

        return locations;
    }

    /**
     * Number of previously unknown folders found by the last folder scan; written only by
     * loadLocations.
     */
    public static int newLocationCount = 0;

    /**
     * The whole name must use only letters, digits, '-', '.', '_', space, slash or backslash.
     * Example: "/hdd/movie/Film (2)/" is rejected because of the parentheses.
     */
    private static boolean isSimplePath(String addItem) {
        Pattern p = Pattern.compile("^[-a-zA-Z0-9._ \\\\\\/]+");
        Matcher m = p.matcher(addItem);
        return m.matches();
    }

    /**
     * Fills in the default movie and trash folders only when their preferences are empty. Which
     * paths exist comes from the stored flags and from the given location list, with a trailing
     * slash added for the comparison. The movie default switches to the /media variant only when
     * that variant alone was seen. The trash default goes through the .Trash and trashcan variants
     * in order and falls back to the first.
     */
    private void ensureMovieDirs(RecentPaths rp) {
        boolean moviePathExists = PreferenceProfiles.getInstance().getBoolean("hddMovieExists", false);
        boolean moviePathExists2 = PreferenceProfiles.getInstance().getBoolean("mediaHddMovieExists", false);

        boolean trashPathExists = PreferenceProfiles.getInstance().getBoolean("hddTrashDirExists", false);
        boolean trashPathExists2 = PreferenceProfiles.getInstance().getBoolean("mediaHddTrashDirExists", false);

        boolean trashcanPathExists = PreferenceProfiles.getInstance().getBoolean("hddTrashcanDirExists", false);
        boolean trashcanPathExists2 = PreferenceProfiles.getInstance().getBoolean("mediaHddTrashcanDirExists", false);

        for (String dir : rp.history) {
            String newDir = dir;
            if (!newDir.endsWith("/")) {
                newDir += "/";
            }

            if (newDir.equals("/hdd/movie/")) {
                moviePathExists = true;
            }

            if (newDir.equals("/media/hdd/movie/")) {
                moviePathExists2 = true;
            }

            if (newDir.equals("/hdd/movie/.Trash/")) {
                trashPathExists = true;
            }

            if (newDir.equals("/media/hdd/movie/.Trash/")) {
                trashPathExists2 = true;
            }

            if (newDir.equals("/hdd/movie/trashcan/")) {
                trashcanPathExists = true;
            }

            if (newDir.equals("/media/hdd/movie/trashcan/")) {
                trashcanPathExists2 = true;
            }
        }

        // Movie location
        String def1 = PreferenceProfiles.getInstance(context).getString("edittext_movie_dir", "");
        if (def1 == null || def1.length() == 0) {
            String newDefault = "/hdd/movie";

            if (!moviePathExists && moviePathExists2) {
                newDefault = "/media/hdd/movie";
            }
            EpgManager.log("Setting default movie dir to: " + newDefault, false, false);

            PreferenceProfiles.getInstance(context).putString("edittext_movie_dir", newDefault);
        }

        // Trash location
        String def2 = PreferenceProfiles.getInstance(context).getString("edittext_trash_dir", "");
        if (def2 == null || def2.length() == 0) {
            String newDefault2 = "/hdd/movie/.Trash";

            if (!trashPathExists) {
                if (trashPathExists2) {
                    newDefault2 = "/media/hdd/movie/.Trash";
                } else {
                    if (trashcanPathExists) {
                        newDefault2 = "/hdd/movie/trashcan";
                    } else if (trashcanPathExists2) {
                        newDefault2 = "/media/hdd/movie/trashcan";
                    }
                }
            }
            EpgManager.log("Setting default trash dir to: " + newDefault2, false, false);

            PreferenceProfiles.getInstance(context).putString("edittext_trash_dir", newDefault2);
        }

    }

    /**
     * Always loads the recursive list, so a later loadLocations(true, ...) can use the cache.
     */
    public final void reloadLocations(boolean notify) {
        locations = database.getLocationList(
                true, PreferenceProfiles.getInstance(getContext()).getOtherProfileId());
        locationsRecursive = true;

        if (notify) {
            notifyListeners("LOCATIONS_DATA_AVAILABLE", locations);
            notifyListeners("LOCATIONS_DATA_CHANGED", locations);
        }
    }

    /**
     * Trims the preference. With slash set, one trailing '/' is ensured; without it, one trailing
     * '/' or '\' is removed. Example: "/hdd/movie//" with slash false gives "/hdd/movie/".
     */
    public final String getMovieDir(boolean slash) {
        String result = PreferenceProfiles.getInstance(context).getString("edittext_movie_dir", "/hdd/movie").trim();

        if (slash && !result.endsWith("/")) {
            result = result + "/";
        } else if (!slash && (result.endsWith("/") || result.endsWith("\\"))) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Always ends in '/', matching how movie folders are stored, but unlike getMovieDir it does
     * not trim.
     */
    public final String getTrashDir() {
        String result = PreferenceProfiles.getInstance(context).getString("edittext_trash_dir", "/hdd/movie/.Trash");

        if (!result.endsWith("/")) {
            result = result + "/";
        }

        return result;
    }

    /**
     * Collects the file references of stored movies that have no cover image yet and hands them to
     * the client to fetch and store covers. For an empty cursor, moveToFirst leaves it after the
     * last row, so the loop does nothing.
     */
    public final void updateCovers() {

        Cursor cursor = database.getMoviesCursor(null, 0,
                null
        );

        int serviceRefNo = cursor.getColumnIndex("servicereffile");
        int coverNo = cursor.getColumnIndex("cover");

        List<String> refs = new ArrayList<String>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            byte[] cover = cursor.getBlob(coverNo);

            if (cover == null) {
                refs.add(cursor.getString(serviceRefNo));
            }

            cursor.moveToNext();
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        log("Singleton: Searching for cover for movies count: " + refs.size(), false, false);

        DeviceClient.getInstance().saveCovers(refs, context, database);
    }

    /**
     * Reads stored tags sorted by name; without an open database handle the result is an empty
     * list.
     */
    public final List<Label> loadTags() {
        List<Label> result = new ArrayList<>();

        Cursor c = database.database != null ? database.database.query(
                "tags",
                null,
                null,
                null,
                null,
                null,
                "tagname"
        ) : null;
        if (c != null && c.getCount() > 0) {
            int tNo = c.getColumnIndex("tagname");
            c.moveToFirst();

            while (!c.isAfterLast()) {
                Label tag = new Label();
                tag.value = c.getString(tNo);

                result.add(tag);

                c.moveToNext();
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return result;
    }

    /**
     * Messages that contain the unreachable marker always get a dialog, even when showDialog is
     * false; other messages with showDialog false become a long toast "title: message". The text
     * is localized first, and a null message ends silently in the outer catch.
     */
    public final void showMessage(final Activity activity, String title, String message, boolean showDialog) {
        try {
            boolean error = false;

            if (message.toLowerCase().contains(DeviceClient.unreachableError.toLowerCase())) {
                error = true;
            }

            message = localizeError(context, message);

            if (!showDialog && !error) {
                Toast.makeText(activity, title + ": " + message,
                        Toast.LENGTH_LONG).show();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity,
                        getDialogTheme());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                try {
                    final AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Unlike the other variant checks, this one answers false while no context is set.
     */
    public final boolean isVariantOne() {
        if (context != null) {
            return "1".equals(getString(R.string.app_version_code)) || "3".equals(getString(R.string.app_version_code));
        }

        return false;
    }

    public final boolean isVariantTwo() {
        return "4".equals(getString(R.string.app_version_code)) || "3".equals(getString(R.string.app_version_code));
    }

    public final boolean isVariantThree() {
        return "5".equals(getString(R.string.app_version_code)) || "14".equals(getString(R.string.app_version_code)) || "15".equals(getString(R.string.app_version_code));
    }

    private static boolean dvbPlayer = false;
    private static boolean dvbPlayerAlt = false;
    private static boolean tvhPlayer = false;
    private static boolean tvhPlayerAlt = false;



    public static boolean isDvbPlayer() {
        return dvbPlayer;
    }

    public static boolean isDvbPlayerAlt() {
        return dvbPlayerAlt;
    }

    public static boolean isTvhPlayer() {
        return tvhPlayer;
    }

    public static boolean isTvhPlayerAlt() {
        return tvhPlayerAlt;
    }

    private static boolean dreamPlayerMode = false;
    private static boolean androidTvMode = false;
    private static boolean debugMode = false;

    public static boolean isDreamPlayer() {
        return dreamPlayerMode;
    }

    public static boolean isAndroidTv() {
        return androidTvMode;
    }

    /**
     * Reads the "max_services" preference (default "200"). Variant one is capped at 10. A
     * non-numeric value gives 10 for variant one and 150 otherwise; for example "abc" without
     * variant one gives 150.
     */
    public final int getMaxServices() {
        int maxServices = 10;
        try {
            String iMaxServices = PreferenceProfiles.getInstance(context)
                    .getString("max_services", "200");

            maxServices = Integer.valueOf(iMaxServices);

            if (isVariantOne() && maxServices > 10) {
                maxServices = 10;
            }
        } catch (Exception e) {
            if (isVariantOne()) {
                maxServices = 10;
            } else {
                maxServices = 150;
            }
        }

        return maxServices;
    }

    public final String formatDate(Date date, boolean showWeekDay) {
        return formatDate(date, showWeekDay, false, false, false, false);
    }

    /**
     * Today and tomorrow become words, found by comparing formatted day strings. Otherwise the
     * first set option wins, in this order: firstDayLong, showWeekDay (two-letter or short
     * weekday), shortWeekday, shortDay, then the default date-with-weekday format. A null date
     * gives "".
     */
    public final String formatDate(Date date, boolean showWeekDay,
                                   boolean firstDayLong, boolean twoLetterWeekday,
                                   boolean shortWeekday, boolean shortDay) {
        if (date != null) {
            Date nowDate = new Date();
            String nowString = EpgDatabase.getDateFormat().format(nowDate);
            String dateString = EpgDatabase.getDateFormat().format(date);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            String tomorrowString = EpgDatabase.getDateFormat().format(
                    cal.getTime());

            // Comparing formatted strings instead of timestamps makes any time on the same day
            // count as today.
            if (nowString.equals(dateString)) {
                return getString(R.string.today);
            } else if (tomorrowString.equals(dateString)) {
                return getString(R.string.tomorrow);
            }

            if (firstDayLong) {
                return EpgDatabase.getLongWeekdayDateFormat().format(
                        date);
            } else if (showWeekDay) {
                if (twoLetterWeekday) {
                    // Keeps the first two letters of the full weekday name, then adds day and
                    // month.
                    return EpgDatabase.getWeekdayFormat().format(
                            date).substring(0, 2)
                            + " "
                            + EpgDatabase.getDayMonthFormat().format(date);
                } else {
                    return EpgDatabase.getShortWeekdayDateFormat()
                            .format(date);
                }
            } else if (shortWeekday) {
                return EpgDatabase.getShortWeekdayDateFormat()
                        .format(date);
            } else if (shortDay) {
                return EpgDatabase.getLongDateWeekdayFormat().format(date);
            } else {
                return EpgDatabase.getDateWeekdayFormat().format(date);
            }
        } else {
            return "";
        }
    }

    /**
     * On first run, picks the device language if it is one of the supported ones, else English,
     * and stores the choice. It then sets it as the default locale and on the context's resources.
     * From API 24 the returned context carries the new configuration, so the caller has to use the
     * return value.
     */
    public static Context applyLanguage(Context context) {
        String languageId = PreferenceProfiles.getInstance(context).getString("language_id", "");
        if (languageId == null || languageId.length() == 0) {
            // Try to set
            String locale = Locale.getDefault().getLanguage();
            if ("de".equalsIgnoreCase(locale)) {
                languageId = "de";
            } else if ("it".equalsIgnoreCase(locale)) {
                languageId = "it";
            } else if ("pt".equalsIgnoreCase(locale)) {
                languageId = "pt";
            } else if ("fr".equalsIgnoreCase(locale)) {
                languageId = "fr";
            } else if ("pl".equalsIgnoreCase(locale)) {
                languageId = "pl";
            } else if ("es".equalsIgnoreCase(locale)) {
                languageId = "es";
            } else {
                languageId = "en";
            }

            EpgManager.log("Setting language to load: " + languageId, false, false);

            PreferenceProfiles.getInstance(context).putString("language_id", languageId);
        }

        EpgManager.log("Loading language: " + languageId, false, false);

        Locale locale = new Locale(languageId);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
            context = context.createConfigurationContext(config);
        } else {
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }

        return context;
    }

    /**
     * Maps the "theme_id" preference to a style; an unknown id or null gives the dark theme.
     * setTheme only affects views inflated afterwards, so this must run before the activity sets
     * its content. The status bar colour is then taken from the new theme.
     */
    public final void applyTheme(Activity a1) {
        String tm = PreferenceProfiles.getInstance(a1).getString("theme_id", "light");
        EpgManager.log("Setting theme " + tm, false, false);

        if (tm != null) {
            if ((tm.equals("light"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light);
            } else if ((tm.equals("light_teal"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Teal);
            } else if ((tm.equals("light_cyan"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Cyan);
            } else if ((tm.equals("light_grey"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Grey);
            } else if ((tm.equals("light_indigo"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Indigo);
            } else if ((tm.equals("light_orange"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Orange);
            } else if ((tm.equals("light_gmail"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_DeepOrange);
            } else if ((tm.equals("light_brown"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Brown);
            } else if ((tm.equals("light_green"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Green);
            } else if ((tm.equals("light_dgrey"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_DarkGrey);
            } else if ((tm.equals("light_yellow"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Yellow);
            } else if ((tm.equals("light_red"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Light_Red);
            } else if ((tm.equals("dark_holo"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Dark_Retro);
            } else if ((tm.equals("dark_indigo"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Dark_Indigo);
            } else if ((tm.equals("dark_grey"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Dark_Grey);
            } else if ((tm.equals("dark_dgrey"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Dark_DarkerGrey);
            } else if ((tm.equals("amoled"))) {
                a1.setTheme(R.style.Theme_ZenroTec_Material_AMOLED);
            } else {
                a1.setTheme(R.style.Theme_ZenroTec_Material_Dark);
            }
        } else {
            a1.setTheme(R.style.Theme_ZenroTec_Material_Dark);
        }

        setStatusBarColor2(getThemeColorById(R.attr.colorPrimaryDarkCustom), a1);
    }

    /**
     * Any id not starting with "light", and a missing id, counts as dark.
     */
    public final boolean isDarkTheme() {
        String tm = PreferenceProfiles.getInstance(activity).getString(
                "theme_id", "light");

        return tm == null || !tm.startsWith("light");
    }

    /**
     * Only the exact id "light" gets the second colour; every other theme, including the coloured
     * light ones, gets the first. transparency is the alpha value from 0 to 255.
     */
    public final int getThemeColor(int transparency) {
        String tm = PreferenceProfiles.getInstance(activity).getString(
                "theme_id", "light");
        if (tm == null || !(tm.equals("light"))) {
            return Color.argb(transparency, 0x2a, 0x35, 0x3a);
        } else {
            return Color.argb(transparency, 0x28, 0x35, 0x93);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor2(int color, Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(color);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a message on the receiver's screen and copies the receiver's answer text into
     * client.resultMessage. Success requires exactly one result entry that reports success.
     */
    public static boolean sendMessage(String text, int type, int timeout) {
        DeviceClient client = DeviceClient.getInstance();
        List<ApiResult> resultList = client.fetchEntries("web/message?text=" + DeviceClient.urlEncode(text) + "&type=" + type + "&timeout=" + timeout, new SimpleXmlParser("e2simplexmlresult"));

        if (resultList != null && resultList.size() == 1) {
            client.resultMessage = resultList.get(0).message;
            EpgManager.log("Send message to: " + text + " -> " + client.resultMessage, false, false);
            return resultList.get(0).success;
        } else {
            return false;
        }
    }

    /**
     * Blocks the calling thread for timeout seconds (10 gives 10000 ms), then asks for the user's
     * answer. It returns 1 when the answer contains "YES", 0 for any other answer, and -1 when
     * there is no single successful result.
     */
    public static int getMessageAnswer(int timeout) {
        DeviceClient client = DeviceClient.getInstance();
        SystemClock.sleep(timeout * 1000);
        List<ApiResult> resultList = client.fetchEntries("web/messageanswer", new SimpleXmlParser("e2simplexmlresult"));

        if (resultList != null && resultList.size() == 1 && resultList.get(0).success) {
            if (resultList.get(0).message.toUpperCase().contains("YES")) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public final void checkStream(Service2 service, Activity activity) {
        startStreamCheck(service, activity, true, null);
    }

    /**
     * Starts a new background check each time and keeps it in streamCheckTask; the check decides
     * between zapping, streaming, asking the user or showing a transcoding choice.
     */
    public final void startStreamCheck(Service2 service, Activity activity, boolean checkReuse, String launchFromAndroidTvId) {
        log("Start stream check task", false, false);
        streamCheckTask = new StreamCheckTask(activity, this, service, checkReuse, launchFromAndroidTvId);
        streamCheckTask.execute(new String[0]);
    }

    /**
     * With alwaysZap, it queues a zap and then a stream task. With no tuner free (tunerCount 0 or
     * less), it asks the user whether to zap first. "Always" also stores the choice. With a free
     * tuner, it streams without zapping, through an AndroidTvStreamTask when a target id is given.
     * The tasks queued from the dialog buttons carry no timer.
     */
    public final void zapAndStream(final Activity activity, int tunerCount, Service2 service, final boolean transcoding, boolean alwaysZap,
                                   final boolean reuseZap, final String launchFromAndroidTvId, final EpgEvent timer) {
        final Service2 svc = service;
        final String desc = (service != null) ? (svc.serviceName2)
                : "Unknown";

        if (alwaysZap) {
            TaskManager
                    .getInstance(activity)
                    .addTask(
                            new ZapFailedAction(
                                    "Zap" + desc,
                                    Task.TaskPriority.HIGH,
                                    svc));

            // Now stream
            try {
                // Holds the calling thread for one second between queuing the zap and the stream;
                // called from onPostExecute or a button, that is the UI thread.
                Thread.sleep(1 * 1000);
            } catch (Exception e) {
            }

            TaskManager
                    .getInstance(activity)
                    .addTask(
                            new StreamPlayingTask(
                                    "Stream " + desc,
                                    Task.TaskPriority.HIGH,
                                    svc, transcoding, reuseZap, timer, activity));
        } else {
            // No, ask user
            if (tunerCount <= 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity,
                        getDialogTheme()
                );
                builder.setTitle(R.string.zap);
                builder.setMessage(R.string.only_one_tuner);
                builder.setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TaskManager.getInstance(activity).addTask(new ZapFailedAction("Zap"
                                        + desc, Task.TaskPriority.HIGH, svc)
                                );

                                try {
                                    Thread.sleep(1 * 1000);
                                } catch (Exception e) {
                                }

                                TaskManager
                                        .getInstance(activity)
                                        .addTask(
                                                new StreamPlayingTask("Stream " + desc,
                                                        Task.TaskPriority.HIGH, svc,
                                                        transcoding, reuseZap)
                                        );
                            }
                        });

                builder.setNegativeButton(
                        R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (svc != null) {
                                    TaskManager
                                            .getInstance(activity)
                                            .addTask(
                                                    new StreamPlayingTask(
                                                            "Stream " + desc,
                                                            Task.TaskPriority.HIGH,
                                                            svc, transcoding, reuseZap));
                                }
                            }
                        });

                builder.setNeutralButton(
                        R.string.always,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the choice so later checks take the alwaysZap path
                                // without asking.
                                PreferenceProfiles.getInstance(EpgManager.this.activity).putBoolean("check_always_zap", true);

                                TaskManager.getInstance(activity).addTask(new ZapFailedAction("Zap"
                                        + desc, Task.TaskPriority.HIGH, svc)
                                );

                                try {
                                    Thread.sleep(1 * 1000);
                                } catch (Exception e) {
                                }

                                TaskManager
                                        .getInstance(activity)
                                        .addTask(
                                                new StreamPlayingTask(
                                                        "Stream " + desc,
                                                        Task.TaskPriority.HIGH,
                                                        svc, transcoding, reuseZap));
                            }
                        });

                try {
                    final AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e3) {
                    // Device may sleep
                }
            } else {

                if (service != null) {
                    if (launchFromAndroidTvId != null) {
                        TaskManager
                                .getInstance(activity)
                                .addTask(
                                        new AndroidTvStreamTask(
                                                "Stream Android TV " + desc,
                                                Task.TaskPriority.HIGH,
                                                svc, launchFromAndroidTvId, null, null));
                    } else {
                        TaskManager
                                .getInstance(activity)
                                .addTask(
                                        new StreamPlayingTask(
                                                "Stream " + desc,
                                                Task.TaskPriority.HIGH,
                                                svc, transcoding, reuseZap, timer, null));
                    }
                }
            }
        }
    }

    /**
     * Only the theme id prefix counts; a missing preference is treated as "light".
     */
    public final int getDialogTheme() {
        if (PreferenceProfiles.getInstance(activity).getString(
                "theme_id", "light").startsWith("light")) {
            return R.style.Theme_ZenroTec_Material_Alert_Dialog_Light;
        } else {
            return R.style.Theme_ZenroTec_Material_Alert_Dialog_Dark;
        }
    }

    /**
     * Below API 21 a dedicated progress style is used; from 21 progress dialogs share the alert
     * styles.
     */
    public final int getProgressTheme() {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            if (PreferenceProfiles.getInstance(activity).getString(
                    "theme_id", "light").startsWith("light")) {
                return R.style.Theme_ZenroTec_Material_Progress_Dialog_Light;
            } else {
                return R.style.Theme_ZenroTec_Material_Progress_Dialog_Dark;
            }
        } else {
            if (PreferenceProfiles.getInstance(activity).getString(
                    "theme_id", "light").startsWith("light")) {
                return R.style.Theme_ZenroTec_Material_Alert_Dialog_Light;
            } else {
                return R.style.Theme_ZenroTec_Material_Alert_Dialog_Dark;
            }
        }
    }

    /**
     * Works out in the background how many tuners are free for streaming, then picks the stream
     * path on the UI thread. The timer field is always null here, so the zapAndStream calls
     * receive no timer.
     */
    final class StreamCheckTask extends AsyncTask {
        private final EpgManager owner;
        private final Activity activity;
        private final EpgEvent timer;
        private final String androidTvTarget;
        private int tunerCount = 0;
        private boolean failed = false;
        private Service2 service;
        private boolean reuseZap;


        public StreamCheckTask(Activity activity, EpgManager owner, Service2 service, boolean reuseZap, String androidTvTarget) {
            this.owner = owner;
            this.service = service;
            this.activity = activity;
            this.reuseZap = reuseZap;
            this.androidTvTarget = androidTvTarget;
            this.timer = null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Box box = DeviceClient.getInstance().getDeviceAbout();

            // With no device information the check assumes two tuners. If no service was given, it
            // stays null, so onPostExecute neither shows a message nor streams.
            if (box == null) {
                tunerCount = 2;
            } else {

                if (box != null) {
                    // Without a service, the device's current one is looked up by reference first,
                    // then through findServiceNameByRef.
                    if (service == null) {
                        String currentServiceRef = DeviceClient.getInstance().getDeviceName();

                        service = getInstance(EpgManager.this.context)
                                .findServiceByRef(
                                        currentServiceRef);

                        if (service == null) {
                            String otherRef = getInstance(EpgManager.this.context)
                                    .findServiceNameByRef(
                                            currentServiceRef);

                            service = getInstance(EpgManager.this.context)
                                    .findServiceByRef(
                                            otherRef);
                        }
                    }

                    if (service == null) {
                        failed = true;
                        return false;
                    } else {
                        // The "number_tuners" preference overrides the device's tuner count when
                        // above 0, and a count of 0 or less becomes 2. Example: 2 tuners, one
                        // running timer on another channel, and the box showing a third channel
                        // give 2 - 1 - 1 = 0, so the user is asked.
                        tunerCount = box.nims.size();
                        if (PreferenceProfiles.getInstance(activity)
                                .getInt("number_tuners", 0) > 0) {
                            tunerCount = PreferenceProfiles.getInstance(activity)
                                    .getInt("number_tuners", 0);
                        }

                        EpgManager.log(
                                "Tuner count: "
                                        + tunerCount
                                , false, false
                        );

                        tunerCount = tunerCount <= 0 ? 2 : tunerCount;

                        // Reduce by active timers
                        List<EpgEvent> timers = owner.database
                                .getActiveTimers();
                        // Each running timer on a different service with a non-empty name takes
                        // one tuner.
                        for (EpgEvent timer : timers) {
                            if (timer.getServiceRef() != null
                                    && !timer.getServiceRef().equals(service.getServiceRef())
                                    && timer.getName() != null
                                    && timer.getName() != null
                                    && timer.getName().length() > 0) {
                                tunerCount--;
                            }
                        }

                        EpgManager.log(
                                "Tuner count after timer: " + tunerCount, false, false
                        );

                        // Reduce by one tuner if not the one we are watching
                        String currentServiceRef = owner.findServiceNameByRef(
                                box.serviceName
                        );

                        if (currentServiceRef != null
                                && !currentServiceRef.equals(service.getServiceRef())) {
                            tunerCount--;
                        }

                        EpgManager.log("Tuner count after svc: " + tunerCount, false, false);
                    }
                }
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final EpgManager owner = this.owner;
            final Activity activity = this.activity;
            final int tunerCount = this.tunerCount;
            final Service2 service = this.service;
            final boolean failed = this.failed;
            final boolean reuseZap = this.reuseZap;
            final String launchFromAndroidTvId = this.androidTvTarget;
            final EpgEvent timer = this.timer;

            EpgManager.logDebug("onStreamCheckTaskCompleted");

            // The task has already finished here, so cancel() has no effect; the reference is just
            // dropped.
            if (owner.streamCheckTask != null) {
                owner.streamCheckTask.cancel(true);
                owner.streamCheckTask = null;
            }

            if (failed && activity != null) {
                Toast.makeText(
                        activity,
                        owner.getString(R.string.stream_not_possible),
                        Toast.LENGTH_LONG).show();
            }

            // Open stream
            if (service != null) {
                // The "streaming_disabled" preference stops here with a dialog, before any zap or
                // stream is queued.
                if (PreferenceProfiles.getInstance(activity).getBoolean("streaming_disabled", false)) {
                    // Feature is disabled
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity,
                            owner.getDialogTheme()
                    );
                    builder.setTitle(R.string.stream_disabled_title);
                    builder.setMessage(R.string.stream_disabled_msg);
                    builder.setPositiveButton(R.string.ok, null);

                    try {
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        // Device may sleep
                    }

                    return;
                }


                // The Android TV path never transcodes and never shows the transcoding choice.
                if (launchFromAndroidTvId != null) {
                    owner.zapAndStream(activity, tunerCount, service,
                            false, PreferenceProfiles.getInstance(activity).getBoolean("check_always_zap", false),
                            reuseZap, launchFromAndroidTvId, timer);
                } else {
                    final boolean transcodingEnabled = PreferenceProfiles
                            .getInstance(activity)
                            .getBoolean("transcoding_enabled", false);

                    final boolean alwaysZap = PreferenceProfiles.getInstance(activity).getBoolean(
                            "check_always_zap",
                            false
                    );

                    // Transcoding behaviour 1 lets the user choose in a dialog. The tuner count is
                    // passed in position, alwaysZap in isLive and reuseZap in isRecording.
                    if (transcodingEnabled
                            && 1 == PreferenceProfiles
                            .getInstance(activity)
                            .getInt("transcoding_behaviour", 0)) {
                        TranscodingDialog dialog = new TranscodingDialog();
                        dialog.activity = activity;
                        dialog.position = tunerCount;
                        dialog.service = service;
                        dialog.isLive = alwaysZap;
                        dialog.isRecording = reuseZap;

                        try {
                            dialog.show(activity.getFragmentManager(), "fragment_transcoding_dialog");
                        } catch (Exception e) {
                            EpgManager.logError("Exception", e);

                        }
                    } else if (transcodingEnabled) {
                        owner.zapAndStream(activity, tunerCount, service, true,
                                alwaysZap, reuseZap,
                                null, timer);
                    } else {
                        owner.zapAndStream(activity, tunerCount, service, false,
                                alwaysZap, reuseZap,
                                null, timer);
                    }
                }
            }
        }
    }

    /**
     * Index 0 to 4 send standby, sleep, reboot, deep standby and GUI restart; 5 reboots through an
     * SSH command. The result is true when the device answered with at least one value, and any
     * other index gives false.
     */
    public static boolean hasProfileItems(int which) {
        DeviceClient client = DeviceClient.getInstance();
        List<StringFlag> values = null;
        if (which == 0) {
            values = client.setPowerState(DeviceClient.Kind.STANDBY);
        } else if (which == 1) {
            values = client.setPowerState(DeviceClient.Kind.SLEEP);
        } else if (which == 2) {
            values = client.setPowerState(DeviceClient.Kind.REBOOT);
        } else if (which == 3) {
            values = client.setPowerState(DeviceClient.Kind.DEEP_STANDBY);
        } else if (which == 4) {
            values = client.setPowerState(DeviceClient.Kind.RESTART_GUI);
        } else if (which == 5) {
            return client.executeSshCommand("shutdown -r now");
        }

        if (values != null) {
            return values.size() > 0;
        }

        return false;
    }

    /**
     * Resolves a theme attribute to a resource id once and caches the id per attribute; without an
     * activity it returns null.
     */
    public final Drawable getThemeDrawable(int id) {

        if (activity != null) {
            if (!attributeCache.containsKey(id)) {
                TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{id});
                int attributeResourceId = a.getResourceId(0, 0);
                attributeCache.put(id, attributeResourceId);
            }

            int resId = attributeCache.get(id);
            return activity.getResources().getDrawable(resId);
        } else {
            return null;
        }
    }

    public final int getThemeResourceId(int id) {

        if (activity != null) {
            if (!attributeCache.containsKey(id)) {
                TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{id});
                int attributeResourceId = a.getResourceId(0, 0);
                attributeCache.put(id, attributeResourceId);
            }

            return attributeCache.get(id);
        } else {
            return 0;
        }
    }

    public final int getThemeColorById(int id) {
        return getColorById(id, activity);
    }

    /**
     * Resolves a theme colour attribute once per id and caches the colour. Without an activity, or
     * on failure, it logs and returns 0, which callers cannot tell apart from transparent black.
     */
    public final int getColorById(int id, Activity a) {
        try {
            if (a != null) {
                if (!colorCache.containsKey(id)) {
                    TypedArray a2 = a.getTheme().obtainStyledAttributes(new int[]{id});
                    int attributeResourceId = a2.getResourceId(0, 0);
                    colorCache.put(id, a.getResources().getColor(
                            attributeResourceId));
                }

                return colorCache.get(id);
            } else {
                EpgManager.log("getColorResourceID for id " + id + " can not be fulfilled because not Mainactivity", false, false);
            }
        } catch (Exception e) {
            EpgManager.log("EXCEPTION getColorResourceID for id " + id + " can not be fulfilled because not Mainactivity", false, false);

        }

        return 0;

    }

    /**
     * Presence means the database was asked about this key; the value is its answer.
     */
    private final Map<String, Boolean> piconAvailable = new HashMap<String, Boolean>();
    private final Map<Integer, Integer> colorCache = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> attributeCache = new HashMap<Integer, Integer>();

    public final int getScreenWidth() {
        return getWidth(false, null, activity);
    }

    /**
     * In multi-window mode with a view given, the view's width is used. Below API 17 a hidden
     * raw-width getter is called through reflection. From 17, real includes the system bars, while
     * otherwise only the app area is measured. Any reflection failure falls back to getSize, and
     * with no activity the result is 0.
     */
    public final int getWidth(boolean real, View newView, Activity activity2) {
        if (activity2 == null) {
            activity2 = activity;
        }

        if (activity2 != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && activity2.isInMultiWindowMode() && newView != null) {
                return newView.getWidth();
            }
            WindowManager wm = activity2
                    .getWindowManager();
            try {
                if (Build.VERSION.SDK_INT < 17) {
                    return (Integer) Display.class.getMethod("getRawWidth").invoke(wm.getDefaultDisplay());
                }

                Point realSize = new Point();
                Display display = wm.getDefaultDisplay();
                if (real) {
                    Display.class.getMethod("getRealSize", Point.class)
                            .invoke(display, realSize);
                } else {
                    Display.class.getMethod("getSize", Point.class).invoke(
                            display, realSize);

                }

                return realSize.x;

            } catch (Exception ex) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                return size.x;
            }
        }

        return 0;
    }

    public final int getScreenHeight() {
        return getHeight2(false, null, activity);
    }

    /**
     * Same choices as getWidth, applied to height.
     */
    public final int getHeight2(boolean real, View newView, Activity activity2) {
        if (activity2 == null) {
            activity2 = activity;
        }

        if (activity2 != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && activity2.isInMultiWindowMode() && newView != null) {
                return newView.getHeight();
            }
            WindowManager wm = activity2
                    .getWindowManager();
            try {
                if (Build.VERSION.SDK_INT < 17) {
                    return (Integer) Display.class.getMethod("getRawHeight").invoke(wm.getDefaultDisplay());
                }

                Point realSize = new Point();
                Display display = wm.getDefaultDisplay();
                if (real) {
                    Display.class.getMethod("getRealSize", Point.class)
                            .invoke(display, realSize);
                } else {
                    Display.class.getMethod("getSize", Point.class).invoke(
                            display, realSize);

                }

                return realSize.y;


            } catch (Exception ex) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                return size.y;
            }
        }

        return 0;

    }

    /**
     * Screen height minus action bar and status bar. Example: 1920 - 168 - 72 gives 1680 px;
     * either part is 0 when it cannot be read.
     */
    public final int getContentHeight() {
        return this.getScreenHeight() - this.getActionBarHeight()
                - this.getStatusBarHeight();
    }

    /**
     * Reads the platform's "status_bar_height" dimension; a missing resource or any error gives 0.
     */
    private int getStatusBarHeight() {
        try {
            if (activity != null) {
                int result = 0;
                int resourceId = activity.getResources()
                        .getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = activity.getResources()
                            .getDimensionPixelSize(resourceId);
                }
                return result;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only MainActivity's support action bar counts, and its height is 0 until it has been laid
     * out.
     */
    public final int getActionBarHeight() {
        try {
            if (activity != null && activity instanceof MainActivity) {
                return ((MainActivity) activity).getSupportActionBar()
                        .getHeight();
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Position in the trimmed list; a null or unknown bouquet gives 0, so it falls back to the
     * first entry.
     */
    public final int indexOfBouquet(Bouquet selectedBouquet) {
        if (selectedBouquet != null) {
            int idx = 0;
            for (Bouquet bq : limitedBouquets) {
                if (bq.reference.equals(selectedBouquet.reference)) {
                    return idx;
                }

                idx++;
            }
        }

        return 0;
    }

    /**
     * Playable services of the trimmed list in bouquet order; a service listed in two bouquets
     * appears twice.
     */
    public final List<Service2> getAllServices() {
        List<Service2> services = new ArrayList<>();

        for (Bouquet bq : getInstance(context).getBouquets()) {
            for (Service2 svc : bq.playable) {
                services.add(svc);
            }

        }

        return services;
    }

    /**
     * Keeps timers that are running right now, meaning begin before now and end after now, and
     * whose isActive() is false.
     */
    public static List<TimerEntry> filterActiveTimers(List<TimerEntry> timers2) {

        Date now = new Date();

        List<TimerEntry> filtered = new ArrayList<>();

        if (timers2 != null) {
            for (TimerEntry timer : timers2) {
                if (!timer.isActive() && timer.begin != null
                        && timer.begin.before(now) && timer.end != null
                        && timer.end.after(now)) {
                    filtered.add(timer);
                }
            }
        }

        return filtered;
    }

    /**
     * Counts as HD when either side exceeds 1700 px or the "alwaysHDIcon" preference is set.
     */
    public final boolean isHdDisplay() {
        return (getScreenWidth() > 1700)
                || (getScreenHeight() > 1700)
                || (PreferenceProfiles.getInstance(context)
                .getBoolean("alwaysHDIcon", false));
    }

    public final boolean isWidePicons() {
        return this.isHdDisplay()
                && (PreferenceProfiles.getInstance(context)
                .getLong("maxPiconWidth", 100) > 200);
    }

    /**
     * Matches on reference or title. forceRefresh is false, so an empty cache is filled from the
     * database only, without a device fetch.
     */
    public final List<Service2> getBouquetServices(String bouquetKey) {
        if (bouquetKey != null) {
            for (Bouquet bq : loadLimitedBouquets(
                    PreferenceProfiles.getInstance(getContext()).getOtherProfileId(),
                    false)) {
                if (bouquetKey.equals(bq.reference)
                        || bouquetKey.equals(bq.title)) {
                    return bq.playable;
                }
            }
        }

        return null;
    }

    public static void contactSupport(String locations, String filename, Activity activity) {
        TaskManager
                .getInstance(activity)
                .addTask(
                        new FileTask(
                                "Contact support",
                                Task.TaskPriority.NORMAL_BEFORE, locations, filename, activity));
    }

    /**
     * Returns the titles of stored autotimer rows whose location is exactly "/"; the cursor is
     * closed when it was opened.
     */
    public final List<String> getRootBouquetTitles() {
        List<String> list = new ArrayList<>();
        Cursor cursor = this.database.getAutotimersCursor();

        if (cursor != null) {
            int locationId = cursor
                    .getColumnIndex("location");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String loc = cursor.getString(locationId);

                if (loc != null && loc.equals("/")) {
                    list.add(cursor.getString(cursor.getColumnIndex("title")));
                }

                cursor.moveToNext();
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Builds calendar objects and discards them; nothing is kept, and any exception is swallowed.
     */
    public static void prepareCalendar() {
        try {
            GregorianCalendar.getInstance();

            int days = (new Random()).nextInt(25);

            Calendar other = GregorianCalendar.getInstance();
            other.set(Calendar.YEAR, 2016);
            other.set(Calendar.MONTH, 3);
            other.set(Calendar.DATE, days + 5);
        } catch (Exception e) {

        }
    }

    /**
     * True when the app_type resource names the store variant that isAmazon() checks for.
     */
    public final boolean isAmazon() {
        if ("Amazon".equals(getString(R.string.app_type))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "Downloads" stands for the public downloads folder. The check creates the folder, writes and
     * deletes a small test file, and returns true. Any failure is logged, a storage permission
     * request is started, and false is returned.
     */
    public final boolean checkFolderWritable(String path) {
        if ("Downloads".equals(path)) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        EpgManager.log("Folder check start " + path, false, false);

        try {
            File folder = new File(path);
            folder.mkdirs();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(folder.getAbsolutePath() + "//" + "test.txt"), "utf-8"));

            try {
                writer.write("Test");
            } finally {
                writer.close();
            }

            File test = new File(folder.getAbsolutePath() + "//" + "test.txt");
            test.delete();

            return true;
        } catch (Exception e) {
            EpgManager.log("Folder check failed " + e.getMessage(), false, false);

            EpgManager.requestStoragePermission(activity);
            return false;
        }
    }

    /**
     * Below API 23 the permission is granted at install, so the answer is true without asking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int res = activity.checkSelfPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE");
        return (res != PackageManager.PERMISSION_DENIED);
    }

    /**
     * Returns false when it had to open the system permission request. The result then arrives
     * later with request code 0, so the caller must try again after the user answers.
     */
    public static boolean requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int res = activity.checkSelfPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (res == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        0);
                return false;
            }
        }

        return true;
    }

    /**
     * Entries are separated by commas, and "#31#" stands for a comma inside an entry. Example:
     * "A,B#31#C" gives ["A", "B,C"], while an empty preference gives one empty entry.
     */
    public final List<String> getVpsServices() {
        List<String> vpsList = new ArrayList<>();
        String[] vpsList2 = PreferenceProfiles.getInstance(activity).getString("VPS_SERVICES", "").split(",");

        for (String vps : vpsList2) {
            vpsList.add(vps.replace("#31#", ","));
        }

        return vpsList;
    }

    /**
     * Only below Lollipop, where the check box drawable is swapped by hand. The drawable follows
     * the current checked state and the exact "light" theme, so it must be called again after the
     * state changes.
     */
    public static void styleCheckBox(CheckBox chk, Activity activity) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if ("light".equals(PreferenceProfiles.getInstance(activity).getString("theme_id", "light"))) {
                if (chk.isChecked()) {
                    chk.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_015_material);
                } else {
                    chk.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_000_material);
                }
            } else {
                if (chk.isChecked()) {
                    chk.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_015_white);
                } else {
                    chk.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_000_white);
                }
            }
        }

    }

    /**
     * Hash keys of timers excluded from notification alarms; entries are added by registerTimerId
     * and never removed here.
     */
    public static List<Integer> ignoredTimerIds = new ArrayList<>();

    public static void registerTimerId(TimerEntry newTimer) {
        if (newTimer != null) {
            ignoredTimerIds.add(newTimer.hashKey());
        }
    }

    /**
     * Sends a play request to another device running the Android TV flavor, on the port chosen by
     * getAndroidTvPort. A movie sends PLAY_MOVIE with the event's service reference, which needs a
     * non-null event; otherwise PLAY_SVC is sent. Success means the reply starts with "OK", and
     * any exception gives false.
     */
    public static boolean sendToAndroidTv(Service2 service, Activity activity, String address, String movieRef, EpgEvent event) {
        try {

            // When a service is given, the event passed in is replaced by the stored now-playing
            // event for that service.
            if (service != null) {
                event = EpgManager.getInstance(activity).database.getNowPlayingEvent(
                        service.getServiceRef(),
                        service.serviceName2,
                        activity.getString(R.string.no_details)
                );
            }

            String targetUrl = "http://" + address + ":" + EpgManager.getAndroidTvPort(activity);

            HttpRequest r = new HttpRequest(targetUrl);
            r.open();

            if (movieRef != null) {
                r.addParameter("action", "PLAY_MOVIE");
                r.addParameter("movie_svcref", movieRef);
                r.addParameter("svcref", event.getServiceRef());
            } else {
                r.addParameter("svcref", service.getServiceRef());
                r.addParameter("action", "PLAY_SVC");

            }
            if (event != null) {
                r.addParameter("event_title", event.getName());
                r.addParameter("event_desc", event.getDisplayText());
                r.addParameter("event_start", "" + event.getStartSeconds());
                // Start goes as seconds and duration as whole minutes.
                r.addParameter("event_duration", "" + (event.durationSeconds / 60));
            }

            r.send();

            String result = r.readResponse();

            log("Response: " + result, false, false);

            return result != null && result.startsWith("OK");
        } catch (Exception ex) {
            log("Exception while sending to Android TV " + ex.getMessage(), false, false);
            return false;
        }
    }

    /**
     * Summarises the receiver and the network link. It covers the tuner count, standby, and a scan
     * guess that is true when the box is awake but showing a name that matches no known service.
     * It also reports the Wi-Fi level from 0 to 4, whether the link is Ethernet, and the currently
     * running timers except in the dream player flavor. With no device information it returns a
     * fixed offline summary.
     */
    public final Settings2 getStatusInfo(Activity activity) {
        Settings2 info = null;

        Box box = DeviceClient.getInstance().getDeviceAbout();
        if (box != null) {
            int activeTuners = box.nims.size();

            boolean isInStandby = DeviceClient.getInstance().isInStandby();

            // Scanning?
            boolean isScanning = false;
            if (!isInStandby) {
                Service2 serviceOfThisBox = getInstance(context).findServiceByName(box.serviceName);
                if (serviceOfThisBox == null) {
                    isScanning = true;
                }
            }

            int rssi = -1;
            boolean isOnEthernet = false;

            try {
                boolean isWifi = isWifiAvailable();

                // The signal level is mapped onto 5 levels; errors leave rssi at -1 and
                // isOnEthernet false.
                if (isWifi) {
                    int numberOfLevels = 5;
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    rssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                }

                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connManager.getActiveNetworkInfo();

                isOnEthernet = ni.getType() == ConnectivityManager.TYPE_ETHERNET;

            } catch (Exception e) {

            }

            if (!EpgManager.getInstance(activity).dreamPlayerMode) {
                List<TimerEntry> filteredTimers = EpgManager.getInstance(context).filterActiveTimers(
                        DeviceClient.getInstance().getTimers(false, false));

                info = new Settings2(activeTuners, isInStandby, filteredTimers, false, isScanning, rssi, isOnEthernet);
            } else {
                info = new Settings2(activeTuners, isInStandby, null, false, isScanning, rssi, isOnEthernet);
            }
        } else {
            info = new Settings2(0, true, null, true, false, -1, false);
        }

        return info;
    }

    /**
     * Replaces the "<title>" placeholder in url with the encoded title, cut before any SnnEnn tag.
     * Example: "Show S01E02 Pilot" sends "Show".
     */
    public static void openInBrowser(String url, EpgEvent event, Activity activity) {
        if (event != null) {
            try {
                String title = stripSeasonEpisode(event.getName());

                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("<title>", DeviceClient.urlEncode(title)))));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lists the movies stored for the trash folder and asks for confirmation; OK queues one delete
     * task per movie. The random suffix gives each task a different name. fragment.onActionDone
     * runs on OK and Cancel but not for the empty-trash message. The dialog is built and shown on
     * the UI thread.
     */
    public final void deleteTrashMovies(final Activity activity, final DreamFragment fragment)

    {
        Cursor trash = getInstance(activity).database.getMoviesCursor(
                getInstance(activity).getTrashDir(), 0, null);
        trash.moveToFirst();
        final Marked marked = fragment.pageController.getCurrentPage().holderFor(trash);
        final List<EpgEvent> movies = new ArrayList<>();
        while (!trash.isAfterLast()) {
            movies.add(fragment.pageController.getCurrentPage().createEvent(trash, marked));

            trash.moveToNext();
        }

        final AlertDialog.Builder builder;

        if (movies.size() == 0) {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.delete_movie);
            builder.setMessage(R.string.empty_trash);
            builder.setPositiveButton(R.string.ok, null);
        } else {
            builder = new AlertDialog.Builder(activity);

            if (movies.size() == 1) {
                builder.setTitle(R.string.delete_movie);
                builder.setMessage(movies.get(0).getName());

            } else {
                builder.setTitle(R.string.delete_movies);
                StringBuilder sb = new StringBuilder();
                int i = 1;
                for (final EpgEvent trashEntry : movies) {
                    sb.append(i);
                    sb.append(". ");
                    sb.append(trashEntry.getName());
                    sb.append("\n");
                    i++;
                }

                builder.setMessage(sb.toString());
            }
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (final EpgEvent trashEntry : movies) {
                                TaskManager
                                        .getInstance(activity)
                                        .addTask(
                                                new MovieDeleteAction(
                                                        "Delete movie "
                                                                + UUID.randomUUID().toString(),
                                                        Task.TaskPriority.NORMAL_BEFORE,
                                                        trashEntry.poster,
                                                        trashEntry.getName(),
                                                        movies.size() > 1));
                            }

                            fragment.onActionDone();
                        }
                    }
            );

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            fragment.onActionDone();
                        }
                    });
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns two things: the root folders of a tree built from the sorted location list, with the
     * movie folder moved to the front, and that list itself. With activeOnly, every stored
     * location is listed and marked by whether it is in the recursive list. Otherwise the
     * recursive list is used and every folder is marked.
     */
    public final Object[] getLocationTree(boolean activeOnly) {
        List<String> movieLocations = new ArrayList<>();

        if (activeOnly) {
            movieLocations = EpgManager.getInstance(activity).database.getLocationList(true, PreferenceProfiles.getInstance().getOtherProfileId()).history;
        }

        List<Folder> result = new ArrayList<>();

        RecentPaths locations = loadLocations(!activeOnly, false, null);
        ArrayList<String> history = new ArrayList<>(locations.history);
        Collections.sort(history);

        String movieDir = getMovieDir(true);
        // Any entry other than the first that equals the movie folder is removed and the movie
        // folder is inserted at index 0.
        for (int i = history.size() - 1; i >= 0; i--) {
            String path = history.get(i);
            if (i > 0 && RecentPaths.pathsEqual(path, movieDir)) {
                // Move movie dir to top
                history.remove(i);
                history.add(0, movieDir);
            }
        }

        int locationIdx = 0;

        // Parse existing path
        for (String fullPath : history) {
            // The index is the path's position in the final history list, so the tree and the list
            // stay aligned.
            Folder item = new Folder(fullPath, locationIdx, !activeOnly || movieLocations.contains(fullPath));

            // Search parent
            Folder parent = findLocationNode(result, item);
            if (parent != null) {
                parent.addChild(item);
            } else {
                // Add a new node and keep track of parent
                String currentPath = fullPath;
                // Walks up from the path, creating container folders until it reaches "/" or an
                // existing parent. Example: "/media/hdd/movie/" in an empty tree gives the chain
                // /media/ → /media/hdd/ → movie. A path without a trailing slash and without a
                // parent never enters this loop and is left out.
                while (currentPath.endsWith("/") && parent == null) {
                    // Cut last path
                    currentPath = currentPath.substring(0,
                            currentPath.length() - 1);

                    if (currentPath.contains("/")) {
                        currentPath = currentPath.substring(0,
                                currentPath.lastIndexOf("/") + 1);
                    }

                    if (currentPath.equals("/") || currentPath.length() <= 0) {
                        // Finish
                        result.add(item);
                        break;
                    } else {
                        // Create parent
                        Folder newParent = new Folder(
                                currentPath, -1, false);
                        newParent.isContainer = true;
                        parent = findLocationNode(result, newParent);

                        // Once a real parent exists, the new container is attached to it and the
                        // loop ends, so it is not also added as a root.
                        if (parent != null) {
                            parent.addChild(newParent);
                        }

                        newParent.addChild(item);

                        // Use parent as child again
                        item = newParent;
                    }
                }
            }

            locationIdx++;
        }

        // Rewrite tree
        List<Folder> newResult = new ArrayList<>();

        for (Folder n : result) {
            Folder current = n;

            Folder oldRoot = n;
            boolean newRoot = false;

            // Change from / ->hdd to hdd as root
            while (current.isContainer && current.children.size() == 1) {
                current = current.children.get(0);
                newRoot = true;
            }

            if (newRoot) {
                newResult.add(current);
            } else {
                // Keep old root
                newResult.add(oldRoot);
            }
        }

        return new Object[]{newResult, history};
    }

    /**
     * Depth-first search for the node whose path is the direct parent of item: item must extend it
     * by exactly one segment, ignoring the trailing slash. Example: "/hdd/" is the parent of
     * "/hdd/movie/" but not of "/hdd/movie/a/", whose search continues in the children.
     */
    private Folder findLocationNode(List<Folder> locations, Folder item) {
        for (Folder parent : locations) {
            // Check substring
            boolean isPrefix = false;

            if (parent.path.length() > 0 && item.path.length() > 0) {
                if (item.path.startsWith(parent.path) && item.path.length() > parent.path.length()) {
                    // Part of the new addition to the path
                    String remaining = item.path.substring(parent.path.length());

                    // Should be a simple item in there, ignoring the last slash
                    if (!remaining.substring(0, remaining.length() - 1).contains("/")) {
                        isPrefix = true;
                    }
                }
            }

            if (isPrefix) {
                return parent;
            }

            // Not found, look into children
            Folder found = findLocationNode(parent.children, item);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Returns a mutable ARGB_8888 copy in which fully opaque black, and two listed colours in any
     * alpha, become white. The original bitmap is left unchanged.
     */
    public final Bitmap invertBitmap(Bitmap bitmap)
    {
        isDarkTheme();

        int[] allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];

        bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for(int i = 0; i < allpixels.length; i++)
        {
            int a = Color.red(allpixels[i]);
            int b = Color.green(allpixels[i]);
            int c = Color.blue(allpixels[i]);

            if (allpixels[i] == Color.BLACK)
            {
                allpixels[i] = Color.WHITE;
            }

            // Dark blue -> White
            if (a == 0 && b == 26 && c == 75)
            {
                allpixels[i] = Color.WHITE;
            }

            // Night purple -> White
            if (a == 63 && b == 22 && c == 99)
            {
                allpixels[i] = Color.WHITE;
            }
        }

        Bitmap bmOut = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        bmOut.setPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return bmOut;
    }

    /**
     * The first row looks like a placeholder only when its text equals s; the selected row is
     * bold.
     */
    public final void styleComboItem(View checkedTextView, String s, int position, int selected)
    {
        CheckedTextView tv = ((CheckedTextView) checkedTextView.findViewById(android.R.id.text1));

        if (position == 0 && tv.getText().toString().equals(s))
        {
            tv.setTextColor(getThemeColorById(R.attr.color_combo_first));
            tv.setBackgroundColor(getThemeColorById(R.attr.color_combo_back));
            tv.setTypeface(Typeface.DEFAULT);
        }
        else if (selected == position)
        {
            tv.setTextColor(getThemeColorById(R.attr.color_combo_default));
            tv.setBackgroundColor(getThemeColorById(R.attr.color_combo_back_default));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else
        {
            tv.setTextColor(getThemeColorById(R.attr.color_combo_default));
            tv.setBackgroundColor(getThemeColorById(R.attr.color_combo_back_default));
            tv.setTypeface(Typeface.DEFAULT);
        }


    }

    /**
     * When allowed, takes a partial wake lock so the CPU keeps running with the screen off. When
     * Wi-Fi is allowed and airplane mode is off, it also holds a full Wi-Fi lock and switches
     * Wi-Fi on. The locks have no timeout, so each call must be paired with removeWakeLock. With
     * enableWifi it tries to reconnect, which can block for up to 15 s.
     */
    public final void acquireWakeLock(Context context, boolean enableWifi)
    {
        try {
            boolean wakeLockDetected = PreferenceProfiles.getInstance(context)
                    .getBoolean("check_autoupdate_wakelock", true) && isWakeLockAllowed();

            if (wakeLockDetected) {
                EpgManager.log("Aquiring wake lock", false, false);
                // Releases both earlier locks before taking new ones, so repeated calls do not
                // stack them.
                removeWakeLock();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "SyncWakeLock");
                if (wakeLock != null && !wakeLock.isHeld()) {
                    EpgManager.log("Aquiring wake lock: Start", false, false);
                    wakeLock.acquire();
                    EpgManager.log("Aquiring wake lock: Finished", false, false);
                }
                EpgManager.log("Aquiring wake lock: Ready", false, false);
            }

            boolean wifiDetected = PreferenceProfiles.getInstance(context).getBoolean("check_autoupdate_wifi", true) && isWifiAvailable();
            if (wifiDetected && !isAirplaneModeOn(context)) {
                // Enable WIFI
                WifiManager wm = null;

                if (activity != null) {
                    // The WifiManager comes from the application context rather than from the
                    // activity.
                    wm = (WifiManager) activity.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                } else {
                    wm = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                }

                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "SyncWifiLock");
                wifiLock.acquire();
                wm.setWifiEnabled(true);

                EpgManager
                        .log("WIFILock held: "
                                + (wifiLock != null ? wifiLock.isHeld() : "")
                                , false, false
                        );

                EpgManager.log("WIFI enabled: "
                        + wm.isWifiEnabled(), false, false);

                if (wm.getConnectionInfo() != null) {
                    EpgManager.log("WIFI connection: "
                            + wm.getConnectionInfo().getSSID(), false, false);
                }

                final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conman.getActiveNetworkInfo() != null) {
                    EpgManager
                            .log("Connected: "
                                    + conman.getActiveNetworkInfo().isConnected()
                                    , false, false
                            );
                    EpgManager
                            .log("ConnectedOrConnecting: "
                                    + conman.getActiveNetworkInfo().isConnectedOrConnecting()
                                    , false, false
                            );
                }

                if (enableWifi) {
                    wakeUpWifi();
                }
            }
        } catch (Exception e) {
            EpgManager.logError("Exception in aquireWakeLock", e);
        }
    }

    /**
     * Uses the global setting from API 17 and the system setting before that; read errors count as
     * off.
     */
    @SuppressWarnings("deprecation")
    private static  boolean isAirplaneModeOn(Context context)
    {

        try {
            if (Build.VERSION.SDK_INT >= 17) {
                return  Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                return Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception e) {
            logError("Exception inisAirplaneModeOn", e);
        }
        return false;
    }

    /**
     * Releases both locks and clears the fields, so a second call finds nothing to release; errors
     * from release are logged.
     */
    public final void removeWakeLock()
    {
        EpgManager.log("removeWakeLock()", false, false);
        try {
            if (wakeLock != null) {
                EpgManager.log("Removing wakelock", false, false);
                wakeLock.release();
                wakeLock = null;
            }

            if (wifiLock != null) {
                EpgManager.log("Removing Wifi Lock", false, false);
                wifiLock.release();
                wifiLock = null;
            }
        } catch (Exception e) {
            EpgManager
                    .log("ERROR removing Wakelock: " + e.getMessage(),
                            false, false);
        }
    }

    /**
     * Both this check and isWakeLockAllowed are false for the dream player and Android TV flavors.
     */
    private static boolean isWifiAvailable() {
        return !(EpgManager.dreamPlayerMode || EpgManager.androidTvMode);
    }

    private static boolean isWakeLockAllowed() {
        return !(EpgManager.dreamPlayerMode || EpgManager.androidTvMode);
    }

    /**
     * The network state is read once, so both checks below see the same snapshot. When it shows
     * Wi-Fi neither connected nor connecting, the reconnect step runs and then the scan step runs.
     * Their sleeps block the calling thread for 15 s in total.
     */
    private void wakeUpWifi()
    {
        try {
            WifiManager wm = null;

            if (activity != null) {
                wm = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            } else {
                wm = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
            }

            final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (network != null && !network.isConnectedOrConnecting()) {
                EpgManager.log("WiFi not connected or connecting. Trying to reconnect...", false, false);
                wm.setWifiEnabled(true);
                wm.reconnect();
                wm.pingSupplicant();
                Thread.sleep(5 * 1000);
            }

            if (network != null && !network.isConnectedOrConnecting()) {
                EpgManager.log("WiFi not connected or connecting. Starting scan...", false, false);
                wm.setWifiEnabled(true);
                wm.startScan();
                wm.pingSupplicant();

                Thread.sleep(10 * 1000);

                if (network != null && !network.isConnectedOrConnecting()) {
                    EpgManager.log("WiFi not connected or connecting.", false, false);
                }
            }
        } catch (Exception e) {
            EpgManager.log("Exception wakeUpWifi " + e.getMessage(), false, false);
        }
    }

    /**
     * Collects the device's non-loopback IPv4 addresses. A single one is returned directly; with
     * several, the first one that is not one of two excluded addresses wins, and if all are
     * excluded the first is returned. No addresses, or an error, give null.
     */
    public static String getLocalIp() {
        try {

            List<InetAddress> addresses = new ArrayList<>();

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        if (inetAddress instanceof Inet4Address) {
                            addresses.add(inetAddress);
                        }
                    }
                }
            }

            if (addresses.size() == 1) {
                return addresses.get(0).getHostAddress().toString();
            } else if (addresses.size() > 0) {
                for (InetAddress a : addresses) {
                    if (a.getHostAddress().equals("192.168.1.49") || a.getHostAddress().equals("192.168.49.1")) {
                        continue;
                    }

                    return a.getHostAddress().toString();
                }
            }

            if (addresses.size() > 0) {
                return addresses.get(0).getHostAddress().toString();
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Resolves the address and returns null unless it answers within 1 s. It then searches the
     * kernel ARP table for a line whose first column equals ip and returns the fourth column if it
     * looks like six colon-separated pairs. A malformed entry, or no entry, gives null.
     */
    public static String getMacAddress(String ip) throws IOException {
        if (ip == null) {
            return null;
        }

        InetAddress inetAddress = InetAddress.getByName(ip);

        if (inetAddress != null && inetAddress.isReachable(1000)) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                try {

                    while ((line = br.readLine()) != null) {
                        String[] splitted = line.split(" +");
                        if (splitted != null && splitted.length >= 4) {
                            String device = splitted[0];
                            if (ip.equals(device)) {
                                String mac = splitted[3];
                                if (mac.matches("..:..:..:..:..:..")) {
                                    br.close();
                                    return mac;
                                } else {
                                    br.close();
                                    return null;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            } catch (Exception e) {

            } finally {
                try {
                    br.close();
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    /**
     * GET with 5 s connect and read timeouts. Lines are joined without separators, so a multi-line
     * body becomes one line. Any failure, including an error status, is logged and gives null; the
     * connection is always released.
     */
    public static String httpGet(String requestURL) {
        StringBuffer response;

        HttpURLConnection con = null;

        if (requestURL == null) {
            return null;
        }

        try {
            URL url = new URL(requestURL);
            con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            response = new StringBuffer();

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            return response.toString();
        } catch (Exception ex) {
            EpgManager.log("Exception" + ex.getMessage(), false, false);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns the trimmed text between the first plain start tag and the next end tag. Example:
     * "<a><name> X </name></a>" with "name" gives "X". Tags with attributes are not found, and
     * null comes back when either tag is missing.
     */
    public static String extractXmlTag(String xml, String tagName) {
        // Simple xml parsing!
        String searchStartTag = "<" + tagName + ">";
        String searchEndTag = "</" + tagName + ">";

        if (xml != null && xml.contains(searchStartTag)) {
            // tagName.length() + 2 skips "<", the name and ">".
            xml = xml.substring(xml.indexOf(searchStartTag) + tagName.length() + 2);
            if (xml.contains(searchEndTag)) {
                return xml.substring(0, xml.indexOf(searchEndTag)).trim();
            }
        }

        return null;
    }

    /**
     * Accepts only a "HTTP/1.1 200 OK" SSDP reply that carries an ST header and returns its
     * non-blank LOCATION header; anything else, or a parse error, gives null.
     */
    public static String parseSsdpLocation(DatagramPacket p) {
        try {
            SsdpResponse resp = new SsdpResponse(new String(p.getData(), p.getOffset(), p.getLength()));
            String statusLine = resp.statusLine;
            if (statusLine != null && statusLine.startsWith("HTTP/1.1 200 OK")
                    && resp.getHeader("st") != null) {
                String location = resp.getHeader("location");

                if (location != null && location.trim().length() > 0) {
                    EpgManager.log("LOCATION: " + location, false, false);
                    return location;
                }

            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Modes 2 and 3 offer to open the player's store page, and mode 3 uses the alternate store
     * link; any other mode shows a plain not-installed notice. Both paths return false.
     */
    public static boolean showAppNotInstalled(final Activity activity, final String link, final int openAlt) {
        if (openAlt == 2 || openAlt == 3) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity,
                    EpgManager.getInstance(activity).getDialogTheme());
            builder.setTitle(R.string.player_not_installed_title);
            builder.setMessage(MessageFormat.format(
                    activity.getString(R.string.player_not_installed_msg),
                    link));

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marketmode
                    openPlayerLink(activity, openAlt == 3);
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            final AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception e) {
            }

            return false;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity,
                EpgManager.getInstance(activity).getDialogTheme());
        builder.setTitle(R.string.app_not_installed_title);
        builder.setMessage(MessageFormat.format(
                activity.getString(R.string.app_not_installed_msg),
                link));
        builder.setPositiveButton(R.string.close, null);
        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Windows draw their own bar backgrounds only with this flag, which setStatusBarColor needs
     * before it has any effect.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void enableSystemBarBackgrounds(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * Opens the premium link from resources. If starting the activity fails, the store variant
     * falls back to its fixed product page.
     */
    public static void openPremiumLink(Activity currentActivity) {
        if (currentActivity != null) {

            try {
                String link = currentActivity.getString(R.string.premium_link);
                currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(link)));
            } catch (Exception ex) {
                // Try Amazon
                if (EpgManager.getInstance(currentActivity).isAmazon()) {
                    currentActivity
                            .startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://www.amazon.de/dp/B00EQX8LDU")));
                }
            }

        }
    }

    /**
     * Records the expected player package in "streaming_app" as soon as the store page opens, not
     * after installation. If the store cannot be opened, only the alternate store mode falls back
     * to a web page.
     */
    public static void openPlayerLink(Activity activity, boolean amazon) {
        String marketLink = activity.getString(R.string.player_link);
        if (amazon) {
            marketLink = activity.getString(R.string.player_link_amazon);
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
            if (amazon) {
                PreferenceProfiles.getInstance(activity).putString("streaming_app", "de.zenrotec.dreamepg.player.amazon");
            } else {
                PreferenceProfiles.getInstance(activity).putString("streaming_app", "de.zenrotec.dreamepg.player");
            }
        } catch (Exception e) {
            if (amazon) {
                activity
                        .startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://www.amazon.de/dp/M3TJ8MKLU08N4X")));
            }
        }
    }

    /**
     * The flag "help_" + id is stored before the dialog is shown, so a tip is offered at most once
     * even if showing fails.
     */
    public final void showHelpOnce(int id, int message, Activity activity) {
        boolean hasSeen = PreferenceProfiles.getInstance(activity).getBoolean("help_" + id, false);

        if (!hasSeen) {
            PreferenceProfiles.getInstance(activity).putBoolean("help_" + id, true);

            EpgManager.showInfoDialog(R.string.help_didyouknow, message, activity,
                    EpgManager.getInstance(this.activity).getDialogTheme());
        }
    }

    public static void showInfoDialog(int message, int text, Activity activity, int theme) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, theme);
        builder.setTitle(message);
        builder.setMessage(text);
        builder.setPositiveButton(
                R.string.ok,
                null);
        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            // Device may sleep
        }
    }

    public static void showInfoDialogText(String message, String text, Activity activity, int theme) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, theme);
        builder.setTitle(message);
        builder.setMessage(text);
        builder.setPositiveButton(
                R.string.ok,
                null);
        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            // Device may sleep
        }
    }

    public static void showInfoDialogNoTheme(int message, int text, Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        builder.setTitle(message);
        builder.setMessage(text);
        builder.setPositiveButton(
                R.string.ok,
                null);
        final AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            // Device may sleep
            log("Exception: " + e.getMessage(), false, false);

        }
    }

    public final ProgressDialog showProgress(int message, Activity activity) {
        return createProgressDialog(message, activity, this.getProgressTheme());
    }

    /**
     * The dialog is shown right away, centred, and returned so the caller can dismiss it.
     */
    private static ProgressDialog createProgressDialog(int message, Activity activity, int theme) {
        ProgressDialog dialog = new ProgressDialog(activity, theme);
        dialog.setTitle(R.string.please_wait);
        dialog.setMessage(activity.getString(message));

        try {
            dialog.show();
            dialog.getWindow().setGravity(Gravity.CENTER);
        } catch (Exception e) {
            EpgManager.log("Exception showProgressDialog", false, false);
        }

        return dialog;
    }

    /**
     * Counts as installed from a store when an installer package is recorded and it does not
     * contain one of five listed installer names. The store variant always answers true.
     */
    public static boolean isInstalledFromStore(Application env) {
        String installer = env.getPackageManager().getInstallerPackageName(env.getPackageName());

        boolean isInstalled = installer != null && installer.length() != 0;

        if (installer != null && installer.contains("aptoide")) {
            // Aptoide
            isInstalled = false;
        } else if (installer != null && installer.contains("xiaomi")) {
            // Mi Store
            isInstalled = false;
        } else if (installer != null && installer.contains("org.mozilla.firefox")) {
            // Firefox download
            isInstalled = false;
        } else if (installer != null && installer.contains("com.ghisler")) {
            // Total Commander
            isInstalled = false;
        } else if (installer != null && installer.contains("org.telegram")) {
            // Telegram
            isInstalled = false;
        }

        if (EpgManager.getInstance(env).isAmazon()) {
            return true;
        }

        return isInstalled;
    }

    /**
     * Stops when a storage permission request had to be opened; the user must start the import
     * again. With checkFile, a confirmation dialog comes first.
     */
    public final void importData(final Activity activity, boolean checkFile) {
        if (!EpgManager.getInstance(activity).requestStoragePermission(activity)) {
            return;
        }

        if (checkFile) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, getDialogTheme());
            builder.setTitle(R.string.import_question_title);
            builder.setMessage(R.string.import_question_msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openImportExport(activity, true);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            final AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception e) {
                logError("Exception", e);
            }
        } else {
            openImportExport(activity, false);
        }
    }

    /**
     * The backup file name depends on the flavor. A missing file is checked again once when the
     * permission is already held, and then reported together with the expected name. When a
     * permission request had to be opened, the method returns quietly. The restore dialog opens
     * with backupMode false.
     */
    public final void openImportExport(Activity activity, boolean showMessage) {
        BackupManager io;

        String backupFile = "dreamEPGBackup.bkp";

        if (EpgManager.dreamPlayerMode) {
            backupFile = "dreamPlayerBackup.bkp";
        }

        io = new BackupManager(backupFile);

        if (!io.fileExists(activity)) {
            if (EpgManager.getInstance(activity).requestStoragePermission(activity)) {
                // Check again
                if (!io.fileExists(activity)) {
                    EpgManager.showInfoDialogText(activity.getString(R.string.import_notfound_title), String.format(activity.getString(R.string.import_notfound_msg), backupFile), activity, EpgManager.getInstance(this.activity).getDialogTheme());
                    return;
                }
            } else {
                return;
            }
        }

        BackupRestoreDialog newFragment = new BackupRestoreDialog();
        newFragment.backupMode = false;
        newFragment.showResult = showMessage;
        newFragment.setActivity(activity);

        try {
            newFragment.show(activity.getFragmentManager(), "fragment_import_export");
        } catch (Exception e) {
        }
    }

    /**
     * Below Lollipop, attaches a click listener, only where none exists, that clears the dialog
     * window background for the known dialog preference types. It returns false so the normal
     * click handling that opens the dialog still runs.
     */
    public static void fixPreferenceClick(Preference p) {

        // Fix color of dialog
        if (android.os.Build.VERSION.SDK_INT < 21) {
            if (p != null && p.getOnPreferenceClickListener() == null) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (preference instanceof ListPreference) {
                            EpgManager.fixDialogBackground(((ListPreference) preference).getDialog());
                        } else if (preference instanceof EditTextPreference) {
                            EpgManager.fixDialogBackground(((EditTextPreference) preference).getDialog());
                        } else if (preference instanceof TimePreference) {
                            EpgManager.fixDialogBackground(((TimePreference) preference).getDialog());
                        } else if (preference instanceof com.thebluealliance.spectrum.SpectrumPreference) {
                            EpgManager.fixDialogBackground(((com.thebluealliance.spectrum.SpectrumPreference) preference).getDialog());
                        } else if (preference instanceof CustomDialogPreference) {
                            EpgManager.fixDialogBackground(((CustomDialogPreference) preference).getDialog());
                        }
                        return false;
                    }
                });
            }
        }
    }

    public static void fixDialogBackground(Dialog dialog) {
        if (android.os.Build.VERSION.SDK_INT < 21) {
            if (dialog != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        0x00000000));
            }
        }
    }

    /**
     * Packs the stream data into a fixed 13-slot list and sends it as STREAM_PLAYER; listeners
     * read it by position. Slots: 0 title, 1 RTSP URL, 2 "svc", 3 reference, 4 service name, 5
     * duration in minutes, 6 start millis, 7 end millis, 8 linked event name, 9 bouquet name, 10
     * "false", and 11 and 12 null. It always returns true.
     */
    public final boolean sendToStreamPlayer(Service2 service,
                                            Activity activity2, EpgEvent event) {
        String title = "";
        String langTag = "";
        String resolution = "";
        String serviceName = service.serviceName2;
        String subtitle = "";
        String movieTag = "";

        String url = service.getServiceRef();

        if (event != null) {
            title = event.getName();
            resolution = "" + (event.durationSeconds / 60);
            langTag = "" + event.getStartMillis();
            subtitle = "" + event.getEndMillis();
            if (event.linked != null) {
                movieTag = event.linked.getName();
            }
        }

        String bouquetName = "";
        // The bouquet name is the event's description when set; otherwise the event's subtitle is
        // looked up as a bouquet reference.
        if (event != null) {
            if (event.description != null) {
                bouquetName = event.description;
            } else {
                Bouquet bq = EpgManager.getInstance(activity2)
                        .findBouquetByRef(
                                event.subtitle
                        );

                if (bq != null) {
                    bouquetName = bq.title;
                }

            }
        }

        EpgManager.getInstance(activity2)
                .notifyListeners(
                        "STREAM_PLAYER",
                        Arrays.asList(
                                title,
                                buildRtspUrl(url),
                                "svc",
                                url,
                                serviceName,
                                resolution,
                                langTag,
                                subtitle,
                                movieTag,
                                bouquetName,
                                "false", null, null
                        )
                );

        return true;
    }

    public final String buildRtspUrl(String serviceRef) {
        String url;
        String port = PreferenceProfiles.getInstance(context).getString("edittext_port_streaming_service", "");
        if (port.trim().length() == 0) {
            port = "554";
        }

        url = "rtsp://" + PreferenceProfiles.getInstance(context).getString("edittext_host_internal", "") + ":" + port + "?" + serviceRef;
        return url;
    }

    /**
     * Adds a trailing slash, strips single and double quotes, and appends the path to the stored
     * list if it is new. When the cached list was last loaded non-recursively, rep is that cached
     * object, so the in-memory list gets the addition too.
     */
    public final void addLocation(String location) {
        if (location != null && location.length() > 0) {
            if (!location.endsWith("/")) {
                location += "/";
            }

            location = location.replace("'", "").replace("\"", "");

            RecentPaths rep = this.loadLocations(false, false, null);

            if (!rep.history.contains(location)) {
                rep.history.add(location);
                database.saveLocationList(
                        rep,
                        PreferenceProfiles.getInstance(getContext()).getOtherProfileId());
            }
        }

    }

    /**
     * Turns the client's last error text into a localized hint; the first match wins in this
     * order. 403 comes first, then 401 (worded by the auth preference), 412, SSL handshake and
     * unknown host. Next are unreachable or null pointer, EOF or refused, and file not found (auth
     * wording again). Socket timeout and an exact "UNKNOWN" come last. Anything else gives the
     * generic hint followed by the raw text.
     */
    public static String getErrorMessage(Context context) {
        String errorTxt = DeviceClient.getInstance().resultMessage;

        if (errorTxt != null) {
            if (errorTxt.toUpperCase().contains("403/")) {
                return context.getString(R.string.server_forbidden);
            } else if (errorTxt.toUpperCase().contains("401/")) {
                if (PreferenceProfiles.getInstance(context).getBoolean("check_useauthentication_internal", false)) {
                    return context.getString(R.string.check_user_password);
                } else {
                    return context.getString(R.string.check_user_password_needlogin);
                }
            } else if (errorTxt.toUpperCase().contains("412/")) {
                return context.getString(R.string.check_user_password_token);
            } else if (errorTxt.toUpperCase().contains("SSLHANDSHAKE")) {
                return context.getString(R.string.server_msg_ssl);
            } else if (errorTxt.toUpperCase().contains("UNKNOWNHOSTEXCEPTION")) {
                return context.getString(R.string.server_unknownhost_msg);
            } else if (errorTxt.toUpperCase().contains("EHOSTUNREACH") || errorTxt.toUpperCase().contains("NULLPOINTEREXCEPTION")) {
                return context.getString(R.string.server_unreachable_msg);
            } else if (errorTxt.toUpperCase().contains("EOFEXCEPTION") || errorTxt.toUpperCase().contains("ECONNREFUSED")) {
                return context.getString(R.string.server_msg_https);
            } else if (errorTxt.toUpperCase().contains("FILENOTFOUNDEXCEPTION")) {
                if (PreferenceProfiles.getInstance(context).getBoolean("check_useauthentication_internal", false)) {
                    return context.getString(R.string.check_user_password);
                } else {
                    return context.getString(R.string.check_user_password_needlogin);
                }
            } else if (errorTxt.toUpperCase().contains("SOCKETTIMEOUTEXCEPTION")) {
                return context.getString(R.string.server_unreachable_port_msg);
            } else if (errorTxt.toUpperCase().equals("UNKNOWN")) {
                return context.getString(R.string.server_unreachable_msg);
            }
        }

        return EpgManager.localizeError(context, context.getString(R.string.please_check_data) + " " + DeviceClient.getInstance().resultMessage);
    }


    /**
     * Loads every row into the static map on first use; a service without a row gives null.
     */
    public final TrackSettings getTrackSettings(String serviceRef) {
        if (trackSettings == null) {
            loadTrackSettings();
        }

        return trackSettings.get(serviceRef);
    }

    /**
     * Drops the whole map after writing, so the next read reloads it from the database.
     */
    public final void saveTrackSettings(TrackSettings settings) {
        database.saveDefaultService(settings);
        trackSettings = null;
    }

    /**
     * Reads every row into the map keyed by service reference; when two rows share a reference,
     * the later one wins. A missing column throws, and the cursor is closed in every case.
     */
    private void loadTrackSettings() {
        trackSettings = new HashMap<>();

        Cursor c = database.getDefaultServicesCursor();
        try {
            c.moveToFirst();

            int serviceRefNo = c.getColumnIndexOrThrow("serviceref");
            int aspectNo = c.getColumnIndexOrThrow("aspect");
            int aspectAudio = c.getColumnIndexOrThrow("audio");
            int aspectSubtitle = c.getColumnIndexOrThrow("subtitle");
            int playerColumn = c.getColumnIndexOrThrow("player");

            while (!c.isAfterLast()) {
                trackSettings.put(
                        c.getString(serviceRefNo),
                        new TrackSettings(
                                c.getString(serviceRefNo),
                                c.getInt(aspectNo),
                                c.getInt(aspectAudio),
                                c.getInt(aspectSubtitle),
                                c.getString(playerColumn)
                        )
                );

                c.moveToNext();
            }
        } finally {
            c.close();
        }

    }

    /**
     * Static, so one cache serves the whole process; resetProfileData and saveTrackSettings set it
     * back to null.
     */
    private static Map<String, TrackSettings> trackSettings = null;


    /**
     * Registers the "default" channel that executeSearchRequests posts to, with low importance and
     * no sound. The NotificationChannel type exists only from API 26, so callers must check the
     * version first.
     */
    @TargetApi(Build.VERSION_CODES.O) public final void createNotificationChannel(Context context) {
		if (!channelCreated)
		{
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence name = context.getString(R.string.app_name);
			String description = context.getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("default", name, importance);
			mChannel.setDescription(description);

			mChannel.setSound(null,null);

			mNotificationManager.createNotificationChannel(mChannel);

			channelCreated = true;
		}
    }

    /**
     * Also replaces this.context with the given context. The style placeholder in the first
     * REPLACE div is filled with s. With b, the whole PREMIUM section, tags included, is removed;
     * the + 10 skips the ten characters of "</PREMIUM>". Read errors come back as
     * IllegalStateException.
     */
    public final String readDataPolicy(Context context, String s, boolean b) throws IOException {
        this.context = context;
        BufferedReader in = null;
        try {
            InputStream stream = context.getResources().openRawResource(R.raw.datapolicy);

            if (stream == null) {
                throw new IOException("Error opening license file.");
            }

            in = new BufferedReader(new InputStreamReader(stream));
            String content = readAll(in);

            content = content.replace("<div style=\"REPLACE\">", "<div style=\"" + s + "\">");

            if (b && content.contains("<PREMIUM>") && content.contains("</PREMIUM>")) {
                String part1 = content.substring(0, content.indexOf("<PREMIUM>"));
                String part2 = content.substring(content.indexOf("</PREMIUM>") + 10);
                content = part1 + part2;
            }

            return content;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Adds the platform line separator after every line, so the text always ends with one.
     */
    private static String readAll(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String separator = System.getProperty("line.separator");
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
            sb.append(separator);
        }

        return sb.toString();
    }

    public static void showDataDialog(Activity activity, boolean premium)
    {
        DataPolicyDialog dialog = new DataPolicyDialog();
        dialog.activity = activity;
        dialog.adFree = premium;

        try
        {
            dialog.show(activity.getFragmentManager(), "fragment_data_dialog");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The dream player flavor stores consent under a different key, so consent given in one flavor
     * does not carry over to another.
     */
    public static boolean hasDataPolicyConsent(Context context) {
        return PreferenceProfiles.getInstance(context).getBoolean(getConsentKey(), false);
    }

    private static String getConsentKey()
    {
        if (EpgManager.dreamPlayerMode)
        {
            return "data_policy_consent";
        }

        return "data_policy_checked";
    }

    public static void setDataPolicyConsent(Context context, boolean consent) {
        PreferenceProfiles.getInstance(context).putBoolean(getConsentKey(), consent);
    }

    /**
     * Downloads the remote picon index for the flavor: the "tv" folder for Android TV, else
     * "phone". Each line is one file name, and any failure gives null.
     */
    public static List<String> fetchPiconList()
    {
        try
        {
            EpgManager.log("Loading internet file list", false, false);
            String folder = EpgManager.getInstance(null).androidTvMode ? "tv" : "phone";
            InputStream in = new URL("https://picons.example/images/picons/tvheadend/"
                    + folder + "/filename.txt").openStream();

            try {
                return readLines(in);
            } finally {
                in.close();
            }

        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A read error is logged and the lines read so far are returned; the reader is always closed.
     */
    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            }
        } catch (Exception e) {
            EpgManager.logError("Exception readStream", e);
        } finally {
            reader.close();
        }

        return lines;
    }

    /**
     * Tries a chain of ever looser spellings of the title and returns the first that appears in
     * items. Later steps build on earlier ones, and a null title throws. Example: "Müller & Co."
     * becomes "mueller___co.png" by way of underscores, umlaut transliteration, '&' as '_', and
     * removal of '.'. "Alpha Beta+ 1" only matches at "alphabetaplus1.png", or at
     * "alphabetaplus.png" once every '1' is dropped.
     */
    public static String findPiconFile(List<String> items, String title) {
        if (items.contains(title.toLowerCase().replace(" ", "_") + ".png")) {
            return title.toLowerCase().replace(" ", "_") + ".png";
        }

        if (items.contains(title.toLowerCase().replace(" ", "") + ".png")) {
            return title.toLowerCase().replace(" ", "") + ".png";
        }

        // Upper-casing first means the capital umlaut and accent replacements also cover
        // lower-case input; the ".PNG" suffix is added after '.' is removed, then everything is
        // lower-cased.
        String file = title.toUpperCase().replace(" ", "_").replace("\u00c4", "AE").replace("\u00d6", "OE").replace("\u00dc", "UE").replace("\u00df", "SS").replace("&", "_").replace("!", "").replace(".", "").replace("\u00c9", "E").replace("\u00e9", "e").replace("\u00e0", "a").replace("\u00c0", "A").replace("\u00c8", "E").replace("\u00e8", "e") + ".PNG";
        file = file.toLowerCase();

        if (items.contains(file)) {
            return file;
        }

        String fileWithoutSlash = file.replace("/", "");

        if (items.contains(fileWithoutSlash)) {
            return fileWithoutSlash;
        }

        // Removes the literal "(06-20)" marker with any surrounding whitespace.
        String fileWithoutSlash2 = fileWithoutSlash.replace("(06-20)", "").trim();

        if (items.contains(fileWithoutSlash2)) {
            return fileWithoutSlash2;
        }

        String fw2 = fileWithoutSlash2.replace("_", " ");
        if (items.contains(fw2)) {
            return fw2;
        }

        String fw3 = fw2.replace(" ", "");
        if (items.contains(fw3)) {
            return fw3;
        }

        String fw4 = fw3.replace(" ", "_");
        if (items.contains(fw4)) {
            return fw4;
        }

        String fw5 = fw4.replace("_", "");
        if (items.contains(fw5)) {
            return fw5;
        }

        String fw6 = fw5.replace("-", "");
        if (items.contains(fw6)) {
            return fw6;
        }

        // Special chars
        String fw7 = fw6.replace("+", "plus");
        if (items.contains(fw7)) {
            return fw7;
        }

        String fw8 = fw7.replace("*", "star");
        if (items.contains(fw8)) {
            return fw8;
        }

        String fw9 = fw8.replace("&", "and");
        if (items.contains(fw9)) {
            return fw9;
        }

        String fw10 = fw9.replace("skybundesliga", "skysportbundesliga");
        if (items.contains(fw10)) {
            return fw10;
        }

        // Removes every '1' in the name, not just a trailing one.
        String fw11 = fw10.replace("1", "");
        if (items.contains(fw11)) {
            return fw11;
        }

        String fe = title + ".png";
        if (items.contains(fe)) {
            return fe;
        }

        EpgManager.log("Download missing: " + title, false, false);

        return null;
    }

    /**
     * Downloads one picon from the flavor's folder: "tv" for Android TV, else "phone/dark". A
     * missing file name, a network error or an undecodable image all give null.
     */
    public static Bitmap downloadPicon(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }

        try {
            String folder = EpgManager.getInstance(null).androidTvMode ? "tv" : "phone/dark";

            InputStream inputStream = new java.net.URL("https://picons.example/images/picons/tvheadend/"
                    + folder + "/" + fileName).openStream();

            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The two tvh flavors share one port, the two dvb flavors share another, and every other
     * flavor uses the default; sendToAndroidTv sends its requests to this port.
     */
    public static int getAndroidTvPort(Context context) {
        if (EpgManager.getInstance(context).tvhPlayerAlt) {
            return 6769;
        } else if (EpgManager.getInstance(context).tvhPlayer) {
            return 6769;
        } else if (EpgManager.getInstance(context).dvbPlayerAlt) {
            return 6768;
        } else if (EpgManager.getInstance(context).dvbPlayer) {
            return 6768;
        } else {
            return 6767;
        }
    }

}
