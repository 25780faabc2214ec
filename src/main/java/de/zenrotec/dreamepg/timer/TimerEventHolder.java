/*
 * Plain holder with public fields only: the views of one timer row, among them a category header,
 * a divider for linked timers, a progress bar and two day separators, plus int fields with the
 * timer cursor's column indexes.
 */
package de.zenrotec.dreamepg.timer;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Offset;

/**
 * Row holder of a timer event row: the row's views and the column indexes of the timer cursor.
 */
public class TimerEventHolder extends Offset {

	public TableRow categoryRow;
	public TextView categoryTitle;
	public TextView name;
	public TextView time;
	public TextView description;
	public ImageButton logo;
	public ImageButton timerButton;
	public Button logoButton;
	public ImageButton detailButton;
	public ImageButton movieButton;
	public TableRow linkedTimerDivider;
	public LinearLayout leftLayout;
	public ProgressBar progress;
	public View placeHolderView;
	public View daySeparator;
	public View daySeparator2;

	/**
	 * Indexes only; the row's values stay in the cursor.
	 */
	public int idColumn, titleColumn, startColumn, endColumn, serviceRefColumn, durationColumn, serviceNameColumn,
			descriptionColumn, descriptionExtendedColumn, locationColumn, tagsColumn, eitColumn, justPlayColumn,
			alwaysZapColumn, afterEventColumn, repeatedColumn, disabledColumn, stateColumn, movieColumn, vpsColumn;
}
