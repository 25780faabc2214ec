/*
 * Plain holder with public fields only, shared by several search lists: the views of one row and
 * two groups of int fields that hold cursor column indexes.
 */
package de.zenrotec.dreamepg.search;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Offset;

/**
 * Row holder of the search lists (search results, search requests and their results, autotimer
 * preview): the row's views and the column indexes of the cursor.
 */
public class EventRowHolder extends Offset {

	public TextView nameLabel, timeLabel, afterLabel, dateLabel, titleTop;
	public ImageButton movieButton, logoImage, logoImageButton, timerButton, statusImage, detailImage;
	public Button logoButton;
	public LinearLayout leftLayout;
	public View placeHolder;
	public TableRow titleRow;

	/**
	 * These fields are separate from the Column fields below; each holds its own index, and none
	 * is derived from another.
	 */
	public int idIndex, priorityIndex, titleIndex, startIndex, endIndex, durationIndex, serviceRefIndex, serviceNameIndex, descriptionIndex,
			descriptionExtendedIndex, descriptionExtIndex, extendedDescriptionIndex, currentTimeIndex, eventIdIndex, movieIndex, timerIndex;

	public int titleColumn, matchColumn, enabledColumn, dtFromColumn, dtToColumn, lastBeginColumn, endTimeColumn, serviceRefsColumn,
			bouquetsColumn, fullTextColumn, excludeColumn, includeColumn, typeColumn;
}
