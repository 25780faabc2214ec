/*
 * A wizard page that collects FTP connection settings (host, port, user, password) or a choice to
 * turn FTP off for the profile. bindView prefills the fields from PreferenceProfiles, falling back
 * to the internal host and password, and lets the checkbox enable or disable the fields. onNext
 * either records ftp_disabled, directly for an external host and after a confirmation otherwise,
 * or cleans up the host, saves all fields and starts FtpConnectionTask. That task's background
 * check through DeviceClient decides whether the wizard advances or an error dialog appears. The
 * views are reached through the static rootView, which bindView must set before onNext runs.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class FtpSetupPage extends WizardFragment implements PropertyChangeListener {

    /**
     * Set in bindView and shared by all instances; this class never clears it.
     */
    private static View rootView;

    public static FtpSetupPage newInstance(final String key) {
        final Bundle args = new Bundle();
        args.putString("key", key);

        final FtpSetupPage fragment = new FtpSetupPage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onDestroyView() {
        EpgManager.getInstance(getHostActivity()).removeListener(this);
        super.onDestroyView();
    }

    @Override
    public final boolean onNext() {
        final EditText edServer = ((EditText) rootView.findViewById(R.id.editTextWizardServer));
        final EditText edPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));
        final EditText edPort = ((EditText) rootView.findViewById(R.id.editTextWizardPort));
        final EditText edUser = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
        final CheckBox cbDisableForProfile = ((CheckBox) rootView
                .findViewById(R.id.checkBoxWizardDisableForProfile));

        // For an external host the disable choice is stored and the wizard advances without
        // asking.
        if (getHostActivity().isExternal() && cbDisableForProfile.isChecked()) {
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("ftp_disabled", true);
            getHostActivity().goNext();
            return false;
        }

        // Otherwise a confirmation appears. "Yes" stores the choice and advances, while "no"
        // leaves the page and the preferences unchanged.
        if (cbDisableForProfile.isChecked()) {
            final Activity activity = getHostActivity();
            EpgManager.getInstance(getHostActivity());
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.ftp_recommended);
            builder.setMessage(R.string.ftp_recommended_msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceProfiles.getInstance(getHostActivity()).putBoolean("ftp_disabled", true);
                    getHostActivity().goNext();

                }
            });
            builder.setNegativeButton(R.string.no, null);

            final AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (final Exception e) {
            }
            return false;
        }

        if (edServer.getText().toString().contains("http://") || edServer.getText().toString().contains("https://") || edServer.getText().toString().contains("ftp://")) {
            edServer.setText(edServer.getText().toString().replace("http://","").replace("https://","").replace("ftp://","").trim());
        }

        // Without square brackets, the text is cut at the first colon, so "box.local:21" becomes
        // "box.local". Text containing both "[" and "]" is kept whole, for example "[fe80::1]".
        if (!(edServer.getText().toString().contains("[") && edServer.getText().toString().contains("]")) && edServer.getText().toString().contains(":"))
            edServer.setText(edServer.getText().toString().substring(0, edServer.getText().toString().indexOf(":")));

        // The settings are saved before the connection check, so they stay stored even if the
        // check fails. The password is the only value saved without trimming.
        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("ftp_disabled", false);
        PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_host_ftp", edServer.getText().toString().trim());
        PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_portftp", edPort.getText().toString().trim());
        PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_user_ftp", edUser.getText().toString().trim());
        PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_password_ftp", edPassword.getText().toString());

        // The progress dialog is handed to the task, which dismisses it when the check finishes.
        final ProgressDialog progress = EpgManager.getInstance(getHostActivity()).showProgress(R.string.check_connection, getHostActivity());

        // onNext returns before the check completes; advancing or showing the error happens later
        // in onPostExecute.
        new FtpConnectionTask(this, progress).execute(new String[0]);
        return false;

    }

    @Override
    public final void bindView(final View rootView) {
        this.rootView = rootView;
        EpgManager.getInstance(getHostActivity()).addListener(this);

        DeviceClient.getInstance().resources = getWizardResources();

        final int screenWidth = getScreenWidth();

        final EditText edServer = ((EditText) rootView.findViewById(R.id.editTextWizardServer));
        final EditText edPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));
        final EditText edPort = ((EditText) rootView.findViewById(R.id.editTextWizardPort));
        final EditText edUser = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
        final CheckBox cbDisableForProfile = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardDisableForProfile));
        // Widths are fractions of the screen width, for example 1080 gives 756 for the server
        // field and 540 for the password field.
        edServer.getLayoutParams().width = Double.valueOf(screenWidth * 0.7).intValue();
        edPassword.getLayoutParams().width = Double.valueOf(screenWidth * 0.5).intValue();

        cbDisableForProfile.setVisibility(View.VISIBLE);
        // The listener is attached before setChecked below, so restoring a saved true value fires
        // it and disables the fields.
        cbDisableForProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edServer.setEnabled(false);
                    edPort.setEnabled(false);
                    edUser.setEnabled(false);
                    edPassword.setEnabled(false);
                } else {
                    edServer.setEnabled(true);
                    edPort.setEnabled(true);
                    edUser.setEnabled(true);
                    edPassword.setEnabled(true);
                }

            }
        });

        // When nothing is stored, FTP starts disabled exactly when the host activity is external.
        cbDisableForProfile.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("ftp_disabled", getHostActivity().isExternal()));
        // Host and password fall back to the internal connection values; port and user default to
        // "21" and "root".
        edServer.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_ftp", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_internal", "")));
        edPort.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_portftp", "21"));
        edUser.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_ftp", "root"));
        edPassword.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_ftp", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_internal", "")));



        final TextView desc = ((TextView) rootView.findViewById(R.id.textViewDesciption));
        // The external description is shown only for an external host whose active profile is not
        // 0.
        if (this.getHostActivity().isExternal() && PreferenceProfiles.getInstance(this.getHostActivity()).activeProfile != 0)
            desc.setText(getWizardResources().getString(R.string.wizard_ftp_external));
        else
            desc.setText(getWizardResources().getString(R.string.wizard_ftp));

        edPassword.requestFocus();

    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wizard_03_ftp;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {

    }

    /**
     * A non-static inner class, so its bare getHostActivity() calls resolve to the enclosing page.
     * connected is written in doInBackground and read in onPostExecute; AsyncTask runs these two
     * in order.
     */
    final class FtpConnectionTask extends AsyncTask {

        private final FtpSetupPage page;
        private final DialogInterface progressDialog;
        private boolean connected = false;

        public FtpConnectionTask(final FtpSetupPage page, final DialogInterface dialog) {
            super();
            this.page = page;
            this.progressDialog = dialog;
        }

        @Override
        protected final void onPostExecute(final Object result) {

            // Dismiss failures are swallowed so that the result is still handled.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (final Exception e) {

            }

            // Success advances the wizard; otherwise an error dialog is built from DeviceClient's
            // last resultMessage.
            if (connected) {
                page.getHostActivity().goNext();
            } else {
                final Activity activity = getHostActivity();
                EpgManager.getInstance(getHostActivity());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                        R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builder.setTitle(R.string.connection_error);
                String message = DeviceClient.getInstance().resultMessage;
                // A message containing "timed out", in any case, is replaced by a fixed setup
                // hint; any other message is appended to the check-error text.
                if (message != null && message.toLowerCase().contains("timed out"))
                    builder.setMessage(R.string.ftp_setup_error);
                else
                    builder.setMessage(getHostActivity().getString(R.string.check_error) + " " + DeviceClient.getInstance().resultMessage);
                builder.setPositiveButton(R.string.close, null);
                // "Details" opens a second dialog with the raw message, a help link and a
                // send-to-support action.
                builder.setNegativeButton("Details", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Activity activity = getHostActivity();
                        EpgManager.getInstance(getHostActivity());
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                        builder.setTitle(getHostActivity().getString(R.string.connection_failed_msg) + " Details:");
                        builder.setMessage(DeviceClient.getInstance().resultMessage);
                        builder.setPositiveButton(R.string.close, null);
                        builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // The player-specific help page is chosen when
                                // EpgManager.isDreamPlayer() is true.
                                String url = getHostActivity().getString(R.string.help_link_setup);

                                EpgManager.getInstance();
                                if (EpgManager.isDreamPlayer())
                                    url = getHostActivity().getString(R.string.help_link_setup_player);

                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                getHostActivity().startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // Passes "Connection" and a text that combines the FTP result
                                // message and EpgManager's log text, separated by a newline.
                                EpgManager.getInstance(getHostActivity()).contactSupport("Connection", "FTP: " + DeviceClient.getInstance().resultMessage + "\n" + EpgManager.getLogText(), getHostActivity());

                            }
                        });
                        AlertDialog alert = builder.create();
                        try {
                            alert.show();
                        } catch (Exception e) {

                        }
                    }
                });

                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception e) {

                }
            }

        }

        @Override
        protected final Object doInBackground(final Object[] exec) {
            PreferenceProfiles.getInstance(getHostActivity());
            this.connected = DeviceClient.getInstance().checkHddDirectories();
            return null;
        }
    }

}
