/*
 * Lists EPG events from the local events table, either for one service or for every service of a
 * bouquet, and binds each row into a list item. Loading runs off the UI thread: EventLoader calls
 * loadCursor in the background, then hands the cursor to changeCursor and restores the saved
 * scroll position. The view mode in SingleEpgFragment.selectedPosition steers both the query
 * (sorting and grouping) and the binding (date column, progress bar, day separators). bindView
 * carries state from one row to the next in daySeparatorShown, so day labels depend on rows being
 * bound in list order.
 */
package de.zenrotec.dreamepg.epg;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.DataUpdateAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class SingleEpgAdapter extends BaseCursorAdapter
{
  /**
   * Prime time as minutes since midnight, 20:15 giving 1215 by default; the prime_time preference
   * replaces it in the constructor.
   */
  private int primeTimeMinutes = (20 * 60) + 15;
  /**
   * Text placed after each start time; it gains a trailing space only when the localized resource
   * is non-empty.
   */
  private String oclockSuffix = " ";
  /**
   * Set after a row that ends on another day or exactly at midnight, so the next row bound in mode
   * 0 shows a day label; it is cleared once that label is shown.
   */
  private boolean daySeparatorShown = false;
  final Service2 service;
  private final Bouquet bouquet;
  final TextView noDataLabel;
  final Context context;
  private boolean showProgress;
  /**
   * Snapshot of "now" used for the progress bars; it is renewed only when onPositionChanged
   * reloads, not on every bind.
   */
  private Date currentTime;

  public SingleEpgAdapter(Context paramContext, int layoutId, String[] paramArrayOfString, int[] paramArrayOfInt, Activity activity, final Service2 service, Bouquet bouquet, DreamFragment fragment, ListView listView, final TextView noDataLabel, boolean loadAtBeginner, String listKey)
  {
    super(paramContext, layoutId, paramArrayOfString, paramArrayOfInt, activity, fragment, listView);
    this.listKey = listKey;
    this.service = service;
    this.bouquet = ((Bouquet)bouquet);
    this.noDataLabel = noDataLabel;
    this.context = paramContext;
    this.oclockSuffix = context.getString(R.string.oclock);
    if (oclockSuffix.length() != 0)
      this.oclockSuffix += " ";
    showProgress = PreferenceProfiles.getInstance(context).getBoolean("check_show_progress", true);
    currentTime = new Date();
    // The stored value is in milliseconds and only its hour and minute are kept, so a stored 21:30
    // gives 21*60+30 = 1290; a value of 0 or less keeps the default.
    long l = PreferenceProfiles.getInstance(context).getLong("prime_time", 0);
    if (l > 0)
    {
      GregorianCalendar localGregorianCalendar = new GregorianCalendar();
      localGregorianCalendar.setTimeInMillis(l);
      primeTimeMinutes = (localGregorianCalendar.get(Calendar.HOUR_OF_DAY) * 60 + localGregorianCalendar.get(Calendar.MINUTE));
    }
    // When false, nothing loads here, and the first cursor arrives only after onPositionChanged
    // starts an EventLoader.
    if (loadAtBeginner)
    {
      loadTask = new EventLoader(this, context, service, (Bouquet)bouquet);
      this.loadTask.execute(new Void[0]);
    }
  }

  @Override
  public final void bindView(View paramView, Context paramContext, Cursor cursor)
  {
    super.bindView(paramView, paramContext, cursor);
    EventViewHolder holder = (EventViewHolder)holderFor(paramView, cursor);
    EpgEvent event = createEvent(cursor, holder);
    String title = cursor.getString(holder.titleColumn);
    title = nullToEmpty(title);
    // A "*****" title marks a placeholder row for a service without EPG data; it gets a refresh
    // button instead of timer, movie and click binding.
    boolean showDummy = "*****".equals(title);
    // Only the two-column layout has tableLayoutLeft; without it, time and date share
    // eventDateLabel.
    boolean singleRow = holder.tableLayoutLeft == null;
    if (showDummy)
    {
      holder.eventDateLabel.setText("");
      if (holder.eventTimeLabel != null)
        holder.eventTimeLabel.setText("");
      holder.eventDetailsLabel.setText(R.string.no_epg_data_refresh);
      holder.movieButton.setVisibility(View.GONE);
      holder.eventNameLabel.setText(R.string.no_epg_data_dummy);
      String serviceRef = cursor.getString(holder.serviceRefColumn);
      bindRefreshButton(holder.timerButton, paramView, activity, EpgManager.getInstance(context).findServiceByRef(serviceRef));
    }
    else
    {
      // Mode 3 hides the date and time column entirely.
      if (SingleEpgFragment.selectedPosition == 3)
      {
        if (singleRow)
          holder.eventDateLabel.setVisibility(View.GONE);
        else
          holder.tableLayoutLeft.setVisibility(View.GONE);
      }
      else
      {
        if (singleRow)
          holder.eventDateLabel.setVisibility(View.VISIBLE);
        else
          holder.tableLayoutLeft.setVisibility(View.VISIBLE);
      }
      holder.eventNameLabel.setText(title);

      // Limit passed to joinTrimmed for description plus extended description, larger in the
      // single-row layout.
      int limit = 300;
      if (singleRow)
        limit = 1500;

      String details = EpgManager.joinTrimmed(cursor.getString(holder.descriptionColumn), cursor.getString(holder.extendedDescriptionColumn), limit);

      if (details.length() == 0)
        details = context.getString(R.string.no_desc);
      // With no service, the page covers the whole bouquet, so the details line shows the service
      // name instead of the description.
      if (service == null)
        holder.eventDetailsLabel.setText(cursor.getString(holder.serviceNameColumn));
      else
      {
        holder.eventDetailsLabel.setText(details);
      }
      try
      {
        // Start and end are stored as strings in the database date-time pattern; a parse failure
        // goes to the catch, which blanks the time and date labels.
        Date startDate = org.apache.commons.lang3.time.DateUtils.parseDate(cursor.getString(holder.startColumn), EpgDatabase.getDateTimeFormat().getPattern());
        Date endDate = org.apache.commons.lang3.time.DateUtils.parseDate(cursor.getString(holder.endColumn), EpgDatabase.getDateTimeFormat().getPattern());
        String displayDate = EpgDatabase.getLocalTimeFormat().format(startDate) + " " + oclockSuffix;

        if (singleRow)
        {
          holder.eventDateLabel.setText(displayDate + EpgManager.getInstance(context).formatDate(startDate, false, false, false, true, false));
        }
        else
        {
          holder.eventTimeLabel.setText(displayDate);
          holder.eventDateLabel.setText(EpgManager.getInstance(context).formatDate(startDate, true, false, true, false, false));
        }
        // A progress bar is shown only for the event running at currentTime, when the preference
        // allows it and the mode is 0 or 1.
        if ((showProgress) && (isBetween(currentTime, startDate, endDate)) && (SingleEpgFragment.selectedPosition <= 1))
        {
          String duration = cursor.getString(holder.durationColumn);
          if ((duration != null) && (startDate != null) && (endDate != null))
            try
            {
              // The maximum is the duration column and the progress is the minutes elapsed since
              // start, e.g. duration "90" and a start 30 minutes before currentTime fill one
              // third; a non-numeric duration leaves the bar as it was.
              holder.progressBar.setMax(Integer.parseInt(duration));
              holder.progressBar.setProgress(minutesBetween(startDate, currentTime));
            }
            catch (Exception localException)
            {
            }
          if (!singleRow)
            holder.progressRow.setVisibility(View.VISIBLE);
          else
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
          if (!singleRow)
            holder.progressRow.setVisibility(View.GONE);
          else
            holder.progressBar.setVisibility(View.GONE);
        }
        if (!singleRow)
        {
          if (SingleEpgFragment.selectedPosition == 0)
          {
            // The day label is shown on the first event after a day change
            if ((daySeparatorShown) && (startDate != null))
            {
              holder.dayLabel.setText(EpgManager.getInstance(context).formatDate(startDate, false, false, false, false, true));
              holder.dayLabel.setVisibility(View.VISIBLE);
              daySeparatorShown = false;
            }
            else
            {
              holder.dayLabel.setVisibility(View.GONE);
            }
            // The separator follows an event whose end falls on another weekday than its start or
            // exactly at 00:00, e.g. 23:30–00:15 or 22:00–00:00, and the flag then makes the next
            // row show the new day.
            if ((startDate != null) && (endDate != null) && ((startDate.getDay() != endDate.getDay()) || ((endDate.getHours() == 0) && (endDate.getMinutes() == 0))))
            {
              holder.daySeparator.setVisibility(View.VISIBLE);
              daySeparatorShown = true;
            }
            else
            {
              holder.daySeparator.setVisibility(View.GONE);
            }
          }
          else
          {
            holder.dayLabel.setVisibility(View.GONE);
            holder.daySeparator.setVisibility(View.GONE);
          }
        }
      }
      catch (ParseException localParseException)
      {
        if (!singleRow)
          holder.eventTimeLabel.setText("");
        holder.eventDateLabel.setText("");
      }
      Integer movie = cursor.getInt(holder.movieColumn);
      // The recording icon appears only when showMovie is on and the movie column is 1.
      boolean isRecording = (showMovie) && (movie != null) && (movie.intValue() == 1);
      ImageButton addButton = holder.timerButton;
      Integer timer = Integer.valueOf(cursor.getInt(holder.timerColumn));
      bindTimerButton(addButton, event);
      bindMovieButton(holder.movieButton, isRecording, event);
      setClickListeners(paramView, event);
    }
    // Applied to placeholder and real rows alike.
    updateBackground(paramView, event);
  }

  @Override
  public final Drawable getItemBackground(EpgEvent paramEventItem)
  {
    if (paramEventItem != null)
    {
      Date localDate1 = paramEventItem.startTime;
      Date localDate2 = paramEventItem.endTime;
      // An event counts as prime time when it starts at or before primeTimeMinutes and either ends
      // after it or runs past midnight; with 1215, 20:00–21:00 (1200, 1260) and 20:00–00:30 (end
      // hour 0 below start hour 20) qualify, while 23:00–00:30 does not, since 1380 > 1215.
      boolean isPrimeTime = (localDate1 != null) && (localDate2 != null) && (toMinutes(localDate1) <= this.primeTimeMinutes) && ((toMinutes(localDate2) > this.primeTimeMinutes) || (localDate2.getHours() < localDate1.getHours()));
      // The highlight is used only in mode 0.
      if ((isPrimeTime) && (SingleEpgFragment.selectedPosition == 0))
        return EpgManager.getInstance((Context) activity).getThemeDrawable(R.attr.list_prime);
    }
    return null;
  }

  @Override
  public final Cursor loadCursor()
  {
    // Modes above 0 sort by title, then start; modes above 1 group by title; mode 2 also groups by
    // both descriptions, so repeats with identical text collapse into one row.
    int showDates = (SingleEpgFragment.selectedPosition > 0) ? 1 : 0;
    boolean showDescriptions = SingleEpgFragment.selectedPosition > 1;
    boolean shouldGroup = SingleEpgFragment.selectedPosition == 2;
    EpgDatabase database = EpgManager.getInstance(context).database;
    Service2 service = this.service;
    Bouquet bouquet = this.bouquet;
    
    EpgManager.logDebug("DB: getCursorEPGService START");

    // The bouquet title is escaped because it is embedded in a double-quoted SQL literal.
    String query = "bouquet=\"" + EpgDatabase.escapeQuotes(bouquet.title) + "\" AND ";
    if (service != null)
      query = query + "serviceref=\"" + EpgDatabase.sanitizeServiceRef(service.getServiceRef()) + "\" AND ";
    else
      query = query + "title !=\"*****\" AND ";
    // Only events that have not yet ended are selected, compared as formatted strings.
    query = query + "end >= \"" + EpgDatabase.dateTimeFormat.format(new Date()) + "\"";

    String sortOrder = "start";
    if (showDates != 0)
      sortOrder = "title,start";

    String groupBy = null;
    if (showDescriptions)
    {
      if (shouldGroup)
        groupBy = "title" + "," + "description" + "," + "description_extended";
      else
        groupBy = "title";
    }

    // This runs on EventLoader's background thread; returning null when the database is not open
    // makes onPostExecute keep the current cursor.
    if (database.database != null)
    {
      Cursor localCursor = database.database.query("events", null, query, null, groupBy, null, sortOrder);
      EpgManager.logDebug("DB: getCursorEPGService END");
      return localCursor;
    }
    else
      return null;
  }

  private static int toMinutes(Date paramDate)
  {
    return (paramDate.getHours() * 60 + paramDate.getMinutes());
  }

  @Override
  public final Marked createViewHolder(Cursor paramCursor, View paramView2)
  {
    EventViewHolder holder = new EventViewHolder();
    // When no view is given, only the column indices are filled in.
    if (paramView2 != null)
    {
      holder.eventNameLabel = (TextView)paramView2.findViewById(R.id.eventNameLabel);
      holder.eventTimeLabel = (TextView)paramView2.findViewById(R.id.eventTimeLabel);
      holder.eventDateLabel = (TextView)paramView2.findViewById(R.id.eventDateLabel);
      holder.eventDetailsLabel = (TextView)paramView2.findViewById(R.id.eventDetailsLabel);
      holder.movieButton = (ImageButton)paramView2.findViewById(R.id.imageButtonMovie);
      holder.timerButton = (ImageButton)paramView2.findViewById(R.id.imageButtonTimer);
      holder.tableLayoutLeft = (TableLayout)paramView2.findViewById(R.id.tableLayoutLeft);
      holder.progressBar = (ProgressBar)paramView2.findViewById(R.id.progressBarEvent);
      holder.progressRow = (TableRow)paramView2.findViewById(R.id.tableRowProgressList);
      holder.daySeparator = paramView2.findViewById(R.id.dayseparator);
      holder.dayLabel = (TextView)paramView2.findViewById(R.id.textviewDay);
    }
    // Each index is resolved once per holder; getColumnIndexOrThrow throws
    // IllegalArgumentException if the events query lacks a column, so every name below must exist
    // in the table.
    holder.idColumn = paramCursor.getColumnIndexOrThrow("_id");
    holder.titleColumn = paramCursor.getColumnIndexOrThrow("title");
    holder.startColumn = paramCursor.getColumnIndexOrThrow("start");
    holder.endColumn = paramCursor.getColumnIndexOrThrow("end");
    holder.durationColumn = paramCursor.getColumnIndexOrThrow("duration");
    holder.serviceRefColumn = paramCursor.getColumnIndexOrThrow("serviceref");
    holder.descriptionColumn = paramCursor.getColumnIndexOrThrow("description");
    holder.serviceNameColumn = paramCursor.getColumnIndexOrThrow("servicename");
    holder.extendedDescriptionColumn = paramCursor.getColumnIndexOrThrow("description_extended");
    holder.currentTimeColumn = paramCursor.getColumnIndexOrThrow("currenttime");
    holder.eventIdColumn = paramCursor.getColumnIndexOrThrow("eventid");
    holder.movieColumn = paramCursor.getColumnIndexOrThrow("movie");
    holder.timerColumn = paramCursor.getColumnIndexOrThrow("timer");
    return holder;
  }

  @Override
  public final EpgEvent createEvent(Cursor paramCursor, Marked paramMarked)
  {
    EpgEvent event = new EpgEvent();
    EventViewHolder holder = (EventViewHolder)paramMarked;
    // The row _id is stored as the event priority, and the currenttime column is stored in genre.
    event.setPriority(paramCursor.getInt(holder.idColumn));
    event.genre = paramCursor.getString(holder.currentTimeColumn);
    event.setName(paramCursor.getString(holder.titleColumn));
    event.setShortText(paramCursor.getString(holder.descriptionColumn));
    event.setLongText(paramCursor.getString(holder.extendedDescriptionColumn));
    event.eventId = paramCursor.getString(holder.eventIdColumn);
    event.linked = null;
    if (service != null)
    {
      event.setServiceName(service.serviceName2);
      event.setServiceRef(service.getServiceRef());
    }
    // A start or end that fails to parse skips that setter, and the event is still returned.
    try
    {
      event.setStartTime(parseDate(paramCursor.getString(holder.startColumn)));
    }
    catch (ParseException localParseException1)
    {
    }
    event.setDurationMinutes(paramCursor.getString(holder.durationColumn));
    try
    {
      event.setEndTime(parseDate(paramCursor.getString(holder.endColumn)));
    }
    catch (ParseException localParseException2)
    {
    }
    return event;
  }

  @Override
  public final void onPositionChanged(int paramInt)
  {
    EpgManager.logDebug("RefreshCursor EPGSingleListView called for index " + String.valueOf(paramInt));
    // Renews the time snapshot so progress bars move forward, and saves the scroll position under
    // listKey before reloading so onPostExecute can restore it.
    currentTime = new Date();
    DreamFragment.savePosition(listView, listKey);
    loadTask = new EventLoader(this, context, service, bouquet);
    loadTask.execute(new Void[0]);
  }

  @Override
  public final String getNextLabel()
  {
    return context.getString(R.string.next_event_epg);
  }

  @Override
  public final String getPrevLabel()
  {
    return context.getString(R.string.prev_event_epg);
  }

  @Override
  public final boolean isSelectionEnabled()
  {
    return true;
  }

  @Override
  public final int getMenuResId()
  {
    return R.menu.menu_actionbar_baseepg;
  }

  /**
   * Holds the cursor from doInBackground until onPostExecute hands it to the owner on the UI
   * thread.
   */
  static final class EventLoader extends AsyncTask<Void, Void, Void>
  {
    private Cursor cursor;
    private final Bouquet bouquet;
    private final Service2 service;
    private final Context context;
    private final SingleEpgAdapter owner;

    private EventLoader(SingleEpgAdapter owner, Context paramContext, Service2 paramService, Bouquet paramEventFilter)
    {
      bouquet = ((Bouquet)paramEventFilter);
      service = paramService;
      context = paramContext;
      this.owner = owner;
    }

    @Override
    protected final void onPostExecute(Void paramVoid)
    {
      SingleEpgAdapter localEPGSingleListview = owner;
      Cursor localCursor = cursor;
      // Cleared before the swap, so a later onPositionChanged can assign a new loader.
      localEPGSingleListview.loadTask = null;
      if (localCursor != null)
      {
        localEPGSingleListview.changeCursor(localCursor);
        // The saved position is looked up by list id and listKey; the refresh state is updated
        // only when a position was found.
        int i = DreamFragment.getListPosition(localEPGSingleListview.listView.getId(), localEPGSingleListview.listKey);
        if (i >= 0)
        {
          localEPGSingleListview.listView.setSelectionFromTop(i, 0);
          localEPGSingleListview.fragment.updateRefreshEnabled(localEPGSingleListview.listView);
        }
        // The empty label gets its text only after loading, so the no-data message does not appear
        // while the query runs.
        if (localEPGSingleListview.noDataLabel != null)
          localEPGSingleListview.noDataLabel.setText(localEPGSingleListview.activity.getString(R.string.no_data_epgsingle));
        EpgManager localEpgManager = EpgManager.getInstance(localEPGSingleListview.context);
        // In TVH player mode, an empty result for a single service queues a background EPG update
        // for that service.
        if ((EpgManager.isTvhPlayer()) && (localCursor.getCount() == 0) && (localEPGSingleListview.service != null))
          TaskManager.getInstance(localEPGSingleListview.context).addTask(new DataUpdateAction("EPG Update " + localEPGSingleListview.service.serviceName2, Task.TaskPriority.BACKGROUND, localEPGSingleListview.service, false, false, false, false, false));
      }
    }

    @Override
    protected final void onPreExecute()
    {
    }

    @Override
    protected final Void doInBackground(Void[] params)
    {
      cursor = owner.loadCursor();
      return null;
    }
  }
}
