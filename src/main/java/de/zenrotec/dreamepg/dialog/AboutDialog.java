/*
 * Builds the app's About dialog by inflating a table layout and filling in the installed version,
 * the build label, the last and next automatic update times and the active profile. It hides rows
 * that do not apply to the current variant or player. Values come from the package manager,
 * EpgManager's flags and PreferenceProfiles. The dialog itself holds only a premium flag and a
 * static tap counter. Taps on the version, the last-update time and the buy button trigger further
 * actions, and the negative and neutral buttons open the changelog and a list of third-party
 * licence notices.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.changelog.ChangeLog;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.GnuLesserGeneralPublicLicense21;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;

public final class AboutDialog extends BaseDialogFragment {
    /**
     * Static, so it is shared by every instance. It is reset to zero each time a dialog is built,
     * so taps from an earlier dialog do not count.
     */
    private static int clickCount;
    /**
     * Read only inside the Dream-player branch of onCreateDialog, so it must be set before the
     * dialog is created to have any effect.
     */
    public boolean isPremium;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog supplies the container through setView
        // below.
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_about, null);
        TextView t = view.findViewById(R.id.textViewLastUpdate);
        TextView t2 = view.findViewById(R.id.textViewNextUpdate);
        TextView t3 = view.findViewById(R.id.textViewActiveProfile);
        TextView t4 = view.findViewById(R.id.textViewVersion);
        TextView t5 = view.findViewById(R.id.textViewVersion2);

        try {
            // Gives versionName followed by versionCode in brackets, for example "2.1 (3105)". Any
            // exception in this block jumps to the empty catch, which leaves the version labels
            // unset and the tap listener unattached.
            String version = getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionName + " (" + getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionCode + ")";
            // The returned instance is discarded; isDreamPlayer is called statically on the next
            // line.
            EpgManager.getInstance(getHostActivity());
            if (EpgManager.isDreamPlayer()) {
                int versionCode = getHostActivity().getPackageManager().getPackageInfo(getHostActivity().getPackageName(), 0).versionCode;
                // The version code range tells which ABI build is installed
                String bits;
                // Checked from the highest bound down. For example, versionCode 3500 fails the
                // first test and yields "arm64", while 2000 or below falls through to "universal".
                if (versionCode > 4000) {
                    bits = "x86";
                } else if (versionCode > 3000) {
                    bits = "arm64";
                } else if (versionCode > 2000) {
                    bits = "arm";
                } else {
                    bits = "universal";
                }

                // With isPremium set and bits "arm", the second version row reads "Premium (arm)".
                // Without the flag it shows just "arm".
                t5.setText(isPremium ? "Premium (" + bits + ")" : bits);
            }

            t4.setText(version);
            EpgManager.getInstance(getHostActivity());
            // The DVB player drops the tableRowTitle33 row from the table.
            if (EpgManager.isDvbPlayer()) {
                (view.findViewById(R.id.tableRowTitle33)).setVisibility(View.GONE);
            }

            // Tapping the version five times enables debug mode
            clickCount = 0;
            t4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ++AboutDialog.clickCount;
                    // The test is >= rather than ==, so the fifth tap and every later tap enable
                    // debug again, show the toast and invalidate the options menu so it is
                    // rebuilt.
                    if (AboutDialog.clickCount >= 5) {
                        EpgManager.enableDebug();
                        Toast.makeText(getHostActivity(), R.string.debug_enabled, Toast.LENGTH_LONG).show();
                        getHostActivity().invalidateOptionsMenu();
                    }
                }
            });
        } catch(Exception ignored) {
        }

        // The two update rows are hidden in variant two whatever the player, and otherwise only
        // for a Dream player. In every other case they stay visible.
        if(!EpgManager.getInstance(getHostActivity()).isVariantTwo()) {
            EpgManager.getInstance(getHostActivity());
            if(EpgManager.isDreamPlayer()) {
                (view.findViewById(R.id.tableRowLastUpdate)).setVisibility(View.GONE);
                (view.findViewById(R.id.tableRowNextUpdate)).setVisibility(View.GONE);
            }
        }
        else {
            (view.findViewById(R.id.tableRowLastUpdate)).setVisibility(View.GONE);
            (view.findViewById(R.id.tableRowNextUpdate)).setVisibility(View.GONE);
        }

        // Tapping the last-update time opens a second dialog with the stored start, end and status
        // of the last update. Each value falls back to the "unknown" string when its preference is
        // absent.
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme());
                builder.setTitle(getHostActivity().getString(R.string.update_last_status));
                StringBuilder msg = new StringBuilder();
                msg.append(getHostActivity().getString(R.string.update_last_start));
                msg.append(": ");
                msg.append(PreferenceProfiles.getInstance(getHostActivity()).getString("updateStatusStart", getHostActivity().getString(R.string.unknown)));
                msg.append("\n");
                msg.append(getHostActivity().getString(R.string.update_last_end));
                msg.append(": ");
                msg.append(PreferenceProfiles.getInstance(getHostActivity()).getString("updateStatusEnd", getHostActivity().getString(R.string.unknown)));
                msg.append("\n");
                msg.append(getHostActivity().getString(R.string.update_last_status));
                msg.append(": ");
                msg.append(PreferenceProfiles.getInstance(getHostActivity()).getString("updateStatus", getHostActivity().getString(R.string.unknown)));
                // The error line is appended only when a non-empty error string is stored.
                String lastError = PreferenceProfiles.getInstance(getHostActivity()).getString("updateError", "");
                if(lastError != null && lastError.length() > 0) {
                    msg.append("\n");
                    msg.append("Error: " + lastError);
                }

                builder.setMessage(msg.toString());

                builder.setPositiveButton(R.string.close, null);
                builder.create().show();
            }
        });
        // These defaults stay when no time is stored or the stored text fails to parse: "unknown"
        // for the last update and "disabled" for the next.
        t.setText(R.string.unknown);
        t2.setText(R.string.disabled);
        String lastUpdate = PreferenceProfiles.getInstance(getHostActivity()).getString("last_autoupdate", "");
        String nextUpdate = PreferenceProfiles.getInstance(getHostActivity()).getString("next_autoupdate", "");
        if(lastUpdate != null && lastUpdate.length() > 0) {
            try {
                // The stored text is parsed with the database's date-time pattern and reformatted
                // with the weekday format. It is underlined, since it is the only one of the two
                // values with a click action. A ParseException keeps the default text.
                t.setText(Html.fromHtml("<u>" + EpgDatabase.getDateTimeWeekdayFormat().format(DateUtils.parseDate(lastUpdate, EpgDatabase.getDateTimeFormat().getPattern())) + "</u>"));
            } catch(ParseException ignored) {
            }
        }

        if(nextUpdate != null && nextUpdate.length() > 0) {
            try {
                t2.setText(EpgDatabase.getDateTimeWeekdayFormat().format(DateUtils.parseDate(nextUpdate, EpgDatabase.getDateTimeFormat().getPattern())));
            } catch(ParseException ignored) {
            }
        }

        // When the active marker is hidden, the profile row shows "offline" instead of the profile
        // name.
        if(PreferenceProfiles.getInstance(getHostActivity()).hideActiveMarker) {
            t3.setText(R.string.offline);
        }
        else {
            t3.setText(PreferenceProfiles.getInstance(getHostActivity()).getActiveProfileName());
        }

        TableRow row1 = view.findViewById(R.id.tableRowBuy1);
        TableRow row2 = view.findViewById(R.id.tableRowBuy2);
        // The purchase rows are shown only in variant one.
        if(EpgManager.getInstance(getHostActivity()).isVariantOne()) {
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
        }
        else {
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
        }

        ImageButton b2 = view.findViewById(R.id.imageButtonBuy);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EpgManager.getInstance(getHostActivity());
                EpgManager.openPremiumLink(getHostActivity());
            }
        });

        // The title is read through getSafeResources. The OK button has no listener, so it only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(getSafeResources().getString(R.string.app_name)).setView(view).setCancelable(true).setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.changelog_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // ChangeLog.show needs a MainActivity, so under any other host this button just
                // closes the dialog.
                if(getHostActivity() instanceof MainActivity) {
                    new ChangeLog(getHostActivity()).show(((MainActivity)getHostActivity()), false).show();
                }
            }
        });
        builder.setNeutralButton(R.string.licenses_short, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // The notice list is rebuilt on every tap: a common set first, then
                // player-specific entries, then a shared tail, in the order they are added.
                Notices notices = new Notices();
                notices.addNotice(new Notice("Apache Commons Lang", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Apache Commons Net", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("ViewPagerIndicator", "", "Copyright (C) 2011 Anna Example Copyright (C) 2011 Ben Sample", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("material-intro", "", "Copyright 2016 Carl Demo", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("FloatingActionButton", "", "Copyright 2015 Dan Placeholder", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("FloatingActionButton", "", "Copyright (C) 2014 Eric Muster", new ApacheSoftwareLicense20()));

                EpgManager.getInstance(getHostActivity());
                // A Dream player lists its media-playback libraries. Any other player lists the
                // charting, SSH, colour and scrolling libraries instead.
                if(EpgManager.isDreamPlayer()) {
                    notices.addNotice(new Notice("libVLC", "https://wiki.videolan.org/LibVLC/", "Copyright © 2016 VLC authors, VideoLAN and VideoLabs", new GnuLesserGeneralPublicLicense21()));
                    notices.addNotice(new Notice("FFmpeg", "https://www.ffmpeg.org/", "", new GnuLesserGeneralPublicLicense21()));
                    notices.addNotice(new Notice("opus", "https://www.opus-codec.org/", "", new BSD3ClauseLicense()));
                    notices.addNotice(new Notice("mpeg123", "http://www.mpg123.de/", "", new GnuLesserGeneralPublicLicense21()));
                    notices.addNotice(new Notice("Standout", "", "Copyright 2012 by Frank Test", new MITLicense()));
                }
                else {
                    notices.addNotice(new Notice("ParallaxScroll", "", "Copyright (c) 2014 Greg Beispiel", new MITLicense()));
                    // JSch has no ready-made licence class here, so JschLicenseNotice supplies its
                    // text from a raw resource.
                    notices.addNotice(new Notice("JCraft JSch", "", "", new JschLicenseNotice(AboutDialog.this)));
                    notices.addNotice(new Notice("MPAndroidChart", "", "Copyright 2016 Hans Fictional", new ApacheSoftwareLicense20()));
                    notices.addNotice(new Notice("Spectrum", "", "Copyright (c) 2016 The Blue Alliance", new MITLicense()));
                }

                notices.addNotice(new Notice("bare-bones-digest", "", "Copyright (c) 2015, 2016, 2017 Ivan Dummy", new MITLicense()));
                notices.addNotice(new Notice("AndroidTreeView", "", "Jan Mock", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Material Design Icons", "", "Google", new ApacheSoftwareLicense20()));

                Activity activity = getHostActivity();
                // The license texts are shown in full, the dialog library's own notice included.
                new LicensesDialog.Builder(activity).setNotices(notices).setShowFullLicenseText(true).setIncludeOwnLicense(true).build().show();
            }
        });

        return builder.create();
    }
}
