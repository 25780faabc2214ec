/*
 * Plain data holder with public fields and no methods: the row's label, logo and layout views, and
 * int fields holding cursor column indexes, all left for the caller to fill.
 */
package de.zenrotec.dreamepg.livetv;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Marked;

/**
 * Row holder of the player's channel list: the row's views and the column indexes of the now/next
 * cursor.
 */
public class ViewHolder implements Marked {

	public TextView nameLabel, timeLabel, afterLabel;
	public ImageButton logo;
	public Button logoButton;
	public LinearLayout lleft;

	public int titleColumn, startColumn, endColumn, serviceColumn, durationColumn, serviceNameColumn, descColumn, descExtendedColumn,
			currenttimeColumn, eventidColumn, nltitleColumn, bqcolumn, mvcolumn, ticolumn;
}
