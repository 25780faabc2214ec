/*
 * Plain holder with public fields only: the views of one autotimer row and int fields named after
 * the autotimer's columns.
 */
package de.zenrotec.dreamepg.timer;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Marked;

/**
 * Row holder of an autotimer row: the row's views and the column indexes of the autotimer cursor.
 */
public class TimerItemHolder implements Marked {

	public TableRow titleRow;
	public TextView titleTop;
	public TextView title;
	public TextView time;
	public ImageButton logo;
	public ImageButton logoStatus;
	public ImageButton logoTimer;
	public ImageButton detailButton;
	public View placeHolderView;
	public Button logoButton;

	/**
	 * aid, match, enabled and the other short names are column indexes like titleColumn, even
	 * without the Column suffix.
	 */
	public int aid, titleColumn, match, enabled, after, afterevent, before, counter, counterformat, encoding, timerfrom,
			lastactivation, lastbegin, left, location, maxduration, offset, overridealtern, searchcase, searchtype, series,
			timerto, vps, searchduplicatedesc, avoidduplicate, justplay, endtime, servicerefs, bouquets, exclude, include,
			link, tags;
}
