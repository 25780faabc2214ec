/*
 * Shows the picon options, restores them from preferences, and locks them off when "ftp_disabled"
 * is set. onNext saves them and fills in the imdb_app and youtube_app preferences from installed
 * packages. It then either starts the data update directly or first runs PiconCheckTask, which
 * asks DeviceClient in the background whether picons exist. goNext either unlocks sliding or moves
 * the pager back two pages, depending on "check_dataupdate". The static rootView set by bindView
 * is what onNext reads.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Wizard page for the picon settings.
 */
public final class PiconSetupPage extends WizardFragment implements PropertyChangeListener
{
    /**
     * Static, so it holds the view from the latest bindView call, and onNext reads it.
     */
    private static View rootView;

    public static PiconSetupPage newInstance(final String key)
    {
        final Bundle args = new Bundle();
        args.putString("key", key);

        final PiconSetupPage fragment = new PiconSetupPage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void bindView(final View rootView)
    {
        this.rootView = rootView;

        // Removed again in onDestroyView.
        EpgManager.getInstance(getActivity()).addListener(this);

        final EditText editTextPiconDir = (EditText) rootView
                .findViewById(R.id.editTextWizardPiconDir);
        final CheckBox checkBoxPicons = (CheckBox) rootView
                .findViewById(R.id.checkBoxWizardPicons);

        // Defaults when nothing is stored: picons on, and the directory /usr/share/enigma2/picon.
        checkBoxPicons.setChecked(PreferenceProfiles.getInstance(getActivity())
                .getBoolean("check_usepicons", true));
        editTextPiconDir.setText(PreferenceProfiles.getInstance(getActivity())
                .getString("edittext_picon_dir",
                        "/usr/share/enigma2/picon"));

        // With FTP disabled, picons are forced off and both controls are disabled, so onNext then
        // saves picons as off.
        if (PreferenceProfiles.getInstance(getActivity()).getBoolean("ftp_disabled", false))
        {
            checkBoxPicons.setChecked(false);
            checkBoxPicons.setEnabled(false);
            editTextPiconDir.setEnabled(false);
        } else
        {
            checkBoxPicons.setEnabled(true);
            editTextPiconDir.setEnabled(true);
        }

    }

    @Override
    public void propertyChange(final PropertyChangeEvent propertyChangeEvent)
    {
    }

    @Override public void onDestroyView()
    {
        EpgManager.getInstance(getActivity()).removeListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean onNext()
    {
        final EditText editTextPiconDir = (EditText) rootView
                .findViewById(R.id.editTextWizardPiconDir);
        final CheckBox checkBoxPicons = (CheckBox) rootView
                .findViewById(R.id.checkBoxWizardPicons);

        // Only fills imdb_app when it is empty or unset: "0" if either IMDb package is installed,
        // otherwise "1".
        if (PreferenceProfiles.getInstance(getActivity()).getString("imdb_app", "").length() == 0)
        {
            if (EpgManager.getInstance(getActivity()).isPackageInstalled("com.imdb.mobile") ||
                    EpgManager.getInstance(getActivity()).isPackageInstalled("com.imdb.mobile.kindle"))
                PreferenceProfiles.getInstance(getActivity()).putString("imdb_app", "0");
            else
                PreferenceProfiles.getInstance(getActivity()).putString("imdb_app", "1");
        }

        // The same rule for youtube_app, checked against the two YouTube package names.
        if (PreferenceProfiles.getInstance(getActivity()).getString("youtube_app", "").length() == 0)
        {
            if (EpgManager.getInstance(getActivity()).isPackageInstalled("com.google.android.youtube") ||
                    EpgManager.getInstance(getActivity()).isPackageInstalled("com.amazon.youtube_apk"))
                PreferenceProfiles.getInstance(getActivity()).putString("youtube_app", "0");
            else
                PreferenceProfiles.getInstance(getActivity()).putString("youtube_app", "1");
        }

        PreferenceProfiles.getInstance(getActivity()).putBoolean(
                "check_usepicons", checkBoxPicons.isChecked());
        PreferenceProfiles.getInstance(getActivity()).putString(
                "edittext_picon_dir", editTextPiconDir.getText().toString());

        // When picons are on, the data update starts only from PiconCheckTask, and only if picons
        // are found.
        if (checkBoxPicons.isChecked())
        {
            final ProgressDialog dialog = EpgManager.getInstance(getActivity()).showProgress(R.string.check_picons, getActivity());
            new PiconCheckTask(this, dialog).execute();
        } else
        {
            ((WizardActivityMaterial) getActivity()).startDataUpdate();
        }

        // Always returns false. The wizard moves on through startDataUpdate, called either here or
        // from the task.
        return false;
    }

    @Override
    public boolean goNext()
    {
        // When "check_dataupdate" is off, the wizard jumps back instead of unlocking the slide.
        if (PreferenceProfiles.getInstance(getActivity()).getBoolean("check_dataupdate", true))
            getHostActivity().unlockSlide();
        else
        {
            final FadeableViewPager vp = getHostActivity().findViewById(R.id.mi_pager);

            if (vp != null)
            {
                // Steps the shared page counter back by two, clamped at zero. Example: page 1
                // gives -1, which becomes 0.
                WizardActivityMaterial.currentPage = WizardActivityMaterial.currentPage - 2;

                if (WizardActivityMaterial.currentPage < 0)
                    WizardActivityMaterial.currentPage = 0;

                vp.setCurrentItem(WizardActivityMaterial.currentPage);
                // Right swipes are disabled on the pager after the jump.
                vp.setSwipeRightEnabled(false);
            }
        }

        // Always returns false, on both branches.
        return false;
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.wizard_07_misc;
    }

    /**
     * Runs hasPicons off the main thread. The result is kept in a field that onPostExecute reads
     * on the UI thread.
     */
    final class PiconCheckTask extends AsyncTask<Object, Object, Object>
    {
        private boolean piconsFound = false;
        private final PiconSetupPage page;
        private final DialogInterface dialog;

        public PiconCheckTask(final PiconSetupPage page, final DialogInterface dialog)
        {
            this.page = page;
            this.dialog = dialog;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // Any exception from dismissing the progress dialog is swallowed.
            try
            {
                if (dialog != null)
                    dialog.dismiss();
            } catch (final Exception e)
            {
            }

            // If the page has been detached from its activity by now, nothing more happens.
            if (page.getActivity() == null)
                return;

            if (piconsFound)
            {
                ((WizardActivityMaterial) page.getActivity()).startDataUpdate();
            } else
            {
                // No picons found: shows an alert with only a close button, and does not start the
                // data update.
                final Activity activity = page.getActivity();
                EpgManager.getInstance(page.getActivity());
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,
                        R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                alertDialog.setTitle(R.string.no_picons);
                alertDialog.setMessage(R.string.no_picons_msg);
                alertDialog.setPositiveButton(R.string.close, null);

                // Any exception from showing the alert is swallowed.
                try
                {
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                } catch (final Exception e)
                {
                }
            }

        }

        @Override
        protected Object doInBackground(final Object[] params)
        {
            piconsFound = DeviceClient.getInstance().hasPicons();
            return null;
        }
    }

}
