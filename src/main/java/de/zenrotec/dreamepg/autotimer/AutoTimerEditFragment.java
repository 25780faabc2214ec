/*
 * Builds an edit form for an AutoTimer held in static fields. setAutoTimer must run first: it
 * stores a working copy and a backup, and onViewCreated reads that copy into every view. Each
 * selector row opens a single-choice or number-entry dialog that writes the pick straight back
 * into the static autoTimer. The title, search text and switches are written back only when
 * updateTimeSpanLabel is called, and updateFilterLabels checks the two text fields and fills the
 * list returned by getErrors. cleanTitle refreshes the location label and stores the chosen path,
 * which getCurrentPath then returns.
 */
package de.zenrotec.dreamepg.autotimer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Label;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AutoTimerEditFragment extends AutoTimerEditor {

    public static boolean autoTimerStateFlag = false;

    /**
     * The working copy that every dialog listener edits and that getAutoTimer returns. Being
     * static, it is shared by all instances of this fragment and by the static methods.
     */
    public static AutoTimer autoTimer = null;

    /**
     * Built by setAutoTimer from the same source as autoTimer; this class assigns it only there
     * and never edits it afterwards.
     */
    public static AutoTimer autoTimerBackup = null;

    private View rootView;

    /**
     * This class only reads this flag, through updateDateLabel and isNewTimer.
     */
    public static boolean editing = false;

    /**
     * Read by isChanged and isNewTimer; no code in this class sets it.
     */
    public boolean changed = false;

    /**
     * Validation messages from the latest updateFilterLabels call; getErrors hands out this same
     * list object, so later validations change what callers already hold.
     */
    private List<String> errors = new ArrayList<>();

    /**
     * Keeps the inflated layout in rootView because every later view lookup and getContentView go
     * through it. Passing false for attachToRoot leaves attaching the view to the fragment
     * framework.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_autotimer_edit, container, false);

        return rootView;
    }

    /**
     * Fills the form from the static autoTimer and wires one click listener per selector row.
     * Precondition: setAutoTimer has already run, otherwise the first autoTimer access throws a
     * NullPointerException.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Switch switchTimerState = (Switch) rootView.findViewById(R.id.switchTimerState);

        // Only the initial state is set here; the switch's value reaches autoTimer in
        // updateTimeSpanLabel.
        switchTimerState.setChecked(autoTimer.isEnabled());

        setupMatchField();

        final EditText editTextTitle = (EditText) rootView.findViewById(R.id.editTextTitleToolbar);
        // Like the switch, the typed title is not copied back until updateTimeSpanLabel.
        editTextTitle.setText(autoTimer.getName());

        setupServices();

        setupBouquets();

        final TextView textViewTags = findTextView(R.id.textViewTags);

        // Tags are kept as one space-separated string in the subtitle. A blank value, for example
        // "   ", shows the "no tags" placeholder instead of spaces.
        if (autoTimer.getSubtitle().trim().length() == 0) {
            textViewTags.setText(DreamFragment.mainActivity.getString(R.string.no_tags_selected));
        } else {
            textViewTags.setText(autoTimer.getSubtitle());
        }

        textViewTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                List<String> values = new ArrayList<>();
                List<String> displayValues = new ArrayList<>();

                // The selectable values are the tag values loaded through EpgManager, in the order
                // it returns them.
                for (Label l : EpgManager.getInstance(getMainActivity()).loadTags()) {
                    values.add(l.value);
                }

                // Splits the current tags on single spaces, so "news sport" becomes ["news",
                // "sport"]. An empty subtitle yields one empty string, not an empty list.
                Collections.addAll(displayValues, autoTimer.getSubtitle().split(" "));

                showSelectionDialog(R.id.textViewTags, values, values, displayValues, 0, R.string.timer_tags);
            }
        });

        // searchtype
        final TextView textViewSearchType = findTextView(R.id.textViewSearchType);

        // The array order is fixed by the mapping below: index 0 is the default (empty) type, 1 is
        // "exact", 2 is "description". The resource array and both the display and write-back
        // branches must keep this order.
        final String[] searchTypes = getResourcesSafe().getStringArray(R.array.spinner_values_searchtype);

        // description
        if ("description".equals(autoTimer.getSearchType())) {
            // Example: a stored "description" shows searchTypes[2]. Any other unrecognised or null
            // value falls through to index 0.
            textViewSearchType.setText(searchTypes[2]);

        }
        // exact
        else if ("exact".equals(autoTimer.getSearchType())) {
            textViewSearchType.setText(searchTypes[1]);

        } else {
            textViewSearchType.setText(searchTypes[0]);
        }

        textViewSearchType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_searchtype);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(),
                        R.layout.dialog_select_item);
                adapter.addAll(searchTypes);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        textViewSearchType.setText(adapter.getItem(value));

                        // Turns the picked row back into the stored keyword. Picking row 1 writes
                        // "exact", and row 0 writes the empty string that stands for the default
                        // type.
                        if (value == 0) {
                            autoTimer.searchType = "";

                        } else if (value == 1) {
                            autoTimer.searchType = "exact";
                        } else if (value == 2) {
                            autoTimer.searchType = "description";
                        }
                    }
                });

                // The positive button, labelled cancel, has no listener, so it only closes the
                // dialog and leaves the setting as it was.
                builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);

                AlertDialog dialog = builder.create();
                // Any exception from show() is swallowed, so the click does nothing and the stored
                // value stays unchanged.
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        // searchcase
        final TextView textViewSearchCase = findTextView(R.id.textViewSearchCase);

        final String[] searchCase = getResourcesSafe().getStringArray(R.array.spinner_values_searchcase);

        // sensitive
        if ("sensitive".equals(autoTimer.getCaseMode())) {
            textViewSearchCase.setText(searchCase[0]);
        } else {
            textViewSearchCase.setText(searchCase[1]);
        }

        textViewSearchCase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_searchcase);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(),
                        R.layout.dialog_select_item);
                adapter.addAll(searchCase);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        textViewSearchCase.setText(adapter.getItem(value));

                        if (value == 0) {
                            autoTimer.caseMode = "sensitive";
                        } else if (value == 1) {
                            autoTimer.caseMode = "insensitive";
                        }
                    }
                });

                builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        // encoding
        final TextView textViewEncoding = findTextView(R.id.textViewEncoding);

        final String[] encoding = getResourcesSafe().getStringArray(R.array.spinner_values_encoding);

        // Only "UTF-8" maps to row 1; every other encoding, including null, is shown as row 0,
        // which stores "ISO8859-15" when picked.
        if ("UTF-8".equals(autoTimer.getEncoding())) {
            textViewEncoding.setText(encoding[1]);
        } else {
            textViewEncoding.setText(encoding[0]);
        }

        textViewEncoding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_encoding);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(),
                        R.layout.dialog_select_item);
                adapter.addAll(encoding);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        textViewEncoding.setText(adapter.getItem(value));

                        if (value == 0) {
                            autoTimer.encoding = "ISO8859-15";
                        } else if (value == 1) {
                            autoTimer.encoding = "UTF-8";
                        }
                    }
                });

                builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        // duplicates handling
        final TextView textViewDuplicates = findTextView(R.id.textViewDuplicates);

        final String[] duplicates = getResourcesSafe().getStringArray(R.array.spinner_values_desc_unique);

        // matchMode is used directly as the array index, so it must lie between 0 and the array
        // length minus one. Picks made below keep it in that range because they store the row
        // index itself.
        textViewDuplicates.setText(duplicates[autoTimer.matchMode]);

        textViewDuplicates.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_unique_desc);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(),
                        R.layout.dialog_select_item);
                adapter.addAll(duplicates);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        textViewDuplicates.setText(adapter.getItem(value));

                        // The row index is stored unchanged. Picking the third entry sets
                        // matchMode to 2.
                        autoTimer.matchMode = value;
                    }
                });

                builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        // The location label shows the default text when the path is null, empty, "None" in any
        // letter case, or normalises to an empty string. Otherwise it shows the normalised path,
        // not the raw stored one.
        final TextView textViewLocation = findTextView(R.id.textViewLocation);
        String currentPath = getCurrentPath();
        if (currentPath == null || currentPath.length() == 0 || currentPath.equalsIgnoreCase("None")
                || normalizePath(currentPath).length() == 0) {
            textViewLocation.setText(R.string.location_default_long);
        } else {
            textViewLocation.setText(normalizePath(currentPath));
        }

        textViewLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showRecordingPathDialog();
            }
        });


        setupTimeSpan();

        setupDate();

        final TextView textViewAfter = findTextView(R.id.textViewAfter);

        final String[] afterEvent = getResourcesSafe().getStringArray(R.array.spinner_values_afterevent_autotimer);

        String currentValue = "";
        // The after-event choice is read from the value of the first entry in services. A null or
        // empty list leaves "", which falls to row 0.
        if (autoTimer.services != null && autoTimer.services.size() > 0)
            currentValue = autoTimer.services.get(0).getValue();

        // Rows map as 0 default, 1 "standby", 2 "shutdown", 3 "none", 4 "auto". Any unrecognised
        // value also shows row 0, and picking row 0 stores "default".
        if ("standby".equals(currentValue)) {
            textViewAfter.setText(afterEvent[1]);

        } else if ("shutdown".equals(currentValue)) {
            textViewAfter.setText(afterEvent[2]);

        } else if ("none".equals(currentValue)) {
            textViewAfter.setText(afterEvent[3]);
        }
        else if ("auto".equals(currentValue)) {
            textViewAfter.setText(afterEvent[4]);

        } else {
            textViewAfter.setText(afterEvent[0]);
        }

        textViewAfter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_afterevent);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(),
                        R.layout.dialog_select_item);
                adapter.addAll(afterEvent);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        textViewAfter.setText(adapter.getItem(value));

                        // Writes through setServiceName, which is a different path from the
                        // services list read above. The keywords are the same ones matched there.
                        if (value == 0) {
                            autoTimer.setServiceName("default");
                        } else if (value == 1) {
                            autoTimer.setServiceName("standby");
                        } else if (value == 2) {
                            autoTimer.setServiceName("shutdown");
                        } else if (value == 3) {
                            autoTimer.setServiceName("none");
                        } else if (value == 4) {
                            autoTimer.setServiceName("auto");
                        }
                    }
                });

                builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        this.isSwipeRefreshEnabled();


        // type
        final TextView textViewType = findTextView(R.id.textViewType);

        final String[] recordType = getResourcesSafe().getStringArray(R.array.spinner_values_recordtype_autotimer);

        // The record type is a two-way choice on active: true shows row 1, false shows row 0.
        if (autoTimer.active) {
            textViewType.setText(recordType[1]);

        } else {
            textViewType.setText(recordType[0]);
        }

        textViewType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.record_type);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getMainActivity(),
                        R.layout.dialog_select_item);
                adapter.addAll(recordType);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        textViewType.setText(adapter.getItem(value));

                        // Any row other than 0 sets active to true.
                        if (value == 0)
                            autoTimer.active = false;
                        else
                            autoTimer.active = true;
                    }
                });

                builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        // These three switches are only initialised here; updateTimeSpanLabel copies their states
        // back. The alternatives switch is on only when action equals exactly 1.
        final Switch switchVPS = (Switch) rootView.findViewById(R.id.switchAutoTimerVPS);

        switchVPS.setChecked(autoTimer.skipRunning);

        final Switch switchSeriesPlugin = (Switch) rootView.findViewById(R.id.switchAutoTimerSeriesPlugin);

        switchSeriesPlugin.setChecked(autoTimer.forceNew);

        final Switch switchAlternatives = (Switch) rootView.findViewById(R.id.switchAutoTimerAlternatives);

        switchAlternatives.setChecked(autoTimer.action == 1);

        // The label is filled before its listener is attached, and each dialog button refreshes it
        // again after changing the value.
        updateMaxLengthLabel();

        final TextView textViewMaxLength = findTextView(R.id.textViewMaxLength);

        textViewMaxLength.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_maxlength);

                final EditText text = new EditText(getMainActivity());
                // The input is prefilled from the raw offset field, while the label shows
                // getOffsetText. Concatenating with "" turns the field into its string form.
                text.setText("" + autoTimer.offset);
                text.setPadding(EpgManager.dpToPx(16), EpgManager.dpToPx(16), EpgManager.dpToPx(16),
                        EpgManager.dpToPx(16));
                text.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setView(text);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        // The typed text goes to setOffsetFromText as is. The label is rebuilt
                        // right afterwards so it shows whatever the setter stored.
                        autoTimer.setOffsetFromText(text.getText().toString());

                        updateMaxLengthLabel();
                    }
                });

                builder.setNeutralButton(R.string.remove_entry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        // The neutral button clears the limit by passing an empty string through
                        // the same setter.
                        autoTimer.setOffsetFromText("");

                        updateMaxLengthLabel();
                    }
                });

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        updateMaxCountLabel();

        final TextView textViewMaxCount = findTextView(R.id.textViewMaxCount);

        textViewMaxCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_maxrecording);

                final EditText text = new EditText(getMainActivity());
                // Same pattern as the length dialog: the input is prefilled from durationLimit,
                // written via setDurationLimit, and shown through getDurationLimitText.
                text.setText("" + autoTimer.durationLimit);
                text.setPadding(EpgManager.dpToPx(16), EpgManager.dpToPx(16), EpgManager.dpToPx(16),
                        EpgManager.dpToPx(16));
                text.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setView(text);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        autoTimer.setDurationLimit(text.getText().toString());

                        updateMaxCountLabel();
                    }
                });

                builder.setNeutralButton(R.string.remove_entry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        autoTimer.setDurationLimit("");

                        updateMaxCountLabel();
                    }
                });

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }

            }
        });

        updateOffsetLabels();

        final TextView textViewOffsetBefore = findTextView(R.id.textViewOffsetBefore);

        textViewOffsetBefore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_offset_before);

                final EditText text = new EditText(getMainActivity());
                // The "before" offset is read with getNameFromSpec and written with setSpecName;
                // the "after" offset below uses getShortNameFromSpec and setShortName.
                text.setText(String.valueOf(autoTimer.getNameFromSpec()));
                text.setPadding(EpgManager.dpToPx(16), EpgManager.dpToPx(16), EpgManager.dpToPx(16),
                        EpgManager.dpToPx(16));
                text.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setView(text);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        autoTimer.setSpecName(text.getText().toString());

                        updateOffsetLabels();
                    }
                });

                builder.setNeutralButton(R.string.remove_entry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        // An empty string removes the offset, so updateOffsetLabels then shows the
                        // "no offset" text.
                        autoTimer.setSpecName("");

                        updateOffsetLabels();
                    }
                });

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }
            }
        });

        final TextView textViewOffsetAfter = findTextView(R.id.textViewOffsetAfter);

        textViewOffsetAfter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity,
                        EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_offset_after);

                final EditText text = new EditText(getMainActivity());
                text.setText(String.valueOf(autoTimer.getShortNameFromSpec()));
                text.setPadding(EpgManager.dpToPx(16), EpgManager.dpToPx(16), EpgManager.dpToPx(16),
                        EpgManager.dpToPx(16));
                text.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setView(text);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        autoTimer.setShortName(text.getText().toString());

                        updateOffsetLabels();
                    }
                });

                builder.setNeutralButton(R.string.remove_entry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int value) {
                        autoTimer.setShortName("");

                        updateOffsetLabels();
                    }
                });

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Each offset label shows a placeholder when its value is empty. Otherwise it shows the
     * localised title, a space and the value, so a value of "5" is appended as " 5".
     */
    protected void updateOffsetLabels() {
        // Assumes getNameFromSpec and getShortNameFromSpec never return null, since length() is
        // called on them directly.
        if (autoTimer.getNameFromSpec().length() == 0) {
            findTextView(R.id.textViewOffsetBefore).setText(R.string.autotimer_no_offset_before);
        } else {
            findTextView(R.id.textViewOffsetBefore).setText(getString(R.string.autotimer_offset_before) + " " + autoTimer.getNameFromSpec());
        }

        if (autoTimer.getShortNameFromSpec().length() == 0) {
            findTextView(R.id.textViewOffsetAfter).setText(R.string.autotimer_no_offset_after);

        } else {
            findTextView(R.id.textViewOffsetAfter).setText(getString(R.string.autotimer_offset_after) + " " + autoTimer.getShortNameFromSpec());
        }
    }

    /**
     * The count template is filled with String.format, so its resource string must contain a
     * placeholder that accepts the limit text.
     */
    protected void updateMaxCountLabel() {
        if (autoTimer.getDurationLimitText().length() == 0) {
            findTextView(R.id.textViewMaxCount).setText(R.string.autotimer_norestriction_counter);

        } else {
            findTextView(R.id.textViewMaxCount).setText(
                    String.format(getString(R.string.autotimer_restriction_set_count), autoTimer.getDurationLimitText()));
        }
    }

    /**
     * An empty offset text shows "no restriction". Otherwise the restriction prefix and the text
     * are joined with a single space.
     */
    protected void updateMaxLengthLabel() {
        if (autoTimer.getOffsetText().length() == 0) {
            findTextView(R.id.textViewMaxLength).setText(R.string.autotimer_norestriction);

        } else {
            findTextView(R.id.textViewMaxLength).setText(
                    DreamFragment.mainActivity.getString(R.string.autotimer_restriction_set) + " " + autoTimer.getOffsetText());
        }
    }

    @Override
    public final View getContentView() {
        return rootView;
    }

    @Override
    public final String getTitle() {
        return DreamFragment.mainActivity.getString(R.string.autotimer_edit);
    }

    /**
     * Builds two new AutoTimer objects from the argument with the copy constructor: one to edit
     * and one kept as backup. Must be called before the view is created, because onViewCreated
     * reads autoTimer straight away.
     */
    public static void setAutoTimer(AutoTimer autoTimer) {
        AutoTimerEditFragment.autoTimer = new AutoTimer(autoTimer);
        autoTimerBackup = new AutoTimer(autoTimer);
    }

    /**
     * A new empty list on every call, so callers cannot affect later results by changing it.
     */
    @Override
    public final List<EpgEvent> getEvents() {
        return new ArrayList<>();
    }

    // Checks that title and search text are filled in; collects the problems in errors
    public final boolean updateFilterLabels() {
        // Clearing first keeps messages from an earlier run from piling up when validation is
        // repeated.
        errors.clear();

        final EditText editTextTitle = (EditText) rootView.findViewById(R.id.editTextTitleToolbar);
        String title = editTextTitle.getText().toString();
        if (title == null || title.trim().length() == 0) {
            // The message is the field label with any ":" removed, then a space and the "empty"
            // text. If the label read "Title:", the message would start with "Title ".
            errors.add(getResourcesSafe().getString(R.string.title).replace(":", "") + " "
                    + getResourcesSafe().getString(R.string.autotimer_consistency_empty));
        }

        final EditText editTextMatch = (EditText) rootView.findViewById(R.id.editTextMatch);
        // Whitespace-only input counts as empty because of the trim.
        String match = editTextMatch.getText().toString();
        if (match == null || match.trim().length() == 0) {
            errors.add(getResourcesSafe().getString(R.string.autotimer_search).replace(":", "") + " "
                    + getResourcesSafe().getString(R.string.autotimer_consistency_empty));
        }

        // True only when both the title and the search text are non-blank; otherwise errors holds
        // one message for each blank field.
        return errors.size() == 0;
    }

    // Copies the values of the form into the edited auto timer
    public final AutoTimer updateTimeSpanLabel() {

        // Only the title, the search text and the four switches are copied here. All dialog-driven
        // settings were already written into autoTimer when they were picked. rootView must still
        // exist when this is called.
        EditText editTextTitle = (EditText) rootView.findViewById(R.id.editTextTitleToolbar);
        EditText editTextSearch = (EditText) rootView.findViewById(R.id.editTextMatch);

        autoTimer.setName(editTextTitle.getText().toString());
        // The search field's text is stored through setDescription.
        autoTimer.setDescription(editTextSearch.getText().toString());

        final Switch switchTimerState = (Switch) rootView.findViewById(R.id.switchTimerState);

        autoTimer.setEnabled(switchTimerState.isChecked());

        final Switch switchVPS = (Switch) rootView.findViewById(R.id.switchAutoTimerVPS);

        autoTimer.skipRunning = switchVPS.isChecked();

        final Switch switchSeriesPlugin = (Switch) rootView.findViewById(R.id.switchAutoTimerSeriesPlugin);

        autoTimer.forceNew = switchSeriesPlugin.isChecked();

        final Switch switchAlternatives = (Switch) rootView.findViewById(R.id.switchAutoTimerAlternatives);

        // setActionFromBoolean turns the switch state back into the action value that
        // onViewCreated compared against 1.
        autoTimer.setActionFromBoolean(switchAlternatives.isChecked());

        // Returns the same static instance that the dialogs edit, not a separate copy.
        return autoTimer;

    }

    /**
     * Returns nothing but the static editing flag.
     */
    public static boolean updateDateLabel() {
        return editing;

    }

    public final boolean isChanged() {
        return changed;
    }

    public final List<String> getErrors() {
        return errors;
    }

    @Override
    public final AutoTimer getAutoTimer() {
        return autoTimer;
    }

    @Override
    public final boolean isNewTimer() {
        // Reports a new timer when either the instance changed flag or the static editing flag is
        // set.
        return changed || editing;
    }

    @Override
    public final String getCurrentPath() {
        // Returns the stored service reference. cleanTitle writes this field, so the location
        // label in onViewCreated uses the same value.
        return autoTimer.getServiceRef();
    }

    /**
     * Required by the base class; this form takes no action when an action completes.
     */
    @Override
    public final void onActionDone() {

    }

    /**
     * Intentionally empty; a skipped update leaves the form as it is.
     */
    @Override
    public final void onUpdateSkipped() {

    }

    /**
     * This form is not tied to a single EPG event, so it returns null.
     */
    @Override
    public final EpgEvent getEvent() {
        return null;
    }

    /**
     * Shows the same default-or-normalised label as onViewCreated, but without the "None" check.
     * The raw path, possibly null, is what gets stored in serviceRef.
     */
    @Override
    public final void cleanTitle(String path) {
        TextView textViewLocation = findTextView(R.id.textViewLocation);

        if (path == null || path.length() == 0 || normalizePath(path).length() == 0) {
            textViewLocation.setText(R.string.location_default_long);
        } else {
            textViewLocation.setText(normalizePath(path));
        }

        autoTimer.serviceRef = path;

    }

    /**
     * Picking a service has no effect on this form.
     */
    @Override
    public final void onServiceSelected(Service2 selectedService) {

    }

}
