/*
 * Plain holder with public fields only: the views of one recording row, including a progress bar,
 * an info-text row and a placeholder view, plus int fields that hold the cursor's column indexes.
 */
package de.zenrotec.dreamepg.movies;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Offset;

/**
 * Row holder of a recording row: the row's views and the column indexes of the movie cursor.
 */
public class MovieRowHolder extends Offset {

	public TextView eventNameLabel;
	public TextView eventTimeLabel;
	public TextView movieLocation;
	public TextView eventAfterLabel;
	public ImageButton imageButtonLogo;
	public ImageButton imageButtonDetail;
	public Button buttonLogo;
	public LinearLayout layoutLeft;
	public ProgressBar progressBarMovie;
	public TableRow tableRowInfoText;
	public View placeHolderView;

	/**
	 * Each field holds the position of a column in the movie cursor, not a value of the row.
	 */
	public int idColumn, titleColumn, fileColumn, sizeColumn, serviceRefColumn, serviceRefFileColumn, lengthColumn,
			serviceNameColumn, descriptionColumn, descriptionExtColumn, locationColumn, timeColumn, coverColumn, pidColumn,
			seenColumn, tagsColumn;
}
