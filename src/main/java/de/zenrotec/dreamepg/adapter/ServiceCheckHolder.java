/*
 * Plain holder for one list row that implements Marked, with public fields for two text views, up,
 * down and delete buttons, and four integer margins; it has no methods.
 */
package de.zenrotec.dreamepg.adapter;

import android.widget.ImageButton;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Marked;

public final class ServiceCheckHolder implements Marked {
    public TextView titleView;
    public TextView subtitleView;
    public ImageButton upButton;
    public ImageButton downButton;
    public ImageButton deleteButton;
    public int leftMargin;
    public int rightMargin;
    public int topMargin;
    public int bottomMargin;
}
