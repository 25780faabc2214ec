/*
 * Builds and drives the wizard page where the user sets the streaming host, ports, HTTPS, login
 * and transcoding options. bindView looks up the views and restores each value from
 * PreferenceProfiles, falling back to the internal keys. It also wires check-box and spinner
 * listeners that show or hide dependent controls. onNext writes the fields back and then either
 * finishes or starts ConnectionCheckTask, which re-reads the saved values, probes the ports and
 * then finishes or shows an error dialog. propertyChange and onNext reach their views through the
 * static rootView set in bindView, so bindView must run first.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamepg.adapters.StreamingProfileSpinnerAdapter;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.data.json.model.TextHolder;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Wizard page for the streaming and transcoding settings.
 */
public final class StreamingPage extends WizardFragment implements PropertyChangeListener {

    /**
     * Holds the view last passed to bindView. Being static, it is shared by every StreamingPage
     * instance. propertyChange and onNext look up their views through it, so they assume bindView
     * has already run for the current layout.
     */
    private static View rootView;
    /**
     * Created in bindView only when both isDreamPlayer and isTvhPlayer hold; propertyChange reads
     * its profiles list, so that event relies on this branch having run.
     */
    private StreamingProfileSpinnerAdapter profileAdapter;
    /**
     * Starts true. It gates the transcode type spinner and its label, and, together with
     * isTvhPlayer, the HTTPS check box.
     */
    private boolean standardMode = true;

    /**
     * Creates the page for the given key.
     */
    public static StreamingPage newInstance(String key) {
        // The key travels in the fragment arguments, which Android hands to a re-created fragment,
        // so it outlives this instance.
        Bundle args = new Bundle();
        args.putString("key", key);
        StreamingPage fragment = new StreamingPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create the page view elements.
     */
    @Override
    public void bindView(final View rootView_) {
        // Stored in the static field so callbacks that get no view parameter can reach the same
        // layout.
        rootView = rootView_;
        int width = getScreenWidth();


        // Hands the wizard's Resources to the DeviceClient singleton, which ConnectionCheckTask
        // later uses for its reachability probes.
        DeviceClient.getInstance().resources = getWizardResources();


        // Registers for EpgManager property events; propertyChange handles the streaming-profile
        // event and onDestroyView unregisters.
        EpgManager.getInstance(getHostActivity()).addListener(this);

        final EditText editTextHostName = (EditText) rootView_.findViewById(R.id.editTextWizardServer);
        final EditText editTextPortMovie = (EditText) rootView_.findViewById(R.id.editTextWizardPortMovie);
        final EditText editTextPortService = (EditText) rootView_.findViewById(R.id.editTextWizardPortService);
        final CheckBox checkBoxDisable = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardDisableForProfile);
        final CheckBox checkBoxTranscode = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardTranscoding);
        final CheckBox checkBoxTranscodeParams = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardTranscodingParams);
        final CheckBox checkBoxHTTPS = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardHTTPS);
        CheckBox checkBoxHTTPSTranscode = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardHTTPSTranscoding);
        final CheckBox checkBoxLogin = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardStreamLogin);
        final CheckBox checkBoxLoginTranscode = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardTranscodeLogin);
        final EditText editTextTranscodePort = (EditText) rootView_.findViewById(R.id.editTextWizardTranscodingPort);
        final TextView textViewTC1 = (TextView) rootView_.findViewById(R.id.textViewTranscodingBehaviour);
        final TextView textViewTC4 = (TextView) rootView_.findViewById(R.id.textViewTranscodingPort);
        final TextView textViewTC2 = (TextView) rootView_.findViewById(R.id.textViewTranscodingType);
        final TextView textViewTC5 = (TextView) rootView_.findViewById(R.id.textViewTranscodingFrames);
        final TextView textViewTC6 = (TextView) rootView_.findViewById(R.id.textViewTranscodingResolution);
        final TextView textViewTC7 = (TextView) rootView_.findViewById(R.id.textViewTranscodingBitrate);
        final EditText editTextUserTranscode = (EditText) rootView_.findViewById(R.id.editTextWizardTranscodeUser);
        final EditText editTextPasswordTranscode = (EditText) rootView_.findViewById(R.id.editTextWizardTranscodePassword);
        final TextView textViewUserTranscode = (TextView) rootView_.findViewById(R.id.textViewUsernameTranscode);
        final TextView textViewPasswordTranscode = (TextView) rootView_.findViewById(R.id.textViewTranscodePassword);
        // The HTTPS transcoding box may be absent from the layout, hence the null check; when
        // present it is always hidden.
        if (null != checkBoxHTTPSTranscode)
            checkBoxHTTPSTranscode.setVisibility(View.GONE);

        EpgManager.getInstance(getHostActivity()).addListener(this);

        final Spinner spinnerStreaming = (Spinner) rootView_.findViewById(R.id.spinner_wizard_streamingapp);
        final Spinner spinnerTranscodeOptions = (Spinner) rootView_.findViewById(R.id.spinner_wizard_transcode_options);
        final Spinner spinnerTranscodeFramerates = (Spinner) rootView_.findViewById(R.id.spinner_wizard_transcode_framerate);
        final Spinner spinnerTranscodeBitrates = (Spinner) rootView_.findViewById(R.id.spinner_wizard_transcode_bitrate);
        final Spinner spinnerTranscodeResolution = (Spinner) rootView_.findViewById(R.id.spinner_wizard_transcode_resolution);
        final Spinner spinnerTranscodeType = (Spinner) rootView_.findViewById(R.id.spinner_wizard_transcode_type);
        final Spinner spinnerProfile = (Spinner) rootView_.findViewById(R.id.spinner_profile);

        // These arrays are index-aligned with the spinner entries. The restore loops below turn a
        // stored value into a position, and onNext turns the selected position back into a value.
        String[] streamingvalues = getWizardResources().getStringArray(R.array.pref_streaming_value);
        String[] frameratevalues = getWizardResources().getStringArray(R.array.pref_transcoding_framerate_value);
        String[] bitratevalues = getWizardResources().getStringArray(R.array.pref_transcoding_bitrate_value);
        String[] resolutionvalues = getWizardResources().getStringArray(R.array.pref_transcoding_resolution);
        ViewGroup.LayoutParams params = editTextPortMovie.getLayoutParams();

        // The two port fields and three transcoding spinners get 40 percent of the screen width.
        // For example, a 1080 px screen gives 432.0, which intValue cuts to 432 px.
        double widthFactor = width * 0.40;

        params.width = Double.valueOf(widthFactor).intValue();
        editTextPortService.getLayoutParams().width = Double.valueOf(widthFactor).intValue();
        spinnerTranscodeFramerates.getLayoutParams().width = Double.valueOf(widthFactor).intValue();
        spinnerTranscodeBitrates.getLayoutParams().width = Double.valueOf(widthFactor).intValue();
        spinnerTranscodeResolution.getLayoutParams().width = Double.valueOf(widthFactor).intValue();

        // cciTranscode recomputes the visibility of every transcoding control from the transcoding
        // box. Frame rate, bitrate and resolution also need the params box, the type spinner and
        // its label need standardMode, and the transcode user and password need the transcode
        // login box.
        OnCheckedChangeListener cciTranscode = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextTranscodePort.setVisibility(visibilityOf(isChecked));
                checkBoxTranscodeParams.setVisibility(visibilityOf(isChecked));
                spinnerTranscodeFramerates.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                spinnerTranscodeBitrates.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                spinnerTranscodeResolution.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                textViewTC1.setVisibility(visibilityOf(isChecked));
                textViewTC2.setVisibility(visibilityOf(isChecked && standardMode));
                textViewTC4.setVisibility(visibilityOf(isChecked));
                spinnerTranscodeOptions.setVisibility(visibilityOf(isChecked));
                spinnerTranscodeType.setVisibility(visibilityOf(isChecked && standardMode));
                textViewTC5.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                textViewTC6.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                textViewTC7.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                textViewUserTranscode.setVisibility(visibilityOf(isChecked && checkBoxLoginTranscode.isChecked()));
                textViewPasswordTranscode.setVisibility(visibilityOf(isChecked && checkBoxLoginTranscode.isChecked()));
                editTextUserTranscode.setVisibility(visibilityOf(isChecked && checkBoxLoginTranscode.isChecked()));
                editTextPasswordTranscode.setVisibility(visibilityOf(isChecked && checkBoxLoginTranscode.isChecked()));
                checkBoxLoginTranscode.setVisibility(visibilityOf(isChecked));
                // Moves focus to the transcoding port field on every change, whether transcoding
                // was turned on or off.
                editTextTranscodePort.requestFocus();

                // Only switching on can trigger the hint, and showTranscodingHint shows it at most
                // once.
                if (isChecked)
                    showTranscodingHint();
            }
        };

        // The listener is attached before setChecked. If the restored value differs from the box's
        // current state, cciTranscode already runs here, hint included.
        checkBoxTranscode.setOnCheckedChangeListener(cciTranscode);
        boolean transcoding = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("transcoding_enabled", false);
        checkBoxTranscode.setChecked(transcoding);

        // obslTranscode shows the transcode user and password fields and labels only while both
        // the transcode login box and the transcoding box are checked.
        OnCheckedChangeListener obslTranscode = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                textViewUserTranscode.setVisibility(visibilityOf(checkBoxLoginTranscode.isChecked() && checkBoxTranscode.isChecked()));
                textViewPasswordTranscode.setVisibility(visibilityOf(checkBoxLoginTranscode.isChecked() && checkBoxTranscode.isChecked()));
                editTextUserTranscode.setVisibility(visibilityOf(checkBoxLoginTranscode.isChecked() && checkBoxTranscode.isChecked()));
                editTextPasswordTranscode.setVisibility(visibilityOf(checkBoxLoginTranscode.isChecked() && checkBoxTranscode.isChecked()));
            }
        };
        checkBoxLoginTranscode.setOnCheckedChangeListener(obslTranscode);

        // Falls back to check_https_internal when no stream-specific value exists. The HTTPS
        // listener is attached only further down, so this restore neither rewrites the movie port
        // nor shows the HTTPS dialog.
        boolean https = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_https_stream", PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_https_internal", false));
        checkBoxHTTPS.setChecked(https);

        // obslTranscodeParams toggles the frame rate, bitrate and resolution spinners with the
        // params box. It then posts a scroll to the bottom so the controls just shown come into
        // view; posting runs the scroll after the current event has been handled.
        OnCheckedChangeListener obslTranscodeParams = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinnerTranscodeFramerates.setVisibility(visibilityOf(isChecked && checkBoxTranscodeParams.isChecked()));
                spinnerTranscodeBitrates.setVisibility(visibilityOf(isChecked));
                spinnerTranscodeResolution.setVisibility(visibilityOf(isChecked));

                final ScrollView scrollView = (ScrollView) rootView_.findViewById(android.support.design.R.id.scrollView);
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        };
        checkBoxTranscodeParams.setOnCheckedChangeListener(obslTranscodeParams);

        // The params listener is already attached, so a changed restore updates the spinners here;
        // the block after the spinner restores sets their final visibility again anyway.
        checkBoxTranscodeParams.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("transcoding_params_enabled", false));

        // The disable box is offered only in profile mode, for a profile other than 0, and only
        // when isDreamPlayer is false; in every other case it is hidden.
        if (getHostActivity().isProfileMode() && PreferenceProfiles.getInstance(getHostActivity()).activeProfile != 0) {
            if (!EpgManager.getInstance(getHostActivity()).isDreamPlayer()) {

                checkBoxDisable.setVisibility(View.VISIBLE);
                // While checked, the host, both ports, the streaming app spinner and the HTTPS and
                // transcoding boxes are disabled, matching onNext, which then keeps the stored
                // host and ports.
                checkBoxDisable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editTextHostName.setEnabled(!isChecked);
                        editTextPortMovie.setEnabled(!isChecked);
                        editTextPortService.setEnabled(!isChecked);
                        spinnerStreaming.setEnabled(!isChecked);
                        checkBoxHTTPS.setEnabled(!isChecked);
                        checkBoxTranscode.setEnabled(!isChecked);
                    }
                });

                boolean disable = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("streaming_disabled", false);
                // Set after the listener is attached, so a stored disabled state greys out the
                // fields immediately.
                checkBoxDisable.setChecked(disable);
            } else {
                checkBoxDisable.setVisibility(View.GONE);
            }
        } else {
            checkBoxDisable.setVisibility(View.GONE);
        }

        // Each streaming value falls back to its internal counterpart and then to a literal. For
        // example, the movie port falls back to edittext_port_internal and then to 80.
        String hostname = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_streaming", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_internal", ""));
        editTextHostName.setText(hostname);

        // The default comes from getDefaultServicePort: 9981 under isTvhPlayer, otherwise 8001.
        editTextPortService.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_streaming_service", getDefaultServicePort()));

        String portmovie = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_streaming_movie", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_internal", "80"));
        editTextPortMovie.setText(portmovie);

        // Defaults to 8002, the same port the type spinner writes for positions 0 and 3.
        String portTranscode = PreferenceProfiles.getInstance(getHostActivity()).getString("port_transcoding", "8002");
        editTextTranscodePort.setText(portTranscode);

        // Hidden by default and shown again only in the isTvhPlayer branch below.
        rootView_.findViewById(R.id.gridlayout_profile).setVisibility(View.GONE);

        // Under isDreamPlayer the streaming app choice is hidden completely. isTvhPlayer also
        // hides transcoding and shows the profile spinner with a new adapter; propertyChange
        // restores the stored profile once the profiles event arrives.
        if (EpgManager.getInstance(getHostActivity()).isDreamPlayer()) {
            spinnerStreaming.setVisibility(View.GONE);
            rootView_.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
            rootView_.findViewById(R.id.gridlayout_streamingapp).setVisibility(View.GONE);

            if (EpgManager.getInstance(getHostActivity()).isTvhPlayer()) {
                checkBoxTranscode.setVisibility(View.GONE);
                rootView_.findViewById(R.id.textviewProfile).setVisibility(View.VISIBLE);
                rootView_.findViewById(R.id.gridlayout_profile).setVisibility(View.VISIBLE);
                profileAdapter = new StreamingProfileSpinnerAdapter(spinnerProfile, getHostActivity());
                spinnerProfile.setAdapter(profileAdapter);
            }
        } else {
            if (!EpgManager.getInstance(getHostActivity()).isVariantTwo()) {
                int selectedItem = 0;
                // Searches streamingvalues for the stored streaming_app. With values [a, b, c] and
                // a stored c, the loop stops with selectedItem 2; with no match, found stays
                // false.
                String sapp = PreferenceProfiles.getInstance(getHostActivity()).getString("streaming_app", "");

                boolean found = false;
                for (String sa : streamingvalues) {
                    if (sa.equals(sapp)) {
                        found = true;
                        break;
                    } else {
                        selectedItem++;
                    }
                }

                if (found) {
                    spinnerStreaming.setSelection(selectedItem);
                } else {
                    // With no stored match, the choice depends on installed packages: position 2
                    // if the first checked package is installed, otherwise 3 if the second is,
                    // otherwise 1.
                    if (EpgManager.getInstance(getHostActivity()).isPackageInstalled("de.zenrotec.dreamepg.player")) {
                        spinnerStreaming.setSelection(2);
                    } else if (EpgManager.getInstance(getHostActivity()).isPackageInstalled("de.zenrotec.dreamepg.player.amazon")) {
                        spinnerStreaming.setSelection(3);
                    } else
                        spinnerStreaming.setSelection(1);
                }

                // oisl checks picks above position 1. If the app named by that value is not
                // installed, it reports this through showAppNotInstalled with the label and
                // position, then moves the spinner back to 1. Positions 0 and 1 are never checked.
                OnItemSelectedListener oisl = new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        int selectedItem = pos;
                        String[] streamingvalues = getWizardResources().getStringArray(R.array.pref_streaming_value);
                        String[] streamingnames = getWizardResources().getStringArray(R.array.pref_streaming_label);

                        // Finds the label by scanning for the first equal value. With distinct
                        // values this is simply streamingnames[pos]; a duplicated value would give
                        // the label of its first occurrence.
                        String name = "";
                        String app = streamingvalues[pos];
                        int i = 0;
                        for (String sa : streamingvalues) {
                            if (sa.equals(app)) {
                                name = streamingnames[i];

                                break;
                            } else {
                                i++;
                            }
                        }

                        if (selectedItem > 1 && !EpgManager.getInstance(getHostActivity()).isPackageInstalled(app)) {
                            final String ffName = name;
                            final int fpos = selectedItem;
                            EpgManager.showAppNotInstalled(getHostActivity(), ffName, fpos);
                            // The resulting selection event reaches oisl with position 1, which
                            // passes without a check, so the reset does not loop.
                            spinnerStreaming.setSelection(1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                };

                spinnerStreaming.setOnItemSelectedListener(oisl);
            } else {
                // The isVariantTwo case also hides the streaming app choice and transcoding.
                spinnerStreaming.setVisibility(View.GONE);
                rootView_.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
                checkBoxTranscode.setVisibility(View.GONE);
                rootView_.findViewById(R.id.gridlayout_streamingapp).setVisibility(View.GONE);
            }
        }

        TextView headerTextView = (TextView) rootView_.findViewById(R.id.textViewDesciption);
        // Uses the same profile-mode and non-zero-profile test as the disable box to pick the
        // header text.
        if (getHostActivity().isProfileMode() && PreferenceProfiles.getInstance(getHostActivity()).activeProfile != 0) {
            headerTextView.setText(getWizardResources().getString(R.string.wizard_streaming_external));
        } else {
            headerTextView.setText(getWizardResources().getString(R.string.wizard_streaming));
        }

        // The behaviour is stored as a spinner position, defaulting to 1.
        spinnerTranscodeOptions.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_behaviour", 1));

        // Integer.valueOf parses each entry and is compared by value with the int f, so every
        // entry must be numeric or a NumberFormatException ends bindView. With entries [23976,
        // 25000, 29970] and a stored 25000, position 1 is chosen; a value that is not found
        // selects position 3.
        int f = PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_framerate", 29970);
        boolean found = false;
        int selectedItem = 0;
        for (String fr : frameratevalues) {
            if (Integer.valueOf(fr) == f) {
                found = true;
                break;
            } else {
                selectedItem++;
            }
        }
        if (found)
            spinnerTranscodeFramerates.setSelection(selectedItem);
        else
            spinnerTranscodeFramerates.setSelection(3);

        // Resolutions are matched as strings, with 1280x720 as the default; a value that is not
        // found selects position 0.
        String r = PreferenceProfiles.getInstance(getHostActivity()).getString("transcoding_resolution", "1280x720");
        found = false;
        selectedItem = 0;
        for (String r2 : resolutionvalues) {
            if (r2.equals(r)) {
                found = true;
                break;
            } else {
                selectedItem++;
            }
        }
        if (found)
            spinnerTranscodeResolution.setSelection(selectedItem);
        else
            spinnerTranscodeResolution.setSelection(0);

        // Bitrate reuses f and the same numeric match, defaulting to 500000; a value that is not
        // found selects position 5.
        f = PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_bitrate", 500000);
        found = false;
        selectedItem = 0;
        for (String fr : bitratevalues) {
            if (Integer.valueOf(fr) == f) {
                found = true;
                break;
            } else {
                selectedItem++;
            }
        }
        if (found)
            spinnerTranscodeBitrates.setSelection(selectedItem);
        else
            spinnerTranscodeBitrates.setSelection(5);


        // After all restores, visibility is derived again from the final box states, with largely
        // the rules cciTranscode uses. This keeps the page consistent where a listener did not
        // fire because the restored value equalled the current state. The transcode login labels
        // here follow only the transcoding box; setTranscodeLoginVisible further down also applies
        // the login box.
        editTextTranscodePort.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        checkBoxTranscodeParams.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        // Visible because standardMode starts true; otherwise it would depend on isTvhPlayer.
        checkBoxHTTPS.setVisibility(visibilityOf(standardMode || EpgManager.getInstance(getHostActivity()).isTvhPlayer()));
        spinnerTranscodeFramerates.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && checkBoxTranscodeParams.isChecked()));
        spinnerTranscodeBitrates.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && checkBoxTranscodeParams.isChecked()));
        spinnerTranscodeResolution.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && checkBoxTranscodeParams.isChecked()));
        textViewTC1.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        textViewTC2.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && standardMode));
        textViewTC4.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        spinnerTranscodeOptions.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        spinnerTranscodeType.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && standardMode));
        textViewTC5.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && checkBoxTranscodeParams.isChecked()));
        textViewTC6.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && checkBoxTranscodeParams.isChecked()));
        textViewTC7.setVisibility(visibilityOf(checkBoxTranscode.isChecked() && checkBoxTranscodeParams.isChecked()));
        textViewUserTranscode.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        textViewPasswordTranscode.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        checkBoxLoginTranscode.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));

        // Attached after the HTTPS restore, so only user changes reach it. Checking turns a movie
        // port of exactly 80 into 443 and shows the HTTPS notice; a port such as 8080 is kept.
        // Unchecking always writes 80, even over a custom port.
        checkBoxHTTPS.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if ("80".equals(editTextPortMovie.getText().toString())) {
                        editTextPortMovie.setText("443");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder.setTitle(R.string.https_title);
                    builder.setMessage(R.string.https_msg);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog alert = builder.create();

                    // Any exception from show is caught and ignored, so a dialog that cannot be
                    // displayed does not break the listener.
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                } else {
                    editTextPortMovie.setText("80");
                }
            }
        });


        // Restores the type position (default 0) without animation, before the type listener is
        // attached.
        spinnerTranscodeType.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_type", 0), false);

        // Picking a type rewrites the transcoding port: 0 and 3 give 8002, 1 gives 554, 2 gives
        // the default service port. Other positions leave the port unchanged, and a disabled
        // spinner changes nothing.
        spinnerTranscodeType.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                if (spinnerTranscodeType.isEnabled()) {
                    if (pos == 0)
                        editTextTranscodePort.setText("8002");
                    else if (pos == 1)
                        editTextTranscodePort.setText("554");
                    else if (pos == 2)
                        editTextTranscodePort.setText(getDefaultServicePort());
                    else if (pos == 3)
                        editTextTranscodePort.setText("8002");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


				/* Authentication */

        final EditText editTextUser = (EditText) rootView_.findViewById(R.id.editTextWizardStreamUser);
        final EditText editTextPass = (EditText) rootView_.findViewById(R.id.editTextWizardStreamPassword);

        // Stream credentials fall back to the internal ones, then to root for the user and an
        // empty password.
        String user = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_stream", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_internal", "root"));
        editTextUser.setText(user);

        String password = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_stream", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_internal", ""));
        editTextPass.setText(password);

        // Shows or hides the stream user and password with their labels, then moves focus to the
        // password.
        checkBoxLogin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StreamingPage.setStreamLoginVisible(rootView_, isChecked);
                editTextPass.requestFocus();
            }
        });

        // The listener is attached first, so setChecked calls it only when the stored value
        // differs from the current state. The explicit setStreamLoginVisible call covers the other
        // case, leaving the fields enabled and visible exactly when login is on.
        boolean login = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_stream", PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_internal", false));
        editTextUser.setEnabled(login);
        editTextPass.setEnabled(login);
        checkBoxLogin.setChecked(login);
        StreamingPage.setStreamLoginVisible(rootView_, login);

        // Transcode credentials use their own keys but the same internal fallbacks as the stream
        // credentials.
        final EditText editTextUserTC = editTextUserTranscode;
        user = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_transcode", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_internal", "root"));
        editTextUserTC.setText(user);

        final EditText editTextPassTC = editTextPasswordTranscode;
        password = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_transcode", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_internal", ""));
        editTextPassTC.setText(password);

        // This replaces obslTranscode, since a CompoundButton keeps one change listener. From here
        // on, the transcode login box works through setTranscodeLoginVisible, which still requires
        // the transcoding box to be checked.
        checkBoxLoginTranscode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StreamingPage.setTranscodeLoginVisible(rootView_, isChecked);
                editTextPassTC.requestFocus();
            }
        });

        // Same order as for the stream login: enable, check, then an explicit visibility call for
        // an unchanged state.
        login = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_transcode", PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_internal", false));
        editTextUserTC.setEnabled(login);
        editTextPassTC.setEnabled(login);
        checkBoxLoginTranscode.setChecked(login);
        StreamingPage.setTranscodeLoginVisible(rootView_, login);

        // isTvhPlayer hides the movie port field and its label; onNext still stores whatever text
        // the field holds.
        if (EpgManager.getInstance(getHostActivity()).isTvhPlayer()) {
            editTextPortMovie.setVisibility(View.GONE);
            rootView_.findViewById(R.id.textViewWizardPortMovie).setVisibility(View.GONE);
        }

        editTextHostName.requestFocus();
    }

    /**
     * Reacts only to SPINNER_STREAMINGPROFILES_AVAILABLE by selecting the stored tvhprofile.
     * Positions start at 1, so list entry i maps to spinner position i+1; with profiles [A, B] and
     * a stored B, position 2 is selected. The loop does not stop at a match, so the last equal
     * entry wins, and an empty stored name leaves the selection alone.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        if ("SPINNER_STREAMINGPROFILES_AVAILABLE".equals(event.getPropertyName())) {
            final Spinner spinnerProfile = (Spinner) rootView.findViewById(R.id.spinner_profile);

            String activeProfile = PreferenceProfiles.getInstance(getHostActivity()).getString("tvhprofile", "");
            if (activeProfile.length() > 0) {
                int pos = 1;
                for (TextHolder th : profileAdapter.profiles) {
                    if (th.text.equals(activeProfile)) {
                        spinnerProfile.setSelection(pos);
                    }
                    pos++;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters this page from EpgManager before the view is torn down, pairing with the
        // registration in bindView.
        EpgManager.getInstance(getHostActivity()).removeListener(this);
        super.onDestroyView();
    }

    /**
     * Stores the entered settings and checks the connection.
     */
    @Override
    public boolean onNext() {
        // Every field is read back through the static rootView, so this assumes bindView ran for
        // the current layout.
        final EditText editTextHostName = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        final EditText editTextPortMovie = (EditText) rootView.findViewById(R.id.editTextWizardPortMovie);
        final EditText editTextPortService = (EditText) rootView.findViewById(R.id.editTextWizardPortService);
        final EditText editTextPassword = (EditText) rootView.findViewById(R.id.editTextWizardStreamPassword);
        final EditText editTextUsername = (EditText) rootView.findViewById(R.id.editTextWizardStreamUser);
        final CheckBox checkBoxDisable = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDisableForProfile);
        final CheckBox checkBoxTranscode = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscoding);
        final CheckBox checkBoxTranscodeParams = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscodingParams);
        final CheckBox checkBoxHTTPS = (CheckBox) rootView.findViewById(R.id.checkBoxWizardHTTPS);
        final CheckBox checkBoxLogin = (CheckBox) rootView.findViewById(R.id.checkBoxWizardStreamLogin);
        final EditText editTextTranscodePort = (EditText) rootView.findViewById(R.id.editTextWizardTranscodingPort);
        final EditText editTextUserTranscode = (EditText) rootView.findViewById(R.id.editTextWizardTranscodeUser);
        final EditText editTextPasswordTranscode = (EditText) rootView.findViewById(R.id.editTextWizardTranscodePassword);
        final CheckBox checkBoxLoginTranscode = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscodeLogin);

        String[] streamingvalues = getWizardResources().getStringArray(R.array.pref_streaming_value);
        String[] frameratevalues = getWizardResources().getStringArray(R.array.pref_transcoding_framerate_value);
        String[] bitratevalues = getWizardResources().getStringArray(R.array.pref_transcoding_bitrate_value);
        String[] resolutionvalues = getWizardResources().getStringArray(R.array.pref_transcoding_resolution);

        Spinner spinnerStreaming = (Spinner) rootView.findViewById(R.id.spinner_wizard_streamingapp);

        // The inverse of the restore in bindView: stores the value at the selected position, even
        // when the spinner is hidden.
        PreferenceProfiles.getInstance(getHostActivity()).putString("streaming_app", streamingvalues[spinnerStreaming.getSelectedItemPosition()]);
		/* Transcoding */
        Spinner spinnerTranscodeOptions = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_options);
        Spinner spinnerTranscodeType = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_type);
        Spinner spinnerTranscodeFramerate = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_framerate);
        Spinner spinnerTranscodeBitrate = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_bitrate);
        Spinner spinnerTranscodeResolution = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_resolution);

        // Behaviour and type are saved as position strings; frame rate, bitrate and resolution are
        // saved as the array values at the selected positions.
        PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_behaviour", "" + spinnerTranscodeOptions.getSelectedItemPosition());
        PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_type", "" + spinnerTranscodeType.getSelectedItemPosition());
        PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_framerate", frameratevalues[spinnerTranscodeFramerate.getSelectedItemPosition()]);
        PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_bitrate", bitratevalues[spinnerTranscodeBitrate.getSelectedItemPosition()]);
        PreferenceProfiles.getInstance(getHostActivity()).putString("transcoding_resolution", resolutionvalues[spinnerTranscodeResolution.getSelectedItemPosition()]);
        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("transcoding_enabled", checkBoxTranscode.isChecked());
        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("transcoding_params_enabled", checkBoxTranscodeParams.isChecked());
        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_https_stream", checkBoxHTTPS.isChecked());
        PreferenceProfiles.getInstance(getHostActivity()).putString("port_transcoding", editTextTranscodePort.getText().toString());

        // Credentials are written only while the login box is checked, so unchecking keeps the
        // last saved pair, while the flag below is written either way. The user name is trimmed;
        // the password is stored exactly as typed.
        if (checkBoxLogin.isChecked()) {
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_user_stream", editTextUsername.getText().toString().trim());
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_password_stream", editTextPassword.getText().toString());
        }
        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_useauthentication_stream", checkBoxLogin.isChecked());

        if (checkBoxLoginTranscode.isChecked()) {
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_user_transcode", editTextUserTranscode.getText().toString().trim());
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_password_transcode", editTextPasswordTranscode.getText().toString());
        }
        PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_useauthentication_transcode", checkBoxLoginTranscode.isChecked());

        // In profile mode with the disable box checked, only streaming_disabled is written and
        // host and ports keep their stored values. Otherwise the host is normalised and saved
        // together with both ports.
        if (getHostActivity().isProfileMode() && checkBoxDisable.isChecked()) {
            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("streaming_disabled", true);
        } else {
            if (editTextHostName.getText().toString().contains("http://") || editTextHostName.getText().toString().contains("https://")
                    || editTextHostName.getText().toString().contains("ftp://")) {
                editTextHostName.setText(editTextHostName.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").trim());
            }

            // Cuts a port suffix unless the host contains both brackets. box.local:8080 becomes
            // box.local, while a bracketed literal such as [fe80::1] is kept whole.
            if ((!editTextHostName.getText().toString().contains("[") || !editTextHostName.getText().toString().contains("]")) && editTextHostName.getText().toString().contains(":"))
                editTextHostName.setText(editTextHostName.getText().toString().substring(0, editTextHostName.getText().toString().indexOf(":")));

            PreferenceProfiles.getInstance(getHostActivity()).putBoolean("streaming_disabled", false);
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_host_streaming", editTextHostName.getText().toString().trim().replace("http://", "").replace("https://", ""));
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_port_streaming_service", editTextPortService.getText().toString().trim());
            PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_port_streaming_movie", editTextPortMovie.getText().toString().trim());
        }

        // Unless streaming is disabled, the connection check runs in the background behind a
        // progress dialog. ConnectionCheckTask reads host and ports from PreferenceProfiles, not
        // from the fields, so the writes above must happen first.
        if (!checkBoxDisable.isChecked()) {
            ProgressDialog progressDialog = EpgManager.getInstance(getHostActivity()).showProgress(R.string.check_connection, getHostActivity());

            new ConnectionCheckTask(this, progressDialog).execute();
        } else {
            // A disabled profile skips the check. Under isDreamPlayer in profile mode the host
            // activity just closes; otherwise finishWizard runs.
            if (getHostActivity().isProfileMode()) {
                if (EpgManager.getInstance(getHostActivity()).isDreamPlayer()) {
                    getHostActivity().finish();
                } else
                    finishWizard();
            } else
                finishWizard();
        }

        // The profile is saved after the task starts. onPostExecute runs on the UI thread, which
        // stays busy until onNext returns, so the profile is stored before any result is handled.
        // Position 0 is saved as an empty name, which propertyChange treats as nothing to restore.
        if (EpgManager.getInstance(getHostActivity()).isTvhPlayer()) {
            Spinner spinnerProfile = (Spinner) rootView.findViewById(R.id.spinner_profile);
            String profile = spinnerProfile.getSelectedItem().toString();
            if (spinnerProfile.getSelectedItemPosition() == 0)
                PreferenceProfiles.getInstance(getHostActivity()).putString("tvhprofile", "");
            else
                PreferenceProfiles.getInstance(getHostActivity()).putString("tvhprofile", profile);
        }

        // Returns false on every path; moving on is left to finishWizard or the task's result.
        return false;
    }

    /**
     * Static, like getHostActivity and the other helpers it calls, so the task can call it without
     * a page reference. It first closes the host activity when shouldFinish says so, then calls
     * openMainScreen in each branch.
     */
    static void finishWizard() {

        if (getHostActivity().shouldFinish())
            getHostActivity().finish();

        if (EpgManager.getInstance(getHostActivity()).isDreamPlayer()) {
            if ("External".equals(PreferenceProfiles.getInstance(getHostActivity()).getString("profile_type", ""))) {
                getHostActivity().openMainScreen();
            } else {
                getHostActivity().openMainScreen();
            }
        } else {
            getHostActivity().openMainScreen();
        }
    }

    /**
     * When active, enables and shows the stream user and password fields with their labels;
     * otherwise disables them and removes them from layout.
     */
    protected static void setStreamLoginVisible(View rootView_, boolean active) {
        final EditText editTextUser = (EditText) rootView_.findViewById(R.id.editTextWizardStreamUser);
        final EditText editTextPass = (EditText) rootView_.findViewById(R.id.editTextWizardStreamPassword);
        final TextView textViewUser = (TextView) rootView_.findViewById(R.id.textViewUsername);
        final TextView textViewPass = (TextView) rootView_.findViewById(R.id.textViewPassword);

        if (active) {
            editTextUser.setEnabled(true);
            editTextPass.setEnabled(true);
            editTextUser.setVisibility(View.VISIBLE);
            editTextPass.setVisibility(View.VISIBLE);
            textViewUser.setVisibility(View.VISIBLE);
            textViewPass.setVisibility(View.VISIBLE);
        } else {
            editTextUser.setEnabled(false);
            editTextPass.setEnabled(false);
            editTextUser.setVisibility(View.GONE);
            editTextPass.setVisibility(View.GONE);
            textViewUser.setVisibility(View.GONE);
            textViewPass.setVisibility(View.GONE);
        }
    }

    /**
     * Like setStreamLoginVisible, but when active the four views are shown only while the
     * transcoding box is checked. The fields are enabled either way, so they are ready when
     * transcoding is switched on.
     */
    protected static void setTranscodeLoginVisible(View rootView_, boolean active) {
        final EditText editTextUser = (EditText) rootView_.findViewById(R.id.editTextWizardTranscodeUser);
        final EditText editTextPass = (EditText) rootView_.findViewById(R.id.editTextWizardTranscodePassword);
        final TextView textViewUser = (TextView) rootView_.findViewById(R.id.textViewUsernameTranscode);
        final TextView textViewPass = (TextView) rootView_.findViewById(R.id.textViewTranscodePassword);
        final CheckBox checkBoxTranscode = (CheckBox) rootView_.findViewById(R.id.checkBoxWizardTranscoding);

        if (active) {
            editTextUser.setEnabled(true);
            editTextPass.setEnabled(true);
            editTextUser.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
            editTextPass.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
            textViewUser.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
            textViewPass.setVisibility(visibilityOf(checkBoxTranscode.isChecked()));
        } else {
            editTextUser.setEnabled(false);
            editTextPass.setEnabled(false);
            editTextUser.setVisibility(View.GONE);
            editTextPass.setVisibility(View.GONE);
            textViewUser.setVisibility(View.GONE);
            textViewPass.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the restore, type spinner position 2 and the connection check, so all three agree
     * on the default.
     */
    public static String getDefaultServicePort() {
        if (EpgManager.getInstance(getHostActivity()).isTvhPlayer())
            return "9981";
        else
            return "8001";
    }

    /**
     * Shows the transcoding warning only once. The flag is written before the dialog, so a dialog
     * that fails to show is not tried again.
     */
    private void showTranscodingHint() {
        if (!PreferenceProfiles.getInstance(getContext()).getBoolean("transcoding_hint", false)) {
            PreferenceProfiles.getInstance(getContext()).putBoolean("transcoding_hint", true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.transcoding_warning_title);
            builder.setMessage(R.string.transcoding_warning_msg);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();

            try {
                alert.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden controls take no space and the form closes up.
     */
    protected static int visibilityOf(boolean active) {

        if (active) {
            return View.VISIBLE;
        }

        return View.GONE;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.wizard_04_streaming;
    }

    /**
     * Probes the saved streaming endpoints off the UI thread. doInBackground sets the three flags
     * and, for each failed service or movie probe, the host:port it tried. onPostExecute then
     * reads those fields on the UI thread to choose between finishing and an error dialog.
     */
    final class ConnectionCheckTask extends AsyncTask {
        private final StreamingPage page;
        private final DialogInterface progressDialog;
        private boolean serviceOk = false;
        private boolean movieOk = false;
        /**
         * Starts true so that transcoding, which is never probed while disabled, does not stop the
         * wizard from finishing.
         */
        private boolean transcodingOk = true;
        /**
         * Filled only when the matching probe fails, for use in the error message.
         */
        private String serviceAddress = "";
        private String movieAddress = "";

        public ConnectionCheckTask(StreamingPage context, DialogInterface progress) {
            page = context;
            progressDialog = progress;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The progress dialog is dismissed first; any exception here, such as from a window
            // that is already gone, is ignored.
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e1) {
            }

            final StreamingPage fActivity = page;
            final boolean fServiceOk = serviceOk;
            final boolean fMovieOk = movieOk;
            final boolean fTranscodingOk = transcodingOk;
            final String fServiceAddress = serviceAddress;
            final String fMovieAddress = movieAddress;

            // Finishing is allowed when both ports answered, or when transcoding is enabled with
            // behaviour 0, which ignores both results. Example: service reachable, movie not,
            // transcoding on with behaviour 0 and its port reachable leads to finishing. On this
            // path a failed transcoding probe shows an error and stays on the page.
            if ((fServiceOk && fMovieOk) || (PreferenceProfiles.getInstance(getHostActivity()).getBoolean("transcoding_enabled", false) && PreferenceProfiles.getInstance(getHostActivity()).getInt("transcoding_behaviour", 1) == 0)) {
                if (!fTranscodingOk) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder.setTitle(R.string.connection_error);
                    builder.setMessage(R.string.transcoding_connection_failed);
                    builder.setNegativeButton(R.string.close, null);
                    AlertDialog alert = builder.create();
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                } else {
                    // Under isDreamPlayer in profile mode the activity closes instead of running
                    // finishWizard, as on the disabled path in onNext.
                    if (getHostActivity().isProfileMode() && EpgManager.getInstance(getHostActivity()).isDreamPlayer()) {
                        getHostActivity().finish();
                    } else
                        finishWizard();
                }
            } else {
                // Otherwise one failed probe is reported, service before movie, with the tried
                // host:port put in place of %s. Yes continues anyway; no stays on the page.
                if (!fServiceOk) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder.setTitle(R.string.connection_error);
                    builder.setMessage(getHostActivity().getString(R.string.streaming_connection_failed).replace("%s", fServiceAddress));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getHostActivity().isProfileMode() && EpgManager.getInstance(getHostActivity()).isDreamPlayer()) {
                                getHostActivity().finish();
                            } else
                                finishWizard();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    AlertDialog alert = builder.create();
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                } else if (!fMovieOk) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder.setTitle(R.string.connection_error);
                    builder.setMessage(getHostActivity().getString(R.string.streaming_connection_failed).replace("%s", fMovieAddress));
                    // Unlike the service case, yes here calls finishWizard without the
                    // profile-mode check.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWizard();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    AlertDialog alert = builder.create();
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String streamingHost = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_streaming", PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_internal", ""));
            String streamingPortService = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_streaming_service", getDefaultServicePort());
            String streamingPortMovie = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_streaming_movie", "80");

            if (DeviceClient.getInstance().isReachableFast(streamingHost, streamingPortService)) {
                serviceOk = true;
            } else
                serviceAddress = streamingHost + ":" + streamingPortService;

            if (DeviceClient.getInstance().isReachableFast(streamingHost, streamingPortMovie)) {
                movieOk = true;
            } else
                movieAddress = streamingHost + ":" + streamingPortMovie;

            // The transcoding port is probed only while transcoding is enabled, defaulting to 8002
            // as in bindView.
            if (PreferenceProfiles.getInstance(getHostActivity()).getBoolean("transcoding_enabled", false)) {
                String transcodingPort = PreferenceProfiles.getInstance(getHostActivity()).getString("port_transcoding", "8002");

                if (DeviceClient.getInstance().isReachableFast(streamingHost, transcodingPort)) {
                    transcodingOk = true;
                } else
                    transcodingOk = false;
            }

            return null;
        }
    }
}
