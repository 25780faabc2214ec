/*
 * Shows a time picker seeded from a time string and reports the picked time to a
 * TimeSelectionListener, with the fragment's tag parsed as an int as its id. onTimeSet stores hour
 * and minute and calls dispatchTime, which builds a Date for today with those fields. An optional
 * neutral button forwards a plain neutral click.
 */
package de.zenrotec.dreamepg.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.dialog.BaseDialogFragment;
import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {
	public TimeSelectionListener timeListener;

	public String neutralLabel;

	/**
	 * Hour from 0 to 23 and minute from 0 to 59, filled by setTime and onTimeSet.
	 */
	private int hour;

	private int minute;

	public String positiveLabel = "OK";

	public String title = null;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		// The 12- or 24-hour display follows the device setting.
		final TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, this.hour, this.minute, DateFormat.is24HourFormat(getActivity()));
		EpgManager.fixDialogBackground(dialog);
		if (this.title != null) {
			dialog.setTitle(this.title);
		}

		if (this.positiveLabel != null) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface innerdialog, int which) {
					try {
						// Lets the dialog's own handler run first, which for the positive button
						// passes the picker values to onTimeSet. Any exception from that call or
						// from dispatchTime is swallowed, so the dialog simply closes.
						dialog.onClick(dialog, which);
						TimePickerFragment.this.dispatchTime();
					} catch (Exception e) {
					}
				}
			});
		}

		if (this.neutralLabel != null) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface innerdialog, int which) {
					// A tag that is not a decimal integer throws here, before the listener is
					// called.
					Integer.parseInt(TimePickerFragment.this.getTag());
					TimePickerFragment.this.timeListener.onNeutralClick();
				}
			});
		}
		return dialog;
	}

	public final void dispatchTime() {
		// Date and seconds keep the current values; for example, hour 20 and minute 15 give today
		// at 20:15 with the current seconds.
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, this.hour);
		calendar.set(Calendar.MINUTE, this.minute);

		Date d = calendar.getTime();
		// timeListener must be set and the tag must be numeric, or this throws.
		this.timeListener.onTimeBuilt(d, Integer.parseInt(getTag()));
	}

	/* (non-Javadoc)
	 * @see android.app.TimePickerDialog.OnTimeSetListener#onTimeSet(android.widget.TimePicker, int, int)
	 */
	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		this.hour = hourOfDay;
		this.minute = minute;
		dispatchTime();
	}

	/**
	 * Tries the local time pattern first, then the general time pattern, and falls back to the
	 * current time. A null argument is parsed as 00:00.
	 */
	public final void setTime(String time) {
		try {
			Date t;
			if (time != null)
				t = DateUtils.parseDate(time, EpgDatabase.getLocalTimeFormat().getPattern());
			else
				t = DateUtils.parseDate("00:00", EpgDatabase.getLocalTimeFormat().getPattern());

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(t);
			this.hour = cal.get(Calendar.HOUR_OF_DAY);
			this.minute = cal.get(Calendar.MINUTE);
		} catch (ParseException e) {
			try {
				Date t = DateUtils.parseDate(time, EpgDatabase.getTimeFormat().getPattern());
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(t);
				this.hour = cal.get(Calendar.HOUR_OF_DAY);
				this.minute = cal.get(Calendar.MINUTE);
			} catch (ParseException e1) {
				GregorianCalendar cal = new GregorianCalendar();
				this.hour = cal.get(Calendar.HOUR_OF_DAY);
				this.minute = cal.get(Calendar.MINUTE);
			}
		}
	}
}
