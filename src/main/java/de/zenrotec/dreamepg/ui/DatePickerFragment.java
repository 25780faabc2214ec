/*
 * Shows a date picker seeded from a date string and reports the chosen date to an AutoTimerHost,
 * using the fragment's tag parsed as an int as the caller's id. The positive button reads the
 * picker directly, while onDateSet does nothing. An optional neutral button reports either a
 * neutral click or an "other" click to the same listener. If both labels are set, the neutral
 * label is the one used.
 */
package de.zenrotec.dreamepg.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.dialog.BaseDialogFragment;
import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * Initial date; it stays null until setDate runs or until the first onCreateDialog, which then
	 * uses today.
	 */
	private Calendar calendar;

	public AutoTimerHost listener;

	public String neutralLabel;

	public String otherLabel;

	public String positiveLabel = "OK";

	public String title;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		if (this.calendar == null)
			this.calendar = Calendar.getInstance();

		int year = this.calendar.get(Calendar.YEAR);
		int month = this.calendar.get(Calendar.MONTH);
		int day = this.calendar.get(Calendar.DAY_OF_MONTH);

		Context context = getActivity();

		// On devices from one manufacturer running API 21 or 22, the dialog is built on a Holo
		// dialog theme wrapper instead of the activity's own theme. The app's dark-theme setting
		// picks which Holo variant is used.
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= 22) {
			EpgManager.logDebug("Broken Samsung device workaround");
			if (!EpgManager.getInstance(getActivity()).isDarkTheme())
				context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
			else
				context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		}

		final DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);
		EpgManager.fixDialogBackground(dialog);
		if (this.title != null)
			dialog.setTitle(this.title);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveLabel, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface parentDialog, final int idx) {
				if (dialog != null) {
					DatePicker datePicker = dialog.getDatePicker();
					// The time-of-day fields keep the current time; only year, month and day come
					// from the picker.
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.set(Calendar.YEAR, datePicker.getYear());
					calendar.set(Calendar.MONTH, datePicker.getMonth());
					calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

					// The tag must be a decimal integer, or parseInt throws before the listener
					// runs. The listener must be set before the button is pressed.
					DatePickerFragment.this.listener.onDateSelected(calendar.getTime(), Integer.parseInt(DatePickerFragment.this.getTag()));
				}
			}
		});

		// The dialog has a single neutral slot, so otherLabel is used only when neutralLabel is
		// null.
		if (this.neutralLabel != null)
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralLabel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface arg0, final int arg1) {
					DatePickerFragment.this.listener.onNeutralClick(Integer.parseInt(DatePickerFragment.this.getTag()));
				}
			});
		else if (this.otherLabel != null)
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.otherLabel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface arg0, final int arg1) {
					DatePickerFragment.this.listener.onOtherClick(Integer.parseInt(DatePickerFragment.this.getTag()));
				}
			});
		return dialog;
	}

	@Override
	public final void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Expects the app's weekday date pattern. A string that does not parse leaves the picker on
	 * today.
	 */
	public final void setDate(final String date) {
		try {
			Date d = DateUtils.parseDate(date, EpgDatabase.getDateWeekdayFormat().getPattern());
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(d);

			// Set the calendar
			this.calendar = Calendar.getInstance();
			this.calendar.setTime(d);

		} catch (ParseException e) {
			this.calendar = Calendar.getInstance();
		}
	}
}
