/*
 * Edits a list of auto-timer match filters shown as rows of widgets. Each row has a type spinner,
 * a text field, a weekday spinner and a remove button, and the chosen type decides whether the
 * text field or the weekday spinner is visible. The caller fills callback, title, filters and
 * index before showing. onCreateDialog builds one row per filter plus a blank row, and
 * collectFilters turns the rows back into TimerMatch objects when OK is pressed. Adding a line
 * opens a fresh copy of the dialog with the collected filters, which then gets its own trailing
 * blank row.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimerViewHolder;
import de.zenrotec.dreamepg.autotimer.TimerMatch;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class FilterEditDialog extends BaseDialogFragment {
	/**
	 * Set by the caller before show(); filters must be non-null, and index is only passed back to
	 * the callback unchanged.
	 */
	public ItemSelectionListener callback;
	public String title;
	public List<TimerMatch> filters;
	public int index = 0;

	/**
	 * One holder per visible row, in display order; addRow reads it to pick the next position, and
	 * the remove buttons take entries out of it.
	 */
	private List<AutoTimerViewHolder> rows = new ArrayList<AutoTimerViewHolder>();
	private View contentView;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());

		contentView = inflater.inflate(R.layout.fragment_dialog_filteredit, null);

		// An empty list still gets one blank row to type into; otherwise the existing filters are
		// followed by one blank row for a new entry.
		if (filters.size() == 0) {
			rows.add(addRow(0, ""));
		} else {
			for (TimerMatch match : filters) {
				int index = match.getTypeCode();
				rows.add(addRow(index, match.getValue()));
			}

			rows.add(addRow(0, ""));
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme());
		// OK hands the collected filters and the original index to the callback.
		builder.setTitle(title).setView(contentView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				FilterEditDialog.this.callback.onItemsSelected(collectFilters(), FilterEditDialog.this.index);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		}).setNeutralButton(R.string.add_filter_line, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Reopens the editor with the rows collected so far. Blank text rows are dropped
				// by collectFilters and the new instance appends one blank row, so the net effect
				// is one extra empty line. The current dialog closes because AlertDialog buttons
				// dismiss it.
				FilterEditDialog dialogMoveFile = new FilterEditDialog();
				dialogMoveFile.index = index;
				dialogMoveFile.callback = callback;
				dialogMoveFile.title = title;
				dialogMoveFile.filters = collectFilters();

				dialogMoveFile.show(getFragmentManager(), String.valueOf(index));
			}
		});

		return builder.create();
	}

	/**
	 * Rebuilds the filter list from the widgets in row order, with the type spinner's position
	 * passed as text (position 2 becomes "2"). For type 3 the value comes from the weekday
	 * spinner: position 7 is stored as "weekend", 8 as "weekday", and any other position as its
	 * number, and such rows are always kept. For every other type the text field is the value, and
	 * rows whose text is empty or only whitespace are left out.
	 */
	protected List<TimerMatch> collectFilters() {
		List<TimerMatch> result = new ArrayList<TimerMatch>();

		for (AutoTimerViewHolder h : rows) {
			TimerMatch m = new TimerMatch();
			m.setTypeFromText("" + h.spinnerFrom.getSelectedItemPosition());

			String value;

			boolean add = true;

			if (h.spinnerFrom.getSelectedItemPosition() == 3) {
				if (h.spinnerTo.getSelectedItemPosition() == 7)
					value = "weekend";
				else if (h.spinnerTo.getSelectedItemPosition() == 8)
					value = "weekday";
				else
					value = "" + h.spinnerTo.getSelectedItemPosition();
			} else {
				value = h.editText.getText().toString();

				if (value == null || value.trim().length() <= 0)
					add = false;
			}

			m.value = value;

			if (add)
				result.add(m);

		}
		return result;
	}

	/**
	 * Builds one row, appends it to the inner layout and returns its holder without adding it to
	 * rows, which the caller does. contentView must already be inflated, because the row is placed
	 * into its linearLayoutInner.
	 */
	private AutoTimerViewHolder addRow(int index, String value) {

		// The new row's position is one more than the largest position among current rows; with
		// rows 1, 2, 3 and row 2 removed, the next row gets 4. Positions therefore stay unique
		// among current rows, and each remove button can find its own holder.
		int order = 0;

		for (AutoTimerViewHolder h : rows) {
			if (h.position > order)
				order = h.position;
		}

		final int orderF = order + 1;
		final LinearLayout innerLayout = (LinearLayout) this.contentView.findViewById(R.id.linearLayoutInner);

		final LinearLayout l = new LinearLayout(getHostActivity());
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 7);
		// A weight sum of 7 matches the visible children: the type spinner (3), either the text
		// field or the weekday spinner (3, the other one is GONE), and the remove button (1).
		l.setWeightSum(7);
		l.setLayoutParams(p);
		l.setPadding(EpgManager.dpToPx(16), EpgManager.dpToPx(8), EpgManager.dpToPx(8), 0);

		final Spinner spinnerFrom = new Spinner(getHostActivity());
		ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(getHostActivity(), R.array.spinner_values_filter, android.R.layout.simple_spinner_item);
		adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFrom.setAdapter(adapterSpinner);
		LayoutParams pspinner = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		pspinner.weight = 3;
		spinnerFrom.setLayoutParams(pspinner);
		spinnerFrom.setPadding(spinnerFrom.getPaddingLeft(), EpgManager.dpToPx(8), spinnerFrom.getPaddingRight(), spinnerFrom.getPaddingBottom());
		spinnerFrom.setSelection(index);

		l.addView(spinnerFrom);

		final EditText edit = new EditText(getHostActivity());
		LayoutParams pedit = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		pedit.weight = 3;
		edit.setLayoutParams(pedit);
		edit.setText(value);
		l.addView(edit);

		// Type 3 uses the weekday spinner instead of free text, so the text field is hidden for
		// it.
		if (index != 3) {
			edit.setVisibility(View.VISIBLE);
		} else {
			edit.setVisibility(View.GONE);
		}

		final Spinner spinnerTo = new Spinner(getHostActivity());
		ArrayAdapter<CharSequence> adapterSpinnerTo = ArrayAdapter.createFromResource(getHostActivity(), R.array.spinner_values_weekdays, android.R.layout.simple_spinner_item);
		adapterSpinnerTo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTo.setAdapter(adapterSpinnerTo);
		LayoutParams pspinnerTo = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		pspinnerTo.weight = 3;
		spinnerTo.setLayoutParams(pspinnerTo);
		spinnerFrom.setPadding(spinnerFrom.getPaddingLeft(), EpgManager.dpToPx(8), spinnerFrom.getPaddingRight(), spinnerFrom.getPaddingBottom());
		spinnerTo.setSelection(0);

		// Maps a stored weekday value back to a spinner position, the inverse of collectFilters:
		// "weekend" becomes 7, "weekday" becomes 8, and a number becomes that position. A value
		// that does not parse leaves the selection at 0.
		if (index == 3) {
			spinnerTo.setVisibility(View.VISIBLE);
			try {
				if ("weekend".equals(value))
					spinnerTo.setSelection(7);
				else if ("weekday".equals(value))
					spinnerTo.setSelection(8);
				else
					spinnerTo.setSelection(Integer.parseInt(value));
			} catch (Exception e) {
				// Do nothing...
			}
		} else {
			spinnerTo.setVisibility(View.GONE);
		}

		l.addView(spinnerTo);

		// Changing the type later swaps the text field and weekday spinner in the same way,
		// keeping the row's visible weights at 7.
		spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parentView, final View itemView, final int itemPosition, final long itemId) {

				if (itemPosition == 3) {
					spinnerTo.setVisibility(View.VISIBLE);
					edit.setVisibility(View.GONE);
				} else {
					spinnerTo.setVisibility(View.GONE);
					edit.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {
			}
		});

		ImageButton imageButtonRemove = new ImageButton(getHostActivity());

		imageButtonRemove.setImageDrawable(EpgManager.getInstance(EpgManager.getInstance(getHostActivity()).activity).getThemeDrawable(R.attr.icon_autotimer_remove));
		imageButtonRemove.setBackgroundColor(Color.TRANSPARENT);

		LayoutParams pclear = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		pclear.weight = 1;
		imageButtonRemove.setLayoutParams(pclear);

		imageButtonRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The last remaining row is never removed; it is reset to type 0 with empty text
				// instead, so the editor always keeps one row.
				if (rows.size() == 1) {
					AutoTimerViewHolder holder = rows.get(0);
					holder.editText.setText("");
					holder.spinnerFrom.setSelection(0);
					return;
				}
				// Removes the row view, then drops the holder whose position matches this row;
				// breaking right after the removal stops iterating over the changed list.
				innerLayout.removeView(l);
				for (AutoTimerViewHolder h : rows) {
					if (h.position == orderF) {
						rows.remove(h);
						break;
					}
				}
			}
		});

		l.addView(imageButtonRemove);

		innerLayout.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		AutoTimerViewHolder holder = new AutoTimerViewHolder();
		holder.position = orderF;
		holder.spinnerFrom = spinnerFrom;
		holder.spinnerTo = spinnerTo;
		holder.editText = edit;
		holder.clearButton = imageButtonRemove;

		return holder;

	}

}
