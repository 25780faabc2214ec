/*
 * Fills a ListView with timer rows or autotimer rows from a database cursor that is loaded off the
 * UI thread. The constructor and onPositionChanged each start a LoadTimersTask, whose
 * doInBackground calls loadCursor to pick a query by conflict filter, search text or tab kind.
 * onPostExecute records every row's start and end strings and hands the cursor to changeCursor.
 * bindView then renders each row, using those recorded times for day headers and overlap markers.
 * It also wires the click listeners from this package, which call back into the adapter's
 * selection methods and the owning TimerFragment.
 */
package de.zenrotec.dreamepg.timer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.search.EventSearchAdapter;
import de.zenrotec.dreamepg.search.SearchPager;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerUpdateAction;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TimerListAdapter extends BaseCursorAdapter implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Search sort kind, static so every adapter instance shares it. It is set by
     * onPositionSelected and read only by the search branch of loadCursor; for example, 3 sorts by
     * title descending, then start.
     */
    private static int searchSortOrder = 0;
	/**
	 * When true, bindView builds AutoTimer rows instead of timer events.
	 */
	private final boolean autoTimerMode;
    /**
     * When set, the list shows timers that conflict with this event. Rows then get no click
     * listeners or picon actions, and the detail button disables the timer.
     */
    private EpgEvent filterEvent;
    private int disabledTextColor, titleColor;
    /**
     * Passed to the search query. False gives a prefix match (title LIKE "news%"); true gives a
     * contains match (LIKE "%news%").
     */
    private boolean titlePrefixOnly;
    private boolean hideActions = false;
    /**
     * Captured at construction and used as the reference time for row progress bars. The running
     * check uses the current time instead.
     */
    private final Date now;

    /**
     * Start and end strings of every loaded row, indexed by cursor position and filled in
     * onPostExecute, so bindView can compare a row with the one before it.
     */
    final List<String> startTimes = new ArrayList<String>();
    final List<String> endTimes = new ArrayList<String>();

    public TimerListAdapter(Context context, int layout, String[] from, int[] to, Activity activity, DreamFragment fragment,
	    ListView listView, String searchText, TextView emptyView, boolean autoTimerMode, EpgEvent filterEvent,
	    boolean titlePrefixOnly, boolean hideActions, String key, int sortOrder) {
	super(context, layout, from, to, activity, fragment, listView);
	this.sortOrder = sortOrder;
	this.listKey = key;
	this.searchText = searchText;
	this.emptyView = emptyView;
	this.autoTimerMode = autoTimerMode;
	// The ListView id doubles as the list kind and is compared with TimerPagerAdapter tab
	// positions throughout.
	this.listKind = listView.getId();
	this.filterEvent = filterEvent;
	this.titlePrefixOnly = titlePrefixOnly;
	this.hideActions = hideActions;
	this.context = context;

	// Theme colours are resolved once here and reused for enabled and disabled autotimer titles.
	titleColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title);
	disabledTextColor = EpgManager.getInstance(context).getThemeColorById(R.attr.color_text_title_disabled);

	// Load timers async
	now = new Date();
	// Rows appear only after onPostExecute hands the loaded cursor to changeCursor.
	loadTask = new LoadTimersTask(this, context, listView.getId(), searchText, autoTimerMode, filterEvent, titlePrefixOnly, sortOrder);
	loadTask.execute();
    }

    /**
     * Binds one row in one of two ways. The autotimer branch builds an AutoTimer from the cursor
     * and returns early. Every other list binds a timer event with day header, overlap marker,
     * time text, buttons, progress bar and description.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

	super.bindView(view, context, cursor);
	if (autoTimerMode) {
	    TimerItemHolder holder;
	    // The first bind of a view caches its child views and the column indices in a holder
	    // stored as the view tag; later binds of a recycled view reuse those indices.
	    if (view.getTag() == null) {
		// Cache views and column indices in a holder
		holder = new TimerItemHolder();
		if (view != null) {
		    holder.titleRow = (TableRow) view.findViewById(R.id.tableRowTitleTop);
		    holder.titleTop = (TextView) view.findViewById(R.id.textViewTitleTop);
		    holder.title = (TextView) view.findViewById(R.id.eventNameLabel);
		    holder.time = (TextView) view.findViewById(R.id.eventTimeLabel);
		    holder.logo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
		    holder.logoStatus = (ImageButton) view.findViewById(R.id.imageButtonStatus);
		    holder.logoTimer = (ImageButton) view.findViewById(R.id.imageButtonTimerLink);
		    holder.placeHolderView = view.findViewById(R.id.placeHolderView);
		    holder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
		}
		holder.detailButton = (ImageButton) view.findViewById(R.id.imageButtonDetail);
		holder.aid = cursor.getColumnIndexOrThrow("aid");
		holder.titleColumn = cursor.getColumnIndexOrThrow("title");
		holder.match = cursor.getColumnIndexOrThrow("match");
		holder.enabled = cursor.getColumnIndexOrThrow("enabled");
		holder.after = cursor.getColumnIndexOrThrow("after");
		holder.afterevent = cursor.getColumnIndexOrThrow("afterevent");
		holder.before = cursor.getColumnIndexOrThrow("before");
		holder.counter = cursor.getColumnIndexOrThrow("counter");
		holder.counterformat = cursor.getColumnIndexOrThrow("counterformat");
		holder.encoding = cursor.getColumnIndexOrThrow("encoding");
		holder.timerfrom = cursor.getColumnIndexOrThrow("timerfrom");
		holder.lastactivation = cursor.getColumnIndexOrThrow("lastactivation");
		holder.lastbegin = cursor.getColumnIndexOrThrow("lastbegin");
		holder.left = cursor.getColumnIndexOrThrow("left");
		holder.location = cursor.getColumnIndexOrThrow("location");
		holder.maxduration = cursor.getColumnIndexOrThrow("maxduration");
		holder.offset = cursor.getColumnIndexOrThrow("offset");
		holder.overridealtern = cursor.getColumnIndexOrThrow("overridealtern");
		holder.searchcase = cursor.getColumnIndexOrThrow("searchcase");
		holder.searchtype = cursor.getColumnIndexOrThrow("searchtype");
		holder.series = cursor.getColumnIndexOrThrow("series");
		holder.timerto = cursor.getColumnIndexOrThrow("timerto");
		holder.vps = cursor.getColumnIndexOrThrow("vps");
		holder.searchduplicatedesc = cursor.getColumnIndexOrThrow("searchduplicatedesc");
		holder.avoidduplicate = cursor.getColumnIndexOrThrow("avoidduplicate");
		holder.justplay = cursor.getColumnIndexOrThrow("justplay");
		holder.endtime = cursor.getColumnIndexOrThrow("endtime");
		holder.servicerefs = cursor.getColumnIndexOrThrow("servicerefs");
		holder.bouquets = cursor.getColumnIndexOrThrow("bouquets");
		holder.exclude = cursor.getColumnIndexOrThrow("exclude");
		holder.include = cursor.getColumnIndexOrThrow("include");
		holder.link = cursor.getColumnIndexOrThrow("link");
		holder.tags = cursor.getColumnIndexOrThrow("tags");
		view.setTag(holder);
	    } else
		holder = (TimerItemHolder) view.getTag();

	    // A fresh AutoTimer is built on every bind from the columns as mapped here. The listeners
	    // below capture it, so clicks act on the row's current data.
	    AutoTimer item = new AutoTimer();

	    item.label = cursor.getString(holder.aid);
	    item.setName(cursor.getString(holder.titleColumn));
	    item.setDescription(cursor.getString(holder.match));
	    item.setEnabledFromInt(nullToZero(cursor.getInt(holder.enabled)));
	    item.setStartTime(cursor.getString(holder.after));
	    item.setServiceName(cursor.getString(holder.afterevent));
	    item.setEndTime(cursor.getString(holder.before));
	    item.setDurationLimit(cursor.getString(holder.counter));
	    item.folder = cursor.getString(holder.counterformat);
	    item.encoding = cursor.getString(holder.encoding);
	    item.setCategory(cursor.getString(holder.timerfrom));
	    item.tags = cursor.getString(holder.lastactivation);
	    item.setExtraText(cursor.getString(holder.lastbegin));
	    item.location = cursor.getString(holder.left);
	    item.serviceRef = cursor.getString(holder.location);
	    item.offset = nullToZero(cursor.getInt(holder.maxduration));
	    item.setNameSpec(cursor.getString(holder.offset));
	    item.setActionFromText(cursor.getString(holder.overridealtern));
	    item.caseMode = cursor.getString(holder.searchcase);
	    item.searchType = cursor.getString(holder.searchtype);
	    item.forceNew = nullToZero(cursor.getInt(holder.series)) == 1;
	    item.setDayFilter(cursor.getString(holder.timerto));
	    item.setSkipRunningFromText(cursor.getString(holder.vps));
	    item.priority = nullToZero(cursor.getInt(holder.searchduplicatedesc));
	    item.matchMode = nullToZero(cursor.getInt(holder.avoidduplicate));
	    item.active = nullToZero(cursor.getInt(holder.justplay)) == 1;
	    item.version = nullToZero(cursor.getInt(holder.endtime));
	    item.setIncludeWords(cursor.getString(holder.servicerefs));
	    item.setExcludeWords(cursor.getString(holder.bouquets));
	    item.setIncludeMatches(cursor.getString(holder.exclude));
	    item.setExcludeMatches(cursor.getString(holder.include));
	    // This value, read from the link column, decides below whether the timer-link button is
	    // shown.
	    item.sortOrder = cursor.getInt(holder.link);
	    item.summary = cursor.getString(holder.tags);

	    holder.title.setText(item.getName());
	    // The enabled state picks both the title colour and the status icon.
	    if (item.isEnabled()) {
		holder.title.setTextColor(titleColor);
		holder.logoStatus.setImageDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.icon_autotimer_enabled));
	    } else {
		holder.title.setTextColor(disabledTextColor);
		holder.logoStatus.setImageDrawable(EpgManager.getInstance(activity).getThemeDrawable(R.attr.icon_autotimer_disabled));
	    }

	    holder.time.setText(activity.getResources().getString(R.string.autotimer_search) + item.getDescription());

	    ImageButton detailButton = holder.detailButton;
	    if (detailButton != null) {
		// Listeners are recreated on every bind because a recycled view may now show a different
		// item.
		detailButton.setOnClickListener(new ButtonClickListener(this, item, view));
		detailButton.setVisibility(View.VISIBLE);
	    }

	    view.setOnClickListener(new ItemClickListener(this, item));
	    view.setOnLongClickListener(new ItemLongClickListener(this, item));

	    // A positive value shows the link button and hides the placeholder; zero or a negative
	    // value does the reverse.
	    if (item.sortOrder > 0) {
		holder.logoTimer.setVisibility(View.VISIBLE);
		holder.placeHolderView.setVisibility(View.GONE);
		holder.logoTimer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// The opened page name "Autotimer:<name>" is the search text whose prefix makes
			// loadCursor list the timers created by that autotimer. Both search pager tabs are
			// reset to 0 before it opens.
			clearSelection();
			if (fragment != null && activity != null) {

			    SearchPager.setCurrentTab(0);
			    SearchPager.setForcedTab(0);
			    ((MainActivity) activity).openPage("Autotimer:" + item.getName(), 0);
			}
		    }
		});
	    } else {
		holder.logoTimer.setVisibility(View.GONE);
		holder.placeHolderView.setVisibility(View.VISIBLE);
	    }

	    updateBackground(view, item);
	    // Ends the autotimer branch, so the timer-event code below never runs on an autotimer row.
	    return;
	}

	// holderFor is inherited; the holder it returns is the TimerEventHolder that createViewHolder
	// builds.
	TimerEventHolder holder = (TimerEventHolder) holderFor(view, cursor);
	EpgEvent event = createEvent(cursor, holder);

	// Rows are starred and made clickable only outside conflict mode.
	if (filterEvent == null) {
	    event.starred = true;
	    setClickListeners(view, event);
	}

	updateBackground(view, event);

	// Show date
	boolean now = false;
	applyBackground(holder.leftLayout);
	holder.name.setText(nullToEmpty(cursor.getString(holder.titleColumn)));
	try {
	    Date start = parseDate(cursor.getString(holder.startColumn));
	    Date end = parseDate(cursor.getString(holder.endColumn));

	    // The previous row's times come from startTimes and endTimes, not the cursor, so the
	    // cursor is never moved. For the first row, or before onPostExecute has filled the lists,
	    // both stay null.
	    Date lastDate = null;
	    Date lastDateEnd = null;
	    if (cursor.getPosition() > 0 && startTimes.size() > cursor.getPosition() - 1) {
		lastDate = parseDate(startTimes.get(cursor.getPosition() - 1));
		lastDateEnd = parseDate(endTimes.get(cursor.getPosition() - 1));
	    }

	    if (holder.categoryRow != null) {
		// A date header shows when the list kind is positive and either there is no previous start
		// or it has a different day of month (Date.getDate). For example, a previous start on the
		// 3rd and this one on the 4th shows a header. The separators appear only above headers
		// that are not at position 0.
		if (listKind > 0 && (lastDate == null || lastDate.getDate() != start.getDate())) {
		    holder.categoryRow.setVisibility(View.VISIBLE);

		    // Custom colours apply only when a non-zero background colour is set; the text colour
		    // also needs its own non-zero value.
		    if (getBackgroundColor() != 0) {
			holder.categoryRow.setBackgroundColor(getBackgroundColor());
			if (getTextColor() != 0)
			    holder.categoryTitle.setTextColor(getTextColor());
		    }
		    holder.categoryTitle.setText(EpgManager.getInstance(context).formatDate(start, true, true, false, false, false));
		    if (cursor.getPosition() > 0) {
			holder.daySeparator.setVisibility(View.VISIBLE);
			holder.daySeparator2.setVisibility(View.VISIBLE);
		    } else {
			holder.daySeparator.setVisibility(View.GONE);
			holder.daySeparator2.setVisibility(View.GONE);
		    }
		} else {
		    holder.daySeparator.setVisibility(View.GONE);
		    holder.daySeparator2.setVisibility(View.GONE);
		    holder.categoryRow.setVisibility(View.GONE);
		}
	    }

	    // The overlap marker needs the check_timeroverlap preference (off by default), a previous
	    // row and a positive list kind. For example, a timer starting at 20:00 right after one
	    // ending at 20:15 is marked.
	    if (holder.linkedTimerDivider != null) {
		// Mark a timer that starts before the previous one ends
		if (PreferenceProfiles.getInstance().getBoolean("check_timeroverlap", false) && lastDateEnd != null && listKind > 0
			&& start.getTime() < lastDateEnd.getTime()) {
		    holder.linkedTimerDivider.setVisibility(View.VISIBLE);
		} else {
		    holder.linkedTimerDivider.setVisibility(View.GONE);
		}
	    }

	    String vpsText = "";
	    // A copied event gets a VPS suffix on its time text.
	    if (event.isCopied())
		vpsText = " VPS";

	    // The time text joins the formatted date, the start and end times, the oclock string and
	    // the optional suffix.
	    String ts = EpgManager.getInstance(context).formatDate(start, false) + " " + EpgDatabase.getLocalTimeFormat().format(start) + " - "
		    + EpgDatabase.getLocalTimeFormat().format(end) + " " + context.getString(R.string.oclock) + vpsText;
	    holder.time.setText(ts);

	    Date curDate = new Date();

	    // Running means started before now and ending after now; this flag forces the timer button
	    // to show.
	    if (start.getTime() < curDate.getTime() && end.getTime() > curDate.getTime()) {
		now = true;
	    }

	} catch (ParseException e) {
	    // An unparsable start or end replaces the time text and skips the header and overlap
	    // handling for this row.
	    holder.time.setText(R.string.unknown);
	}

	// Show movies
	Integer movie = cursor.getInt(holder.movieColumn);
	if (showMovie && movie != null && movie == 1) {
	}

	boolean timerShown = false;

	if (holder.timerButton != null) {
	    // Determine show timer button
	    TimerEntry entry = EpgManager.getInstance(context).findTimerFor(event);
	    // The timer button shows for a running row, for a timer entry with status 1 or in error,
	    // or whenever the search text is non-empty. Otherwise it is hidden and counts as not
	    // shown.
	    if (now || entry != null && entry.status == 1 || entry != null && entry.isError()) {
		timerShown = bindTimerButton(holder.timerButton, event);
	    } else {
		if (searchText != null && searchText.length() > 0) {
		    timerShown = bindTimerButton(holder.timerButton, event);
		} else {
		    holder.timerButton.setVisibility(View.GONE);
		}
	    }
	}

	String serviceRef = cursor.getString(holder.serviceRefColumn);
	String serviceName = cursor.getString(holder.serviceNameColumn);
	ImageButton logoTimer = holder.logo;
	Button logoStatus = holder.logoButton;

	// Picon actions are enabled only outside conflict mode and when actions are not hidden.
	bindPicon(serviceRef, serviceName, logoTimer, logoStatus, filterEvent == null && !hideActions);

	boolean movieShown = bindMovieButton(holder.movieButton, showMovie && movie != null && movie == 1, event);

	// The placeholder fills the gap only when neither the timer button nor the movie button is
	// visible.
	if (holder.placeHolderView != null) {
	    if (timerShown || movieShown)
		holder.placeHolderView.setVisibility(View.GONE);
	    else
		holder.placeHolderView.setVisibility(View.VISIBLE);
	}

	boolean updateProgress = false;
	if (holder.progress != null) {
	    try {
		// The progress bar shows only alongside the timer button and for non-live events. Its max
		// is the duration column parsed as an integer, and its value is minutesBetween the start
		// and the time captured at construction.
		if (timerShown && !event.isLive()) {
		    String durStr = cursor.getString(holder.durationColumn);
		    holder.progress.setMax(Integer.parseInt(durStr));
		    Date start = parseDate(cursor.getString(holder.startColumn));

		    holder.progress.setProgress(minutesBetween(start, this.now));
		    holder.progress.setVisibility(View.VISIBLE);
		    updateProgress = true;
		}
	    } catch (Exception e) {
		// Ignore
	    }

	    // Any failure, such as a non-numeric duration or an unparsable start, leaves the bar
	    // hidden.
	    if (!updateProgress)
		holder.progress.setVisibility(View.GONE);
	}

	// In conflict mode the detail button disables the timer. It sets the recording flag to "1" and
	// queues a TimerUpdateAction whose name carries a random UUID, so each request gets its own
	// name.
	if (filterEvent != null && holder.detailButton != null) {
	    holder.detailButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    event.recordingFlag = "1";
		    TaskManager.getInstance(activity)
			    .addTask(new TimerUpdateAction("Disable timer " + UUID.randomUUID().toString(), Task.TaskPriority.NORMAL_BEFORE, event, event, true, false));
		}
	    });
	    holder.detailButton.setVisibility(View.VISIBLE);
	}

	// The short and extended descriptions are joined by EpgManager.joinTrimmed; a null or empty
	// result falls back to the no-description string.
	String desc = EpgManager.joinTrimmed(cursor.getString(holder.descriptionColumn), cursor.getString(holder.descriptionExtendedColumn), 200);
	if (desc == null || desc.length() == 0)
	    desc = activity.getResources().getString(R.string.timer_no_desc);

	holder.description.setText(desc);
    }

    /**
     * Caches the child views and the timer column indices. Because getColumnIndexOrThrow is used,
     * a cursor missing any of these columns fails here rather than during binding.
     */
    @Override
    public Marked createViewHolder(Cursor cursor, View view) {
	TimerEventHolder holder = new TimerEventHolder();
	if (view != null) {
	    holder.categoryRow = (TableRow) view.findViewById(R.id.tableRowCategory);
	    holder.categoryTitle = (TextView) view.findViewById(R.id.textViewTitleCategory);
	    holder.name = (TextView) view.findViewById(R.id.eventNameLabel);
	    holder.time = (TextView) view.findViewById(R.id.eventTimeLabel);
	    holder.description = (TextView) view.findViewById(R.id.eventAfterlabel);
	    holder.logo = (ImageButton) view.findViewById(R.id.imageButtonLogo);
	    holder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
	    holder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
	    holder.detailButton = (ImageButton) view.findViewById(R.id.imageButtonDetail);
	    holder.movieButton = (ImageButton) view.findViewById(R.id.imageButtonMovie);
	    holder.linkedTimerDivider = (TableRow) view.findViewById(R.id.tableRowDividerLinkedTimer);
	    holder.leftLayout = (LinearLayout) view.findViewById(R.id.layoutLeft);
	    holder.progress = (ProgressBar) view.findViewById(R.id.progressBarEvent);
	    holder.placeHolderView = view.findViewById(R.id.placeHolderView);
	    holder.daySeparator = view.findViewById(R.id.dayseparator);
	    holder.daySeparator2 = view.findViewById(R.id.dayseparator2);
	}
	holder.idColumn = cursor.getColumnIndexOrThrow("_id");
	holder.titleColumn = cursor.getColumnIndexOrThrow("title");
	holder.startColumn = cursor.getColumnIndexOrThrow("start");
	holder.endColumn = cursor.getColumnIndexOrThrow("end");
	holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
	holder.durationColumn = cursor.getColumnIndexOrThrow("duration");
	holder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
	holder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
	holder.descriptionExtendedColumn = cursor.getColumnIndexOrThrow("description_extended");
	holder.locationColumn = cursor.getColumnIndexOrThrow("location");
	holder.tagsColumn = cursor.getColumnIndexOrThrow("tags");
	holder.eitColumn = cursor.getColumnIndexOrThrow("eit");
	holder.justPlayColumn = cursor.getColumnIndexOrThrow("justplay");
	holder.alwaysZapColumn = cursor.getColumnIndexOrThrow("alwayszap");
	holder.afterEventColumn = cursor.getColumnIndexOrThrow("afterevent");
	holder.repeatedColumn = cursor.getColumnIndexOrThrow("repeated");
	holder.disabledColumn = cursor.getColumnIndexOrThrow("disabled");
	holder.stateColumn = cursor.getColumnIndexOrThrow("state");
	holder.movieColumn = cursor.getColumnIndexOrThrow("movie");
	holder.vpsColumn = cursor.getColumnIndexOrThrow("vps");
	return holder;
    }

    /**
     * Maps one timer row onto an EpgEvent, pairing columns with fields as the assignments below
     * show; the _id column goes into the priority.
     */
    @Override
    public EpgEvent createEvent(Cursor cursor, Marked viewHolder) {
	EpgEvent event = new EpgEvent();
	TimerEventHolder holder = (TimerEventHolder) viewHolder;
	event.setPriority(cursor.getInt(holder.idColumn));
	event.setName(cursor.getString(holder.titleColumn));
	event.setShortText(cursor.getString(holder.descriptionColumn));
	event.setLongText(cursor.getString(holder.descriptionExtendedColumn));
	event.linked = null;
	event.setServiceName(cursor.getString(holder.serviceNameColumn));
	event.setServiceRef(cursor.getString(holder.serviceRefColumn));
	// A start that fails to parse is left unset instead of failing the whole row.
	try {
	    event.setStartTime(parseDate(cursor.getString(holder.startColumn)));
	} catch (ParseException e) {
	    // Start stays unset
	}
	event.setDurationMinutes(cursor.getString(holder.durationColumn));
	event.setPath(cursor.getString(holder.locationColumn));
	event.summary = cursor.getString(holder.tagsColumn);
	event.eventId = cursor.getString(holder.eitColumn);
	event.flags = cursor.getString(holder.eitColumn);
	event.liveFlag = cursor.getString(holder.justPlayColumn);
	event.ownerId = cursor.getString(holder.alwaysZapColumn);
	event.recordType = cursor.getString(holder.afterEventColumn);
	event.sequence = cursor.getString(holder.repeatedColumn);
	event.recordingFlag = cursor.getString(holder.disabledColumn);
	// copied is true only when the vps column holds exactly "1"; null or any other value gives
	// false.
	event.copied = "1".equals(cursor.getString(holder.vpsColumn));
	return event;
    }

    @Override
    public int getMenuResId() {
	// The autotimer menu is used only on the autotimer tab while the check_autotimer preference,
	// which defaults to true, is on.
	if (this.listKind == TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.AUTOTIMERS) && PreferenceProfiles.getInstance().getBoolean("check_autotimer", true))
	    return R.menu.menu_actionbar_autotimer;

	return R.menu.menu_actionbar_timer;
    }

    @Override
    public void onRefresh() {
	onPositionChanged(0);
    }

    /**
     * Runs loadCursor off the UI thread and applies the result on it. The cursor travels in the
     * result field, not through the return value, which is always null.
     */
    static final class LoadTimersTask extends AsyncTask<Object, Void, Object> {
	private Cursor result;
	private final Context context;
	private final TimerListAdapter adapter;
	private final int listKind;
	private final boolean exactMatch;
	private final String searchText;
	private EpgEvent event;
	private boolean exactMatchFlag;
	private final int sortKind;

	LoadTimersTask(TimerListAdapter adapter, Context context, int listKind, String searchText, boolean exactMatch, EpgEvent event, boolean exactMatchFlag,
		int sortKind) {
	    this.listKind = listKind;
	    this.context = context;
	    this.adapter = adapter;
	    this.exactMatch = exactMatch;
	    this.searchText = searchText;
	    this.event = event;
	    this.exactMatchFlag = exactMatchFlag;
	    this.sortKind = sortKind;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Object loadBasedOnListKind) {
	    TimerListAdapter adapter = this.adapter;
	    Cursor result = this.result;
	    // loadTask is cleared once the load completes.
	    adapter.loadTask = null;

	    // Row times are recorded for every list except the autotimer tab while check_autotimer is
	    // on.
	    if (adapter.listKind != TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.AUTOTIMERS) || !PreferenceProfiles.getInstance().getBoolean("check_autotimer", true)) {
		// Load separator positions
		if (result != null) {
		    adapter.startTimes.clear();
		    adapter.endTimes.clear();
		    int rowStartIndex = result.getColumnIndexOrThrow("start");
		    int rowEndIndex = result.getColumnIndexOrThrow("end");
		    // After this walk both lists hold one entry per row in cursor order, and the cursor
		    // sits after its last row when changeCursor receives it.
		    result.moveToFirst();
		    while (!result.isAfterLast()) {
			adapter.startTimes.add(result.getString(rowStartIndex));
			adapter.endTimes.add(result.getString(rowEndIndex));
			result.moveToNext();
		    }
		}
	    }

	    adapter.changeCursor(result);
	    if (adapter.fragment != null) {
		// A saved scroll position of 0 or more is restored, and the fragment then re-evaluates
		// whether refresh is enabled.
		int pos = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);
		if (pos >= 0) {
		    adapter.listView.setSelectionFromTop(pos, 0);
		    adapter.fragment.updateRefreshEnabled(adapter.listView);
		}
	    }
	    if (adapter.emptyView != null) {
		// Any non-null search text, even an empty one, gives the search message. Otherwise the tab
		// and preference choose between the autotimer message and the timer message.
		if (result == null || result.getCount() == 0) {
		    if (adapter.searchText != null) {
			adapter.emptyView.setText(adapter.activity.getString(R.string.no_timer_search));
		    } else if (adapter.listKind == TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.AUTOTIMERS)
			    && PreferenceProfiles.getInstance().getBoolean("check_autotimer", true)) {
			adapter.emptyView.setText(adapter.activity.getString(R.string.no_autotimer_empty));
		    } else
			adapter.emptyView.setText(adapter.activity.getString(R.string.no_timer_empty));
		}
	    }
	}

	@Override
	protected Object doInBackground(Object... arg0) {
	    // Only the cursor is produced in the background; all view work waits for onPostExecute.
	    result = adapter.loadCursor();
	    return null;
	}
    }

    /**
     * Saves the scroll position under listKey and starts a fresh LoadTimersTask. The query itself
     * comes from loadCursor, which reads the adapter's own fields.
     */
    @Override
    public void onPositionChanged(int listKind) {
	if (fragment != null)
	    DreamFragment.savePosition(listView, listKey);

	// Load timers async
	loadTask = new LoadTimersTask(this, context, listKind, searchText, autoTimerMode, filterEvent, titlePrefixOnly, sortOrder);
	loadTask.execute();
    }

    /**
     * Changes the static search sort kind for all adapters; the new order takes effect on the next
     * load.
     */
    @Override
    public void onPositionSelected(int sortKind) {
	TimerListAdapter.searchSortOrder = sortKind;
    }

    /**
     * Chooses the query in a fixed order: conflict filter first, then search text, then the tab
     * matching listKind. Every branch except conflicts notifies listeners with a count key, and
     * every branch except autotimers preloads picons from the serviceref column. Any exception is
     * logged, and whatever cursor was obtained so far, possibly null, is returned.
     */
    @Override
    public Cursor loadCursor() {
	Cursor result = null;
	Context context = this.context;

	try {
	    // Timers are updated through EpgManager before the conflict query reads them.
	    if (filterEvent != null) {
		// Load conflicting timers
		EpgManager.getInstance(context).updateTimers(false, false);
		result = EpgManager.getInstance(context).database.findConflictingTimers(filterEvent);
		List<String> picons = EpgManager.getInstance(context).readColumns(result, "serviceref", null);
		EpgManager.getInstance(context).loadPiconList(picons);
		return result;
	    }
	    // Search
	    else if (searchText != null) {
		EpgDatabase database = EpgManager.getInstance(context).database;
		boolean fullText = EventSearchAdapter.isFullText();
		boolean groupByTitle = EventSearchAdapter.titleGrouping;
		int sortKind = searchSortOrder;
		// Both search forms keep only enabled timers whose end, compared as a formatted date-time
		// string, lies after now.
		String nowText = EpgDatabase.dateTimeFormat.format(new Date());
		String text = EpgDatabase.escapeQuotes((Object) searchText);
		StringBuilder where = new StringBuilder();
		// A text like "Autotimer:Movies" lists the timers whose autotimer column equals "Movies";
		// this is the page the autotimer link button opens.
		if (text != null && text.startsWith("Autotimer:")) {
		    // Timers created by one autotimer
		    where.append("disabled = 0 ");
		    where.append(" AND end > \"" + nowText + "\" ");
		    where.append(" AND autotimer=\"" + text.replace("Autotimer:", "") + "\" ");
		} else {
		    String containsLike = " LIKE \"%" + text + "%\"";
		    // With full-text search the description fields are matched with the contains pattern
		    // as well, all inside one parenthesised OR group together with the title.
		    String titleLike = !titlePrefixOnly ? " LIKE \"" + text + "%\"" : containsLike;
		    where.append("disabled = 0 ");
		    where.append(" AND end > \"" + nowText + "\" ");
		    where.append(" AND (title" + titleLike + " ");
		    if (fullText) {
			where.append(" OR ");
			where.append("description");
			where.append(" LIKE \"%");
			where.append(text);
			where.append("%\" OR ");
			where.append("description_extended");
			where.append(" LIKE \"%");
			where.append(text);
			where.append("%\" ");
		    }
		    where.append(")");
		}
		// Search sort kinds map as follows: 0 or unknown to start; 1 to start descending; 2 and 3
		// to title ascending and descending, then start; 4 and 5 to service name ascending and
		// descending, then start.
		String orderBy = "start";
		if (sortKind == 1)
		    orderBy = "start DESC";
		else if (sortKind == 2)
		    orderBy = "title,start";
		else if (sortKind == 3)
		    orderBy = "title DESC,start";
		else if (sortKind == 4)
		    orderBy = "servicename,start";
		else if (sortKind == 5)
		    orderBy = "servicename DESC,start";
		// Title grouping collapses rows that share a title into one.
		String groupBy = groupByTitle ? "title" : null;
		result = database.database.query("timer", null, where.toString(), null, groupBy, null, orderBy);
		EpgManager.getInstance(context).notifyListeners("TIMER_COUNT_SEARCH", result.getCount());
		List<String> picons = EpgManager.getInstance(context).readColumns(result, "serviceref", null);
		EpgManager.getInstance(context).loadPiconList(picons);
		return result;
	    }
	    // Finished tab: enabled timers whose end is before now, grouped by title and start, newest
	    // first. Without another profile (id 0) only rows with a null pid match; otherwise only
	    // rows with that pid.
	    if (listKind == TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.FINISHED)) // Finished timers only
	    {
		EpgDatabase database = EpgManager.getInstance(context).database;
		String where = "disabled = 0  AND end < \"" + EpgDatabase.dateTimeFormat.format(new Date()) + "\"";
		where = PreferenceProfiles.getInstance(database.context).getOtherProfileId() == 0 ? where + " AND pid IS NULL"
			: where + " AND pid = " + PreferenceProfiles.getInstance(database.context).getOtherProfileId();
		result = database.database.query("timer", null, where, null, "title,start", null, "start DESC");
		EpgManager.getInstance(context).notifyListeners("TIMER_COUNT_FINISHED", result.getCount());
		List<String> picons = EpgManager.getInstance(context).readColumns(result, "serviceref", null);
		EpgManager.getInstance(context).loadPiconList(picons);
	    } else if (listKind == TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.TIMERS)) // Timers only
	    {
		// The timers tab leaves its query and sorting to the database, passing the instance
		// sortOrder.
		result = EpgManager.getInstance(context).database.getTimersCursor(sortOrder);
		EpgManager.getInstance(context).notifyListeners("TIMER_COUNT_TIMER", result.getCount());
		List<String> picons = EpgManager.getInstance(context).readColumns(result, "serviceref", null);
		EpgManager.getInstance(context).loadPiconList(picons);
	    } else if (listKind == TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.DISABLED)) // Disabled timers only
	    {
		// Disabled tab: timers with disabled = 1 that end in the future, filtered by profile as on
		// the finished tab. sortOrder maps like the search kinds but breaks ties by title; for
		// example, 5 gives servicename,title DESC.
		EpgDatabase database = EpgManager.getInstance(context).database;
		int sortOrderId = this.sortOrder;
		String sortOrder = "start";
		if (sortOrderId == 1)
		    sortOrder = "start DESC";
		else if (sortOrderId == 2)
		    sortOrder = "title";
		else if (sortOrderId == 3)
		    sortOrder = "title DESC";
		else if (sortOrderId == 4)
		    sortOrder = "servicename,title";
		else if (sortOrderId == 5)
		    sortOrder = "servicename,title DESC";

		String where = "disabled = 1  AND end > \"" + EpgDatabase.dateTimeFormat.format(new Date()) + "\"";
		if (PreferenceProfiles.getInstance(database.context).getOtherProfileId() != 0)
		    where = where + " AND pid = " + PreferenceProfiles.getInstance(database.context).getOtherProfileId();
		else
		    where = where + " AND pid IS NULL";
		result = database.database.query("timer", null, where, null, null, null, sortOrder);
		EpgManager.getInstance(context).notifyListeners("TIMER_COUNT_DISABLED", result.getCount());
		List<String> picons = EpgManager.getInstance(context).readColumns(result, "serviceref", null);
		EpgManager.getInstance(context).loadPiconList(picons);
	    } else if (listKind == TimerPagerAdapter.getTabPosition(TimerPagerAdapter.TabType.AUTOTIMERS)) // Autotimers
	    {
		// Autotimers come straight from the database with no picon preload.
		result = EpgManager.getInstance(context).database.getAutotimersCursor();
		EpgManager.getInstance(context).notifyListeners("TIMER_COUNT_AUTOTIMER", result.getCount());
	    }

	} catch (Exception e1) {
	    // Errors are logged and swallowed, so the caller may receive null, and onPostExecute then
	    // shows the empty text.
	    EpgManager.logError("Error in timer", e1);
	}

	return result;
    }

    /**
     * Null means no search. Any non-null value, even an empty one, puts loadCursor in search mode
     * and selects the search empty message.
     */
    String searchText = null;

    final TextView emptyView;
    /**
     * Set to the ListView id in the constructor and compared with TimerPagerAdapter tab positions.
     */
    final int listKind;
    /**
     * Sort kind for the timers and disabled tabs; search uses the static searchSortOrder instead.
     */
    int sortOrder;

    @Override
    public String getPrevLabel() {
	return context.getString(R.string.prev_event_timer);
    }

    @Override
    public String getNextLabel() {
	return context.getString(R.string.next_event_timer);
    }

    @Override
    public boolean isSelectionEnabled() {
	// Rows of every list kind can be selected.
	return true;
    }

    /**
     * Read by loadCursor on the background thread for every EpgManager lookup.
     */
    private final Context context;
}
