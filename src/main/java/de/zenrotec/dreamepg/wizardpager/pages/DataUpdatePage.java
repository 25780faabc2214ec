/*
 * A wizard page that edits the scheduled EPG data-update settings: the update time, the update
 * interval, the zap-before value and whether updates run at all. bindView loads these from
 * PreferenceProfiles into the views and makes the time field open a TimePickerFragment, whose
 * onTimeBuilt callback writes the picked time back into that field. onNext saves the views to
 * preferences and advances the wizard; if updates are unchecked, it first asks for confirmation
 * and then jumps to the finish. The views are reached through the static rootView, so onNext,
 * onTimeBuilt and onPrevious all need bindView to have run first.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.ui.TimePickerFragment;
import de.zenrotec.dreamepg.ui.TimeSelectionListener;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public final class DataUpdatePage extends WizardFragment implements TimeSelectionListener, PropertyChangeListener {

    /**
     * Static, shared across instances; onNext, onTimeBuilt and onPrevious use the views from the
     * last onBindView. Cleared when that view is destroyed.
     */
    private static View rootView;

    /**
     * The key goes into the arguments bundle rather than a field, so Android restores it when it
     * re-creates the fragment.
     */
    public static DataUpdatePage newInstance(final String key) {
        final Bundle args = new Bundle();
        args.putString("key", key);

        final DataUpdatePage fragment = new DataUpdatePage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void bindView(final View rootView) {
        // Registers as an EpgManager listener; onDestroyView removes it again, so every bind is
        // paired with that teardown.
        EpgManager.getInstance(getHostActivity()).addListener(this);

        DeviceClient.getInstance().resources = getWizardResources();
        // rootView is static, so this assignment replaces the views that any other instance of the
        // page was using.
        this.rootView = rootView;

        final EditText et = ((EditText) rootView.findViewById(R.id.editTextWizardTime));
        final Spinner spInterval = (Spinner) rootView.findViewById(R.id.spinner_wizard_interval);
        final Spinner spZapBefore = (Spinner) rootView.findViewById(R.id.spinner_wizard_zapbefore);
        final CheckBox dataUpdate = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardDataUpdate));

        final String[] arrZapBefore = getWizardResources().getStringArray(R.array.pref_zapbefore_value);
        final String[] arrUpdateInterval = getWizardResources().getStringArray(R.array.pref_updateinterval_value);

        // A stored value of 0 means no time has been saved yet, and the default text follows the
        // device's 12/24-hour setting. A saved value is formatted with the same local time format
        // that onNext parses with, so the time survives the round trip.
        final long updateTime = PreferenceProfiles.getInstance(this.getHostActivity()).getLong("update_time", 0L);
        if (updateTime == 0L) {
            if (DateFormat.is24HourFormat(getHostActivity()))
                et.setText("00:00");
            else
                et.setText("11:00 PM");
        } else {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(updateTime);
            et.setText(EpgDatabase.getLocalTimeFormat().format(calendar.getTime()));
        }

        // The matched positions are applied; without a match the spinners start at the first entry.
        final String currentZapBefore = PreferenceProfiles.getInstance(getHostActivity()).getString("zap_before", "");
        // The stored string is matched against the value array, for example a match on the third
        // entry gives selPos 2. onNext indexes the same array by the selected position, so the
        // spinner's entries must be listed in the same order as R.array.pref_zapbefore_value.
        int selPos = 0;
        for (int j = 0; j < arrZapBefore.length; j++) {
            if (arrZapBefore[j].equals(currentZapBefore)) {
                selPos = j;
                break;
            }
        }
        spZapBefore.setSelection(selPos);

        final String currentUpdateInterval = PreferenceProfiles.getInstance(getHostActivity()).getString("update_interval", "");
        // This search uses the interval values.
        int selPos2 = 0;
        for (int j = 0; j < arrUpdateInterval.length; j++) {
            if (arrUpdateInterval[j].equals(currentUpdateInterval)) {
                selPos2 = j;
                break;
            }
        }
        spInterval.setSelection(selPos2);

        // The data update is treated as enabled when it has never been saved.
        dataUpdate.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_dataupdate", true));


        // Gaining focus opens the picker. Focus change does not fire again while the field is
        // already focused, so the click listener below handles a tap in that state.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showTimePicker(et.getText().toString().trim());
            }
        });

        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.hasFocus()) {
                    showTimePicker(et.getText().toString().trim());
                }
            }
        });

        // Focus goes to the checkbox so the time field does not hold focus at bind time, which
        // would open the picker through the focus listener.
        dataUpdate.requestFocus();

    }

    @Override
    public final void onDestroyView() {
        EpgManager.getInstance(getHostActivity()).removeListener(this);
        // rootView is cleared only when it still belongs to this fragment, so a view bound by a
        // newer instance is kept.
        if (rootView == getView())
            rootView = null;
        super.onDestroyView();
    }

    @Override
    public final boolean onNext() {
        final String[] arrZapBefore = getWizardResources().getStringArray(R.array.pref_zapbefore_value);
        final String[] arrUpdateInterval = getWizardResources().getStringArray(R.array.pref_updateinterval_value);

        final EditText et = ((EditText) rootView.findViewById(R.id.editTextWizardTime));
        final Spinner spInterval = (Spinner) rootView.findViewById(R.id.spinner_wizard_interval);
        final Spinner spZapBefore = (Spinner) rootView.findViewById(R.id.spinner_wizard_zapbefore);
        final CheckBox dataUpdate = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardDataUpdate));

        // Each spinner's position is mapped back through its value array, so the saved strings are
        // the ones bindView searched for.
        PreferenceProfiles.getInstance(this.getHostActivity()).putBoolean("check_dataupdate", dataUpdate.isChecked());
        PreferenceProfiles.getInstance(this.getHostActivity()).putString("zap_before", arrZapBefore[spZapBefore.getSelectedItemPosition()]);
        PreferenceProfiles.getInstance(this.getHostActivity()).putString("update_interval", arrUpdateInterval[spInterval.getSelectedItemPosition()]);

        try {
            // Parses with the pattern that formatted the field. Only the time of day is present,
            // so the stored millis carry a fixed date part; bindView formats only the time. If
            // parsing fails, the earlier update_time is left as it was.
            final Date date = org.apache.commons.lang3.time.DateUtils.parseDate(et.getText().toString(), EpgDatabase.getLocalTimeFormat().getPattern());
            PreferenceProfiles.getInstance(this.getHostActivity()).putLong("update_time", date.getTime());
        } catch (final ParseException e) {
        }

        // With updates off, "yes" goes straight to the finish page and "no" stays on this page. An
        // exception thrown by show is swallowed.
        if (!dataUpdate.isChecked()) {
            final Activity activity = getHostActivity();
            EpgManager.getInstance(getHostActivity());
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.update_recommended);
            builder.setMessage(R.string.update_recommended_msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getHostActivity().goToFinish();
                }
            });
            builder.setNegativeButton(R.string.no, null);

            final AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (final Exception e) {
            }


        } else {

            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // Only looks up the manager and the host activity; nothing else happens here
                EpgManager.getInstance(getHostActivity());
                getHostActivity();
            }

            getHostActivity().goNext();
        }


        // The listeners are detached on both branches, including while the confirmation dialog is
        // still open.
        et.setOnFocusChangeListener(null);
        et.setOnClickListener(null);
        return false;
    }

    /**
     * The picker is preset from the field's current text and reports back to this page. Its tag is
     * the time field's resource id in decimal.
     */
    public final void showTimePicker(final String text) {
        final TimePickerFragment timePickerDialog = new TimePickerFragment();
        EpgManager.getInstance(getHostActivity());
        timePickerDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
        timePickerDialog.timeListener = this;
        timePickerDialog.setTime(text);
        timePickerDialog.show(this.getHostActivity().getFragmentManager(), Integer.valueOf(R.id.editTextWizardTime).toString());

    }

    @Override
    public final void onTimeBuilt(final Date date, final int v) {
        // The view is looked up by the id the picker passes in, and the text is written in the
        // same local format that bindView and onNext use.
        final EditText et = ((EditText) rootView.findViewById(v));
        et.setText(EpgDatabase.getLocalTimeFormat().format(date));

    }

    @Override
    public final boolean onPrevious() {
        // The time field's listeners are detached before going back, so the field does not open a
        // picker after the page is left.
        final EditText et = ((EditText) rootView.findViewById(R.id.editTextWizardTime));
        et.setOnFocusChangeListener(null);
        et.setOnClickListener(null);

        return super.onPrevious();
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wizard_05_dataupdate;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {

    }

    @Override
    public final void onNeutralClick() {

    }
}
