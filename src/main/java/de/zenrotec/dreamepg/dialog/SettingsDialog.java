/*
 * Edits the video player's decoder settings, which are stored in PreferenceProfiles.
 * onCreateDialog fills the spinners and checkboxes from the saved values and picks a
 * decoder-profile preset from the saved hardware and OpenGL values. Choosing a preset then sets
 * those two spinners. Pressing OK writes every control back and restarts playback: the player when
 * the host is a PlayerVideoActivity, otherwise VLC through VlcHolder. The expert checkbox shows or
 * hides the expert settings layout.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PlayerVideoActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.VlcHolder;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.player.VlcOptions;

public final class SettingsDialog extends BaseDialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {

        View customView = LayoutInflater.from(getHostActivity()).inflate(R.layout.fragment_dialog_settings, null);
        final View expertLayout = customView.findViewById(R.id.layoutExpertSettings);
        final Spinner decoderProfile = (Spinner) customView.findViewById(R.id.spinner_decoder_profile);
        final Spinner hardware = (Spinner) customView.findViewById(R.id.spinner_hardware);
        final Spinner resampler = (Spinner) customView.findViewById(R.id.spinner_resampler);
        final Spinner buffer = (Spinner) customView.findViewById(R.id.spinner_buffer);
        final Spinner deblocking = (Spinner) customView.findViewById(R.id.spinner_deblocking);
        final Spinner chroma = (Spinner) customView.findViewById(R.id.spinner_chroma);
        final Spinner audioDelay = (Spinner) customView.findViewById(R.id.spinner_audiodelay);
        final Spinner opengl = (Spinner) customView.findViewById(R.id.spinner_opengl);
        final Spinner mpeg2quality = (Spinner) customView.findViewById(R.id.spinner_mpeg2quality);
        final CheckBox expertCheck = (CheckBox) customView.findViewById(R.id.checkBoxExpertSettings);
        final CheckBox frameSkip = (CheckBox) customView.findViewById(R.id.checkBoxFrameskip);
        final CheckBox deinterlacing = (CheckBox) customView.findViewById(R.id.checkBoxDeinterlacing);
        final CheckBox timeStretch = (CheckBox) customView.findViewById(R.id.checkBoxTimestretch);
        // Read once here; it picks the fallback preset and sets the checkbox's final state at the
        // end of onCreateDialog.
        final boolean expert = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("expert_settings", false);

        final AlertDialog dialog = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme()).setTitle(R.string.decoder_title).setView(customView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Spinner positions are stored as strings under these keys but read back with
                // getInt, so they have to stay numeric.
                PreferenceProfiles.getInstance(getHostActivity()).putString("settings_hardware", "" + hardware.getSelectedItemPosition());
                PreferenceProfiles.getInstance(getHostActivity()).putString("settings_buffer", "" + buffer.getSelectedItemPosition());
                PreferenceProfiles.getInstance(getHostActivity()).putString("settings_deblocking", "" + deblocking.getSelectedItemPosition());
                PreferenceProfiles.getInstance(getHostActivity()).putString("settings_chroma", "" + chroma.getSelectedItemPosition());
                // Stored as the spinner position minus one, so the first entry saves -1; the read
                // below adds one back, turning the default -1 into position 0.
                PreferenceProfiles.getInstance(getHostActivity()).putInt("resampler", resampler.getSelectedItemPosition() - 1);
                // Stores the numeric value found in audiodelay_value at the selected position, not
                // the position itself; an entry that is not an integer makes parseInt throw.
                PreferenceProfiles.getInstance(getHostActivity()).putInt("audio_delay_global", Integer.parseInt(getSafeResources().getStringArray(R.array.audiodelay_value)[audioDelay.getSelectedItemPosition()]));
                // Uses the same offset as the resampler: position 0 saves -1, position 1 saves 0
                // and position 2 saves 1.
                PreferenceProfiles.getInstance(getHostActivity()).putInt("opengl", opengl.getSelectedItemPosition() - 1);
                PreferenceProfiles.getInstance(getHostActivity()).putInt("m2hwnew", mpeg2quality.getSelectedItemPosition());
                PreferenceProfiles.getInstance(getHostActivity()).putBoolean("frame_skip", frameSkip.isChecked());
                PreferenceProfiles.getInstance(getHostActivity()).putBoolean("deinterlacing", deinterlacing.isChecked());
                PreferenceProfiles.getInstance(getHostActivity()).putBoolean("audio_stretch", timeStretch.isChecked());
                PreferenceProfiles.getInstance(getHostActivity()).putBoolean("expert_settings", expertCheck.isChecked());

                // The new options take effect only after this restart, so OK always restarts the
                // player or VLC.
                if (getHostActivity() instanceof PlayerVideoActivity)
                    ((PlayerVideoActivity) getHostActivity()).restartPlayer();
                else
                    VlcHolder.restartVlc();
            }
        }).create();

        // Set current settings
        int hardwareTmp = PreferenceProfiles.getInstance().getInt("settings_hardware", VlcOptions.getDefaultFlag());
        hardware.setSelection(hardwareTmp);
        resampler.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInt("resampler", -1) + 1);
        buffer.setSelection(PreferenceProfiles.getInstance().getInt("settings_buffer", 0));
        deblocking.setSelection(PreferenceProfiles.getInstance().getInt("settings_deblocking", 0));
        chroma.setSelection(PreferenceProfiles.getInstance().getInt("settings_chroma", 2));

        // The saved delay value is mapped back to a position by finding it in the value array.
        int audioDelayValue = PreferenceProfiles.getInstance().getInt("audio_delay_global", 0);
        int j = 0;
        for (String available : getSafeResources().getStringArray(R.array.audiodelay_value)) {
            if (audioDelayValue == Integer.parseInt(available))
                break;
            j++;
        }
        // j is the index of the first entry equal to the saved delay; if no entry matches, j ends
        // equal to the array length.
        audioDelay.setSelection(j);
        // Undoes the minus-one offset, so the default -1 selects position 0.
        int openglTmp = PreferenceProfiles.getInstance().getInt("opengl", -1) + 1;
        opengl.setSelection(openglTmp);
        mpeg2quality.setSelection(PreferenceProfiles.getInstance().getInt("m2hwnew", 0));

        deinterlacing.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("deinterlacing", true));
        frameSkip.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("frame_skip", true));
        timeStretch.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("audio_stretch", false));

        // Attached before the final setChecked(expert), so that call updates the layout's
        // visibility whenever it changes the box.
        expertCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked)
                    expertLayout.setVisibility(View.VISIBLE);
                else
                    expertLayout.setVisibility(View.GONE);
            }
        });

        // Maps the stored values back to a preset. For example, stored hardware 5 with stored
        // opengl 1 (spinner position 2) gives preset 1, the same pair preset 1 sets below.
        int selectedOpengl = PreferenceProfiles.getInstance().getInt("opengl", -1);
        int selectedHardware = PreferenceProfiles.getInstance().getInt("settings_hardware", VlcOptions.getDefaultFlag());
        if (selectedHardware == 5 && selectedOpengl == 1)
            decoderProfile.setSelection(1);
        else if (selectedHardware == 5 && selectedOpengl == 0)
            decoderProfile.setSelection(2);
        else if (selectedHardware == 4 && selectedOpengl == 1)
            decoderProfile.setSelection(3);
        else if (selectedHardware == 4 && selectedOpengl == 0)
            decoderProfile.setSelection(4);
        else if (expert)
            decoderProfile.setSelection(5);
        else
            decoderProfile.setSelection(0);

        // Presets 1 to 4 set the hardware spinner to 5 or 4 and the OpenGL spinner to 2 or 1, and
        // clear the expert box. Preset 0 resets both spinners to their first entry. Preset 5 only
        // checks the expert box and leaves the spinners as they are.
        decoderProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    hardware.setSelection(0);
                    opengl.setSelection(0);
                    expertCheck.setChecked(false);
                } else if (position == 1) {
                    hardware.setSelection(5);
                    opengl.setSelection(2);
                    expertCheck.setChecked(false);
                } else if (position == 2) {
                    hardware.setSelection(5);
                    opengl.setSelection(1);
                    expertCheck.setChecked(false);
                } else if (position == 3) {
                    hardware.setSelection(4);
                    opengl.setSelection(2);
                    expertCheck.setChecked(false);
                } else if (position == 4) {
                    hardware.setSelection(4);
                    opengl.setSelection(1);
                    expertCheck.setChecked(false);
                } else if (position == 5) {
                    expertCheck.setChecked(true);
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Applied last so the expert flag overrides any expert-box change made when the preset
        // selection was set above.
        expertCheck.setChecked(expert);

        return dialog;

    }

}
