/*
 * Lets the user choose which kinds of data to update and, for the EPG, which bouquets, then either
 * only saves the choice (first run) or also restarts BackgroundService with it. Checkbox states
 * load from PreferenceProfiles: on first run from the base keys, otherwise from the keys ending in
 * "_LAST". saveSettings writes back to the same key set. The EPG box and the generated per-bouquet
 * boxes keep each other in step through change listeners; bindEpgToggle must re-attach the EPG
 * listener after any change made with that listener detached. The neutral button resets the boxes,
 * saves them and opens a new instance of the dialog.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataUpdateDialog extends BaseDialogFragment {

    private CheckBox bouquetsCheckBox;

    /**
     * Filled in onCreateDialog with one generated box per bouquet from EpgManager.getBouquets;
     * read by both listeners, the OK handler and saveSettings. Because it is a HashMap, walking it
     * does not follow screen order, which decides the order of titles in the saved EPG list.
     */
    private final Map<Bouquet, CheckBox> channelCheckBoxes = new HashMap<>();

    private CheckBox coverCheckBox;
    private CheckBox epgCheckBox;
    /**
     * Must be set before the dialog is created: it picks the preference key set, hides the
     * bouquets option, stops OK from starting the service, and changes the neutral button's
     * defaults.
     */
    public boolean firstRun = false;
    private CheckBox moviesCheckBox;
    private CheckBox movieLocationsCheckBox;
    private CheckBox tagsCheckBox;
    private CheckBox timerCheckBox;
    private CheckBox providerCheckBox;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_dataupdate, null);
        final View layout = dialogLayout;
        this.epgCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxEPG);
        this.moviesCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxMovies);
        this.movieLocationsCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxMovieLocations);
        this.tagsCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxTags);
        this.timerCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxTimer);
        this.coverCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxCover);
        this.providerCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxProvider);
        this.bouquetsCheckBox = (CheckBox) dialogLayout.findViewById(R.id.checkBoxBouquets);

        final TableRow tbBouquets = (TableRow) dialogLayout.findViewById(R.id.tableRowTitleBqs);

        LinearLayout linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.linearLayoutServices);
        List<String> bouquetTitles = new ArrayList<>();
        // The base keys are the ones a first-run save writes and the neutral button later reads as
        // defaults; the "_LAST" keys hold the last choice made outside first run.
        if (this.firstRun) {
            this.timerCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_TIMER", true));
            this.moviesCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_MOVIES", true));
            this.movieLocationsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS", false));
            this.tagsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_TAGS", true));
            this.providerCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_PROVIDER", false));
            this.coverCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_COVER", false));
            this.epgCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_EPG", true));
            this.bouquetsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_BOUQUETS", true));
        } else {
            this.timerCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_TIMER_LAST", true));
            this.moviesCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_MOVIES_LAST", true));
            this.movieLocationsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST", false));
            this.tagsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_TAGS_LAST", true));
            this.providerCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_PROVIDER_LAST", false));
            this.coverCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_COVER_LAST", false));
            this.epgCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_EPG_LAST", true));
            this.bouquetsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_BOUQUETS_LAST", true));
        }
        // On first run the bouquets option is hidden, and saveSettings stores it as true
        // regardless of the box.
        if (this.firstRun) {
            this.bouquetsCheckBox.setVisibility(View.GONE);
            tbBouquets.setVisibility(View.GONE);
        }
        // Bouquet boxes start checked only when EPG is checked. With no stored list the value is
        // "ALL", which checks every bouquet. Only a first-run save writes this list, so later runs
        // reuse the first-run choice.
        if (this.epgCheckBox.isChecked()) {
            String serviceString = PreferenceProfiles.getInstance(getHostActivity()).getString("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");
            if (serviceString.equals("ALL")) {
                for (Bouquet bouquet : EpgManager.getInstance(getHostActivity()).getBouquets()) {
                    bouquetTitles.add(bouquet.title);
                }
            } else {
                // Titles are stored comma separated, with commas inside a title escaped as "#31#"
                String[] split = serviceString.split(",");
                for (String add : split) {
                    // Example: "News,Sport#31#Kids" splits into "News" and "Sport#31#Kids", giving
                    // the titles "News" and "Sport,Kids". A stored empty string yields one empty
                    // title, so no bouquet with a non-empty title starts checked.
                    String b = add.replace("#31#", ",");
                    bouquetTitles.add(b);
                }
            }
        }
        for (final Bouquet bouquet2 : EpgManager.getInstance(getHostActivity()).getBouquets()) {
            final CheckBox cb = new CheckBox(new ContextThemeWrapper(getHostActivity(), R.style.WizardFormLabelCheckbox));
            cb.setText(bouquet2.title);
            cb.setTextColor(EpgManager.getInstance(getHostActivity()).getThemeColorById(R.attr.color_text_title));
            // Matching is by exact title, so a bouquet whose title changed since the list was
            // saved starts unchecked.
            cb.setChecked(bouquetTitles.indexOf(bouquet2.title) >= 0);
            EpgManager.getInstance(getHostActivity());
            EpgManager.styleCheckBox(cb, getHostActivity());
            // Checking a bouquet turns EPG on; unchecking one sets EPG to whether any bouquet box
            // is still checked. Example: with A and B checked, unchecking A leaves EPG on;
            // unchecking B then turns it off.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!DataUpdateDialog.this.epgCheckBox.isChecked()) {
                            // The EPG listener is detached first, or turning EPG on here would run
                            // it and check every bouquet box; bindEpgToggle attaches it again.
                            DataUpdateDialog.this.epgCheckBox.setOnCheckedChangeListener(null);
                            DataUpdateDialog.this.epgCheckBox.setChecked(true);
                            DataUpdateDialog.this.bindEpgToggle();
                        }
                    } else {
                        // Despite its name, this becomes true as soon as any one box is checked;
                        // the box just unchecked already reads false.
                        boolean allChecked = false;
                        for (Bouquet b : channelCheckBoxes.keySet()) {
                            if (channelCheckBoxes.get(b).isChecked()) {
                                allChecked = true;
                            }
                        }
                        DataUpdateDialog.this.epgCheckBox.setOnCheckedChangeListener(null);
                        DataUpdateDialog.this.epgCheckBox.setChecked(allChecked);
                        DataUpdateDialog.this.bindEpgToggle();
                    }
                    EpgManager.getInstance(DataUpdateDialog.this.getHostActivity());
                    EpgManager.styleCheckBox(cb, DataUpdateDialog.this.getHostActivity());
                }
            });
            linearLayout.addView(cb);
            this.channelCheckBoxes.put(bouquet2, cb);
        }
        // Attached only now, after every bouquet box exists and all initial states are set, so the
        // setChecked calls above do not cascade.
        bindEpgToggle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.update_data_title).setView(layout).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                // Saving happens in both modes, before any service work.
                DataUpdateDialog.this.saveSettings();

                // On first run OK only saves; no update is started from here.
                if (!firstRun) {
                    Intent intent = new Intent(getHostActivity(), BackgroundService.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("UPDATE_EPG", DataUpdateDialog.this.epgCheckBox.isChecked());
                    intent.putExtra("UPDATE_TIMER", DataUpdateDialog.this.timerCheckBox.isChecked());
                    intent.putExtra("UPDATE_MOVIES", DataUpdateDialog.this.moviesCheckBox.isChecked());
                    intent.putExtra("UPDATE_MOVIELOCATIONS", DataUpdateDialog.this.movieLocationsCheckBox.isChecked());
                    // True only when both movie boxes are unchecked.
                    intent.putExtra("NO_MOVIES_UPDATE", !DataUpdateDialog.this.movieLocationsCheckBox.isChecked() && !DataUpdateDialog.this.moviesCheckBox.isChecked());
                    intent.putExtra("UPDATE_TAGS", DataUpdateDialog.this.tagsCheckBox.isChecked());
                    intent.putExtra("UPDATE_PROVIDER", DataUpdateDialog.this.providerCheckBox.isChecked());
                    intent.putExtra("UPDATE_PICONS", false);
                    intent.putExtra("UPDATE_BOUQUETS", DataUpdateDialog.this.bouquetsCheckBox.isChecked());
                    intent.putExtra("UPDATE_COVER", DataUpdateDialog.this.coverCheckBox.isChecked());
                    // One boolean extra per bouquet, keyed by the bouquet's title, tells whether
                    // that bouquet is checked.
                    for (Bouquet bouquet : DataUpdateDialog.this.channelCheckBoxes.keySet()) {
                        intent.putExtra(bouquet.title, DataUpdateDialog.this.channelCheckBoxes.get(bouquet).isChecked());
                    }
                    // Running tasks are cancelled and any running service instance is stopped
                    // first, so the new selection replaces an update already in progress.
                    TaskManager.getInstance(getHostActivity()).cancelAll();
                    getHostActivity().stopService(new Intent(getHostActivity(), BackgroundService.class));
                    getHostActivity().startService(intent);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setNeutralButton(R.string.default_dataupdate, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // First run uses fixed values (movies and tags off) rather than the preference
                // defaults; later runs copy the base keys, so the first-run choice becomes the new
                // "_LAST" choice. If EPG was unchecked, checking it here runs the EPG listener,
                // which checks every bouquet box.
                if (firstRun) {
                    timerCheckBox.setChecked(true);
                    moviesCheckBox.setChecked(false);
                    movieLocationsCheckBox.setChecked(false);
                    tagsCheckBox.setChecked(false);
                    providerCheckBox.setChecked(false);
                    coverCheckBox.setChecked(false);
                    epgCheckBox.setChecked(true);
                    bouquetsCheckBox.setChecked(true);
                } else {
                    timerCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_TIMER", true));
                    moviesCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_MOVIES", true));
                    movieLocationsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS", false));
                    tagsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_TAGS", true));
                    providerCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_PROVIDER", false));
                    coverCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_COVER", false));
                    epgCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_EPG", true));
                    bouquetsCheckBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("DATAUPDATE_CONTENT_BOUQUETS", true));
                }
                // Saving before the new instance is created lets it load the values just reset.
                saveSettings();

                FragmentManager fm = getFragmentManager();
                DataUpdateDialog dialog2 = new DataUpdateDialog();
                // The new instance gets the same activity and firstRun mode, so it loads from the
                // key set just written.
                dialog2.activity = DataUpdateDialog.this.getActivity();
                dialog2.firstRun = firstRun;
                dialog2.show(fm, "fragment_dataupdate_dialog");
            }
        });
        return builder.create();
    }

    /**
     * On first run, writes the base keys plus the EPG bouquet list; otherwise writes only the
     * "_LAST" keys and leaves the bouquet list unchanged.
     */
    public final void saveSettings() {
        if (this.firstRun) {
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_TIMER", this.timerCheckBox.isChecked());
            // Stored as true because the bouquets box is hidden on first run.
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_BOUQUETS", true);

            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_MOVIES", this.moviesCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS", this.movieLocationsCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_TAGS", this.tagsCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_PROVIDER", this.providerCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_COVER", this.coverCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_EPG", this.epgCheckBox.isChecked());
            if (this.epgCheckBox.isChecked()) {
                // Builds a comma-joined list of checked titles, with commas in a title escaped as
                // "#31#". Example: "News" and "Sport,Kids" give "News,Sport#31#Kids". With EPG on
                // but no bouquet checked the empty string is stored, which differs from "ALL".
                String bouquetTitles = "";
                for (Bouquet b : this.channelCheckBoxes.keySet()) {
                    if (this.channelCheckBoxes.get(b).isChecked()) {
                        if (bouquetTitles.length() == 0) {
                            bouquetTitles = b.title.replace(",", "#31#");
                        } else {
                            bouquetTitles = bouquetTitles + "," + b.title.replace(",", "#31#");
                        }
                    }
                }
                PreferenceProfiles.getInstance(getHostActivity()).putString("DATAUPDATE_CONTENT_EPG_DETAILS", bouquetTitles);
            } else {
                // With EPG off the list is emptied; on load it would be ignored anyway, because
                // bouquet boxes are only pre-checked when EPG is on.
                PreferenceProfiles.getInstance(getHostActivity()).putString("DATAUPDATE_CONTENT_EPG_DETAILS", "");
            }
        } else {
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_TIMER_LAST", this.timerCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_BOUQUETS_LAST", this.bouquetsCheckBox.isChecked());

            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_MOVIES_LAST", this.moviesCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST", this.movieLocationsCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_TAGS_LAST", this.tagsCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_PROVIDER_LAST", this.providerCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_COVER_LAST", this.coverCheckBox.isChecked());
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_EPG_LAST", this.epgCheckBox.isChecked());
        }
    }

    /**
     * Sets the EPG listener that checks or unchecks every bouquet box. Unchecking each box runs
     * that box's listener, which detaches this one, sets EPG to whether any box is still checked,
     * and attaches a new copy. EPG may turn back on mid-loop, but after the last box it ends
     * unchecked. Boxes already in the target state fire no listener.
     */
    private void bindEpgToggle() {
        this.epgCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (Bouquet b : channelCheckBoxes.keySet()) {
                        channelCheckBoxes.get(b).setChecked(true);
                    }
                    return;
                }
                for (Bouquet b : channelCheckBoxes.keySet()) {
                    channelCheckBoxes.get(b).setChecked(false);
                }
            }
        });
    }
}
