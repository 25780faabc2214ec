/*
 * Lets the user pick which content types and which bouquets' EPG a data update covers, then either
 * stores those picks in the preference profiles or starts the background service with them.
 * bindView restores the fixed checkboxes from the stored preferences, rebuilds one checkbox per
 * bouquet that EpgManager reports, and wires listeners that keep the master EPG box and the
 * bouquet boxes in step. onNext reads the same boxes back, so bindView must have run first.
 * Selected bouquet titles are stored as one comma-separated string, with any comma inside a title
 * written as #31#, and bindView reverses that substitution when it reads the string back.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wizard page for choosing which data (EPG per bouquet, timers, movies,
 * tags, covers) gets updated.
 */
public final class DataUpdatePage2 extends WizardFragment implements
        PropertyChangeListener
{
    /**
     * Static, so the most recent bindView call of any instance sets it, and onNext finds its
     * checkboxes through it.
     */
    private static View rootView;

    /**
     * Maps each bouquet to the checkbox generated for it. Every bindView call clears and refills
     * it, and onNext and the listeners iterate it. Being a HashMap, it gives no fixed bouquet
     * order to the saved detail string or to the intent extras.
     */
    private static final Map<Bouquet, CheckBox> serviceCheckBoxes = new HashMap<Bouquet, CheckBox>();

    /**
     * Stores the page key in the argument bundle, which Android keeps when it re-creates the
     * fragment.
     */
    public static DataUpdatePage2 newInstance(final String key)
    {
        final Bundle args = new Bundle();
        args.putString("key", key);

        final DataUpdatePage2 fragment = new DataUpdatePage2();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Decides what onNext does and whether bindView restores from preferences. True saves the
     * choices; false starts BackgroundService with them.
     */
    private static boolean saveOnly = true;

    /**
     * The page registers with EpgManager as a listener, but it ignores the events.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent propertyChangeEvent)
    {
    }

    /**
     * Makes the master EPG box push its state to every bouquet box. Each bouquet box also has a
     * listener that writes back to the master. Code that sets the master programmatically
     * therefore detaches this listener first and calls this method again afterwards, so the master
     * does not cascade onto the bouquets.
     */
    private void bindEpgCheckBox(final View rootView)
    {
        final CheckBox checkBoxEpg = (CheckBox) rootView
                .findViewById(R.id.checkBoxEPG);

        checkBoxEpg
                .setOnCheckedChangeListener(new OnCheckedChangeListener()
                {

                    @Override
                    public void onCheckedChanged(
                            final CompoundButton buttonView,
                            final boolean isChecked)
                    {
                        // Each setChecked here fires that bouquet's own listener. When unchecking,
                        // that listener resets the master to whether any bouquet is still checked.
                        // After the last bouquet no box is checked, so the master ends up
                        // unchecked.
                        if (isChecked)
                        {
                            for (final Bouquet b : serviceCheckBoxes.keySet())
                            {
                                final CheckBox cb = serviceCheckBoxes.get(b);
                                cb.setChecked(true);
                            }
                        } else
                        {
                            for (final Bouquet b : serviceCheckBoxes.keySet())
                            {
                                final CheckBox cb = serviceCheckBoxes.get(b);
                                cb.setChecked(false);
                            }
                        }
                    }
                });
    }

    /**
     * Undoes the addListener call made in bindView.
     */
    @Override
    public void onDestroyView()
    {
        EpgManager.getInstance(getActivity()).removeListener(this);
        super.onDestroyView();
    }

    /**
     * Always returns true, in either mode.
     */
    @Override
    public boolean onNext()
    {
        final CheckBox checkBoxEPG = (CheckBox) rootView
                .findViewById(R.id.checkBoxEPG);
        final CheckBox checkBoxMovies = (CheckBox) rootView
                .findViewById(R.id.checkBoxMovies);
        final CheckBox checkBoxTags = (CheckBox) rootView
                .findViewById(R.id.checkBoxTags);
        final CheckBox checkBoxTimer = (CheckBox) rootView
                .findViewById(R.id.checkBoxTimer);
        final CheckBox checkBoxCover = (CheckBox) rootView.findViewById(R.id.checkBoxCover);

        if (saveOnly)
        {
            PreferenceProfiles.getInstance(getActivity()).putBoolean(
                    "DATAUPDATE_CONTENT_TIMER",
                    checkBoxTimer.isChecked());
            // Bouquets have no checkbox on this page, so this flag is always stored as true.
            PreferenceProfiles.getInstance(getActivity()).putBoolean(
                    "DATAUPDATE_CONTENT_BOUQUETS", true);
            PreferenceProfiles.getInstance(getActivity()).putBoolean(
                    "DATAUPDATE_CONTENT_MOVIES",
                    checkBoxMovies.isChecked());
            PreferenceProfiles.getInstance(getActivity()).putBoolean(
                    "DATAUPDATE_CONTENT_TAGS",
                    checkBoxTags.isChecked());
            PreferenceProfiles.getInstance(getActivity()).putBoolean(
                    "DATAUPDATE_CONTENT_COVER",
                    checkBoxCover.isChecked());
            PreferenceProfiles.getInstance(getActivity()).putBoolean(
                    "DATAUPDATE_CONTENT_EPG",
                    checkBoxEPG.isChecked());

            // Example: with bouquets "Favourites" and "HD, UHD" checked, details becomes
            // "Favourites,HD#31# UHD", in map order. If no bouquet is checked, it stays empty, and
            // an unchecked EPG box also stores an empty string.
            if (checkBoxEPG.isChecked())
            {
                String details = "";

                for (final Bouquet b : serviceCheckBoxes.keySet())
                {
                    final CheckBox cb = serviceCheckBoxes.get(b);
                    if (cb.isChecked())
                    {
                        // This check avoids a leading comma before the first title.
                        if (details.length() == 0)
                        {
                            details = b.title.replace(",", "#31#");
                        } else
                            details = details + "," + b.title.replace(",", "#31#");
                    }
                }

                PreferenceProfiles.getInstance(getActivity()).putString(
                        "DATAUPDATE_CONTENT_EPG_DETAILS", details);
            } else
                PreferenceProfiles.getInstance(getActivity()).putString(
                        "DATAUPDATE_CONTENT_EPG_DETAILS", "");
        } else
        {
            // Service mode: one boolean extra per content type, plus one extra per bouquet.
            final Intent intent = new Intent(getActivity(),
                    BackgroundService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("UPDATE_EPG",
                    checkBoxEPG.isChecked());
            intent.putExtra("UPDATE_TIMER",
                    checkBoxTimer.isChecked());
            intent.putExtra("UPDATE_MOVIES",
                    checkBoxMovies.isChecked());
            intent.putExtra("UPDATE_TAGS",
                    checkBoxTags.isChecked());
            // Picons are never requested from this page, and bouquets are always requested.
            intent.putExtra("UPDATE_PICONS", false);
            intent.putExtra("UPDATE_BOUQUETS", true);
            intent.putExtra("UPDATE_COVER", checkBoxCover.isChecked());

            // Each bouquet's state goes in as a boolean extra keyed by its raw title, without the
            // #31# escaping used for the stored string.
            for (final Bouquet b : serviceCheckBoxes.keySet())
            {
                final CheckBox cb = serviceCheckBoxes.get(b);
                intent.putExtra(b.title, cb.isChecked());
            }

            // Cancels queued tasks and stops any running instance of the service before starting
            // it, so the new intent reaches a freshly started service.
            TaskManager.getInstance(getActivity()).cancelAll();
            getActivity().stopService(
                    new Intent(getActivity(), BackgroundService.class));
            getActivity().startService(intent);
        }

        return true;
    }

    /**
     * Fills the page from preferences, or leaves it unchecked when saveOnly is false. It then
     * rebuilds the bouquet checkboxes and their listeners.
     */
    @Override
    public void bindView(final View rootView)
    {
        // Assigns the static field that onNext later reads.
        this.rootView = rootView;

        // Attaches the master listener. The restore step below detaches it around setChecked and
        // then attaches it again.
        bindEpgCheckBox(rootView);

        DeviceClient.getInstance().resources = getResources();
        // This registration is removed in onDestroyView.
        EpgManager.getInstance(getActivity()).addListener(this);

        final CheckBox checkBoxEPG = (CheckBox) rootView
                .findViewById(R.id.checkBoxEPG);
        final CheckBox checkBoxMovies = (CheckBox) rootView
                .findViewById(R.id.checkBoxMovies);
        final CheckBox checkBoxTags = (CheckBox) rootView
                .findViewById(R.id.checkBoxTags);
        final CheckBox checkBoxTimer = (CheckBox) rootView
                .findViewById(R.id.checkBoxTimer);
        final CheckBox checkBoxCover = (CheckBox) rootView.findViewById(R.id.checkBoxCover);
        final LinearLayout linearLayoutServices = (LinearLayout) rootView
                .findViewById(R.id.linearLayoutServices);

        // Collects the titles of the bouquets whose boxes start checked. It stays empty when
        // saveOnly is false or the EPG box is restored unchecked, so every bouquet box then starts
        // unchecked.
        final List<String> checkedEpgServices = new ArrayList<String>();

        // Defaults when nothing is stored: timer, movies, tags and EPG are on, and cover is off.
        if (saveOnly)
        {
            checkBoxTimer.setChecked(PreferenceProfiles.getInstance(getActivity())
                    .getBoolean("DATAUPDATE_CONTENT_TIMER", true));
            checkBoxMovies
                    .setChecked(PreferenceProfiles.getInstance(getActivity())
                            .getBoolean("DATAUPDATE_CONTENT_MOVIES",
                                    true));
            checkBoxTags
                    .setChecked(PreferenceProfiles.getInstance(getActivity())
                            .getBoolean("DATAUPDATE_CONTENT_TAGS", true));
            checkBoxCover.setChecked(PreferenceProfiles.getInstance(getActivity())
                    .getBoolean(
                            "DATAUPDATE_CONTENT_COVER",
                            false));

            // Clear OnCheckListener first
            checkBoxEPG.setOnCheckedChangeListener(null);
            checkBoxEPG
                    .setChecked(PreferenceProfiles.getInstance(getActivity())
                            .getBoolean("DATAUPDATE_CONTENT_EPG", true));
            // Set it now
            bindEpgCheckBox(rootView);

            if (checkBoxEPG.isChecked())
            {
                final String epgDetails = PreferenceProfiles.getInstance(
                        getActivity()).getString(
                        "DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");

                // "ALL" is only the default returned when nothing has been stored, because onNext
                // writes a list or an empty string. On first use, every bouquet therefore starts
                // checked. Otherwise the stored string is split, so "Favourites,HD#31# UHD"
                // becomes "Favourites" and "HD, UHD".
                if (epgDetails.equals("ALL"))
                {
                    for (final Bouquet bouquet : EpgManager.getInstance(
                            getActivity()).getBouquets())
                        checkedEpgServices.add(bouquet.title);
                } else
                {
                    // Titles were stored with commas escaped as #31#
                    for (final String title : epgDetails.split(","))
                        checkedEpgServices.add(title.replace("#31#", ","));
                }
            }
        }

        // Clear old checkboxes
        Iterator<Bouquet> it = serviceCheckBoxes.keySet().iterator();

        // Detaches each old box's listener before removing the box, so old boxes no longer write
        // to the master box.
        while(it.hasNext())
        {
            Bouquet b = it.next();
            final CheckBox cb = serviceCheckBoxes.get(b);
            cb.setOnCheckedChangeListener(null);
            linearLayoutServices.removeView(cb);
        }

        // Clearing the map ensures the loop below leaves exactly one entry per current bouquet.
        serviceCheckBoxes.clear();

        // Add services anew
        for (final Bouquet b : EpgManager.getInstance(getActivity())
                .getBouquets())
        {
            // The themed wrapper gives each generated box the wizard's checkbox style.
            AppCompatCheckBox cb = new AppCompatCheckBox(new ContextThemeWrapper(
                    getActivity(), R.style.WizardFormLabelCheckboxWizard));

            // Tint the checkbox white on pre-Lollipop devices
            if (Build.VERSION.SDK_INT < 21)
            {
                // Both the enabled and the disabled state are tinted white.
                cb.setSupportButtonTintList(new ColorStateList(
                        new int[][] {

                                new int[] { -android.R.attr.state_enabled }, // disabled
                                new int[] { android.R.attr.state_enabled } // enabled
                        },
                        new int[] {

                                Color.WHITE,
                                Color.WHITE
                        }
                ));
            }
            cb.setText(b.title);

            cb.setTextColor(Color.WHITE);
            // Matching is by exact title, so a bouquet whose title has changed since saving starts
            // unchecked.
            cb.setChecked(checkedEpgServices.indexOf(b.title) >= 0);
            EpgManager.getInstance(getActivity()).styleCheckBox(cb, getActivity());

            // Keeps the master consistent. Checking any bouquet checks the master; unchecking one
            // sets the master to whether any bouquet is still checked. Example: with A, B and C
            // checked, unchecking A leaves the master checked, and unchecking B and then C clears
            // it. The master's listener is detached around each change, so it does not cascade
            // back to the bouquets.
            cb.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked)
                {

                    if (isChecked)
                    {
                        if (!checkBoxEPG.isChecked())
                        {
                            // Clear OnCheckListener first
                            checkBoxEPG.setOnCheckedChangeListener(null);
                            checkBoxEPG.setChecked(true);
                            bindEpgCheckBox(rootView);
                        }
                    } else
                    {

                        boolean somethingChecked = false;

                        for (final Bouquet b : serviceCheckBoxes.keySet())
                        {
                            final CheckBox cb = serviceCheckBoxes.get(b);
                            if (cb.isChecked())
                            {
                                somethingChecked = true;
                            }
                        }

                        // Clear OnCheckListener first
                        checkBoxEPG.setOnCheckedChangeListener(null);
                        checkBoxEPG.setChecked(somethingChecked);
                        bindEpgCheckBox(rootView);
                    }

                    // Re-applies EpgManager's styling after every state change.
                    EpgManager.getInstance(getActivity()).styleCheckBox(cb, getActivity());
                }
            });

            // The boxes appear in the order EpgManager returns the bouquets.
            linearLayoutServices.addView(cb);
            serviceCheckBoxes.put(b, cb);
        }
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.wizard_06_dataupdate_detail;
    }

}
