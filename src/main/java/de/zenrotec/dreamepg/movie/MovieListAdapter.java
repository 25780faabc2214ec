/*
 * Lists recorded movies from the local EPG database in an Android list and binds each row to a
 * movie's title, date, length or size, cover or channel logo, and location. The constructor reads
 * display preferences and takes the list view's id as the list mode, then starts a LoadMoviesTask.
 * The task runs loadCursor on a worker thread and hands the resulting cursor back on the UI
 * thread. loadCursor picks the query by list mode and reports the row count and total size to
 * listeners. For each row, bindView resolves column indexes once through createViewHolder, builds
 * an EpgEvent with createEvent and fills the widgets; the static sortOrder is shared by every
 * instance.
 */
package de.zenrotec.dreamepg.movie;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Measurement;
import de.zenrotec.dreamepg.model.RecentPaths;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.movies.MovieRowHolder;
import de.zenrotec.dreamepg.search.EventSearchAdapter;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public final class MovieListAdapter extends BaseCursorAdapter
{
    /**
     * -1 means the sort order has not yet been read from preferences. Because the field is static,
     * a value chosen in one adapter through onPositionSelected is used by every later load in any
     * instance.
     */
    public static int sortOrder = -1;

    /**
     * Runs loadCursor off the UI thread. The query depends on the adapter's fields at the moment
     * doInBackground runs, and the task only carries the resulting cursor back to the adapter.
     */
    static final class LoadMoviesTask extends AsyncTask
    {
        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the UI thread after doInBackground. The adapter's loadTask reference is
            // cleared before the new cursor is swapped in.
            final Cursor result = resultCursor;
            adapter.loadTask = null;
            adapter.changeCursor(result);
            // The saved scroll position is keyed by list view id and listKey. A negative value
            // means nothing was saved, so both the scroll and the refresh-state update are
            // skipped.
            final int position = DreamFragment.getListPosition(adapter.listView.getId(), adapter.listKey);
            if (position >= 0)
            {
                adapter.listView.setSelectionFromTop(position, 0);
                adapter.fragment.updateRefreshEnabled(adapter.listView);
            }
            // A null result, which comes from a caught exception or from a missing custom
            // location, gets the same "no movies" text as an empty cursor.
            if (adapter.emptyView != null && (result == null || result.getCount() == 0))
                adapter.emptyView.setText(adapter.activity.getString(R.string.no_movies_found));
        }

        @Override
        protected final void onPreExecute()
        {
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // The cursor is kept in a field rather than returned, so onPostExecute reads
            // resultCursor and ignores its own argument.
            resultCursor = adapter.loadCursor();
            return null;
        }

        private LoadMoviesTask(MovieListAdapter adapter, Context context, int page, String searchKey, EpgEvent event, int sort, boolean showEmpty, String title)
        {
            this.page = page;
            this.context = context;
            this.adapter = adapter;
            this.sort = sort;
            this.searchKey = searchKey;
            this.event = event;
            this.showEmpty = showEmpty;
            this.title = title;
        }

        private final Context context;
        private final int page;
        private final MovieListAdapter adapter;
        private final int sort;
        private final String searchKey;
        private EpgEvent event;
        private Cursor resultCursor;
        private boolean showEmpty;
        private String title;

    }


    /**
     * Starts a fresh load with the current search state, passing i as the task's page. Any task
     * still running is not cancelled; only the loadTask reference is replaced.
     */
    @Override
    public final void onPositionChanged(int i)
    {
        LoadMoviesTask loadTask = new LoadMoviesTask(this, context, i, searchText, searchEvent, sortOrder, searchFlag, filter);
        this.loadTask = loadTask;
        loadTask.execute(new Void[0]);
    }

    /**
     * Only records the sort order and does not reload. The new order takes effect on the next
     * onPositionChanged or new adapter.
     */
    @Override
    public final void onPositionSelected(int i)
    {
        sortOrder = i;
    }

    // List ids: 0 = trash, 1 = all movies, 2 = default location or search, above 2 = further locations
    @Override
    public final Cursor loadCursor()
    {
        // Every branch follows the same path: query a cursor, read its serviceref and servicename
        // columns to preload logos, then publish a Measurement under a branch-specific event name.
        // In the Measurement, index holds the row count and rate holds the summed size in GB.
        Cursor result;
        Measurement mes;
        result = null;
        try
        {
            List<String> list;
            // Mode 0 lists the trash directory.
            if(listMode == 0)
            {
                result = EpgManager.getInstance(context).database.getMoviesCursor(EpgManager.getInstance(context).getTrashDir(), sortOrder, filter);

                list = EpgManager.getInstance(context).readColumns(result, "serviceref", "servicename");

                EpgManager.getInstance(context).loadPiconList(list);

                mes = new Measurement();
                mes.index = result.getCount();
                mes.rate = EpgDatabase.sumMovieSizeGb(result);
                EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_TRASH", mes);
            }
            else
            if(listMode == 1)
            {
                // A null location asks getMoviesCursor for movies from every location.
                result = EpgManager.getInstance(context).database.getMoviesCursor(null, sortOrder, filter);

                list = EpgManager.getInstance(context).readColumns(result, "serviceref", "servicename");

                EpgManager.getInstance(context).loadPiconList(list);

                mes = new Measurement();
                mes.index = result.getCount();
                mes.rate = EpgDatabase.sumMovieSizeGb(result);
                EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_ALL", mes);
            }
            else
            if(listMode == 2 && searchText == null)
            {
                // This branch covers mode 2 outside search and lists the default movie directory.
                result = EpgManager.getInstance(context).database.getMoviesCursor(EpgManager.getInstance(context).getMovieDir(true), sortOrder, filter);

                list = EpgManager.getInstance(context).readColumns(result, "serviceref", "servicename");
                EpgManager.getInstance(context).loadPiconList(list);

                mes = new Measurement();
                mes.index = result.getCount();
                mes.rate = EpgDatabase.sumMovieSizeGb(result);
                EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_DEFAULT", mes);
            }
            else
            if(listMode == 2 && searchText != null)
            {
                // In search mode the query comes from searchText, searchEvent, searchFlag and the
                // full-text and title-grouping settings of EventSearchAdapter. The filter is not
                // passed here, but sortOrder is.
                result = EpgManager.getInstance(context).database.searchMovies(searchText, searchEvent, searchFlag, EventSearchAdapter.isFullText(), sortOrder, EventSearchAdapter.titleGrouping);

                list = EpgManager.getInstance(context).readColumns(result, "serviceref", "servicename");
                EpgManager.getInstance(context).loadPiconList(list);

                mes = new Measurement();
                mes.index = result.getCount();
                mes.rate = EpgDatabase.sumMovieSizeGb(result);
                EpgManager.getInstance(context).notifyListeners("MOVIE_SEARCH_COUNT", mes);
            }
            else
            {
                // Further list ids map onto the saved location history by subtracting 2. For
                // example, list id 4 reads history entry 2 and needs at least three entries;
                // otherwise result stays null.
                RecentPaths locations;
                locations = EpgManager.getInstance(context).loadLocations(true, false, null);

                if(locations != null && locations.history != null && locations.history.size() > listMode - 2)
                {
                    String customLocation = locations.history.get(listMode - 2);
                    result = EpgManager.getInstance(context).database.getMoviesCursor(customLocation, sortOrder, filter);

                    list = EpgManager.getInstance(context).readColumns(result, "serviceref", "servicename");
                    EpgManager.getInstance(context).loadPiconList(list);

                    mes = new Measurement();
                    mes.index = result.getCount();
                    mes.rate = EpgDatabase.sumMovieSizeGb(result);
                    // count tells listeners which history entry the figures belong to.
                    mes.count = listMode - 2;
                    EpgManager.getInstance(context).notifyListeners("MOVIES_COUNT_OTHER", mes);
                }
            }
        }
        catch(Exception e)
        {
            // The exception is only logged. The method then returns whatever result held at that
            // point: a cursor if the failure came after the query, else null.
            EpgManager.logDebug("Error in MovieListViewAdapter");
        }
        return result;
    }

    @Override
    public final Marked createViewHolder(Cursor cursor, View view)
    {
        // Column indexes are resolved once per holder, so bindView and createEvent can read by
        // index. getColumnIndexOrThrow fails if any of the 16 named columns is missing, so every
        // query used by loadCursor must return all of them.
        MovieRowHolder movieRowHolder;
        movieRowHolder = new MovieRowHolder();
        // With a null view only the column indexes are filled, which is enough for createEvent.
        if(view != null)
        {
            movieRowHolder.eventNameLabel = (TextView)view.findViewById(R.id.eventNameLabel);
            movieRowHolder.eventTimeLabel = (TextView)view.findViewById(R.id.eventTimeLabel);
            movieRowHolder.movieLocation = (TextView)view.findViewById(R.id.movieLocation);
            movieRowHolder.eventAfterLabel = (TextView)view.findViewById(R.id.eventAfterlabel);
            movieRowHolder.imageButtonLogo = (ImageButton)view.findViewById(R.id.imageButtonLogo);
            movieRowHolder.buttonLogo = (Button)view.findViewById(R.id.buttonLogo);
            movieRowHolder.imageButtonDetail = (ImageButton)view.findViewById(R.id.imageButtonDetail);
            movieRowHolder.layoutLeft = (LinearLayout)view.findViewById(R.id.layoutLeft);
            movieRowHolder.progressBarMovie = (ProgressBar)view.findViewById(R.id.progressBarMovie);
            movieRowHolder.tableRowInfoText = (TableRow)view.findViewById(R.id.tableRowInfoText);
            movieRowHolder.placeHolderView = view.findViewById(R.id.placeHolderView);
        }
        (movieRowHolder).titleColumn = cursor.getColumnIndexOrThrow("title");
        (movieRowHolder).fileColumn = cursor.getColumnIndexOrThrow("file");
        (movieRowHolder).sizeColumn = cursor.getColumnIndexOrThrow("size");
        (movieRowHolder).serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
        (movieRowHolder).serviceRefFileColumn = cursor.getColumnIndexOrThrow("servicereffile");
        (movieRowHolder).lengthColumn = cursor.getColumnIndexOrThrow("length");
        (movieRowHolder).serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
        (movieRowHolder).descriptionColumn = cursor.getColumnIndexOrThrow("description");
        (movieRowHolder).descriptionExtColumn = cursor.getColumnIndexOrThrow("descriptionext");
        (movieRowHolder).locationColumn = cursor.getColumnIndexOrThrow("location");
        (movieRowHolder).timeColumn = cursor.getColumnIndexOrThrow("time");
        (movieRowHolder).coverColumn = cursor.getColumnIndexOrThrow("cover");
        (movieRowHolder).pidColumn = cursor.getColumnIndexOrThrow("pid");
        (movieRowHolder).seenColumn = cursor.getColumnIndexOrThrow("seen");
        (movieRowHolder).tagsColumn = cursor.getColumnIndexOrThrow("tags");
        (movieRowHolder).idColumn = cursor.getColumnIndexOrThrow("_id");

        // The holder's view fields stay null when no view was given.
        return movieRowHolder;
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, Marked marked)
    {
        // A failed date parse leaves the start time unset instead of failing the row.
        EpgEvent epgEvent = new EpgEvent();
        MovieRowHolder movieRowHolder = (MovieRowHolder)marked;
        try
        {
            epgEvent.setStartTime(parseDate(cursor.getString(movieRowHolder.timeColumn)));
        }
        catch(ParseException e)
        {
        }
        epgEvent.setName(cursor.getString(movieRowHolder.titleColumn));
        epgEvent.setShortText(cursor.getString(movieRowHolder.descriptionColumn));
        epgEvent.setLongText(cursor.getString(movieRowHolder.descriptionExtColumn));
        epgEvent.linked = null;
        // Several EpgEvent fields carry movie data: _id goes into priority, and further down file,
        // servicereffile, size, tags and seen are stored as thumbnail, poster, recordId, summary
        // and the priority override.
        epgEvent.setPriority(cursor.getInt(movieRowHolder.idColumn));
        epgEvent.setServiceName(cursor.getString(movieRowHolder.serviceNameColumn));
        epgEvent.setServiceRef(cursor.getString(movieRowHolder.serviceRefColumn));
        try
        {
            epgEvent.setStartTime(parseDate(cursor.getString(movieRowHolder.timeColumn)));
        }
        catch(ParseException e)
        {
        }
        // length is stored in seconds, matching setDurationSeconds.
        epgEvent.setDurationSeconds(cursor.getInt(movieRowHolder.lengthColumn));
        epgEvent.setPath(cursor.getString(movieRowHolder.locationColumn));
        epgEvent.thumbnail = cursor.getString(movieRowHolder.fileColumn);
        epgEvent.poster = cursor.getString(movieRowHolder.serviceRefFileColumn);
        epgEvent.recordId = cursor.getLong(movieRowHolder.sizeColumn);
        epgEvent.summary = cursor.getString(movieRowHolder.tagsColumn);
        epgEvent.setPriorityOverride(Integer.valueOf(cursor.getInt(movieRowHolder.seenColumn)));
        return epgEvent;
    }

    @Override
    public final String getPrevLabel()
    {
        return context.getString(R.string.prev_event_movie);
    }

    @Override
    public final String getNextLabel()
    {
        return context.getString(R.string.next_event_movie);
    }

    /**
     * Movie rows cannot be selected: toggling changes nothing and reports false, and
     * isSelectionEnabled below also returns false.
     */
    @Override
    public final boolean toggleSelection(View view, EpgEvent epgEvent)
    {
        return false;
    }

    @Override
    public final int getMenuResId()
    {
        return R.menu.menu_actionbar_movie;
    }

    /**
     * Only the event argument is used. It is stored in selectedEvent before fragment.streamFile is
     * called, the same steps as the detail button in bindView.
     */
    @Override
    public final void onPiconClick(String s, boolean flag, EpgEvent epgevent, boolean flag1)
    {
        selectedEvent = epgevent;
        fragment.streamFile();
        return;
    }

    @Override
    public final boolean isSelectionEnabled()
    {
        return false;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        // The base binding runs first. holderFor then supplies the cached holder that createEvent
        // and all later reads depend on.
        super.bindView(view, context, cursor);
        MovieRowHolder movieRowHolder = (MovieRowHolder)holderFor(view, cursor);
        final EpgEvent event = createEvent(cursor, movieRowHolder);
        // A pid of 1 marks a movie that is still being moved
        Integer pid = cursor.getInt(movieRowHolder.pidColumn);
        boolean moving = pid != null && pid.intValue() == 1;
        int minutes;
        String lengthText;
        // A movie that is being moved gets no row click listeners, but the detail button below is
        // still wired.
        if(!moving)
            setClickListeners(view, event);
        movieRowHolder.imageButtonDetail.setVisibility(View.VISIBLE);
        movieRowHolder.imageButtonDetail.setOnClickListener(new View.OnClickListener()
                                                       {

                                                           @Override
                                                           public final void onClick(View view1)
                                                           {
                                                               selectedEvent = event;
                                                               fragment.streamFile();
                                                           }

                                                       }
        );
        updateBackground(view, event);
        movieRowHolder.eventNameLabel.setText(nullToEmpty(cursor.getString(movieRowHolder.titleColumn)));
        // lengthText and datetime are kept for the search-mode label at the end. datetime stays
        // null if parsing fails.
        lengthText = "";
        Date datetime = null;
        try
        {
            datetime = parseDate(cursor.getString(movieRowHolder.timeColumn));
            String dateText = (new StringBuilder()).append(EpgManager.getInstance(context).formatDate(datetime, false)).append(" ").append(EpgDatabase.getLocalTimeFormat().format(datetime)).toString();
            long size = cursor.getLong(movieRowHolder.sizeColumn);
            DecimalFormat decimalformat = new DecimalFormat("#0.0");
            // length is in seconds and integer division drops the rest, so 5430 seconds shows as
            // 90 minutes. Under 60 seconds gives 0, and the size is shown instead.
            minutes = cursor.getInt(movieRowHolder.lengthColumn) / 60;
            if(minutes > 0)
            {
                String minutesText = (new StringBuilder()).append(minutes).append(" ").append(context.getString(R.string.minutes_short)).toString();
                movieRowHolder.eventTimeLabel.setText((new StringBuilder()).append(dateText).append(" (").append(minutesText).append(")").toString());
                lengthText = minutesText;
            } else
            {
                // Size in bytes is divided by 2^30. For example, 3221225472 bytes formats as "3.0
                // GB".
                String sizeText = (new StringBuilder()).append(decimalformat.format((double)size / 1073741824D)).append(" GB").toString();
                movieRowHolder.eventTimeLabel.setText((new StringBuilder()).append(dateText).append(" (").append(sizeText).append(")").toString());
                lengthText = sizeText;
            }

            try
            {
                // The seen value is shown against a maximum of minutes, so it is read as minutes
                // watched. Any error here only leaves the progress bar unchanged.
                Integer progress = cursor.getInt(movieRowHolder.seenColumn);
                // The bar appears only when the show-progress preference is on and seen is
                // non-zero; otherwise it is hidden.
                if(movieRowHolder.progressBarMovie != null)
                    if(showProgress && progress != null && progress.intValue() != 0)
                    {
                        movieRowHolder.progressBarMovie.setMax(minutes);
                        movieRowHolder.progressBarMovie.setProgress(progress.intValue());
                        movieRowHolder.progressBarMovie.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        movieRowHolder.progressBarMovie.setVisibility(View.GONE);
                    }
            }
            catch (Exception e) 
            {

            }
        }
        catch (ParseException ex)
        {
            // A date that cannot be parsed skips the length, size and progress handling together,
            // leaving only the unknown text.
            movieRowHolder.eventTimeLabel.setText(R.string.unknown);
        }

        // The cover blob is read from the cursor only when the show-cover preference is on.
        byte cover[] = showCover ? cursor.getBlob(movieRowHolder.coverColumn) : null;
        if(showCover && cover != null && cover.length > 0)
        {
            ByteArrayInputStream inputstream = new ByteArrayInputStream(cover);
            movieRowHolder.imageButtonLogo.setImageBitmap(BitmapFactory.decodeStream(inputstream));
            movieRowHolder.buttonLogo.setVisibility(View.GONE);
            movieRowHolder.imageButtonLogo.setVisibility(View.VISIBLE);
            // -1 is MATCH_PARENT, so the cover fills the row height.
            movieRowHolder.imageButtonLogo.getLayoutParams().height = -1;
            if(EpgManager.getInstance(context).isWidePicons())
            {
                // Logo widths are fixed for wide or normal logos plus baseWidth. Search results
                // also get a fixed height because their rows lay out differently.
                movieRowHolder.imageButtonLogo.getLayoutParams().width = 220 + baseWidth;
                if(listMode == 2 && searchText != null)
                    movieRowHolder.imageButtonLogo.getLayoutParams().height = 135;
            } else
            {
                movieRowHolder.imageButtonLogo.getLayoutParams().width = 100 + baseWidth;
                if(listMode == 2 && searchText != null)
                    movieRowHolder.imageButtonLogo.getLayoutParams().height = 60;
            }
            movieRowHolder.imageButtonLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else
        {
            // When the row has no service reference, one is looked up from the stored service
            // name.
            String serviceRef = cursor.getString(movieRowHolder.serviceRefColumn);
            if(serviceRef == null)
                serviceRef = EpgManager.getInstance(context).findServiceNameByRef(cursor.getString(movieRowHolder.serviceNameColumn));
            // Without a usable reference or a stored logo, a themed filmstrip placeholder is drawn
            // in a fixed-size box instead.
            if(serviceRef == null || serviceRef.length() == 0 || !EpgManager.getInstance(context).hasPicon(serviceRef))
            {
                int placeholder;
                if(EpgManager.getInstance(context).isWidePicons())
                    placeholder = R.attr.filmstrip_large;
                else
                    placeholder = R.attr.filmstrip;
                // The placeholder is a theme attribute, so it is resolved to a drawable id before
                // decoding.
                movieRowHolder.imageButtonLogo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), EpgManager.getInstance(context).getThemeResourceId(placeholder)));
                if(EpgManager.getInstance(context).isWidePicons())
                {
                    movieRowHolder.imageButtonLogo.getLayoutParams().width = 220 + baseWidth;
                    movieRowHolder.imageButtonLogo.getLayoutParams().height = 132 + baseWidth;
                } else
                {
                    movieRowHolder.imageButtonLogo.getLayoutParams().width = 100 + baseWidth;
                    movieRowHolder.imageButtonLogo.getLayoutParams().height = 60 + baseWidth;
                }
                movieRowHolder.imageButtonLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                movieRowHolder.buttonLogo.setVisibility(View.GONE);
                movieRowHolder.imageButtonLogo.setVisibility(View.VISIBLE);
            } else
            {
                if(EpgManager.getInstance(context).isWidePicons())
                    movieRowHolder.imageButtonLogo.getLayoutParams().width = 220 + baseWidth;
                else
                    movieRowHolder.imageButtonLogo.getLayoutParams().width = 100 + baseWidth;
                movieRowHolder.imageButtonLogo.getLayoutParams().height = -1;
                String serviceName = cursor.getString(movieRowHolder.serviceNameColumn);
                // The channel logo is drawn by the base class, with the text button used when
                // logoHidden is false.
                bindPicon(serviceRef, serviceName, movieRowHolder.imageButtonLogo, movieRowHolder.buttonLogo, !logoHidden, event);
            }
        }
        // The short and extended descriptions are merged into one trimmed text for the second
        // line.
        String description = EpgManager.joinTrimmed(cursor.getString(movieRowHolder.descriptionColumn), cursor.getString(movieRowHolder.descriptionExtColumn), 200);
        movieRowHolder.eventAfterLabel.setText(description);
        applyBackground(movieRowHolder.layoutLeft);
        // This runs after the date was set, so for a moving movie the wait text replaces the date
        // and the title and description are greyed.
        if(!moving)
        {
            movieRowHolder.eventNameLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.colorTextMain));
            movieRowHolder.eventAfterLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.colorTextDescription));
        } else
        {
            movieRowHolder.eventNameLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.color_text_title_disabled));
            movieRowHolder.eventTimeLabel.setText(R.string.wait_movie_move);
            movieRowHolder.eventAfterLabel.setTextColor(EpgManager.getInstance(activity).getThemeColorById(R.attr.color_text_title_disabled));
        }
       
        // Layouts that have a location view get the full labelled text. Otherwise, only in search
        // mode, date, location and length are folded into the time label, which overwrites the
        // text set above.
        if(movieRowHolder.movieLocation != null)
        {
            String location = buildLocation(context, cursor, movieRowHolder, true);
            movieRowHolder.movieLocation.setText(location);
        } else
        if(listMode == 2 && searchText != null)
        {
            String location = buildLocation(context, cursor, movieRowHolder, false);
            movieRowHolder.eventTimeLabel.setText((new StringBuilder()).append(EpgManager.getInstance(context).formatDate(datetime, true)).append(" /").append(location).append(" / ").append(lengthText).toString());
        }
        return;
    }

    /**
     * Builds the location label relative to the default movie directory. An empty remainder
     * becomes the default-location text, and ".Trash" becomes the trash text. With withLabel false, the
     * "movielocation" prefix is dropped. A trailing slash is removed.
     */
    private static String buildLocation(Context context, Cursor cursor, MovieRowHolder movieRowHolder, boolean withLabel)
    {
        // Example: if getMovieDir(true) returns D and the path is D + "Series/", the folder is
        // "Series/", giving the label, a space and "Series" once the slash is dropped. replace
        // removes every occurrence of D, not only a leading one. Without the label the result
        // starts with a space, and a null path returns just the label or an empty string.
        String location;
        String path;
     
        location = context.getString(R.string.movielocation);
        if(!withLabel)
            location = "";

        path = cursor.getString(movieRowHolder.locationColumn);
        if(path != null)
        {
            String folder = path.replace(EpgManager.getInstance(context).getMovieDir(true), "");
            if(folder.length() == 0)
                folder = context.getString(R.string.location_default);
            else
            if(folder.equals(".Trash"))
                folder = context.getString(R.string.trash);
            location = (new StringBuilder()).append(location).append(" ").append(folder).toString();
            if(location.endsWith("/"))
                location = location.substring(0, location.length() - 1);
        }
        return location;
    }

    /**
     * Holds the list view's id, used as the mode number in loadCursor and in bindView's search
     * checks.
     */
    private int listMode;
    /**
     * Read once per adapter, so a preference change applies only to adapters built afterwards.
     */
    private final boolean showProgress;
    private boolean showCover;

    /**
     * i, as and ai go to the base adapter unchanged, textview becomes the empty-list label and s
     * the key for the saved scroll position.
     */
    public MovieListAdapter(Context context, int i, String as[], int ai[], Activity activity1, DreamFragment basefragment, ListView listview, TextView textview, String s)
    {
        super(context, i, as, ai, activity1, basefragment, listview);
        
        // Every field that loadCursor reads is set before the load task starts at the end of the
        // constructor. filter has not been assigned at that point, so the first query gets null
        // for it.
        listKey = s;
        searchText = null;
        emptyView = textview;
        searchEvent = null;
        searchFlag = true;
        logoHidden = false;
        listMode = listview.getId();
        this.context = context;
        showProgress = PreferenceProfiles.getInstance(context).getBoolean("check_show_progress", true);
        showCover = PreferenceProfiles.getInstance().getBoolean("check_show_cover_list", true);
        if(sortOrder == -1)
            try
            {
                // The preference is stored as a string. A non-numeric value throws and falls back
                // to 3, the same as the default. The read happens only while sortOrder is still
                // -1.
                sortOrder = Integer.valueOf(PreferenceProfiles.getInstance(context).getString("movie_sort", "3")).intValue();
            }
            catch(Exception exception)
            {
                sortOrder = 3;
            }
        // The list mode is passed as the task's page, and search state starts empty with the
        // search flag set.
        LoadMoviesTask loadTask = new LoadMoviesTask(this, context, listMode, null, null, sortOrder, true, filter);
        this.loadTask = loadTask;
        loadTask.execute(new Void[0]);
    }

    /**
     * Passed negated to bindPicon; the constructor sets it to false.
     */
    private boolean logoHidden;
    private final Context context;
    /**
     * Package-private and passed to every non-search getMoviesCursor call.
     */
    String filter;
    /**
     * May be null, in which case onPostExecute shows no empty-list text.
     */
    final TextView emptyView;
    private EpgEvent searchEvent;
    private boolean searchFlag;
    /**
     * A null searchText means mode 2 shows the default directory; a non-null value switches it to
     * search results.
     */
    private String searchText = null;
}
