/*
 * Shows the app's changelog in a dialog and records which app version the user has acknowledged.
 * The constructor reads the stored version and the manifest versionName. createDialog renders the
 * raw changelog resource to HTML in a WebView. loadChangelog turns each line into HTML according
 * to its first character. It shares the output buffer and the listType state with openList and
 * closeList, so list tags open and close correctly. The OK button stores the current version and
 * may offer the player app once. The other button opens the rating dialog.
 */
package de.zenrotec.dreamepg.changelog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.MainActivity.DreamPlayerClickListenerWhite;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.dialog.RateDialogFragment;
import de.zenrotec.dvbc.player.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

public final class ChangeLog {

   public ChangeLog(Context ctx) {

      // These are the same default preferences that updateVersionInPreferences writes, so the
      // stored version and the version read here stay in one store.
      this(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

   }

   private ChangeLog(final Context ctx, final SharedPreferences prefs) {

      context = ctx;

      // When the key has never been written, for example on first launch, lastVersion is the empty
      // string.
      lastVersion = prefs.getString(PREFS_VERSION_KEY, "");
      Log.d("ChangeLog", "lastVersion: " + lastVersion);

      try {
         // If the package lookup fails, appVersion becomes empty, and pressing OK then stores that
         // empty string.
         appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (final PackageManager.NameNotFoundException e) {
         appVersion = "";
         Log.e("ChangeLog", "could not get version name from manifest!");
         e.printStackTrace();
      }
      Log.d("ChangeLog", "appVersion: " + appVersion);

   }

   public final AlertDialog show(Activity a, boolean checkDreamPlayer) {

      this.activity = a;
      // The dialog is only built here. The caller decides when to display it.
      final AlertDialog dialog = createDialog(a, checkDreamPlayer);
      return dialog;
   }

   private AlertDialog createDialog(final Activity a, final boolean checkDreamPlayer) {
      final WebView wv = new WebView(context);
      activity = a;
      wv.setBackgroundColor(Color.WHITE);
      // The HTML is regenerated from the raw resource on every call, and there is no base URL for
      // relative links.
      wv.loadDataWithBaseURL(null, this.loadChangelog(), "text/html", "UTF-8", null);
      final ContextThemeWrapper theme = new ContextThemeWrapper(context, EpgManager.getInstance(a)
            .getDialogTheme());

      final AlertDialog.Builder builder = new AlertDialog.Builder(theme);
      // Because the dialog cannot be cancelled, the user has to press a button. Only the positive
      // button stores the version.
      builder.setTitle(context.getResources().getString(R.string.changelog_full_title)).setView(wv).setCancelable(false)
            .setPositiveButton(context.getResources().getString(R.string.changelog_ok_button), new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  updateVersionInPreferences();
                  // The player offer needs all of these: the activity is a MainActivity, the flag
                  // has not been set, the app is not itself the player, the API level is 21 or
                  // higher, and neither player package is installed.
                  if (checkDreamPlayer && a != null && a instanceof MainActivity) {
                     MainActivity ma = (MainActivity) a;
                     if (!PreferenceProfiles.getInstance(ma).getBoolean("dreamplayer_asked", false) && !EpgManager.getInstance(ma).isDreamPlayer()
                           && Build.VERSION.SDK_INT >= 21
                           && !EpgManager.getInstance(ma).isPackageInstalled("de.zenrotec.dreamepg.player")
                           && !EpgManager.getInstance(ma).isPackageInstalled("de.zenrotec.dreamepg.player.amazon")) {
                        // The flag is set before the prompt is shown, so the offer appears at most
                        // once per profile even if showing it fails.
                        PreferenceProfiles.getInstance(ma).putBoolean("dreamplayer_asked", true);

                        AlertDialog.Builder notInstalled = new AlertDialog.Builder(ma, EpgManager.getInstance(ma).getDialogTheme());
                        notInstalled.setTitle(R.string.player_not_installed_title);
                        notInstalled.setMessage(MessageFormat.format(ma.getString(R.string.player_new), "dream Player"));
                        notInstalled.setPositiveButton(R.string.yes, new DreamPlayerClickListenerWhite(ma));
                        notInstalled.setNegativeButton(R.string.buy_later, null);
                        AlertDialog alert = notInstalled.create();
                        // Any exception from showing the prompt is swallowed, so the OK handler
                        // always completes after the version is saved.
                        try {
                           alert.show();
                        } catch (Exception e) {
                           // ignored
                        }
                     }
                  }

               }
            });
      // This button does not store the version, so the version is not recorded when the user
      // chooses to rate.
      builder.setNegativeButton(R.string.rate_title, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(final DialogInterface dialog, final int which) {
            final RateDialogFragment newFragment = new RateDialogFragment();
            newFragment.activity = a;
            try {
               newFragment.show(a.getFragmentManager(), "fragment_rate_dialog");
            } catch (Exception e) {
            }
         }
      });

      return builder.create();
   }

   private String loadChangelog() {
      // The buffer is replaced on each load, so repeated dialogs do not append to earlier HTML.
      output = new StringBuffer();
      BufferedReader in = null;

      try {
         InputStream is = context.getResources().openRawResource(R.raw.changelog);
         in = new BufferedReader(new InputStreamReader(is));

         String line = null;
         while (true) {
            line = in.readLine();
            if (line == null) {
               break;
            }
            String trimmed = line.trim();
            // An empty or blank line yields char 0 and falls to the default case, which closes any
            // list and appends a bare newline.
            char firstChar = trimmed.length() > 0 ? trimmed.charAt(0) : 0;

            // Example: the lines "# a", "# b", "* c" give one <ol> with two items. The "* c" line
            // closes the <ol> and opens a <ul>. A following "% 2.0" closes the <ul> and adds a
            // title div.
            switch (firstChar) {
            case '$':
               // Date
               closeList();
               String date = trimmed.substring(1).trim();
               break;

            case '%':
               // Version
               closeList();
               String versionName = trimmed.substring(1).trim();
               output.append("<div class='title'>" + versionName + "</div>\n");
               break;

            case '_':
               // Sub heading
               closeList();
               String title = trimmed.substring(1).trim();
               output.append("<div class='subtitle'>" + title + "</div>\n");
               break;

            case '#':
               // Ordered list item
               openList(ListType.ORDERED);
               String orderedItem = trimmed.substring(1).trim();
               output.append("<li>" + orderedItem + "</li>\n");
               break;

            case '*':
               // Unordered list item
               openList(ListType.UNORDERED);
               String unorderedItem = trimmed.substring(1).trim();
               output.append("<li>" + unorderedItem + "</li>\n");
               break;

            case '!':
               // Free text - begin new paragraph
               closeList();
               String freetext = trimmed.substring(1).trim();
               output.append("<div class='freetext'>" + freetext + "</div>\n");
               break;

            default:
               // Plain text
               closeList();
               // Unprefixed lines are copied as they are, so any HTML in the resource reaches the
               // WebView unchanged.
               output.append(trimmed + "\n");
            }
         }

         // A list still open when the file ends is closed here, so the HTML ends balanced.
         closeList();
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return output.toString();
   }

   private void openList(int displayType) {
      // Consecutive items of the same type stay in one list. A change of type first closes the
      // current list.
      if (listType != displayType) {
         closeList();

         if (displayType == ListType.ORDERED) {
            output.append("<div class='list'><ol>\n");
         } else if (displayType == ListType.UNORDERED) {
            output.append("<div class='list'><ul>\n");
         }

         listType = displayType;
      }
   }

   private void closeList() {
      // When listType is NONE, nothing is written. The state always resets to NONE, so a second
      // call writes nothing.
      if (listType == ListType.ORDERED) {
         output.append("</ol></div>\n");
      } else if (listType == ListType.UNORDERED) {
         output.append("</ul></div>\n");
      }

      listType = ListType.NONE;
   }

   private void updateVersionInPreferences() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();

      editor.putString(PREFS_VERSION_KEY, appVersion);
      // commit() writes the change synchronously before the OK handler continues to the player
      // check.
      editor.commit();
   }

   final Context context;
   String appVersion;
   private String lastVersion;
   private StringBuffer output = null;
   /**
    * Name of the SharedPreferences key that keeps track of the app version.
    */
   public static final String PREFS_VERSION_KEY = "PREFS_VERSION_KEY";

   /**
    * The list types are plain int constants, and NONE means no list tag is open.
    */
   static final class ListType {
      public static final int NONE = 1;
      public static final int ORDERED = 2;
      public static final int UNORDERED = 3;
   }

   /**
    * Starts as NONE. The final closeList in loadChangelog returns it to NONE after a successful
    * load.
    */
   private int listType = ListType.NONE;
   private Activity activity;
}
