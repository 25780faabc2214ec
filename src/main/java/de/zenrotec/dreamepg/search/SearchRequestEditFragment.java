/*
 * Edits a SearchRequest through the AutoTimerEditor base. The request lives in static fields that
 * setSearchRequest fills with new objects before the view is created. onCreateView copies title,
 * flags and search type into the layout and wires the type picker. updateFilterLabels validates
 * the form into the errors list that updateDateLabel returns, and updateTimeSpanLabel writes the
 * form back into the static request. For search type 3, the match field is edited only through a
 * filter dialog whose picks return through onItemsSelected.
 */
package de.zenrotec.dreamepg.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditor;
import de.zenrotec.dreamepg.autotimer.TimerMatch;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchRequestEditFragment extends AutoTimerEditor {
    public static boolean changed;
    public static boolean editingExisting;
    public static boolean fromEpg;
    /**
     * originalRequest keeps a separate object beside the edited searchRequest. Both are static, so
     * only one request is edited at a time.
     */
    public static SearchRequest originalRequest;
    public static SearchRequest searchRequest;
    /**
     * Filled by updateFilterLabels and returned as is by updateDateLabel, so callers see the
     * messages of the last validation.
     */
    private final List<String> errors = new ArrayList<String>();
    View view;

    @Override
    public EpgEvent getEvent() {
        return null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        return null;
    }

    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public View getContentView() {
        return this.view;
    }

    @Override
    public void onActionDone() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.view = layoutInflater.inflate(R.layout.fragment_searchrequest_edit, viewGroup, false);
        setupMatchField();
        ((EditText) this.view.findViewById(R.id.editTextTitleToolbar)).setText(searchRequest.title);
        ((Switch) this.view.findViewById(R.id.switchSearchRequestFulltext)).setChecked(searchRequest.fullText);
        ((Switch) this.view.findViewById(R.id.switchSearchRequestNotification)).setChecked(searchRequest.enabled);
        final TextView textView = findTextView(R.id.textViewSearchType);
        final String[] stringArray = getResourcesSafe().getStringArray(R.array.sr_searchtype);
        // type indexes the sr_searchtype array directly, so it must stay within that array's
        // bounds.
        textView.setText(stringArray[searchRequest.type]);
        this.view.findViewById(R.id.editTextMatch);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DreamFragment.mainActivity, EpgManager.getInstance(getMainActivity()).getDialogTheme());
                builder.setTitle(R.string.autotimer_searchtype);
                final ArrayAdapter arrayAdapter = new ArrayAdapter(getMainActivity(), R.layout.dialog_select_item);
                arrayAdapter.addAll(stringArray);
                // Picking a type stores its index. Index 3 also turns the current match text into
                // one TimerMatch per comma-separated part and opens the filter dialog with id 2,
                // whose result arrives in onItemsSelected.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        textView.setText((CharSequence) arrayAdapter.getItem(i));
                        SearchRequestEditFragment.searchRequest.type = i;
                        if (i == 3) {
                            List<TimerMatch> arrayList = new ArrayList<TimerMatch>();
                            for (String value : ((EditText) SearchRequestEditFragment.this.view.findViewById(R.id.editTextMatch)).getText().toString().split(",")) {
                                TimerMatch timerMatch2 = new TimerMatch();
                                timerMatch2.value = value;
                                arrayList.add(timerMatch2);
                            }
                            showFilterDialog(arrayList, 2, getString(R.string.searchrequest_filter));
                        }
                    }
                });
                // The only button, labelled cancel, has no listener and just closes the dialog. A
                // failure to show the dialog is ignored.
                builder.setPositiveButton(R.string.cancel, null);
                AlertDialog create = builder.create();
                try {
                    create.show();
                } catch (Exception e) {
                }
            }
        });
        setupServices();
        setupBouquets();
        setupTimeSpan();
        setupDate();
        isSwipeRefreshEnabled();
        return this.view;
    }

    public List<String> updateDateLabel() {
        return this.errors;
    }

    /**
     * Returns true only when no error was added, and an empty title or empty match text each adds
     * one message. The duplicate check counts stored requests whose title equals the untrimmed
     * title, ignoring case, and subtracts one when editingExisting is false. With one stored
     * match, a new request passes (1-1=0) while an edited one fails (1).
     */
    public boolean updateFilterLabels() {
        this.errors.clear();
        String obj = ((EditText) this.view.findViewById(R.id.editTextTitleToolbar)).getText().toString();
        if (obj == null || obj.trim().length() == 0) {
            this.errors.add(getResourcesSafe().getString(R.string.title).replace(":", "") + " " + getResourcesSafe().getString(R.string.autotimer_consistency_empty));
        }
        String obj2 = ((EditText) this.view.findViewById(R.id.editTextMatch)).getText().toString();
        if (obj2 == null || obj2.trim().length() == 0) {
            this.errors.add(getResourcesSafe().getString(R.string.autotimer_search).replace(":", "") + " " + getResourcesSafe().getString(R.string.autotimer_consistency_empty));
        }
        int i = 0;
        for (SearchRequest searchRequest : EpgManager.getInstance(mainActivity).database.getSearchRequests()) {
            if (searchRequest.title.equalsIgnoreCase(obj)) {
                i++;
            }
        }
        if (!editingExisting) {
            i--;
        }
        if (i > 0) {
            this.errors.add(getResourcesSafe().getString(R.string.sr_alreadyexits));
        }
        return this.errors.size() == 0;
    }

    /**
     * Copies the form back into the static searchRequest, trimming title and match, and returns
     * that same object.
     */
    public SearchRequest updateTimeSpanLabel() {
        searchRequest.enabled = ((Switch) this.view.findViewById(R.id.switchSearchRequestNotification)).isChecked();
        searchRequest.title = ((EditText) this.view.findViewById(R.id.editTextTitleToolbar)).getText().toString().trim();
        searchRequest.match = ((EditText) this.view.findViewById(R.id.editTextMatch)).getText().toString().trim();
        searchRequest.fullText = ((Switch) this.view.findViewById(R.id.switchSearchRequestFulltext)).isChecked();
        return searchRequest;
    }

    /**
     * Returns the shared static request, the same object that updateTimeSpanLabel fills.
     */
    @Override
    public AutoTimer getAutoTimer() {
        return searchRequest;
    }

    @Override
    public void cleanTitle(String str) {
    }

    /**
     * For dialog id 2, the chosen values are rejoined with commas after commas inside each value
     * are stripped, so splitting the match text again yields the same parts. The result goes to
     * the request description and the match field. Example: picks a and b,c become a,bc.
     */
    @Override
    public void onItemsSelected(List<TimerMatch> list, int i) {
        super.onItemsSelected(list, i);
        if (i == 2) {
            StringBuilder stringBuilder = new StringBuilder();
            for (TimerMatch timerMatch : list) {
                if (stringBuilder.toString().length() != 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(timerMatch.getValue().replace(",", ""));
            }
            searchRequest.setDescription(stringBuilder.toString());
            ((EditText) this.view.findViewById(R.id.editTextMatch)).setText(stringBuilder.toString());
        }
    }

    @Override
    public void onServiceSelected(Service2 service2) {
    }

    @Override
    public void onUpdateSkipped() {
    }

    /**
     * Stores two new SearchRequest objects built from request: searchRequest to edit, and
     * originalRequest kept beside it. onCreateView reads searchRequest, so this must run first.
     */
    public static void setSearchRequest(SearchRequest request) {
        searchRequest = new SearchRequest(request);
        originalRequest = new SearchRequest(request);
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.sr_edit);
    }

    @Override
    public boolean isNewTimer() {
        return changed || editingExisting;
    }

    /**
     * For search type 3, a click on the match field opens the filter dialog, and the key listener
     * consumes every key. The text can then change only through the dialog, while for other types
     * keys pass on to normal editing.
     */
    @Override
    public void setupMatchField() {
        super.setupMatchField();
        EditText editText = (EditText) this.view.findViewById(R.id.editTextMatch);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchRequest.type == 3) {
                    List<TimerMatch> arrayList = new ArrayList<TimerMatch>();
                    for (String value : ((EditText) SearchRequestEditFragment.this.view.findViewById(R.id.editTextMatch)).getText().toString().split(",")) {
                        TimerMatch timerMatch2 = new TimerMatch();
                        timerMatch2.value = value;
                        arrayList.add(timerMatch2);
                    }
                    showFilterDialog(arrayList, 2, getString(R.string.searchrequest_filter));
                }
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return searchRequest.type == 3;
            }
        });
    }
}
