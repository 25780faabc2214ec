/*
 * Plain holder for one row's edit field, two spinners, clear button, label and list position.
 */
package de.zenrotec.dreamepg.autotimer;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

public final class AutoTimerViewHolder
{
    public EditText editText;
    public Spinner spinnerFrom;
    public Spinner spinnerTo;
    public int position;
    public ImageButton clearButton;
    public String label;
}
