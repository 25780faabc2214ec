/*
 * Runs an event search against the local EPG database and shows the hits as list rows. The
 * constructor starts an EventSearchTask. Its background step calls loadCursor, which builds a SQL
 * query from the search text, the reference event and static filter flags. Its UI-thread step
 * swaps in the cursor, restores the saved scroll position, records the search in the history table
 * and fills the empty view. createViewHolder resolves column indices, createEvent turns a row into
 * an EpgEvent, and bindView fills labels and buttons from both.
 */
package de.zenrotec.dreamepg.search;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class EventSearchAdapter extends BaseCursorAdapter {
    /**
     * titleGrouping, descriptionFilter, fullText and showAll are static, so every instance shares
     * them. loadCursor reads them on each run and drops them for adapters built with
     * ignoreFilters. The static sortOrder applies in every case.
     */
    private static boolean descriptionFilter = false;
    private static boolean fullText = false;
    private static boolean loadedOnce = false;
    private static int sortOrder = 0;
    public static boolean titleGrouping = false;
    public static boolean showAll = false;
    final TextView emptyView;
    final String searchText;
    /**
     * When true, a finished load is not written to the search history. An empty result then shows
     * the no-repeats text instead of revealing the create-search buttons.
     */
    boolean repeatSearch;
    final View headerView;
    private final SearchPager callback;
    private final Context context;
    private final boolean exactMatch;
    private final boolean ignoreFilters;
    private final boolean selectable;
    private final boolean showLogo;
    private final EpgEvent referenceEvent;

    /**
     * Loads the cursor off the UI thread and applies it to the adapter afterwards. The query
     * itself is built by adapter.loadCursor from the adapter's fields and the static flags.
     */
    static final class EventSearchTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final SearchPager callback;
        private final EventSearchAdapter adapter;

        private final String searchText;
        private final EpgEvent referenceEvent;
        private final boolean exactMatch;
        private final boolean ignoreFilters;
        /**
         * Written in doInBackground and read in onPostExecute. It stays null unless mode is 1 and
         * the database is open.
         */
        private Cursor result;
        private final int mode;
        private int sortOrder;

        EventSearchTask(EventSearchAdapter adapter, Context context, int mode, String searchText,
                        EpgEvent referenceEvent, boolean exactMatch, boolean ignoreFilters, int sortOrder,
                        SearchPager callback) {
            this.mode = mode;
            this.context = context;
            this.callback = callback;
            this.adapter = adapter;

            this.searchText = searchText;
            this.referenceEvent = referenceEvent;
            this.exactMatch = exactMatch;
            this.ignoreFilters = ignoreFilters;
            this.sortOrder = sortOrder;
        }

        @Override
        protected final Void doInBackground(final Void... params) {
            return doInBackgroundInternal();
        }

        private Void doInBackgroundInternal() {
            // Only mode 1 runs a query. With any other mode, result stays null and onPostExecute
            // only clears the adapter's loadTask.
            if (this.mode == 1) {
                result = adapter.loadCursor();
                if (result == null)
                    return null;

                // Publishes the hit count to EpgManager listeners under EPG_SEARCH_COUNT before
                // the cursor reaches the list.
                EpgManager.getInstance(context).notifyListeners("EPG_SEARCH_COUNT",
                        result.getCount());

                // Collects the serviceref values of the result through readColumns and passes them
                // to loadPiconList while still off the UI thread.
                List<String> serviceRefList = EpgManager.getInstance(context).readColumns(
                        result, "serviceref", null);
                EpgManager.getInstance(context)
                        .loadPiconList(serviceRefList);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void param) {
            // Clears the adapter's reference to this task whether or not a cursor was produced.
            adapter.loadTask = null;

            if (result != null) {
                // The saved position is looked up by list view id and listKey, which
                // onPositionChanged stores before reloading. Only a non-negative stored position
                // is restored.
                adapter.changeCursor(result);

                // Restore last position
                final int position = DreamFragment.getListPosition(adapter.listView.getId(),
                        adapter.listKey);
                if (position >= 0) {
                    adapter.listView.setSelectionFromTop(position, 0);
                    adapter.fragment.updateRefreshEnabled(adapter.listView);
                }

                // Every load of a non-repeat search that yields a cursor adds its quote-escaped
                // text to searchhistory, including reloads with mode 1. The insert runs inside a
                // non-exclusive transaction on the UI thread.
                if (!adapter.repeatSearch) {
                    final EpgDatabase epgDb = EpgManager.getInstance(adapter.activity).database;
                    epgDb.database.beginTransactionNonExclusive();
                    final ContentValues values = new ContentValues();
                    values.put("title", EpgDatabase.escapeQuotes(adapter.searchText));
                    epgDb.database.insert("searchhistory", null, values);
                    epgDb.database.setTransactionSuccessful();
                    epgDb.database.endTransaction();
                }

                // Runs only when an empty view was supplied. headerView must then contain divider,
                // buttonBar, divider2 and create_search, because a non-repeat search with no hits
                // reveals them.
                if (adapter.emptyView != null && (result == null || result.getCount() == 0)) {
                    if (adapter.repeatSearch)
                        adapter.emptyView.setText(adapter.activity
                                .getString(R.string.no_repeats));
                    else {
                        adapter.emptyView.setText(adapter.activity
                                .getString(R.string.no_search_data_found));
                        adapter.headerView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                        adapter.headerView.findViewById(R.id.buttonBar).setVisibility(
                                View.VISIBLE);
                        adapter.headerView.findViewById(R.id.divider2).setVisibility(
                                View.VISIBLE);
                        // The create-search button opens fragment 10 through MainActivity. When
                        // that fragment is a SearchRequestFragment, it shows its editor prefilled
                        // with the search text as both title and match. Any exception, such as a
                        // failed cast of the activity, is only logged.
                        adapter.headerView.findViewById(R.id.create_search).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            DreamFragment fragment2 = ((MainActivity) adapter.activity)
                                                    .createFragment(
                                                            10,
                                                            false, false);
                                            if (fragment2 instanceof SearchRequestFragment) {
                                                SearchRequest request = new SearchRequest();
                                                request.title = adapter.searchText;
                                                request.match = adapter.searchText;
                                                ((SearchRequestFragment) fragment2).showEditor(
                                                        request, true);
                                            }
                                        } catch (Exception e) {
                                            EpgManager.logDebug(e.getMessage());
                                        }
                                    }
                                });
                    }
                }
            }
        }

        @Override
        protected final void onPreExecute() {
        }
    }

    /**
     * Starts loading at once and passes list.getId() as the task mode, so a query runs only for a
     * list whose id is 1. The static sortOrder is captured at construction.
     */
    public EventSearchAdapter(final Context context, final String[] from, final int[] to,
            final Activity activity, final DreamFragment fragment, final ListView list, final String searchText,
            final EpgEvent referenceEvent, final boolean exactMatch, final TextView emptyView,
            final boolean showLogo, final boolean ignoreFilters, boolean repeatSearch, String positionkey, View headerView,
            final SearchPager callback) {
        super(context, R.layout.listitem_event_search, from, to, activity, fragment, list);

        // Set before the task finishes, because onPostExecute uses it to look up the saved scroll
        // position.
        this.listKey = positionkey;

        this.searchText = searchText;
        this.headerView = headerView;
        this.referenceEvent = referenceEvent;
        this.context = context;
        this.callback = callback;
        this.selectable = true;
        this.emptyView = emptyView;
        this.showLogo = showLogo;
        this.repeatSearch = repeatSearch;
        this.exactMatch = exactMatch;
        this.ignoreFilters = ignoreFilters;

        loadTask = new EventSearchTask(this, context, list.getId(), searchText,
                referenceEvent, exactMatch, ignoreFilters, sortOrder, callback);

        loadTask.execute(new Void[0]);
    }

    @Override
    public final void bindView(View view, final Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);

        // The holder is cast to EventRowHolder, the type createViewHolder returns. Its column
        // indices drive every cursor read below.
        final EventRowHolder holder = (EventRowHolder) holderFor(view, cursor);

        // The event built from this row feeds the click listeners, the row background and the
        // timer and movie buttons.
        EpgEvent event = createEvent(cursor, holder);

        setClickListeners(view, event);

        updateBackground(view, event);

        applyBackground(holder.leftLayout);

        holder.nameLabel.setText(cursor.getString(holder.titleIndex));

        // Start-End Time and Date
        String datetag;

        // Start and end are parsed from text, giving a label such as "<date> 20:15 - 21:45
        // <oclock>". If either value fails to parse, the whole label falls back to unknown.
        try {
            Date startDate = parseDate(cursor.getString(holder.startIndex));
            datetag = EpgManager.getInstance(context).formatDate(startDate, false) + " "
                    + EpgDatabase.getLocalTimeFormat().format(startDate) + " - "
                    + EpgDatabase.getLocalTimeFormat().format(
                            parseDate(cursor.getString(holder.endIndex))) + " "
                    + context.getString(R.string.oclock);
            holder.timeLabel.setText(datetag);
        } catch (ParseException e) {
            holder.timeLabel.setText(R.string.unknown);
        }

        String ref = cursor.getString(holder.serviceRefIndex);
        String servicename = cursor.getString(holder.serviceNameIndex);

        cursor.getPosition();
        this.bindPicon(ref, servicename, holder.logoImage, holder.logoButton,
                !this.showLogo);

        // getInt returns a primitive that is boxed here, so movie is never null. Only the value 1
        // is passed to bindMovieButton as true.
        Integer movie = cursor.getInt(holder.movieIndex);

        if (showMovie)
            if (movie != null) {
                switch (movie) {
                case 1:
                    break;

                default:
                    break;
                }
            }

        Integer timer = cursor.getInt(holder.timerIndex);

        boolean timerIsSet = bindTimerButton(holder.timerButton, event);

        boolean movieIsSet = bindMovieButton(holder.movieButton,
                movie != null && movie.intValue() == 1, event);

        // Combine Description and Extended
        String descriptionExtendedString = cursor.getString(holder.descriptionExtIndex);

        String description = cursor.getString(holder.descriptionIndex);

        // The short and extended descriptions are combined into one label through joinTrimmed,
        // with the value 200.
        holder.afterLabel.setText(EpgManager.joinTrimmed(description,
                descriptionExtendedString, 200));

        // The placeholder takes the slot only when neither the timer nor the movie button reports
        // itself as set.
        holder.placeHolder.setVisibility((timerIsSet || movieIsSet ? View.GONE : View.VISIBLE));
    }

    /**
     * View lookups are skipped when content is null, but the column indices are always resolved.
     * getColumnIndexOrThrow throws IllegalArgumentException if any listed column is missing, so
     * the events query must return all of them.
     */
    @Override
    public final Marked createViewHolder(final Cursor cursor, final View content) {
        final EventRowHolder eventRowHolder = new EventRowHolder();

        if (content != null) {
            eventRowHolder.nameLabel = (TextView) content.findViewById(R.id.eventNameLabel);
            eventRowHolder.timeLabel = (TextView) content.findViewById(R.id.eventTimeLabel);
            eventRowHolder.afterLabel = (TextView) content.findViewById(R.id.eventAfterlabel);
            eventRowHolder.dateLabel = (TextView) content.findViewById(R.id.eventDateLabel);
            eventRowHolder.movieButton = (ImageButton) content.findViewById(R.id.imageButtonMovie);
            eventRowHolder.logoImage = (ImageButton) content.findViewById(R.id.imageButtonLogo);
            eventRowHolder.logoButton = (Button) content.findViewById(R.id.buttonLogo);
            eventRowHolder.timerButton = (ImageButton) content.findViewById(R.id.imageButtonTimer);
            eventRowHolder.leftLayout = (LinearLayout) content.findViewById(R.id.layoutLeft);
            eventRowHolder.placeHolder = content.findViewById(R.id.placeHolderView);
        }
        eventRowHolder.idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        eventRowHolder.titleIndex = cursor.getColumnIndexOrThrow("title");
        eventRowHolder.startIndex = cursor.getColumnIndexOrThrow("start");
        eventRowHolder.endIndex = cursor.getColumnIndexOrThrow("end");
        eventRowHolder.durationIndex = cursor.getColumnIndexOrThrow("duration");
        eventRowHolder.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        eventRowHolder.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        eventRowHolder.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        eventRowHolder.descriptionExtIndex = cursor
                .getColumnIndexOrThrow("description_extended");
        eventRowHolder.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
        eventRowHolder.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
        eventRowHolder.movieIndex = cursor.getColumnIndexOrThrow("movie");
        eventRowHolder.timerIndex = cursor.getColumnIndexOrThrow("timer");
        return eventRowHolder;
    }

    /**
     * Copies one row into a new EpgEvent: _id becomes the priority, the currenttime column is
     * stored in genre and linked is cleared. A start or end time that fails to parse is left unset
     * rather than aborting the row.
     */
    @Override
    public final EpgEvent createEvent(final Cursor cursor, final Marked marked) {
        final EpgEvent event = new EpgEvent();

        EventRowHolder eventRowHolder = (EventRowHolder) marked;

        event.setPriority(cursor.getInt(eventRowHolder.idIndex));
        event.genre = cursor.getString(eventRowHolder.currentTimeIndex);
        event.setName(cursor.getString(eventRowHolder.titleIndex));
        event.setShortText(cursor.getString(eventRowHolder.descriptionIndex));
        event.setLongText(cursor.getString(eventRowHolder.descriptionExtIndex));
        event.eventId = cursor.getString(eventRowHolder.eventIdIndex);
        event.linked = null;
        event.setServiceName(cursor.getString(eventRowHolder.serviceNameIndex));
        event.setServiceRef(cursor.getString(eventRowHolder.serviceRefIndex));

        try {
            event.setStartTime(parseDate(cursor.getString(eventRowHolder.startIndex)));
        } catch (final ParseException e) {
        }

        event.setDurationMinutes(cursor.getString(eventRowHolder.durationIndex));

        try {
            event.setEndTime(parseDate(cursor.getString(eventRowHolder.endIndex)));
        } catch (final ParseException e) {
        }
        return event;
    }

    @Override
    public final String getNextLabel() {
        return context.getString(R.string.next_event);
    }

    @Override
    public final String getPrevLabel() {
        return context.getString(R.string.prev_event);
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    /**
     * selectable is only assigned true in the constructor, so this always reaches the base
     * implementation.
     */
    @Override
    public final boolean toggleSelection(final View view, final EpgEvent event) {
        if (this.selectable)
            return super.toggleSelection(view, event);
        return false;
    }

    /**
     * Saves the scroll position under listKey before reloading, so onPostExecute can restore it
     * once the new cursor arrives. The new task queries only when mode is 1.
     */
    @Override
    public final void onPositionChanged(final int mode) {
        DreamFragment.savePosition(listView, listKey);
        loadTask = new EventSearchTask(this, context, mode, searchText,
                referenceEvent, true, false, sortOrder, callback);

        loadTask.execute(new Void[0]);
    }

    public static void resetLoaded() {
        loadedOnce = false;
    }

    public static boolean isTitleGrouping() {
        return titleGrouping;
    }

    public static boolean isShowAll() {
        return showAll;
    }

    public static void setTitleGrouping(final boolean autoTimed) {
        titleGrouping = autoTimed;
    }

    public static void setShowAll(final boolean manualTimed) {
        showAll = manualTimed;
    }

    public static void resetDescriptionFilter() {
        descriptionFilter = false;
    }

    public static boolean isFullText() {
        return fullText;
    }

    public static void setFullText(final boolean fullText2) {
        fullText = fullText2;
    }

    /**
     * Writes the static sortOrder shared by all instances. It triggers no reload and takes effect
     * at the next loadCursor.
     */
    @Override
    public final void onPositionSelected(final int sortOrder1) {
        sortOrder = sortOrder1;
    }

    /**
     * Builds the where clause and its argument list side by side, so every ? needs one whereArgs
     * entry in the same order. Example: fullText on, showAll off, no reference event, searching
     * news gives ((description LIKE ? OR description_extended LIKE ?) OR title LIKE ?) AND end >=
     * ? with %news%, %news%, the title argument and the current time.
     */
    @Override
    public final Cursor loadCursor() {
        final EpgDatabase epgDb = EpgManager.getInstance(context).database;
        final String searchText = this.searchText;
        final EpgEvent referenceEvent = this.referenceEvent;
        final boolean exactMatch = this.exactMatch;
        final boolean titleGrouping2 = titleGrouping && !this.ignoreFilters;
        final boolean descriptionFilter2 = descriptionFilter && !this.ignoreFilters;
        final boolean fullText2 = fullText && !this.ignoreFilters;
        final int sortOrder2 = sortOrder;
        final boolean showAll2 = showAll && !this.ignoreFilters;

        final StringBuilder whereClause = new StringBuilder();
        final List<String> whereArgs = new ArrayList<String>();

        String columnString;
        // A null search text is searched as the empty string.
        final String search = searchText == null ? "" : searchText;

        if (fullText2) {
            columnString = "description" + " LIKE ? OR "
                    + "description_extended" + " LIKE ?";
            whereArgs.add("%" + search + "%");
            whereArgs.add("%" + search + "%");

            whereClause.append("((");
            whereClause.append(columnString);
            whereClause.append(") OR ");
        }

        // With exactMatch the title is matched as a substring (%text%). Without it, the text
        // itself is the LIKE pattern, so it must match the whole title unless it carries its own
        // wildcards.
        if (exactMatch) {
            columnString = "title" + " LIKE ?";
            whereArgs.add("%" + search + "%");
        } else {
            columnString = "title" + " LIKE ?";
            whereArgs.add(search);
        }

        if (fullText2) {
            whereClause.append(columnString);
            whereClause.append(") ");
        } else {
            whereClause.append(columnString);
            whereClause.append(" ");
        }

        // Unless showAll applies, events whose end lies before now are dropped. Now is formatted
        // with EpgDatabase.dateTimeFormat and compared with the end column.
        if (!showAll2) {
            whereClause.append("AND ");
            whereClause.append("end");
            whereClause.append(" >= ?");
            whereArgs.add(EpgDatabase.dateTimeFormat.format(new Date()));
        }

        // Hides events on the reference event's service that start within 10 minutes of it.
        // Example: a reference at 20:15 gives bounds 20:05 and 20:25, since the add of 20 starts
        // from 20:05. A same-service event at 20:05 or 20:20 is excluded, while one at 20:30 or on
        // another service is kept.
        if (referenceEvent != null && referenceEvent.startTime != null) {
            Calendar instance = GregorianCalendar.getInstance();
            instance.setTime(referenceEvent.startTime);
            instance.add(java.util.Calendar.MINUTE, -10);

            whereClause.append(" AND (");
            whereClause.append("start");
            whereClause.append(" < ?");
            whereArgs.add(EpgDatabase.dateTimeFormat.format(instance.getTime()));

            instance.add(java.util.Calendar.MINUTE, 20);

            whereClause.append(" OR ");
            whereClause.append("start");
            whereClause.append(" > ?");
            whereArgs.add(EpgDatabase.dateTimeFormat.format(instance.getTime()));
            whereClause.append(" OR ");

            whereClause.append("serviceref != ?");
            whereArgs.add(EpgDatabase.sanitizeServiceRef(referenceEvent.getServiceRef()));
            whereClause.append(") ");
        }

        // Sort orders 1 to 5 pick descending start, title or service name, with ties broken by
        // start. 0 and any other value keep ascending start.
        String order = "start";

        switch (sortOrder2) {
        case 1:
            order = "start DESC";
            break;
        case 2:
            order = "title,start";
            break;
        case 3:
            order = "title DESC,start";
            break;
        case 4:
            order = "servicename,start";
            break;
        case 5:
            order = "servicename DESC,start";
            break;
        }

        // The default grouping collapses rows with the same eventid and serviceref. Title grouping
        // keeps one row per title and service, and the description filter splits those groups
        // further by both description columns.
        String grouping = "eventid,serviceref";

        if (titleGrouping2) {
            grouping = "title,serviceref";

            if (descriptionFilter2)
                grouping += ",description,description_extended,serviceref";
        }

        // Returns null when the database is not open; the search task then skips the count and
        // picons.
        if (epgDb.database != null) {
            final Cursor newCursor = epgDb.database.query("events", null,
                    whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]),
                    grouping, null, order);

            return newCursor;
        }

        return null;
    }
}
