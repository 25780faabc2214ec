/*
 * Binds the auto-timer edit form's labels to selection, filter, time and date dialogs, and writes
 * the chosen values back into the timer returned by getAutoTimer. The setup methods fill each
 * label or field from the timer and attach click or touch listeners. The dialogs report back
 * through the listener callbacks this class implements: onItemsChanged, onItemsSelected,
 * onTimeBuilt, onDateSelected and the neutral and other clicks. Time span and date range are each
 * picked in two steps, request code 1 for the start and 2 for the end. The in-progress strings sit
 * in fields until the second step commits both. Subclasses supply the timer and whether it is new.
 */
package de.zenrotec.dreamepg.autotimer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.dialog.FilterEditDialog;
import de.zenrotec.dreamepg.dialog.ItemSelectionListener;
import de.zenrotec.dreamepg.dialog.TagEditorDialog;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.timer.SelectorFragment;
import de.zenrotec.dreamepg.timer.TimerObserver;
import de.zenrotec.dreamepg.ui.AutoTimerHost;
import de.zenrotec.dreamepg.ui.DatePickerFragment;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.ui.TagSelectionDialog;
import de.zenrotec.dreamepg.ui.TimePickerFragment;
import de.zenrotec.dreamepg.ui.TimeSelectionListener;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AutoTimerEditor extends SelectorFragment implements TimerObserver, ItemSelectionListener, AutoTimerHost,
        TimeSelectionListener
{

    /**
     * Every read and write in this class goes through this call, and some edits span separate
     * calls, such as clearing a match list and then refilling it. For those edits to stick, it
     * must keep returning the same timer instance.
     */
    public abstract AutoTimer getAutoTimer();

    /**
     * Only setupMatchField consults this, and only when the timer has no description: a new timer
     * then takes its name as the match text.
     */
    public abstract boolean isNewTimer();

    // Prevents the end time picker from being shown twice
    private boolean dialogShowing;
    /**
     * The date range's start and end, held as strings in EpgDatabase's weekday date format, or
     * empty when unset; they are parsed back into dates only when the range is committed.
     */
    private String dateFrom;
    private String dateTo;
    /**
     * The daily span's start and end as time-format strings, kept between the two picker steps and
     * written to the timer's category and day filter only once the end is picked.
     */
    private String timeSpanStart;
    private String timeSpanEnd;



    /**
     * Builds parallel lists, so the display name at index i in labels belongs to the service
     * reference at index i in tags. The label shows the names of the references held in the
     * timer's include words, or a no-services text. A click opens the selection dialog in mode 1,
     * and onItemsChanged stores that result back as the include word list.
     */
    protected final void setupServices()
    {
        TextView serviceText = findTextView(R.id.textViewService);
        List<Service2> services = EpgManager.getInstance(DreamFragment.mainActivity).getAllServices();
        final List<String> labels = new java.util.ArrayList<>();
        final List<String> tags = new java.util.ArrayList<>();
        for (Service2 s : services)
        {
            labels.add(s.serviceName2);
            tags.add(s.getServiceRef());
        }
        serviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) { showSelectionDialog(R.id.editTextServices, labels, tags, getAutoTimer().getIncludeWords(), 1, R.string.autotimer_services); }
        });
        String servicesText = EpgManager.joinWithSlash(resolveNames(labels, tags, getAutoTimer().getIncludeWords()));
        if (servicesText != null && servicesText.length() != 0) {
            serviceText.setText(servicesText);
        } else {
            serviceText.setText(R.string.autotimer_no_services);
        }
    }

    /**
     * mode picks the dialog flavour: 0 for tags with the tag editor enabled, 1 for services and 2
     * for bouquets, both with a neutral button and no tag editor. onItemsChanged handles the same
     * three values. Nothing happens when tags is null, and any exception while building or showing
     * the dialog is swallowed.
     */
    public final void showSelectionDialog(int requestCode, final List<String> labels, final List<String> tags, List<String> selectedTags, int mode, int title)
    {
        if (tags != null)
        {
            try
            {
                TagSelectionDialog dialog = new TagSelectionDialog();
                dialog.titleRes = title;
                dialog.listener = this;
                dialog.selectedIndex = mode;
                // The lists are copied with the ArrayList constructor, so changes the dialog makes
                // to them do not touch the caller's lists.
                dialog.displayNames = new java.util.ArrayList<>(labels);
                dialog.tags = new java.util.ArrayList<>(tags);
                dialog.setSelectedTags(new java.util.ArrayList<>(selectedTags));
                if (mode == 0)
                {
                    dialog.enableTagEditor();
                } else if (mode == 1 || mode == 2)
                {
                    dialog.showNeutral = true;
                    dialog.showTagEditor = false;
                }
                // In tag mode with no tags to choose from, the tag editor dialog opens instead so
                // tags can be created, and the selection dialog is not shown at all.
                if (mode == 0 && tags.size() == 0)
                {
                    TagEditorDialog dialog2 = new TagEditorDialog();
                    dialog2.activity = DreamFragment.mainActivity;
                    dialog2.show(getFragmentManager(), "fragment_tag_editor");
                    return;
                }
                dialog.show(getFragmentManager(), (Integer.valueOf(requestCode).toString()));
            } catch (Exception e)
            {

            }
        }
    }

    /**
     * Opens the filter editor on the given match list; requestCode serves both as the dialog index
     * and as its fragment tag, and a failure to show is swallowed.
     */
    public final void showFilterDialog(java.util.List<TimerMatch> filter, int requestCode, String title)
    {
        try
        {
            FilterEditDialog dialog = new FilterEditDialog();
            dialog.index = requestCode;
            dialog.callback = this;
            dialog.title = title;
            dialog.filters = filter;

            dialog.show(getFragmentManager(), String.valueOf(requestCode));
        }
        catch (Exception exc)
        {

        }
    }

    /**
     * Updates one label and one timer field according to mode. Mode 0 writes the space-joined tags
     * into the summary, mode 1 stores the chosen service references as include words, and mode 2
     * stores the chosen bouquet references as exclude words. Each label shows the joined names, or
     * a fallback text when the join is null or empty.
     */
    @Override
    public final void onItemsChanged(List<String> items, List<String> tags, int mode)
    {

        // Tag filter
        if (mode == 0)
        {
            if (tags != null && tags.size() != 0 && EpgManager.joinWithSpace(tags).length() != 0)
            {
                findTextView(R.id.textViewTags).setText(EpgManager.joinWithSpace(tags));
            } else
            {
                findTextView(R.id.textViewTags).setText(DreamFragment.mainActivity.getString(R.string.no_tags_selected));
            }
            // This runs whether or not any tag was chosen, so clearing the selection also replaces
            // the summary.
            getAutoTimer().summary = EpgManager.joinWithSpace(tags);
        } else if (mode == 1)
        {
            String servicesText = EpgManager.joinWithSlash(items);
            if (servicesText != null && servicesText.length() != 0)
            {
                findTextView(R.id.textViewService).setText(servicesText);
            } else
            {
                findTextView(R.id.textViewService).setText(R.string.autotimer_no_services);
            }
            getAutoTimer().setIncludeWordList(tags);
        } else if (mode == 2)
        {
            String servicesText = EpgManager.joinWithSlash(items);
            if (servicesText != null && servicesText.length() != 0)
            {
                findTextView(R.id.textViewBouquets).setText(servicesText);
            } else
            {
                findTextView(R.id.textViewBouquets).setText(R.string.autotimer_no_bouquets);
            }
            getAutoTimer().setExcludeWordList(tags);
        }
    }

    /**
     * result 0 replaces the timer's exclude matches and 1 its include matches, and any other
     * result leaves both the timer and the labels untouched. The list is cleared and refilled in
     * place, so the same list object the filter listeners pass keeps holding the new matches.
     */
    public void onItemsSelected(List<TimerMatch> matches, int result)
    {
        if (result == 0)
        {
            getAutoTimer().getExcludeMatches().clear();
            getAutoTimer().getExcludeMatches().addAll(matches);
        } else if (result == 1)
        {
            getAutoTimer().getIncludeMatches().clear();
            getAutoTimer().getIncludeMatches().addAll(matches);
        } else
        {
            return;
        }

        updateFilterLabels();
    }

    /**
     * Both labels are rebuilt from the timer's current match lists each time, so they reflect
     * whatever onItemsSelected just stored.
     */
    private void updateFilterLabels()
    {
        TextView view = findTextView(R.id.textViewFilterInclude);
        TextView view2 = findTextView(R.id.textViewFilterExclude);

        String includeText = getAutoTimer().getExcludeCountText(
                getString(R.string.autotimer_active_filter_include),
                getString(R.string.autotimer_active_filters_include),
                getString(R.string.autotimer_no_filter_include));
        String excludeText = getAutoTimer().getIncludeCountText(
                getString(R.string.autotimer_active_filter_exclude),
                getString(R.string.autotimer_active_filters_exclude),
                getString(R.string.autotimer_no_filter_exclude));

        view.setText(includeText);
        view2.setText(excludeText);
    }

    // Replaces each selected reference by its display name where one is known
    private static List<String> resolveNames(List<String> items, List<String> tags, List<String> selectedTags) {
        // Example: items [A, B], tags [r1, r2] and selected [r2, x] give [B, x]. Unknown
        // references pass through unchanged, and a duplicated reference maps to the name at its
        // first index.
        ArrayList<String> names = new ArrayList<>();
        for (String t : selectedTags)
        {
            if (tags.contains(t)) {
                t = items.get(tags.indexOf(t));
            }
            names.add(t);
        }
        return names;
    }

    /**
     * Same pattern as setupServices, but for bouquets: the label lists the names of the references
     * in the timer's exclude words, and a click opens the selection dialog in mode 2.
     */
    public final void setupBouquets()
    {
        TextView bouquetText = findTextView(R.id.textViewBouquets);
        List<Bouquet> bouquets = EpgManager.getInstance(DreamFragment.mainActivity).getBouquets();
        final List<String> labels = new java.util.ArrayList<>();
        final List<String> tags = new java.util.ArrayList<>();

        for (Bouquet b : bouquets)
        {
            labels.add(b.title);
            tags.add(b.getServiceRef());
        }
        bouquetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) { showSelectionDialog(R.id.textViewBouquets, labels, tags, getAutoTimer().getExcludeWords(), 2, R.string.bouquets); }
        });
        String bouquetTextString = EpgManager.joinWithSlash(resolveNames(labels, tags, getAutoTimer().getExcludeWords()));
        if (bouquetTextString != null && bouquetTextString.length() != 0) {
            bouquetText.setText(bouquetTextString);
        } else {
            bouquetText.setText(R.string.autotimer_no_bouquets);
        }
    }

    public final void setupTimeSpan()
    {
        TextView timeSpanText = findTextView(R.id.textViewTimeSpan);

        try
        {
            // Parsing the stored category and day filter and formatting them again brings both
            // into the current time format. If either fails to parse, any field not yet assigned
            // keeps its previous value, which is null on first setup, and only a debug line is
            // logged.
            timeSpanStart = EpgDatabase.getTimeFormat().format(org.apache.commons.lang3.time.DateUtils.parseDate(getAutoTimer().getCategory(), EpgDatabase.getTimeFormat().getPattern()));
            timeSpanEnd = EpgDatabase.getTimeFormat().format(org.apache.commons.lang3.time.DateUtils.parseDate(getAutoTimer().getDayFilter(), EpgDatabase.getTimeFormat().getPattern()));
        } catch (Exception e)
        {
            EpgManager.logDebug("Parseexeption: " + getAutoTimer().getCategory());
            EpgManager.logDebug("Parseexeption: " + getAutoTimer().getDayFilter());
        }

        updateTimeSpanLabel();

        timeSpanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                // Reset on each click so the end picker that onTimeBuilt chains from step 1 can
                // open again for this new round.
                dialogShowing = false;
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.timeListener = AutoTimerEditor.this;
                fragment.title = getString(R.string.autotimer_timespan_start);
                fragment.positiveLabel = getString(R.string.next);
                fragment.neutralLabel = getString(R.string.remove_entry);

                fragment.setTime(timeSpanStart);
                try
                {
                    // Tag "1" marks the start step, which onTimeBuilt handles as request code 1.
                    fragment.show(getFragmentManager(), "1");
                }
                catch (Exception exc)
                {

                }
            }

        });
    }

    /**
     * Loads dateFrom and dateTo from the timer's start and end dates, using empty strings when
     * absent, and shows the range label. The label then opens the start-date picker, step 1 of the
     * two-step pick handled in onDateSelected.
     */
    public final void setupDate()
    {
        TextView dateText = findTextView(R.id.textViewDate);

        if (getAutoTimer().getEndDate() != null)
        {
            dateTo = EpgDatabase.getDateWeekdayFormat().format(getAutoTimer().getEndDate());
        }
        else
        {
            dateTo = "";
        }

        if (getAutoTimer().getStartDate() != null)
        {
            dateFrom = EpgDatabase.getDateWeekdayFormat().format(getAutoTimer().getStartDate());
        }
        else
        {
            dateFrom = "";
        }

        updateDateLabel();

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                try
                {
                    DatePickerFragment fragment = new DatePickerFragment();
                    fragment.listener = AutoTimerEditor.this;
                    fragment.title = getString(R.string.autotimer_timespan_start);
                    fragment.neutralLabel = getString(R.string.remove_entry);
                    fragment.positiveLabel = getString(R.string.next);
                    // With an empty dateFrom the picker keeps its own default date.
                    if (dateFrom != null && dateFrom.length() > 0)
                    {
                        fragment.setDate(dateFrom);
                    }
                    fragment.show(getFragmentManager(), "1");
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Start and end times are shown only when the timer has a category; a ParseException leaves
     * the label's previous text in place.
     */
    private void updateTimeSpanLabel()
    {
        TextView timeSpanText = findTextView(R.id.textViewTimeSpan);

        if (getAutoTimer().hasCategory())
        {
            try
            {
                String startTime = EpgDatabase.getTimeFormat().format(org.apache.commons.lang3.time.DateUtils.parseDate(getAutoTimer().getCategory(), EpgDatabase.getTimeFormat().getPattern()));
                String endTime = EpgDatabase.getTimeFormat().format(org.apache.commons.lang3.time.DateUtils.parseDate(getAutoTimer().getDayFilter(), EpgDatabase.getTimeFormat().getPattern()));
                timeSpanText.setText(String.format(getString(R.string.autotimer_timespan_details), startTime, endTime));
            } catch (ParseException pe)
            {

            }
        }
        else
        {
            timeSpanText.setText(R.string.autotimer_no_timespan);
        }
    }

    /**
     * hasStartTime decides whether any range is shown. The end date is optional, and without one
     * the single-date format string is used.
     */
    private void updateDateLabel()
    {
        TextView timeSpanText = findTextView(R.id.textViewDate);

        if (getAutoTimer().hasStartTime())
        {
            String startDate = EpgDatabase.getDateFormat().format(getAutoTimer().getStartDate());
            if (getAutoTimer().getEndDate() != null)
            {
                String endDate = EpgDatabase.getDateFormat().format(getAutoTimer().getEndDate());
                timeSpanText.setText(String.format(getString(R.string.autotimer_datespan_details), startDate, endDate));
            } else
            {
                timeSpanText.setText(String.format(getString(R.string.autotimer_datespan_details2), startDate));
            }
        } else
        {
            timeSpanText.setText(R.string.autotimer_no_datespan);
        }
    }

    /**
     * Step 1 saves the start time and chains the end-time picker. Step 2 saves the end time and
     * only then writes both values to the timer as category and day filter. Abandoning the pick
     * between steps therefore leaves the timer unchanged.
     */
    @Override
    public final void onTimeBuilt(Date date, int requestCode)
    {

        if (requestCode == 1)
        {
            timeSpanStart = EpgDatabase.getTimeFormat().format(date);
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.timeListener = this;
            fragment.title = getString(R.string.autotimer_timespan_end);
            fragment.positiveLabel = getString(R.string.ok);
            fragment.neutralLabel = getString(R.string.remove_entry);

            fragment.setTime(timeSpanEnd);
            try
            {
                // dialogShowing keeps a second end picker from opening if step 1 reports more than
                // once. It is cleared when step 2 completes or when the span label is clicked
                // again.
                if (!dialogShowing)
                {
                    dialogShowing = true;
                    fragment.show(getFragmentManager(), "2");
                }
            }
            catch (Exception exc)
            {

            }

        } else if (requestCode == 2)
        {

            timeSpanEnd = EpgDatabase.getTimeFormat().format(date);

            getAutoTimer().setCategory(timeSpanStart);
            getAutoTimer().setDayFilter(timeSpanEnd);

            updateTimeSpanLabel();

            dialogShowing = false;
        }
    }

    /**
     * Clears both span strings and the timer's category and day filter, then refreshes the span
     * label.
     */
    @Override
    public final void onNeutralClick()
    {
        timeSpanEnd = "";
        timeSpanStart = "";

        getAutoTimer().setCategory((String) null);
        getAutoTimer().setDayFilter((String) null);

        updateTimeSpanLabel();
    }

    /**
     * Step 1 stores the start date string and opens the end picker, which offers an unlimited
     * option instead of remove; step 2 stores the end and commits both dates to the timer.
     */
    @Override
    public final void onDateSelected(Date date, int requestCode)
    {

        if (requestCode == 1)
        {
            dateFrom = EpgDatabase.getDateWeekdayFormat().format(date);

            try
            {
                DatePickerFragment fragment = new DatePickerFragment();
                fragment.listener = this;
                fragment.title = getString(R.string.autotimer_timespan_end);
                fragment.positiveLabel = getString(R.string.ok);
                fragment.otherLabel = getString(R.string.unlimited);

                if (dateTo != null && dateTo.length() > 0)
                {
                    fragment.setDate(dateTo);
                }
                fragment.show(getFragmentManager(), "2");
            } catch (Exception ex)
            {

            }

        } else if (requestCode == 2)
        {
            dateTo = EpgDatabase.getDateWeekdayFormat().format(date);

            try
            {
                // The timer gets its dates by parsing the weekday-format strings back, so start
                // and end reach it together only here at step 2; parse errors are swallowed.
                getAutoTimer().setEndDate(EpgDatabase.getDateWeekdayFormat().parse(dateTo));
                getAutoTimer().setStartDate(EpgDatabase.getDateWeekdayFormat().parse(dateFrom));
            } catch (ParseException pe)
            {

            }

            updateDateLabel();
        }
    }

    /**
     * Only the start picker sets a remove label. Its request code 1 clears both date strings and
     * the timer's start and end, through the time setters.
     */
    @Override
    public final void onNeutralClick(int requestCode)
    {
        if (requestCode == 1)
        {
            dateTo = "";
            dateFrom = "";

            getAutoTimer().setEndTime((String) null);
            getAutoTimer().setStartTime((String) null);

            updateDateLabel();
        }

    }

    /**
     * Handles the end picker's unlimited button: it keeps the chosen start date, clears the end
     * and refreshes the date label.
     */
    @Override
    public final void onOtherClick(int requestCode)
    {
        if (requestCode == 2)
        {
            dateTo = "";
            try
            {
                getAutoTimer().setStartDate(EpgDatabase.getDateWeekdayFormat().parse(dateFrom));
                getAutoTimer().setEndTime((String) null);
            } catch (ParseException pe)
            {

            }

            updateDateLabel();
        }
    }

    /**
     * Refreshes the two filter labels and wires each to the filter dialog. The include label opens
     * the exclude-match list with index 0, and the exclude label opens the include-match list with
     * index 1. These are the same pairings onItemsSelected uses for results 0 and 1.
     */
    protected final void isSwipeRefreshEnabled()
    {
        TextView view = findTextView(R.id.textViewFilterInclude);
        TextView view2 = findTextView(R.id.textViewFilterExclude);
        updateFilterLabels();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) { showFilterDialog(getAutoTimer().getExcludeMatches(), 0, getString(R.string.autotimer_edit_filter_include)); }
        });
        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) { showFilterDialog(getAutoTimer().getIncludeMatches(), 1, getString(R.string.autotimer_edit_filter_exclude)); }
        });
    }

    protected void setupMatchField()
    {
        final android.widget.EditText matchField = (EditText) getContentView().findViewById(R.id.editTextMatch);
        // Fills the match text from the description; when the description is null or empty, a new
        // timer uses its name instead.
        if (getAutoTimer().getDescription() == null || getAutoTimer().getDescription().length() == 0)
        {
            if (isNewTimer())
            {
                matchField.setText(getAutoTimer().getName());
            }
            else
            {
                matchField.setText(getAutoTimer().getDescription());
            }
        }
        else
        {
            matchField.setText(getAutoTimer().getDescription());
        }

        matchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                try {
                    // On any touch while the field is blank, the toolbar title text is copied in.
                    // Returning false leaves the touch unconsumed, so the EditText still handles
                    // it normally.
                    if (matchField.getText().toString().trim().length() == 0) {
                        EditText titleText = (EditText) getContentView().findViewById(R.id.editTextTitleToolbar);
                        matchField.setText(titleText.getText().toString());
                    }
                } catch (Exception ex2) {
                    // ignore
                }
                return false;
            }
        });
    }
}
