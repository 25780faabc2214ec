/*
 * Exports app settings, saved search requests and locations into a text file in the public
 * Downloads folder and imports them back. Each record is one line: a "TYPE#key;value" string,
 * AES-encrypted with a key derived once from two fixed strings, then Base64-encoded. Database rows
 * use type DB with key searchrequests or locations, and their fields are joined by "!X!". The
 * include flags set before calling exportPreferences or importPreferences decide which kinds of
 * record are written or applied. Both methods show a progress dialog on the UI thread and close it
 * after a one-second pause, and export re-reads the file through decryptFile to confirm that every
 * line decrypts.
 */
package de.zenrotec.dreamepg.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Option;
import de.zenrotec.dreamepg.search.SearchRequest;
import de.zenrotec.dvbc.player.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public final class BackupManager
{
  /**
   * Built lazily and cached by getKey; it stays null while key derivation fails, and the next call
   * retries.
   */
  private static SecretKeySpec cipherKey;
  private static String keyPart1 = "564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9";
  private static String keyPart2 = "AZEHJHLFSADOPSADSAD23dEADDDD44423131415155";
  /**
   * These three flags must be set before export or import; each one decides whether that kind of
   * record is written, or applied when read.
   */
  public boolean includeLocations;
  public boolean includeSearchRequests;
  public boolean includeSettings;
  private Dialog progressDialog;
  /**
   * Name of the backup file inside the public Downloads directory, shared by every file method.
   */
  private final String fileName;

  public BackupManager(String fileName)
  {
    this.fileName = fileName;
  }

  /**
   * Writes one encrypted DB#searchrequests line per row with 14 fields in a fixed order that
   * parseSearchRequest reads back by position: title, match, dt_from, dt_to, lastbegin, endtime,
   * fulltext, bouquets, exclude, include, servicerefs, enabled, type, pid. An exception skips the
   * remaining rows and is only logged, so the rest of the export carries on.
   */
  private static void writeSearchRequests(Activity activity, BufferedWriter writer) {
    Cursor cursor = EpgManager.getInstance(activity).database.getSearchRequestsCursor();
    try
    {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        // sanitizeField turns null or blank values into "null" and strips the separator, so every
        // row always splits into the same number of fields.
        String export = sanitizeField(cursor.getString(cursor.getColumnIndex("title"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("match"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("dt_from"))) + "!X!" + sanitizeField(new StringBuilder().append(cursor.getString(cursor.getColumnIndex("dt_to"))).toString()) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("lastbegin"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("endtime"))) + "!X!" + sanitizeField(String.valueOf(cursor.getInt(cursor.getColumnIndex("fulltext")))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("bouquets"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("exclude"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("include"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("servicerefs"))) + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("enabled"))) + "!X!";

        String type = sanitizeField(cursor.getString(cursor.getColumnIndex("type")));
        // The text value partial is stored as 0 because the importer parses field 12 with
        // Integer.valueOf, so a row of type partial is written with a 0 in that field.
        if ((type != null) && (type.equals("partial")))
          type = "0";
        export = export + type + "!X!" + sanitizeField(cursor.getString(cursor.getColumnIndex("pid")));
        // encrypt appends the newline that ends each record.
        writer.write(encrypt("DB#searchrequests;" + export));

        cursor.moveToNext();
      }
    }
    catch (Exception e)
    {
      EpgManager.logError("Exception exporting Database SR", e);
    }
    finally
    {
      cursor.close();
    }
  }

  private static void writeLocations(Activity activity, BufferedWriter writer)
  {
    Cursor cursor = EpgManager.getInstance(activity).database.database.query("locations", null, null, null, null, null, null);
    try
    {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        // Rows with a null title are skipped entirely.
        if (cursor.getString(cursor.getColumnIndex("title")) != null) {
          String name = sanitizeField(cursor.getString(cursor.getColumnIndex("title")));
          String enabled = sanitizeField(cursor.getString(cursor.getColumnIndex("enabled")));
          String sort = sanitizeField(cursor.getString(cursor.getColumnIndex("name")));
          String pid = sanitizeField(cursor.getString(cursor.getColumnIndex("pid")));
         
          // parseLocation reads field 0 as the value, field 1 as enabled and field 3 as pid, and
          // ignores field 2, which holds the name column.
          String export = name + "!X!" + enabled + "!X!" + sort + "!X!" + pid;
          writer.write(encrypt("DB#locations;" + export));
        }

        cursor.moveToNext();
      }
    }
    catch (Exception e)
    {
      EpgManager.logError("Exception exporting Database Locations", e);
    }
    finally
    {
      cursor.close();
    }
  }

  /**
   * Returns false both when storage permission is not granted at call time and when the check
   * throws, so false does not prove that the file is missing.
   */
  public final boolean fileExists(Activity activity) {
    if (EpgManager.getInstance(activity).requestStoragePermission(activity)) {
      try {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + this.fileName);
        return f.exists();
      } catch (Exception e) {
      }
    }
    return false;
  }

  // Checks that every line of the written backup can be decrypted again
  private boolean decryptFile()
  {
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + this.fileName);
    BufferedReader br;
    try
    {
      br = new BufferedReader(new FileReader(file));
      // Blank lines are skipped, and the first line that fails Base64 or AES decryption makes the
      // whole check return false.
      while (true) {
        String line = br.readLine();
        if (line == null)
          break;
        if ((line != null) && (line.trim().length() > 0)) {
          decrypt(line);
        }
      }
    }
    catch (Exception e) {
      EpgManager.logError("Error decrypting file", e);

      return false;
    }
    return true;
  }

  /**
   * Each line is decrypted and split into type, key and value. Settings are written at once, while
   * DB records are collected into maps keyed by pid and saved only after the whole file has been
   * parsed. A failing line therefore aborts the import before any search request or location is
   * stored, but settings from earlier lines stay applied. The method returns false on any
   * exception.
   */
  public final boolean importPreferences(final Activity activity) {
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + this.fileName);
    String key = "";
    String value = "";
    String type = "";
    Map<Integer, List<SearchRequest>> map = new HashMap<>();
    Map<Integer, List<Option>> locations = new HashMap<>();

    activity.runOnUiThread(new Runnable()
    {
      public final void run() {
        BackupManager.this.progressDialog = EpgManager.getInstance(activity).showProgress(
          R.string.import_started, activity);
      }
    });
    BufferedReader br2;
    try
    {
      br2 = new BufferedReader(new FileReader(file));
      while (true) {
        String line = br2.readLine();
        if (line == null) {
          break;
        }
        if ((line != null) && (line.trim().length() > 0)) {
          String decrypted = decrypt(line);

          // Lines that decrypt to text lacking either ';' or '#' are ignored.
          if ((!decrypted.contains(";")) || (!decrypted.contains("#"))) continue;

          // For example, "INT#foo;42" gives type INT, key foo and value 42. Because the first ';'
          // ends the key, a value may contain ';' but a key cannot.
          type = decrypted.substring(0, decrypted.indexOf("#"));
          key = decrypted.substring(decrypted.indexOf("#") + 1, decrypted.indexOf(";"));
          value = decrypted.substring(decrypted.indexOf(";") + 1);

          // Keys in this list are never imported: the version key, the premium flag and one fixed
          // key, so a backup cannot switch premium on.
          List ignore = new ArrayList();
          ignore.add("PREFS_VERSION_KEY");
          ignore.add("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9");
          ignore.add(AdManager.PREMIUM_KEY);

          if (ignore.contains(key)) continue;
          // DB records also pass through this branch, but their type matches none of the typed
          // cases below, so nothing is stored for them here.
          if (this.includeSettings) {
            // A blank value removes the key instead of storing an empty entry.
            if ((value != null) && (value.trim().length() == 0)) {
              PreferenceProfiles.getInstance(activity).remove(key);
            } else {
              if ("STRING".equals(type))
                PreferenceProfiles.getInstance(activity).putString(key, value);
              else if ("SET".equals(type)) {
                // Sets were exported as comma-joined text. An element that itself contained a
                // comma therefore comes back as two elements. The set is written directly through
                // the editor under the key from getProfiledKey.
                Set set = new LinkedHashSet();
                String[] strings = value.split(",");
                for (String string : strings) {
                  set.add(string);
                }
                String profiledKey = PreferenceProfiles.getInstance(activity).getProfiledKey(key);
                SharedPreferences.Editor edit = PreferenceProfiles.getInstance().edit();
                edit.putStringSet(profiledKey, set);
                edit.commit();
              } else if ("INT".equals(type))
                PreferenceProfiles.getInstance(activity).putInt(key, Integer.valueOf(value).intValue());
              else if ("BOOL".equals(type))
                PreferenceProfiles.getInstance(activity).putBoolean(key, Boolean.valueOf(value).booleanValue());
              else if ("LONG".equals(type)) {
                PreferenceProfiles.getInstance(activity).putLong(key, Long.valueOf(value).longValue());
              }
            }
          }
          if ("DB".equals(type)) {
            if ((key.equals("searchrequests")) && (this.includeSearchRequests))
              parseSearchRequest(map, value);
            else if ((key.equals("locations")) && (this.includeLocations))
              parseLocation(locations, value);
          }
        }
      }
      // One save call is made per pid group.
      if (map.size() > 0) {
        for (Map.Entry<Integer, List<SearchRequest>> entry : map.entrySet()) {
          EpgManager.getInstance(activity).database.saveSearchRequests(entry.getValue(), false, entry.getKey().intValue());
        }
      }
      if (locations.size() > 0) {
        // Existing locations are deleted only when the file held at least one location record, and
        // are then replaced group by group.
        EpgManager.getInstance(activity).database.deleteAllLocations();
        for (Map.Entry<Integer, List<Option>> entry : locations.entrySet())
          EpgManager.getInstance(activity).database.saveLocations(entry.getValue(), entry.getKey().intValue());
      }
    }
    catch (Exception e)
    {
      EpgManager.logError("ERROR in importPreferences Key: " + key + " / " + value, e);
      return false;
    }
    finally
    {
      try
      {
        // Sleeps for one second on the calling thread before dismissing. A failure to dismiss,
        // including a dialog that the posted runnable has not assigned yet, is only logged.
        Thread.sleep(1000L);
        this.progressDialog.dismiss();
      } catch (Exception e) {
        EpgManager.logError("ERROR in dialog.dismiss Key: " + key + " / " + value, e);
      }
    }

    return true;
  }

  /**
   * Fields are mapped by position, following the writer's order. Fields missing at the end keep
   * their SearchRequest defaults, and pid then stays 0. The literal "null" written by
   * sanitizeField becomes a Java null through nullIfEmpty.
   */
  private static void parseSearchRequest(Map<Integer, List<SearchRequest>> imports, String line) {
    String[] parts = line.split("!X!");
    SearchRequest sr = new SearchRequest();
    int pid = 0;
    for (int i = 0; i < parts.length; i++) {
      if (i == 0)
        sr.title = nullIfEmpty(parts[i]);
      else if (i == 1)
        sr.match = nullIfEmpty(parts[i]);
      else if (i == 2)
        sr.dtFrom = nullIfEmpty(parts[i]);
      else if (i == 3)
        sr.dtTo = nullIfEmpty(parts[i]);
      else if (i == 4)
        sr.lastBegin = nullIfEmpty(parts[i]);
      else if (i == 5)
        sr.endTime3 = nullIfEmpty(parts[i]);
      else if (i == 6)
        sr.fullText = parseBoolean(parts[i]);
      else if (i == 7) {
        if (nullIfEmpty(parts[i]) != null) {
          // Splits the comma list into a mutable ArrayList, so "a,b" yields two entries.
          String[] importBouquets = nullIfEmpty(parts[i]).split(",");
          sr.setExcludeWordList(new ArrayList(Arrays.asList(importBouquets)));
        }
      }
      else if (i == 8)
        sr.setExcludeMatches(nullIfEmpty(parts[i]));
      else if (i == 9)
        sr.setIncludeMatches(nullIfEmpty(parts[i]));
      else if (i == 10)
        sr.setIncludeWords(nullIfEmpty(parts[i]));
      else if (i == 11) {
        sr.enabled = parseBoolean(parts[i]);
      } else if (i == 12) {
        if (nullIfEmpty(parts[i]) != null) {
          // A non-numeric type throws and aborts the whole import.
          sr.type = Integer.valueOf(nullIfEmpty(parts[i]));
        }
      }
      else if ((i == 13) && 
        (nullIfEmpty(parts[i]) != null)) {
          pid = Integer.valueOf(nullIfEmpty(parts[i])).intValue();
        }

    }

    // Groups the request by pid, creating the list the first time a pid appears.
    if (!imports.containsKey(Integer.valueOf(pid)))
      imports.put(Integer.valueOf(pid), new ArrayList());
    ((List)imports.get(Integer.valueOf(pid))).add(sr);
  }

  private static void parseLocation(Map<Integer, List<Option>> imports, String line)
  {
    // Logs each raw record before parsing it.
    EpgManager.logDebug(line);
    String[] parts = line.split("!X!");
    Option location = new Option();

    int pid = 0;

    for (int i = 0; i < parts.length; i++) {
      if (i == 0)
        location.value = nullIfEmpty(parts[i]);
      else if (i == 1)
        location.enabled = parseBoolean(parts[i]);
      else if ((i == 3) && (nullIfEmpty(parts[i]) != null)) {
          pid = Integer.valueOf(nullIfEmpty(parts[i])).intValue();
        }

    }

    if (!imports.containsKey(Integer.valueOf(pid)))
      imports.put(Integer.valueOf(pid), new ArrayList());
    ((List)imports.get(Integer.valueOf(pid))).add(location);
  }

  /**
   * Reverses sanitizeField: " " and "NULL" both become null, and "abc" stays "abc". A real value
   * spelled null is therefore also lost.
   */
  private static String nullIfEmpty(String value) {
    if ((value != null) && (value.trim().length() == 0))
      return null;
    if ((value != null) && (value.equalsIgnoreCase("null")))
      return null;

    return value;
  }

  /**
   * For example, "a!X!b" becomes "ab", and "" or null becomes "null".
   */
  private static String sanitizeField(String value) {
    if (value != null)
    {
      value = value.replace("!X!", "");
      if (value.trim().length() == 0)
        value = "null";
    }
    else {
      value = "null";
    }
    return value;
  }

  /**
   * Accepts "true" or "1", ignoring case, which covers the 0/1 integers written for fulltext.
   */
  private static boolean parseBoolean(String s) {
    return (s != null) && ((s.equalsIgnoreCase("true")) || (s.equalsIgnoreCase("1")));
  }

  /**
   * Without storage permission it shows an info dialog and returns true, just as on success.
   * Otherwise it overwrites the file with settings, then search requests, then locations, closes
   * it, and returns the decryptFile result. Any exception returns false.
   */
  public final boolean exportPreferences(final Activity activity) {
    if (!EpgManager.getInstance(activity).requestStoragePermission(activity)) {
      EpgManager.getInstance(activity).showInfoDialog(R.string.export_failed_title, R.string.export_permission_msg, activity, EpgManager.getInstance(WizardActivityMaterial.getInstance()).getDialogTheme());
      return true;
    }
    Map<String, ?> map = PreferenceProfiles.getInstance(activity).getPreferences().getAll();

    // Creates the Downloads directory if needed before the stream opens the file.
    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator).mkdirs();
    File backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + this.fileName);

    activity.runOnUiThread(new Runnable()
    {
      @Override
	public final void run() {
        BackupManager.this.progressDialog = EpgManager.getInstance(activity).showProgress(
          R.string.export_started, activity);
      }
    });
    try
    {
      // Passing false as the append flag truncates any earlier backup.
      FileOutputStream fos = new FileOutputStream(backupFile, false);
      BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(fos));
      try
      {
        if (this.includeSettings) {
          String value;
          for (String key : map.keySet())
          {
            // Strings and any other unmatched type fall through to STRING, where the value is cast
            // to String.
            String type = "STRING";
            if ((map.get(key) instanceof Integer)) {
              type = "INT";
              value = String.valueOf(map.get(key));
            } else if ((map.get(key) instanceof Boolean)) {
              type = "BOOL";
              value = String.valueOf(map.get(key));
            } else if ((map.get(key) instanceof Long)) {
              type = "LONG";
              value = String.valueOf(map.get(key));
            } else if ((map.get(key) instanceof Set)) {
              type = "SET";
              Object[] o = ((Set) map.get(key)).toArray();
              value = null;
              if (o != null)
                value = StringUtils.join(o, ",", 0, o.length);
            }
            else {
              value = (String)map.get(key);
            }if ((value != null) && (value.trim().length() > 0)) {
              buf.write(encrypt(type + "#" + key + ";" + value));
            }
          }

        }

        if (this.includeSearchRequests) {
          writeSearchRequests(activity, buf);
        }

        if (this.includeLocations)
          writeLocations(activity, buf);
      }
      finally
      {
        // Closing here makes the file complete before decryptFile reads it back.
        buf.flush();
        buf.close();
        fos.flush();
        fos.close();
      }

      return decryptFile();
    } catch (Exception e) {
      EpgManager.logError("Error exportPreferences", e);
    } finally {
      try {

        Thread.sleep(1000L);
        this.progressDialog.dismiss();
      } catch (Exception e) {
        EpgManager.logError("Error dialog.dismiss()", e);
      }
    }

    return false;
  }

  /**
   * Mode 1 is Cipher.ENCRYPT_MODE. Unchunked Base64 keeps each record on a single line, and the
   * appended newline separates records.
   */
  private static String encrypt(String text) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(1, getKey());

    byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

    return org.apache.commons.net.util.Base64.encodeBase64StringUnChunked(encrypted) + "\n";
  }

  private static String decrypt(String text) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    Cipher cipher = Cipher.getInstance("AES");
    // Mode 2 is Cipher.DECRYPT_MODE. Bad Base64 or a wrong key throws, and the callers treat that
    // as failure.
    cipher.init(2, getKey());

    byte[] decrypted = cipher.doFinal(org.apache.commons.net.util.Base64.decodeBase64(text));

    return new String(decrypted, "UTF-8");
  }

  /**
   * Concatenates keyPart1, keyPart2 and keyPart1, hashes the bytes with SHA-1 into 20 bytes, and
   * keeps the first 16 as a 128-bit AES key. On failure it logs and returns null.
   */
  private static SecretKeySpec getKey()
  {
    if (cipherKey == null)
      try {
        byte[] key = (keyPart1 + keyPart2 + keyPart1).getBytes("UTF-8");

        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);

        cipherKey = new SecretKeySpec(key, "AES");
      }
      catch (Exception e) {
        EpgManager.logDebug("Exception keyspec: " + e.getMessage());
      }
    return cipherKey;
  }
}
