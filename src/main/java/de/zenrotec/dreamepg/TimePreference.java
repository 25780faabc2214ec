/*
 * A dialog preference that edits a time of day with a TimePicker and stores it as epoch
 * milliseconds. The value lives in one Calendar, which onSetInitialValue loads. onBindDialogView
 * copies its hour and minute into the picker each time the dialog opens. onDialogClosed copies
 * them back on OK and persists the calendar's time.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
	private final Calendar calendar;
	private TimePicker timePicker = null;

	public TimePreference(final Context context) {
		this(context, null);
	}

	public TimePreference(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePreference(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs);

		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);

		calendar = new GregorianCalendar();
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		// The 12- or 24-hour display follows the device setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return timePicker;
	}

	@Override
	protected void onBindDialogView(final View v) {
		super.onBindDialogView(v);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (!positiveResult) {
			return;
		}

		timePicker.clearFocus();
		// Only hour and minute change; the day, seconds and milliseconds of the loaded value stay.
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

		setSummary(getSummary());
		// Persisted only if no change listener vetoes the new milliseconds.
		if (callChangeListener(calendar.getTimeInMillis())) {
			persistLong(calendar.getTimeInMillis());
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(final boolean restorePersistedValue,
			final Object defaultValue) {
		if (restorePersistedValue) {
			// Without a default, the persisted long is read, falling back to now; with one, the
			// persisted value is read as a string and parsed as a long.
			if (defaultValue == null) {
				calendar.setTimeInMillis(getPersistedLong(System
						.currentTimeMillis()));
			} else {
				calendar.setTimeInMillis(Long
						.parseLong(getPersistedString((String) defaultValue)));
			}
		} else {
			if (defaultValue == null) {
				calendar.setTimeInMillis(System.currentTimeMillis());
			} else {
				Date d;
				try {
					// The default string is parsed with the local time format's pattern; on a
					// ParseException the calendar keeps the current time it was created with.
					d = org.apache.commons.lang3.time.DateUtils.parseDate((String) defaultValue,
							EpgDatabase.getLocalTimeFormat().getPattern());
					calendar.setTimeInMillis(d.getTime());
				} catch (final ParseException e) {
				}
			}
		}

		setSummary(getSummary());
	}
}
