/*
 * Plain holder for one list row that implements Marked and has no methods. Its public fields keep
 * the row's text views, buttons, check box and container, plus the integers iconRes, sortOrder,
 * sortKey, channelNumber and serviceType.
 */
package de.zenrotec.dreamepg.adapter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.Marked;

public final class ProviderRowHolder implements Marked {
    public int iconRes;
    public int sortOrder;
    public int sortKey;
    public TextView nameView;
    public TextView providerView;
    public TextView typeView;
    public Button actionButton;
    public TextView numberView;
    public ImageButton menuButton;
    public CheckBox checkBox;
    public LinearLayout container;
    public int channelNumber;
    public int serviceType;
    public ImageButton moveUpButton;
    public ImageButton moveDownButton;
}
