/*
 * Backs the screen that creates or edits one receiver timer held in static fields. setTimerEvent
 * stores a working copy and an original; onViewCreated fills the widgets from the working copy and
 * wires their clicks to pickers and choice dialogs. The listener callbacks write some choices
 * straight into the timer, while dates and times stay only in the text views until
 * updateTimerFromViews parses them back. validate and isSwipeRefreshEnabled both call that sync
 * first, and the latter then queues an add task for a new timer or an update task carrying the
 * original. fixTimes keeps the end after the start whenever a picker returns, and the static
 * checkConflicts compares conflicting timers from the database against the configured tuner count.
 */
package de.zenrotec.dreamepg.timer;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.dialog.TagEditorDialog;
import de.zenrotec.dreamepg.dialog.TimerConflictDialog;
import de.zenrotec.dreamepg.dialog.VpsCheckDialog;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerAddTask;
import de.zenrotec.dreamepg.tasks.TimerUpdateAction;
import de.zenrotec.dreamepg.ui.AutoTimerHost;
import de.zenrotec.dreamepg.ui.DatePickerFragment;
import de.zenrotec.dreamepg.ui.TagSelectionDialog;
import de.zenrotec.dreamepg.ui.TimePickerFragment;
import de.zenrotec.dreamepg.ui.TimeSelectionListener;
import de.zenrotec.dvbc.player.R;

import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the picker, list-editor and service-selection callbacks so that each dialog opened
 * here reports back to this fragment; most editing state lives in the static fields below rather
 * than in the instance.
 */
public final class TimerEditFragment extends SelectorFragment implements TimerObserver, AutoTimerHost, TimeSelectionListener
{
    /**
     * Working copy edited by the screen. It is static, so every instance and the static
     * checkConflicts see the same object. It must be set through setTimerEvent before
     * onViewCreated runs, because that method dereferences it without a null check.
     */
    public static EpgEvent timer;
    /**
     * Snapshot of the timer as it was before editing; it is passed to TimerUpdateAction as the
     * previous state and supplies lastModified in updateTimerFromViews.
     */
    public static EpgEvent originalTimer;
    /**
     * Selects the new-timer path: padding in onViewCreated, TimerAddTask instead of
     * TimerUpdateAction on save, and the only case in which checkConflicts does any checking.
     */
    public static boolean isNewTimer = false;
    public static boolean isFromEpg = false;
    public    View rootView;
    /**
     * Messages from the last validate call; they are cleared at its start, so getErrors reflects
     * only the most recent check.
     */
    private List<String> errors = new ArrayList<>();

    public TimerEditFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept in a field because the callbacks and updateTimerFromViews look widgets up from it
        // later, outside the view-creation pass.
        rootView = inflater.inflate(R.layout.fragment_timer_edit, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final EditText titleEditText = (EditText) rootView.findViewById(R.id.editTextTitleToolbar);
        titleEditText.setText(timer.getName());

        // May be null; both the title fallback and the import button check for that before using
        // it.
        final EpgEvent matchingEvent = EpgManager.getInstance(mainActivity).database.findMatchingEvent(timer);
        final EditText title = (EditText) rootView.findViewById(R.id.editTextDescription);
        String currentTitle = timer.getDisplayText();

        // For an existing timer whose text is empty or the placeholder "N/A", the matching event's
        // text is shown instead; new timers keep their own text even when it is empty.
        if ((!isNewTimer) && (matchingEvent != null) && ((currentTitle.length() == 0) || ("N/A".equals(currentTitle))))
        {
            currentTitle = matchingEvent.getDisplayText();
        }

        title.setText(currentTitle);

        ImageButton importDescription = (ImageButton) rootView.findViewById(R.id.imageButtonDescription);

        // The button is looked up with a null check because the layout may lack it; a press
        // overwrites the description with the matching event's text and does nothing when no event
        // matched.
        if(importDescription != null) {
            importDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (matchingEvent != null)
                        title.setText(matchingEvent.getDisplayText());
                }
            });
        }

        Switch switchTimerState = (Switch) rootView.findViewById(R.id.switchTimerState);
        // The switch is on for a timer that is not marked recording; updateTimerFromViews maps
        // checked back to recordingFlag "0" and unchecked to "1".
        switchTimerState.setChecked(!timer.isRecording());

        Calendar startTime = GregorianCalendar.getInstance();

        // Padding is applied to the static timer itself, so it is added again each time this view
        // is created for a new timer. Example with the defaults: 20:15 to 21:45 becomes 20:13 to
        // 21:52.
        if (isNewTimer)
        {
            // New timer values, add padding to start/end
            Calendar paddedStartTime = GregorianCalendar.getInstance();
            // A missing start or end leaves that calendar at the current moment, so padding is
            // then applied to now.
            if (timer.startTime != null)
                paddedStartTime.setTime(timer.startTime);
            Calendar paddedEndTime = GregorianCalendar.getInstance();
            if (timer.endTime != null)
                paddedEndTime.setTime(timer.endTime);

            startTime.setTime(paddedStartTime.getTime());

            // If reading either preference throws, the error is only logged and any padding
            // already added stays; the times are still written below.
            try
            {
                // Padding in minutes from the settings
                paddedStartTime.add(Calendar.MINUTE, (PreferenceProfiles.getInstance(mainActivity).getInt("timer_before", 2) * -1));
                paddedEndTime.add(Calendar.MINUTE, PreferenceProfiles.getInstance(mainActivity).getInt("timer_after", 7));
            }
            catch (Exception e)
            {
                EpgManager.logDebug(e.getMessage());
            }
            timer.setStartTime(paddedStartTime.getTime());
            timer.setEndTime(paddedEndTime.getTime());
        }

        final TextView startTimeText = findTextView(R.id.textViewStartTime);
        final TextView endTimeText = findTextView(R.id.textViewEndTime);
        final TextView startDateText = findTextView(R.id.textViewStartDate);
        final TextView endDateText = findTextView(R.id.textViewEndDate);

        // From here on the four text views, not the timer, hold the chosen schedule until
        // updateTimerFromViews parses them back.
        if ((timer != null) && (timer.startTime != null))
        {
            startTimeText.setText(EpgDatabase.getLocalTimeFormat().format(timer.startTime));
            startDateText.setText(EpgDatabase.getLongDateWeekdayFormat().format(timer.startTime));
        }
        // The current text is passed so the picker starts from the shown value, and the view id
        // goes along as the fragment tag; the result arrives in onTimeBuilt.
        startTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePicker(startTimeText.getText().toString(), R.id.textViewStartTime);
            }
        });

        if ((timer != null) && (timer.endTime != null))
        {
            endTimeText.setText(EpgDatabase.getLocalTimeFormat().format(timer.endTime));
            endDateText.setText(EpgDatabase.getLongDateWeekdayFormat().format(timer.endTime));
        }
        endTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePicker(endTimeText.getText().toString(), R.id.textViewEndTime);
            }
        });

        // Date pickers work the same way and report back through onDateSelected.
        startDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(startDateText.getText().toString(), R.id.textViewStartDate);
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(endDateText.getText().toString(), R.id.textViewEndDate);
            }
        });

        final TextView textViewService = findTextView(R.id.textViewService);
        Service2 mTempService = timer.toService();
        // An empty or missing serviceName2 shows a hint asking the user to choose a service.
        if (timer.toService().serviceName2 != null && timer.toService().serviceName2.length() > 0)
            textViewService.setText(timer.toService().serviceName2);
        else
            textViewService.setText(mainActivity.getString(R.string.hint_choose_service));

        // The picker starts at the current bouquet; the choice arrives in onServiceSelected.
        textViewService.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showBouquetPicker(EpgManager.getInstance(getMainActivity()).getCurrentBouquet());
            }
        });

        // Location
        TextView textViewLocation = findTextView(R.id.textViewLocation);
        final String location = timer.path;
        // Null, empty, "None" in any case, or a path that normalizes to nothing all show the
        // default-location text; otherwise the normalized path is shown.
        if ((location == null) || (location.length() == 0) || (location.equalsIgnoreCase("None"))
                || (normalizePath(location).length() == 0))
            textViewLocation.setText(R.string.location_default_long);
        else
            textViewLocation.setText(normalizePath(location));
        // The chosen folder returns through cleanTitle, which updates both this view and
        // timer.path.
        textViewLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRecordingPathDialog();
            }
        });

        // Dialog after event
        final TextView afterEventTextView = findTextView(R.id.textViewAfter);
        final String[] afterEventValues = getResourcesSafe().getStringArray(R.array.spinner_values_afterevent);

        // recordType codes map onto array positions as "3" to 0, "1" to 1, "2" to 2 and "0" to 3;
        // any other code leaves the layout's text. The dialog below applies the inverse mapping,
        // so the two must change together.
        if ("0".equals(timer.getRecordType()))
            afterEventTextView.setText(afterEventValues[3]);
        else if ("1".equals(timer.getRecordType()))
            afterEventTextView.setText(afterEventValues[1]);
        else if ("2".equals(timer.getRecordType()))
            afterEventTextView.setText(afterEventValues[2]);
        else if ("3".equals(timer.getRecordType()))
            afterEventTextView.setText(afterEventValues[0]);

        afterEventTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_afterevent);
                final ArrayAdapter adapter = new ArrayAdapter(getMainActivity(), R.layout.dialog_select_item);
                adapter.addAll(afterEventValues);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The label and recordType change together, so no further sync of this
                        // choice is needed on save.
                        afterEventTextView.setText((CharSequence) adapter.getItem(which));

                        if (which == 0)
                            timer.recordType = "3";
                        else if (which == 1)
                            timer.recordType = "1";
                        else if (which == 2)
                            timer.recordType = "2";
                        else if (which == 3)
                            timer.recordType = "0";
                    }
                });
                // Clicking an item already applies it; the single button only closes the dialog.
                builder.setPositiveButton(R.string.cancel, null);
                final AlertDialog dialog = builder.create();
                // Exceptions from show are swallowed, so a failure to display leaves the setting
                // unchanged.
                try
                {
                    dialog.show();
                }
                catch (Exception ignore)
                {
                }
            }
        });

        // Dialog record type
        final TextView textViewType = findTextView(R.id.textViewType);
        final String[] recordTypeValues = getResourcesSafe().getStringArray(R.array.spinner_values_recordtype);

        // ownerId "1" takes precedence over liveFlag, so a timer with both set shows item 2.
        if ("1".equals(timer.ownerId))
            textViewType.setText(recordTypeValues[2]);
        else if ("1".equals(timer.getLiveFlag()))
            textViewType.setText(recordTypeValues[1]);
        else
            textViewType.setText(recordTypeValues[0]);

        textViewType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.record_type);
                final ArrayAdapter adapter = new ArrayAdapter(getMainActivity(), R.layout.dialog_select_item);
                adapter.addAll(recordTypeValues);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        textViewType.setText((CharSequence) adapter.getItem(which));

                        // Index 0 clears both flags, index 2 sets only ownerId and any other index
                        // sets only liveFlag, matching the display rule above.
                        if (which == 0)
                        {
                            timer.liveFlag = "0";
                            timer.ownerId = "0";
                        }
                        else if (which == 2)
                        {
                            timer.liveFlag = "0";
                            timer.ownerId = "1";
                        }
                        else
                        {
                            timer.liveFlag = "1";
                            timer.ownerId = "0";
                        }
                    }
                });
                builder.setPositiveButton(R.string.cancel, null);
                final AlertDialog dialog = builder.create();
                try
                {
                    dialog.show();
                }
                catch (Exception ignore)
                {
                }
            }
        });

        // Full weekday list offered by the repeat editor, in the same Monday-first order as the
        // bits decoded below.
        List weekdayNames = new ArrayList<>();
        weekdayNames.add(getResourcesSafe().getString(R.string.monday));
        weekdayNames.add(getResourcesSafe().getString(R.string.tuesday));
        weekdayNames.add(getResourcesSafe().getString(R.string.wednesday));
        weekdayNames.add(getResourcesSafe().getString(R.string.thursday));
        weekdayNames.add(getResourcesSafe().getString(R.string.friday));
        weekdayNames.add(getResourcesSafe().getString(R.string.saturday));
        weekdayNames.add(getResourcesSafe().getString(R.string.sunday));

        final TextView repeatTextView = findTextView(R.id.textViewRepeat);

        final List<String> repeatDays = new ArrayList<>();

        // The sequence number is a weekday bitmask, Monday bit 1 up to Sunday bit 64. Example: 17
        // has bits 1 and 16 set, so Monday and Friday are listed.
        int seq = timer.getSequenceNumber();
        if (seq > 0)
        {
            if ((seq & 1) == 1)
                repeatDays.add(getResourcesSafe().getString(R.string.monday));
            if ((seq & 2) == 2)
                repeatDays.add(getResourcesSafe().getString(R.string.tuesday));
            if ((seq & 4) == 4)
                repeatDays.add(getResourcesSafe().getString(R.string.wednesday));
            if ((seq & 8) == 8)
                repeatDays.add(getResourcesSafe().getString(R.string.thursday));
            if ((seq & 16) == 16)
                repeatDays.add(getResourcesSafe().getString(R.string.friday));
            if ((seq & 32) == 32)
                repeatDays.add(getResourcesSafe().getString(R.string.saturday));
            if ((seq & 64) == 64)
                repeatDays.add(getResourcesSafe().getString(R.string.sunday));

            // A positive value with none of the low seven bits set, such as 128, lists no day and
            // falls back to the no-repeat text.
            if (repeatDays.size() > 0)
            {
                repeatTextView.setText(EpgManager.joinWithSpace(repeatDays));
            }
            else
                repeatTextView.setText(R.string.no_repeating_timer);
        }
        else
            repeatTextView.setText(R.string.no_repeating_timer);

        repeatTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 1 marks the weekday editor, so onItemsChanged rebuilds the bitmask
                // from its result.
                showListEditor(R.id.textViewRepeat, weekdayNames, repeatDays, 1);
            }
        });

        // Tags
        final TextView textViewTags = findTextView(R.id.textViewTags);

        if (timer.getSubtitle().trim().length() == 0)
            textViewTags.setText(mainActivity.getString(R.string.no_tags_selected));
        else
            textViewTags.setText(timer.getSubtitle());
        textViewTags.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tags are loaded on every click and reduced to their values; the current
                // selection comes from splitting the subtitle on single spaces, so an empty
                // subtitle yields one empty entry.
                List<String> allTags = new ArrayList<>();
                List<Label> labels = EpgManager.getInstance(getMainActivity()).loadTags();
                for (Label l : labels)
                    allTags.add(l.value);
                List<String> selectedTags = new ArrayList<>();
                Collections.addAll(selectedTags, timer.getSubtitle().split(" "));

                // Request code 0 marks the tag editor; showListEditor opens the tag editor dialog
                // instead when no tags exist.
                showListEditor(R.id.textViewTags, allTags, selectedTags, 0);
            }
        });

        // With the VPS check preference on, a timer on a service listed as VPS-capable is
        // pre-marked by setting copied, the field the VPS switch reflects.
        if (PreferenceProfiles.getInstance(mainActivity).getBoolean("check_timer_vps", false))
        {
            if (EpgManager.getInstance(mainActivity).getVpsServices().contains(timer.getServiceRef()))
                timer.copied = true;

            rootView.findViewById(R.id.vpsSeparator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linearLayoutVPS).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.vpsSeparator).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayoutVPS).setVisibility(View.GONE);
        }

        Switch vpsSwitch = (Switch) rootView.findViewById(R.id.switchVPS);
        vpsSwitch.setChecked(timer.isCopied());

        final Switch vpsSecureModeSwitch = (Switch) rootView.findViewById(R.id.switchVPSSecureMode);
        // Secure mode shows on only when VPS is on and locked is false; updateTimerFromViews
        // stores locked as the inverse of this switch.
        vpsSecureModeSwitch.setChecked(!(!timer.isCopied() || timer.locked));

        // Turning VPS on also turns secure mode on, and turning it off turns secure mode off. When
        // the VPS check preference is off, enabling VPS opens a check dialog that receives this
        // fragment as its editor.
        vpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    vpsSecureModeSwitch.setChecked(true);

                    if (!PreferenceProfiles.getInstance(getMainActivity()).getBoolean("check_timer_vps", false))
                    {
                        VpsCheckDialog vpsCheckDialog = new VpsCheckDialog();
                        vpsCheckDialog.timerEditor = TimerEditFragment.this;
                        vpsCheckDialog.activity = getMainActivity();
                        vpsCheckDialog.show(getFragmentManager(), "fragment_vps_dialog");
                    }
                }
                else
                    vpsSecureModeSwitch.setChecked(false);
            }
        });
    }

    @Override
    public EpgEvent getEvent()
    {
        return timer;
    }

    @Override
    public List<EpgEvent> getEvents()
    {
        // Returns a fresh list holding the working timer, or an empty list when none is set.
        List<EpgEvent> events = new ArrayList<>();

        if (timer != null)
            events.add(timer);

        return events;
    }

    public static void setTimerEvent(EpgEvent timer)
    {
        // Two objects are built from the argument: timer receives every edit from the views, and
        // originalTimer is passed on save as the pre-edit state.
        TimerEditFragment.timer = new EpgEvent(timer);
        TimerEditFragment.originalTimer = new EpgEvent(timer);
    }

    public void showDatePicker(String currentDate, int viewId)
    {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.listener = TimerEditFragment.this;
        newFragment.setDate(currentDate);
        newFragment.show(getFragmentManager(), Integer.valueOf(viewId).toString());
    }

    public void showTimePicker(String currentTime, int viewId)
    {
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.timeListener = this;
        newFragment.setTime(currentTime);
        newFragment.show(getFragmentManager(), Integer.valueOf(viewId).toString());
    }

    @Override
    public void onDateSelected(Date date, int viewId)
    {
        // A null date leaves the text as it was, but the start and end consistency check still
        // runs.
        TextView dateText = (TextView) rootView.findViewById(viewId);

        if (date != null)
            dateText.setText(EpgDatabase.getLongDateWeekdayFormat().format(date));

        // A new start date may push the end forward; a new end date makes fixTimes pull the start
        // back.
        fixTimes(viewId == R.id.textViewStartDate, false);
    }

    @Override
    public void onNeutralClick(int result)
    {

    }

    @Override
    public void onOtherClick(int result)
    {

    }

    /**
     * Reads the four date and time texts, merges each pair into one moment and, only when the end
     * falls before the start, rewrites one side. adaptEndOnBegin moves the end to start plus two
     * hours; otherwise adaptBeginOnEnd moves the end date to the day after the start date and
     * keeps the end time; with neither flag the start becomes end minus two hours. Any parse or
     * format error is swallowed and leaves the texts as they were.
     */
    private void fixTimes(boolean adaptEndOnBegin, boolean adaptBeginOnEnd)
    {
        // Check validity
        try
        {
            Calendar cal_s = new GregorianCalendar();
            Calendar cal_s2 = new GregorianCalendar();
            Calendar cal_e = new GregorianCalendar();
            Calendar cal_e2 = new GregorianCalendar();

            TextView startDateText = (TextView) rootView.findViewById(R.id.textViewStartDate);
            TextView startTimeText = (TextView) rootView.findViewById(R.id.textViewStartTime);
            TextView endDateText = (TextView) rootView.findViewById(R.id.textViewEndDate);
            TextView endTimeText = (TextView) rootView.findViewById(R.id.textViewEndTime);

            cal_s.setTime(DateUtils.parseDate(startDateText.getText().toString(), EpgDatabase.getLongDateWeekdayFormat().getPattern()));
            // The time text is parsed on its own; only its hour and minute are copied into the
            // date calendar.
            cal_s2.setTime(DateUtils.parseDate(startTimeText.getText().toString(), EpgDatabase.getLocalTimeFormat().getPattern()));

            cal_s.set(Calendar.HOUR_OF_DAY, cal_s2.get(Calendar.HOUR_OF_DAY));
            cal_s.set(Calendar.MINUTE, cal_s2.get(Calendar.MINUTE));

            cal_e.setTime(DateUtils.parseDate(endDateText.getText().toString(), EpgDatabase.getLongDateWeekdayFormat().getPattern()));
            cal_e2.setTime(DateUtils.parseDate(endTimeText.getText().toString(), EpgDatabase.getLocalTimeFormat().getPattern()));

            cal_e.set(Calendar.HOUR_OF_DAY, cal_e2.get(Calendar.HOUR_OF_DAY));
            cal_e.set(Calendar.MINUTE, cal_e2.get(Calendar.MINUTE));

            if (cal_e.before(cal_s))
            {
                if (adaptEndOnBegin)
                {
                    // Adding two hours to the time calendar alone cannot move the date, so starts
                    // at 22:00 or later first advance the date. Example: start 23:00 on day D with
                    // end 21:00 on D gives end 01:00 on D+1; a 21:00 start gives end 23:00 on D.
                    if (cal_s2.get(Calendar.HOUR_OF_DAY) >= 22)
                        cal_s.add(Calendar.DAY_OF_YEAR, 1);

                    cal_s2.add(Calendar.HOUR_OF_DAY, 2);

                    endDateText.setText(EpgDatabase.getLongDateWeekdayFormat().format(cal_s));
                    endTimeText.setText(EpgDatabase.getLocalTimeFormat().format(cal_s2));
                }
                else if (adaptBeginOnEnd)
                {
                    // Reached from onTimeBuilt for the end time: the end keeps its new time but
                    // moves to the day after the start. Example: start 22:00 on D with the end
                    // time set to 00:30 on D gives end 00:30 on D+1.
                    cal_s.add(Calendar.DAY_OF_YEAR, 1);

                    endDateText.setText(EpgDatabase.getLongDateWeekdayFormat().format(cal_s));
                }
                else
                {
                    // Mirror of the first branch for a changed end date: an end with hour 2 or
                    // lower steps the start date back a day. Example: end 01:30 on D with start
                    // 22:00 on D gives start 23:30 on D-1.
                    if (cal_e2.get(Calendar.HOUR_OF_DAY) <= 2)
                        cal_e.add(Calendar.DAY_OF_YEAR, -1);

                    cal_e2.add(Calendar.HOUR_OF_DAY, -2);

                    startDateText.setText(EpgDatabase.getLongDateWeekdayFormat().format(cal_e));
                    startTimeText.setText(EpgDatabase.getLocalTimeFormat().format(cal_e2));
                }
            }
        }
        catch (Exception ignore)
        {

        }
    }

    @Override
    public void onTimeBuilt(Date date, int viewId)
    {
        // A null date leaves the text unchanged before the check runs.
        TextView timeText = (TextView) rootView.findViewById(viewId);

        if (date != null)
            timeText.setText(EpgDatabase.getLocalTimeFormat().format(date));
        // The second flag is always true here, so for the end time a value before the start is
        // read as crossing midnight; for the start time the first flag wins and the end is pushed
        // to start plus two hours.
        fixTimes(viewId == R.id.textViewStartTime, true);
    }

    @Override
    public void onActionDone()
    {

    }

    @Override
    public void onUpdateSkipped()
    {

    }


    /**
     * Syncs the views into the timer, then queues an add task for a new timer or an update task
     * carrying both the edited and the original timer; afterwards the action bar is reset to show
     * the home icon with no title.
     */
    public void isSwipeRefreshEnabled()
    {
        updateTimerFromViews();

        if (isNewTimer)
            TaskManager.getInstance(mainActivity).addTask(new TimerAddTask("Add timer", Task.TaskPriority.HIGH, timer, false));
        else
        {
            TaskManager.getInstance(mainActivity).addTask(new TimerUpdateAction("Change timer", Task.TaskPriority.HIGH, timer, originalTimer, false, false));

            List<String> changedeServices = new ArrayList<>();
            if (timer != null)
                changedeServices.add(timer.getServiceRef());
            if (originalTimer != null)
                if (!changedeServices.contains(originalTimer.getServiceRef()))
                    changedeServices.add(originalTimer.getServiceRef());
        }


        mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mainActivity.getSupportActionBar().setTitle("");
    }

    @Override
    public String getTitle()
    {
        return mainActivity.getString(R.string.timer_edit);
    }

    @Override
    public void onNeutralClick()
    {

    }

    /**
     * requestCode 0 sets up a tag selection with the tag editor enabled, requestCode 1 a plain
     * weekday selection. With code 0 and an empty tag list the tag editor dialog opens instead. A
     * null value list or any exception during setup ends the method without showing anything.
     */
    public void showListEditor(int viewId, List<String> values, List<String> selectedValues, int requestCode)
    {
        if (values != null)
        {
            TagSelectionDialog newFragment = null;
            try
            {
                newFragment = new TagSelectionDialog();

                newFragment.listener = TimerEditFragment.this;
                newFragment.selectedIndex = requestCode;
                newFragment.tags = values;
                newFragment.setSelectedTags(selectedValues);
                if (requestCode == 0)
                    newFragment.enableTagEditor();

                if ((requestCode == 0) && (values.size() == 0))
                {
                    TagEditorDialog tagEditor = new TagEditorDialog();
                    tagEditor.activity = mainActivity;
                    tagEditor.show(getFragmentManager(), "fragment_tag_editor");
                } else
                    newFragment.show(getFragmentManager(), Integer.valueOf(viewId).toString());
            } catch (Exception e)
            {
                return;
            }
        }
    }

    @Override
    public void onItemsChanged(List<String> selectedItems, List<String> allItems, int requestCode)
    {
        // Both branches work from allItems, not selectedItems, so the label and the stored value
        // follow that list.
        if (requestCode == 0)
        {
            if ((allItems == null) || (allItems.size() == 0) || (EpgManager.joinWithSpace(allItems).length() == 0))
                findTextView(R.id.textViewTags).setText(mainActivity.getString(R.string.no_tags_selected));
            else
                findTextView(R.id.textViewTags).setText(EpgManager.joinWithSpace(allItems));
            // Tags are stored joined with spaces in summary; an empty result still overwrites the
            // previous value.
            timer.summary = EpgManager.joinWithSpace(allItems);
        }
        else if (requestCode == 1)
        {
            // allItems is dereferenced without a null check in this branch.
            if (allItems.size() > 0)
            {
                findTextView(R.id.textViewRepeat).setText(EpgManager.joinWithSpace(allItems));
            }
            else
                findTextView(R.id.textViewRepeat).setText(R.string.no_repeating_timer);

            // Rebuilds the weekday bitmask by matching localized day names, the inverse of the
            // decoding in onViewCreated. Example: Tuesday and Sunday give 2 + 64 = 66; no days
            // give 0, shown as no repeat.
            int res = 0;

            if (allItems.contains(getResourcesSafe().getString(R.string.monday)))
                res += 1;
            if (allItems.contains(getResourcesSafe().getString(R.string.tuesday)))
                res += 2;
            if (allItems.contains(getResourcesSafe().getString(R.string.wednesday)))
                res += 4;
            if (allItems.contains(getResourcesSafe().getString(R.string.thursday)))
                res += 8;
            if (allItems.contains(getResourcesSafe().getString(R.string.friday)))
                res += 16;
            if (allItems.contains(getResourcesSafe().getString(R.string.saturday)))
                res += 32;
            if (allItems.contains(getResourcesSafe().getString(R.string.sunday)))
                res += 64;

            // Stored as a decimal string in sequence.
            timer.sequence = String.valueOf(res);
        }
    }

    @Override
    public View getContentView()
    {
        return rootView;
    }

    @Override
    public TextView findTextView(int resId)
    {
        return (TextView) rootView.findViewById(resId);
    }

    @Override
    protected String getCurrentPath()
    {
        return timer.path;
    }

    /**
     * Updates both name and reference on the timer and the label; validate rejects a timer whose
     * reference is still empty.
     */
    @Override
    protected void onServiceSelected(Service2 service)
    {
        timer.setServiceName(service.serviceName2);
        timer.setServiceRef((service.getServiceRef()));
        findTextView(R.id.textViewService).setText(service.serviceName2);
    }

    public List<String> getErrors()
    {
        return errors;
    }

    /**
     * Syncs the views into the timer first so the service check sees current data. The title is
     * read from the toolbar field and rejected when blank; each message is built by stripping
     * colons from a label and appending a reason. Returns true only when no message was added.
     */
    public boolean validate()
    {
        updateTimerFromViews();
        errors.clear();

        if ((rootView != null) && (rootView.findViewById(R.id.editTextTitleToolbar) != null))
        {
            String name = ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString();

            if ((name == null) || (name.trim().length() == 0))
            {
                String error = getResourcesSafe().getString(R.string.title);
                error = error.replace(":", "") + " " + getResourcesSafe().getString(R.string.autotimer_consistency_empty);
                errors.add(error);
            }
        }

        if ((timer.getServiceRef() == null) || (timer.getServiceRef().length() == 0))
        {
            String error = getResourcesSafe().getString(R.string.choose_service_title);
            error = error.replace(":", "") + " " + getResourcesSafe().getString(R.string.choose_service_msg);
            errors.add(error);
        }

        if (errors.size() > 0)
            return false;
        else
            return true;
    }

    /**
     * Writes the widget state into the static timer and does nothing before the view exists; the
     * long text is always cleared and the description goes into the short text.
     */
    public void updateTimerFromViews()
    {
        if (rootView != null)
        {
            Switch switchTimerState = (Switch) rootView.findViewById(R.id.switchTimerState);
            if (switchTimerState.isChecked())
                timer.recordingFlag = "0";
            else
                timer.recordingFlag = "1";

            EditText editTextierName = (EditText) rootView.findViewById(R.id.editTextTitleToolbar);
            timer.setName(editTextierName.getText().toString());

            EditText editTextDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
            timer.setShortText(editTextDescription.getText().toString());
            timer.setLongText("");

            Calendar startTime = new GregorianCalendar();
            Calendar startTime2 = new GregorianCalendar();

            try
            {
                TextView startDate = (TextView) rootView.findViewById(R.id.textViewStartDate);
                // These variables read the start date and the start time views.
                TextView endDate = (TextView) rootView.findViewById(R.id.textViewStartTime);

                // Date and time come from separate texts and are merged with seconds and
                // milliseconds zeroed, so stored times fall on whole minutes. If parsing fails,
                // the error is logged and the calendar keeps the moment it was created, which is
                // then written as the start.
                startTime.setTime(DateUtils.parseDate(startDate.getText().toString(), EpgDatabase.getLongDateWeekdayFormat().getPattern()));
                startTime2.setTime(DateUtils.parseDate(endDate.getText().toString(), EpgDatabase.getLocalTimeFormat().getPattern()));

                startTime.set(Calendar.HOUR_OF_DAY, startTime2.get(Calendar.HOUR_OF_DAY));
                startTime.set(Calendar.MINUTE, startTime2.get(Calendar.MINUTE));
                startTime.set(Calendar.SECOND, 0);
                startTime.set(Calendar.MILLISECOND, 0);
            }
            catch (ParseException e)
            {
                EpgManager.logError("Error converting start date", e);
            }

            Calendar endTime = new GregorianCalendar();
            Calendar endTime2 = new GregorianCalendar();

            try
            {
                // The same merge for the end date and end time views, with the same fallback on a
                // parse error.
                TextView startDate = (TextView) rootView.findViewById(R.id.textViewEndDate);
                TextView endDate = (TextView) rootView.findViewById(R.id.textViewEndTime);

                endTime.setTime(DateUtils.parseDate(startDate.getText().toString(), EpgDatabase.getLongDateWeekdayFormat().getPattern()));
                endTime2.setTime(DateUtils.parseDate(endDate.getText().toString(), EpgDatabase.getLocalTimeFormat().getPattern()));

                endTime.set(Calendar.HOUR_OF_DAY, endTime2.get(Calendar.HOUR_OF_DAY));
                endTime.set(Calendar.MINUTE, endTime2.get(Calendar.MINUTE));
                endTime.set(Calendar.SECOND, 0);
                endTime.set(Calendar.MILLISECOND, 0);
            }
            catch (ParseException e)
            {
                EpgManager.logError("Error converting end date", e);
            }

            timer.setStartTime(startTime.getTime());
            timer.setEndTime(endTime.getTime());

            Switch vpsSwitch = (Switch) rootView.findViewById(R.id.switchVPS);
            // The VPS switch is stored in copied and the secure-mode switch inverted in locked,
            // the reverse of how onViewCreated set them.
            timer.copied = vpsSwitch.isChecked();

            Switch vpsSwitch2 = (Switch) rootView.findViewById(R.id.switchVPSSecureMode);
            timer.locked = !vpsSwitch2.isChecked();

            // Keep the start time the timer had before editing
            timer.lastModified = originalTimer.startTime;
        }
    }

    /**
     * Returns true to allow saving. Only runs the check for new timers with the conflict
     * preference on; it then compares the database's conflicting timers with the tuner count and
     * shows a conflict dialog when too many distinct services would be needed at once.
     */
    public static boolean checkConflicts()
    {
        if ((PreferenceProfiles.getInstance(mainActivity).getBoolean("check_timer_conflict", true)) && (isNewTimer))
        {
            // tuner_count is the fallback and a positive number_tuners preference overrides it; a
            // result of 0 skips the check and allows the timer.
            int max = PreferenceProfiles.getInstance().getInt("tuner_count", 0);

            if (PreferenceProfiles.getInstance(mainActivity).getInt("number_tuners", 0) > 0)
                max = PreferenceProfiles.getInstance(mainActivity).getInt("number_tuners", 0);

            if (max > 0)
            {
                Cursor cursorTimers = EpgManager.getInstance(mainActivity).database.findConflictingTimers(timer);

                if (cursorTimers != null)
                {
                    try
                    {
                        // Counts below the tuner limit pass directly; otherwise the distinct
                        // service references, starting with the new timer's, are collected.
                        if (cursorTimers.getCount() >= max)
                        {
                            List<String> serviceRefs = new ArrayList<>();
                            serviceRefs.add(timer.getServiceRef());

                            cursorTimers.moveToFirst();
                            while (!cursorTimers.isAfterLast())
                            {
                                String ref = cursorTimers.getString(cursorTimers.getColumnIndex("serviceref"));
                                if (!serviceRefs.contains(ref))
                                    serviceRefs.add(ref);

                                cursorTimers.moveToNext();
                            }

                            // Example with two tuners: conflicting timers on A, A and B plus a new
                            // timer on C give three distinct references, more than two, so the
                            // dialog opens. If all of them were on C, one reference would pass.
                            if (serviceRefs.size() > max)
                            {
                                FragmentManager fm = mainActivity.getFragmentManager();
                                TimerConflictDialog timerConflictDialog = null;
                                try
                                {
                                    timerConflictDialog = new TimerConflictDialog();
                                    timerConflictDialog.activity = mainActivity;
                                    timerConflictDialog.showIgnoreButton = true;
                                    timerConflictDialog.epgEvent = timer;
                                    timerConflictDialog.show(fm, "fragment_conflict_dialog");
                                    // Returning false reports that a conflict dialog is showing;
                                    // if showing it throws, control falls through and true is
                                    // returned.
                                    return false;
                                } catch (Exception ignore)
                                {
                                }
                            }
                        }
                    }
                    finally
                    {
                        // Closed in finally so the early return above also releases the cursor.
                        cursorTimers.close();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Receives the chosen recording folder. The display follows the rules in onViewCreated without
     * the "None" case, and the raw value rather than the normalized one is stored in timer.path.
     */
    @Override
    public void cleanTitle(String title)
    {
        TextView locationText = findTextView(R.id.textViewLocation);
        final String location = title;
        if ((location == null) || (location.length() == 0) || (normalizePath(location).length() == 0))
            locationText.setText(R.string.location_default_long);
        else
            locationText.setText(normalizePath(location));
        timer.setPath(title);
    }
}
